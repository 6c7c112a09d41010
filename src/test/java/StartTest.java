/*
 * Tests the program's start and its command-line options. The first test starts the window in this
 * process and checks the menu titles, the toolbar count, the opened frames and the pixel data of
 * the loaded picture. The second runs the JIPP main class in a separate JVM and checks its output
 * and exit code. The third sends bad options while System.err is captured, then compares the
 * reported messages and checks that the window still shows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JToolBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picture.Picture;

/** Job 1: the start with its options. */
public class StartTest {

  @TempDir
  File dir;

  @Test
  public void startOpensWindowWithMenusToolbarsAndPictures() throws Exception {
    File png = new File(dir, "bild.png");
    BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
    img.setRGB(3, 5, 0x102030);
    ImageIO.write(img, "png", png);

    // The same file is opened twice, which is why two frames are expected below.
    Main m = Gui.start("-open:" + png.getPath(), "-open:" + png.getPath(), "-debug");
    List<String> menus = new ArrayList<>();
    for (int i = 0; i < m.getJMenuBar().getMenuCount(); i++) menus.add(m.getJMenuBar().getMenu(i).getText());
    assertEquals(List.of("Datei", "Bild", "Filter", "Ansicht", "Optionen", "Hilfe"), menus);
    assertEquals(6, Gui.find(m.getContentPane(), JToolBar.class).size());
    assertEquals(2, Gui.frames(m).length);
    Picture p = Gui.picture(m);
    assertEquals(png.getPath(), p.getFileName());
    assertEquals(3, p.getNumberOfLayers());
    assertEquals(0x20, p.getValue(3, 5)[1], 1e-9);
  }

  private static String run(String... args) throws Exception {
    // Uses the same Java home and classpath as the test, so the child JVM finds JIPP and the
    // test's dependencies.
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=false",
        "-cp", System.getProperty("java.class.path"), "JIPP"));
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // Reading all output before waitFor drains the pipe, so the child can't block on a full
    // buffer. Because the error stream is merged in, error lines are counted too.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor());
    return out;
  }

  @Test
  public void helpPrintsTwoLinesAndExits() throws Exception {
    String out = run("-help");
    // The trim drops the trailing newline, so the split counts exactly the printed lines.
    assertEquals(2, out.trim().split("\n").length, out);
    assertTrue(out.startsWith("JIPP"), out);
  }

  @Test
  public void badOptionsAreReportedAndTheWindowStillComes() throws Exception {
    java.io.PrintStream alt = System.err;
    java.io.ByteArrayOutputStream fehler = new java.io.ByteArrayOutputStream();
    // The stream auto-flushes, so every message is in the buffer before it is compared.
    System.setErr(new java.io.PrintStream(fehler, true));
    Main m;
    try {
      m = Gui.start("-quatsch", "-open:" + new File(dir, "fehlt.png").getPath(), "-type:picture.filter.FFT", "-type:gibt.es.Nicht", "-win");
    } finally {
      // Restoring System.err in finally keeps later tests printing normally even if start throws.
      System.setErr(alt);
    }
    assertTrue(m.isShowing());
    // The only picture option names a missing file, so no frame opens.
    assertEquals(0, Gui.frames(m).length);
    // The FFT type option has no message here, so only the unknown class and -win are reported as
    // failures.
    assertEquals(List.of("unbekannte Option: -quatsch", "Option -open:" + new File(dir, "fehlt.png").getPath() + " konnte nicht verarbeitet werden",
        "Option -type:gibt.es.Nicht konnte nicht verarbeitet werden", "Option -win konnte nicht verarbeitet werden"),
        List.of(fehler.toString().trim().split("\n")));
  }
}
