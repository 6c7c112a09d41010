package picture.filter;

import javax.swing.JFrame;

import picture.Complex;
import picture.DefaultTransformation;
import picture.Layer;
import picture.Picture;
import picture.PictureException;
import picture.ProgressHandler;
import picture.gui.DialogPane;
import picture.gui.ScalePane;
import picture.math.Term;

/**
 * This filter will change the color intensity of all pixel by calculating scalefunction
 */
public class GrayScale extends DefaultTransformation {

    /** scales the color range of pixel into a new linear range, for example it can scale a range of 100-200
     *  in a range of 0 to 255
     */
    public static final int LINEAR=1;
    /** scales the color range of pixel by a term.
     */
    public static final int TERM=2;
    private int mode;
    private Term t;
    /**
     * Number of sampling steps of the term; the table built in of(...) has tf+1 entries.
     */
    private long tf;
    /**
     * Bounds as fractions of the layer's value range, where 0 is its minimum and 1 its maximum.
     * They are kept with min ≤ max.
     */
    private double min,max;
    
    
   /**
    * Constructs a scale-function
    * 
    * @param scaleTerm the scale term, defined on x for arguments between 0 and 1.
    * @param factor the number of sampling steps of the term
    */
    public GrayScale(Term scaleTerm,long factor) {
        setScaleFunction(scaleTerm,factor);
    }


    /**  defines a little range which will be automatically expanded to the entire range
     * @param min lower bound of the interval, 0 is minimum in picture,1 is maximum in picture
     * @param max upper bound of the interval, 0 is minimum in picture,1 is maximum in picture
     */
    public GrayScale(double min,double max) {
        setBounds(min,max);
    }
    
    /**
     * 
     * @return either LINEAR or TERM
     */
    public int getMode() {
        return mode;
    }    
    

    /**
     * Sets the new scale function for future calculation
     * 
     * @param scaleTerm the scale term, defined on x
     * @param factor the number of sampling steps of the term
     */
    public synchronized void setScaleFunction(Term scaleTerm,long factor) {
        tf=factor;
        this.t=scaleTerm;
        mode=TERM;
    }


    /**
     * Gets the Term which is currently used for grey-scaling
     * 
     * @return the scale term
     */
    public Term getScaleFunction() {
        return t;
    }

    /**
     * set the lower and upper bounds at which the image will be scaled to the entire (=0 to 255) range
     * @param min, normally between 0 and 1
     * @param max, normally above min
     */
    public synchronized void setBounds(double min,double max) {
        // Swaps reversed bounds so that min ≤ max holds for of(...).
        if (min > max) {
            double h=min;
            min=max;
            max=h;
        }
        this.min=min;
        this.max=max;
        mode=LINEAR;
    }

    

    /**
     * gives back an array of the bounds (min,max) in which the colors will be scaled
     * @return array of length 2
     */
    public double[] getBounds() {
            return new double[]{min,max};
    }

    public int getNumberOfProgressSteps(Picture p) {
        return p.getNumberOfLayers()*p.getWidth();
    }

    /**
     * Synchronized like the setters, so one run sees a consistent mode, bounds and term.
     */
    public synchronized Layer of(ProgressHandler ph,Layer l) throws PictureException {
        double min=l.getMinimum();
        double max=l.getMaximum();
        double mn=this.min;
        double mx=this.max;
        Layer erg=null;
        int w=l.getWidth();
        int h=l.getHeight();
        double data[][]=new double[w][h];

            if (mode == LINEAR) {
                // Fractions become layer values, e.g. a layer spanning 0..200 with bounds 0.25 and
                // 0.75 gives 50 and 150. Pixels outside are clamped to the nearer bound.
                double lower=(max-min)*mn+min;
                double upper=(max-min)*mx+min;
                for (int x=0;x<w;x++) {
                    if (ph != null) ph.step();
                    for (int y=0;y<h;y++) {
                        double val = l.getValue(x,y);
                        if (val<lower) val=lower;
                        if (val>upper) val=upper;
                        data[x][y]=val;
                    }
                }
                erg=createNewInstance(l,data);
            } else if (mode == TERM) {
                String s[]={"x"};
                Complex x[] = new Complex[1];
                // Flips a negative sample count in the field itself, so later runs see it
                // positive.
                if (tf<0) tf=-tf;
                double[] t0 = new double[(int) tf + 1];
                double min2 = Double.POSITIVE_INFINITY;
                try {
                    // Samples the term at x = i/tf for i = 0..tf, covering [0,1].
                    for (int i = 0; i <= tf; i++) {
                        x[0] = new Complex(i * 1.0 / tf, 0.0);
                        t0[i] = t.einsetzen(s,x).getRealPart();
                        if (t0[i] < min2) min2= t0[i];
                    }
                } catch (ArithmeticException ae) {
                    // ArithmeticException keeps its message. The catch for Exception must stay
                    // after the more specific ones.
                    throw new PictureException(ae.getMessage());
                } catch (IllegalArgumentException p3) {
                    throw new PictureException("Syntaxfehler in der Skalierungsfunktion");
                } catch (Exception p3) {
                    throw new PictureException("Ungültige Skalierungsfunktion");
                }
                // Lifts the whole table by the smallest sample so no entry is negative. A
                // non-negative table stays as it is.
                if (min2<0) for (int i = 0; i <= tf; i++) t0[i] -= min2;
                int index;
                for (int xi=0;xi<w;xi++) {
                    if (ph != null) ph.step();
                    for (int y=0;y<h;y++) {
                        // Maps the layer minimum to index 0 and the maximum to tf, e.g. tf 255 and
                        // a pixel halfway gives 127. For a constant layer the quotient is NaN,
                        // which the cast to int turns into 0.
                        index = (int) (tf * (l.getValue(xi,y)-min) / (max-min));
                        data[xi][y]=t0[index];
                    }
                }
                erg=createNewInstance(l,data);
            }
        return erg;
    }
    
    @Override
    public DialogPane filterOptionPane(JFrame own,Picture p) throws PictureException {
        return new ScalePane(own,p,this);
    }
}
