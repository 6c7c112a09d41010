/*
 * Static helpers that run the picture program's file choosers, error dialogs and info dialog.
 * openFile, openFilter, saveFilter and saveTo each build a JFileChooser with MyFileFilter
 * instances, and openFile adds a FilePreviewer accessory that loads a thumbnail when the selection
 * changes. Methods that may be called off the event thread pass the chooser work to aufEDT, which
 * runs it on the Swing event thread and blocks until it has the result. The static fields are
 * shared state: saving dereferences main to set the wait cursor, so main has to be assigned first,
 * and debug changes how errors are reported.
 */
package picture.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import picture.DefaultTransformation;
import picture.Layer;
import picture.Picture;
import picture.PictureException;
import picture.PictureProperty;
import picture.filetype.PictureType;
import picture.filetype.PictureTypeFactory;

/**
 * Hilfsklasse für Operationen, die mit Bildern arbeiten. <code>debug</code>
 * ist die globale Debugvariable, mit der die Fehlerdarstellung konfi-
 * guriert wird. Die Klasse bietet jeweils statische Methoden zum Öffnen
 * und Speichern von Dateien, verschiedene Informations- und Fehlerdialoge
 *  und die Darstellung von Histogrammen.
 */
public class GUIHelp {

  /**
   * When true, error prints stack traces and prefixes messages with the exception class, and
   * loadImage reports unreadable previews on standard error.
   */
  public static boolean debug = false;

  /**
   * Line chart of a value series, stretched to the component's size; info uses it to draw a
   * layer's log-scaled histogram.
   */
  public static class Graph extends JComponent {
	private double [] data = {0.0};
	private Color color = Color.red;
	/**
	 * Keeps the caller's array rather than copying it, so later changes to that array show on the
	 * next repaint.
	 */
	public Graph(double [] data) {
	  this.data=data;
  	  init();
  	}
	/**
	 * Copies the ints into a new double array, widening each value.
	 */
	public Graph(int [] data) {
	  this.data = new double[data.length];
	  for (int i=0; i<data.length; i++) this.data[i]=data[i];
  	  init();
  	}
  	private void init() {
	  setBorder(new BevelBorder(BevelBorder.LOWERED));
	  setDoubleBuffered(true);
  	}
	/**
	 * One pixel per sample wide and a fixed 50 pixels tall, so the 128-bin histogram built in info
	 * asks for 128 by 50.
	 */
	public Dimension getPreferredSize() {
  	  return new Dimension(data.length,50);
  	}
  	public void setColor(Color c) {
  	  color=c;
  	}
  	/**
  	 * Maps each value linearly from the series minimum (bottom edge) to the maximum (top edge) and
  	 * joins consecutive points. Sample i goes to x = i*width/(n-1), so the last sample lands on
  	 * the right edge.
  	 */
  	public void paintComponent(Graphics g) {
  	  double min = Double.POSITIVE_INFINITY;
  	  double max = Double.NEGATIVE_INFINITY;
  	  for (int i=0; i<data.length; i++) {
  		if (data[i]<min) min = data[i];
  		if (data[i]>max) max = data[i];
      }
  	  Dimension dim = getSize();
  	  int x,y;
  	  int oldx=0;
  	  int oldy=0;
  	  g.setColor(Color.white);
  	  g.fillRect(0,0,dim.width,dim.height);
  	  g.setColor(color);
  	  // The first point sits at x 0; with min 0, max 10, height 50 and data[0] = 5, oldy = 50 - 25
  	  // = 25.
  	  oldy = dim.height - (int)(dim.height*((data[0]-min)/(max-min)));
  	  for (int i=1; i<data.length; i++) {
  		x = (i*dim.width)/(data.length-1);
  		y = dim.height - (int)(dim.height*((data[i]-min)/(max-min)));
  		g.drawLine(x,y,oldx,oldy);
  		oldx = x;
  		oldy = y;
  	  }
    }
  }

  /**
   * Application frame: owner of the error and info dialogs and the component that shows the wait
   * cursor while saving.
   */
  public static JFrame main = null;
  /**
   * Chooser filter that lower-cases the file name and compares its ending with "." plus each
   * extension; the PictureType constructor also stores the type so convert can retag a picture.
   */
  private static class MyFileFilter extends FileFilter {
  	PictureType[] pt;
  	String beschreibung;
  	String[] erweiterungen;

  	public MyFileFilter(String beschreibung,String erweiterung) {
  	  this.beschreibung = beschreibung;
  	  erweiterungen = new String[] {erweiterung};
  	}

  	public MyFileFilter(PictureType pt) {
  	  beschreibung = pt.getDescription();
  	  erweiterungen = new String[] {pt.getExtension()};
      this.pt = new PictureType[] {pt};
  	}

  	/**
  	 * Combined filter over every registered picture type. The factory iterator is run to its end
  	 * and then walked backwards, which collects the extensions in the same reverse order used for
  	 * the per-type filters in openFile and speichernDialog.
  	 */
  	public MyFileFilter() {
  	  beschreibung = "Alle Bilddateien";
  	  Vector v = new Vector();
  	  ListIterator it = PictureTypeFactory.getAllPictureTypes();
  	  while (it.hasNext()) it.next();
  	  while (it.hasPrevious()) v.addElement(((PictureType)(it.previous())));
  	  erweiterungen = new String[v.size()];
  	  for (int i = 0; i<v.size(); i++) {
  		erweiterungen[i]=((PictureType)(v.elementAt(i))).getExtension();
  	  }
  	}

  	/**
  	 * Sets the picture's type to this filter's type and returns the same object, so the save
  	 * writes the format picked in the dialog.
  	 */
  	public Picture convert(Picture p) {
  	  p.setPictureType(pt[0]);
  	  return p;
  	}

  	/**
  	 * Directories always pass so the user can navigate. For example, a file named A.JPG becomes
  	 * a.jpg and matches the extension jpg.
  	 */
  	public boolean accept(File f) {
  	  if (f.isDirectory()) {
  		return true;
  	  };

  	  String dateiname = f.getName();
  	  boolean ok = false;

  	  if (dateiname==null) return false;
  	  dateiname = dateiname.toLowerCase();
  	  for (int i=0; i<erweiterungen.length; i++) ok |=
  		  dateiname.endsWith("."+erweiterungen[i]);
  	  return ok;
  	}

  	/**
  	 * Appends the pattern only for a filter with a single extension, e.g. description Filter with
  	 * extension jf shows as "Filter (*.jf)"; the combined filter shows its description alone.
  	 */
  	public String getDescription() {
  	  String er = "";
  	  if (erweiterungen.length==1) er=" (*."+erweiterungen[0]+")";
  	  return beschreibung+er;
  	}
  }

  /**
   * Chooser accessory that shows a thumbnail of the selected file, at most 90 pixels wide.
   */
  private static class FilePreviewer extends JComponent
  implements PropertyChangeListener {
  	ImageIcon thumbnail = null;
  	File f = null;

  	public FilePreviewer(JFileChooser fc) {
  	  setPreferredSize(new Dimension(100, 100));
  	  // Registers itself so chooser property changes reach propertyChange.
  	  fc.addPropertyChangeListener(this);
  	}

  	/**
  	 * Names ending in gif go straight to ImageIcon. Other files are loaded through
  	 * PictureTypeFactory and shown through their preview, or through the full image if there is no
  	 * preview. Icons wider than 90 pixels are scaled to width 90, and the height of -1 keeps the
  	 * aspect ratio. Any exception sets thumbnail to null, so paint draws nothing.
  	 */
  	public void loadImage() {
  	  try {
  		if (f!=null && f.isFile()) {
  		  String dateiname = f.getName();
  		  ImageIcon tmpIcon = null;
  		  if (dateiname.toLowerCase().endsWith("gif")) {
  			tmpIcon = new ImageIcon(f.getPath());
  		  } else {
  			// hier alle vorkommenden Exceptions abfangen
  			// (z.B. bei fehlender Dateiendung)
  			Picture bild = PictureTypeFactory.loadPicture(f.getPath());
  			Picture vorschau = bild.getPreview();
  			Image img = null;
  			if (vorschau!=null) img = vorschau.getImage();
  			else img=bild.getImage();
	        tmpIcon = new ImageIcon(img);
  		  }
  		  if (tmpIcon!=null) {
  			if (tmpIcon.getIconWidth() > 90) {
  			   thumbnail = new ImageIcon(tmpIcon.getImage().
						getScaledInstance(90,-1,
									Image.SCALE_DEFAULT));
  			}else {
  			   thumbnail = tmpIcon;
			}
  		  }
  		}
  	  } catch (Exception e) {
  		// falls keine Bilddatei angezeigt werden kann
  		if (debug) System.err.println("keine Bilddatei ...");
  		thumbnail = null;
  	  }
    }

  	/**
  	 * Acts only on selection changes. It reloads and repaints only while the accessory is showing;
  	 * otherwise it just records the new file.
  	 */
  	public void propertyChange(PropertyChangeEvent e) {
	  if (e.getPropertyName() == 
			  JFileChooser.SELECTED_FILE_CHANGED_PROPERTY) {
		f = (File) e.getNewValue();
		if (isShowing()) {
		  loadImage();
	   	  repaint();
		}
	  }
	}

	/**
	 * Loads the thumbnail lazily when none exists yet. It then centers it, keeping it at least 5
	 * pixels from the left and not above the top edge.
	 */
	public void paint(Graphics g) {
	  int x = 0;
	  int y = 0;
      if (thumbnail == null) {
 		loadImage();
      }  
      if (thumbnail != null) {
  	    x = getWidth()/2 - thumbnail.getIconWidth()/2;
  	    y = getHeight()/2 - thumbnail.getIconHeight()/2;
  	    if (y<0) y=0;
		if (x<5) x=5;
  	    thumbnail.paintIcon(this,g,x,y);
    	}
  	}
  }

  public static void saveFilter(Component parent,DefaultTransformation transformation,
		  						File aktDatei) {
	// Re-enters itself on the event thread through aufEDT and waits, so callers on any thread get
	// the chooser built where Swing needs it.
	if (!SwingUtilities.isEventDispatchThread()) {
	  // The lambda returns null because aufEDT takes a Callable.
	  aufEDT(() -> { saveFilter(parent, transformation, aktDatei); return null; });
	  return;
	}
	int rueckgabeWert;
	// Starts in the working directory and adds a filter for .jf files next to the chooser's
	// default filter.
	JFileChooser fc = new JFileChooser(".");
	MyFileFilter filter = new MyFileFilter("Filter","jf");
	fc.addChoosableFileFilter(filter);
	fc.setSelectedFile(aktDatei);
	rueckgabeWert = fc.showSaveDialog(parent);
	File datei = fc.getSelectedFile();
	// Saves only when the dialog is approved and a file was chosen. Failures go to error, and
	// finally restores the normal cursor in either case.
	if (rueckgabeWert==JFileChooser.APPROVE_OPTION && datei!=null) {
   	  try {
	    main.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		transformation.saveTo(datei);
   	  } catch (Exception fileerr) {
		error(fileerr);
      } finally {
	    main.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	  }
	}
  }

  /**
   * Same chooser as saveFilter but for opening, starting in dir; returns the chosen file, or null
   * when the dialog is cancelled.
   */
  public static File openFilter(Component parent,String dir) {
	if (!SwingUtilities.isEventDispatchThread()) return aufEDT(() -> openFilter(parent, dir));
	int rueckgabeWert;
	JFileChooser fc = new JFileChooser(dir);
	MyFileFilter filter = new MyFileFilter("Filter","jf");
	fc.addChoosableFileFilter(filter);
	rueckgabeWert = fc.showOpenDialog(parent);
	if (rueckgabeWert==JFileChooser.APPROVE_OPTION) {
   	  return fc.getSelectedFile();
	}
	return null;
  }


  /**
   * Runs the type chooser on the event thread. If the selected filter's type supplies an options
   * pane, the pane is shown and the save happens only on OK. When that pane is itself a
   * PictureProperty, it replaces the picture as the property passed to saveToFile. The picture is
   * retagged with the chosen type before it is written to the selected path.
   */
  public static void saveTo(Component parent,Picture aktuellesBild, 
		  					File aktDatei) throws PictureException {
	JFileChooser fc = aufEDT(() -> speichernDialog(parent, aktuellesBild, aktDatei));
	if (fc != null) {
   	  // The cast holds because speichernDialog turns off the accept-all filter and sets only
   	  // MyFileFilter instances built from a PictureType, so pt is set.
   	  MyFileFilter filter=(MyFileFilter)(fc.getFileFilter());
   	  JFrame frame;
   	  // An options pane gets a frame owner only when the caller is itself a JFrame.
   	  if (parent instanceof JFrame) frame = (JFrame)parent;
   	  else frame = null;
	  PictureProperty save = aktuellesBild;
   	  DialogPane optionen = filter.pt[0].getSaveOptionsPane(frame,aktuellesBild);
   	  if (optionen != null) {
   		optionen.show();
   		if (optionen instanceof PictureProperty) 
			save = (PictureProperty)optionen;
   		// nur bei Bestätigung (OK) speichern
   		if (optionen.getClosingCode()!=DialogPane.OK)
		  	return;
   	  }
	  File file = fc.getSelectedFile();
	  try {
	    main.setCursor(new Cursor(Cursor.WAIT_CURSOR));
  		Picture konvertiert = filter.convert(aktuellesBild);
  		konvertiert.saveToFile(file.getPath(),save);
	  } catch (Exception fileerr) {
		error(fileerr);
      } finally {
  	    main.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
	}
  }

  /**
   * Runs a chooser dialog on the event thread and waits for its answer: Swing fills the chooser's
   * file list there, and a chooser set up from a command's thread meanwhile breaks ("Invalid index").
   */
  private static <T> T aufEDT(java.util.concurrent.Callable<T> dialog) {
	java.util.concurrent.FutureTask<T> f = new java.util.concurrent.FutureTask<T>(dialog);
	try {
	  // Runs inline when already on the event thread, since invokeAndWait refuses to be called
	  // from there.
	  if (SwingUtilities.isEventDispatchThread()) f.run();
	  else SwingUtilities.invokeAndWait(f);
	  // get rethrows an exception from the dialog wrapped in ExecutionException, which is wrapped
	  // once more in a RuntimeException below.
	  return f.get();
	} catch (Exception e) {
	  throw new RuntimeException(e);
	}
  }

  /**
   * The Speichern chooser, with one filter per picture type and the picture's current type
   * preselected; gives the chooser when approved, else null.
   */
  private static JFileChooser speichernDialog(Component parent,Picture aktuellesBild, 
		  					File aktDatei) {
	int rueckgabeWert;
	JFileChooser fc = new JFileChooser(".");
	PictureType typ = aktuellesBild.getPictureType();
	MyFileFilter filter=new MyFileFilter(typ);
	// Walks the types in reverse iterator order and adds one filter each. The filter whose type
	// equals the picture's type becomes the preselected one; otherwise the filter built above
	// stays selected.
	ListIterator it = PictureTypeFactory.getAllPictureTypes();
	while (it.hasNext()) it.next();
	while (it.hasPrevious()) {
  	  typ = (PictureType)(it.previous());
  	  MyFileFilter tmp = new MyFileFilter(typ);
  	  if (typ.equals(aktuellesBild.getPictureType())) filter=tmp;
  	  fc.addChoosableFileFilter(tmp);
	}
	fc.setFileFilter(filter);
	fc.setAcceptAllFileFilterUsed(false);
	if (aktDatei!=null) fc.setSelectedFile(aktDatei);
	rueckgabeWert = fc.showSaveDialog(parent);
	return rueckgabeWert==JFileChooser.APPROVE_OPTION ? fc : null;
  }

  /**
   * Chooser starting in dir, with the combined all-types filter preselected, then one filter per
   * type, no accept-all filter and a FilePreviewer thumbnail. Returns the chosen file, or null.
   */
  public static File openFile(Component parent,String dir) {
	if (!SwingUtilities.isEventDispatchThread()) return aufEDT(() -> openFile(parent, dir));
	int rueckgabeWert;
	JFileChooser fc = new JFileChooser(dir);
	MyFileFilter filter=new MyFileFilter();
	fc.addChoosableFileFilter(filter);
	ListIterator it = PictureTypeFactory.getAllPictureTypes();
	while (it.hasNext()) it.next();
	while (it.hasPrevious()) {
  	  fc.addChoosableFileFilter(
	    	  new MyFileFilter(((PictureType)(it.previous()))));
	}
	fc.setAcceptAllFileFilterUsed(false);
	fc.setAccessory(new FilePreviewer(fc));
	fc.setFileFilter(filter);
	rueckgabeWert = fc.showOpenDialog(parent);
	if (rueckgabeWert==JFileChooser.APPROVE_OPTION) {
   	  return fc.getSelectedFile();
	}
	return null;
  }

  /**
   * Uses c as the dialog owner only when it is a Frame; any other component falls back to main.
   */
  public static void error(Component c,String fehler) {
	Frame root = null;
	if (c instanceof Frame) root = (Frame)c;
	else root = main;
	JOptionPane.showMessageDialog(root,fehler,"Fehler",
			   					 JOptionPane.WARNING_MESSAGE);
  }

  /**
   * With debug set, prints the trace and prefixes the class name, giving e.g.
   * "java.io.IOException:" plus a newline and the message. Without debug, a null or empty message
   * is replaced by a general text.
   */
  public static void error(Exception pe) {
	String msg = pe.getMessage();
	if (debug) {
	  pe.printStackTrace();
   	  msg=pe.getClass().getName()+":\n"+msg;
    } else if ((msg==null) || (msg.length()==0)) {
	 	msg = "Allgemeiner Fehler";
	}
	error(main,msg);
  }
	
  public static void error(Exception pe,String fehler) {
	if (debug) pe.printStackTrace();
	error(main,fehler);
  }

  public static void error(String fehler) {
	error(main,fehler);
  }

  /**
   * Shows the file name, type, presentation, size and layer count beside the preview. Below them
   * is one card per layer with minimum, maximum, mean, standard deviation, a preview of that layer
   * and its histogram; the combo box switches between the cards.
   */
  public static void info(Picture p) {
	JLabel l0 = new JLabel(p.getFileName());
	JLabel l1 = new JLabel(p.getPictureType().getDescription());
        JLabel l2 = new JLabel(p.getPresentation().getPresentationType().getName());
        JLabel l3 = new JLabel(""+p.getHeight());
        JLabel l4 = new JLabel(""+p.getWidth());
        JLabel l5 = new JLabel(""+p.getNumberOfLayers());

	JPanel oben = new JPanel(new BorderLayout(10,10));

        JPanel labels = new JPanel(new GridLayout(0,1));
        JPanel data   = new JPanel(new GridLayout(0,1));

	labels.add(new JLabel("Dateiname:"));
	data.add(l0);
	labels.add(new JLabel("Dateiformat:"));
	data.add(l1);
	labels.add(new JLabel("Präsentation:"));
	data.add(l2);
	labels.add(new JLabel("Höhe:"));
	data.add(l3);
	labels.add(new JLabel("Breite:"));
	data.add(l4);
	labels.add(new JLabel("Ebenenanzahl:"));
	data.add(l5);

	oben.add("West",labels);
	oben.add("Center",data);
	oben.add("East",new JPicture(p.getPreview()));

        JComboBox cb = new JComboBox();
	final CardLayout cl=new CardLayout();
	final JPanel cards=new JPanel(cl);
	
	for (int i=0; i<p.getNumberOfLayers(); i++) {
  	  String ebene = "Ebene "+(i+1);
  	  Layer l = p.getLayer(i);
	  JPanel pa = new JPanel(new BorderLayout(10,10));
	  JPanel labels2 = new JPanel(new GridLayout(0,1));
	  JPanel data2   = new JPanel(new GridLayout(0,1));
	  JPanel histo   = new JPanel(new BorderLayout(10,10));
	  double min = l.getMinimum();
	  double max = l.getMaximum();
  	
	  // Two passes: the mean first, then the population standard deviation over all width*height
	  // values. For example, values 1 and 3 give mean 2 and deviation sqrt((1+1)/2) = 1.
	  double sum = 0;
  	  for (int x=0; x<p.getWidth(); x++) {
  		for (int y=0; y<p.getHeight(); y++) {
  	  	  sum = sum + l.getValue(x,y);
  		}
  	  }
	  double mean = sum/(p.getWidth()*p.getHeight());
	  sum = 0;
  	  for (int x=0; x<p.getWidth(); x++) {
  		for (int y=0; y<p.getHeight(); y++) {
  	  	  sum = sum + sqr(l.getValue(x,y)-mean);
  		}
  	  }
	  double stdv = Math.sqrt(sum/(p.getWidth()*p.getHeight()));

	  labels2.add(new JLabel("Minimum:"));
	  data2.add(new JLabel(""+min));
	  labels2.add(new JLabel("Maximum:"));
	  data2.add(new JLabel(""+max));
	  labels2.add(new JLabel("Mittelwert:"));
	  data2.add(new JLabel(""+mean));
	  labels2.add(new JLabel("Streuung:"));
	  data2.add(new JLabel(""+stdv));
	  // Adds two blank rows to each column of the statistics grid.
	  labels2.add(new JPanel());
  	  data2.add(new JPanel());
	  labels2.add(new JPanel());
  	  data2.add(new JPanel());
	  
	  // Wraps the single layer in its own Picture to get a preview of just that layer.
	  Layer[] k = new Layer[1];
  	  k[0]=l;

	  Picture pi = new Picture(k);
	  histo.add("North",new JPicture(pi.getPreview()));

	  // 128-bin histogram. log(count+1) keeps empty bins at 0 and compresses large counts, e.g. a
	  // count of 99 becomes log 100, about 4.6.
	  int[] hist = l.histogram(128);
	  double[] dhist = new double[hist.length];
	  for (int y=0; y<dhist.length; y++) 
		dhist[y]=Math.log(hist[y]+1);
	  histo.add("South",new Graph(dhist));

	  pa.add("West",labels2);
	  pa.add("Center",data2);
	  pa.add("East",histo);
	  cards.add(ebene,pa);
	  cb.addItem(ebene);
	}

	// Card names equal the combo items, so the selected item string picks its card.
	cb.addItemListener(new ItemListener() {
  	  public void itemStateChanged(ItemEvent itemEvent) {
  		cl.show(cards,(String)itemEvent.getItem());
  	  }
  	});
	JPanel p3 = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
	p3.add(cb);
	JPanel p2 = new JPanel(new BorderLayout(10,10));
	p2.add("North",oben);
	p2.add("Center",p3);
	p2.add("South",cards);

        JOptionPane.showMessageDialog(main,p2,"Bildinformationen",
                JOptionPane.PLAIN_MESSAGE);

  }

  private static final double sqr(double d) {
	return d*d;
  }

  /**
   * Etched border with the given title, for grouping panels.
   */
  public static Border createBorder(String title) {
	return new TitledBorder(BorderFactory.createEtchedBorder(),title);
  }

  /**
   * Resolves images/<name>.gif through the system class loader; gives null when the resource is
   * not found.
   */
  public static final URL getImageURL(String img) {
	return ClassLoader.getSystemResource("images/"+img+".gif");
  }

}
