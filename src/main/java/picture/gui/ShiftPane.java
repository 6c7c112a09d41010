/*
 * Lets the user choose a cyclic shift of a picture with a horizontal and a vertical slider, each
 * spanning half the picture size either way. A scaled preview copy is shifted live by the shared
 * listener, which converts slider values to preview pixels. The checkbox toggles snapping to
 * eighths of the size. After the dialog closes, getResultingPicture applies the chosen offsets to
 * the full picture.
 */
package picture.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import picture.Picture;

/**
 * Zyklisches Verschieben
 */
public class ShiftPane extends DialogPane
{
	/**
	 * pic is the full picture, and prev is a copy scaled to the slider lengths for the preview.
	 */
	private Picture pic, prev;
	private JSlider horizontal, vertikal;
	private JPicture anzeige;


	public class EventListener implements ActionListener, ChangeListener
	{
		public void stateChanged(ChangeEvent ce)
		{
			if(ce.getSource()==diskret) {
				boolean b = diskret.isSelected();
				horizontal.setSnapToTicks(b);
				horizontal.setPaintTicks(b);
				vertikal.setSnapToTicks(b);
				vertikal.setPaintTicks(b);
			} else if(ce.getSource()==horizontal || ce.getSource()==vertikal) {
				// Slider values are in picture pixels and are scaled to the preview. With a
				// 400-wide picture, a 200-wide preview and a value of 100, x is 50 and the preview
				// shift is 150.
				int x = (prev.getWidth() * horizontal.getValue()) / pic.getWidth();
				int y = (prev.getHeight() * vertikal.getValue()) / pic.getHeight();
				// The vertical value is subtracted because a vertical JSlider has its larger
				// values at the top.
				anzeige.setShift(prev.getWidth()/2+x, prev.getHeight()/2-y);
			}
		}

		public void actionPerformed(ActionEvent ae)
		{
			String acom = ae.getActionCommand();
			if(acom.equals("OK")) {
				closingCode = OK;
				dispose();
			} else if(acom.equals("Abbrechen")) {
				closingCode = ABBORD;
				dispose();
			}
		}
	}
	
	private EventListener el = new EventListener();
	private JCheckBox diskret = new JCheckBox("diskret");

	public ShiftPane(Frame owner, Picture p) throws Exception
	{
		// Vorbereitungen
		super(owner, "Zyklisches Verschieben");
		// The null check comes before any use of p, since its width and height are read next.
		if(p==null) throw new Exception("Das Bild ist ung\u00fcltig.");
		int w = p.getWidth(),
		    h = p.getHeight();
		
		horizontal = new JSlider(JSlider.HORIZONTAL, -w/2, w/2, -w/2);
		vertikal   = new JSlider(JSlider.VERTICAL, -h/2, h/2, -h/2);
		pic        = p;
		// The preview size follows the sliders' preferred lengths, so the picture lines up with
		// its sliders.
		prev = p.getScaledInstance(horizontal.getPreferredSize().width,vertikal.getPreferredSize().height);
		anzeige    = new JPicture(prev);
		horizontal.addChangeListener(el);
		vertikal.addChangeListener(el);
		
		// GUI
		Container c = getContentPane();
		JPanel mainPanel            = new JPanel(new BorderLayout(0,0));
		JPanel buttons 	            = new JPanel(new GridLayout(1,0,10,10));
		Container horizontalPanel   = new JPanel(new FlowLayout(FlowLayout.LEFT));
		Container vertikalPanel	    = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton ok             = new JButton("OK");
		JButton cancel         = new JButton("Abbrechen");

		vertikalPanel.add(anzeige);
		vertikalPanel.add(vertikal);
		horizontalPanel.add(horizontal);
		mainPanel.setBorder(new EmptyBorder(10,10,10,10));
		mainPanel.add("North", vertikalPanel);
		mainPanel.add("Center", horizontalPanel);
		mainPanel.add("South", diskret);

		buttons.setBorder(new EmptyBorder(10,10,10,10));
		buttons.add(ok);
		buttons.add(cancel);

		c.add("Center", mainPanel);
		c.add("South", buttons);
		
		pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The width grows by 10 percent, so 400 becomes 440. The size is then read again for
		// centring.
		Dimension here = getSize();
		here.width *= 1.1;
		setSize(here);
		here = getSize();
		setLocation((screen.width-here.width)/2, (screen.height-here.height)/2);
		
		ok.setActionCommand("OK");
		ok.addActionListener(el);
		cancel.setActionCommand("Abbrechen");
		cancel.addActionListener(el);
		diskret.setSelected(true);
		diskret.addChangeListener(el);
		horizontal.addChangeListener(el);
		// Minor ticks fall every eighth of the size. With diskret on by default the sliders snap
		// to them, so a 400-wide picture moves in steps of 50.
		horizontal.setMinorTickSpacing(w/8);
		horizontal.setSnapToTicks(diskret.isSelected());
		horizontal.setPaintTicks(diskret.isSelected());
		vertikal.addChangeListener(el);
		vertikal.setMinorTickSpacing(h/8);
		vertikal.setSnapToTicks(diskret.isSelected());
		vertikal.setPaintTicks(diskret.isSelected());
	}

	public Picture getResultingPicture()
	{
		// Offsets are taken from the centre: a 400 by 300 picture with sliders at 50 and -30 gives
		// 150 and 120.
		return pic.getShiftedInstance(pic.getWidth()/2-horizontal.getValue(), pic.getHeight()/2+vertikal.getValue());
	}

}
