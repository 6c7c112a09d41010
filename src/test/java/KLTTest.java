/*
 * Tests the Karhunen-Loeve transforms on the colour layers and on the wavelet details, and also
 * the picture preview. The test pictures are built with wave, and maxDiff compares two of them.
 * The dialog tests count the preview threads of the pane before they start and then wait until
 * that count falls back. The colour test runs the colour dialog twice: left unchanged it must give
 * the picture back, and with one component switched off it must change the picture by a bounded
 * amount.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

import picture.Picture;
import picture.filter.LayerKLT;
import picture.gui.ColorKLTPane;
import picture.gui.WaveletKLTPane;

/** Job 21: Karhunen-Loeve on the colour space and on the wavelet details. */
public class KLTTest {

  /**
   * Gives an n×n layer near 100: a sine of amplitude a, whose frequency along y grows with b, plus
   * (x*y)%5 in 0..4. At x=0, y=0 the value is exactly 100.
   */
  static double[][] wave(int n, int a, int b) {
    double[][] d = new double[n][n];
    for (int x = 0; x < n; x++) for (int y = 0; y < n; y++) d[x][y] = 100 + a * Math.sin(x * 0.7 + y * b) + (x * y) % 5;
    return d;
  }

  /**
   * Returns the largest absolute difference over every pixel and layer. It loops over a's size and
   * layer count, so b must be at least that large.
   */
  static double maxDiff(Picture a, Picture b) {
    double m = 0;
    for (int x = 0; x < a.getWidth(); x++)
      for (int y = 0; y < a.getHeight(); y++)
        for (int i = 0; i < a.getNumberOfLayers(); i++) m = Math.max(m, Math.abs(a.getValue(x, y)[i] - b.getValue(x, y)[i]));
    return m;
  }

  @Test
  public void colourKltGivesPictureBackAndSlidersWeightComponents() {
    Main m = Gui.start();
    // Counted before the test so that workers left by earlier tests do not make the final wait
    // fail.
    long vorher = Gui.threads("picture.gui.ColorKLTPane$EigenValueArray");
    Picture p = Gui.picture(wave(16, 50, 1), wave(16, 30, 2), wave(16, 10, 3));
    Picture r = Gui.ok(m, p, "auf dem Farbraum...", ColorKLTPane.class);
    // With every component kept, the inverse transform must reproduce each value to within 1e-6.
    assertEquals(0, maxDiff(p, r), 1e-6);

    Gui.add(m, p);
    r = Gui.waitNew(m, () -> {
      Gui.cmd(m, "auf dem Farbraum...");
      ColorKLTPane d = Gui.dialog(ColorKLTPane.class);
      // switches off the last component of the KLT basis (the east panel comes first)
      Gui.edt(() -> Gui.find(d.getContentPane(), JCheckBox.class).get(2).setSelected(false));
      Gui.click(d, "OK");
    }, "kein Ergebnis");
    double diff = maxDiff(p, r);
    // The lower bound shows the dropped component had an effect. The upper bound keeps the change
    // within limits.
    assertTrue(diff > 0.01 && diff < 20, "" + diff);
    // OK ends the preview workers of both dialogs
    Gui.waitFor(() -> Gui.threads("picture.gui.ColorKLTPane$EigenValueArray") <= vorher, "KLT-Vorschau läuft weiter");
  }

  @Test
  public void eigenValuesDescend() throws Exception {
    Gui.start();
    double[][][] ebenen = {wave(16, 10, 1), wave(16, 50, 2), wave(16, 30, 3)};
    double[] ev = new LayerKLT(Gui.picture(ebenen)).getEigenValues();
    assertEquals(3, ev.length);
    // The -1e-9 allows rounding below zero on a covariance matrix that is positive semidefinite.
    assertTrue(ev[0] >= ev[1] && ev[1] >= ev[2] && ev[2] >= -1e-9);
    double sum = 0;
    for (double[][] l : ebenen) {
      double mean = 0, q = 0;
      // The divisor 256 is the 16×16 pixel count, so mean and q are population moments, with no
      // n-1 correction.
      for (double[] c : l) for (double v : c) mean += v / 256;
      for (double[] c : l) for (double v : c) q += (v - mean) * (v - mean) / 256;
      sum += q;
    }
    // the trace of the covariance is kept
    assertEquals(sum, ev[0] + ev[1] + ev[2], 1e-6);
  }

  @Test
  public void previewOfALargePictureKeepsItsValues() {
    Gui.start();
    Picture gross = Gui.picture(wave(128, 50, 1));
    Picture vorschau = gross.getPreview();
    // A 128-wide picture gives a 64-wide preview, half the size.
    assertEquals(64, vorschau.getWidth());
    double a = 0, b = 0;
    for (int x = 0; x < 128; x++) for (int y = 0; y < 128; y++) a += gross.getValue(x, y)[0] / (128 * 128);
    for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) b += vorschau.getValue(x, y)[0] / (64 * 64);
    // The means of the original and the preview must agree to 1e-9.
    assertEquals(a, b, 1e-9);
  }

  @Test
  public void waveletKltGivesPictureBack() {
    Main m = Gui.start();
    long vorher = Gui.threads("picture.gui.WaveletKLTPane$EigenValueArray");
    Picture p = Gui.picture(wave(16, 40, 1));
    assertEquals(0, maxDiff(p, Gui.ok(m, p, "auf Details der Waveletzerlegung...", WaveletKLTPane.class)), 1e-6);
    Gui.waitFor(() -> Gui.threads("picture.gui.WaveletKLTPane$EigenValueArray") <= vorher, "KLT-Vorschau läuft weiter");
  }
}
