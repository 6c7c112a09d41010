/*
 * Shows the first layer of any picture as a greyscale image, scaling its values linearly from the
 * layer minimum to maximum onto 0..255. The inner presentation acts as its own ColorModel, giving
 * red, green and blue equal to the pixel value with full alpha. The image is built on the first
 * getImage call and kept, and a copy for another picture starts with no image. The text form is
 * the name followed by "$", and the string passed to createPresentation is not read.
 */
package picture;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

import javax.swing.JPopupMenu;

/**
 *  Klasse für die Standard-Darstellung. Hier wird nur die erste Bildebene dargestellt.
 */
public class DefaultPresentation implements picture.PresentationType {
  // die Präsentation
  private static final class MyPresentation extends ColorModel
  implements Presentation {
    private final Picture p;
    private Image img;
    private final DefaultPresentation owner;

    public MyPresentation(DefaultPresentation owner, Picture p) {
      super(31);
      this.owner=owner;
      img=null;
      this.p=p;
    }

    public JPopupMenu getJPopupMenu(ActionListener al) {
      return PresentationFactory.getJPopupMenu(p,al);
    }

    public int getRed(int pixel) {
      return pixel;
    }
    
    public int getBlue(int pixel) {
      return pixel;
    }
    
    public int getGreen(int pixel) {
      return pixel;
    }
    
    public int getAlpha(int pixel) {
      return 255;
    }

    public Image getImage() {
      // Nothing in this class clears img, so later calls return the image of the layer data as it
      // was at the first call.
      if (img != null) return img;
      Layer l=p.getLayer(0);
      
      int w=l.getWidth(),h=l.getHeight();
      double min=l.getMinimum(), fact=255./(l.getMaximum()-min);
      int[] pixels=new int[w*h];
      
      for (int i=0;i<w;i++) for (int j=0;j<h;j++)
	pixels[j*w+i]=(int)((l.data[i][j]-min)*fact);
      
      MemoryImageSource mis=new MemoryImageSource(w,h,this,pixels,0,w);
      img=Toolkit.getDefaultToolkit().createImage(mis);
      return img;
    }
    
    public PresentationType getPresentationType() {
      return owner;
    }
    
    public Presentation getCopy(Picture p) {
      return new MyPresentation(owner,p);
    }

    public String toString() {
      return owner.getName()+"$";
    }
  }

  /** siehe Interface PresentationType. */
  public boolean isCompatible(Picture p) {
    return true;
  }

  /** siehe Interface PresentationType. */
  public String getName() {return "Standard-Darstellung";}

  /** siehe Interface PresentationType. */
  public Presentation createPresentation(Picture p) {
    return new MyPresentation(this,p);
  }

  /** siehe Interface PresentationType. */
  public Presentation createPresentation(Picture p, String s) {
    // The string is ignored because this presentation has no settings to restore.
    return new MyPresentation(this,p);
  }
}
