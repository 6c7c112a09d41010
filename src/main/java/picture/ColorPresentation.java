/*
 * Presents three-layer pictures in colour, with layers 0, 1 and 2 as red, green and blue. The
 * nested presentation is its own ColorModel and decodes packed 0xRRGGBB values. getImage rescales
 * all three layers with one shared minimum and scale onto 0..255 and packs only the channels whose
 * checkbox is selected. The checkbox states can be set from a three-character settings string, are
 * carried over by getCopy, appear in the popup menu, and are written back by toString in the same
 * 1/0 form.
 */
package picture;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.image.ColorModel;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

public class ColorPresentation implements PresentationType{
	private static final class MyPresentation extends ColorModel implements Presentation{
		private final Picture p;
		private final JCheckBoxMenuItem showRed = new JCheckBoxMenuItem("Rotanteil", true);
		private final JCheckBoxMenuItem showGreen = new JCheckBoxMenuItem("Grünanteil", true);
		private final JCheckBoxMenuItem showBlue = new JCheckBoxMenuItem("Blauanteil", true);
		private final ColorPresentation owner;
		public MyPresentation(ColorPresentation owner, Picture p){
			super(31);
			this.owner = owner;
			this.p = p;

		}

		/**
		 * Any of the first three characters that is '0' switches its channel off; any other
		 * character leaves it on. For example, "101" hides green. A string shorter than 3
		 * characters throws IllegalArgumentException.
		 */
		public MyPresentation(ColorPresentation owner, Picture p, String s) throws IllegalArgumentException{
			this(owner, p);
			if(s.length() < 3)
				throw new IllegalArgumentException();
			if(s.charAt(0) == '0')
				showRed.setSelected(false);
			if(s.charAt(1) == '0')
				showGreen.setSelected(false);
			if(s.charAt(2) == '0')
				showBlue.setSelected(false);
		}
		public int getRed(int p){
			return (p>>16)&0xff;
		}
		public int getGreen(int p){
			return (p>>8)&0xff;
		}
		public int getBlue(int p){
			return (p>>0)&0xff;
		}
		public int getAlpha(int p){
			return 0xff;
		}


		/**
		 * The image is rebuilt on every call, so checkbox changes show up on the next render.
		 */
		public Image getImage() throws PictureException{
			if(p.getNumberOfLayers() != 3)
				throw new PictureException("Es handelt sich nicht um ein Farbbild");
			Layer lr = p.getLayer(0);
			Layer lg = p.getLayer(1);
			Layer lb = p.getLayer(2);
			double min = Math.min(lr.getMinimum(), Math.min(lg.getMinimum(), lb.getMinimum()));
			// One minimum and scale are shared by all channels, which keeps their relative
			// brightness. For example, with min 0 and max 510 the factor is 0.5, so a value of 300
			// becomes 150.
			double max = 255.0/(Math.max(lr.getMaximum(), Math.max(lg.getMaximum(), lb.getMaximum()))-min);
			int w = p.getWidth();
			int h = p.getHeight();
			int []data = new int[w*h];
			for(int x=0;x<w;x++)
				for(int y=0;y<h;y++){
					if(showRed.isSelected())
						data[y*w+x] += ((int)(max*(lr.getValue(x,y) - min))&0xff) << 16;
					if(showGreen.isSelected())
						data[y*w+x] += ((int)(max*(lg.getValue(x,y) - min))&0xff) << 8;
					if(showBlue.isSelected())
						data[y*w+x] += ((int)(max*(lb.getValue(x,y) - min))&0xff) << 0;
				}
			java.awt.image.MemoryImageSource mis = new java.awt.image.MemoryImageSource(w,h,this,data,0,w);
			return Toolkit.getDefaultToolkit().createImage(mis);
		}
		/**
		 * The popup menu is the factory's common menu, then a separator, then the three channel
		 * checkboxes wired to a.
		 */
		public JPopupMenu getJPopupMenu(ActionListener a){
			JPopupMenu jp = PresentationFactory.getJPopupMenu(p,a);
			jp.addSeparator();
			PresentationFactory.addMenuItem(jp, showRed, a);
			PresentationFactory.addMenuItem(jp, showGreen, a);
			PresentationFactory.addMenuItem(jp, showBlue, a);
			return jp;
		}
		public PresentationType getPresentationType(){
			return owner;
		}
		/**
		 * The copy keeps the current channel selections; an incompatible picture falls back to the
		 * default presentation.
		 */
		public Presentation getCopy(Picture p) {
			if(!owner.isCompatible(p))
				return PresentationFactory.createDefaultPresentation(p);
			MyPresentation pres = new MyPresentation(owner, p);
			pres.showRed.setSelected(showRed.isSelected());
			pres.showGreen.setSelected(showGreen.isSelected());
			pres.showBlue.setSelected(showBlue.isSelected());
			return pres;
		}
		public String toString(){
			// With blue off this yields name+"$110", the same format the settings constructor
			// reads.
			return owner.getName()+"$"+(showRed.isSelected()?"1":"0")+(showGreen.isSelected()?"1":"0")+(showBlue.isSelected()?"1":"0");
		}
	}


	public boolean isCompatible(Picture p){
		return p.getNumberOfLayers() == 3;
	}
	public String getName(){
		return "Farb-Darstellung";
	}
	public Presentation createPresentation(Picture p) throws PictureException{
		if(!isCompatible(p))
			throw new PictureException("Das Bild kann nicht als Farbbild dargestellt werden");
		return new MyPresentation(this, p);
	}
	/**
	 * Compatibility is checked before the settings string is parsed.
	 */
	public Presentation createPresentation(Picture p, String s) throws PictureException, IllegalArgumentException{
 		if(!isCompatible(p))
			throw new PictureException("Das Bild kann nicht als Farbbild dargestellt werden");
		return new MyPresentation(this, p,s);
	}
}
