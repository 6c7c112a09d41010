/*
 * Lets the user pick the PGM options before a save: raw or ASCII data, the number of gray levels
 * and free comment lines. The gray-level text field and the bit-depth slider mirror each other
 * through one shared listener, so either can be edited. The getters are read after the dialog has
 * closed, and closingCode tells whether OK or Abbrechen ended it. No picture is produced; the
 * picture passed in is only checked for null.
 */
package picture.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Dictionary;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import picture.Picture;
import picture.PictureException;
import picture.filetype.PGMPictureProperty;

/**
 * Dialog for the PGM save options: data format, number of gray levels and comment lines. OK sets
 * closingCode OK, Abbrechen sets ABBORD.
 */
public class SavePane extends DialogPane implements PGMPictureProperty
{
	private JRadioButton raw = new JRadioButton("RAW");
	private JRadioButton ascii = new JRadioButton("ASCII");
	private JTextField grauwerte = new JTextField("256", 10);
	private JSlider bittiefe = new JSlider(JSlider.HORIZONTAL, 1, 63, 8);
	private JTextArea comment = new JTextArea(5,20);
	/**
	 * One listener serves both buttons, the text field and the slider; it is registered only at
	 * the end of the constructor, after the layout is built.
	 */
	private EventListener ev = new EventListener();
	
	private class EventListener implements ActionListener, ChangeListener
	{
		public void actionPerformed(ActionEvent ae)
		{
			String acom = ae.getActionCommand();
			if(acom.equals("OK")) {
				closingCode = OK;
				dispose();
			} else if(acom.equals("Abbrechen")) {
				closingCode = ABBORD;
				dispose();
			} else if(ae.getSource() == grauwerte) {
				try {
					// Enter in the field maps the typed count to whole bits by a base-2 logarithm
					// cut to an int: 1000 gives 9.97, so 9. The slider's change then reaches
					// stateChanged, which rewrites the field to 512. A text that is not a number
					// leaves the slider as it is.
					int x=(int)(Math.log(new Long(grauwerte.getText()).longValue()) / Math.log(2));
					if(x>0 && x<=64) bittiefe.setValue(x);
				}
				catch(Exception e){}
				return;
			}
		}
		public void stateChanged(ChangeEvent ce)
		{
			if(ce.getSource()==bittiefe) {
				// The slider value is the bit depth, so 8 yields the text 256.
				String t = ""+(long)Math.pow(2, bittiefe.getValue());
				// Values with more than 10 digits are shortened, with the digit count less one as
				// exponent: 2^40 = 1099511627776 shows as "ca. 1.0E12". setText fires no
				// ActionEvent, so this does not loop back into actionPerformed.
				if(t.length()>10) t = "ca. "+t.charAt(0)+"."+t.substring(1,2)+"E"+(t.length()-1);
				grauwerte.setText(t);
			}
		}
	}	
	
	public SavePane(Frame owner, Picture pic) throws PictureException
	{
		super(owner, "PGM-Datenformat");
		updater.kill();
		if(pic==null) throw new PictureException("Das Bild ist ung\u00fcltig.");
		Container c = getContentPane();
		Container left = new JPanel(new BorderLayout());
		JPanel right = new JPanel(new GridLayout(0,1));
		JPanel leftSouth = new JPanel(new BorderLayout());
		JPanel southPanel = new JPanel(new GridLayout(1,1));
		JPanel buttons = new JPanel(new GridLayout(1,0,5,5));
		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Abbrechen");
		c.setLayout(new BorderLayout(5,5));
		c.add("Center",left);
		c.add("South",buttons);
		left.add("South", southPanel);
		left.add("East", right);
		left.add("West", leftSouth);
		southPanel.setBorder(new TitledBorder(new EtchedBorder(), "Kommentar"));
		southPanel.add(new JScrollPane(comment));

		right.setBorder(new TitledBorder(new EtchedBorder(), "Format"));
		right.add(raw); right.add(ascii);
		leftSouth.setBorder(new TitledBorder(new EtchedBorder(), "Farbtiefe"));
		
		Container leftCenter = new JPanel(new GridLayout(0,1));
		Container grauwertePanel = new JPanel();
		grauwertePanel.add(grauwerte);
		grauwertePanel.add(new JLabel(" Graustufen"));
	
		leftCenter.add(grauwertePanel);
		leftSouth.add("Center",leftCenter);
		leftSouth.add("South",bittiefe);
		bittiefe.setMinorTickSpacing(1);
		bittiefe.setMajorTickSpacing(62);
		bittiefe.setSnapToTicks(true);
		bittiefe.setPaintLabels(true);
		bittiefe.setPaintTicks(false);
		// setPaintLabels above, with a major spacing of 62 already set, has made the standard
		// labels at 1 and 63. The table read here is therefore not null and only gains a middle
		// caption at 32.
		Dictionary d = bittiefe.getLabelTable();
		d.put(new Integer(32), new JLabel(". . . Bits/Pixel . . ."));
		bittiefe.setLabelTable(d);
		buttons.setBorder(new EmptyBorder(10,10,10,10));
		buttons.add(ok); buttons.add(cancel);
		buttons.add(new JPanel());
		pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension here = getSize();
		// The dialog is centred on the screen once pack has fixed its size.
		setLocation((screen.width-here.width)/2, (screen.height-here.height)/2);

		ok.addActionListener(ev); ok.setActionCommand("OK");
		cancel.addActionListener(ev); cancel.setActionCommand("Abbrechen");
		ButtonGroup b = new ButtonGroup();
		b.add(raw);
		// RAW is the default format, and the group keeps the two choices exclusive.
		raw.setSelected(true);
		b.add(ascii);
		bittiefe.addChangeListener(ev);
		grauwerte.addActionListener(ev);
	}

	public long getNumberOfGrayScales()
	{
		long x = 0;
		try {
			// The field may hold a shortened text such as "ca. 1.0E12", which does not parse. In
			// that case, and for any value of 1 or less, the count is taken from the slider
			// instead.
			x = new Long(grauwerte.getText()).longValue();
			if(x<=1) throw new Exception();
		}
		catch(Exception e) {  // das Textfeld ist ungültig!
			x = (long)Math.pow(2, bittiefe.getValue());
		}
		// The count is turned into the largest gray value: 256 levels give 255.
		return x-1;
	}
	
	public int getFormat()
	{
		if(raw.isSelected()) return RAW_FORMAT;
		return ASCII_FORMAT;
	}
	
	public String[] getComment()
	{
		// StringTokenizer skips empty tokens, so blank lines are dropped and an empty area gives
		// an array of length zero.
		StringTokenizer st = new StringTokenizer(comment.getText(), "\n");
		Vector<String> v = new Vector<String>();
		while(st.hasMoreTokens()) v.addElement(st.nextToken());
		String[] s = new String[v.size()];
		for(int i = 0; i<s.length; i++) s[i] = v.elementAt(i);
		return s;
	}

	/**
	 * Saving options produce no picture, so this always returns null.
	 */
	public Picture getResultingPicture() { return null; }
}
