package picture.filter;

import javax.swing.JFrame;

import picture.DefaultTransformation;
import picture.Layer;
import picture.Picture;
import picture.PictureException;
import picture.ProgressHandler;
import picture.gui.DialogPane;
import picture.gui.MatrixPane;

/**
 * This Filtertransformation will apply a matrix to the layer (in the center) and lower the result by the sum of the
 * absolute values of the elements. Changing the matrix values the whole distribution of the image should be changed as
 * well, only the edges of the picture might be ymniffelig
 * Since you can't change values at the edges (it doesn't know what to do in the next (not existent) row)
 * you have to crop it afterwards (for example rotating and cropping)
 */
public class MatrixFilter extends DefaultTransformation {

    /**
     * The matrix which determines the convolution of the color values
     */
    protected double matrix[][]={{1,1,1},{1,1,1},{1,1,1}};
    /**
     * NEGATIVE_INFINITY marks the sum as stale. A sum of absolute values is never negative, so the
     * marker cannot be mistaken for a real sum.
     */
    private double matrixSum=Double.NEGATIVE_INFINITY;
    /**
     * Half sizes of the matrix, e.g. 3×3 gives 1 and 1; the center cell is [mw][mh].
     */
    private int mw=matrix.length/2,mh=matrix[0].length/2;

    /**  Sets the matrix which determines the convolution of the color values
     * (will recalculate the sum and update cached values)
     * only works if matrix if at least of the size 1x1 and odd
     */
    public void setMatrix(double[][] m) throws PictureException {
        // This length check must come before m[0] is read. Odd sizes give the matrix a center
        // cell.
        if (m.length < 1) throw new PictureException("Matrix zu klein");
        if ((m.length%2!=1) || (m[0].length%2!=1)) throw new PictureException("Matrix nicht ungerade");
        matrix=m;
        mw=matrix.length/2;mh=matrix[0].length/2;
        /// only update later
        matrixSum=Double.NEGATIVE_INFINITY;
    }
    


    /**
     * gets the number of rows of the matrix
     */
    public int getSize() {
        return matrix.length;
    }
    

 /**
  * 
  * @return absolute matrix entry [x+r][y+r]
  */
    public double getValue(int x,int y) {
        return matrix[x][y];
    }

     /**
      * Sets a value in the matrix
      * @param value the new value
      * @param [x+r][y+r] coordinates in matrix
      */
    public void setValue(double d,int x,int y) {
        matrix[x][y]=d;
        /// only update later
        matrixSum=Double.NEGATIVE_INFINITY;
    }  
    
   

    /**
     * returns a pixel which is calculated by the:
     * basic matrix convolution algorithm in 2D (pad values outside to 0):
     *  for x = 0..m-1
     *     for y = 0..n-1
     *        for i = 0..w-1
     *           for j = 0..h-1
     *               Mk1[m,n] += convMat[i,j] * Mk0[m+i+1,n+j+1];
     *        end
     *     end
     *  end
     */
    private final double getMatrixFilteredPixel(Layer l,int x,int y) {
        int i,j;
        double tot=0;
        // Recomputed lazily here after setMatrix or setValue has reset the marker.
        if (matrixSum==Double.NEGATIVE_INFINITY) {
            matrixSum=0;
            for (i=0;i<matrix.length;i++) {
                for (j=0;j<matrix[0].length;j++) {
                    matrixSum+=Math.abs(matrix[i][j]);
                }
            }
        }
        // i−x+mw maps the neighbour offset −mw..mw to matrix index 0..2mw. Dividing by the sum of
        // absolute values bounds the result by the largest absolute input; the default 3×3 of ones
        // gives the mean of 9 pixels.
        for (i=x-mw;i<=x+mw;i++) for (j=y-mh;j<=y+mh;j++) tot+=l.getValue(i,j)*matrix[i-x+mw][j-y+mh];
        return tot/matrixSum;
    }
    
    
    
    public int getNumberOfProgressSteps(Picture p) {
        return p.getWidth()*p.getNumberOfLayers();
    }

    public Layer of(ProgressHandler ph,Layer l) throws PictureException {
        int w=l.getWidth(),h=l.getHeight();
        double data[][]=new double[w][h];      
            for (int x=0;x<w;x++) {
                for (int y=0;y<h;y++) {
                // Pixels closer than mw or mh to the border keep their value, since the window
                // would leave the layer. A 3×3 matrix leaves a one-pixel frame.
                if ((x>=mw) && (x<w-mw) && (y>=mh) && (y<h-mh)) data[x][y]=getMatrixFilteredPixel(l,x,y); else data[x][y]=l.getValue(x,y);
              }
                // One progress step per column, matching width times layers.
                if (ph != null) ph.step();
            }
        return createNewInstance(l,data);
    }
    
    public DialogPane filterOptionPane(JFrame own,Picture p) throws PictureException {
        return new MatrixPane(own,p,this);
    }

}
