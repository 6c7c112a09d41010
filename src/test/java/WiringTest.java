/*
 * Drives commands through a running Main window by their menu and toolbar strings, using the Gui
 * helpers to add pictures, trigger commands, answer dialogs and pick files. Each test then
 * compares the values of the picture that the command produced. RE and IM form a shared 2x2
 * complex test picture indexed [x][y]. The tests cover the complex view modes, colour-depth
 * conversions, arithmetic with a second picture from a file, saving and reloading a filter, error
 * dialogs for bad files, and opening each file type.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picture.Picture;
import picture.filetype.PictureTypeFactory;

/** Jobs 2, 10, 12, 13 and 28: commands reached through the menu and toolbar strings. */
public class WiringTest {

  @TempDir
  File dir;

  static final double[][] RE = {{1, -2}, {3, 0}}, IM = {{0, 2}, {-4, 5}};

  /** Adds the picture, runs the command and gives the picture it shows. */
  static Picture on(Main m, Picture p, String kommando) {
    Gui.add(m, p);
    return Gui.result(m, kommando);
  }

  static void toolbar(Main m, String tipp) {
    // Clicks the first button whose tooltip matches. If none matches, it throws an AssertionError
    // naming the tooltip.
    for (JButton b : Gui.find(m.getContentPane(), JButton.class))
      if (tipp.equals(b.getToolTipText())) {
        Gui.edt(b::doClick);
        return;
      }
    throw new AssertionError(tipp);
  }

  @Test
  public void complexViewsFromMenuAndToolbar() {
    Main m = Gui.start();
    Picture c = Gui.picture(RE, IM);
    String[] tipps = {"Realteilbild", "Imaginärteilbild", "Amplitudenbild", "Phasenbild"};
    for (int mode = 0; mode < 4; mode++) {
      // Each mode is reached once through the menu string and once through the toolbar button. The
      // picture is added again each time so that the command acts on c.
      for (boolean knopf : new boolean[] {false, true}) {
        Gui.add(m, c);
        String t = tipps[mode];
        Picture r = Gui.waitNew(m, () -> {
          if (knopf) toolbar(m, t);
          else Gui.cmd(m, t);
        }, t);
        assertEquals(1, r.getNumberOfLayers());
        for (int x = 0; x < 2; x++)
          for (int y = 0; y < 2; y++) {
            // Expected values per mode: real, imaginary, magnitude and phase. At (0,1), -2+2i
            // gives 2.828 (the square root of 8) and atan2(2,-2), about 2.356.
            double[] erwartet = {RE[x][y], IM[x][y], Math.hypot(RE[x][y], IM[x][y]), Math.atan2(IM[x][y], RE[x][y])};
            assertEquals(erwartet[mode], r.getValue(x, y)[0], 1e-9, tipps[mode]);
          }
      }
    }
    // A one-layer real picture has no complex data, so the same command must show the error dialog
    // instead.
    Gui.add(m, Gui.picture(RE));
    Gui.cmd(m, "Realteilbild");
    assertEquals("Das Bild enthält keine komplexen Daten.", Gui.answer(JOptionPane.OK_OPTION));
  }

  static String darstellung(Picture p) {
    return p.getPresentation().getPresentationType().getName();
  }

  @Test
  public void farbtiefe() {
    Main m = Gui.start();
    Picture grau = Gui.picture(RE);
    assertEquals("Schwarz/Weiß-Darstellung", darstellung(on(m, grau, "Schwarz-Weiß-Bild")));
    Picture farbe = on(m, grau, "Farbbild");
    assertEquals("Farb-Darstellung", darstellung(farbe));
    assertEquals(3, farbe.getNumberOfLayers());
    // (0,1) holds -2 in the grey picture, and that value appears in the third colour layer.
    assertEquals(-2, farbe.getValue(0, 1)[2], 1e-12);

    // Each pixel is nonzero in only one layer (10, 4 or 1). The expected results are exactly the
    // weights 0.299, 0.587 and 0.114, whatever those raw values are.
    Picture g = on(m, Gui.picture(new double[][] {{0, 10}, {0, 0}}, new double[][] {{0, 0}, {4, 0}}, new double[][] {{0, 0}, {0, 1}}),
        "Graustufenbild");
    assertEquals("Standard-Darstellung", darstellung(g));
    assertEquals(1, g.getNumberOfLayers());
    assertEquals(0.299, g.getValue(0, 1)[0], 1e-12);
    assertEquals(0.587, g.getValue(1, 0)[0], 1e-12);
    assertEquals(0.114, g.getValue(1, 1)[0], 1e-12);
  }

  @Test
  public void combiningWithAPictureFromFile() throws Exception {
    Main m = Gui.start();
    // Without an open picture, the command only shows a message.
    Gui.cmd(m, "plus...");
    assertEquals("Es ist kein Bild geöffnet", Gui.answer(JOptionPane.OK_OPTION));

    File zweites = Gui.pgm(new File(dir, "b.pgm"), false, 255, new int[][] {{1, 2}, {0, 4}});
    String[] kommandos = {"plus...", "minus...", "mal...", "durch..."};
    // The second picture is {{1,2},{0,4}}. For example, division gives 1/1=1 and -2/2=-1, while
    // 3/0 and 0/4 both give 0.
    double[][][] erwartet = {{{2, 0}, {3, 4}}, {{0, -4}, {3, -4}}, {{1, -4}, {0, 0}}, {{1, -1}, {0, 0}}};
    for (int i = 0; i < 4; i++) {
      Gui.add(m, Gui.picture(RE));
      String k = kommandos[i];
      Picture r = Gui.waitNew(m, () -> {
        Gui.cmd(m, k);
        Gui.choose(zweites);
      }, k);
      for (int x = 0; x < 2; x++)
        for (int y = 0; y < 2; y++) assertEquals(erwartet[i][x][y], r.getValue(x, y)[0], 1e-12, k);
    }
  }

  @Test
  public void filterSavedToFileAndLoadedBack() throws Exception {
    Main m = Gui.start();
    Picture gedreht = on(m, Gui.picture(RE), "90 Grad");
    File jf = new File(dir, "dreh.jf");
    Gui.cmd(m, "letzten Filter speichern...");
    Gui.choose(jf);
    // The file must exist before the filter can be read back.
    Gui.waitFor(jf::isFile, "nicht gespeichert");
    Gui.add(m, Gui.picture(RE));
    // The frame count is taken before the filter run, which should add exactly one frame.
    int n = Gui.frames(m).length;
    Picture r = Gui.waitNew(m, () -> {
      Gui.cmd(m, "Filter aus Datei...");
      Gui.choose(jf);
    }, "Filter nicht angewandt");
    for (int x = 0; x < 2; x++)
      for (int y = 0; y < 2; y++) assertEquals(gedreht.getValue(x, y)[0], r.getValue(x, y)[0], 1e-12);

    Gui.cmd(m, "Filter aus Datei...");
    // Cancelling the file chooser must add no frame. The sleep gives a late frame time to appear,
    // and then every window other than the main one must be closed.
    Gui.choose(null);
    Thread.sleep(500);
    assertEquals(n + 1, Gui.frames(m).length);
    for (java.awt.Window w : java.awt.Window.getWindows()) assertTrue(!w.isShowing() || w == m, "Dialog offen: " + w);
  }

  @Test
  public void undecodableFileGivesAnError() throws Exception {
    File kaputt = new File(dir, "x.png");
    java.nio.file.Files.write(kaputt.toPath(), "kein Bild".getBytes());
    // The 60-second bound makes a hang on bad input fail the test instead of blocking it.
    assertTimeoutPreemptively(java.time.Duration.ofSeconds(60), () -> {
      Main m = Gui.start("-open:" + kaputt.getPath());
      // The command runs on a returned thread, which is joined only after its dialog has been
      // answered.
      Thread t = Gui.cmd(m, "Öffnen...");
      Gui.choose(kaputt);
      assertEquals("Fehler beim Laden des Bildes.", Gui.answer(JOptionPane.OK_OPTION));
      Gui.join(t);
      // a PGM file that ends inside a comment
      File offen = new File(dir, "x.pgm");
      java.nio.file.Files.write(offen.toPath(), "P2\n2 2\n# ohne Zeilenende".getBytes());
      t = Gui.cmd(m, "Öffnen...");
      Gui.choose(offen);
      // Only a dialog is required here; its text is not checked.
      Gui.answer(JOptionPane.OK_OPTION);
      Gui.join(t);
    });
  }

  @Test
  public void openEachType() throws Exception {
    Main m = Gui.start();
    BufferedImage bunt = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    bunt.setRGB(1, 2, 0x336699);
    // The name has two dots, and the expected type is still png.
    ImageIO.write(bunt, "png", new File(dir, "mein.foto.png"));
    ImageIO.write(bunt, "gif", new File(dir, "b.gif"));
    ImageIO.write(bunt, "jpg", new File(dir, "c.jpg"));
    int[][] werte = {{0, 3000}, {65535, 7}};
    Gui.pgm(new File(dir, "d.pgm"), false, 255, new int[][] {{0, 30}, {255, 7}});
    Gui.pgm(new File(dir, "e.pgm"), true, 255, new int[][] {{0, 30}, {255, 7}});
    // Values up to 65535 must read back exactly.
    Gui.pgm(new File(dir, "f.pgm"), true, 65535, werte);
    Picture jpf = Gui.picture(RE, IM);
    jpf.setPictureType(PictureTypeFactory.getPictureTypeByExtension("jpf"));
    jpf.saveToFile(new File(dir, "g.jpf").getPath(), jpf);

    String[] namen = {"mein.foto.png", "b.gif", "c.jpg", "d.pgm", "e.pgm", "f.pgm", "g.jpf"};
    String[] typen = {"png", "gif", "jpg", "pgm", "pgm", "pgm", "jpf"};
    for (int i = 0; i < namen.length; i++) {
      File f = new File(dir, namen[i]);
      Picture p = Gui.waitNew(m, () -> {
        Gui.cmd(m, "Öffnen...");
        Gui.choose(f);
      }, namen[i]);
      assertEquals(f.getPath(), p.getFileName());
      assertEquals(typen[i], p.getPictureType().getExtension());
      // PNG and GIF must keep the green value 0x66 exactly. JPEG is lossy, so only its layer count
      // is checked.
      if (i < 2) assertEquals(0x66, p.getValue(1, 2)[1], 1e-12);
      if (i == 2) assertEquals(3, p.getNumberOfLayers());
      if (i == 3 || i == 4) assertEquals(30, p.getValue(0, 1)[0], 1e-12);
      if (i == 5)
        for (int x = 0; x < 2; x++)
          for (int y = 0; y < 2; y++) assertEquals(werte[x][y], p.getValue(x, y)[0], 1e-12);
      if (i == 6) assertEquals(IM[1][0], p.getValue(1, 0)[1], 1e-3);
    }
  }
}
