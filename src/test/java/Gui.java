import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import picture.Layer;
import picture.Picture;

/**
 * Test harness: starts the program as JIPP.main does, runs commands by their action string and
 * answers the modal dialogs they open from the test thread.
 */
public class Gui {

  /** Starts the program with -noinfo and the given options and returns its main window. */
  public static Main start(String... options) {
    for (Frame f : Frame.getFrames()) f.dispose();
    picture.gui.GUIHelp.debug = false;
    String[] args = new String[options.length + 1];
    args[0] = "-noinfo";
    System.arraycopy(options, 0, args, 1, options.length);
    JIPP.main(args);
    for (Frame f : Frame.getFrames()) if (f instanceof Main && f.isShowing()) return (Main) f;
    throw new AssertionError("kein Hauptfenster");
  }

  /** Sends the command as a menu item or toolbar button would; gives the thread that runs it. */
  public static Thread cmd(Main m, String kommando) {
    java.util.Set<Thread> alt = Thread.getAllStackTraces().keySet();
    m.actionPerformed(new ActionEvent(m, ActionEvent.ACTION_PERFORMED, kommando));
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (!alt.contains(t) && t.getClass().getName().startsWith("Main$")) return t;
    return new Thread(); // already done
  }

  /** Waits until the command's thread has ended. */
  public static void join(Thread t) throws InterruptedException {
    t.join(60000);
    if (t.isAlive()) throw new AssertionError("Kommando läuft noch");
  }

  public static JInternalFrame[] frames(Main m) {
    return find(m, JDesktopPane.class).get(0).getAllFrames();
  }

  /** The picture of the frame in front, as the commands take it. */
  public static Picture picture(Main m) {
    return ((JPictureViewer) frames(m)[0]).getPicture();
  }

  /** Runs the command and waits for the new picture window it adds in front. */
  public static Picture result(Main m, String kommando) {
    return waitNew(m, () -> cmd(m, kommando), "kein neues Bild nach " + kommando);
  }

  /** Does the action and waits until a new picture window stands in front; gives its picture. */
  public static Picture waitNew(Main m, Runnable action, String message) {
    List<JInternalFrame> alt = List.of(frames(m));
    action.run();
    waitFor(() -> frames(m).length > alt.size() && !alt.contains(frames(m)[0]), message);
    return picture(m);
  }

  /** Adds the picture, runs the command and confirms its dialog of this class with OK; gives the result. */
  public static Picture ok(Main m, Picture p, String kommando, Class<? extends JDialog> dialog) {
    add(m, p);
    return waitNew(m, () -> {
      cmd(m, kommando);
      click(dialog(dialog), "OK");
    }, "kein Ergebnis nach " + kommando);
  }

  public static void add(Main m, Picture p) {
    waitNew(m, () -> m.addPictureViewer(p), "Bild nicht hinzugefügt");
  }

  /** A picture with one layer per array, data[layer][x][y]. */
  public static Picture picture(double[][]... data) {
    Layer[] l = new Layer[data.length];
    for (int i = 0; i < l.length; i++) l[i] = new Layer(data[i]);
    return new Picture(l);
  }

  /** The showing dialog that holds a component of this type, waited for. */
  public static JDialog dialogWith(Class<? extends Component> type) {
    return (JDialog) showing(w -> w instanceof JDialog && !find((Container) w, type).isEmpty(),
        "kein Dialog mit " + type.getSimpleName());
  }

  /** The showing dialog of this class (a DialogPane), waited for. */
  public static <T extends JDialog> T dialog(Class<T> type) {
    return type.cast(showing(type::isInstance, "kein " + type.getSimpleName()));
  }

  /** The first showing window of this kind, waited for until the modal loops run. */
  static Window showing(java.util.function.Predicate<Window> art, String message) {
    Window[] d = new Window[1];
    waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w.isShowing() && art.test(w)) {
          d[0] = w;
          return schleifenLaufen();
        }
      return false;
    }, message);
    return d[0];
  }

  /**
   * Whether every showing modal dialog runs its modal loop. A dialog that a command's thread shows
   * starts its loop a little after it shows, and a click before that could start a nested loop
   * that the dialog's own loop then runs inside; a person cannot click a dialog before the loop
   * draws it. Each running loop dispatches in a frame of its own on the event thread.
   */
  static boolean schleifenLaufen() {
    long modal = List.of(Window.getWindows()).stream()
        .filter(w -> w instanceof java.awt.Dialog && ((java.awt.Dialog) w).isModal() && w.isShowing()).count();
    int[] schleifen = {-1}; // the event thread's own base loop
    edt(() -> {
      for (StackTraceElement e : Thread.currentThread().getStackTrace())
        if (e.getMethodName().equals("pumpOneEventForFilters")) schleifen[0]++;
    });
    return schleifen[0] >= modal;
  }

  /** Answers the next message or confirm dialog with the option and returns its message. */
  public static String answer(Object option) {
    JOptionPane p = find(dialogWith(JOptionPane.class), JOptionPane.class).get(0);
    Object msg = p.getMessage();
    edt(() -> p.setValue(option));
    return String.valueOf(msg);
  }

  /** Types the text into the next input dialog and confirms it. */
  public static void input(String text) {
    JOptionPane p = find(dialogWith(JOptionPane.class), JOptionPane.class).get(0);
    edt(() -> {
      p.setInputValue(text);
      p.setValue(JOptionPane.OK_OPTION);
    });
  }

  /** Answers the next message dialog with OK and gives the texts of all its labels. */
  public static List<String> answerTexts() {
    JOptionPane p = find(dialogWith(JOptionPane.class), JOptionPane.class).get(0);
    List<String> t = new ArrayList<>();
    if (p.getMessage() instanceof String) t.add((String) p.getMessage());
    for (javax.swing.JLabel l : find(p, javax.swing.JLabel.class)) t.add(l.getText());
    edt(() -> p.setValue(JOptionPane.OK_OPTION));
    return t;
  }

  /** Chooses the file in the next file chooser, or cancels it when file is null. */
  public static void choose(File file) {
    JFileChooser fc = find(dialogWith(JFileChooser.class), JFileChooser.class).get(0);
    edt(() -> {
      if (file == null) fc.cancelSelection();
      else {
        fc.setSelectedFile(file);
        fc.approveSelection();
      }
    });
  }

  /** Chooses the file in the next file chooser with the file type of this extension. */
  public static void chooseAs(File file, String ext) {
    JFileChooser fc = find(dialogWith(JFileChooser.class), JFileChooser.class).get(0);
    edt(() -> {
      for (javax.swing.filechooser.FileFilter f : fc.getChoosableFileFilters())
        if (f.getDescription().endsWith("(*." + ext + ")")) fc.setFileFilter(f);
      fc.setSelectedFile(file);
      fc.approveSelection();
    });
  }

  /** Clicks the button with this text in the window (later on the event thread, as a modal dialog may follow). */
  public static void click(Container c, String text) {
    for (AbstractButton b : find(c, AbstractButton.class))
      if (text.equals(b.getText())) {
        SwingUtilities.invokeLater(b::doClick);
        return;
      }
    throw new AssertionError("kein Knopf " + text);
  }

  /** Selects each of these entries in whichever combo box of the container offers it. */
  public static void waehle(Container c, String... eintraege) {
    for (javax.swing.JComboBox<?> box : find(c, javax.swing.JComboBox.class))
      for (int i = 0; i < box.getItemCount(); i++)
        if (List.of(eintraege).contains(box.getItemAt(i))) box.setSelectedIndex(i);
  }

  public static <T> List<T> find(Container c, Class<T> type) {
    List<T> l = new ArrayList<>();
    if (type.isInstance(c)) l.add(type.cast(c));
    for (Component k : c.getComponents())
      if (k instanceof Container) l.addAll(find((Container) k, type));
    return l;
  }

  /** How many live threads run the run method of this class. */
  public static long threads(String klasse) {
    return Thread.getAllStackTraces().values().stream().filter(s -> List.of(s).stream()
        .anyMatch(e -> e.getClassName().equals(klasse) && e.getMethodName().equals("run"))).count();
  }

  public static void edt(Runnable r) {
    try {
      SwingUtilities.invokeAndWait(r);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public interface Condition {
    boolean holds() throws Exception;
  }

  public static void waitFor(Condition c, String message) {
    long ende = System.currentTimeMillis() + 20000;
    try {
      while (!c.holds()) {
        if (System.currentTimeMillis() > ende) throw new AssertionError(message);
        Thread.sleep(20);
      }
    } catch (RuntimeException | AssertionError e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Writes a PGM file as the format defines it (raw values most significant byte first). */
  public static File pgm(File f, boolean raw, int maxval, int[][] v) throws java.io.IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    out.write(((raw ? "P5" : "P2") + "\n# test\n" + v.length + " " + v[0].length + "\n" + maxval + "\n").getBytes());
    for (int y = 0; y < v[0].length; y++)
      for (int[] spalte : v) {
        if (!raw) out.write((spalte[y] + "\n").getBytes());
        else {
          if (maxval > 255) out.write(spalte[y] >> 8);
          out.write(spalte[y] & 255);
        }
      }
    java.nio.file.Files.write(f.toPath(), out.toByteArray());
    return f;
  }

  public static double[][] ramp(int w, int h) {
    double[][] d = new double[w][h];
    for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) d[x][y] = (x * 7 + y * 13) % 256;
    return d;
  }
}
