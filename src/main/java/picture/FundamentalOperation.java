package picture;

/**
 * Führt zwei Bilder zusammen.
 */
public class FundamentalOperation extends Combination {
	/** Die verschiedenen Arten von Operationen. */
	public static final int SUM          = 1;
	public static final int DIFFERENCE   = 2;
	public static final int PRODUCT      = 3;
	public static final int QUOTIENT     = 4;
	public static final int COMPLEX_PRODUCT = 5;
	private int       art  = PRODUCT;

	/**
	 * @param anArt die Art der Verknüpfung
	 */
	public FundamentalOperation(final int anArt) {
		art = anArt;
	}

	/**
	 * Gibt die Anzahl der Fortschrittsschritte für das Bild zurück.
	 */
	public int getNumberOfProgressSteps(final Picture p) {
		// Matches one step per column. The complex product handles both layers in a single pass,
		// while every other operation runs once per layer.
		return p.getWidth() * (art == COMPLEX_PRODUCT
		                       ? 1 : p.getNumberOfLayers());
	}

	/**
	* Verknüpft die beiden Layer.
	* @param ph erhält die Fortschrittsmeldungen, darf null sein
	*/
	public Layer of(final ProgressHandler ph, final Layer p1, final Layer p2)
	throws PictureException {
		int                   width, height;
		double[][]            daten;

		width  = p1.getWidth();
		height = p1.getHeight();
		// Only p1 and p2 of equal size can be combined pixel by pixel; p1 supplies the size of the
		// result.
		if (width != p2.getWidth() || height != p2.getHeight())
			throw new PictureException("die beiden zu verknüpfenden Bilder\n" +
			                           "passen in der Größe nicht zusammen.");
		daten = new double[width][height];
		for (int x = 0; x < width; x++) {
			if (ph != null) ph.step();
			for (int y = 0; y < height; y++) {
				// Layer.getValue clamps to each layer's minimum and maximum, so fixed bounds on
				// either layer affect the result.
				final double v1 = p1.getValue(x, y);
				final double v2 = p2.getValue(x, y);
				switch (art) {
				case SUM:
					daten[x][y] = v1 + v2;
					break;
				case DIFFERENCE:
					daten[x][y] = v1 - v2;
					break;
				case PRODUCT:
					daten[x][y] = v1 * v2;
					break;
				case QUOTIENT:
					// Division by zero yields 0 here instead of an infinity or NaN.
					daten[x][y] = v2 == 0 ? 0 : v1 / v2;
					break;
				case COMPLEX_PRODUCT:
					// The complex product needs both layers of a picture at once, so it only works
					// through of(Picture, Picture).
					throw new PictureException("Komplexes Produkt ist nicht auf einzelnen\n" +
					                           "Layern möglich.");
				default:
					throw new PictureException("Unbekannte Verknüpfung.");
				}
			}
		}
		return createNewInstance(p1, daten);
	}

	/**
	* Verknüpft die beiden Bilder.
	* Die Verknüpfung wird dabei ebenenweise durchgeführt, d.h. bei komplexen
	* Bildern wird der Realteil und Imaginärteil getrennt verrechnet.
	* Beim komplexen Produkt wird ein Bild mit nur einer Ebene
	* zunächst zum komplexen Bild gemacht.
	*/
	public Picture of(Picture p1, Picture p2)
	throws PictureException {
		int     n;

		// A real picture gets a zero imaginary layer before the layer-count check, so a real
		// picture can be multiplied with a complex one.
		if (art == COMPLEX_PRODUCT) {
			if (p1.getNumberOfLayers() == 1) p1 = realToComplex(p1);
			if (p2.getNumberOfLayers() == 1) p2 = realToComplex(p2);
		}
		n = p1.getNumberOfLayers();
		if (p1.getWidth() != p2.getWidth() || p1.getHeight() != p2.getHeight()
		    || n != p2.getNumberOfLayers())
			throw new PictureException("Die Bilder haben nicht die gleiche Grüße oder\n" +
			                           "eine unterschiedliche Anzahl an Ebenen.");
		Layer[] resultLayer = null;
		if (art == COMPLEX_PRODUCT) {
			if (p1.isComplex() && p2.isComplex()) {
				double[][] re = new double[p1.getWidth()][p1.getHeight()];
				double[][] im = new double[p1.getWidth()][p1.getHeight()];
				for (int x = 0; x < p1.getWidth(); x++) {
					p1.fireProgressEvent();
					for (int y = 0; y < p1.getHeight(); y++) {
						// The per-pixel value arrays of both pictures are multiplied as complex
						// numbers, and the result is split back into a real and an imaginary
						// layer.
						Complex temp = new Complex(p1.getValue(x,y)).mul(new Complex(p2.getValue(x,y)));
						re[x][y] = temp.getRealPart();
						im[x][y] = temp.getImaginaryPart();
					}
				}
				return new Picture(p1, new Layer[] { new Layer(re), new Layer(im) });
			} else             throw new PictureException("Komplexes Produkt ist nur auf komplexen Bilder\n" +
			                                                      "möglich.");
		} else {
			resultLayer = new Layer[n];
			for (int i = 0; i < n; i++)
				resultLayer[i] = of(p1.getLayer(i), p2.getLayer(i));
			// The result takes presentation, picture type, progress handler and listeners from p1.
			return new Picture(p1, resultLayer);
		}
	}

	/**
	 * Erzeuge aus reellem Bild ein komplexes.
	 */
	private Picture realToComplex(final Picture p) {
		// A new double array is all zeros, so the imaginary part is 0 everywhere. Only layer 0 of
		// p is used.
		double[][] im = new double[p.getWidth()][p.getHeight()];
		Layer[] allLayers = new Layer[] {p.getLayer(0), new Layer(im)};
		return new Picture(p, allLayers) {
			public boolean isComplex() { return true; }
		};
	}
}
