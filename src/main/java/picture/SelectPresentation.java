/*
 * A presentation type that shows one chosen layer of a picture as a grayscale image. Each
 * presentation keeps one radio menu item per layer. The selected item decides which layer getImage
 * scales to 0–255. toString writes that item's index after "$", and the string constructor
 * restores it. The inner class serves as its own ColorModel, giving each pixel equal red, green
 * and blue with full opacity.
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

public class SelectPresentation implements PresentationType {

    // Inner Class
    private static final class MyPresentation extends ColorModel implements Presentation {

        private final Picture picture;
        private JRadioButtonMenuItem layers[];
	private final SelectPresentation owner;

        public MyPresentation(SelectPresentation spt, Picture p) {
	    super(31); // Bitgröße des int wird benötigt

	    owner = spt;
            picture = p;
            // The picture needs at least one layer, because layers[0] is selected without a check.
            layers = new JRadioButtonMenuItem[p.getNumberOfLayers()];
            ButtonGroup group = new ButtonGroup();

            for(int i=0; i<p.getNumberOfLayers(); i++) {
                layers[i] = new JRadioButtonMenuItem("Ebene " + i);
                group.add(layers[i]);
            }

            layers[0].setSelected(true);
        }

        public MyPresentation(SelectPresentation spt, Picture p, String s) throws IllegalArgumentException, PictureException {
	    this(spt, p);

            // A non-numeric string throws NumberFormatException, which is an
            // IllegalArgumentException. An out-of-range index throws PictureException. For
            // example, "2" on a three-layer picture selects "Ebene 2".
            int index = (new Integer(s)).intValue();

            if (index >= 0 && index < layers.length)
                layers[index].setSelected(true);
            else
                throw new PictureException("Ungültige Anzahl von Ebenen");
        }
        
        /**
         * Pixel values are already 0–255 gray levels, so every channel returns the value
         * unchanged.
         */
        public int getRed(int p) {
            return p; 
        }

        public int getBlue(int p) {
            return p; 
        }

        public int getGreen(int p) {
            return p; 
        }

        public int getAlpha(int p) {
            return 255; 
        }

        public JPopupMenu getJPopupMenu(ActionListener al) {
            JPopupMenu pm = PresentationFactory.getJPopupMenu(picture, al);
            pm.addSeparator();

            // The same items are reused on every build, so the layer choice persists between
            // popups.
            for(int i=0; i<layers.length; i++)
                PresentationFactory.addMenuItem(pm, layers[i], al);

            return pm;
        }

        public Image getImage() {
            Layer l = null;

            // The button group allows at most one selected item; its layer is used.
            for(int i=0; i<layers.length; i++)
                if (layers[i].isSelected())
                    l = picture.getLayer(i);

            int w = l.getWidth();
            int h = l.getHeight();
            double min = l.getMinimum();
            // With minimum -10 and maximum 30, factor = 255/40 = 6.375, so a value of 10 maps to
            // 20*6.375 = 127.5, stored as 127. A constant layer gives an infinite factor, then
            // NaN, which the int cast turns into 0.
            double factor = 255 / (l.getMaximum() - min);
            int data[] = new int[w*h];

            for(int x=0; x<w; x++)
                for(int y=0; y<h; y++) {
                    double d = (l.data[x][y] - min)*factor;
                    // Row-major: pixel (x, y) goes to index y*w + x, matching scan width w in
                    // MemoryImageSource.
                    data[y*w + x] = (int) d;
                }

            MemoryImageSource mis = new MemoryImageSource(w, h, this, data, 0, w);
            return Toolkit.getDefaultToolkit().createImage(mis);
        }

        public PresentationType getPresentationType() { return owner; }

        public Presentation getCopy(Picture p) {
            MyPresentation copy = new MyPresentation(owner, p);

            // The copy starts on layer 0; the selection is carried over only when the new picture
            // has at least as many layers.
            if (p.getNumberOfLayers() >= picture.getNumberOfLayers()) {
                for(int i=0; i<layers.length; i++)
                    if (layers[i].isSelected())
                        copy.layers[i].setSelected(true);

                return copy;
            }

            return copy;
        }

        // Serialisieren
        public String toString() {
            int i=0;

            // Finds the first selected index, or layers.length if none is selected; layer 2
            // serializes as "Auswahl-Darstellung$2".
            while(i<layers.length && !layers[i].isSelected())
                i++;

            return owner.getName()+"$"+i;
        }

    }

    /**
     * Any picture can be shown this way.
     */
    public boolean isCompatible(Picture p) {
        return true;
    }

    public String getName() {
        return "Auswahl-Darstellung";
    }

    public Presentation createPresentation(Picture p) {
        return new MyPresentation(this, p);
    }

    public Presentation createPresentation(Picture p, String s) throws IllegalArgumentException, PictureException {
        return new MyPresentation(this, p, s);
    }
}
