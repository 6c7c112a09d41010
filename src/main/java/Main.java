/*
 * Builds the main window of an image-processing desktop application and sends each menu item and
 * toolbar button to an operation on the picture in the desktop's first internal frame. The
 * constructor assembles the menu bar, six toolbars in nested BorderLayout panels, a ruler pane
 * around the JDesktopPane and a three-field status bar, then initialises three picture file types.
 * actionPerformed matches the action command against a fixed list of strings on a new thread, and
 * a helper then loads, transforms, combines or views pictures. Results go through
 * addPictureViewer, which can embed non-square pictures and staggers new frames, while
 * letzterFilter remembers the last transformation that can be saved. main parses command-line
 * options, shows the frame and, unless told otherwise, the info dialog.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import picture.Complex;
import picture.Correlation;
import picture.DefaultTransformation;
import picture.FundamentalOperation;
import picture.Layer;
import picture.Picture;
import picture.PictureException;
import picture.PresentationFactory;
import picture.Transformation;
import picture.filetype.JPFPictureType;
import picture.filetype.JavaImagePictureType;
import picture.filetype.PGMPictureType;
import picture.filetype.PictureTypeFactory;
import picture.filter.FFT;
import picture.filter.GrayScale;
import picture.filter.Identity;
import picture.filter.MatrixFilter;
import picture.filter.MorphFilter;
import picture.filter.PassFilter;
import picture.filter.Reflection;
import picture.filter.Rotation;
import picture.filter.Wavelet;
import picture.gui.ColorKLTPane;
import picture.gui.DialogPane;
import picture.gui.GUIHelp;
import picture.gui.ShiftPane;
import picture.gui.WaveletCenter;
import picture.gui.WaveletKLTPane;
import picture.math.Term;

/**
 * JIPP -- Java Image Processing Program
 */

public class Main extends JFrame implements ActionListener {

  /**
   * letzter Filter, der angewandt wurde
   */
  private Transformation letzterFilter = null;

  /**
   * Desktop, auf dem die Bilder angezeigt werden
   */
  private JDesktopPane desktop;

  /**
   * Anzahl der mit "neu" erzeugten Bilder
   */
  private int neuErzeugteBilder = 0;

  /**
   * Anzahl der bisher geöffneten Bilder
   * (wird momentan nur verwendet um neuen
   * ImageViewer ein anderes Positions-Offset
   * zu geben)
   */
  private int frameZahl = 0;

  /**
   * Shared filter instances for fft, inverseFft and verknuepfenMit. SUM to QUOTIENT follow the
   * same order as operations 1 to 4 in verknuepfenMit: add, subtract, multiply, divide.
   */
  private static final FFT fft = new FFT(false);
  private static final FFT inverseFftFilter = new FFT(true);
  private static final FundamentalOperation mul = new FundamentalOperation(FundamentalOperation.PRODUCT);
  private static final FundamentalOperation div = new FundamentalOperation(FundamentalOperation.QUOTIENT);
  private static final FundamentalOperation add = new FundamentalOperation(FundamentalOperation.SUM);
  private static final FundamentalOperation sub = new FundamentalOperation(FundamentalOperation.DIFFERENCE);
  /**
   * Used only by operation 0 of verknuepfenMit, which sets the progress range on the first picture
   * before each correlation.
   */
  private static final Correlation korr = new Correlation();
  /**
   * The status labels are public, so other classes can write to them; the runs of spaces give each
   * label a nonzero preferred width before any real text is set.
   */
  public final JLabel status1 = new JLabel("                    ");
  public final JLabel status2 = new JLabel("     ");
  public final JLabel status3 = new JLabel("                         ");
  /**
   * Loaded once, when the class is loaded, and shared by every instance; homosatz() wraps it in an
   * ImageIcon. Toolkit.getImage returns at once and does not wait for the image data to arrive.
   */
  private static Image
    homosatz = Toolkit.getDefaultToolkit().getImage(GUIHelp.getImageURL("homomorphiesatz"));
  /**
   * Verschiebungsflag
   */
  private JCheckBoxMenuItem
    mittelpunktsverschiebung = new JCheckBoxMenuItem("Mittelpunktsverschiebung nach FFT", true);
  
  /**
   * Index i matches case i of holeToolbar: entries 0 to 3 toggle the horizontal toolbars and 4 and
   * 5 the vertical ones. holeMenue adds them to the view menu in this order, and the constructor
   * attaches a ToolBarHandler to each one.
   */
  private JCheckBoxMenuItem[] toolbarItems = { 
    new JCheckBoxMenuItem("Symbolleiste \"Datei\"", true),
    new JCheckBoxMenuItem("Symbolleiste \"Zoom\"", true),
    new JCheckBoxMenuItem("Symbolleiste \"Filter\"", true),
    new JCheckBoxMenuItem("Symbolleiste \"Verknüpfen\"", true),
    new JCheckBoxMenuItem("Symbolleiste \"Farben\"", true),
    new JCheckBoxMenuItem("Symbolleiste \"Komplex\"", true)
  };
  
  /**
   * Starts checked; the listener installed in the constructor calls showRulers or hideRulers on rp
   * whenever the item is toggled.
   */
  private JCheckBoxMenuItem
    lineale = new JCheckBoxMenuItem("Lineale", true);
  /**
   * Holds the desktop in its center and is itself placed in the center of the top panel, so rulers
   * frame the desktop area.
   */
  private RulerPane rp = new RulerPane();
    
  /**
   * Shows or hides one toolbar when its check box menu item is toggled, by putting the toolbar
   * back into its own wrapper panel or taking it out, then laying out the outer panel again.
   */
  private static class ToolBarHandler implements ActionListener {
  
    private JCheckBoxMenuItem item;
    private JToolBar toolbar;
    private JPanel panel;
    /**
     * BorderLayout constraint used when the toolbar is added back; it must equal the constraint
     * the constructor first used, North or East, or the toolbar would reappear in a different
     * place.
     */
    private String direction;
    /**
     * The outer panel is laid out again because the wrapper panel changes size and the panels
     * around it must move.
     */
    private JPanel toLayout;
    
    public ToolBarHandler(JCheckBoxMenuItem item, JToolBar toolbar, JPanel panel, JPanel toLayout, String direction) {
    
      this.item = item;
      this.toolbar = toolbar;
      this.panel = panel;
      this.direction = direction;
      this.toLayout = toLayout;
    
    }
    
    /**
     * Reads the item's new state instead of flipping a flag of its own, so the panel always
     * follows the check mark.
     */
    public void actionPerformed(ActionEvent e) {
    
      if (item.isSelected()) 
        panel.add(direction, toolbar);
      else
        panel.remove(toolbar);
        
      // revalidate schedules a new layout; repaint redraws the area that a removed toolbar leaves
      // behind.
      toLayout.revalidate();
      toLayout.repaint();
    
    
    }
  
  }
    
  /**
   * Initialisiert den ImageViewer
   */
  public Main() {
    super("JIPP");
    // Stores this frame in GUIHelp's static main field before menus, toolbars and desktop are
    // built.
    GUIHelp.main = this;
      // holeMenue registers this frame as listener on every plain item and adds the check box
      // fields, which already exist because field initialisers run before this constructor body.
      setJMenuBar(holeMenue());
      desktop = new JDesktopPane();
      // As a non-opaque component the desktop does not paint its own background.
      desktop.setOpaque(false);
      desktop.setBackground(Color.gray);
      rp.add("Center", desktop);
      
      // The ruler check box only toggles the ruler display of rp and never reaches
      // actionPerformed.
      lineale.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (lineale.isSelected()) 
            rp.showRulers();
          else
            rp.hideRulers();
        }
      });
      
      // tb collects the horizontal toolbars in the north, vtb the vertical ones in the west, and
      // rp with the desktop fills the rest.
      JPanel top = new JPanel(new BorderLayout());
      JPanel tb = new JPanel(new BorderLayout());
      JPanel vtb = new JPanel(new BorderLayout());
      top.add("North", tb);
      top.add("West", vtb);
      top.add("Center", rp);
      
      // Each pass puts a toolbar into its own wrapper in the west of tb, then nests a fresh panel
      // in tb's center and continues there, so toolbars 0 to 3 line up left to right and a hidden
      // one leaves only an empty wrapper.
      for (int i = 0; i < 4; i++) {
        JPanel ntop = new JPanel(new BorderLayout());
        JToolBar tmptb = holeToolbar(i);
        ntop.add("North", tmptb);
        tb.add("West", ntop);
        // The handler re-adds under North, the same constraint used when the wrapper was filled
        // two lines above.
        toolbarItems[i].addActionListener(new ToolBarHandler(toolbarItems[i], tmptb, ntop, top, "North"));
        JPanel tmp = new JPanel(new BorderLayout(0, 0));
        tb.add("Center", tmp);
        tb = tmp;
      }
      
      // Same chaining for toolbars 4 and 5, turned vertical: each sits in the east of its wrapper
      // at the top of vtb, and the next panel nests to the east, so the two stand side by side.
      for (int i = 4; i < 6; i++) {
        JPanel ntop = new JPanel(new BorderLayout());
        JToolBar tmptb = holeToolbar(i);
        tmptb.setOrientation(JToolBar.VERTICAL);
        ntop.add("East", tmptb);
        vtb.add("North", ntop);
        toolbarItems[i].addActionListener(new ToolBarHandler(toolbarItems[i], tmptb, ntop, top, "East"));
        JPanel tmp = new JPanel(new BorderLayout(0, 0));
        vtb.add("East", tmp);
        vtb = tmp;
      }
      
      // A GridLayout with one row and as many columns as components ignores the constraint
      // strings, so the labels appear in the order added: status1, status2, status3 from left to
      // right.
      JPanel statuszeile=new JPanel(new GridLayout(1,0));
      status1.setBorder(BorderFactory.createLoweredBevelBorder());
      statuszeile.add("East",status1);
      status2.setBorder(BorderFactory.createLoweredBevelBorder());
      statuszeile.add("Center",status2);
      status3.setBorder(BorderFactory.createLoweredBevelBorder());
      statuszeile.add("West",status3);    
      
      Container contentPane = getContentPane();
      contentPane.add("Center", top);
      contentPane.add("South", statuszeile);

      Toolkit tools = Toolkit.getDefaultToolkit();

      // Closing the window ends the whole process, including any filter threads started by
      // actionPerformed.
      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          System.exit(0);
        }
      });

      setIconImage(tools.getImage(GUIHelp.getImageURL("symbol")));
      setSize(540, 400);
      // The file types are initialised inside the constructor, so they are set up before main
      // handles any -open option.
      JPFPictureType.init();
      JavaImagePictureType.init();
      PGMPictureType.init();
  }
  
  /**
   * Starts the chooser in the working directory; the result may be null, which
   * openPicture(Component) checks.
   */
  public static File openFile(Component parent) {

    return GUIHelp.openFile(parent, ".");

  }
  
  /**
   * Lets the caller choose the start directory; the chooser result goes straight to loadPicture.
   */
  public static Picture openPicture(Component parent, String startVerzeichnis) throws PictureException, IOException {
  
    return PictureTypeFactory.loadPicture(GUIHelp.openFile(parent, startVerzeichnis));
  
  }
    
  /**
   * Returns null when the chooser gives no file, so verknuepfenMit and abstand treat null as a
   * cancelled choice and add nothing.
   */
  public static Picture openPicture(Component parent) throws PictureException, IOException {

    File file = openFile(parent);

    if (file == null)
      return null;

    return PictureTypeFactory.loadPicture(file);
    
  }
  
  private File openFile() throws FileNotFoundException, PictureException {
  
    return openFile(this);
  
  }
  
  /**
   * Turns a three-layer color picture into a one-layer gray picture; any other picture is returned
   * as the same object. Each layer is first stretched to 0..1 by its own minimum and maximum, then
   * weighted 0.299, 0.587 and 0.114, which sum to 1, so the gray value also lies in 0..1. Example:
   * a pixel at the red maximum and at the minimum of green and blue gives 0.299.
   */
  private static final Picture farbToGrau(Picture farbbild) {
  
    if (farbbild.isColored() && farbbild.getNumberOfLayers() == 3) {
    
      double[][] graudaten = new double[farbbild.getWidth()][farbbild.getHeight()];
      Layer rot = farbbild.getLayer(0);
      double max1 = rot.getMaximum();
      double min1 = rot.getMinimum();
      
      Layer gruen = farbbild.getLayer(1);
      double max2 = gruen.getMaximum();
      double min2 = gruen.getMinimum();
      
      Layer blau = farbbild.getLayer(2);
      double max3 = blau.getMaximum();
      double min3 = blau.getMinimum();
      
      // konstante Farbebenen tragen nichts bei (sonst Division durch 0)
      double f1 = max1 != min1 ? 0.299 / (max1 - min1) : 0.0;
      double f2 = max2 != min2 ? 0.587 / (max2 - min2) : 0.0;
      double f3 = max3 != min3 ? 0.114 / (max3 - min3) : 0.0;
      
      for (int x = 0; x < farbbild.getWidth(); x++) 
        for (int y = 0; y < farbbild.getHeight(); y++) {
          double r = rot.getValue(x, y);
          double g = gruen.getValue(x, y);
          double b = blau.getValue(x, y);
          graudaten[x][y] = f1*(r-min1)+f2*(g-min2)+f3*(b-min3);
        
        }
        
      // The new picture takes everything but its layers from the original through the
      // Picture(Picture, Layer[]) constructor, then gets a default presentation suited to the
      // replaced layers.
      Picture graubild = new Picture(farbbild, new Layer[] { new Layer(graudaten) });
      graubild.setDefaultPresentation();
        
      return graubild;
    }
    else
      return farbbild;
  
  }
  
  /**
   * Bild öffnen
   *
   * @exception FileNotFoundException, wenn die Datei nicht geöffnet werden kann
   * @exception PictureException     "
   */
  final void oeffnen() throws FileNotFoundException, PictureException {
  
    // A null file means the chooser was cancelled, and then nothing is loaded or shown.
    File file = openFile();
  
    try {
    
      if (file != null)
        addPictureViewer(file.getName(),
          PictureTypeFactory.loadPicture(file.getPath()));
    }
    catch (IOException e) {
    
      if (GUIHelp.debug)
        e.printStackTrace();
        
      // The I/O error becomes a FileNotFoundException, which actionPerformed's catch hands to
      // GUIHelp.error; the stack trace is printed only in debug mode.
      throw new FileNotFoundException();
    }
  }
  
  /**
   * Saves the picture of the first frame under its stored file name; pictures made by
   * addPictureViewer(Picture) carry generated names such as neu3 plus their type's extension.
   */
  final void speichern() throws Exception {
  
    Picture p = getSelectedPicture();
    GUIHelp.saveTo(this, p, new File(p.getFileName()));
  
  }

  /**
   * Prints the picture's image on one page: an image that fits within the page less a margin of 10
   * on each side is centered, otherwise it starts at that margin.
   */
  final void drucken() {
    Picture p;
    try {
      p = getSelectedPicture();
    }
    catch (FileNotFoundException e) {
      GUIHelp.error(e, "Kein Bild ausgewählt");
      return;
    }
    // getPrintJob returns null when the print dialog is cancelled, which the next check covers.
    PrintJob pj = Toolkit.getDefaultToolkit().getPrintJob(this, p.getFileName(), null);

    if (pj != null) {
      Graphics g = pj.getGraphics();

      if (g != null) {
        Dimension d = pj.getPageDimension();
        int dx = 10;
        // cx holds half the page height and cy half the page width, so x is centered with cy and y
        // with cx. Example: page width 600 and image width 200 give x = 300 - 100 = 200; an image
        // wider than 580 starts at x = 10.
        int cx = d.height/2;
        int cy = d.width/2;
        Image i = p.getImage();

        int x,y;

        if (i.getWidth(this) > d.width-2*dx)
          x = dx;
        else
          x = cy - i.getWidth(this)/2;

        if (i.getHeight(this) > d.height-2*dx)
          y = dx;
        else
          y = cx - i.getHeight(this)/2;

        g.drawImage(i, x, y, this);
        g.dispose();

        // end() finishes the print job and sends the page.
        pj.end();
      }
    }
  }

  /**
   * Sets the progress range to twice the longer side, e.g. 512 for a 256 x 128 picture, and copies
   * the option check box into the shared FFT instance on each call, so toggling the option takes
   * effect on the next run.
   */
  final void fft() throws FileNotFoundException, PictureException {
  
    Picture p = getSelectedPicture();
    p.getProgressHandler().setBounds(0, 2*Math.max(p.getWidth(), p.getHeight()));
    fft.setShifting(mittelpunktsverschiebung.isSelected());
    addPictureViewer(fft.of(p));
    // Remembered so that saveLastFilter can write it to a file.
    letzterFilter = fft;
    
  }
  
  /**
   * Same steps as fft, using the inverse instance and its own shifting setting.
   */
  final void inverseFft() throws FileNotFoundException, PictureException {
  
    Picture p = getSelectedPicture();
    p.getProgressHandler().setBounds(0, 2*Math.max(p.getWidth(), p.getHeight()));
    inverseFftFilter.setShifting(mittelpunktsverschiebung.isSelected());
    addPictureViewer(inverseFftFilter.of(p));
    letzterFilter = inverseFftFilter;
    
  }
  
  /**
   * Adds the dialog's result only when it is closed with OK; the last filter is cleared, so
   * saveLastFilter afterwards reports that nothing can be saved.
   */
  final void shiften() throws Exception {
  
    ShiftPane sp = new ShiftPane(this, getSelectedPicture());
    sp.show();
    
    if (sp.getClosingCode() == DialogPane.OK) {
      addPictureViewer(sp.getResultingPicture());
      letzterFilter = null;
    }
  
  }
  
  /**
   * Combines the selected picture p1 with a second picture chosen from a file: 0 correlates, 1 to
   * 4 add, subtract, multiply and divide, always with p1 as the first operand. A cancelled chooser
   * ends the method quietly, any other operation number shows the loaded picture unchanged, and
   * I/O errors become a PictureException.
   */
  private void verknuepfenMit(int operation) throws PictureException, FileNotFoundException {
    
    Picture p1 = getSelectedPicture();
    try {
      Picture p2 = openPicture(this);
    
      if (p2 != null) {
        
        switch (operation) {
        
          // The correlation progress range is six times the width, e.g. 1536 for a picture 256
          // pixels wide.
          case 0: p1.getProgressHandler().setBounds(0, 6*p1.getWidth());
            p2 = korr.of(p1, p2);
            break;
          case 1: p2 = add.of(p1, p2);
            break;
          case 2: p2 = sub.of(p1, p2);
            break;
          case 3: p2 = mul.of(p1, p2);
            break;
          case 4: p2 = div.of(p1, p2);
            break;  
        
        }
        
        addPictureViewer(p2);
        // Combined results cannot be saved as a filter, so the remembered filter is cleared.
        letzterFilter = null;
      }
    }
    catch (IOException e) {
      throw new PictureException("Fehlerhafte Datei");
    }
  }

  final void korrellierenMit() throws Exception {
  
    verknuepfenMit(0);
  
  }
  
  /**
   * plus, minus, mal, durch and korrellierenMit only fix the operation number passed to
   * verknuepfenMit.
   */
  final void plus() throws Exception {
  
    verknuepfenMit(1);
  
  }
  
  final void minus() throws Exception {
  
    verknuepfenMit(2);
  
  }
  
  final void mal() throws Exception {
  
    verknuepfenMit(3);
  
  }
  
  final void durch() throws Exception {
  
    verknuepfenMit(4);
  
  }
  
  /**
   * Builds a one-layer view of a complex picture: mode 0 takes layer 0 as the real part, 1 takes
   * layer 1 as the imaginary part, 2 the absolute value and 3 the polar angle of each pixel's
   * complex value. Any other mode returns without adding a frame.
   */
  final void andereAnsicht(int mode) throws FileNotFoundException, PictureException {
  
    Picture orig = getSelectedPicture();
    
    // Checked first, since layers 0 and 1 are read as real and imaginary parts only for complex
    // pictures.
    if (!orig.isComplex())
      throw new PictureException("Das Bild enthält keine komplexen Daten.");
      
    Picture p;
    Layer[] ls = null;
      
    switch (mode) {
      case 0 : ls = new Layer[] { orig.getLayer(0) }; break;
      case 1 : ls = new Layer[] { orig.getLayer(1) }; break;
      case 2 : {
      
        // The value at each pixel is wrapped in a Complex to get its absolute value, filling a
        // fresh array of the picture's size.
        double[][] daten = new double[orig.getWidth()][orig.getHeight()];
        
        for (int x = 0; x < orig.getWidth(); x++) 
          for (int y = 0; y < orig.getHeight(); y++) 
            daten[x][y] = new Complex(orig.getValue(x, y)).getAbsolutValue();
      
        ls = new Layer[] { new Layer(daten) }; 
        
        break;
      
      }
      case 3 : {
      
        double[][] daten = new double[orig.getWidth()][orig.getHeight()];
        
        for (int x = 0; x < orig.getWidth(); x++) 
          for (int y = 0; y < orig.getHeight(); y++) 
            daten[x][y] = new Complex(orig.getValue(x, y)).getPolarAngle();
      
        ls = new Layer[] { new Layer(daten) }; 
        
        break;
      
      }
      default: return;
    }
    
    // As in farbToGrau, the new picture copies the original's properties and gets a fresh default
    // presentation for its single layer.
    p = new Picture(orig, ls);
    p.setDefaultPresentation();
    addPictureViewer(p);

  }

  final void info() {
  
    JOptionPane.showMessageDialog(this,
                                  "JIPP  -  Java Image Processing Program\n\n"+
                                  "(c) 2000, 2001 by\n"+
                                  "Erik Lindner (http://www.lindner.example/~el/)\n"+
                                  "und\n"+
                                  "Paul Weber (http://www.weber.example/)",
                                  "Info",
                                  JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Each step multiplies the zoom by the square root of two, so two steps double it: 1 becomes
   * about 1.414, then 2.
   */
  final void groesser() throws FileNotFoundException {

        JPictureViewer pv = getSelectedPictureViewer();
        pv.setZoomFactor(Math.sqrt(2)*pv.getZoomFactor());

  }

  /**
   * Inverse of groesser; two steps halve the zoom, and normalGroesse resets it to exactly 1.
   */
  final void kleiner() throws FileNotFoundException {

        JPictureViewer pv = getSelectedPictureViewer();
        pv.setZoomFactor(pv.getZoomFactor()/Math.sqrt(2));

  }

  final void normalGroesse() throws FileNotFoundException {

        getSelectedPictureViewer().setZoomFactor(1);

  }
  
  /**
   * Shows the stored picture in an etched panel, followed by a second message dialog with an icon
   * loaded by name through GUIHelp.
   */
  final void homosatz() {
    JPanel p = new JPanel(new GridLayout(1, 1, 1, 1));
    p.add(new JLabel(new ImageIcon(homosatz)));
    p.setBorder(BorderFactory.createEtchedBorder());
    JOptionPane.showMessageDialog(this, p, "Homomorphiesatz",
      JOptionPane.PLAIN_MESSAGE);
    JOptionPane.showMessageDialog(this, "Das kriegen Sie nie wieder so erklärt!",
      "Homomorphiesatz", JOptionPane.WARNING_MESSAGE, new ImageIcon(GUIHelp.getImageURL("baustelle")));
  }

  /**
   * true closes only the frame returned by getSelectedPictureViewer, false every frame on the
   * desktop. With no frame open the exception is swallowed and printed only in debug mode.
   */
  final void schliessen(boolean ausgewaehltes) {
  
    if (!ausgewaehltes) {
      JInternalFrame[] frames = desktop.getAllFrames();
      for (int i = 0; i < frames.length; i++)
        frames[i].doDefaultCloseAction();
    }
    else {
      try {
        JInternalFrame f = getSelectedPictureViewer();
        f.doDefaultCloseAction();
      }
      catch (FileNotFoundException e) {
        if (GUIHelp.debug)
          e.printStackTrace();
      }
    }
  }
  
  /**
   * A failure to get a picture is ignored, leaving p null, and WaveletCenter is still opened with
   * that null picture.
   */
  public void waveletKont() {

    Picture p = null;
    
    try {
      p = getSelectedPicture();
    }
    catch (Exception e) {}
  
    WaveletCenter wc = new WaveletCenter(this, p);
    wc.show();
    
    if (wc.getClosingCode() == DialogPane.OK) {
      addPictureViewer(wc.getResultingPicture());
      letzterFilter = null;
    }
    
  }

  /**
   * Applies a transformation to the selected picture and shows the result in a new frame.
   */
  final void transform(Transformation filter) throws FileNotFoundException, PictureException {
  
    Picture o = getSelectedPicture();
    
    // A filter without options returns null here and is applied directly; otherwise the pane
    // computes the result and reports the configured transformation, which may be a different
    // object from the one passed in.
    DialogPane dp = filter.filterOptionPane(this, o);
    
    if (dp != null) {
      dp.show();
      
      if (dp.getClosingCode() == DialogPane.OK) {
        addPictureViewer(dp.getResultingPicture());
        letzterFilter = dp.getTransformation();
      }
    }
    else {
  
      addPictureViewer(filter.of(o));
      letzterFilter = filter;
    }
  
  }
  
  /**
   * Loads a Transformation by fully qualified class name through its public no-argument
   * constructor. A cancelled input dialog gives a null name and does nothing; an unknown class, a
   * failed construction or a class that is not a Transformation is reported through GUIHelp.error.
   */
  final void customFilter() throws FileNotFoundException, PictureException {
  
     Transformation filter = null;
     String name = JOptionPane.showInputDialog(this,
     					       "Bitte Klassennamen des anzuwendenen Filters eingeben:",
     					       "Klassenname", JOptionPane.QUESTION_MESSAGE);
     
     if (name != null) {
      
       // Fetched before the class is loaded, so with no open picture the method fails before any
       // reflection.
       Picture o = getSelectedPicture();
       
       try {
         filter = (Transformation) Class.forName(name).newInstance();
       }
       catch (Exception e) {
         GUIHelp.error(e);
         return;
       }
       
       // From here on the steps match transform, including which transformation is remembered.
       DialogPane dp = filter.filterOptionPane(this, o);
    
       if (dp != null) {
         dp.show();
       
         if (dp.getClosingCode() == DialogPane.OK) {
           addPictureViewer(dp.getResultingPicture());
           letzterFilter = dp.getTransformation();
         }
       }
       else {
  
         addPictureViewer(filter.of(o));
         letzterFilter = filter;
       }
     }
  }
  
  /**
   * Only DefaultTransformation instances can be written, and the suggested file name comes from
   * the filter itself. letzterFilter is cleared by shiften, verknuepfenMit and waveletKont, while
   * farbebenen, farbtiefe, graufilter, andereAnsicht and the KLT dialogs leave it as it was.
   */
  final void saveLastFilter() {
  
    if (letzterFilter != null && letzterFilter instanceof DefaultTransformation) {
      DefaultTransformation f = (DefaultTransformation) letzterFilter;
      GUIHelp.saveFilter(this, f, new File(f.getPreferredFileName()));
    } else {
      GUIHelp.error("Es wurde noch kein Filter angewandt\n" +
                    "oder der letzte Filter unterstützt\n" +
                    "kein Speichern.");
    }
  }
  
  final void filterFromFile() throws Exception {

    File datei = GUIHelp.openFilter(this, ".");
    
    // A cancelled chooser ends the method without applying anything.
    if (datei == null)
      return;
    
    // The loaded filter goes through transform, so a filter with options still shows its dialog
    // and is remembered for saving.
    transform(DefaultTransformation.loadFrom(datei));
  
  }
  
  /**
   * Maps gray values by a formula: mode 1 uses x^(1/3), 2 uses x^3, and any other mode, including
   * 3 from the menu, keeps -x. GrayScale applies the term with the second argument 255, and the
   * result is not remembered as last filter.
   */
  final void graufilter(int mode) throws Exception {
  
    Picture orig = getSelectedPicture();
    
    Term term = new Term("-x");
    
    switch (mode) {
    
      case 1: term = new Term("x^(1/3)");
        break;
      case 2: term = new Term("x^3");
        break;
    
    }
  
    Picture newPic = new GrayScale(term, 255L).of(orig);
    addPictureViewer(newPic);
  
  }
  
  final void bildInfo() throws Exception {

    GUIHelp.info(getSelectedPicture());
  
  }
  
  /**
   * Compares the selected picture with a picture chosen from a file and shows the value of
   * DefaultTransformation.getDistance; a cancelled chooser shows nothing.
   */
  final void abstand() throws Exception {
  
    Picture p1 = getSelectedPicture();
    Picture p2 = null;
    
    try {
      p2 = openPicture(this);
    }
    catch (IOException e) {
      throw new PictureException("Fehlerhafte Datei");
    }
    
    if (p2 != null) {
    
      double mqa = DefaultTransformation.getDistance(p1, p2);
      JOptionPane.showMessageDialog(this, "Mittlerer quadratischer Abstand\n"+
                                          "der angegebenen Bilder: " + mqa,
                                	  "JIPP", JOptionPane.INFORMATION_MESSAGE);
    
    }
  
  }
  
  /**
   * Replaces color layers with one all-zero layer of the picture's size: modes 0 to 2 keep only
   * layer 0, 1 or 2, and modes 3 to 5 zero only that layer. Other modes return without a frame.
   */
  final void farbebenen(int mode) throws PictureException, FileNotFoundException {
  
    Picture orig = getSelectedPicture();
    
    if (!orig.isColored())
      throw new PictureException("Das Bild ist kein Farbbild.");
    
    // Only the first three layers are taken; replacing entries of this new array leaves the
    // original picture's layer set as it was.
    Layer[] ls = new Layer[3];
    for (int i = 0; i < 3; i++)
      ls[i] = orig.getLayer(i);
    
    // Java fills a new double array with zeros, and this one zero layer serves every replaced
    // slot, twice in modes 0 to 2.
    Layer ebene = new Layer(new double[orig.getWidth()][orig.getHeight()]);  
    
    switch (mode) {
    
      case 0: ls[1] = ebene; ls[2] = ebene; break;
      case 1: ls[0] = ebene; ls[2] = ebene; break;
      case 2: ls[0] = ebene; ls[1] = ebene; break;
      case 3: ls[0] = ebene; break;
      case 4: ls[1] = ebene; break;
      case 5: ls[2] = ebene; break;
      default: return;
    
    }  
    
    addPictureViewer(new Picture(orig, ls));
  
  }
  
  /**
   * Changes color depth: mode 0 gives gray with the black and white presentation, 1 gray with the
   * default presentation, 2 a three-layer color picture. Other modes return without a frame.
   */
  final void farbtiefe(int mode) throws PictureException, FileNotFoundException {
  
    Picture orig = getSelectedPicture();
    Picture neu;
    
    switch (mode) {
    
      case 0: 
      
        if (orig.isColored())
          neu = farbToGrau(orig);
        else
          neu = (new Identity()).of(orig);
        
        // Modes 0 and 1 build the same data and differ only in the presentation chosen here by
        // name.
        neu.setPresentation(PresentationFactory.presentationByName(neu, "Schwarz/Weiß-Darstellung"));
        break;
        
      case 1: 
      
        if (orig.isColored())
          neu = farbToGrau(orig);
        else
          neu = (new Identity()).of(orig);
      
        neu.setDefaultPresentation();
        break;
        
      case 2: 
      
        // An already colored picture is copied unchanged with Identity.
        if (orig.isColored()) {
          neu = (new Identity()).of(orig);
          break;
        }
        
        // Only one-layer gray pictures can be turned into color; any other layer count is
        // rejected.
        if (orig.getNumberOfLayers() != 1)
          throw new PictureException("Ungültiges Datenformat");
        
        Layer l = orig.getLayer(0);
        // The same layer fills all three slots, so the three color layers are equal and the
        // picture looks gray under the color presentation.
        neu = new Picture(orig, new Layer[] { l, l, l });
        neu.setPresentation(PresentationFactory.presentationByName(neu, "Farb-Darstellung"));
        
        break;
        
      default: return;
    
    }  
    
    addPictureViewer(neu);
  
  }
  
  /**
   * Adds the redundant analysis of the selected picture, computed with the Haar wavelet, as a new
   * frame.
   */
  final void redundanteZerlegung() throws PictureException, FileNotFoundException {
  
    Wavelet haarWavelet = Wavelet.getHaarWavelet(Wavelet.ANALYSIS);
    addPictureViewer(haarWavelet.getRedundantAnalysis(getSelectedPicture()));
    
  
  }
  
  /**
   * Adds the result of getRedundantSynthesis of a Haar wavelet on the selected picture as a new
   * frame.
   */
  final void redundanteSynthese() throws PictureException, FileNotFoundException {
  
    Wavelet haarWavelet = Wavelet.getHaarWavelet(Wavelet.ANALYSIS);
    addPictureViewer(haarWavelet.getRedundantSynthesis(getSelectedPicture()));
    
  
  }
  
  /**
   * The KLT result is added only on OK, and the last filter stays as it was.
   */
  final void kltFarben() throws PictureException, FileNotFoundException {
  
    ColorKLTPane ckp = new ColorKLTPane(this, getSelectedPicture());
    
    ckp.show();
    
    if (ckp.getClosingCode() == DialogPane.OK)
      addPictureViewer(ckp.getResultingPicture());
  
  }
  
  /**
   * Same pattern as kltFarben with the wavelet detail dialog.
   */
  final void kltWavelet() throws PictureException, FileNotFoundException {
  
    WaveletKLTPane wkp = new WaveletKLTPane(this, getSelectedPicture());
    
    wkp.show();
    
    if (wkp.getClosingCode() == DialogPane.OK)
      addPictureViewer(wkp.getResultingPicture());
  
  }
  

  /**
   * Diese Methode wird immer dann aufgerufen,
   * wenn irgend ein Menüpunkt angeklickt wurde
   */
  public void actionPerformed(final ActionEvent e) {
        // Each command runs on a fresh thread, so long computations do not hold up event dispatch,
        // and any exception a handler throws ends in GUIHelp.error.
        new Thread() {

                public void run() {

                    try {

                        // For menu items the command is their label, for toolbar buttons the
                        // string given in addTool, so changing a label means changing the matching
                        // string here too.
                        String kommando = e.getActionCommand();

                        if (kommando.equals("Öffnen..."))
                            oeffnen();

                        else if (kommando.equals("Speichern"))
                            speichern();

                        else if (kommando.equals("Drucken..."))
                            drucken();

                        else if (kommando.equals("Schließen"))
                            schliessen(true);
                            
                        else if (kommando.equals("alles Schließen"))
                            schliessen(false);

                        else if (kommando.equals("Beenden"))
                            System.exit(0);

                        else if (kommando.equals("FFT"))
                            fft();
                            
                        else if (kommando.equals("inverse FFT"))
                            inverseFft();

                        else if (kommando.equals("filtern..."))
                            transform(new PassFilter(PassFilter.BANDPASSFILTER));
                            
                        else if (kommando.equals("skalieren..."))
                            transform(new GrayScale(0.0, 255.0));
                            
                        else if (kommando.equals("mal..."))
                            mal();
                            
                        else if (kommando.equals("plus..."))
                            plus();
                        
                        else if (kommando.equals("minus..."))
                            minus();
                            
                        else if (kommando.equals("durch..."))
                            durch();
                        
                        else if (kommando.equals("korellieren mit..."))
                            korrellierenMit();
                            
                        else if (kommando.equals("Realteilbild"))
                            andereAnsicht(0);
                            
                        else if (kommando.equals("Imaginärteilbild"))
                            andereAnsicht(1);
                            
                        else if (kommando.equals("Amplitudenbild"))
                            andereAnsicht(2);
                            
                        else if (kommando.equals("Phasenbild"))
                            andereAnsicht(3);

                        else if (kommando.equals("Info"))
                            info();

                        else if (kommando.equals("vergrößern"))
                            groesser();

                        else if (kommando.equals("verkleinern"))
                            kleiner();

                        else if (kommando.equals("Normalgröße"))
                            normalGroesse();
                            
                        else if (kommando.equals("Homomorphiesatz"))
                            homosatz();
                        
                        else if (kommando.equals("zyklisch verschieben..."))
                            shiften();
                            
                        else if (kommando.equals("diskret (MRA)"))
                            transform(Wavelet.getHaarWavelet(Wavelet.ANALYSIS));
                            
                        else if (kommando.equals("kontinuierlich"))
                            waveletKont();
                            
                        else if (kommando.equals("Matrixfilter..."))
                            transform(new MatrixFilter());
                            
                        else if (kommando.equals("Morphologische Filter..."))
                            transform(new MorphFilter(MorphFilter.MEDIAN));
                            
                        else if (kommando.equals("Eigener Filter..."))
                            customFilter();
                        
                        else if (kommando.equals("90 Grad"))
                            transform(new Rotation(1));
                            
                        else if (kommando.equals("180 Grad"))
                            transform(new Rotation(2));
                            
                        else if (kommando.equals("270 Grad"))
                            transform(new Rotation(3));
                            
                        else if (kommando.equals("kopieren"))
                            transform(new Identity());
                            
                        else if (kommando.equals("horizontal"))
                            transform(new Reflection(Reflection.HORIZONTAL));
                            
                        else if (kommando.equals("vertikal"))
                            transform(new Reflection(Reflection.VERTICAL));
                        
                        else if (kommando.equals("Filter aus Datei..."))
                          filterFromFile();
                        
                        else if (kommando.equals("letzten Filter speichern..."))
                          saveLastFilter();
                          
                        else if (kommando.equals("aufhellen")) 
                          graufilter(1);
                          
                        else if (kommando.equals("verdunkeln")) 
                          graufilter(2);
                          
                        else if (kommando.equals("invertieren")) 
                          graufilter(3);
                          
                        else if (kommando.equals("Bilddaten...")) 
                          bildInfo();   
                          
                        else if (kommando.equals("Abstand zu..."))
                          abstand();
                        
                        else if (kommando.equals("nur Rotanteil"))
                          farbebenen(0);
                          
                        else if (kommando.equals("nur Grünanteil"))
                          farbebenen(1);
                          
                        else if (kommando.equals("nur Blauanteil"))
                          farbebenen(2);
                          
                        else if (kommando.equals("Rotanteil ausblenden"))
                          farbebenen(3);
                          
                        else if (kommando.equals("Grünanteil ausblenden"))
                          farbebenen(4);
                          
                        else if (kommando.equals("Blauanteil ausblenden"))
                          farbebenen(5);
                          
                        else if (kommando.equals("Schwarz-Weiß-Bild"))
                          farbtiefe(0);
                          
                        else if (kommando.equals("Graustufenbild"))
                          farbtiefe(1);
                          
                        else if (kommando.equals("Farbbild"))
                          farbtiefe(2);
                          
                        else if (kommando.equals("redundante Haar-Analyse"))
                          redundanteZerlegung();

                        else if (kommando.equals("redundante Haar-Synthese"))
                          redundanteSynthese();
                        
                        else if (kommando.equals("auf dem Farbraum..."))
                          kltFarben();
                          
                        else if (kommando.equals("auf Details der Waveletzerlegung..."))
                          kltWavelet();
                          
                        else
                            GUIHelp.error("Not yet implemented: " + kommando);

                    } catch (Exception fExc) {
                      // Covers the FileNotFoundException thrown when no picture is open as well as
                      // filter and file errors.
                      GUIHelp.error(fExc);
                    }
                }
            }.start();
    }
  
  /**
   * Builds toolbar number which, 0 to 5; the numbers match the indices of toolbarItems, and a
   * number outside that range gives an empty toolbar.
   */
  private JToolBar holeToolbar(int which) {
    
    JToolBar tb = new JToolBar();
    tb.setFloatable(false);
    
    switch (which) {
    
      case 0: addTool(tb, "oeffnen", "Öffnen", "Öffnen...");
      	      addTool(tb, "speichern", "Speichern", "Speichern");
      	      addTool(tb, "drucken", "Drucken", "Drucken...");
      	      addTool(tb, "schliessen", "Schließen", "Schließen");
      	      addTool(tb, "copy", "Duplizieren", "kopieren");
      
              break;
              
      case 1: addTool(tb, "zoomin", "vergrößern", "vergrößern");
              addTool(tb, "zoomout", "verkleinern", "verkleinern");
              addTool(tb, "preferredsize", "Normalgröße", "Normalgröße");
              
              break;
              
      case 2: addTool(tb, "skalierung", "skalieren", "skalieren...");
      	      addTool(tb, "filter", "Bandfilter", "filtern...");
      	      addTool(tb, "wavelets", "Wavelettransformation", "diskret (MRA)");
      	      addTool(tb, "matrix", "Matrixfilter", "Matrixfilter...");
      	      addTool(tb, "morph", "Morphologische Filter", "Morphologische Filter...");
      	    
      	      break;
      	      
      case 3: addTool(tb, "plus", "Addieren", "plus...");
      	      addTool(tb, "minus", "Subtrahieren", "minus...");
      	      addTool(tb, "mal", "Multiplizieren", "mal...");
      	      addTool(tb, "geteilt", "Dividieren", "durch...");
      	      
      	      break;
      	      
      case 4: addTool(tb, "rot", "nur Rotanteil", "nur Rotanteil");
              addTool(tb, "gruen", "nur Grünanteil", "nur Grünanteil");
              addTool(tb, "blau", "nur Blauanteil", "nur Blauanteil");
              // The two-color buttons work by hiding the third channel: red and green means hiding
              // blue.
              addTool(tb, "rotgruen", "Rot- und Grünanteil", "Blauanteil ausblenden");
              addTool(tb, "rotblau", "Rot- und Blauanteil", "Grünanteil ausblenden");
              addTool(tb, "gruenblau", "Grün- und Blauanteil", "Rotanteil ausblenden");
              
              break;
              
      case 5: addTool(tb, "phase", "Phasenbild", "Phasenbild");
              addTool(tb, "betrag", "Amplitudenbild", "Amplitudenbild");
              addTool(tb, "realteil", "Realteilbild", "Realteilbild");
              addTool(tb, "imaginaerteil", "Imaginärteilbild", "Imaginärteilbild");
              
              break;
  
    }
    
    return tb;
    
  
  }
  
  /**
   * Creates an icon button whose action command is one of the strings actionPerformed compares, so
   * toolbar and menu share one dispatch path.
   */
  private void addTool(JToolBar tb, String iconname, String tipp, String kommando) {

    JButton b = new JButton(new ImageIcon(GUIHelp.getImageURL(iconname)));
    b.addActionListener(this);
        	      
    b.setMargin(new Insets(0, 0, 0, 0));
    b.setToolTipText(tipp);
    b.setActionCommand(kommando);
    b.setFocusPainted(false);
    tb.add(b);
  
  }

  /**
   * Erzeugt die Menüleiste (genauer: die Leiste mit den Menüs,
   * nicht die Leiste mit den Knöpfen) und liefert sie zurück
   */
  private JMenuBar holeMenue() {
        // Menüleiste erzeugen
        JMenuBar mb = new JMenuBar();
        // The local sub hides the static subtraction filter of the same name within this method.
        JMenu menu, sub;

        // Menü "Datei" erzeugen ...
        menu = new JMenu("Datei");
        mb.add(menu);

        // ... und seine Untermenüpunkte
        addMenuItem(menu, "Öffnen...");
        addMenuItem(menu, "Speichern");
        addMenuItem(menu, "Drucken...");
        addMenuItem(menu, "Schließen");
        menu.addSeparator();
        addMenuItem(menu, "alles Schließen");
        addMenuItem(menu, "Beenden");

        // Menü "Bild" erzeugen ...
        menu = new JMenu("Bild");
        mb.add(menu);
        
        sub = new JMenu("komplexes Bild");
        menu.add(sub);
        addMenuItem(sub, "Realteilbild");
        addMenuItem(sub, "Imaginärteilbild");
        addMenuItem(sub, "Amplitudenbild");
        addMenuItem(sub, "Phasenbild");
        
        sub = new JMenu("Farbebenen");
        menu.add(sub);
        addMenuItem(sub, "nur Rotanteil");
        addMenuItem(sub, "nur Grünanteil");
        addMenuItem(sub, "nur Blauanteil");
        addMenuItem(sub, "Rotanteil ausblenden");
        addMenuItem(sub, "Grünanteil ausblenden");
        addMenuItem(sub, "Blauanteil ausblenden");
        
        sub = new JMenu("Farbtiefe");
        menu.add(sub);
        addMenuItem(sub, "Schwarz-Weiß-Bild");
        addMenuItem(sub, "Graustufenbild");
        addMenuItem(sub, "Farbbild");
        
        sub = new JMenu("verknüpfen");
        menu.add(sub);
        addMenuItem(sub, "plus...");
        addMenuItem(sub, "minus...");
        addMenuItem(sub, "mal...");
        addMenuItem(sub, "durch...");
        
        menu.addSeparator();
        addMenuItem(menu, "Abstand zu...");
        addMenuItem(menu, "Bilddaten...");        
        
        // Menü "Filter" erzeugen ...
        menu = new JMenu("Filter");
        mb.add(menu);
        
        sub = new JMenu("Fouriertransformation");
        menu.add(sub);
        
        addMenuItem(sub, "FFT");
        addMenuItem(sub, "inverse FFT");
        sub.addSeparator();
        addMenuItem(sub, "filtern...");
        addMenuItem(sub, "korellieren mit...");
        
        sub = new JMenu("Wavelettransformation");
        menu.add(sub);
        
        addMenuItem(sub, "diskret (MRA)");
        addMenuItem(sub, "kontinuierlich");
        sub.addSeparator();
        addMenuItem(sub, "redundante Haar-Analyse");
        addMenuItem(sub, "redundante Haar-Synthese");
        
        sub = new JMenu("Karhunen-Loeve-Transformation");
        menu.add(sub);
        
        addMenuItem(sub, "auf dem Farbraum...");
        addMenuItem(sub, "auf Details der Waveletzerlegung...");
        
        sub = new JMenu("Grauwertskalierung");
        menu.add(sub);
        
        addMenuItem(sub, "aufhellen");
        addMenuItem(sub, "verdunkeln");
        addMenuItem(sub, "invertieren");
        addMenuItem(sub, "skalieren...");
        
        sub = new JMenu("Drehen um");
        menu.add(sub);  
        
        addMenuItem(sub, "90 Grad");
        addMenuItem(sub, "180 Grad");
        addMenuItem(sub, "270 Grad");

        sub = new JMenu("Spiegeln");
        menu.add(sub);  
        
        addMenuItem(sub, "horizontal");
        addMenuItem(sub, "vertikal");
        
        addMenuItem(menu, "Morphologische Filter...");
        addMenuItem(menu, "Matrixfilter...");
        addMenuItem(menu, "zyklisch verschieben...");
        menu.addSeparator();
        addMenuItem(menu, "Eigener Filter...");
        addMenuItem(menu, "Filter aus Datei...");
        addMenuItem(menu, "letzten Filter speichern...");
        

        // Menü "Ansicht" erzeugen ...
        menu = new JMenu("Ansicht");
        mb.add(menu);

        // ... und seine Untermenüpunkte
        for (int i = 0; i < toolbarItems.length; i++)
          menu.add(toolbarItems[i]);
        menu.addSeparator();
        menu.add(lineale);
        
        // Menü "Optionen" erzeugen ...
        menu = new JMenu("Optionen");
        mb.add(menu);

        // ... und seine Untermenüpunkte
        menu.add(mittelpunktsverschiebung);
        
        
        // Menü "Hilfe" erzeugen ...
        menu = new JMenu("Hilfe");
        mb.add(menu);

        // ... und seine Untermenüpunkte
        addMenuItem(menu, "Homomorphiesatz");
        addMenuItem(menu, "Info");

        return mb;
    }



  /**
   * Erzeugt einen neuen Menüpunkt im Menü und verknüpft
   * ihn mit einem ActionListener
   * 
   * @param menu Menü, in das der Menüpunkt eingetragen
   *             werden soll
   * @param name Name des Menüpunktes
   */
  private void addMenuItem(JMenu menu, String name) {

        // A JMenuItem uses its text as action command by default, which is the string
        // actionPerformed compares.
        JMenuItem mi = new JMenuItem(name);
        menu.add(mi);
        mi.addActionListener(this);
  }

  /**
   * Liefert die ausgewählte Grafik
   * 
   * @exception FileNotFoundException, wenn die Grafik nicht gefunden wird
   */
  private Picture getSelectedPicture() throws FileNotFoundException {

        // Inherits the exception thrown when no frame is open; drucken and schliessen catch it,
        // other callers pass it on.
        return getSelectedPictureViewer().getPicture();

  }

  /**
   * Liefert den ausgewählten PictureViewer
   *
   * @exception FileNotFoundException, wenn kein Bild geöffnet ist
   */
  private JPictureViewer getSelectedPictureViewer() throws FileNotFoundException {

        // Takes the first entry of getAllFrames and casts it; every frame added by
        // addPictureViewer is a JPictureViewer.
        JInternalFrame[] frames = desktop.getAllFrames();
        
        if (frames.length == 0)
        	throw new FileNotFoundException("Es ist kein Bild geöffnet");
        
        return (JPictureViewer) frames[0];

  }

  /**
   * Fügt dem Desktop einen neuen ImageViewer
   * mit einem eigenen Namen hinzu
   */
  public void addPictureViewer(Picture p) {
    
    // Pre-increment makes the first name neu1; the extension comes from the picture's type, giving
    // for example neu1 followed by a dot and that extension.
    String name = "neu" + (++neuErzeugteBilder);
    
    String dateiname = name + "." + p.getPictureType().getExtension();
    p.setFileName(dateiname);
    addPictureViewer(dateiname, p);

  }
  
  /**
   * Halves i while it stays even and fails on the first odd value above 1. Example: 12 gives 6,
   * then 3, which is odd, so false; 8 gives 4, 2, 1, so true; 1 counts as a power of two and 0
   * does not. Negative values are tested by their magnitude.
   */
  private static boolean istZweierpotenz(int i) {
    
    if (i == 0)
      return false;
  
    if (i < 0)
      i = -i;
    
    while (i > 1) {
      
      if (i % 2 == 1)
        return false;
      
      i /= 2;
    
    }
    
    return true;
  
  }

  /**
   * Fügt ein neues PictureViewer-Fenster auf dem
   * Desktop hinzu
   * 
   * @param name Name des neuen ImageViewers
   * @param image im ImageViewer darzustellende Grafik
   */
  public void addPictureViewer(String name, Picture image) {

    // Pictures that are square with a power-of-two side, such as 256 x 256, skip the dialog; 100 x
    // 100 or 256 x 128 trigger it.
    int w = image.getWidth();
    
    if (w != image.getHeight() || !istZweierpotenz(w))
      switch (JOptionPane.showConfirmDialog(this,
      		      "Viele Funktionen in diesem Programm benötigen\n" +
      		      "quadratische Bilder, deren Kantenlänge eine Potenz\n" +
      		      "von zwei ist. Bei diesem Bild ist dies nicht der Fall.\n" +
      		      "Soll das Bild in ein quadratisches Bild, dessen Kanten-\n" +
      		      "länge eine Zweierpotenz ist, eingebettet werden?",
      		      "JIPP",
      		      JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
      // The embedded picture gets the old file name back, since speichern saves under the
      // picture's stored name.
      case JOptionPane.YES_OPTION:
        // the embedded picture keeps the file name, which speichern uses
        String datei = image.getFileName();
        image = image.getEmbeddedInstance();
        image.setFileName(datei);
        break;
      case JOptionPane.NO_OPTION: break;
      // Cancel, or closing the dialog, adds no frame at all.
      default: return;
    }

    JInternalFrame f = new JPictureViewer(name, image);

    // Java evaluates arguments left to right, so the x argument reads frameZahl before the
    // increment in the y argument and both are equal. Frames step by 30 along the diagonal: 0, 30,
    // 60, 90, 120, then back to 0.
    f.setLocation(30 * (frameZahl % 5), 30 * (frameZahl++ % 5));
    // Layer 1 of the layered desktop puts viewer frames above its default layer.
    desktop.add(f, new Integer(1));
    desktop.moveToFront(f);
  }
  
  /**
   * Builds the frame first, so options such as -open can already add pictures to its desktop.
   */
  public static void main(String[] args) {
  
    Main iv = new Main();
    
    boolean zeigeInfo = true;
    
    for (int i = 0; i < args.length; i++) {
    
      try {
        // Option names are compared in lower case; the original argument is still used for file
        // and class names.
        String s = args[i].toLowerCase();      
      
        // The look and feel is switched after the frame exists, so updateComponentTreeUI must
        // restyle the components already built.
        if (s.equals("-win")) {
          UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
          SwingUtilities.updateComponentTreeUI(iv);
        }
        
        else if (s.equals("-debug")) {
          GUIHelp.debug = true;
        }
        
        else if (s.equals("-help")) {
          System.out.println("JIPP -- Java Image Processing Programm");
          System.out.println("(c) 2000 by Paul Weber und Erik Lindner");
          System.exit(0);
        }
        
        else if (s.equals("-noinfo")) {
          zeigeInfo = false;
        }
        
        else if (s.startsWith("-open:")) {
          // Dateiname ohne Kleinschreibung übernehmen
          String f = args[i].substring(6);
          // The text after -open: is used as both frame title and path.
          iv.addPictureViewer(f, PictureTypeFactory.loadPicture(f));
        } 
        
        else if (s.startsWith("-type:")) {
          // Loading the class runs its static initialiser; nothing else is done with it.
          Class.forName(args[i].substring(6));
        } 
        
        else {
          System.err.println("unbekannte Option: " + args[i]);
        }      

      }
      catch (Exception e) {
        // A failed option is reported and the loop goes on with the next option.
        System.err.println("Option " + args[i] + " konnte nicht verarbeitet werden");
        
        if (GUIHelp.debug) 
          System.err.println("  " + e.getClass().getName() + ":" + e.getMessage());
      }
    }
    
    // The frame becomes visible only after all options are handled, so pictures from -open are
    // already on the desktop.
    iv.setVisible(true);
    
    if (zeigeInfo)
      iv.info();

  }
}
