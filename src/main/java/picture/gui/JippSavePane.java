/*
 * Builds a save-options dialog for the JIPP format and answers the `JippPictureProperty` queries
 * by reading its widgets' current state. An inner chooser edits the ordered chain of coding
 * streams, and `getCodingStreams` maps that chain to class names in reverse order. One shared
 * listener handles the OK/Abbrechen buttons, which set `closingCode` and dispose the dialog. The
 * same listener keeps the bit-depth slider and the gray-count field in step, and keeps iterations
 * without details no higher than total wavelet iterations. The wavelet widgets are enabled only
 * when the picture is square with a power-of-two side.
 */
package picture.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import picture.DefaultTransformation;
import picture.Picture;
import picture.filetype.JPFPictureType;
import picture.filetype.JippPictureProperty;

/**
 * Dialogbox fuer das Setzen von Parametern fuer das Speicherformat in Jipp
 */



public class JippSavePane extends DialogPane implements JippPictureProperty {
	/**
	 * Two lists: the left one shows the live chain in `aktuell`, and the right one offers every
	 * entry of `data`; the "hin" and "her" buttons copy an entry into the chain or remove one.
	 */
	private static final class CodingChooser extends JPanel implements ActionListener {
		private JList streams = new JList(), streams0 = new JList();
		Vector aktuell = new Vector();
		
		String[] data = new String[] {"Burrows-Wheeler", "Move-To-Front", "RLE", "Huffman",
			"Arithmetisch", "LZ77/Huffman", "Differenz"};
		
		public CodingChooser() {
			super(new BorderLayout(10,10));
			
			JPanel b = new JPanel(new GridLayout(2,1,0,10));
			b.add(getButton("hin"));
			b.add(getButton("her"));
			b.setBorder(new EmptyBorder(10,0,10,0));
			
			add("West", getList(streams));
			add("Center", b);
			add("East", getList(streams0));
			
			streams0.setListData(data);
			streams0.setSelectedIndex(0);
			streams0.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			// `setListData(Vector)` wraps `aktuell` itself, so the elements added below still
			// appear. Because the vector is empty here, `setSelectedIndex(0)` selects nothing.
			streams.setListData(aktuell);
			streams.setSelectedIndex(0);
			streams.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			// Default chain, top to bottom: RLE, Burrows-Wheeler, Move-To-Front, RLE,
			// Arithmetisch.
			aktuell.addElement(data[2]);
			aktuell.addElement(data[0]);
			aktuell.addElement(data[1]);
			aktuell.addElement(data[2]);
			aktuell.addElement(data[4]);
		}
		
		/**
		 * Keeps the layout's width but fixes the height at 100 pixels, so the lists scroll instead
		 * of growing.
		 */
		public Dimension getPreferredSize() {
			return new Dimension(super.getPreferredSize().width,100);
		}
		
		private JScrollPane getList(JList l) {
			JScrollPane scrollPane = new JScrollPane(l, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
													ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setBorder(new BevelBorder(BevelBorder.LOWERED));
			// The prototype gives every cell the fixed size of this, the longest name, instead of
			// measuring each entry.
			l.setPrototypeCellValue("Burrows-Wheeler");
			return scrollPane;
		}
		
		private JButton getButton(String command) {
			// The icon is looked up under the command plus "Pfeil", e.g. "hinPfeil".
			JButton j = new JButton(
				new ImageIcon(Toolkit.getDefaultToolkit().getImage(GUIHelp.getImageURL(command+"Pfeil"))));
			j.setActionCommand(command);
			j.addActionListener(this);
			j.setMargin(new Insets(0,10,0,10));
			return j;
		}
		
		public void actionPerformed(ActionEvent e) {
			String objekt = e.getActionCommand();
			if (objekt.equals("hin")) {
				String dings = (String)streams0.getSelectedValue();
				if (dings != null) {
					// Inserts after the selected chain entry. With no selection the index is -1,
					// so insertion goes to position 0. Example: 5 entries with index 2 selected
					// puts the new entry at 3 and selects it.
					int stelle = Math.min(aktuell.size()-1, streams.getSelectedIndex());
					aktuell.insertElementAt(dings, stelle+1);
					// Changing the vector fires no list events, so the data is set again to make
					// the list repaint with the new contents.
					streams.setListData(aktuell);
					streams.setSelectedIndex(stelle+1);
				}
			}
			else if (objekt.equals("her")) {
				try {
					// With no selection the index is -1, so `removeElementAt` throws, the catch
					// ignores it, and the chain stays as it was. After removing entry 0, the
					// selection stays on 0.
					int stelle = streams.getSelectedIndex();
					aktuell.removeElementAt(stelle);
					streams.setListData(aktuell);
					streams.setSelectedIndex(Math.max(0, stelle-1));
				}
				catch (Exception ex) { }
			}
			repaint();
		}
	}
	
	private class EventListener implements ActionListener, ChangeListener {
		public void actionPerformed(ActionEvent e) {
			String objekt = e.getActionCommand();
			// main repeats the dialog only while it is OK.
			if (objekt.equals("OK")) {
				closingCode = OK;
				dispose();
			}
			else if (objekt.equals("Abbrechen")) {
				closingCode = ABBORD;
				dispose();
			}
			else if (e.getSource() == grauwerte) {
				try {
					long gr = new Long(grauwerte.getText()).longValue();
					int bits = (int)(Math.log(gr)/Math.log(2));
					if (bits>0 && bits<=64)
						bittiefe.setValue(bits);
				}
				catch(Exception ex) { }
			}
			else if (e.getSource() == digitisieren) {
				// A checked "doubles speichern" means no digitization (see `digitize`), so both
				// depth controls are disabled.
				bittiefe.setEnabled(!digitisieren.isSelected());
				grauwerte.setEnabled(!digitisieren.isSelected());
			}
		}
		private boolean b = false;
		public void stateChanged(ChangeEvent e) {
			Object obj = e.getSource();
			if (obj == bittiefe) {
				// Writes 2^bits into the field, shortening results of more than 10 digits. For
				// example, 40 bits gives 1099511627776, shown as "ca. 1.0E12", and 33 bits
				// (8589934592) is shown in full.
				String s = ""+(long)(Math.pow(2, bittiefe.getValue()));
				if (s.length()>10)
					s = "ca. " + s.charAt(0) + "." + s.substring(1,2) + "E" + (s.length()-1);
				grauwerte.setText(s);
            }
			else if (iterationenOhneDetails.getValue() > wavelet.getValue()) {
				if (obj == iterationenOhneDetails)
					wavelet.setValue(iterationenOhneDetails.getValue());
				else if (obj == wavelet)
					iterationenOhneDetails.setValue(wavelet.getValue());
			}
		}
	}
	private JCheckBox md5 = new JCheckBox("MD5-Checksumme speichern", true),
								details = new JCheckBox("Details anheben", true),
								header = new JCheckBox("Header komprimieren", false),
								digitisieren = new JCheckBox("doubles speichern", false);
	/**
	 * `wavelet` and `iterationenOhneDetails` start with the default slider range and get their
	 * real range in the constructor. `bittiefe` starts at 8 bits, matching the "256" in
	 * `grauwerte`.
	 */
	private JSlider wavelet = new JSlider(JSlider.HORIZONTAL),
									iterationenOhneDetails = new JSlider(JSlider.HORIZONTAL),
									bittiefe = new JSlider(JSlider.HORIZONTAL, 1, 63, 8);
	private JTextField grauwerte = new JTextField("256", 10);
	private CodingChooser coding = new CodingChooser();
	private JTextArea kommentar = new JTextArea(5, 15);
	private JButton ok = new JButton("OK"), abbruch = new JButton("Abbrechen");
	private JippSavePane.EventListener ev = new JippSavePane.EventListener();
	
	/**
	 * Konstruiert den Dialog fuer die Speicheroptionen des JIPP-Formats.
	 * Die Waveletoptionen sind nur fuer quadratische Bilder aktiv, deren
	 * Seitenlaenge eine Zweierpotenz ist.
	 */
	public JippSavePane(JFrame f, Picture p) {
		super(f, "JIPP-Dateiformat");
		JPanel o = new JPanel(new BorderLayout(0,0));
		getContentPane().add(o);
		JPanel o0 = new JPanel(new BorderLayout(0,0)),
				o1 = new JPanel(new BorderLayout(0,0)),
				o2 = new JPanel(new BorderLayout(0,0)),
				o3 = new JPanel(new BorderLayout(0,0));
		JPanel o5 = new JPanel(new GridLayout(1,1,0,0)),
						o51 = new JPanel(new GridLayout(1,1,0,0));
		JPanel o2b1 = new JPanel(new GridLayout(0,1)),
						o2b1a = new JPanel(new BorderLayout(0,0));
		JPanel o222b1 = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0)),
						o23b1 = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
		JPanel o22tmp = new JPanel(new GridLayout(0,1,0,0));
		JPanel o233b1 = new JPanel(new GridLayout(1,0,10,10));
		o.add("North", o0);
		o.add("Center", o1);
		o.add("South", o233b1);
		o0.add("West", o2);
		o0.add("Center", o3);
		o1.add("West", o5);
		o1.add("Center", o51);
		o2.add("North", o2b1);
		o2.add("South", o2b1a);
		o2b1.setBorder(new EmptyBorder(5,5,5,5));
		o2b1.add(header);
		o2b1.add(md5);
		o222b1.add(grauwerte);
		o222b1.add(new JLabel(" Grauwerte"));
		o23b1.add(bittiefe);
		o2b1a.setBorder(createBorder("Digitisierung"));
		o2b1a.add("North", digitisieren);
		o2b1a.add("Center", o222b1);
		o2b1a.add("South", o23b1);
		JPanel o31 = new JPanel(new BorderLayout(0,0));
		o31.add("North", new JLabel("Anzahl der Zerlegungsiterationen"));
		o31.add("South", wavelet);
		JPanel o33 = new JPanel(new BorderLayout(0,0));
		o33.add("North", new JLabel("Iterationen ohne Detailspeicherung"));
		o33.add("South", iterationenOhneDetails);
		o3.setBorder(createBorder("Waveletoptionen"));
		o3.add("North", details);
		o3.add("Center", o31);
		o3.add("South", o33);
    
		o5.setBorder(createBorder("Codierungsverfahren"));
		o5.add(coding);
		JScrollPane scrollKommentar = new JScrollPane(kommentar,
															JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
															JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollKommentar.setBorder(new BevelBorder(BevelBorder.LOWERED));
		o51.setBorder(createBorder("Kommentar"));
		o51.add(scrollKommentar);
		o233b1.add(ok);
		o233b1.add(abbruch);
		o233b1.add(new JPanel());
		o233b1.setBorder(new EmptyBorder(10,10,10,10));
		ok.addActionListener(ev);
		ok.setActionCommand("OK");
		abbruch.addActionListener(ev);
		abbruch.setActionCommand("Abbrechen");
		grauwerte.addActionListener(ev);
		bittiefe.addChangeListener(ev);
		// A major spacing of 62 from minimum 1 labels only 1 and 63. With labels on, the slider
		// builds that label table, so `getLabelTable` returns a table that the middle caption can
		// be added to.
		prepareSlider(bittiefe, 1, 62);
		bittiefe.setPaintTicks(false);
		Dictionary rr = bittiefe.getLabelTable();
		rr.put(new Integer(32), new JLabel(". . . Bits/Pixel . . ."));
		bittiefe.setLabelTable(rr);
		digitisieren.addActionListener(ev);
    
		int anzahlIterationen = 1,
												breite = p.getWidth();
		// The wavelet options need a square picture with a power-of-two side. For example, 512×512
		// allows log2(512) = 9 iterations. Otherwise the controls are disabled and keep a nominal
		// maximum of 1.
		if (breite!=p.getHeight() || !DefaultTransformation.isPowerOfTwo(breite)) {
			wavelet.setEnabled(false);
			iterationenOhneDetails.setEnabled(false);
			details.setEnabled(false);
		}
		else
			anzahlIterationen = (int)(Math.log(breite)/Math.log(2));
		// The value is set to 0 before the maximum is lowered, so the sliders start at "no wavelet
		// compression" instead of at the default value clamped to the new maximum. The listeners
		// are added only after setup, so these changes do not run the coupling logic.
		iterationenOhneDetails.setMinimum(0);
		iterationenOhneDetails.setValue(0);
		iterationenOhneDetails.setMaximum(anzahlIterationen);
		prepareSlider(iterationenOhneDetails, 1, 2);
		iterationenOhneDetails.addChangeListener(ev);
		wavelet.setMinimum(0);
		wavelet.setValue(0);
		wavelet.setMaximum(anzahlIterationen);
		prepareSlider(wavelet, 1, 2);
		wavelet.addChangeListener(ev);
		
		prepareWindow();
	}
	private Border createBorder(String title) {
		return new TitledBorder(BorderFactory.createEtchedBorder(), title);
	}
	private void prepareSlider(JSlider j, int a, int b) {
		j.setMinorTickSpacing(a);
		j.setMajorTickSpacing(b);
		j.setSnapToTicks(true);
		j.setPaintTicks(true);
		j.setPaintLabels(true);
	}
	/**
	 * Gibt an, ob Waveletkompression angewendet wird
	 */
	public boolean waveletCompression() {
		// Zero total iterations means no wavelet compression.
		return wavelet.getValue() > 0;
	}
	/**
	 * Soll eine Detailskalierung bei der Waveletkompression angehoben werden?
	 */
	public boolean waveletDetailsScaling() {
		return details.isSelected();
	}
	/**
	 * Gibt die Anzahl der Wavelettiefen zurueck
	 */
	public int getTotalNumberOfIterationsInWaveletAnalysis() {
		return wavelet.getValue();
	}
	/**
	 * Gibt die Anzahl der Wavelettiefen zurueck, die ohne Details gespeichert werden sollen
	 */
	public int getNumberOfIterationsWithoutDetailsInWaveletAnalysis() {
		return iterationenOhneDetails.getValue();
	}
	/**
	 * Liefert eine Enumeration mit Klassennamen der gewuenschten Stromprozessoren
	 */
	public Enumeration getCodingStreams() {
		// Each display name becomes "picture.io." plus a class name. Inserting at index 0 reverses
		// the chain, so the default chain yields `Arith`, `RLE`, `MTF`, `BWT`, `RLE`. An unknown
		// name is reported on `System.err` and contributes the bare prefix.
		Enumeration e = coding.aktuell.elements();
		Vector klassennamen = new Vector();
		while (e.hasMoreElements()) {
			String dings = (String)e.nextElement();
			String t = "picture.io.";
			if (dings.equals("Burrows-Wheeler"))
				t += "BWT";
			else if (dings.equals("Move-To-Front"))
				t += "MTF";
			else if (dings.equals("RLE"))
				t += "RLE";
			else if (dings.equals("Arithmetisch"))
				t += "Arith";
			else if (dings.equals("Huffman"))
				t += "DefaultStreams$Huffman";
			else if (dings.equals("LZ77/Huffman"))
				t += "DefaultStreams$Deflate";
			else if (dings.equals("Differenz"))
				t += "Diff";
			else
				System.err.println("Unknown Stream: "+dings);
			klassennamen.insertElementAt(t, 0);
		}
		return klassennamen.elements();
	}
	/**
	 * Gibt den Kommentar zurueck, der in der Datei gespeichert werden soll
	 */
	public String[] getComment() {
		// `StringTokenizer` never returns empty tokens, so blank lines are dropped, and an empty
		// comment gives an empty array.
		StringTokenizer st = new StringTokenizer(kommentar.getText(), "\n");
		Vector v = new Vector();
		while (st.hasMoreElements())
			v.addElement(st.nextElement());
		String[] o = new String[v.size()];
		for (int i=0; i<v.size(); i++)
			o[i] = (String)v.elementAt(i);
		return o;
	}
	/**
	 * Gibt zurueck, ob eine Checksumme in dem JIPP-Objekt gespeichert werden soll
	 * 
	 * @return Den Namen der Checksumme
	 */
	public String getChecksum() {
		return md5.isSelected() ? "MD5" : null;
	}
	/**
	 * Gibt an, ob der Header der Datei komprimiert werden soll
	 */
	public boolean compressHeader() {
		return header.isSelected();
	}
	/**
	 * Gibt an, ob das Bild digitisiert werden soll, also nicht als doubles
	 * gespeichert wird
	 */
	public boolean digitize() {
		// Inverted: digitization applies when "doubles speichern" is unchecked.
		return !digitisieren.isSelected();
	}
	/**
	 * Gibt die Anzahl der Grauwerte minus eins zurueck. Ist der eingegebene Wert
	 * ungueltig, wird sie ueber die Bittiefe errechnet
	 */
	public long getNumberOfGrayScales() {
		long o = 0;
		try {
			// Uses the typed text even when Enter was never pressed, e.g. "300" gives 299. Text of
			// 1 or below, non-numbers and the shortened "ca. …" form fall back to 2^bits, giving
			// 255 at 8 bits.
			o = new Long(grauwerte.getText()).longValue();
			if (o<=1)
				throw new Exception();
		}
		catch (Exception e) {
			o = (long)Math.pow(2, bittiefe.getValue());
		}
		return (o-1);
	}
	/**
	 * Testroutine
	 */
	public static void main(String[] args) {
		JFrame j = new JFrame();
		// A Picture takes the first registered picture type, so one must be registered.
		JPFPictureType.init();
		JippSavePane s = new JippSavePane(j, new Picture());
		// The same dialog object is shown each round, so its settings carry over between rounds.
		do {
			s.show();
			Enumeration e = s.getCodingStreams();
			while (e.hasMoreElements())
				System.out.println((String)e.nextElement());
			System.out.println();
		} while(s.getClosingCode() == OK);
		System.exit(0);
	}
}
