package picture;

import picture.math.Term;

/***
 * Ein Bild, anhand dessen die Filterform überprüft werden kann.
 */
public class FilterPicture extends Picture {
  /**
   * Die möglichen Filterformen.
   */
  public final static int BANDPASSFILTER = 0;
  public final static int HIGHPASSFILTER = 1;
  public final static int LOWPASSFILTER = 2;
  
  /**
   * Ein Filter kann komplex oder reell sein.
   */
  private boolean complex = false;
  
  /**
   * Parameterloser Konstruktor.
   */
  public FilterPicture() {
  }

  /**
   * Erstellt ein FilterPicture aus dem Bild p.
   * Der Quadrant ab der Bildmitte nach rechts unten wird auf das ganze Bild
   * gestreckt, dabei wird jeder Bildpunkt in beide Richtungen verdoppelt.
   * @param p das Bild, aus dem die Fourierkoeffizienten entnommen werden sollen
   */
  public FilterPicture(Picture p) {
    // With even sides the copied quadrant exactly covers the new array: width 8 gives c1 = 4, and
    // columns 4..7 of p fill columns 0..7 in pairs.
    width = p.getWidth();
    height = p.getHeight();
    int n = p.getNumberOfLayers();
    double[][][] f = new double[n][width][height];
    int c1 = width/2;
    int c2 = height/2;
    // das Bild ausdehnen
    for (int i=c1; i<width; i++) {
      for (int j=c2; j<height; j++) {
        double[] vm = p.getValue(i, j);
        for (int k=0; k<n; k++) {
        	// Each source pixel fills a 2x2 block, so the quadrant's top-left corner at (c1,c2)
        	// lands on (0,0).
        	f[k][(i-c1)*2][(j-c2)*2] = vm[k];
          f[k][(i-c1)*2][(j-c2)*2+1] = vm[k];
          f[k][(i-c1)*2+1][(j-c2)*2] = vm[k];
          f[k][(i-c1)*2+1][(j-c2)*2+1] = vm[k];
        }
      }
    }
    // Schichten erstellen
    layers = new Layer[n];
    for (int i=0; i<n; i++) layers[i] = new Layer(f[i]);
    // Two layers are read as real and imaginary part, the same rule Picture.isComplex applies.
    complex = n == 2;
  }

  /**
   * Erstellt ein an der Bildmitte gespiegeltes FilterPicture.
   * Jeder zweite Bildpunkt der Ebenen wird in alle vier Quadranten übertragen.
   * @param ebenen die Ebenen, die angepasst werden sollen
   */
  private FilterPicture(int width, int height, Layer[] ebenen) {
    // Reads only even coordinates and mirrors each value into all four quadrants around the
    // centre. Width 8 gives c1 = 4 and c1n = 3, so i = 0 writes columns 4 and 3, and i = 6 writes
    // columns 7 and 0.
    this.width = width;
    this.height = height;
    double[][][] f = new double[ebenen.length][width][height];
    int c1 = width/2;
    int c1n = (width/2)-1;
    int c2 = height/2;
    int c2n = (height/2)-1;
    // das Bild ausdehnen
    for (int i=0; i<width; i+=2) {
      for (int j=0; j<height; j+=2) {
      	for (int k=0; k<ebenen.length; k++) {
          double wert = ebenen[k].getValue(i, j);
          f[k][c1+i/2][c2+j/2] = wert;
          f[k][c1n-i/2][c2+j/2] = wert;
          f[k][c1+i/2][c2n-j/2] = wert;
          f[k][c1n-i/2][c2n-j/2] = wert;
      	}
      }
    }
    layers = new Layer[ebenen.length];
    for (int i=0; i<ebenen.length; i++) layers[i] = new Layer(f[i]);
    // Flag set by the same two-layer rule as the stretching constructor.
    complex = ebenen.length == 2;
  }

  /**
   * Erzeugt ein Bild der gewählten Filterform.
   * @param formtp Bandpass-, Hochpass- oder Tiefpassfilter
   * @param anfang Beginn des Durchlassbereichs in Vielfachen der kleineren Bildseite
   * @param ende Ende des Durchlassbereichs in Vielfachen der kleineren Bildseite
   * @param width Breite des Bildes
   * @param height Höhe des Bildes
   * @param mitFahne gibt an, ob der Filter stetige Fahnen besitzen soll
   */
  public FilterPicture(int formtp, double anfang, double ende, int width, int height, boolean mitFahne) {
    // The result is always a single real layer with values 0 (stop) or 1 (pass), or the smooth
    // flank values in between.
    this.width = width;
    this.height = height;
    double[][] f = new double[width][height];
    double e = 1D;
    double n = 0D;
    if (!mitFahne) {
      for (int i=0; i<width; i++) {
        for (int j=0; j<height; j++) f[i][j] = n;
      }
    }
    // Band limits arrive as fractions of the shorter side and are turned into pixel distances
    // here: 0.25 on a 256x512 picture gives 64. The soft flanks of low and high pass take
    // fractions, so their distances are divided by s again.
    double s = Math.min(width, height);
    anfang = anfang * s;
    ende = ende * s;
    // An unknown formtp matches no case, so every pixel stays 0.
    switch (formtp) {
      case BANDPASSFILTER:
        if (mitFahne) {
          for (int i=0; i<width; i++) {
            for (int j=0; j<height; j++)
              f[i][j] = bandpass(norm(i, j), anfang, ende);
          }
        } else {
          for (int i=0; i<width; i++) {
            for (int j=0; j<height; j++) {
              // The distance is taken from pixel (0,0) at twice the frequency, the way
              // getViewableInstance shows it around the centre.
              double norm = norm(i, j);
              if (norm>=anfang && norm<=ende)
                f[i][j] = e;
            }
          }
        }
      break;
      case HIGHPASSFILTER:
        if (mitFahne) {
          for (int i=0; i<width; i++) {
            for (int j=0; j<height; j++)
              f[i][j] = highpass(norm(i, j)/s, anfang/s);
          }
        } else {
          for (int i=0; i<width; i++) {
            for (int j=0; j<height; j++) 
              if (norm(i, j) >= anfang)
                f[i][j] = e;
          }
        }
      break;
      case LOWPASSFILTER:
        if (mitFahne) {
          for (int i=0; i<width; i++) {
            for (int j=0; j<height; j++)
              f[i][j] = lowpass(norm(i, j)/s, ende/s);
          }            
        } else {
          for (int i=0; i<width; i++) {
            for (int j=0; j<height; j++) 
              if (norm(i, j) <= ende)
                f[i][j] = e;
          }
        }
      break;
    }
    layers = new Layer[] {new Layer(f)};
  }

  /**
   * Erzeugt ein Bild, dessen Bildpunkte den Wert des Terms für den
   * normierten Abstand zum Ursprung enthalten.
   * Der Ausdruck darf nur von x abhängen.
   * @param term Ein Term, der von x abhängig ist
   * @param width Breite des Bildes
   * @param height Höhe des Bildes
   */
  public FilterPicture(Term term, int width, int height) throws PictureException {
    this.width = width;
    this.height = height;
    double[][] f = new double[width][height];
    // Pixel (2u,2v) holds frequency (u,v), so the corner of the centred spectrum of a square
    // picture, frequency (w/2,w/2), lies at distance w*sqrt(2) and gets x = 1, as the preview shows.
    double anfang = 1D / (Math.sqrt(2D) * Math.max(width, height));
    String[] name = new String[] {"x"};
    Complex[] x = new Complex[1];
    for (int i=0; i<width; i++) {
      for (int j=0; j<height; j++) {
        x[0] = new Complex(norm(i, j)*anfang, 0);
        // A null result is reported as the term depending on something other than x.
        x[0] = term.einsetzen(name, x);
        if (x[0] == null)
          throw new PictureException("Die Funktion darf nur von x abhängen.");
        else
          f[i][j] = x[0].getRealPart();
      }
    }
    layers = new Layer[] {new Layer(f)};
  }
  
  /**
   * Erzeugt eine Kopie des Bildes, die angezeigt werden kann.
   */
  public Picture getViewableInstance() {
    // The view keeps only every second pixel, mirrored around the centre, so a picture stretched
    // by the first constructor shows its quadrant in all four directions.
    return new FilterPicture(width, height, layers);
  }
  
  /**
   * Gibt True zurück, falls der Filter komplexe Zahlen erfordert.
   * Bei einem einzigen Bild-Layer ist dies nicht der Fall.
   */
  public boolean isComplex() {
    // Set only by the layer-based constructors; the filter-shape and term constructors leave it
    // false.
    return complex;
  }
  
  /***
   * Berechnet die euklidische Norm des Punktes (x,y).
   * @param x die x-Koordinate, für die die Norm berechnet werden soll
   * @param y die y-Koordinate, für die die Norm berechnet werden soll
   */
  private static double norm(double x, double y) {
    return Math.sqrt(x*x+y*y);
  }
  
  /***
   * Berechnet das Quadrat.
   * @param a die Zahl, die potenziert werden soll
   */
  private static double sqr(double a) {
    return a*a;
  }
  // ln(2)
  private final static double log2 = Math.log(2);
  
  /**
   * Der Tiefpassfilter.
   * @param f die Frequenz
   * @param o Grenze der Sperre
   */
  public static double lowpass(double f, double o) {
    // The flank is symmetric around o with half-width min(o, 1-o). For o = 0.25: w1 = 0 and w2 =
    // 0.5. For o = 0 or o = 1 the half-width is 0, the two outer branches cover every f, and no
    // division by zero occurs.
    double hw = Math.min(o, 1-o);
    double w1 = o-hw;
    double w2 = o+hw;
    if (f<=w1)
      return 1D;
    else if (f>=w2)
      return 0D;
    else if (f<=o)
      return Math.exp(-log2*sqr((w1-f)/(w1-o)));
    else
      return 1D-Math.exp(-log2*sqr((w2-f)/(w2-o)));
  }
  
  /***
   * Der Hochpassfilter.
   * Dies ist lediglich das Komplement des Tiefpassfilters.
   * @param f die Frequenz
   * @param o untere Grenze der Sperre
   */
  public static double highpass(double f, double o) {
    // Equals 0.5 at o, like the low pass, with the sides swapped.
    return 1D-lowpass(f, o);
  }
  
  /***
   * Der Bandpassfilter.
   * @param f die Frequenz
   * @param o1 untere Grenze der Sperre
   * @param o2 obere Grenze der Sperre
   */
  public static double bandpass(double f, double o1, double o2) {
    // A Gaussian around the band centre, equal to 0.5 at o1 and at o2 and never exactly 0. o1 and
    // o2 must differ, otherwise the divisor m-o2 is zero.
    double m = (o1+o2)/2D;
    return Math.exp(-log2*sqr((f-m)/(m-o2)));
  }
}
