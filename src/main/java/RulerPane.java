/*
 * Wraps whatever is added to it in a horizontal ruler along the top and a vertical ruler down the
 * left. The add overloads send content to an inner center panel, so the rulers keep their places
 * in the outer BorderLayout. showRulers and hideRulers put the two rulers back or take them out,
 * then re-lay out the panel. Each ruler draws minor ticks every 10 pixels and labelled major ticks
 * every 50, shifted by an offset that the user changes by dragging and resets with a double-click.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

public class RulerPane extends JPanel {

	// Helper class
	private static class Ruler extends JComponent implements MouseMotionListener, MouseListener{
		public static final int HORIZONTAL = 0;
		public static final int VERTICAL = 1;

		/**
		 * The logical coordinate under the pointer at press time, that is delta plus the pixel
		 * position.
		 */
		private int startPoint;

		private int orientation = HORIZONTAL;
		/**
		 * The logical value shown at pixel 0. Dragging changes it and a double-click sets it back
		 * to 0.
		 */
		private int delta = 0;
		private FontMetrics fm;
		public Ruler(){
			this(HORIZONTAL);
		}
		public Ruler (int o) {
			orientation = o;
			setBackground(Color.white);
			setDoubleBuffered(true);
			setFont(new Font("SansSerif", Font.PLAIN, 10));
			setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			this.addMouseListener(this);
			this.addMouseMotionListener(this);
		}
		public Dimension getPreferredSize() {
			return new Dimension(18, 18);
		}
		public void paintComponent(Graphics g){
			Dimension d = getSize();
			g.setColor(Color.white);
			g.fillRect(0,0,d.width, d.height);
			g.setColor(Color.black);
			// Metrics are captured once, from the unrotated font, before the vertical ruler
			// switches to a font rotated by -90 degrees. stringWidth therefore measures the text's
			// length along the ruler.
			if(fm == null){
				fm = g.getFontMetrics();
				if(orientation == VERTICAL)
					setFont(getFont().deriveFont(Font.PLAIN, AffineTransform.getRotateInstance(-Math.PI/2)));
			}

			//Draw Ticks
			int i;
			switch (orientation) {
				case HORIZONTAL:
					// Starting at -delta%10 makes i+delta a multiple of 10, even for negative
					// delta: delta=23 starts at -3 (value 20), and delta=-7 starts at 7 (value 0).
					// Multiples of 50 are skipped because the next loop draws them.
					for (i = -delta%10; i < d.width; i += 10) {
						if((i+delta)%50==0)
							continue;
						g.drawLine (i, d.height, i, d.height - 5);
					}
					// Major ticks are centred on their label value i+delta. A line runs from the
					// top edge down to just above the text.
					for (i = -delta%50; i < d.width; i += 50) {
						g.drawLine (i, d.height, i, d.height - 3);
						g.drawString(""+(i+delta),i-fm.stringWidth((""+(i+delta)))/2, d.height - 5);
						g.drawLine (i, 0, i, d.height-5-fm.getAscent());
					}
					break;
				case VERTICAL:
					for (i = -delta%10; i < d.height; i += 10) {
						if((i+delta)%50==0)
							continue;
						g.drawLine (d.width, i, d.width - 5, i);
					}
					for (i = -delta%50; i < d.height; i += 50) {
						g.drawLine (d.width, i, d.width - 3, i);
						// Rotated text runs upward from its start point, so starting half a string
						// width below i centres the label on the tick.
						g.drawString(""+(i+delta),d.width - 5, i+fm.stringWidth((""+(i+delta)))/2);
						g.drawLine (0, i, d.width-5-fm.getAscent(), i);
					}
					break;
			}
		}

		public void mousePressed (MouseEvent me) {
			// The drag sets delta so that the value under the pointer at press stays under it. For
			// example, a press at x=100 with delta 0 gives startPoint 100; dragging to x=60 gives
			// delta 40, and pixel 60 then shows 100.
			startPoint = delta+(orientation == HORIZONTAL ? me.getX() : me.getY());;
		}
		public void mouseDragged (MouseEvent me) {
			delta = startPoint - (orientation == HORIZONTAL ? me.getX() : me.getY());;
			repaint();
		}
		public void mouseClicked(MouseEvent e){
			if(e.getClickCount() == 2){
				delta = 0;
				repaint();
			}
		}

		public void mouseMoved(MouseEvent me){}
		public void mouseReleased(MouseEvent e){}
		public void mouseEntered(MouseEvent e){}
		public void mouseExited(MouseEvent e){}
	}

// #############################################################################################################################

	private JPanel center = new JPanel(new BorderLayout());
	/**
	 * A 1x1 grid stretches the top ruler across the full width.
	 */
	private JPanel northPanel = new JPanel(new GridLayout(1,1,0,0));
	private Ruler north = new Ruler(Ruler.HORIZONTAL);
	private Ruler west = new Ruler(Ruler.VERTICAL);

// #############################################################################################################################

	public RulerPane() {
		// super.add is used because this class's add overloads redirect everything into center.
		super.setLayout(new BorderLayout());
		super.add("North", northPanel);
		super.add("West", west);
		super.add("Center", center);
		northPanel.add(north);
		// The 19-pixel left inset pushes the top ruler past the vertical ruler's 18-pixel
		// preferred width.
		northPanel.setBorder(new EmptyBorder(0, 19, 0, 0));
	}

	/**
	 * Each add overload forwards to the center panel, so callers place content between the rulers.
	 */
	public Component add(Component comp){
		return center.add(comp);
	}
	public Component add(Component comp, int index){
		return center.add(comp, index);
	}
	public Component add(String name, Component comp){
		return center.add(name, comp);
	}
	public void add(Component comp, Object constraints){
		center.add(comp, constraints);
	}
	public void add(Component comp, Object contraints, int index){
		center.add(comp, contraints, index);
	}

	public void showRulers(){
		// BorderLayout replaces whatever is in a region, so calling this while the rulers are
		// already shown just reinserts them.
		super.add("North", northPanel);
		super.add("West", west);
		revalidate();
		repaint();
	}
	public void hideRulers(){
		// remove is not overridden, so it acts on the outer panel where the rulers live.
		remove(northPanel);
		remove(west);
		revalidate();
		repaint();
	}

	/**
	 * Demo that shows an empty RulerPane in a 500x500 frame.
	 */
	public static void main(String[] args){
		JFrame jf = new JFrame("asdfasdf");
		jf.getContentPane().add(new RulerPane());
		jf.setSize(500,500);
		jf.setVisible(true);
	}

}
