package picture;

import java.awt.Image;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import picture.filetype.PictureType;
import picture.filetype.PictureTypeFactory;

/**
 * Ein Bild, bestehend aus einer oder mehreren Ebenen.
 */
public class Picture implements PictureModel, PictureConstants, PictureProperty {
    /**
     * Jede Schicht enthält ein Array. Im
     * Falle des rot-grün-blauen Farbbildes
     * sind die Ebenen in der Reihenfolge
     * Rot-Grün-Blau.
     */
    protected Layer[] layers;

    /**
     * Breite des Bildes.
     */
    protected int width;

    /**
     * Höhe des Bildes.
     */
    protected int height;

    /**
     * Die Darstellung des Bildes.
     * Anfangs die Standard-Darstellung.
     */
    protected Presentation presentation = PresentationFactory
            .createDefaultPresentation(this);

    /**
     * Das Bildformat des Bildes.
     */
    protected PictureType pictureType = PictureTypeFactory
            .getDefaultPictureType();

    /**
     * Der Name der Datei des Bildes.
     */
    protected transient String fileName = "";

    /**
     * Dieses Object kümmert sich darum, wenn ein Rechenschritt einer
     * Operation abgeschlossen ist.
     */
    protected transient ProgressHandler ph;

    /**
     * Returned by getPreview when set; getDataFrom copies it from the source picture.
     */
    protected transient Picture preview;

    /**
     * Eine Liste von Objekten, die über Änderungen des Bildes
     * benachrichtigt werden.
     */
    private transient Vector changeListeners = new Vector();

    /**
     * Setzt das Bildformat des übergebenen Bildes und gibt dieses zurück.
     * @param p
     *            das Bild, das umgewandelt werden soll
     * @param bt
     *            das Bildformat, in das konvertiert werden soll.
     */
    public Picture convert(final Picture p, final PictureType bt)
            throws PictureException {
      // Changes p itself and returns the same object, not a copy.
      p.pictureType = bt;
      return p;
    }

    /**
     * Konstruiert ein Standardbild.
     */
    public Picture() {
      layers = new Layer[]{new Layer()};
      width = layers[0].getWidth();
      height = layers[0].getHeight();
    }

    /**
     * Konstruiert ein neues Bild aus Ebenen.
     */
    public Picture(Layer[] ebenen) {
        // Size is taken from layer 0. An empty array throws at layers[0].
        layers = ebenen;
        width = layers[0].getWidth();
        height = layers[0].getHeight();
    }

    /**
     * Konstruiert ein neues Bild aus den Ebenen.
     * und mit einem Dateinamen.
     * @param ebenen die Bildebenen, die jetzt gespeichert werden
     * @param dn Dateiname, aus der das Bild geladen worden ist
     */
    public Picture(Layer[] ebenen, String dn) {
      this(ebenen);
      fileName = dn;
    }

    /**
     * Erzeugt ein modifiziertes Picture-Objekt anhand eines bereits existent
     * vorhandenen Bilds.
     * Darstellung, Bildformat, ProgressHandler und Listener werden
     * ebenfalls übernommen.
     * @param p dieses Bild wird als Referenz genommen.
     */
    public Picture(Picture p, Layer[] ebenen) {
      this(p, ebenen, "");
    }

    /**
     * Erzeugt ein modifiziertes Picture-Objekt anhand eines bereits existent
     * vorhandenen Bilds mit dem neuen Dateinamen dn.
     * Darstellung, Bildformat, ProgressHandler und Listener werden
     * ebenfalls übernommen.
     * @param p dieses Bild wird als Referenz genommen.
     */
    public Picture(Picture p, Layer[] ebenen, String dn) {
      this(ebenen, dn);
      // Without a reference picture, only the layers and file name are set.
      if (p == null) return;
      getToolsFrom(p);
    }

    public void addChangeListener(final ChangeListener c) {
        changeListeners.addElement(c);
    }

    public void removeChangeListener(final ChangeListener c) {
        changeListeners.removeElement(c);
    }

    /**
     * Benachrichtigt die Zuschauer der Operation, dass eine Veränderung
     * eingetreten sei.
     */
    protected void fireChangeEvent() {
        final ChangeEvent e = new ChangeEvent(this);
        final Enumeration<ChangeListener> einz = changeListeners.elements();
        while (einz.hasMoreElements())
            einz.nextElement().stateChanged(e);
    }

    // ---------- ProgressHandler -----------------------

    /**
     * Setzt das Objekt, das über Rechenfortschritte informiert wird.
     */
    public void setProgressHandler(final ProgressHandler p) {
      ph = p;
    }
    
    /**
     * Gibt das Objekt zurück, das über Rechenfortschritte informiert wird.
     */
    public ProgressHandler getProgressHandler() { return ph; }

    // ------------ Weitergabe von Ereignissen --------------
    
    /**
     * Signalisiert, dass ein Datenschritt abgeschlossen ist.
     */
    public void fireProgressEvent() {
      if (ph != null)
        ph.step();
    }

    // ---------- Informationsweitergabe -----------------------

    public Image getImage() {
      try {
        // If the current presentation fails, a fresh default one is tried; null comes back only
        // when both fail.
        return presentation.getImage();
      } catch (PictureException pm) {
        try {
          return PresentationFactory.createDefaultPresentation(this).getImage();
        } catch (PictureException pm2) {
          return null;
        }
      }
    }

    public int getWidth() {
      return width;
    }

    public int getHeight() {
        return height;
    }

    public PictureType getPictureType() {
        return pictureType;
    }

    public void setPictureType(PictureType p) {
        pictureType = p;
    }

    /** Die Werte aller Ebenen im Bildpunkt (x,y). */
    public String getInfo(int x, int y) {
        String s = "";
        for (int i = 0; i < layers.length; i++) s += (i > 0 ? " " : "") + layers[i].getInfo(x, y);
        return s;
    }

    public String getFileName() { return fileName; }

    public void setFileName(String dn) {
      fileName = dn;
    }

    protected void saveToFile(String name) throws IOException, PictureException {
      saveToFile(name, this);
    }

    public void saveToFile() throws IOException, PictureException {
      saveToFile(fileName, this);
    }

    public void saveToFile(PictureProperty p) throws IOException, PictureException {
      saveToFile(fileName, p);
    }

    public void saveToFile(final String name, final PictureProperty p) throws IOException,
            PictureException {
        // The file name is updated before the stream is opened, so it stays changed even if saving
        // fails.
        fileName = name;
        save(new FileOutputStream(name), p);
    }

    public void save(final OutputStream out, PictureProperty p) throws IOException,
            PictureException {
      // Without a picture type nothing is written, and an IOException is thrown.
      if (pictureType != null) {
        pictureType.save(this, p, out);
      } else {
        throw new IOException("Kein Dateiformat spezifiziert.");
      }
    }
    
    /**
     * Die gleichen Variablen setzen wie das Referenzbild.
     */
    protected void getDataFrom(Picture p) {
      // Shares the layer array and preview with p instead of copying them.
      layers = p.layers;
      width = p.getWidth();
      height = p.getHeight();
      // Preview übernehmen
      preview = p.preview;
      // andere Optionen übernehmen
      getToolsFrom(p);
    }

    /**
     * Managt die Weitergabe von verschiedenen andersartigen Informationen beim
     * Kopieren der Bilder. Es wird im Unterschied zu getDataFrom nur
     * Informationen über das, was das Bild aus macht, übernommen und nicht
     * Variablen, die das Bild tatsächlich ausmachen.
     */
    private void getToolsFrom(Picture p) {
      // The presentation is copied and bound to this picture. Listeners are appended to the
      // existing ones, not replacing them.
      presentation = p.getPresentation().getCopy(this);
      pictureType = p.getPictureType();
      ph = p.getProgressHandler();
      // Die Änderungslinstener weitergeben
      Enumeration<ChangeListener> einz = p.changeListeners.elements();
      while (einz.hasMoreElements())
        changeListeners.addElement(einz.nextElement());
    }

    /**
     * Setzen der Darstellung des Bildes.
     */
    public void setPresentation(Presentation p) {
      presentation = p;
    }

    /**
     * Setzen der Standard-Darstellung des Bildes.
     */
    public void setDefaultPresentation() {
      presentation = PresentationFactory.createDefaultPresentation(this);
    }

    /**
     * Die zurzeit verwendete Darstellung des Bildes.
     */
    public Presentation getPresentation() { 
      return presentation; 
    }
    
    /**
     * Gibt die Anzahl der Ebenen des Bildes zurück.
     * Liefert praktisch dasselbe wie layers.length
     */
    public int getNumberOfLayers() {
        return layers.length;
    }

    /**
     * Gibt den n-ten Layer des Bildes zurück oder null bei ungültigen
     * Layer-Indizes.
     * Die Layer-Indizes werden bei 0 beginnend durchgezählt.
     * Beim rot-grün-blauen-Bild käme Layer 1 den Grünwerten gleich.
     */
    public Layer getLayer(int index) {
      // Gives null for an invalid index instead of throwing.
      if (index < 0 || index >= getNumberOfLayers())
        return null;
      else
        return layers[index];
    }

    /**
     * Gibt ein Bild zurück, wie es um (dx,dy) verschoben aussieht.
     * Das Originalbild wird dabei nicht verändert.
     * @param dx  Verschiebung nach links (bei negativen Werten)
     *            oder rechts (bei positiven)
     * @param dy  Verschiebung nach oben (bei negativen Werten)
     *            unten (bei positiven)
     */
    public Picture getShiftedInstance(int dx, int dy) {
        final Layer[] erg = new Layer[getNumberOfLayers()];
        for (int k = 0; k < layers.length; k++)
          erg[k] = layers[k].getShiftedInstance(dx, dy);
        // Built through Picture(Picture, Layer[]), so presentation, type, handler and listeners
        // carry over.
        return new Picture(this, erg);
    }

    /**
	 * Gibt ein Bild mit der Breite/Höhe einer Zweierpotenz zurück, wie es
	 * objektiv zum Originalbild aussieht. Die Unterschiede werden durch
	 * Hinzufügen schwarzer Pixel am Bildrand dargestellt.
	 */
	public Picture getEmbeddedInstance() {
		Layer[] resultLayer = new Layer[getNumberOfLayers()];
		for (int i = 0; i < layers.length; i++)
			resultLayer[i] = layers[i].getEmbeddedInstance();
		return new Picture(this, resultLayer);
	}

	/**
	 * Gibt eine maßstabsgetreue Verkleinerung des Bildes zurück.
	 * Ist praktisch nicht nur für Vorschauzwecke gedacht.
	 */
	public Picture getScaledInstance(int width, int height) {
		Layer[] resultLayer = new Layer[getNumberOfLayers()];
		for (int i = 0; i < layers.length; i++)
			resultLayer[i] = layers[i].getScaledInstance(width, height);
		return new Picture(this, resultLayer);
	}

	/**
	 * Gibt eine veränderte Kopie des Bildes zurück, ohne dass das
	 * Originalbild verändert wird.
	 * Die Ebenen des Bildes werden mit dem jeweiligen Gewicht multipliziert.
	 * @param gewicht die Gewichte der einzelnen Ebenen
	 */
	public Picture getWeightedInstance(final double[] gewicht) {
		Layer[] resultLayer = new Layer[getNumberOfLayers()];
		for (int i = 0; i < layers.length; i++)
			resultLayer[i] = layers[i].getWeightedInstance(gewicht[i]);
		return new Picture(this, resultLayer);
	}

	/**
	 * Ein schnelle, schwache Vorschau des Bildes.
	 */
	public Picture getPreview() {
		// Built layer previews are cached in each Layer, so a repeated call here reuses them.
		if (preview != null)
			return preview;
		Layer[] resultLayer;
		resultLayer = new Layer[getNumberOfLayers()];
		for (int i = 0; i < layers.length; i++)
			resultLayer[i] = layers[i].getPreview();
		return new Picture(this, resultLayer);
	}
	
	/**
	 * Gibt die Werte mit den Koordinaten (x,y) für alle Ebenen des Bildes
	 * zurück.
   * Übergibt man ungültige Koordinaten, so wird null zurückgegeben.
	 */
	public double[] getValue(int x, int y) {
		// Gives null outside the picture. Inside it, each value is clamped by its layer's bounds.
		if (x < 0 || y < 0 || x >= width || y >= height)
		  return null;
		double[] erg = new double[layers.length];
		for (int k = 0; k < layers.length; k++)
		  erg[k] = layers[k].getValue(x, y);
		return erg;
	}

	/**
	 * Ob das Bild ein Farbbild ist, d.h. drei Ebenen besitzt.
	 */
	public boolean isColored() { return getNumberOfLayers() == 3; }
	
	/**
	 * Besteht das Bild aus komplexen Zahlen?
	 * Das ist der Fall, wenn es zwei Ebenen besitzt.
	 */
	public boolean isComplex() { return getNumberOfLayers() == 2; }

    
    /**
     * Berechnet das Histogramm des Bildes, indem für jede Ebene die Histogramme berechnet
     * und addiert werden.
     * @param anzahlBalken die erzeugten Säulen; Vielfaches von 2 ist zu empfehlen.
     * @return integer-Array der Länge anzahlBalken
     */
    public int[] histogram(int anzahlBalken) {
      // Each layer maps its bars onto its own minimum and maximum, so the summed bars may stand
      // for different value ranges in different layers.
      int[] erg = new int[anzahlBalken];
      for (int i=0; i<getNumberOfLayers(); i++) {
        Layer ebene = getLayer(i);
        int[] ergH = ebene.histogram(anzahlBalken);
        for (int j=0; j<anzahlBalken; j++)
          erg[j] += ergH[j];
      }
      return erg;
    }
}
