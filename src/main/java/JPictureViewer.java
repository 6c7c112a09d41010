/*
 * Displays a Picture in an internal frame: a scroll pane holds the rendered JPicture, a top bar
 * shows a label for the kind of image and a zoom percentage, and a bottom progress bar receives
 * the picture's progress reports. One nested listener object handles all events. When the picture
 * fires a change, it re-renders the JPicture and puts it back into the viewport. A popup-trigger
 * mouse event opens the presentation's popup menu, and a menu action re-renders and repaints. Zoom
 * values are clamped before they reach the JPicture.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import picture.Picture;
import picture.ProgressHandler;
import picture.gui.GUIHelp;
import picture.gui.JPicture;

public class JPictureViewer extends JInternalFrame{
	/**
	 * A single instance is registered as change, mouse and motion listener, and it is also passed
	 * to the popup menu as its ActionListener, so menu choices come back through actionPerformed.
	 */
	private static class EventListener extends MouseAdapter implements MouseMotionListener, ActionListener, ChangeListener{
		private final JPictureViewer viewer;

		private EventListener(JPictureViewer viewer) {
			this.viewer = viewer;
		}

		public void mouseMoved(MouseEvent e){}
		/**
		 * Drags are forwarded to mouseMoved, which does nothing.
		 */
		public void mouseDragged(MouseEvent e){
			mouseMoved(e);
		}
		public void stateChanged(ChangeEvent e){
			viewer.jimg.updateImage();
			viewer.sp.setViewportView(viewer.jimg);
		}

		/**
		 * Both press and release are checked because platforms differ in which of the two reports
		 * isPopupTrigger.
		 */
		public void mousePressed(MouseEvent e) {
			mayBeShowPopup(e);
		}
		public void mouseReleased(MouseEvent e) {
			mayBeShowPopup(e);
		}
		/**
		 * Converts the click from JPicture coordinates to desktop-pane coordinates. It adds the
		 * JPicture's location and insets, then the frame's location and insets, plus a fixed 20
		 * pixels downward.
		 */
		private void mayBeShowPopup(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			if(e.isPopupTrigger()){
				Point p1 = viewer.jimg.getLocation();
				Insets ins1 = viewer.jimg.getInsets();
				x += ins1.left+p1.x;
				y += ins1.top+p1.y;
				// getLocation(p1) writes the frame's location into p1 and returns it, so p1 no
				// longer holds the JPicture's location; that value has already been added.
				Point p = viewer.getLocation(p1);
				Insets ins = viewer.getInsets();
				x += ins.left+p.x;
				y += ins.top+p.y + 20;
				viewer.img.getPresentation().getJPopupMenu(this).show(viewer.getDesktopPane(), x,y);
			}
		}

		public void actionPerformed(ActionEvent ev) {
			viewer.jimg.updateImage();
			viewer.jimg.repaint();
		}
	}

// #############################################################################################################################

	private Picture img;
	private JPicture jimg;
	private JProgressBar pgb = new JProgressBar();
	private EventListener ev = new EventListener(this);
	private JScrollPane sp;
	public JLabel text = new JLabel("Reelles Bild");
	private JLabel zoom = new JLabel("   100%", SwingConstants.RIGHT);

// #############################################################################################################################

	private JPictureViewer(){}

	public JPictureViewer(Picture img){
		this("",img);
	}

	public JPictureViewer(String title, Picture img){
		// The flags make the frame resizable, closable, maximizable and iconifiable.
		super(title, true, true, true, true);
		this.img = img;
		jimg = new JPicture(img);
		jimg.setToolTipText("asdf");

		sp = new JScrollPane(jimg, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		Container ls = new JPanel(new BorderLayout());
		// The single-layer check comes first, so a one-layer picture is always labelled grayscale.
		// A picture matching none of the cases keeps the initial label text.
		if(img.getNumberOfLayers() == 1)
			text.setText("Graustufenbild");
		else if(img.isComplex())
			text.setText("komplexes Bild");
		else if(img.isColored())
			text.setText("Farbbild");

		setFrameIcon(new ImageIcon(GUIHelp.getImageURL("symbol")));
		text.setBackground(Color.lightGray);
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		setBackground(Color.lightGray);
		ls.add("Center", text);
		ls.add("East", zoom);
		c.add("Center", sp);
		c.add("South", pgb);
		c.add("North", ls);

		// Progress reported by the picture goes to pgb. The change listener is what keeps the view
		// in sync with the picture.
		this.img.setProgressHandler(new ProgressHandler(pgb));
		this.img.addChangeListener(ev);
		jimg.addMouseListener(ev);
		jimg.addMouseMotionListener(ev);
		pack();
		show();
	}

	public double getZoomFactor(){
		return jimg.getZoomFactor();
	}
	/**
	 * The sign is dropped and the factor is clamped to 0.5..4. The label shows the squared factor
	 * as a percentage, e.g. z=1.5 gives round(100*2.25)=225%, and z=-0.2 becomes 0.5 and shows
	 * 25%.
	 */
	public void setZoomFactor(final double z){
		double z2 = Math.abs(z);
		if(z2 < 0.5) z2 = 0.5;
		if(z2 > 4) z2 = 4;
		zoom.setText(""+Math.round(100*z2*z2)+"%");
		jimg.setZoomFactor(z2);
	}

	public Picture getPicture(){
		return img;
	}
}
