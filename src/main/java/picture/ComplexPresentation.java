/*
 * Shows a picture with exactly two layers as a greyscale image of either its first layer, labelled
 * real part, or its second, labelled imaginary part. Two radio items in one button group hold that
 * choice and are appended to the shared popup menu, and getImage reads them on every call. The
 * inner presentation is its own ColorModel, so each pixel value becomes an equal grey level.
 * toString writes the choice as two digits after the name, and the string constructor reads them
 * back.
 */
package picture;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

import javax.swing.ButtonGroup;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 *  Klasse für die komplexe Darstellung. Es wird zwischen der Darstellung der
 *  Real- und Imaginärteil umgeschaltet.
 */
public class ComplexPresentation implements picture.PresentationType {
  // die Präsentation
  private static final class MyPresentation extends ColorModel
  implements Presentation {
    private final JRadioButtonMenuItem reMenuItem, imMenuItem;
    private final Picture p;
    private final ComplexPresentation owner;

    public MyPresentation(ComplexPresentation owner, Picture p) {
      super(31);
      this.owner=owner;

      reMenuItem=new JRadioButtonMenuItem("Realteil",true);
      imMenuItem=new JRadioButtonMenuItem("Imaginärteil",false);
      this.p=p;

      // The group keeps the two items exclusive, so selecting one deselects the other.
      ButtonGroup bg=new ButtonGroup();
      bg.add(reMenuItem);
      bg.add(imMenuItem);
    }

    public MyPresentation(ComplexPresentation owner, Picture p, String str) 
    throws IllegalArgumentException {
      this(owner, p);
      // Only the first two characters count: a '0' first deselects the real item and a '1' second
      // selects the imaginary one, so "01" gives the imaginary part and "10" keeps the real part.
      if (str.length() < 2) throw new IllegalArgumentException();

      if (str.charAt(0) == '0') reMenuItem.setSelected(false);
      if (str.charAt(1) == '1') imMenuItem.setSelected(true);
    }

    public JPopupMenu getJPopupMenu(ActionListener al) {
      JPopupMenu pm=PresentationFactory.getJPopupMenu(p,al);
      pm.addSeparator();
      PresentationFactory.addMenuItem(pm, reMenuItem, al);
      PresentationFactory.addMenuItem(pm, imMenuItem, al);
      return pm;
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
      Layer l;
      l=(reMenuItem.isSelected() ? p.getLayer(0) : p.getLayer(1));

      int w=l.getWidth(),h=l.getHeight();
      // Scales the layer linearly onto 0..255; with minimum -2 and maximum 2, fact is 63.75 and a
      // value of 0 gives pixel 127.
      double min=l.getMinimum(), fact=255./(l.getMaximum()-min);
      int[] pixels=new int[w*h];
      
      // Data is indexed by column and then row, while the pixel array is row-major with scan width
      // w.
      for (int i=0;i<w;i++) for (int j=0;j<h;j++)
	pixels[j*w+i]=(int)((l.data[i][j]-min)*fact);
      
      MemoryImageSource mis=new MemoryImageSource(w,h,this,pixels,0,w);
      return Toolkit.getDefaultToolkit().createImage(mis);
    }
    
    public PresentationType getPresentationType() {
      return owner;
    }
    
    public Presentation getCopy(Picture p) {
      // A picture without two layers falls back to the default presentation; otherwise the
      // selection is copied.
      if (!owner.isCompatible(p)) return PresentationFactory.createDefaultPresentation(p);
      MyPresentation cp=new MyPresentation(owner,p);

      cp.reMenuItem.setSelected(this.reMenuItem.isSelected());
      cp.imMenuItem.setSelected(this.imMenuItem.isSelected());
      return cp;
    }

    public String toString() {
      return owner.getName()+"$"+(reMenuItem.isSelected() ? "1" : "0")
                              +(imMenuItem.isSelected() ? "1" : "0");
    }
  }

  /** siehe Interface PresentationType. */
  public boolean isCompatible(Picture p) {
    return (p.getNumberOfLayers() == 2);
  }

  /** siehe Interface PresentationType. */
  public String getName() {return "Komplexe Darstellung";}

  /** siehe Interface PresentationType. */
  public Presentation createPresentation(Picture p) throws PictureException {
    if (!isCompatible(p)) throw new PictureException("Das Bild enthält keine komplexen Daten");
    return new MyPresentation(this,p);
  }

  /** siehe Interface PresentationType. */
  public Presentation createPresentation(Picture p, String s) throws PictureException,
  IllegalArgumentException {
    if (!isCompatible(p)) throw new PictureException("Das Bild enthält keine komplexen Daten");
    return new MyPresentation(this,p,s);
  }
}
