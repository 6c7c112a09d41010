/*
 * Tests saving through the Speichern command with the options of each type's dialog, and the
 * byte-stream codecs of picture.io. speichern drives one save and loads the file back. kette and
 * haken set the dialog's options, and assertGleich compares values allowing one quantisation step
 * per layer. The codec tests find each coder and decoder pair by reflection through durch, then
 * read the decoded stream back with lies.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picture.Picture;
import picture.filetype.PictureTypeFactory;
import picture.gui.JippSavePane;
import picture.gui.SavePane;

/** Job 3 (Speichern as JPF and PGM, loaded back) and job 29 (the byte-stream codecs). */
public class SaveTest {

  /**
   * JUnit injects a fresh temporary directory for each test, and every saved file goes there.
   */
  @TempDir
  File dir;

  /** Saves the picture through Speichern, with the options set on the type's dialog, and loads it back. */
  static <T extends javax.swing.JDialog> Picture speichern(Main m, Picture p, File f, Class<T> pane, Consumer<T> optionen)
      throws Exception {
    Gui.add(m, p);
    Thread t = Gui.cmd(m, "Speichern");
    // The type passed is the text after the last dot, so "k0.jpf" gives "jpf".
    Gui.chooseAs(f, f.getName().substring(f.getName().lastIndexOf('.') + 1));
    T d = Gui.dialog(pane);
    Gui.edt(() -> optionen.accept(d));
    Gui.click(d, "OK");
    // The command's thread is joined before loading, so the file is complete when read.
    Gui.join(t);
    return PictureTypeFactory.loadPicture(f.getPath());
  }

  /** Replaces the coding chain by the given codings, in the dialog's order. */
  static void kette(JippSavePane d, String... codings) {
    List<JList> listen = Gui.find(d.getContentPane(), JList.class);
    JList<?> kette = listen.get(0), angebot = listen.get(1);
    // The entry count is taken once. Each pass selects the first entry and presses "her", so the
    // loop runs once for each entry while the list shrinks.
    for (int i = kette.getModel().getSize(); i > 0; i--) {
      kette.setSelectedIndex(0);
      knopf(d, "her");
    }
    // Each coding is looked up by its text in the offered list and moved into the chain with
    // "hin", in the order given.
    for (String c : codings) {
      for (int i = 0; i < angebot.getModel().getSize(); i++)
        if (c.equals(angebot.getModel().getElementAt(i))) angebot.setSelectedIndex(i);
      knopf(d, "hin");
    }
  }

  static void knopf(JippSavePane d, String kommando) {
    // Only buttons with empty text are clicked, which keeps apart labelled buttons that share an
    // action command.
    for (AbstractButton b : Gui.find(d.getContentPane(), AbstractButton.class))
      if (kommando.equals(b.getActionCommand()) && b.getText().isEmpty()) b.doClick();
  }

  static void haken(java.awt.Container d, String text, boolean an) {
    for (JCheckBox b : Gui.find(d, JCheckBox.class))
      if (b.getText().equals(text)) b.setSelected(an);
  }

  static Picture bild(int layers, int n, long seed) {
    Random r = new Random(seed);
    double[][][] d = new double[layers][n][n];
    for (double[][] l : d)
      for (double[] c : l)
        for (int y = 0; y < n; y++) c[y] = (y / 4) * 10 + r.nextInt(5) - 100 * layers;
    return Gui.picture(d);
  }

  /** Every value back within half a gray step (plus rounding down: one step). */
  static void assertGleich(Picture a, Picture b, double stufen) {
    assertEquals(a.getNumberOfLayers(), b.getNumberOfLayers());
    for (int k = 0; k < a.getNumberOfLayers(); k++) {
      // A step is the layer's range divided by stufen, so a range of 70 with 255 steps allows
      // about 0.27. With infinite stufen the step is 0 and values must match to 1e-9.
      double schritt = (a.getLayer(k).getMaximum() - a.getLayer(k).getMinimum()) / stufen;
      for (int x = 0; x < a.getWidth(); x++)
        for (int y = 0; y < a.getHeight(); y++) assertEquals(a.getValue(x, y)[k], b.getValue(x, y)[k], schritt + 1e-9);
    }
  }

  @Test
  public void jpfWithEachCodingLoadsBack() throws Exception {
    Main m = Gui.start();
    // Six chains, the last one empty.
    String[][] ketten = {{"Huffman", "RLE"}, {"LZ77/Huffman", "Arithmetisch"}, {"Huffman", "Arithmetisch"},
        {"LZ77/Huffman", "RLE"}, {"Burrows-Wheeler", "Move-To-Front", "Differenz"}, {}};
    for (int i = 0; i < ketten.length; i++) {
      // Layer counts cycle through 1, 2, 3, and each picture gets its own seed.
      Picture p = bild(1 + i % 3, 16, i);
      String[] k = ketten[i];
      // Only the fifth chain saves with a compressed header. The comment text records the flag, so
      // the header also holds text that depends on the case.
      boolean kopf = i == 4;
      Picture q = speichern(m, p, new File(dir, "k" + i + ".jpf"), JippSavePane.class, d -> {
        kette(d, k);
        haken(d.getContentPane(), "Header komprimieren", kopf);
        Gui.find(d.getContentPane(), JTextArea.class).get(0).setText("Kommentar " + kopf);
      });
      assertGleich(p, q, 255);
    }
    // the default chain with MD5, doubles kept exactly; a flat picture must not take long
    for (Picture p : new Picture[] {bild(2, 16, 7), Gui.picture(new double[128][128])}) {
      Picture q = speichern(m, p, new File(dir, "d" + p.getWidth() + ".jpf"), JippSavePane.class,
          d -> haken(d.getContentPane(), "doubles speichern", true));
      assertGleich(p, q, Double.POSITIVE_INFINITY);
    }
    // 16 bit gray values
    Picture p = bild(1, 16, 9);
    Picture q = speichern(m, p, new File(dir, "g16.jpf"), JippSavePane.class, d -> {
      JTextField f = Gui.find(d.getContentPane(), JTextField.class).get(0);
      f.setText("65536");
      // Firing the field's action event makes the dialog take the value as if Enter were pressed.
      f.postActionEvent();
    });
    assertGleich(p, q, 65535);
  }

  @Test
  public void pngGifAndJpegSavedAsProposed() throws Exception {
    Main m = Gui.start();
    java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
    // Gives a gray ramp: (x+y)*255/62 runs 0..255 and the multiplier copies it into all three
    // colour bytes. At x+y=62 this gives 0xFFFFFF.
    for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) b.setRGB(x, y, (x + y) * 255 / 62 * 0x10101);
    for (String ext : new String[] {"png", "gif", "jpg"}) {
      File f = new File(dir, "b." + ext);
      javax.imageio.ImageIO.write(b, ext, f);
      Picture p = Gui.waitNew(m, () -> {
        Gui.cmd(m, "Öffnen...");
        Gui.choose(f);
      }, ext);
      Thread t = Gui.cmd(m, "Speichern");
      // Chooses the same file, so the save overwrites what was just opened.
      Gui.choose(f);
      Gui.join(t);
      Picture q = PictureTypeFactory.loadPicture(f.getPath());
      for (int x = 0; x < 32; x++)
        for (int y = 0; y < 32; y++) assertEquals(p.getValue(x, y)[0], q.getValue(x, y)[0], ext.equals("jpg") ? 8 : 0, ext);
    }
  }

  @Test
  public void speichernAndOeffnenShowTheirChooserEveryTime() throws Exception {
    Main m = Gui.start();
    Picture p = bild(1, 8, 1);
    // a picture from another directory: the chooser changes to it
    p.setFileName(new File(dir, "b.pgm").getPath());
    Gui.add(m, p);
    // cancelled as soon as it shows, while the command's thread may still be showing it
    for (int i = 0; i < 60; i++) {
      Thread t = Gui.cmd(m, i % 2 == 0 ? "Speichern" : "Öffnen...");
      // A null choice cancels the chooser.
      Gui.choose(null);
      Gui.join(t);
    }
  }

  @Test
  public void jpfLoadsFromAStreamGivingFewBytesACall() throws Exception {
    Gui.start();
    Picture p = bild(1, 16, 4);
    File f = new File(dir, "wenig.jpf");
    p.setPictureType(PictureTypeFactory.getPictureTypeByExtension("jpf"));
    p.saveToFile(f.getPath(), p);
    InputStream wenig = new java.io.FilterInputStream(new java.io.FileInputStream(f)) {
      @Override
      public int read(byte[] b, int off, int len) throws java.io.IOException {
        // Each read returns at most 7 bytes, so the loader must handle short reads.
        return super.read(b, off, Math.min(len, 7));
      }
    };
    assertGleich(p, PictureTypeFactory.getPictureTypeByExtension("jpf").load(wenig), 255);
  }

  @Test
  public void huffmanCodesWithoutLz77() throws Exception {
    Main m = Gui.start();
    Picture flach = Gui.picture(new double[64][64]);
    File huffman = new File(dir, "h.jpf"), lz = new File(dir, "lz.jpf");
    speichern(m, flach, huffman, JippSavePane.class, d -> kette(d, "Huffman"));
    speichern(m, flach, lz, JippSavePane.class, d -> kette(d, "LZ77/Huffman"));
    // Huffman alone takes at least one bit a byte of the 4096 data bytes
    assertTrue(huffman.length() > lz.length() + 400, huffman.length() + " " + lz.length());
  }

  @Test
  public void waveletIterationsStopAtTheLevelsOfThePicture() throws Exception {
    Main m = Gui.start();
    double[][] d = new double[64][64];
    for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) d[x][y] = (x + y) % 9;
    Picture p = Gui.picture(d);
    Picture q = speichern(m, p, new File(dir, "w.jpf"), JippSavePane.class, pane -> {
      for (JSlider s : Gui.find(pane.getContentPane(), JSlider.class))
        if (s.getMaximum() != 63) {
          assertEquals(6, s.getMaximum());
          s.setValue(6);
        }
    });
    double mittel = 0;
    for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) mittel += q.getValue(x, y)[0] / 4096;
    // only the coarsest approximation is kept: the mean of the picture
    assertEquals(64, q.getWidth());
    // The mean of (x+y)%9 over 64×64 is close to 4.
    assertEquals(4, mittel, 0.1);
  }

  @Test
  public void pgmRawAsciiAnd16Bit() throws Exception {
    Main m = Gui.start();
    Picture p = bild(1, 8, 3);
    // Default options, then the ASCII variant below.
    assertGleich(p, speichern(m, p, new File(dir, "r.pgm"), SavePane.class, d -> {}), 255);
    assertGleich(p, speichern(m, p, new File(dir, "a.pgm"), SavePane.class, d -> Gui.click(d, "ASCII")), 255);

    double[][] w = new double[2][2];
    w[1][1] = 65535;
    // 258 is 0x0102, so its two bytes show up as 1, 2. The 65535 above shows up as 255, 255.
    w[0][1] = 258;
    File f = new File(dir, "s.pgm");
    Picture q = speichern(m, Gui.picture(w), f, SavePane.class, d -> {
      JTextField t = Gui.find(d.getContentPane(), JTextField.class).get(0);
      t.setText("65536");
      t.postActionEvent();
    });
    assertEquals(258, q.getValue(0, 1)[0], 1e-9);
    byte[] b = Files.readAllBytes(f.toPath());
    // pixels (0,0) (1,0) (0,1) (1,1), most significant byte first
    assertEquals(List.of(0, 0, 0, 0, 1, 2, 255, 255), List.of(b[b.length - 8] & 255, b[b.length - 7] & 255, b[b.length - 6] & 255,
        b[b.length - 5] & 255, b[b.length - 4] & 255, b[b.length - 3] & 255, b[b.length - 2] & 255, b[b.length - 1] & 255));
  }

  interface Schreiben {
    void in(OutputStream o) throws Exception;
  }

  /** Codes what the writer writes with the codec X and gives the decoder reading it. */
  static InputStream durch(String x, Schreiben s) throws Exception {
    ByteArrayOutputStream kodiert = new ByteArrayOutputStream();
    // The class names are built from the prefix, for example "RLE" gives
    // picture.io.RLEOutputStream and picture.io.RLEInputStream. Each constructor wraps the given
    // stream.
    OutputStream o = (OutputStream) Class.forName("picture.io." + x + "OutputStream").getConstructor(OutputStream.class)
        .newInstance(kodiert);
    s.in(o);
    // The coder is closed before toByteArray, so the decoder sees the bytes written at close.
    o.close();
    return (InputStream) Class.forName("picture.io." + x + "InputStream").getConstructor(InputStream.class)
        .newInstance(new ByteArrayInputStream(kodiert.toByteArray()));
  }

  static byte[] durch(String x, byte[] daten) throws Exception {
    return lies(durch(x, o -> o.write(daten)), x);
  }

  static byte[] lies(InputStream i, String x) throws Exception {
    // read byte by byte, as the codecs' main methods do
    ByteArrayOutputStream zurueck = new ByteArrayOutputStream();
    // Reads until -1.
    for (int b; (b = i.read()) != -1;) zurueck.write(b);
    // at the end a read into an array gives -1 too
    assertEquals(-1, i.read(new byte[4], 0, 4), x);
    return zurueck.toByteArray();
  }

  @Test
  public void codecsGiveTheirInputBack() throws Exception {
    byte[] zufall = new byte[3000];
    new Random(5).nextBytes(zufall);
    byte[] laeufe = new byte[9000];
    // Runs: 8000 'A' bytes, 600 bytes of 0xFF, then i/100, giving 86..89.
    for (int i = 0; i < laeufe.length; i++) laeufe[i] = (byte) (i < 8000 ? 'A' : i < 8600 ? 255 : i / 100);
    // Covers the empty input, one byte, the top byte value, random data and long runs.
    byte[][] eingaben = {{}, {42}, {(byte) 255}, zufall, laeufe};
    for (String x : new String[] {"BWT", "MTF", "RLE", "Arith", "Diff", "KnownLength"})
      for (byte[] e : eingaben) org.junit.jupiter.api.Assertions.assertArrayEquals(e, durch(x, e), x + " " + e.length);
  }

  @Test
  public void flushesAndSingleBytesKeepTheOrder() throws Exception {
    // an arithmetic coder's flush ends its data, and a KnownLength stream holds one block
    for (String x : new String[] {"BWT", "MTF", "RLE", "Diff"}) {
      InputStream i = durch(x, o -> {
        o.write("AB".getBytes());
        // A flush in the middle must not change what the decoder gives back.
        o.flush();
        o.write('C');
        o.write("DE".getBytes());
        o.write('F');
      });
      assertEquals("ABCDEF", new String(lies(i, x)), x);
    }
  }
}
