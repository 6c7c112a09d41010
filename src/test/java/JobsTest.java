/*
 * Runs the rest of the program's jobs through the Gui harness. Each test starts the main window
 * with Gui.start, adds pictures and sends menu commands by their action strings. It answers the
 * dialogs from the test thread and compares the resulting picture, window count or message with
 * values worked out here. werte, auf and assertWerte are the shared steps: make the 8x8 ramp, put
 * a picture in front and wait for the result window, compare one layer. Jobs that end the JVM or
 * need other JVM options run main in a process of their own, built by prozess and judged by its
 * exit code.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.print.PrintServiceLookup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JToolBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picture.Picture;
import picture.gui.JippSavePane;
import picture.gui.MatrixPane;
import picture.gui.MorphPane;
import picture.gui.WaveletPane;

/** The remaining jobs of the program: one test each. */
public class JobsTest {

  @TempDir
  File dir;

  /**
   * Side of most test pictures; 64 = N*N is the pixel count used in the means below.
   */
  static final int N = 8;

  /**
   * Returns a fresh array on each call, so a test may change its copy (as abstandUndBilddaten
   * does) and still compare against an untouched werte().
   */
  static double[][] werte() {
    return Gui.ramp(N, N);
  }

  /**
   * The picture goes in front first because commands act on the front window; Gui.result then
   * fails after 20 s if the command adds no new window.
   */
  static Picture auf(Main m, Picture p, String kommando) {
    Gui.add(m, p);
    return Gui.result(m, kommando);
  }

  /**
   * Only the extent of erwartet is compared, and only one layer, within 1e-9; the message names
   * the pixel as "x,y".
   */
  static void assertWerte(double[][] erwartet, Picture p, int layer) {
    for (int x = 0; x < erwartet.length; x++)
      for (int y = 0; y < erwartet[0].length; y++) assertEquals(erwartet[x][y], p.getValue(x, y)[layer], 1e-9, x + "," + y);
  }

  @Test
  public void druckenNeedsAPictureAndAPrintService() throws Exception {
    Main m = Gui.start();
    // With no picture open the command must answer with a message and not fail.
    Gui.cmd(m, "Drucken...");
    assertEquals("Kein Bild ausgewählt", Gui.answer(JOptionPane.OK_OPTION));
    Gui.add(m, Gui.picture(werte()));
    // Printing itself is only checked where no print service exists, where the message must be the
    // one Java gives; with a printer this part is skipped.
    if (PrintServiceLookup.lookupPrintServices(null, null).length == 0) {
      Thread t = Gui.cmd(m, "Drucken...");
      assertTrue(Gui.answerTexts().contains("No print service found."));
      Gui.join(t);
    }
  }

  @Test
  public void kopierenSchliessenUndBeenden() throws Exception {
    Main m = Gui.start();
    Picture p = Gui.picture(werte());
    Picture kopie = auf(m, p, "kopieren");
    // The copy must be a different picture (by equals) that holds the same values.
    assertNotEquals(p, kopie);
    assertWerte(werte(), kopie, 0);
    // After kopieren there are two windows, p and its copy, so closing the front one leaves
    // exactly one.
    Gui.join(Gui.cmd(m, "Schließen"));
    assertEquals(1, Gui.frames(m).length);
    Gui.add(m, p);
    Gui.join(Gui.cmd(m, "alles Schließen"));
    assertEquals(0, Gui.frames(m).length);
    // Schließen with no window open must not hang: Gui.join gives up after 60 s, and it returns at
    // once when the command started no thread of its own.
    Gui.join(Gui.cmd(m, "Schließen"));

    // Beenden ends the JVM, so it runs in a child JVM, which must exit with code 0 and not reach
    // main's fallback exit code 3.
    Process beenden = prozess("Beenden").inheritIO().start();
    assertEquals(0, beenden.waitFor());
  }

  @Test
  public void zoom() throws Exception {
    Main m = Gui.start();
    Gui.add(m, Gui.picture(werte()));
    JPictureViewer v = (JPictureViewer) Gui.frames(m)[0];
    String[] kommandos = {"vergrößern", "vergrößern", "verkleinern", "Normalgröße", "verkleinern"};
    // Each factor applies after the commands before it, so the steps go √2, 2, back to √2, reset
    // to 1, then √0.5.
    double[] faktor = {Math.sqrt(2), 2, Math.sqrt(2), 1, Math.sqrt(0.5)};
    // The label shows the square of the zoom factor as a percentage: factor 2 gives 4 = 400%,
    // factor √0.5 gives 0.5 = 50%.
    String[] text = {"200%", "400%", "200%", "100%", "50%"};
    for (int i = 0; i < 5; i++) {
      Gui.join(Gui.cmd(m, kommandos[i]));
      assertEquals(faktor[i], v.getZoomFactor(), 1e-9);
      List<String> labels = new ArrayList<>();
      for (JLabel l : Gui.find(v.getContentPane(), JLabel.class)) labels.add(l.getText().trim());
      assertTrue(labels.contains(text[i]), labels.toString());
    }
  }

  static BufferedImage bild(Component c) {
    // The component must already be laid out, since a width or height of 0 makes the BufferedImage
    // constructor throw.
    BufferedImage b = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
    Gui.edt(() -> c.paint(b.getGraphics()));
    return b;
  }

  static boolean gleich(BufferedImage a, BufferedImage b) {
    // Only a's size is scanned, so b must be at least as large; both images here come from the
    // same component.
    for (int x = 0; x < a.getWidth(); x++)
      for (int y = 0; y < a.getHeight(); y++)
        if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
    return true;
  }

  static void maus(Component c, int id, int x, int klicks) {
    // The event is dispatched at once on the event thread, always at y = 5 with button 1 and no
    // modifiers; klicks sets the click count, 2 for a double click.
    Gui.edt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, 5, klicks, false, MouseEvent.BUTTON1)));
  }

  @Test
  public void ansichtTogglesToolbarsAndRulers() {
    Main m = Gui.start();
    // Menu 3 holds seven check items: six each show one of the six toolbars, and the seventh shows
    // the rulers.
    List<JCheckBoxMenuItem> items = Gui.find(m.getJMenuBar().getMenu(3).getPopupMenu(), JCheckBoxMenuItem.class);
    assertEquals(7, items.size());
    for (int i = 0; i < 6; i++) {
      JCheckBoxMenuItem item = items.get(i);
      Gui.edt(item::doClick);
      // Each item toggles exactly one toolbar: a click takes the count from 6 to 5, a second click
      // brings it back.
      assertEquals(5, Gui.find(m.getContentPane(), JToolBar.class).size(), item.getText());
      Gui.edt(item::doClick);
      assertEquals(6, Gui.find(m.getContentPane(), JToolBar.class).size());
    }
    RulerPane rp = Gui.find(m.getContentPane(), RulerPane.class).get(0);
    int mitLinealen = rp.getComponentCount();
    Gui.edt(items.get(6)::doClick);
    // Hiding the rulers removes two components from the RulerPane, and showing them adds them
    // back.
    assertEquals(mitLinealen - 2, rp.getComponentCount());
    Gui.edt(items.get(6)::doClick);
    assertEquals(mitLinealen, rp.getComponentCount());

    // dragging scrolls the ruler, a double click sets it back
    Gui.edt(() -> m.validate());
    Component lineal = null;
    // The last ruler wider than 100 pixels is kept; the press at x = 100 needs a ruler at least
    // that wide.
    for (Component c : Gui.find(rp, Component.class))
      if (c.getClass().getName().equals("RulerPane$Ruler") && c.getWidth() > 100) lineal = c;
    BufferedImage vorher = bild(lineal);
    maus(lineal, MouseEvent.MOUSE_PRESSED, 100, 1);
    maus(lineal, MouseEvent.MOUSE_DRAGGED, 63, 1);
    assertFalse(gleich(vorher, bild(lineal)));
    maus(lineal, MouseEvent.MOUSE_CLICKED, 63, 2);
    assertTrue(gleich(vorher, bild(lineal)));
  }

  @Test
  public void rightClickOffersThePresentations() throws Exception {
    Main m = Gui.start();
    Picture p = Gui.picture(Gui.ramp(64, 64));
    Gui.add(m, p);
    JPictureViewer v = (JPictureViewer) Gui.frames(m)[0];
    Component bild = Gui.find(v.getContentPane(), picture.gui.JPicture.class).get(0);
    Gui.waitFor(() -> zeigt(bild, p), "Bild nicht gezeigt");
    // A right press at 20 pixels right and below the centre, marked as popup trigger, as the
    // platform sends it.
    Gui.edt(() -> bild.dispatchEvent(new MouseEvent(bild, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
        MouseEvent.BUTTON3_DOWN_MASK, bild.getWidth() / 2 + 20, bild.getHeight() / 2 + 20, 1, true, MouseEvent.BUTTON3)));
    JPopupMenu menu = Gui.find(v.getDesktopPane().getRootPane().getLayeredPane(), JPopupMenu.class).get(0);
    List<String> namen = new ArrayList<>();
    for (JMenuItem i : Gui.find(menu, JMenuItem.class)) {
      // A disabled item is recorded with " (aus)", so the expected list also checks which entries
      // may be chosen for this one-layer picture.
      namen.add(i.getText() + (i.isEnabled() ? "" : " (aus)"));
      if (i.getText().equals("Schwarz/Weiß-Darstellung")) Gui.edt(() -> {
        i.doClick();
        // Clearing the selection path closes the popup, which a click sent by doClick leaves open.
        javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
      });
    }
    assertEquals(List.of("Standard-Darstellung", "Schwarz/Weiß-Darstellung", "Farb-Darstellung (aus)", "Komplexe Darstellung (aus)",
        "Auswahl-Darstellung"), namen);
    assertEquals("Schwarz/Weiß-Darstellung", p.getPresentation().getPresentationType().getName());
    // After the switch the screen must again match p.getImage(), which now renders in the new
    // presentation.
    Gui.waitFor(() -> zeigt(bild, p), "Bild nicht neu gezeichnet");
  }

  /** Whether the screen shows the 64x64 picture's image in the middle of the component. */
  static boolean zeigt(Component bild, Picture p) throws Exception {
    BufferedImage soll = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    // ImageIcon loads the image fully before it is drawn, so drawImage with a null observer does
    // not draw a partly loaded image.
    soll.getGraphics().drawImage(new javax.swing.ImageIcon(p.getImage()).getImage(), 0, 0, null);
    java.awt.Point o = bild.getLocationOnScreen();
    // The picture must appear at 100% in the middle of the component; the capture reads the real
    // screen pixels there.
    return gleich(soll, new java.awt.Robot().createScreenCapture(
        new java.awt.Rectangle(o.x + (bild.getWidth() - 64) / 2, o.y + (bild.getHeight() - 64) / 2, 64, 64)));
  }

  @Test
  public void tooltipShowsTheValuesOfThePixel() {
    Main m = Gui.start();
    Picture p = Gui.picture(werte(), Gui.ramp(N, N), new double[N][N]);
    Gui.add(m, p);
    picture.gui.JPicture bild = Gui.find(Gui.frames(m)[0].getContentPane(), picture.gui.JPicture.class).get(0);
    // At 100% the 8x8 picture sits in the middle of the component, so pixel (3, 5) lies at this
    // offset plus (3, 5).
    int x0 = (bild.getWidth() - N) / 2, y0 = (bild.getHeight() - N) / 2;
    String tipp = bild.getToolTipText(new MouseEvent(bild, MouseEvent.MOUSE_MOVED, 0, 0, x0 + 3, y0 + 5, 0, false));
    // The tip lists the pixel and one value per layer as Java prints doubles; layers 0 and 1 hold
    // the same ramp, and the third layer is 0.0.
    assertEquals("(3, 5) " + werte()[3][5] + " " + werte()[3][5] + " 0.0", tipp);
  }

  @Test
  public void hilfe() throws Exception {
    Main m = Gui.start();
    Thread t = Gui.cmd(m, "Homomorphiesatz");
    // Homomorphiesatz shows two messages; only the second one's text is checked.
    Gui.answer(JOptionPane.OK_OPTION);
    assertEquals("Das kriegen Sie nie wieder so erklärt!", Gui.answer(JOptionPane.OK_OPTION));
    Gui.join(t);
    Gui.cmd(m, "Info");
    assertTrue(Gui.answer(JOptionPane.OK_OPTION).startsWith("JIPP  -  Java Image Processing Program"));
  }

  @Test
  public void farbebenen() {
    Main m = Gui.start();
    double[][] r = werte(), g = Gui.ramp(N, N), b = Gui.ramp(N, N);
    // Adding 1 to row 1 of green and 2 to row 2 of blue makes all three layers differ, so a layer
    // shown in the wrong place is noticed.
    for (double[] c : g) c[1] += 1;
    for (double[] c : b) c[2] += 2;
    Picture farbe = Gui.picture(r, g, b);
    String[] kommandos = {"nur Rotanteil", "nur Grünanteil", "nur Blauanteil", "Rotanteil ausblenden", "Grünanteil ausblenden",
        "Blauanteil ausblenden"};
    // Row k tells, for command k, which of red, green and blue keep their values; every other
    // layer must be all 0.
    boolean[][] bleibt = {{true, false, false}, {false, true, false}, {false, false, true}, {false, true, true}, {true, false, true},
        {true, true, false}};
    double[][][] ebenen = {r, g, b};
    for (int k = 0; k < 6; k++) {
      Picture e = auf(m, farbe, kommandos[k]);
      for (int l = 0; l < 3; l++) assertWerte(bleibt[k][l] ? ebenen[l] : new double[N][N], e, l);
    }
    Gui.add(m, Gui.picture(r));
    Gui.cmd(m, "nur Rotanteil");
    // A one-layer picture is refused with a message and no new window.
    assertEquals("Das Bild ist kein Farbbild.", Gui.answer(JOptionPane.OK_OPTION));
  }

  @Test
  public void abstandUndBilddaten() throws Exception {
    Main m = Gui.start();
    double[][] a = werte(), b = werte();
    // The two changed pixels differ by 4 and 2, so the mean squared difference over 64 pixels is
    // (16 + 4) / 64 = 0.3125.
    b[2][3] += 4;
    b[7][0] -= 2;
    // Written as plain PGM with maxval 255; the ramp's largest value at this size is 7*7 + 13*7 =
    // 140, so 140 + 4 still fits.
    File zweites = Gui.pgm(new File(dir, "b.pgm"), false, 255, toInt(b));
    Gui.add(m, Gui.picture(a));
    Gui.cmd(m, "Abstand zu...");
    Gui.choose(zweites);
    assertTrue(Gui.answer(JOptionPane.OK_OPTION).endsWith("der angegebenen Bilder: " + (16 + 4) / 64.0));

    Gui.cmd(m, "Öffnen...");
    Gui.choose(zweites);
    // Opening adds the picture in front; waiting on its file name makes sure Bilddaten reads the
    // opened file.
    Gui.waitFor(() -> Gui.picture(m).getFileName().equals(zweites.getPath()), "nicht geöffnet");
    Gui.cmd(m, "Bilddaten...");
    List<String> texte = Gui.answerTexts();
    double summe = 0, min = 1e9, max = -1e9;
    for (double[] c : b)
      for (double v : c) {
        summe += v;
        min = Math.min(min, v);
        max = Math.max(max, v);
      }
    // Among the dialog's texts must be the path, the presentation, the values 8 and 1, and the
    // minimum, maximum and mean of b as Java prints doubles.
    for (String t : new String[] {zweites.getPath(), "Standard-Darstellung", "8", "1", "" + min, "" + max, "" + summe / 64})
      assertTrue(texte.contains(t), t + " fehlt in " + texte);
  }

  static int[][] toInt(double[][] d) {
    int[][] i = new int[d.length][d[0].length];
    // The cast cuts toward 0; the values here are whole numbers, so nothing is lost.
    for (int x = 0; x < d.length; x++) for (int y = 0; y < d[0].length; y++) i[x][y] = (int) d[x][y];
    return i;
  }

  @Test
  public void fftAndInverseWithAndWithoutCentreShift() {
    Main m = Gui.start();
    double[][] eins = new double[N][N];
    for (double[] c : eins) java.util.Arrays.fill(c, 2);
    // The first check item of menu 4 chooses whether the spectrum is shifted to put frequency 0 in
    // the middle.
    JCheckBoxMenuItem shift = Gui.find(m.getJMenuBar().getMenu(4).getPopupMenu(), JCheckBoxMenuItem.class).get(0);
    for (boolean verschoben : new boolean[] {true, false}) {
      Gui.edt(() -> shift.setSelected(verschoben));
      Picture f = auf(m, Gui.picture(eins), "FFT");
      int mitte = verschoben ? N / 2 : 0;
      // the whole constant lies in the zero frequency
      assertEquals(2.0 * N * N, f.getValue(mitte, mitte)[0], 1e-9);
      assertEquals(0, f.getValue(1, 2)[0], 1e-9);
      Picture zurueck = auf(m, auf(m, Gui.picture(werte()), "FFT"), "inverse FFT");
      assertWerte(werte(), zurueck, 0);
      // Layer 1 holds the imaginary part, which must come back as 0 after the round trip.
      assertWerte(new double[N][N], zurueck, 1);
    }
  }

  @Test
  public void korrelierenPeaksAtTheShift() throws Exception {
    Main m = Gui.start();
    double[][] a = new double[N][N], b = new double[N][N];
    a[5][2] = 1;
    b[1][1] = 1;
    File zweites = Gui.pgm(new File(dir, "delta.pgm"), false, 255, toInt(b));
    Gui.add(m, Gui.picture(a));
    Picture k = Gui.waitNew(m, () -> {
      Gui.cmd(m, "korellieren mit...");
      Gui.choose(zweites);
    }, "keine Korrelation");
    int bx = 0, by = 0;
    // The strict comparison keeps the first maximum in x-then-y order, starting from (0, 0).
    for (int x = 0; x < N; x++)
      for (int y = 0; y < N; y++)
        if (k.getValue(x, y)[0] > k.getValue(bx, by)[0]) {
          bx = x;
          by = y;
        }
    // the second picture is the first shifted by (-4, -1)
    assertEquals(List.of(4, 7), List.of(bx, by));
  }

  static Picture wavelet(Main m, Picture p, String wavelet, String modus, String aktion) {
    Gui.add(m, p);
    return Gui.waitNew(m, () -> {
      Gui.cmd(m, "diskret (MRA)");
      WaveletPane d = Gui.dialog(WaveletPane.class);
      Gui.edt(() -> {
        // One call sets both combo boxes, since waehle picks each entry in whichever box offers
        // it.
        Gui.waehle(d.getContentPane(), wavelet, modus);
        if (wavelet.equals("frei")) {
          // the user types the Haar coefficients h[0] = h[1] = 1
          Gui.find(d.getContentPane(), javax.swing.JButton.class).stream().filter(b -> b.getText().equals("+")).findFirst().get().doClick();
          for (javax.swing.JTextField f : Gui.find(d.getContentPane(), javax.swing.JTextField.class)) {
            f.setText("1");
            // Firing the action makes each field's value taken, which typing alone does not; every
            // text field of the dialog gets 1.
            f.postActionEvent();
          }
        }
      });
      // Gui.click posts each click with invokeLater, so the action click runs before OK on the
      // event thread.
      Gui.click(d, aktion);
      Gui.click(d, "OK");
    }, wavelet + " " + modus + " " + aktion);
  }

  @Test
  public void diskreteWaveletAnalyseUndSynthese() {
    Main m = Gui.start();
    for (String w : new String[] {"Haar", "Daubechies", "frei"})
      for (String modus : new String[] {"ein Iterationsschritt", "komplette Zerlegung"}) {
        Picture a = wavelet(m, Gui.picture(werte()), w, modus, "Analyse");
        // Analysis must change the values, and synthesis of that result must give the ramp back
        // within 1e-9.
        assertNotEquals(werte()[1][1], a.getValue(1, 1)[0], 1e-6, w + " " + modus);
        Picture s = wavelet(m, a, w, modus, "Synthese");
        for (int x = 0; x < N; x++)
          for (int y = 0; y < N; y++) assertEquals(werte()[x][y], s.getValue(x, y)[0], 1e-9, w + " " + modus + " " + x + "," + y);
      }
    // Haar: the first step keeps the mean of each 2x2 block, scaled by 2, in the top left quarter
    Picture a = wavelet(m, Gui.picture(werte()), "Haar", "ein Iterationsschritt", "Analyse");
    double[][] d = werte();
    // Worked example: the block at (2..3, 4..5) holds 66, 73, 79 and 86, summing to 304, so the
    // coefficient at (1, 2) must be 152.
    assertEquals(d[2][4] + d[3][4] + d[2][5] + d[3][5], 2 * a.getValue(1, 2)[0], 1e-9);
  }

  @Test
  public void redundanteHaarAnalyseUndSynthese() throws Exception {
    Main m = Gui.start();
    Picture a = auf(m, Gui.picture(werte()), "redundante Haar-Analyse");
    // One layer plus three per level, for three levels, as the side 8 = 2^3 gives.
    assertEquals(1 + 3 * 3, a.getNumberOfLayers());
    assertWerte(werte(), auf(m, a, "redundante Haar-Synthese"), 0);
    // a side that is no power of two, kept as it is
    Thread t = new Thread(() -> m.addPictureViewer(Gui.picture(new double[6][6])));
    t.start();
    Gui.answer(JOptionPane.NO_OPTION);
    Gui.join(t);
    Gui.cmd(m, "redundante Haar-Analyse");
    assertEquals("Das Bild muß als Kantenlänge Zweierpotenzen haben!", Gui.answer(JOptionPane.OK_OPTION));
  }

  @Test
  public void multiStepAnalysisScalesEachLevelItMakes() throws Exception {
    // Three steps on a side of 8 = 2^3 must give the same layer as the complete analysis.
    picture.filter.Wavelet multi = picture.filter.Wavelet.getHaarWavelet(picture.filter.Wavelet.MULTI_ANALYSIS, true);
    multi.setMultiSteps(3);
    Gui.start();
    Picture p = Gui.picture(werte());
    assertWerte(picture.filter.Wavelet.getHaarWavelet(picture.filter.Wavelet.TOTAL_ANALYSIS, true).of(p).getLayer(0).data,
        multi.of(p), 0);
  }

  @Test
  public void drehenUndSpiegeln() {
    Main m = Gui.start();
    double[][] d = werte();
    Picture p = auf(m, Gui.picture(d), "90 Grad");
    Picture q = auf(m, p, "270 Grad");
    assertWerte(d, q, 0);
    p = auf(m, auf(m, auf(m, p, "90 Grad"), "90 Grad"), "90 Grad");
    assertWerte(d, p, 0);
    Picture halb = auf(m, Gui.picture(d), "180 Grad");
    Picture h = auf(m, Gui.picture(d), "horizontal");
    Picture v = auf(m, Gui.picture(d), "vertikal");
    for (int x = 0; x < N; x++)
      for (int y = 0; y < N; y++) {
        assertEquals(d[N - 1 - x][N - 1 - y], halb.getValue(x, y)[0], 1e-9);
        assertEquals(h.getValue(x, y)[0], v.getValue(N - 1 - x, N - 1 - y)[0], 1e-9);
        // Only the relation between the two mirrors is fixed; h may mirror either axis.
        assertTrue(h.getValue(x, y)[0] == d[N - 1 - x][y] || h.getValue(x, y)[0] == d[x][N - 1 - y]);
      }
  }

  @Test
  public void morphologischeFilter() {
    Main m = Gui.start();
    double[][] d = werte();
    // OK on the untouched dialog must give the median over the 3x3 neighbourhood, as checked
    // below.
    Picture median = Gui.ok(m, Gui.picture(d), "Morphologische Filter...", MorphPane.class);
    Gui.add(m, Gui.picture(d));
    Picture max = Gui.waitNew(m, () -> {
      Gui.cmd(m, "Morphologische Filter...");
      MorphPane p = Gui.dialog(MorphPane.class);
      Gui.edt(() -> {
        Gui.find(p.getContentPane(), JComboBox.class).get(0).setSelectedItem("Maximum");
        Gui.find(p.getContentPane(), JSlider.class).get(0).setValue(2);
      });
      Gui.click(p, "OK");
    }, "Maximum");
    for (int x = 0; x < N; x++)
      for (int y = 0; y < N; y++) {
        List<Double> w1 = new ArrayList<>();
        // -1 lies below every ramp value, so the first neighbour always replaces it.
        double m2 = -1;
        for (int i = x - 2; i <= x + 2; i++)
          for (int j = y - 2; j <= y + 2; j++)
            if (i >= 0 && j >= 0 && i < N && j < N) {
              m2 = Math.max(m2, d[i][j]);
              if (Math.abs(i - x) <= 1 && Math.abs(j - y) <= 1) w1.add(d[i][j]);
            }
        w1.sort(null);
        // The element at index size/2 of the sorted list: the fifth of nine inside, the third of
        // four at a corner.
        assertEquals(w1.get(w1.size() / 2), median.getValue(x, y)[0], 1e-9);
        assertEquals(m2, max.getValue(x, y)[0], 1e-9);
      }
  }

  @Test
  public void morphFilterFromFileShowsItsType() throws Exception {
    Main m = Gui.start();
    Gui.add(m, Gui.picture(werte()));
    Gui.cmd(m, "Morphologische Filter...");
    MorphPane p = Gui.dialog(MorphPane.class);
    Gui.edt(() -> Gui.waehle(p.getContentPane(), "Maximum"));
    Gui.click(p, "OK");
    // The OK click is posted to the event thread, so the second window only shows later.
    Gui.waitFor(() -> Gui.frames(m).length == 2, "kein Maximum");
    File jf = new File(dir, "max.jf");
    Gui.cmd(m, "letzten Filter speichern...");
    Gui.choose(jf);
    Gui.waitFor(jf::isFile, "nicht gespeichert");
    Gui.cmd(m, "Filter aus Datei...");
    Gui.choose(jf);
    MorphPane q = Gui.dialog(MorphPane.class);
    // The dialog opened from the saved file must show the saved type, not the default.
    assertEquals("Maximum", Gui.find(q.getContentPane(), JComboBox.class).get(0).getSelectedItem());
    Gui.click(q, "Abbrechen");
  }

  /** Moves the radius slider through the values, 150 ms apart; the preview must end at the last one. */
  static void radien(MorphPane d, Picture p, int... werte) throws Exception {
    JSlider s = Gui.find(d.getContentPane(), JSlider.class).get(0);
    // The second JPicture of the dialog is the preview.
    picture.gui.JPicture vorschau = Gui.find(d, picture.gui.JPicture.class).get(1);
    for (int r : werte) {
      Gui.edt(() -> s.setValue(r));
      // 150 ms apart, so the preview of an earlier radius may still be running when the next value
      // comes.
      Thread.sleep(150);
    }
    picture.filter.MorphFilter f = new picture.filter.MorphFilter();
    f.setRadius(werte[werte.length - 1]);
    // The expected preview comes from a fresh MorphFilter with only the radius set, filtered on
    // the picture's preview.
    Picture soll = f.of(p.getPreview()).getPreview();
    Gui.waitFor(() -> {
      Picture ist = (Picture) vorschau.getPictureModel();
      for (int x = 0; x < soll.getWidth(); x++)
        for (int y = 0; y < soll.getHeight(); y++)
          if (soll.getValue(x, y)[0] != ist.getValue(x, y)[0]) return false;
      return true;
    }, "Vorschau nicht beim Radius " + werte[werte.length - 1]);
  }

  static MorphPane morph(Main m, Picture p) {
    Gui.add(m, p);
    Gui.cmd(m, "Morphologische Filter...");
    // The dialog is returned still open; the caller must close it.
    return Gui.dialog(MorphPane.class);
  }

  @Test
  public void morphPreviewEndsAtTheLastRadius() throws Exception {
    Main m = Gui.start();
    Picture p = Gui.picture(Gui.ramp(64, 64));
    MorphPane d = morph(m, p);
    // the radius 20 preview is still being drawn when the slider comes back
    for (int r = 2; r < 6; r++) radien(d, p, 20, r);
    Gui.click(d, "Abbrechen");
  }

  @Test
  public void morphPreviewSurvivesAGrowingRadius() throws Exception {
    // in a process of its own that runs the pixel computation uncompiled, so it reads the radius
    // where the code does and not once, as compiled code may
    Process p = prozess("Morph", "-XX:CompileCommand=quiet",
        "-XX:CompileCommand=exclude,picture.filter.MorphFilter::getMorphFilteredPixel").inheritIO().start();
    // main exits with 0 when the preview ends right, 1 on a failed check and 3 after 20 s.
    assertEquals(0, p.waitFor());
  }

  @Test
  public void matrixfilter() {
    Main m = Gui.start();
    double[][] d = werte();
    for (String eingabe : new String[] {"1", "3", "abc"}) {
      // an unknown name counts as 0, like any wrong entry
      double mitte = eingabe.equals("abc") ? 0 : Double.parseDouble(eingabe);
      Gui.add(m, Gui.picture(d));
      Picture r = Gui.waitNew(m, () -> {
        Gui.cmd(m, "Matrixfilter...");
        MatrixPane p = Gui.dialog(MatrixPane.class);
        // Only the centre cell (1, 1) of the 3x3 table is changed; the other entries keep their
        // default 1.
        Gui.edt(() -> Gui.find(p.getContentPane(), JTable.class).get(0).getModel().setValueAt(eingabe, 1, 1));
        Gui.click(p, "OK");
      }, "Matrixfilter");
      for (int x = 0; x < N; x++)
        for (int y = 0; y < N; y++) {
          double erwartet = d[x][y];
          // The border pixels, where the 3x3 matrix does not fit, must keep their values.
          if (x > 0 && y > 0 && x < N - 1 && y < N - 1) {
            // Adding all nine values once plus (mitte - 1) times the centre gives the neighbours
            // plus mitte times the centre, divided by the total weight 8 + mitte; for mitte 3 that
            // is (neighbours + 3 * centre) / 11.
            erwartet = (mitte - 1) * d[x][y];
            for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) erwartet += d[x + i][y + j];
            erwartet /= 8 + mitte;
          }
          assertEquals(erwartet, r.getValue(x, y)[0], 1e-9);
        }
    }
  }

  @Test
  public void eigenerFilter() {
    Main m = Gui.start();
    Gui.add(m, Gui.picture(werte()));
    Picture r = Gui.waitNew(m, () -> {
      Gui.cmd(m, "Eigener Filter...");
      Gui.input("picture.filter.Identity");
    }, "eigener Filter");
    // The filter named by class adds one window beside the original.
    assertEquals(2, Gui.frames(m).length);
    Gui.cmd(m, "Eigener Filter...");
    Gui.input("picture.filter.GibtEsNicht");
    // An unknown class name gives a message whose text is that name; the earlier result must still
    // hold the original values.
    assertEquals("picture.filter.GibtEsNicht", Gui.answer(JOptionPane.OK_OPTION));
    assertWerte(werte(), r, 0);
  }

  static String ausgabe(Runnable r) {
    PrintStream alt = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Autoflush makes println output reach the buffer at once; the old stream is restored in
    // finally even when r throws.
    System.setOut(new PrintStream(b, true));
    try {
      r.run();
    } finally {
      System.setOut(alt);
    }
    return b.toString();
  }

  @Test
  public void termPrintsTheSimplifiedTerm() {
    assertEquals("3 * x", ausgabe(() -> picture.math.Term.main(new String[] {"2*x+x"})).trim());
    // the factor of a root is squared with it
    assertEquals("4 * x", ausgabe(() -> picture.math.Term.main(new String[] {"(2*sqrt(x))^2"})).trim());
    // a complex exponent stays whole beside another factor
    assertEquals("2 * (x) ^ (1*i)", ausgabe(() -> picture.math.Term.main(new String[] {"2*x^i"})).trim());
  }

  @Test
  public void termLoopEndsWithItsInput() {
    java.io.InputStream alt = System.in;
    System.setIn(new java.io.ByteArrayInputStream("x+x;\n".getBytes()));
    try {
      // assertTimeoutPreemptively runs the loop on another thread and stops it after 10 s, so a
      // loop that waits for more input fails instead of hanging.
      String out = org.junit.jupiter.api.Assertions.assertTimeoutPreemptively(java.time.Duration.ofSeconds(10),
          () -> ausgabe(() -> picture.math.Term.mymain(new String[0])));
      assertTrue(out.contains("2 * x"), out);
    } finally {
      System.setIn(alt);
    }
  }

  @Test
  public void powerOfOneHalfKeepsItsFactorOnce() {
    picture.math.Term t = new picture.math.Term("2*x^y");
    // Putting 0.5 in for y must turn the power into a root and keep the factor 2 once.
    assertEquals("2 * sqrt(x)", t.einsetzen(new String[] {"y"}, new picture.math.Term[] {new picture.math.Term("0.5")}).toString());
  }

  @Test
  public void demos() throws Exception {
    String[] komplex = ausgabe(() -> picture.Complex.main(new String[0])).trim().split("\n");
    assertEquals(7, komplex.length);
    String[] wavelet = ausgabe(() -> picture.filter.Wavelet.main(new String[0])).trim().split("\n");
    assertEquals(4, wavelet.length);
    // each round trip gives the random signal back
    for (int i = 0; i < 8; i++)
      assertEquals(Double.parseDouble(wavelet[0].split(",")[i]), Double.parseDouble(wavelet[3].split(",")[i]), 1e-12);
    for (Runnable demo : new Runnable[] {() -> picture.gui.EigenValue.main(new String[0]), () -> RulerPane.main(new String[0])}) {
      int vorher = java.awt.Frame.getFrames().length;
      // Each demo opens a frame; it runs on the event thread, and the frame count must grow.
      Gui.edt(demo);
      Gui.waitFor(() -> java.awt.Frame.getFrames().length > vorher, "kein Fenster");
    }
    Process p = prozess("JippSavePane").redirectErrorStream(true).start();
    // Output is read to the end before waitFor, so a full pipe cannot block the child; stderr is
    // merged into it.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
    // The demo must print these class names in this order, one per line.
    assertTrue(out.contains("picture.io.Arith\npicture.io.RLE\npicture.io.MTF\npicture.io.BWT\npicture.io.RLE"), out);
  }

  /** JobsTest.main with this argument in a JVM of its own, started with these JVM options. */
  static ProcessBuilder prozess(String argument, String... optionen) {
    // The child uses the same Java and class path, with the JVM options placed before -cp.
    List<String> befehl = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
    befehl.addAll(List.of(optionen));
    befehl.addAll(List.of("-cp", System.getProperty("java.class.path"), "JobsTest", argument));
    return new ProcessBuilder(befehl);
  }

  /** Runs "Beenden", the JippSavePane demo or the Morph preview in a process of its own. */
  public static void main(String[] args) throws Exception {
    // If Beenden ends the program, this JVM exits before the fallback below.
    if (args[0].equals("Beenden")) Gui.cmd(Gui.start(), "Beenden");
    else if (args[0].equals("Morph")) {
      Main m = Gui.start();
      Picture p = Gui.picture(Gui.ramp(64, 64));
      MorphPane d = morph(m, p);
      try {
        // the radius grows while the radius 15 preview is drawn
        for (int r = 2; r < 6; r++) radien(d, p, 15, 20, r);
        System.exit(0);
      } catch (AssertionError e) {
        e.printStackTrace();
        System.exit(1);
      }
    }
    else {
      // The demo runs on its own thread because it blocks in its modal dialog until it is
      // answered.
      new Thread(() -> JippSavePane.main(new String[0])).start();
      Gui.click(Gui.dialog(JippSavePane.class), "OK");
      Thread.sleep(500);
      // A second JippSavePane dialog is expected after OK and is closed with Abbrechen.
      Gui.click(Gui.dialog(JippSavePane.class), "Abbrechen");
    }
    // Whatever did not end the JVM within 20 s exits with 3, which the caller's check for 0
    // reports as failure.
    Thread.sleep(20000);
    System.exit(3);
  }
}
