/*
 * Builds a dialog that splits a one-layer picture with a redundant Haar wavelet analysis into
 * three direction pictures and lets the user reweight their layers side by side, either directly
 * in the standard basis or after a per-direction KLT. Each of the two EigenValueArray panes owns a
 * worker thread: a slider change makes stateChanged copy all weights into v and wake the worker,
 * which waits until 200 ms have passed since the last change, rebuilds the three pictures,
 * resynthesizes and repaints its own preview. OK, Abbrechen and closing the window all call
 * vorschauBeenden to stop both workers. getResultingPicture then rebuilds the full picture from
 * the basis chosen in the combo box.
 */
package picture.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import picture.Layer;
import picture.Picture;
import picture.PictureException;
import picture.filter.LayerKLT;
import picture.filter.Wavelet;

public class WaveletKLTPane extends DialogPane {
	
	/**
	 * Scrollable column of weight controls, one per layer of a direction picture, plus the worker
	 * that redraws one preview; kltOrNot picks which preview and which reconstruction.
	 */
	private class EigenValueArray extends JScrollPane 
								implements ChangeListener, Runnable, ActionListener  
	{	
		boolean kltOrNot;
		
		private EigenValue[] array;
		JPanel comps;
		
		/**
		 * Started in the constructor; run first blocks in wait until the first stateChanged or
		 * kill.
		 */
		Thread update; // updates preview, as needed
		Vector queue;
		// read by the worker without a lock
		volatile boolean killthread; // set to true to stop thread execution
		volatile boolean blocked; // true while thread is waiting
		volatile long lastCall; // in general, only update after some more time has passed
		/**
		 * Latest weight snapshot, or null when nothing is pending; stateChanged writes it and
		 * abarbeiten takes it.
		 */
		volatile double[] v;
		public EigenValueArray(int layers, boolean kltOrNot) {
			this(layers, new JComponent[layers], kltOrNot);
		}
		/**
		 * comp supplies an optional label per layer; a null entry gives a control without one.
		 */
		public EigenValueArray(int layers, JComponent[] comp, boolean kltOrNot) {
			super(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, 
				  ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
			comps = new JPanel(new GridLayout(0,1));
			
			update = new Thread(this);
			queue = new Vector();
			killthread = false;
			blocked = true;
			lastCall = System.currentTimeMillis();
			update.start();
			setViewportView(comps);
			setBorder(new BevelBorder(BevelBorder.LOWERED));
			this.kltOrNot = kltOrNot;
			
			// Controls are built from the last layer backwards because each earlier control is
			// handed the one after it, so array[layers-1] must exist first.
			array = new EigenValue[layers];
			array[layers-1] = (comp[layers-1] == null)
								? new EigenValue(1.0, 2.0)
								: new EigenValue(1.0, 2.0, comp[layers-1], false);
			 
			for(int i=layers-2; i>=0; i--)
				array[i] = (comp[i] == null)
							? new EigenValue(1.0, array[i+1])
							: new EigenValue(1.0, array[i+1], comp[i], false);
				
			for(int i=0; i<array.length; i++) {
				comps.add(array[i]);
				array[i].addChangeListener(this);
			}
		}
		/**
		 * Width fits the first control plus the scrollbar, height shows about three controls; a
		 * width below 100 is replaced by 250 and a height below 100 is raised to 100.
		 */
		public Dimension getPreferredSize() {
			array[0].validate();
			Dimension size = array[0].getPreferredSize();
			Dimension scroll = new Dimension(
					size.width + getVerticalScrollBar().getPreferredSize().width,
					3*size.height);
			if(scroll.width < 100) scroll.width = 250;
			if(scroll.height < 100) scroll.height = 100;
			return scroll;
		}
		public EigenValue getEigenValue(int i) { return array[i]; }
		/**
		 * Takes over the current values of all eigenvalue controls and
		 * wakes up the update thread.
		 * This method is called by all layers whenever they are moved.
		 */
		public synchronized void stateChanged(ChangeEvent ce) { 
			v = new double[array.length];
			for(int i=0; i<v.length; i++) 
				v[i] = array[i].getValue();

			lastCall = System.currentTimeMillis(); 
			
			blocked = false;
			notify();
		}
		public synchronized void kill() {
			killthread = true;
			blocked = false;
			notify();
		}
		/**
		 * Loops until kill; a PictureException is reported, the pending snapshot dropped and the
		 * worker goes back to waiting for the next change.
		 */
		public void run() {
			try { synchronized(this) { wait(); } }
			catch(InterruptedException e) { }
			while(!killthread) {
				try { abarbeiten(); }
				catch(InterruptedException e) { }
				catch(PictureException e) {
					GUIHelp.error(e);
					blocked = true;
					v = null;
				}
			}
		}
		/**
		 * Spins with yield instead of sleeping, so a burst of slider moves is drawn once, 200 ms
		 * after the last one; kill makes it return at once.
		 */
		private void abarbeiten() throws PictureException, InterruptedException {
			while(v == null || System.currentTimeMillis() - lastCall < 200) {
				if(killthread)
					return;
				
				Thread.yield();
			}
			// The snapshot is taken and cleared together with the flag, so a change made while it is
			// drawn sets them again and is drawn next.
			double[] w;
			synchronized(this) {
				w = v;
				blocked = true;
				v = null;
			}
			Picture[] tmp = new Picture[3];
			// KLT side: the weights act on the KLT coefficients of each direction and are turned
			// back into standard layers; the other side weights the wavelet layers directly.
			if(kltOrNot) {
				for(int i=0; i<3; i++) {
					tmp[i] = klt[i].kltToStandard(kltSource[i], w);
				}
				kltPreview.setPictureModel(getSynthesis(tmp).getPreview());
				kltPreview.repaint();
			} else {
				for(int i=0; i<3; i++) {
					tmp[i] = wavSource[i].getWeightedInstance(w);
				}
				rgbPreview.setPictureModel(getSynthesis(tmp).getPreview());
				rgbPreview.repaint();				
			}
			
			// Sleep until stateChanged or kill clears blocked.
			Thread.sleep(50);
			synchronized(this) {
				while(blocked)
					wait();
			}
		}

		/**
		 * Only kltEigenVals is registered on the buttons, yet vorschauBeenden stops both workers
		 * before the dialog is disposed.
		 */
		public void actionPerformed(ActionEvent ae) {
			String s = ae.getActionCommand();
			// These are the button texts, used as the default action commands.
			if(s.equals("OK"))
				closingCode = OK;
			else if(s.equals("Abbrechen"))
				closingCode = ABBORD;
			else
				return;
			vorschauBeenden();
			WaveletKLTPane.this.dispose();
		}
		
	}
	/**
	 * Bar chart of the absolute values passed in, scaled so the largest fills the height less a
	 * 10-pixel margin.
	 */
	private static class Chart extends JComponent {
		private double[] vals;
		private final WaveletKLTPane owner;
		public Chart(WaveletKLTPane owner, double[] vals) {
			this.owner = owner;
			this.vals = vals;
			setDoubleBuffered(true);
			setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		}
		public Dimension getPreferredSize() { return new Dimension(100, 60); }
		public void paintComponent(Graphics g) {
			Dimension size = getSize();
			g.setColor(Color.white);
			g.fillRect(0, 0, size.width, size.height);
			double max = 0;
			for(int i=0; i<vals.length; i++)
				if(Math.abs(vals[i]) > max) max = Math.abs(vals[i]);
			
			double vscale = (size.height-10) / max;
			// Both operands are int, so the division truncates before widening: width 100 with 4
			// values gives hscale 22, bars starting at x 6, 28, 50 and 72, each 17 pixels wide.
			double hscale = (size.width-10) / vals.length;
			g.setColor(Color.red);
			for(int i=0; i<vals.length; i++) {
				g.fillRect(6+(int)(i*hscale), 
							size.height-5-(int)(Math.abs(vals[i])*vscale),
							(int)hscale-5, 1+(int)(Math.abs(vals[i])*vscale));
			}
		}
	}



	private Picture source;
	
	/**
	 * One picture per detail direction; each holds that direction's detail layers by scale, with
	 * the shared coarse layer last.
	 */
	private Picture[] wavSource = new Picture[3];
	private Picture[] kltSource = new Picture[3];
	/**
	 * One KLT per direction, derived from the matching wavSource picture; kltSource holds that
	 * picture in KLT coordinates.
	 */
	private LayerKLT[] klt = new LayerKLT[3];
	
	private Wavelet haar = Wavelet.getHaarWavelet(Wavelet.ANALYSIS);
	
	private JPicture kltPreview;
	private JPicture rgbPreview;
	private JComboBox comboBox = new JComboBox();
	
	EigenValueArray kltEigenVals;
	EigenValueArray rgbEigenVals;
	
	public WaveletKLTPane(Frame f, Picture source) throws PictureException {
		super(f, "Karhunen-Loeve-Transformation auf Waveletdetails");
		
		if(source.getNumberOfLayers() != 1)
			throw new PictureException("Das Bild darf nur eine Ebene haben");
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {		
				vorschauBeenden();
			}
		});
		
		this.source = source;
		// The analysis and the KLTs are computed once here; the workers only reweight and
		// resynthesize.
		wavSource = getAnalysis(source);
		for(int i=0; i<3; i++) {
			klt[i] = new LayerKLT(wavSource[i]);
			kltSource[i] = klt[i].standardToKlt(wavSource[i]);
		}
		
		int layers = wavSource[0].getNumberOfLayers();
		JComponent[] comps = new JComponent[layers];
		// The labels are built twice because a Swing component can sit in only one parent, and
		// each array needs its own.
		for(int i=0; i<layers; i++) comps[i] = new JLabel(i + ". EW:");
		rgbEigenVals = new EigenValueArray(layers, comps, false);
		for(int i=0; i<layers; i++) comps[i] = new JLabel(i + ". EW:");
		kltEigenVals = new EigenValueArray(layers, comps, true);

		Picture preview = source.getPreview();
		kltPreview = new JPicture(preview);
		rgbPreview = new JPicture(preview);
		
		
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		
		
		
		JPanel eigenPanelKLT = new JPanel(new BorderLayout(10, 10));
		JPanel eigenPanelRGB = new JPanel(new BorderLayout(10, 10));
		JPanel descriptionPanel = new JPanel(new BorderLayout(10, 10));
		JPanel buttonPanel = new JPanel(new GridLayout(1, 5, 10, 10));
		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Abbrechen");
		comboBox.addItem("Std-Basis");
		comboBox.addItem("KLT-Basis");
		comboBox.setSelectedItem("KLT-Basis");
		
		
		c.add("South", buttonPanel);
		c.add("East", eigenPanelKLT);
		c.add("West", eigenPanelRGB);
		c.add("North", descriptionPanel);
		buttonPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		buttonPanel.add(ok);
		buttonPanel.add(cancel);
		buttonPanel.add(new JPanel()); // nur als Filler...
		buttonPanel.add(new JPanel());
		
		JPanel description = new JPanel(new GridLayout(0,1));
		description.add(new JLabel("Zur Hervorhebung der unterschiedlichen Eigenschaften sind")); 
		description.add(new JLabel("Manipulationen an Standard- und KLT-Basis nebeneinander möglich.")); 
		JPanel help = new JPanel(new FlowLayout(FlowLayout.LEFT, 0,0));
		help.add(new JLabel("Die Schaltfl\u00e4che OK bezieht sich auf die Darstellung zur "));
		help.add(comboBox);
		description.add(help);
		
		descriptionPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		descriptionPanel.add("West", new JPicture(preview));
		descriptionPanel.add("Center", description);
		
		JPanel centerRGB = new JPanel(new BorderLayout());
		centerRGB.add("East", rgbPreview);
		
		
		
		eigenPanelRGB.setBorder(new TitledBorder(new EtchedBorder(), "Standardbasis"));
		eigenPanelRGB.add("North", centerRGB);
		eigenPanelRGB.add("Center", rgbEigenVals);
		
		JPanel centerKLT = new JPanel(new BorderLayout());
		centerKLT.add("East", kltPreview);
		// The chart shows only the first direction's eigenvalues.
		centerKLT.add("West", new Chart(this, klt[0].getEigenValues()));
		
		eigenPanelKLT.setBorder(new TitledBorder(new EtchedBorder(), "optimale KLT-Basis"));
		eigenPanelKLT.add("North", centerKLT);
		eigenPanelKLT.add("Center", kltEigenVals);
		
		ok.addActionListener(kltEigenVals);
		cancel.addActionListener(kltEigenVals);
		prepareWindow();
	}
	/**
	 * Ends both preview workers; the buttons and closing the window call it.
	 */
	private void vorschauBeenden() {
		rgbEigenVals.kill();
		kltEigenVals.kill();
	}
	/**
	 * The combo box text decides the basis: "KLT-Basis" uses the KLT weights and any other entry
	 * the standard ones.
	 */
	public Picture getResultingPicture() throws PictureException {
		if(((String)comboBox.getSelectedItem()).equals("KLT-Basis"))
			return getResultKLT();
		else
			return getResultStd();
	}
	/**
	 * Reads the weights from the controls rather than from a worker snapshot, so it reflects the
	 * current slider positions even while a preview is pending.
	 */
	public Picture getResultKLT() throws PictureException {
		// nicht true oder false, sondern die einzelnen Werte
		// (selbe Reihenfolge wie bei den Eigenwerten)
		
		double[] v = new double[wavSource[0].getNumberOfLayers()];
		for(int i=0; i<v.length; i++) {
				v[i] = kltEigenVals.getEigenValue(i).getValue();
		}
		
		Picture[] tmp = new Picture[3];
		for(int i=0; i<3; i++) {
			tmp[i] = klt[i].kltToStandard(kltSource[i], v);
		}
		return getSynthesis(tmp);
	}
	public Picture getResultStd() throws PictureException {
		double[] v = new double[wavSource[0].getNumberOfLayers()];
		for(int i=0; i<v.length; i++) {
				v[i] = rgbEigenVals.getEigenValue(i).getValue();
		}
		Picture[] tmp = new Picture[3];
		for(int i=0; i<3; i++) {
			tmp[i] = wavSource[i].getWeightedInstance(v);
		}
		return getSynthesis(tmp);
	}
	/**
	 * The redundant analysis yields the coarse layer at index 0 followed by groups of three detail
	 * layers per scale. Example: 7 layers gives layers = 3, and picture i gets analysis layers i+1
	 * and i+4, then layer 0; for i = 0 that is layers 1, 4, 0.
	 */
	private Picture[] getAnalysis(Picture src) throws PictureException {
		Picture zerlegung = haar.getRedundantAnalysis(src);
		Picture[] ret = new Picture[3];
		int layers = 1 + (zerlegung.getNumberOfLayers()-1)/3;
		Layer[][] l = new Layer[3][layers];
		for(int i=0; i<3; i++) {
			l[i][layers-1] = zerlegung.getLayer(0);
			for(int j=0; j<layers-1; j++) {
				l[i][j] = zerlegung.getLayer(3*j + i + 1);
			}
		
		ret[i] = new Picture(src, l[i]);
		}
		return ret;
	}

	/**
	 * Reverses getAnalysis: for three 3-layer pictures it builds 7 layers, the coarse layer at 0
	 * and scale i of direction j at 3i+j+1. Only pic[0]'s coarse layer is used, so the other
	 * pictures' last layer does not reach the synthesis.
	 */
	private Picture getSynthesis(Picture[] pic) throws PictureException {
		Layer[] l = new Layer[1 + 3*(pic[0].getNumberOfLayers()-1)];
		l[0] = pic[0].getLayer(pic[0].getNumberOfLayers()-1);
		for(int i=0; i<pic[0].getNumberOfLayers()-1; i++) {
			for(int j=0; j<3; j++) 
				l[3*i+j+1] = pic[j].getLayer(i);				
		}
		Picture zerlegung = new Picture(pic[0], l);
		return haar.getRedundantSynthesis(zerlegung);
	}
}
