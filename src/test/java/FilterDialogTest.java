import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picture.Complex;
import picture.DefaultTransformation;
import picture.Layer;
import picture.Picture;
import picture.filter.PassFilter;
import picture.gui.FilterPane;
import picture.gui.ScalePane;
import picture.gui.ShiftPane;
import picture.gui.WaveletCenter;
import picture.math.Term;

/** Jobs 16, 19, 22 and 26: the filter dialogs and the formulas they take. */
public class FilterDialogTest {

  @TempDir
  File dir;

  static final int N = 16;

  /** 10 + cos(2 pi x/16) + cos(2 pi 7x/16), the same in every row. */
  static Picture zweiFrequenzen() {
    double[][] d = new double[N][N];
    for (int x = 0; x < N; x++)
      for (int y = 0; y < N; y++) d[x][y] = 10 + Math.cos(2 * Math.PI * x / N) + Math.cos(2 * Math.PI * 7 * x / N);
    return Gui.picture(d);
  }

  /** Runs filtern... with the given radio buttons and check boxes clicked, then OK. */
  static Picture filtern(Main m, String... knoepfe) {
    Gui.add(m, zweiFrequenzen());
    return Gui.waitNew(m, () -> {
      Gui.cmd(m, "filtern...");
      FilterPane d = Gui.dialog(FilterPane.class);
      for (String k : knoepfe) Gui.click(d, k);
      Gui.click(d, "OK");
    }, "kein gefiltertes Bild");
  }

  /** The real result must be a + b cos(2 pi x/16) + c cos(2 pi 7x/16), the imaginary part 0. */
  static void assertFrequenzen(Picture r, double a, double b, double c) {
    for (int x = 0; x < N; x++)
      for (int y = 0; y < N; y++) {
        double[] v = r.getValue(x, y);
        assertEquals(a + b * Math.cos(2 * Math.PI * x / N) + c * Math.cos(2 * Math.PI * 7 * x / N), v[0], 1e-6, "x=" + x);
        assertEquals(0, v[1], 1e-6);
      }
  }

  /** The soft flank of the low pass at frequency f with bound o (fractions of the side). */
  static double tief(double f, double o) {
    double hw = Math.min(o, 1 - o);
    if (f <= o - hw) return 1;
    if (f >= o + hw) return 0;
    if (f <= o) return Math.exp(-Math.log(2) * Math.pow((o - hw - f) / hw, 2));
    return 1 - Math.exp(-Math.log(2) * Math.pow((o + hw - f) / hw, 2));
  }

  @Test
  public void passFiltersCutTheFrequenciesTheViewShows() throws Exception {
    Main m = Gui.start();
    // default bounds 1/3 and 2/3 of the side; the view shows frequency f at radius 2f/16
    assertFrequenzen(filtern(m, "Tiefpassfilter"), 10, 1, 0);
    assertFrequenzen(filtern(m, "Hochpassfilter"), 0, 0, 1);
    assertFrequenzen(filtern(m, "Bandpassfilter"), 0, 0, 0);
    // soft edges: frequency 1 lies at 0.125, frequency 7 at 0.875
    assertFrequenzen(filtern(m, "Tiefpassfilter", "graduell"), 10, tief(0.125, 2 / 3.0), tief(0.875, 2 / 3.0));
    assertFrequenzen(filtern(m, "Hochpassfilter", "graduell"), 1 - tief(0, 1 / 3.0), 1 - tief(0.125, 1 / 3.0), 1 - tief(0.875, 1 / 3.0));
  }

  /** Chooses the filter file and waits until the dialog has loaded it and shows its path. */
  static void filterdatei(FilterPane d, File datei) {
    Gui.click(d, "Filterdatei");
    Gui.choose(datei);
    Gui.waitFor(() -> Gui.find(d.getContentPane(), JTextField.class).stream().anyMatch(t -> t.getText().equals(datei.getPath())),
        "Filterdatei nicht geladen");
  }

  @Test
  public void filterPictureFromFileAlsoSavesAsLastFilter() throws Exception {
    Main m = Gui.start();
    // a low pass as picture: 1 within two steps of the centre, else 0
    int[][] maske = new int[N][N];
    for (int x = 0; x < N; x++)
      for (int y = 0; y < N; y++) maske[x][y] = Math.abs(x - N / 2) <= 2 && Math.abs(y - N / 2) <= 2 ? 1 : 0;
    File datei = Gui.pgm(new File(dir, "maske.pgm"), false, 255, maske);
    Gui.add(m, zweiFrequenzen());
    Picture r = Gui.waitNew(m, () -> {
      Gui.cmd(m, "filtern...");
      FilterPane d = Gui.dialog(FilterPane.class);
      filterdatei(d, datei);
      // the dialog's own Speichern writes the filter
      Gui.click(d, "Speichern");
      Gui.choose(new File(dir, "eigen.jf"));
      Gui.click(d, "OK");
    }, "kein gefiltertes Bild");
    assertFrequenzen(r, 10, 1, 0);
    assertEquals(PassFilter.FILE, ((PassFilter) DefaultTransformation.loadFrom(new File(dir, "eigen.jf"))).getMode());

    File jf = new File(dir, "maske.jf");
    Gui.cmd(m, "letzten Filter speichern...");
    Gui.choose(jf);
    Gui.waitFor(() -> jf.length() > 0, "Filter nicht gespeichert");
    Gui.add(m, zweiFrequenzen());
    Picture nochmal = Gui.waitNew(m, () -> {
      Gui.cmd(m, "Filter aus Datei...");
      Gui.choose(jf);
      Gui.click(Gui.dialog(FilterPane.class), "OK");
    }, "Filter aus Datei nicht angewandt");
    assertFrequenzen(nochmal, 10, 1, 0);
  }

  @Test
  public void filterPictureIsUsedAtItsOwnSize() throws Exception {
    Main m = Gui.start();
    int n = 128;
    int[][] maske = new int[n][n];
    double[][] d = new double[n][n];
    for (int x = 0; x < n; x++)
      for (int y = 0; y < n; y++) {
        maske[x][y] = Math.abs(x - n / 2) <= 8 && Math.abs(y - n / 2) <= 8 ? 1 : 0;
        d[x][y] = Math.cos(2 * Math.PI * 8 * x / n) + Math.cos(2 * Math.PI * 9 * x / n);
      }
    File datei = Gui.pgm(new File(dir, "gross.pgm"), true, 255, maske);
    Gui.add(m, Gui.picture(d));
    Picture r = Gui.waitNew(m, () -> {
      Gui.cmd(m, "filtern...");
      FilterPane f = Gui.dialog(FilterPane.class);
      filterdatei(f, datei);
      Gui.click(f, "OK");
    }, "kein gefiltertes Bild");
    // frequency 8 lies inside the mask, 9 outside
    for (int x = 0; x < n; x++) assertEquals(Math.cos(2 * Math.PI * 8 * x / n), r.getValue(x, 5)[0], 1e-6);
  }

  @Test
  public void cancelledFilterFileKeepsTheDialogAndTheEarlierType() throws Exception {
    Main m = Gui.start();
    File kaputt = new File(dir, "broken.pgm");
    java.nio.file.Files.write(kaputt.toPath(), "kein Bild".getBytes());
    Gui.add(m, zweiFrequenzen());
    Gui.cmd(m, "filtern...");
    FilterPane f = Gui.dialog(FilterPane.class);
    Gui.click(f, "Filterdatei");
    Gui.choose(null);
    // with no file the band pass selected before comes back, and the preview follows its radius
    Gui.waitFor(() -> Gui.find(f.getContentPane(), javax.swing.JRadioButton.class).stream()
        .anyMatch(b -> b.isSelected() && b.getText().equals("Bandpassfilter")), "Bandpassfilter nicht zurück");
    Gui.edt(() -> Gui.find(f.getContentPane(), JSlider.class).get(0).setValue(10));
    Picture soll = new PassFilter(0.1, 0.66).of(zweiFrequenzen().getPreview()).getPreview();
    picture.gui.JPicture vorschau = Gui.find(f, picture.gui.JPicture.class).get(1);
    Gui.waitFor(() -> Math.abs(((Picture) vorschau.getPictureModel()).getValue(0, 0)[0] - soll.getValue(0, 0)[0]) < 1e-9,
        "Vorschau folgt dem Radius nicht");
    // a broken file gives an error and the chooser again; cancelling it leaves the dialog alone
    Gui.click(f, "Filterdatei");
    Gui.choose(kaputt);
    assertEquals("Fehler beim Laden der Datei\nbroken.pgm", Gui.answer(javax.swing.JOptionPane.OK_OPTION));
    Gui.choose(null);
    Thread.sleep(500);
    for (java.awt.Window w : java.awt.Window.getWindows()) assertTrue(!w.isShowing() || w == m || w == f, "offen: " + w);
    Gui.click(f, "Abbrechen");
  }

  @Test
  public void formulaFilterReachesOneAtTheCorner() {
    Main m = Gui.start();
    int n = 64;
    double[][] d = new double[n][n];
    for (int x = 0; x < n; x++)
      for (int y = 0; y < n; y++) d[x][y] = 10 + Math.cos(2 * Math.PI * 3 * x / n) + Math.cos(2 * Math.PI * (5 * x + 7 * y) / n);
    Gui.add(m, Gui.picture(d));
    Picture r = Gui.waitNew(m, () -> {
      Gui.cmd(m, "filtern...");
      FilterPane f = Gui.dialog(FilterPane.class);
      Gui.click(f, "frei");
      Gui.edt(() -> {
        JTextField formel = Gui.find(f.getContentPane(), JTextField.class).stream().filter(t -> t.getText().equals("1")).findFirst().get();
        formel.setText("x^2");
        formel.postActionEvent();
      });
      Gui.click(f, "OK");
    }, "kein gefiltertes Bild");
    // x = sqrt(2) r/n at distance r from the centre of the centred spectrum, so 1 at its corner
    double h1 = 2.0 * 3 * 3 / (n * n), h2 = 2.0 * (5 * 5 + 7 * 7) / (n * n);
    for (int x = 0; x < n; x++)
      for (int y = 0; y < n; y++)
        assertEquals(h1 * Math.cos(2 * Math.PI * 3 * x / n) + h2 * Math.cos(2 * Math.PI * (5 * x + 7 * y) / n), r.getValue(x, y)[0], 1e-9);
  }

  @Test
  public void rowSumsFillTheGraphSampleBySample() throws Exception {
    Main m = Gui.start();
    double[][] p = new double[64][64];
    for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) p[x][y] = x + y * y;
    Gui.add(m, Gui.picture(p));
    Gui.cmd(m, "kontinuierlich");
    WaveletCenter d = Gui.dialog(WaveletCenter.class);
    Gui.edt(() -> Gui.waehle(d.getContentPane(), "Zeilensummen im Bild"));
    double[] graph = graph(d, "signal");
    // 128 samples for 64 rows: row y, summing to 2016 + 64 y^2, fills samples 2y and 2y+1
    for (int i = 0; i < 128; i++) assertEquals(2016 + 64.0 * (i / 2) * (i / 2), graph[i], 1e-9, "Abtastwert " + i);
    Gui.click(d, "Abbrechen");
  }

  /** The 128 samples of the dialog's graph of this name, as the transform reads them. */
  static double[] graph(WaveletCenter d, String name) {
    try {
      java.lang.reflect.Field graph = WaveletCenter.class.getDeclaredField(name);
      graph.setAccessible(true);
      java.lang.reflect.Method daten = graph.getType().getMethod("getData");
      daten.setAccessible(true);
      return (double[]) daten.invoke(graph.get(d));
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** The graph's value at x: its 128 samples cover [-5, 5), and it is 0 outside; the index is cut toward 0. */
  static double abtast(double[] g, double x) {
    int i = (int) ((x + 5) / 10 * g.length);
    return i < 0 || i >= g.length ? 0 : g[i];
  }

  @Test
  public void continuousTransformIsSimpsonsRule() {
    Main m = Gui.start();
    Gui.add(m, Gui.picture(Gui.ramp(64, 64)));
    double[][] s = new double[1][], w = new double[1][];
    Picture r = Gui.waitNew(m, () -> {
      Gui.cmd(m, "kontinuierlich");
      WaveletCenter d = Gui.dialog(WaveletCenter.class);
      Gui.edt(() -> Gui.waehle(d.getContentPane(), "Chirp"));
      s[0] = graph(d, "signal").clone();
      // a click on the original picture leaves a signal that is no cut alone
      picture.gui.JPicture original = Gui.find(d.getContentPane(), picture.gui.JPicture.class).stream()
          .filter(p -> p.getClass().getSimpleName().equals("MyJPicture")).findFirst().get();
      Gui.edt(() -> {
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
          original.dispatchEvent(new MouseEvent(original, id, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
      });
      assertArrayEquals(s[0], graph(d, "signal"));
      w[0] = graph(d, "wavelet");
      Gui.edt(() -> Gui.find(d.getContentPane(), JTextField.class).get(6).setText("32"));
      Gui.click(d, "OK");
    }, "kontinuierlich");
    // a = 1 in the last row and 0.001 in the first, b = -1 + 16 * 2/31 in column 16: Simpson's rule
    // with 50 steps where the signal and the scaled wavelet overlap
    double b = -1 + 16 * 2.0 / 31;
    for (int zeile : new int[] {0, 31}) {
      double a = 0.001 + zeile * 0.999 / 31, fl = Math.max(-5, b - 5 * a), fr = Math.min(5, b + 5 * a), h = (fr - fl) / 50;
      double summe = 0, x = fl;
      for (int k = 0; k <= 50; k++, x += h) {
        // the last point is fr itself, as in the program, not the sum of the steps
        double xk = k == 50 ? fr : x;
        summe += (k == 0 || k == 50 ? 1 : k % 2 == 1 ? 4 : 2) * abtast(s[0], xk) * abtast(w[0], (xk - b) / a);
      }
      assertEquals(summe * h / 3 / Math.sqrt(a), r.getValue(zeile, 16)[0], 1e-9, "Zeile " + zeile);
    }
  }

  static double[] zeile(Picture p) {
    double[] z = new double[p.getWidth()];
    for (int x = 0; x < z.length; x++) z[x] = p.getValue(x, 3)[0];
    return z;
  }

  /** kontinuierlich with the signal taken from the picture's row or column sums. */
  static Picture summen(Main m, Picture p, String signal) {
    Gui.add(m, p);
    return Gui.waitNew(m, () -> {
      Gui.cmd(m, "kontinuierlich");
      WaveletCenter d = Gui.dialog(WaveletCenter.class);
      Gui.edt(() -> {
        Gui.waehle(d.getContentPane(), signal);
        Gui.find(d.getContentPane(), JTextField.class).get(6).setText("16");
      });
      Gui.click(d, "OK");
    }, signal);
  }

  @Test
  public void rowSumsSumAlongRows() {
    Main m = Gui.start();
    double[][] p = new double[N][N], t = new double[N][N];
    for (int x = 0; x < N; x++)
      for (int y = 0; y < N; y++) {
        p[x][y] = x * x + y;
        t[y][x] = p[x][y];
      }
    Picture zeilen = summen(m, Gui.picture(p), "Zeilensummen im Bild");
    assertEquals(N, zeilen.getWidth());
    // the row sums of a picture are the column sums of its transpose
    assertArrayEquals(zeile(summen(m, Gui.picture(t), "Spaltensummen im Bild")), zeile(zeilen), 1e-9);
    assertNotEquals(zeile(summen(m, Gui.picture(p), "Spaltensummen im Bild"))[5], zeile(zeilen)[5], 1e-3);
  }

  @Test
  public void scaleWithFormulaAndGreyCommands() {
    Main m = Gui.start();
    double[][] d = Gui.ramp(N, N);
    Gui.add(m, Gui.picture(d));
    Picture r = Gui.waitNew(m, () -> {
      Gui.cmd(m, "skalieren...");
      ScalePane s = Gui.dialog(ScalePane.class);
      Gui.edt(() -> {
        Gui.find(s.getContentPane(), JCheckBox.class).stream().filter(b -> b.getText().equals("frei:")).findFirst().get().setSelected(true);
        JTextField f = Gui.find(s.getContentPane(), JTextField.class).get(0);
        // typed, but not confirmed with Enter
        f.setText("2*-x");
      });
      Gui.click(s, "OK");
    }, "skalieren");
    double min = 255, max = 0;
    for (double[] spalte : d)
      for (double v : spalte) {
        min = Math.min(min, v);
        max = Math.max(max, v);
      }
    for (int x = 0; x < N; x++)
      for (int y = 0; y < N; y++) {
        int i = (int) (256 * (d[x][y] - min) / (max - min));
        assertEquals(2 - 2.0 * i / 256, r.getValue(x, y)[0], 1e-9);
      }

    // invertieren maps through -x, aufhellen through x^(1/3), verdunkeln through x^3 (255 steps)
    String[] kommandos = {"invertieren", "aufhellen", "verdunkeln"};
    for (int k = 0; k < 3; k++) {
      Gui.add(m, Gui.picture(d));
      Picture g = Gui.result(m, kommandos[k]);
      for (int x = 0; x < N; x++) {
        double t = (int) (255 * (d[x][2] - min) / (max - min)) / 255.0;
        double[] erwartet = {1 - t, Math.cbrt(t), t * t * t};
        assertEquals(erwartet[k], g.getValue(x, 2)[0], 1e-9, kommandos[k]);
      }
    }
  }

  @Test
  public void formulasTakeASignAfterAnOperator() {
    String[] x = {"x"};
    Complex[] halb = {new Complex(0.5, 0)};
    String[] terme = {"2*-x", "x*-1", "2*+x", "x^-1", "2/-x", "-x+3*x-1", "2^-x*4"};
    double[] werte = {-1, -0.5, 1, 2, -4, -0, 4 / Math.sqrt(2)};
    for (int i = 0; i < terme.length; i++)
      assertEquals(werte[i], new Term(terme[i]).einsetzen(x, halb).getRealPart(), 1e-12, terme[i]);
  }

  @Test
  public void arcusSinusAndKosinus() {
    String[] terme = {"arcsin(0.5)", "arccos(0.5)", "arccos(1)", "sin(arcsin(0.5))"};
    double[] werte = {Math.PI / 6, Math.PI / 3, 0, 0.5};
    for (int i = 0; i < terme.length; i++)
      assertEquals(werte[i], new Term(terme[i]).einsetzen(new String[0], new Complex[0]).getRealPart(), 1e-12, terme[i]);
  }

  @Test
  public void histogramsComputeTheirOwnBounds() {
    Layer l = new Layer(new double[][] {{0, 1, 2, 3}, {4, 5, 6, 7}});
    assertArrayEquals(new int[] {3, 2, 2, 1}, l.histogram(4));
  }

  @Test
  public void shiftResultFollowsThePreview() {
    Main m = Gui.start();
    double[][] d = Gui.ramp(N, N);
    Gui.add(m, Gui.picture(d));
    int dx = -5, dy = 3;
    Picture r = Gui.waitNew(m, () -> {
      Gui.cmd(m, "zyklisch verschieben...");
      ShiftPane s = Gui.dialog(ShiftPane.class);
      Gui.edt(() -> {
        for (JSlider sl : Gui.find(s.getContentPane(), JSlider.class)) {
          sl.setSnapToTicks(false);
          sl.setValue(sl.getOrientation() == JSlider.HORIZONTAL ? dx : dy);
        }
      });
      Gui.click(s, "OK");
    }, "verschieben");
    // the preview draws the picture shifted right by w/2 + dx and down by h/2 - dy
    int sx = N / 2 + dx, sy = N / 2 - dy;
    for (int x = 0; x < N; x++)
      for (int y = 0; y < N; y++)
        assertEquals(d[Math.floorMod(x - sx, N)][Math.floorMod(y - sy, N)], r.getValue(x, y)[0], 1e-12);
  }
}
