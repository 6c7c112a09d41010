/*
 * Presents single-layer pictures as pure black and white. The nested presentation is itself the
 * ColorModel of the image it produces: pixel value 1 maps to white, every other value to black,
 * and all pixels are opaque. getImage thresholds the layer at the midpoint between its minimum and
 * maximum. It builds the image once and returns the cached copy on later calls.
 */
package picture;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.image.ColorModel;

import javax.swing.JPopupMenu;

public class BlackWhitePresentation implements PresentationType{
	private static final class MyPresentation extends ColorModel implements Presentation{
		private final Picture p;
		private Image img = null;
		private final BlackWhitePresentation owner;
		public MyPresentation(BlackWhitePresentation owner, Picture p){
			// 31 is the pixel bit count handed to ColorModel.
			super(31);
			this.owner = owner;
			this.p = p;
		}
		public int getRed(int p){
			return p == 1 ? 255 : 0;
		}
		public int getGreen(int p){
			return p == 1 ? 255 : 0;
		}
		public int getBlue(int p){
			return p == 1 ? 255 : 0;
		}
		public int getAlpha(int p){
			return 0xff;
		}


		/**
		 * After the first successful call, the same Image is returned without reading the picture
		 * again.
		 */
		public Image getImage() throws PictureException{
			if(img != null)
				return img;
			if(p.getNumberOfLayers() != 1)
				throw new PictureException("Ungültigs Bild");
			Layer l = p.getLayer(0);
			// The threshold is strict: with minimum 0 and maximum 255, cmp is 127.5, so 128
			// becomes white and 127 becomes black.
			double cmp = (l.getMaximum() + l.getMinimum())/2.0;
			int w = p.getWidth();
			int h = p.getHeight();
			int []data = new int[w*h];
			for(int x=0;x<w;x++)
				for(int y=0;y<h;y++)
					data[y*w+x] = (l.getValue(x,y) > cmp) ? 1 : 0;
			java.awt.image.MemoryImageSource mis = new java.awt.image.MemoryImageSource(w,h,this,data,0,w);
			img = Toolkit.getDefaultToolkit().createImage(mis);
			return img;
		}
		public JPopupMenu getJPopupMenu(ActionListener a){
			return PresentationFactory.getJPopupMenu(p,a);
		}
		public PresentationType getPresentationType(){
			return owner;
		}
		/**
		 * An incompatible picture gets the factory's default presentation instead of an exception.
		 */
		public Presentation getCopy(Picture p) {
			if(!owner.isCompatible(p))
				return PresentationFactory.createDefaultPresentation(p);
			return new MyPresentation(owner, p);
		}
		public String toString(){
			// No settings follow the "$", since this presentation has none.
			return owner.getName()+"$";
		}
	}


	public boolean isCompatible(Picture p){
		return p.getNumberOfLayers() == 1;
	}
	public String getName(){
		return "Schwarz/Weiß-Darstellung";
	}
	public Presentation createPresentation(Picture p) throws PictureException{
		if(!isCompatible(p))
			throw new PictureException("Das Bild hat zu viele Ebenen");
		return new MyPresentation(this, p);
	}
	public Presentation createPresentation(Picture p, String s) throws PictureException{
		return createPresentation(p);
	}
}
