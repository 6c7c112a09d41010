/*
 * Offers a gray-value scaling of a picture, either linear between a lower and an upper bound taken
 * from two sliders or by a free formula in x. ScalePreview listens to all controls. Each change
 * updates the shared GrayScale, hands it to the dialog's updater and repaints a strip showing the
 * picture's histogram, the gray ramp and the resulting mapping curve. The preview reads the
 * picture's histogram when it is built, so pic must be set first. getResultingPicture applies the
 * same GrayScale to the full picture.
 */
package picture.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import picture.Complex;
import picture.Picture;
import picture.PictureException;
import picture.Transformation;
import picture.filter.GrayScale;
import picture.math.Term;

/**
 * Grauwertskalierung
 */
public class ScalePane extends DialogPane
{
	/**
	 * Selects whether scale is driven by the slider bounds or by the formula text; formelCB
	 * switches between them.
	 */
	private static final int GENERISCH = 0, FORMEL = 1;

	private int skalierungsart = GENERISCH;
	private Picture pic;
	/**
	 * This is the one transformation that the preview edits and getTransformation returns. A
	 * GrayScale passed to the constructor only seeds the controls.
	 */
	private GrayScale scale = new GrayScale(0.0,1.0);
	/**
	 * Both sliders run from 0 to 100, read as hundredths of the gray range.
	 */
	private JSlider unten = new JSlider(JSlider.HORIZONTAL, 0, 100, 0),
			    oben  = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
	private JCheckBox logarithmisch = new JCheckBox("logarithmisches Histogramm");
	private JCheckBox formelCB = new JCheckBox("frei:");
	private JTextField formel = new JTextField("x");

	private static class ScalePreview extends JComponent implements ChangeListener, ActionListener
	{
		/**
		 * Bounds are fractions from 0 to 1; the two setters keep untergrenze from exceeding
		 * obergrenze.
		 */
		public double obergrenze, untergrenze;
		/**
		 * Vertical positions are in units of a 70-high layout and are scaled to the real height in
		 * paint: histogram 0 to 50, gray bar 60 to 70, curve 0 to 50.
		 */
		private final int grauzahl, hOben, hUnten, sOben, sUnten, gOben, gUnten;  // Layout-Konstanten
		private Color[] farben;
		private Complex[][] xComplex;
		private String[] xString;
		private int[] histogramm, logHistogramm;
		private int maxH, logMaxH;
		private final ScalePane owner;
		
		public ScalePreview(ScalePane owner)
		{
			this.owner = owner;
			obergrenze = 1; untergrenze = 0;
			grauzahl = 256;
			// Histogramm
			hOben = 0; hUnten = 50;
			// Skala
			sOben = 60; sUnten = 70;
			// normierte Graustufen
			gOben = 0; gUnten = 50;
			
			farben = new Color[grauzahl];
			xComplex = new Complex[grauzahl][1];  xString = new String[] {"x"};
			// Holds the picture's histogram over 256 bins; the loop below also finds its largest
			// count for scaling.
			histogramm = owner.pic.histogram(grauzahl);
			logHistogramm = new int[grauzahl];
			
			for(int i=0; i<grauzahl; i++) {
				int aux = 255*i / grauzahl;
				farben[i] = new Color(aux, aux, aux);
				// Each bin's x value i/256 is stored once as a complex argument, so a formula can
				// be evaluated at 0, 1/256 and so on up to 255/256.
				xComplex[i][0] = new Complex(1.0*i/grauzahl, 0);
				if(maxH < histogramm[i]) maxH = histogramm[i];
			}
			for(int i=0; i<grauzahl; i++) {
				// Takes the natural logarithm of count plus one, cut to an int, so an empty bin
				// gives 0 and 1000 pixels give 6.
				logHistogramm[i] = (int)Math.log(histogramm[i]+1);
				if(logMaxH < logHistogramm[i]) logMaxH = logHistogramm[i];
			}

			setDoubleBuffered(true);
		}
		
		public Dimension getPreferredSize()
		{
			return new Dimension(256, getMaxY());
		}
		private int getMaxY()
		{
			return Math.max(Math.max(hUnten, sUnten), gUnten);
		}
		
		public void stateChanged(ChangeEvent ce)
		{
			if(ce.getSource() == owner.unten) {
				// Moving one bound can push the other: the setter adjusts the partner bound, and
				// the partner slider is moved to match.
				setzeUntergrenze(1.0*owner.unten.getValue()/100);
				owner.oben.setValue((int)Math.round(obergrenze*100));
				owner.oben.repaint();
			} else if(ce.getSource() == owner.oben) {
				setzeObergrenze(1.0*owner.oben.getValue()/100);
				owner.unten.setValue((int)Math.round(untergrenze*100));
				owner.unten.repaint();
			} else if(ce.getSource() == owner.formelCB) {
				boolean selected = owner.formelCB.isSelected();
				owner.oben.setEnabled(!selected);
				owner.unten.setEnabled(!selected);
				owner.formel.setEnabled(selected);
				owner.skalierungsart = selected? FORMEL : GENERISCH;
			}
			// The bounds are kept one step apart: a lower slider at 100 drops to 99, and equal
			// sliders push the upper one up. Through the nested change events these setValue calls
			// fire, dragging the lower slider to 60 over an upper one at 50 ends with the upper
			// slider at 61.
			if(owner.unten.getValue()==owner.oben.getMaximum()) {
				owner.unten.setValue(owner.unten.getValue()-1);
			} else if(owner.oben.getValue()==owner.unten.getValue()) {
				owner.oben.setValue(owner.oben.getValue()+1);
			}
			vorschauAktualisieren();
		}
		
		private void vorschauAktualisieren()
		{
			// GrayScale bearbeiten
			try {
				switch(owner.skalierungsart) {
					case ScalePane.GENERISCH :
						// Slider values become fractions, so 25 and 75 give bounds of 0.25 and
						// 0.75.
						owner.scale.setBounds(1.0*owner.unten.getValue()/100, 1.0*owner.oben.getValue()/100);
						break;
					case ScalePane.FORMEL :
						// The formula is parsed anew each time. A Term that fails to parse never
						// reaches setScaleFunction, but scale is still queued and the preview
						// repainted below.
						owner.scale.setScaleFunction(new Term(owner.formel.getText()), 256);
						break;
				}
			} catch(IllegalArgumentException iae) {
				GUIHelp.error(iae,"Syntaxfehler");
			} catch(ArithmeticException ae) {
				GUIHelp.error(ae);
			}
			
			// Vorschau-Bild aktualisieren (nachträglich)
			owner.updater.add(owner.scale);
			repaint();
		}
		
		public void actionPerformed(ActionEvent ae)
		{
			String acom = ae.getActionCommand();
			if(acom.equals("Abbrechen")) {
				owner.closingCode = ABBORD;
				owner.dispose();
			} else if(acom.equals("OK")) {
				owner.closingCode = OK;
				owner.dispose();
			} else if(ae.getSource() == owner.formel) {
				// Enter in the formula field applies the typed formula; getResultingPicture
				// triggers this same path.
				vorschauAktualisieren();
			}
		}
		
		public void setzeUntergrenze(double x)
		{
			if(x<0) x = 0;
			if(x>1) x = 1;
			untergrenze = x;
			if(obergrenze<untergrenze) obergrenze = untergrenze;
			repaint();
		}
		public void setzeObergrenze(double x)
		{
			if(x<0) x = 0;
			if(x>1) x = 1;
			obergrenze = x;
			if(untergrenze>obergrenze) untergrenze = obergrenze;
			repaint();
		}
		
		public void paint(Graphics g)
		{
			Dimension size = getSize();
			size.height--;
			double dx = 1.0*size.width / grauzahl;
			int maxY = getMaxY();
			// Layout units become pixels: with a height of 140, the histogram spans 0 to 100 and
			// the gray bar 120 to 140.
			int hO = hOben*size.height/maxY,
			    hU = hUnten*size.height/maxY,
			    sO = sOben*size.height/maxY,
			    sU = sUnten*size.height/maxY,
			    gO = gOben*size.height/maxY,
			    gU = gUnten*size.height/maxY;
			// Integer.MAX_VALUE marks that there is no previous point, so no segment is drawn into
			// the first column or into a point after a failed value.
			int lastY = Integer.MAX_VALUE, lastNG = Integer.MAX_VALUE;
			Term t = null;
			try {
				// A formula that does not parse leaves t null; the evaluations below then throw
				// and are caught.
				t = new Term(owner.formel.getText());
			} catch(Exception e){}

			double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
			double z = 0;
			// A first pass finds the formula's smallest and largest value over the 256 x values,
			// so the curve can be stretched over the whole curve area.
			if(owner.skalierungsart == FORMEL) {
				// Wertebereich der Formel ermitteln
				try {
					for(int i=0; i < grauzahl; i++) {
						z = t.einsetzen(xString, xComplex[i]).getRealPart();
						if(z > maxZ) maxZ = z;
						if(z < minZ) minZ = z;
					}
				} catch(Exception e) {}
			}
			
			for(int i=0; i<grauzahl; i++) {
				int x = (int)(i*dx);
			
				// Histogramm zeichnen
				g.setColor(Color.red);
				// Counts are scaled to the largest bin, so the tallest bin reaches hO and empty
				// bins sit on hU.
				int y = hU + (hO-hU)*(owner.logarithmisch.isSelected()? logHistogramm[i] : histogramm[i])/(owner.logarithmisch.isSelected()? logMaxH:maxH);
				if(lastY != Integer.MAX_VALUE) g.drawLine(x-(int)dx,lastY, x,y);
				lastY = y;
				
				// Skala
				g.setColor(farben[i]);
				g.fillRect(x, sO, (int)dx+1, sU-sO);
				
				// normalisierte Grauwerte
				switch(owner.skalierungsart) {
					case GENERISCH:
						// Gives a linear ramp from the lower to the upper bound. With 0.25 and
						// 0.75, bin 128 gives (128 - 64) / 0.5 / 256 = 0.5, and bins below 64 give
						// negative values that clamp to 0 below.
						z = (i - untergrenze*grauzahl)/(obergrenze - untergrenze) / grauzahl;
						break;
					case FORMEL:
						double aux;
						try {
							aux = t.einsetzen(xString, xComplex[i]).getRealPart();
						} catch(Exception e) {
							// A failed evaluation is forced far below the range so that it clamps
							// to 0, and the line drawn to it is suppressed.
							aux = -1e20;
							lastNG = Integer.MAX_VALUE;
						}
						// Normalising by the first pass maps the formula's minimum to 0 and its
						// maximum to 1.
						z = (aux - minZ) / (maxZ - minZ);
						break;
				}
				if(z>1.0) z = 1;
				if(z<0.0) z = 0;
				// A z of 0 puts the point at gU, and a z of 1 puts it at gO.
				int ng = gU + (int)((gO-gU)*z);
				g.setColor(Color.green);
				if(lastNG != Integer.MAX_VALUE) g.drawLine(x-(int)dx,lastNG, x,ng);
				lastNG = ng;
			}
		}
	}

	public ScalePane(Frame owner, Picture p) throws PictureException
	{
		this(owner, p, new GrayScale(0.0,1.0));
	}
	
	public ScalePane(Frame owner, Picture p, GrayScale s) throws PictureException
	{
		super(owner, "Grauwertskalierung", p);
		// This must be set before ScalePreview is built, since its constructor reads the histogram
		// of pic.
		pic = p;
		
		// Vorschau
		Picture prev = p.getPreview();
		new JPicture(prev);
	
		ScalePreview sp = new ScalePreview(this);
		// GUI
		Container c = getContentPane();
		Container east = new JPanel(new GridLayout(0,1));
		Container unten_ = new JPanel(new FlowLayout(FlowLayout.LEFT));
		Container oben_ = new JPanel(new FlowLayout(FlowLayout.LEFT));
		Container formel_ = new JPanel(new FlowLayout(FlowLayout.LEFT));
		Container logarithmisch_ = new JPanel(new FlowLayout(FlowLayout.LEFT));
		oben_.add(oben); oben_.add(new JLabel(" Obergrenze"));
		unten_.add(unten); unten_.add(new JLabel(" Untergrenze"));
		formel_.add(formelCB); formel_.add(formel);
		logarithmisch_.add(logarithmisch);
		east.add(oben_); east.add(unten_); east.add(formel_); east.add(logarithmisch_);
		c.add("North", sp); c.add("Center", east);
		prepareWindow();

		// Graufunktion verarbeiten
		double[] aux = s.getBounds();
		// Values are set before any listener is registered, so seeding from s fires no preview
		// update; bounds of 0.2 and 0.8 become 20 and 80.
		unten.setValue((int)(100*aux[0]));
		oben.setValue((int)(100*aux[1]));
		Term t = s.getScaleFunction();
		if(t != null) formel.setText(t.toString());

		// Listener registrieren
		unten.addChangeListener(sp);
		oben.addChangeListener(sp);
		// Selecting after registration fires stateChanged, which builds scale from the sliders and
		// draws the first preview.
		logarithmisch.addChangeListener(sp); logarithmisch.setSelected(true);
		
		formelCB.addChangeListener(sp);
		formel.addActionListener(sp);
		formel.setFont(new Font("Monospaced", Font.PLAIN, 14));
		formel.setEnabled(false);
		formel.setColumns(20);
		
		// skalierung überprüfen
		if(s.getMode()==GrayScale.TERM) {
			oben.setEnabled(false); unten.setEnabled(false);
			formel.setEnabled(false);
			formelCB.setSelected(true);
		}
	}

	public Transformation getTransformation()
	{
		// Returns the same GrayScale the preview edits, so the closed dialog hands back the last
		// applied setting.
		return scale;
	}
	
	public Picture getResultingPicture()
	{
		pic.getProgressHandler().setBounds(0, pic.getWidth());
		// The formula that stands in the field is taken over, as Enter would do it.
		if(skalierungsart == FORMEL) formel.postActionEvent();
		try {
			// If the transformation throws, the picture is returned unchanged.
			return getTransformation().of(pic);
		} catch(Exception e) {
			return pic;
		}
	}
}
