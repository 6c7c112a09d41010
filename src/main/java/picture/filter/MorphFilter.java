package picture.filter;

import java.util.Arrays;

import javax.swing.JFrame;

import picture.DefaultTransformation;
import picture.Layer;
import picture.Picture;
import picture.PictureException;
import picture.ProgressHandler;
import picture.gui.DialogPane;
import picture.gui.MorphPane;

/**
 * This Transformation performs morphological operations on the image,not on the frequency.
 * It sorts the datapoints around each pixel in the layer and picks one of them.
 * Supported modes are: MEDIAN, MIN (erosion), MAX (dilation)
 * Be aware to set the right radius, otherwise there is not much difference to see
 */
public class MorphFilter extends DefaultTransformation {

    /** this is the default mode, it takes pixels around the center which are in a square of
     * (2r+1)(2r+1) pixels with r as radius.
     */
    public static final int MEDIAN=1;
    /**
     * if you select this mode the resulting pixel will be the smallest color it could take from the range around it.
     */
    public static final int MIN=2;
    /**
     * if you select this mode the resulting pixel will be the highest color it could take from the range around it.
     */
    public static final int MAX=3;
    
    /**
     * Any value other than MIN or MAX gives the median.
     */
    private int type;
    
    /**
     * The radius of the filter square.
     */
    protected int r=1;

    
    /**
     * A default morph-filter.  
     * In default setting (range = 1, mode = MEDIAN) it will just take all colors around
     * it into account and takes the median afterwards.
     */
    public MorphFilter() {
        this(MEDIAN);
    }

    /** Constructs a new morphological operator.
     * 
     * @param mode the current selected mode
     */
    public MorphFilter(int mode) {
        this.type=mode;
    }

    /**
     * gets a radius which represents a square of (2r+1)(2r+1) pixels, including 0,0 as center
     */
    public int getRadius() {
        return r;
    }

    /**
     * Sets a radius which represents a square of (2r+1)(2r+1) pixels, including 0,0 as center
     * @param i is the new radius of the filter
     * @see #getRadius
     */
    public void setRadius(int i) {
        this.r=i;
    }    
    
    /**
     * gets the current method to calculate the new value
     */
    public int getType() {
        return type;
    } 

    /**
     * sets the new mode for morphological excasion<br>
     * possible types are
     * @param i the new modes
     * @see #MEDIAN, 
     * @see #MIN
     * @see #MAX
     */
    public void setType(int i) {
        this.type=i;
    }    


    /** 
     * returns a pixel which is calculated by the rule:
     * around the center: erosed pixel = smallest value ; median pixel = middle value; dilated pixel = largest value
     */
    private final double getMorphFilteredPixel(Layer l, int x, int y) {
      // Room for the full (2r+1)² window, e.g. r=1 gives 9. The radius is read once, as a dialog
      // may change it meanwhile.
      final int r = this.r;
      int size = (r*2+1)*(r*2+1), index=0, i, j;
      double clrMap[] = new double[size];
      int wid=l.getWidth(),hei=l.getHeight();
      // The window is clipped to the layer, so edge pixels see fewer values, e.g. r=1 at a corner
      // gives 4.
      for (i=x-r;i<=x+r;i++) for (j=y-r;j<=y+r;j++) if ((i>=0) && (i<wid) && (j>=0) && (j<hei)) clrMap[index++] = l.getValue(i,j);
      // index stays 0 only when no window cell lies inside the layer, e.g. for a negative radius;
      // the pixel then becomes 0.
      if (index>0) {
        // Sorts only the filled part; the rest of clrMap is unused.
        Arrays.sort(clrMap, 0, index);
        switch (type) {
          case MIN: {
            return clrMap[0];
          }
          case MAX: {
            return clrMap[index - 1];
          }
        }
        // The median is the element at index/2, e.g. 9 values give index 4, and 4 values give the
        // upper middle, index 2.
        return clrMap[index / 2];
      } else return 0;
    }
    
    public int getNumberOfProgressSteps(Picture p) {
            return p.getWidth()*p.getNumberOfLayers();
    }

    public Layer of(ProgressHandler ph,Layer l) throws PictureException {
        int w=l.getWidth(),h=l.getHeight();
        // Results go into a new array, so every window reads the original values, not ones already
        // filtered.
        double data[][]=new double[w][h];
            for (int x=0;x<w;x++) {
               for (int y=0;y<h;y++) data[x][y]=getMorphFilteredPixel(l,x,y);
                // One progress step per column.
                if (ph != null) ph.step();
            }
        return createNewInstance(l,data);
    }
    
    public DialogPane filterOptionPane(JFrame own,Picture p) throws PictureException {
        return new MorphPane(own,p,this);
    }

}
