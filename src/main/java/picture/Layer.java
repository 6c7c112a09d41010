package picture;

import java.awt.Image;

import picture.filter.Wavelet;

/**
 * Ein Layer repräsentiert eine Ebene eines Bildes.
 */
public final class Layer implements PictureConstants {
  /**
   * Die so genannte "Pixel-Matrix".
   * Sollte in den Klassen, die das Picture-Objekt benutzen
   * nur lesend benutzt werden.
   * Ansonsten sollten über getValue() die Bildpunkte abgefragt werden.
   */
  public          double[][] data;
  protected       int        width;
  protected       int        height;
  private transient Layer vorschau = null;
  private transient Image              bild = null;
  /**
   * The infinities mean "not computed yet" and trigger berechneMinimumUndMaximum on first access.
   */
  private double           min  = Double.POSITIVE_INFINITY;
  private double           max  = Double.NEGATIVE_INFINITY;
  /**
   * True only when the bounds were passed in; getWeightedInstance carries such bounds over.
   */
  private boolean   festeGrenzen = false;
  // Quadratwurzel 2
  private final static double sqrt2 = Math.sqrt(2);

  /**
   * Ein Standardbild, damit Picture keine NullPointer-Exceptions wirft.
   */
  public Layer() {
    // A 2x2 layer with values 0 to 3.
    this(new double[][] { {0, 1}, {2, 3} });
  }

  /**
   * Der "normale" Konstruktor.
   * Dabei bedeutet x nach rechts.
   * Und y nach unten.
   * g[0][0] = f(0,0)  g[0][1] = f(1,0)
   * g[1][0] = f(0,1)  g[1][1] = f(1,1)
   */
  public Layer(final double p[][]) {
    // The array is kept, not copied, so later writes to p show up in this layer. An outer array of
    // length 0 throws at p[0].
    data = p;
    width = p.length;
    height = p[0].length;
  }

  /**
   * Der "normale" Konstruktor, wenn die Grenzen schon feststehen.
   * Sind die Grenzen vertauscht, werden sie getauscht.
   */
  public Layer(final double p[][], double kleinsterWert,
               double groessterWert) {
    this(p);
    if (kleinsterWert > groessterWert) {
    	final double t = kleinsterWert;
      kleinsterWert = groessterWert;
      groessterWert = t;
    }
    min = kleinsterWert;
    max = groessterWert;
    festeGrenzen = true;
  }

  /**
   * Konstruiert ein quadratisches Bild, dessen Werte alle 0 sind.
   */
  public Layer(final int size) {
    data = new double[size][size];
    width = size;
    height = size;
  }

/**
 * Gibt ein Bild zurück, wie es um (dx,dy) verschoben aussieht.
 * Das Originalbild wird dabei nicht verändert.
 * @param dx Verschiebung nach links (bei negativen Werten)
 *           oder rechts (bei positiven)
 * @param dy Verschiebung nach oben (bei negativen Werten)
 *           unten (bei positiven)
 */
  public Layer getShiftedInstance(final int dx, final int dy) {
    final Layer erg = createNewInstance();
    for (int i = 0; i < width; i++) {
    	for (int j = 0; j < height; j++) {
        // der Rest wird auch bei negativer Verschiebung in den Bildbereich gebracht
        erg.data[i][j] = data[((i+dx)%width+width)%width][((j+dy)%height+height)%height];
    	}
    }
    return erg;
  }

  /**
   * Hat das Bild nicht die Breite und Höhe einer Zweierpotenz, so wird am
   * Rand 0 aufgefüllt.
   */
  public Layer getEmbeddedInstance() {
  	int wert = width;
    if (height > wert) wert = height;
    // Smallest power of two not below the longer side: 300x200 gives 512. The old content is then
    // centred with offsets (512-300)/2 = 106 and (512-200)/2 = 156.
    int wert2 = 1; while (wert>wert2) wert2 = wert2*2;
    final Layer erg = createNewInstance("", wert2, wert2);
    for (int i = 0; i < wert2; i++) {
    	for (int j = 0; j < wert2; j++)
      	erg.data[i][j] = 0;
    }
    final int x = (wert2 - width)/2;
    final int y = (wert2 - height)/2;
    for (int i = 0; i < width; i++) {
    for (int j = 0; j < height; j++)
        erg.data[x+i][y+j] = data[i][j];
    }
    erg.width = wert2; erg.height = wert2;
    return erg;
  }

  /**
   * Gibt eine maßstabsgetreue Verkleinerung des Layers zurück.
   */
  public Layer getScaledInstance(final int neueBreite, final int neueHoehe) {
    final Layer erg = createNewInstance("Preview", neueBreite, neueHoehe);
    for (int i = 0; i < erg.width; i++) {
    	for (int j = 0; j < erg.height; j++)
      	erg.data[i][j] = data[i*width/erg.width][j*height/erg.height];
    }
    return erg;
  }

  /**
   * Ein Layer soll mit einem Faktor multipliziert werden.
   */
  public Layer getWeightedInstance(final double gewicht) {
    final Layer erg = createNewInstance("", width, height);
    for (int i = 0; i < width; i++) {
    	for (int j = 0; j < height; j++) {
        erg.data[i][j] = gewicht * data[i][j];
    	}
    }
    // The bounds are copied unchanged, not multiplied by gewicht, so getValue clamps the weighted
    // values to the old range.
    if (festeGrenzen) {
      erg.festeGrenzen = true;
      erg.min = min;
      erg.max = max;
    }
    return erg;
  }

  /**
   * Schwache Vorschau des Bildes. Momentan werden
   * bei nicht-quadratischen Dimensionen die Ebenen
   * maßstab- und werteverzerrt dargestellt.
   */
  public Layer getPreview() {
    // Cached after the first success. An exception leaves vorschau unset, so null is returned and
    // a later call tries again.
    if (vorschau != null)
      return vorschau;
    try {
      // Only square power-of-two layers larger than 64 go through the wavelet loop, which repeats
      // until the width is at most 64. Every other layer is resampled to 64x64.
      if ((width==height) && DefaultTransformation.isPowerOfTwo(width)
           && height>64) {
        final Wavelet fp = Wavelet.getHaarWavelet(Wavelet.ANALYSIS_WITHOUT_DETAILS);
        Layer erg = this;
        // Each Haar step doubles the values; halving keeps the mean of the picture.
        while (erg.width>64)
            erg = fp.of(null, erg).getWeightedInstance(0.5);
        vorschau = erg;
      } else
        vorschau = this.getScaledInstance(64, 64);
    } catch (Exception ex) {}
    return vorschau;
  }

  /**
   * Gibt die Breite des Bildes zurück.
   * Ist praktisch dasselbe wie data.length
   */
  public int getWidth() {
    return width;
  }
  /**
   * Gibt die Höhe des Bildes zurück.
   * Ist praktisch dasselbe wie data[0].length
   */
  public int getHeight() {
    return height;
  }

  /**
   * Bestimmt den Helligkeitswert an einer Stelle mit Koordinaten (x,y),
   * begrenzt auf Minimum und Maximum der Ebene.
   * Sind die Grenzen noch nicht bekannt, werden sie zuerst berechnet.
   * Übergibt man ungültige Koordinaten, so wird 0.0 zurückgegeben.
   */
  public double getValue(final int x, final int y) {
    // Bounds are computed lazily. Coordinates outside the layer give 0.0, which is not clamped.
    if (min == Double.POSITIVE_INFINITY
        || max == Double.NEGATIVE_INFINITY)
      berechneMinimumUndMaximum();
    if (x < 0 || y < 0 || x >= width || y >= height)
      return 0.0;
    else
      return Math.max(min, Math.min(max, data[x][y]));
  }

  /**
   * Gibt das Maximum der Grauwerte auf dieser Bildebene zurück.
   */
  public double getMaximum() {
    if (max == Double.NEGATIVE_INFINITY)
      berechneMinimumUndMaximum();
    return max;
  }

  /**
   * Setzt das Maximum der Grauwerte auf dieser Bildebene.
   */
  public void setMaximum(final double p) {
    max = p;
  }
 
  /**
   * Gibt das Minimum der Grauwerte auf dieser Bildebene zurück.
   */
  public double getMinimum() {
    if (min == Double.POSITIVE_INFINITY)
      berechneMinimumUndMaximum();
    return min;
  }

  /**
   * Setzt das Minimum der Grauwerte auf dieser Bildebene.
   */
  public void setMinimum(final double p) {
    min = p;
  }
   
  /**
   * Berechnet das Maximum und das Minimum der Werte auf dieser Bildebene.
   */
  private synchronized void berechneMinimumUndMaximum() {
    max = Double.NEGATIVE_INFINITY;
    min = Double.POSITIVE_INFINITY;
    for(int i=0; i<width; i++) {
      for(int j=0; j<height; j++) {
        if (max < data[i][j])
          max = data[i][j];
        if (min > data[i][j])
          min = data[i][j];
      }
    }
  }

  /**
   * Liest den Informationswert das Bild mit Koordinaten (x,y).
   */
  public String getInfo(final int x, final int y) {
    if (x < 0 || y < 0 || x >= width || y >= height)
      return "";
    else
      return "" + data[x][y];
  }

  /**
   * Berechnet das Histogramm des Layers
   * @param anzahlBalken die erzeugten Säulen; Vielfaches von 2 ist zu empfehlen.
   * @return integer-Array der Länge anzahlBalken
   */
  public int[] histogram(final int anzahlBalken) {
    final int[] erg = new int[anzahlBalken];
    for (int i = 0; i < width; i++) {
    	for (int j = 0; j < height; j++) {
      	// Example with min 0, max 255 and 8 bars: 128 gives (128/255)*7 = 3.5, truncated to bar 3.
      	// If all values are equal, 0/0 gives NaN, which casts to 0, so every pixel lands in bar 0.
      	int m = (int)((data[i][j]- getMinimum())/(getMaximum()-getMinimum())
                	* (anzahlBalken-1));
      	if (m<0) m=0;
      	if (m>anzahlBalken-1) m=anzahlBalken-1;
      	erg[m]++;
    	}
    }
    return erg;
  }

  /**
   * Erzeugt eine neue Instanz des Layers
   * mit denselben Maßen.
   */
  private Layer createNewInstance() {
    return createNewInstance("", width, height);
  }

  /**
   * Erzeugt eine neue Instanz des Layers,
   * wobei der Layer Breite und Höhe haben soll.
   */
  private Layer createNewInstance(final String text, final int breite, final int hoehe) {
    return createNewInstance(text, new double[breite][hoehe]);
  }

  /**
   * Erzeugt eine neue Instanz des Layers,
   * wobei der Layer die Daten g übernehmen soll.
   */
  public Layer createNewInstance(final String name,
  		final double[][] g) {
    try {
      // The new layer starts through the parameterless constructor, so its bounds are uncomputed
      // and not fixed. Any failure returns null.
      final Layer erg = (Layer)getClass().newInstance();
      erg.width  = g.length;
      erg.height = g[0].length;
      erg.data = g;
      return erg;
    } catch (Exception ex) {
      return null;
    }
  }
}
