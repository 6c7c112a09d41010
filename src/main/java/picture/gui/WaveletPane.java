/*
 * Provides a dialog for choosing a wavelet filter (Haar, freely entered coefficients or
 * Daubechies), an action, a direction and detail scaling, and for previewing the filter's
 * coefficients. Every control change ends in neuesWavelet, which reads all controls, builds a new
 * Wavelet, passes it to the inherited updater, stores its coefficients in h and repaints Graph.
 * Graph draws whatever h currently holds, and getResultingPicture applies whatever wavelet
 * currently holds, so these two fields are the state the nested classes and the dialog share.
 * ArrayComposer supplies the coefficients only when "frei" is selected.
 */
package picture.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import picture.Complex;
import picture.Picture;
import picture.PictureException;
import picture.ProgressHandler;
import picture.Transformation;
import picture.filter.Wavelet;
import picture.math.Term;

public class WaveletPane extends DialogPane {

	// Klassen

	private static class ArrayComposer extends JPanel implements ActionListener {

		// Felder

		private int rechts;

		/**
		 * Holds the field panels in index order, mirroring rechtsP; rechts is always its size, and
		 * index i is the panel labelled h[i].
		 */
		private Vector rechtsV;

		private JPanel rechtsP, innen;

		private JScrollPane sp;

		private JTextField jtextfield;

		private Term term;

		/**
		 * These empty arrays are the variable names and values passed to Term.einsetzen in
		 * getValue, so a field is evaluated with no variables bound.
		 */
		private String x[];

		private Complex y[];
		
		private final WaveletPane owner;

		// Konstruktor

		public ArrayComposer(WaveletPane pane) {
			super();

			owner = pane;

			// Variablen

			rechts = 1;

			rechtsV = new Vector();

			rechtsP = new JPanel(new FlowLayout(FlowLayout.LEFT));

			x = new String[0];

			y = new Complex[0];

			// Button "+r" bauen
			JButton b1 = holeButton("+", "+r");

			// Button "-r" bauen
			JButton b2 = holeButton("-", "-r");

			// Gleich noch die beiden Rechts-Buttons in ein Panel packen...
			Container p = new JPanel(new GridLayout(0, 1, 0, 0));

			// eines mit Scrollcontainer, damit keine echten Resizes auftreten
			innen = rechtsP;

			// Starts with the single field h[0], matching rechts = 1.
			JPanel ywerte = holeEingabefeld(0);
			rechtsV.addElement(ywerte);
			rechtsP.add(ywerte);

			// The horizontal bar is always shown and the vertical bar never, so added fields
			// lengthen a scrollable row instead of growing the dialog.
			sp = new JScrollPane(innen,
					JScrollPane.VERTICAL_SCROLLBAR_NEVER,
			        JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

			// Panel dieser Klasse passend bauen
			setLayout(new BorderLayout());

			// zuerst mal das innere Panel
			add("Center", sp);

			// dann noch die Buttons
			add("East", p);

			// und die Rechts-Buttons
			p.add(b1);
			p.add(b2);
		}

		/**
		 * The action command, not the label, is what actionPerformed tests to tell "+r" from "-r".
		 * Zero insets keep the buttons narrow.
		 */
		public JButton holeButton(String n, String b) {
			JButton button = new JButton(n);
			button.setMargin(new Insets(0, 0, 0, 0));
			button.addActionListener(this);
			button.setActionCommand(b);
			button.setFocusPainted(false);
			return button;
		}

		public JPanel holeEingabefeld(int n) {
			return holeEingabefeld(0.0, n);
		}

		/**
		 * Places the label at index 0 and the text field at index 1; getValue reads
		 * getComponent(1), so this order must not change. Pressing Enter in the field reaches
		 * actionPerformed, which triggers a rebuild.
		 */
		public JPanel holeEingabefeld(double init, int n) {
			JPanel sub = new JPanel(new GridLayout(0, 1));
			JTextField ywert = new JTextField("" + init, 5);
			ywert.addActionListener(this);
			JLabel label = new JLabel("h[" + n + "]", JLabel.CENTER);
			sub.add(label);
			sub.add(ywert);
			return sub;
		}

		// Benutzeroberfl\344chenselbstverwaltung

		public void actionPerformed(ActionEvent e) {
			// Any text field event rebuilds the filter; the buttons only change the number of
			// fields and do not rebuild.
			if (e.getSource() instanceof JTextField) { // muss ein JTextField
												// sein
				owner.neuesWavelet(); // also Filter berechnen
			} else {
				// evtl. zusaetzliche Rechts-Werte hinzufuegen

				String a = e.getActionCommand();

				if (a.equals("+r")) { // braucht mehr rechte Werte
					// Post-increment labels the new field with the old count: with h[0]..h[2]
					// shown, rechts is 3, the new field is h[3] and rechts becomes 4.
					JPanel panel = holeEingabefeld(rechts++);
					rechtsP.add(panel);
					rechtsV.addElement(panel);
				} else if (a.equals("-r")) { // braucht weniger rechte
											  // Werte
					if (rechts > 1) {
						// Pre-decrement yields the index of the last field, e.g. rechts 4 removes
						// element 3. The guard keeps at least one field.
						rechtsP.remove((Component) rechtsV.elementAt(--rechts));
						rechtsV.removeElementAt(rechts);
					}
				}

				// Both the inner panel and the scroll pane are revalidated so that the added or
				// removed field actually takes or frees space.
				innen.validate();
				innen.repaint();

				sp.validate();
				sp.repaint();

				repaint();
			}
		}

		/**
		 * Returns one value per field, rechts in total, read in label order. A field that cannot
		 * be parsed throws out of getValue, and neuesWavelet's catch reports it.
		 */
		public double[] getArray() {

			// fuer xwerte & ywerte

			String x[] = new String[0];

			Complex y[] = new Complex[0];

			double r[] = new double[rechts];

			for (int i = 0; i < rechts; i++) {
				r[i] = getValue((JPanel) rechtsV.elementAt(i));
			}

			return r;
		}

		/**
		 * A null or empty array leaves the current fields unchanged. Otherwise all fields are
		 * removed, bringing rechts to 0, and one field per entry is rebuilt with labels h[0] to
		 * h[w.length-1].
		 */
		public void setArray(double[] w) {

			if (w == null || w.length == 0)
				return;

			// fuer r Eintraege
			while (rechts > 0) {
				rechtsP.remove((Component) rechtsV.elementAt(--rechts));
				rechtsV.removeElementAt(rechts);
			}

			// neue w Eintraege
			for (int i = 0; i < w.length; i++) {
				JPanel panel = holeEingabefeld(w[i], rechts++);
				rechtsP.add(panel);
				rechtsV.addElement(panel);
			}

			repaint();

		}

		/**
		 * First tries to evaluate the text as a Term and take its real part. Only an
		 * IllegalArgumentException from that attempt falls back to plain number parsing, and an
		 * exception from that parse propagates to the caller.
		 */
		private synchronized double getValue(JPanel panel) {
			JTextField tf = (JTextField) panel.getComponent(1);
			String vS = tf.getText();
			double v = 0.0;
			try {
				Term t = new Term(vS);
				v = t.einsetzen(x, y).getRealPart();
			} catch (IllegalArgumentException e) {
				v = new Double(vS).doubleValue();
			}
			return v;
		}
	}

	/**
	 * Plots the current coefficients and serves as the listener for every control, forwarding
	 * changes to neuesWavelet.
	 */
	private static class Graph extends JComponent implements ChangeListener,
			ItemListener, FocusListener, ActionListener {

		// Felder

		private int daubKoeffsAlt;
		
		/**
		 * Remembers the last seen direction and detail state, so stateChanged rebuilds only when
		 * something really changed.
		 */
		private boolean ana, det;

		private final WaveletPane owner;

		public Graph(WaveletPane pane) {
			super();
			owner = pane;

			// Initialisierung

			daubKoeffsAlt = 0;
			ana = det = false;

			setDoubleBuffered(true);
		}

		/**
		 * A slider value counts only if it is even and differs from the last accepted one: moving
		 * from 4 to 5 rebuilds nothing, 6 does. Because daubKoeffsAlt starts at 0, the first even
		 * value is always accepted.
		 */
		public void stateChanged(ChangeEvent e) {
			Object src = e.getSource();
			boolean success = false;

			int daubKoeffsNeu = owner.daubechiesSlider.getValue();

			if (src == owner.daubechiesSlider && daubKoeffsNeu != daubKoeffsAlt
					&& daubKoeffsNeu % 2 == 0) {
				daubKoeffsAlt = daubKoeffsNeu;
				success = true;
			}

			if (ana != owner.analyse.isSelected()) {
				ana = owner.analyse.isSelected();
				success = true;
			}

			if (det != owner.details.isSelected()) {
				det = owner.details.isSelected();
				success = true;
			}

			// Bilderzeugung
			if (success)
				owner.neuesWavelet(); // also Filter berechnen
		}

		public void focusGained(FocusEvent e) {
		}

		public void focusLost(FocusEvent e) {
			owner.neuesWavelet(); // also Filter berechnen
		}

		/**
		 * Combo boxes and grouped radio buttons report both a deselection and a selection, so one
		 * user change can rebuild the filter twice.
		 */
		public void itemStateChanged(ItemEvent e) {
			owner.neuesWavelet(); // also Filter berechnen
		}

		public void actionPerformed(ActionEvent e) {
			owner.neuesWavelet(); // also Filter berechnen
		}

		public Dimension getPreferredSize() {
			return new Dimension(128, 64);
		}

		public void paintComponent(Graphics g) {
			Dimension d = getSize();

			g.setColor(Color.white);
			g.fillRect(0, 0, d.width, d.height);

			// Koordinatentransformation fuer g
			// alles auf ein Intervall [a, b] skalieren

			double max = Double.NEGATIVE_INFINITY;
			double min = Double.POSITIVE_INFINITY;

			for (int i = 0; i < owner.h.length; i++) {
				if (owner.h[i] > max)
					max = owner.h[i];
				if (owner.h[i] < min)
					min = owner.h[i];
			}

			// Makes the value range symmetric around zero with a 0.5 margin, so the zero line sits
			// at mid-height. For h = {0.7071, 0.7071} this gives a = -1.2071 and b = 1.2071.
			double abst = Math.max(Math.abs(max), Math.abs(min)) + 0.5;
			double a = -abst, b = abst;

			int x = 0, xS = 0, xN = 0, yS = 0, yN = 0;
			int y = y(d.height, a, b, 0);

			// Linie bei y = 0 zeichnen
			g.setColor(Color.black);
			g.drawLine(0, y, d.width, y);

			for (int i = 1; i <= owner.h.length; i++) {
				xS = x;
				yS = y;

				// Spaces the coefficients evenly, leaving the two ends free. With 2 coefficients
				// and width 128, points fall at x = 42 and x = 85, and the curve starts from (0,
				// zero line).
				x = (i * d.width) / (owner.h.length + 1);
				xN = x;
				y = y(d.height, a, b, owner.h[i - 1]);
				yN = y;

				// Line an der Stelle i zeichnen (Gitter)
				g.setColor(Color.lightGray);
				g.drawLine(x, 0, x, d.height);

				// Linie zwischen den Punkten zeichnen
				g.setColor(Color.blue);
				g.drawLine(xS, yS, xN, yN);
			}

			// Linie vom letzten Wert bis zum Ende zeichnen
			g.drawLine(x, y, d.width, y(d.height, a, b, 0d));
		}

		/**
		 * Maps f linearly so that a reaches the bottom edge and b the top. With height 64, a = -1
		 * and b = 1, f = 0 gives 64 - 32 = 32.
		 */
		public int y(int height, double a, double b, double f) {
			return height - (int) (height * (f - a) / (b - a));
		}
	}

	// Felder

	private Wavelet wavelet;

	/**
	 * Coefficients currently plotted; they are replaced on every pass of neuesWavelet that reaches
	 * its end.
	 */
	private double[] h;

	/**
	 * Both the constructor and neuesWavelet compare the item texts literally, so renaming an item
	 * means changing every comparison.
	 */
	private JComboBox modus = new JComboBox(), wavelets = new JComboBox();

	private JRadioButton analyse = new JRadioButton("Analyse"), synthese = new JRadioButton(
			"Synthese");

	private JCheckBox details = new JCheckBox("Details skalieren");

	private ArrayComposer ac = new ArrayComposer(this);

	private Graph graph = new Graph(this);

	/**
	 * Spans 4 to 20 coefficients and starts at 4. Its ticks and snapping are configured later in
	 * the constructor.
	 */
	private JSlider daubechiesSlider = new JSlider(4, 20, 4);

	private CardLayout parameterCL = new CardLayout();

	/**
	 * Holds the cards "leer", "diskret" and "daubechies", which are switched by name in the
	 * constructor and in neuesWavelet.
	 */
	private Container parameterPanel = new JPanel(parameterCL);

	// Konstruktor

	public WaveletPane(JFrame frame, Picture source) throws PictureException {
		// Uses a Haar wavelet in analysis mode.
		this(frame, source, Wavelet.getHaarWavelet(Wavelet.ANALYSIS));
	}

	public WaveletPane(JFrame frame, Picture source, Wavelet wavelet) throws PictureException {
		super(frame, "Wavelettransformation", source);
		
		this.wavelet = wavelet;
		h = this.wavelet.getCoefficients();
		// Registers the starting wavelet with the inherited updater, as neuesWavelet does for each
		// wavelet it builds.
		updater.add(this.wavelet);

		// Combobox wavelets bauen

		wavelets.addItem("Haar");
		wavelets.addItem("frei");
		wavelets.addItem("Daubechies");

		// Combobox modus bauen

		modus.addItem("ein Iterationsschritt");
		modus.addItem("Wegwerfen/Ergänzen von Details");
		modus.addItem("komplette Zerlegung");

		// Filter auslesen

		String m = "";
		boolean ana = true, det = wavelet.isScalingDetails();

		// Turns the wavelet's mode into an action text and a direction; the two "without details"
		// modes also disable the detail checkbox.
		switch (wavelet.getMode()) {
		case Wavelet.ANALYSIS:
			m = "ein Iterationsschritt";
			break;

		case Wavelet.SYNTHESIS:
			m = "ein Iterationsschritt";
			ana = false;
			break;

		case Wavelet.TOTAL_ANALYSIS:
			m = "komplette Zerlegung";
			break;

		case Wavelet.ANALYSIS_WITHOUT_DETAILS:
			m = "Wegwerfen/Ergänzen von Details";
			details.setEnabled(false);
			break;

		case Wavelet.SYNTHESIS_WITHOUT_DETAILS:
			m = "Wegwerfen/Ergänzen von Details";
			ana = false;
			details.setEnabled(false);
			break;

		case Wavelet.TOTAL_SYNTHESIS:
			m = "komplette Zerlegung";
			ana = false;
			break;
		}

		modus.setSelectedItem(m);
		details.setSelected(det);

		// Filter auslesen (Fortsetzung)

		boolean yArrayPara = true;

		String filterTyp = "diskret";

		// Chooses the parameter card. For COMMON, the combo box is set at the end of the
		// constructor, after the listeners are attached.
		switch (wavelet.getType()) {
		case Wavelet.COMMON:
			filterTyp = "diskret";
			break;

		case Wavelet.HAAR:
			filterTyp = "leer";
			yArrayPara = false;
			wavelets.setSelectedItem("Haar");
			break;

		default:
			filterTyp = "daubechies";
			yArrayPara = false;
			wavelets.setSelectedItem("Daubechies");
			// Sets the slider to the number of coefficients, e.g. 6 for a six-coefficient filter.
			// No listener is attached yet, so no rebuild happens.
			daubechiesSlider.setValue(h.length);
			break;
		}

		// Ausdruecke nachziehen

		setSourcePreview(source);
		changeCursor = true;

		// Benutzeroberfl\344chenselbstverwaltung

		// Schritt 2
		// Panels

		Container gui = getContentPane();

		Container erstePerspektive = new JPanel(new BorderLayout());

		Container weitererTeil = new JPanel(new GridLayout(0, 1, 5, 5));

		Container p1 = new JPanel(new GridLayout(0, 1, 5, 5));

		Container p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));

		Container keinFiltertyp = new JPanel();

		Container daubPan = new JPanel(new GridLayout(0, 1));

		// Schritt 3
		// Umrahmung

		graph.setBorder(BorderFactory.createEtchedBorder());

		// Schritt 4(fertig)
		// Anordnen

		p2.add(analyse);
		p2.add(synthese);
		p2.add(details);

		p1.add(new JLabel("Aktion:"));
		weitererTeil.add(modus);

		p1.add(new JLabel("Wavelet:"));
		weitererTeil.add(wavelets);

		erstePerspektive.add("West", p1);
		erstePerspektive.add("East", weitererTeil);
		erstePerspektive.add("South", p2);

		daubPan.add(new JLabel("Anzahl der Koeffizienten"));
		daubPan.add(daubechiesSlider);

		parameterPanel.add("leer", keinFiltertyp);
		parameterPanel.add("diskret", ac);
		parameterPanel.add("daubechies", daubPan);

		gui.add("East", graph);
		gui.add("West", erstePerspektive);
		gui.add("South", parameterPanel);

		// Listener anbringen

		wavelets.addItemListener(graph);
		// Listeners are attached only after the combo boxes and slider are preset, so those
		// presets do not trigger a rebuild.
		daubechiesSlider.addChangeListener(graph);
		modus.addItemListener(graph);
		analyse.addItemListener(graph);
		synthese.addItemListener(graph);
		details.addItemListener(graph);

		// Radiobuttongroup bilden

		ButtonGroup bg = new ButtonGroup();
		// Selecting a radio button after grouping fires itemStateChanged, so the selection below
		// builds the first filter from the current controls.
		bg.add(analyse);
		bg.add(synthese);

		// Default ist nun ana, erzeugt Filter

		if (ana)
			analyse.setSelected(true);
		else
			synthese.setSelected(true);

		// Schlieber etc. spezifiziern

		daubechiesSlider.setMinorTickSpacing(2);
		daubechiesSlider.setMajorTickSpacing(2);
		daubechiesSlider.setPaintLabels(true);
		daubechiesSlider.setSnapToTicks(true);
		daubechiesSlider.setPaintTicks(true);

		// Show Window

		prepareWindow();

		// Parameterpanel selektieren

		parameterCL.show(parameterPanel, filterTyp);

		// Daten skopieren
		if (yArrayPara) {
			// Fills the free fields from the current h. Selecting "frei" afterwards fires an item
			// event that rebuilds the filter from those fields.
			ac.setArray(h);
			wavelets.setSelectedItem("frei");
		}
	}

	// Bildbearbeitung

	private void neuesWavelet() {
		// If no action text matches, mode stays -1. Any exception is reported and leaves wavelet
		// and h as they were.
		try {
			String m = (String) modus.getSelectedItem();
			int mode = -1;

			boolean ana = analyse.isSelected();

			if (m.equals("ein Iterationsschritt"))
				mode = ana ? Wavelet.ANALYSIS : Wavelet.SYNTHESIS;
			else if (m.equals("Wegwerfen/Ergänzen von Details"))
				mode = ana ? Wavelet.ANALYSIS_WITHOUT_DETAILS : Wavelet.SYNTHESIS_WITHOUT_DETAILS;
			else if (m.equals("komplette Zerlegung"))
				mode = ana ? Wavelet.TOTAL_ANALYSIS : Wavelet.TOTAL_SYNTHESIS;

			// Filter auslesen

			String t = (String) wavelets.getSelectedItem();

			// Detail scaling is not offered without details.
			details.setEnabled(mode != Wavelet.ANALYSIS_WITHOUT_DETAILS
					&& mode != Wavelet.SYNTHESIS_WITHOUT_DETAILS);

			if (t.equals("frei")) {
				parameterCL.show(parameterPanel, "diskret");
				// A field that cannot be parsed throws here, so the outer catch keeps the previous
				// wavelet.
				wavelet = new Wavelet(ac.getArray(), mode, details
						.isSelected());
			} else if (t.equals("Haar")) {
				parameterCL.show(parameterPanel, "leer");

				wavelet = Wavelet.getHaarWavelet(mode, details
						.isSelected());
			} else if (t.equals("Daubechies")) {
				parameterCL.show(parameterPanel, "daubechies");

				int n = daubechiesSlider.getValue();
				try {
					wavelet = Wavelet.getDaubechiesWavelet(n, mode, details
							.isSelected());
				} catch (IllegalArgumentException e) {
					// The previous wavelet remains in place and is registered and plotted again
					// below.
					GUIHelp.error(e,
							"Es sind nur gerade Anzahlen von Koeffizienten möglich.");
				}

			} else {
				GUIHelp.error("Diese Option ist noch nicht\nimplementiert.");
			}

			// Also reached after the Daubechies error or an unknown item, in which case the
			// unchanged wavelet is registered again.
			updater.add(wavelet);

			h = wavelet.getCoefficients();
			graph.repaint();

		} catch (Exception e) {
			GUIHelp.error(e);
		}
	}

	// DialogPane implementation

	public Transformation getTransformation() {
		return wavelet;
	}

	
	/**
	 * Sets the progress range to the wavelet's step count before running it. A null wavelet throws
	 * instead of returning a picture.
	 */
	public synchronized Picture getResultingPicture() throws PictureException {
		Picture source = getSource();
		ProgressHandler ph = source.getProgressHandler();
		if (wavelet != null) {
			if (ph != null)
				ph.setBounds(0, wavelet.getNumberOfProgressSteps(source)); 
			return wavelet.of(source);
		} else {
			throw new PictureException("Fehler bei der Erzeugung des Filters");
		}
	}
}
