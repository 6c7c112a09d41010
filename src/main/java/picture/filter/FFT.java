package picture.filter;

import picture.DefaultTransformation;
import picture.Layer;
import picture.Picture;
import picture.PictureException;
import picture.ProgressHandler;

/**
 * FFT - Fast Fourier Transformation, erlaubt von den Standardvekotren x und y
 * in den Frequenzraum u und v zu transformieren. Es muss moeglich sein, dass das Bild alle
 * moeglichen positiven Frequenzen im Bild darstellen kann, weshalb das eine Tranformation
 * von R^2 nach C^2 ist. 
 * Damit die FFT mit einem Grauwertbild benutzt werden kann, muessen Breite und Hoehe
 * des Bildes 2er-Potenzen sein.
 * Der Nullpunkt des Frequenzraums wird dabei standardmaesig in der Ecke des Bildes liegen,
 * mit Shifting jedoch wird dieser der Bildmitte am naechsten kommen.
 */

public class FFT extends DefaultTransformation {

  /**
     * gets the number of bits needed to represent values from 0 to k-1
     * e.g. if each pixel can be in the range 0 to k-1
     */
    protected static final int numberOfBitsNeeded(int k) {
            // k must be at least 2. For a power of two the result is log2(k), e.g. 8 (binary 1000)
            // gives 3. The loop returns at the lowest set bit, which exists for every k ≥ 2.
            if (k < 2) throw new NumberFormatException("FFT argument to small!");
            for (int i=0; ; i++)
              if ((k & (1<<i)) > 0) return i;
    }

  /**
     * reverse the bits for the integers 0 <= i < 2**m
     */
    protected static final int reverseBits(int i, int m) {
            // Shifts the low m bits of i into a in reverse order, e.g. i=6 (110) with m=3 gives 3
            // (011), and i=1 gives 4.
            int j, a = 0;
            for (j=0; j < m; j++) {
                a = (a << 1) | (i & 1);
                i = (i >> 1);
            }
            return a;
    }

    /**
     * mathematische Schritte der FFT
     */
    private static void FFT1DLoop(double[] re, double[] im, double sig) {
            // In-place radix-2 butterflies. The input must already be in bit-reversed order, and
            // its length must be a power of two so the stages of doubling m cover the whole array.
            int n=re.length;
            int mmax=1;
            for (int m=2; m<=n; m<<=1) {
                // Twiddles follow w_k = 2cos(theta)·w_(k-1) − w_(k-2), seeded with e^(−2i·theta)
                // and e^(−i·theta). The first factor is therefore exactly 1 and the j-th is
                // e^(i·j·sig/m). sig = ±2π picks the direction.
                double theta=sig/m;
                double wstpi=Math.sin(-2.0*theta), wtemi=Math.sin(-theta);
                double wstpr=Math.cos(-2.0*theta), wtemr=Math.cos(-theta);
                double cM=2.0*wtemr;
                for (int i=0; i<n; i+=m) {
                    // Seeds are reset for every block of length m, since each block starts again
                    // at twiddle 1.
                    double wrold=wstpr, wrcur=wtemr;
                    double wiold=wstpi, wicur=wtemi;
                    for (int j=i, jm=j+mmax; j<jm; j++) {
                        double wr=cM*wrcur-wrold;
                        wrold=wrcur;
                        wrcur=wr;
                        double wi=cM*wicur-wiold;
                        wiold=wicur;
                        wicur=wi;

                        // Pairs entries mmax apart, combines them with the current twiddle and
                        // writes the results back over both inputs.
                        int jn=j+mmax;
                        double tempr=wr*re[jn]-wi*im[jn];
                        double tempi=wr*im[jn]+wi*re[jn];
                        re[jn]=re[j]-tempr;
                        im[jn]=im[j]-tempi;
                        re[j]+=tempr;
                        im[j]+=tempi;
                    }
                }
                // Half width of the next stage: 1, 2, 4, … up to n/2.
                mmax=m;
            }
    }

    
    
    private boolean shift=false;
    private boolean inverse=false;
    
    /**
     * neue FFT mit einem Schiebeparameter
     * @param Vorzeichen, mit dem die Komplexe e-Funktion (Winkel um 2*pi*i) abgebildet wird
     * @param ob man das Bild der besseren Anschauung wegen schieben moechte (so dass der Frequenz-Nullpunkt in der Mitte liegt)
     */
    public FFT(boolean inverse, boolean shift) {
      this.shift=shift;
      this.inverse=inverse;
    } 
      
        
   /**
    * neue FFT
    * @param Vorzeichen, mit dem die Komplexe e-Funktion (Winkel um 2*pi*i) abgebildet wird
    */
   public FFT(boolean inverse) { this(inverse,false); }

   
   /**
    * neue FFT nach standard
    */
   public FFT() {
       this(false,false);   
   }
 
   /**
    * was die letzte Transformation
    * @return Ob die Fouriertransformation das Vorzeichen gewechselt hatte (also die Rücktransformation war)
    */
   public boolean isInverse() {
       return inverse;
   }
   
   /**
    * Setzt das Vorzeichen der Transformation
    * @param Vorzeichen, mit dem die Komplexe e-Funktion (Winkel um 2*pi*i) abgebildet wird
    */
   public void setInverse(boolean inverse) {
       this.inverse=inverse;
   }

   /**
    * @return Ob das Bild verschoben wird (Frequenz-Nullpunkt in der Bildmitte)
    */
   public boolean isShifting() {
       return shift;
   }
   
   /**
    * Setzt die Verschiebung der Transformation
    * @param Wert der Verschiebung
    */
   public void setShifting(boolean shift) {
       this.shift=shift;
   }

    /**
     * Always throws. The transform needs the real and imaginary layers together and runs only
     * through of(Picture).
     */
    public Layer of(ProgressHandler ph,Layer layer) throws PictureException {
        throw new PictureException("Veraltete Methode:\nLayer picture.FFT.of(Layer)");
    }

    /**
     * Events fired in of(Picture): width in the first pass and height in the second.
     */
    public int getNumberOfProgressSteps(Picture p) {
        return p.getWidth()+p.getHeight();
    }

    public Picture of(Picture pic) throws PictureException {
        int dir=(this.inverse?-1:1);
        // Überprüfung kompatibel ?
        // Ob schieben ?
        boolean ob=shift;
        int height=pic.getHeight();
        int width=pic.getWidth();
        if (!isPowerOfTwo(height) || !isPowerOfTwo(width)) throw new
            PictureException("Das Bild muß als Kantenlänge Zweierpotenzen haben!");
        // reell nach komplex
        if (pic.getNumberOfLayers()==1) pic=realToComplex(pic);
        // A single layer is taken as real and first gets a zero imaginary layer. Any other picture
        // must report itself complex, with layer 0 real and layer 1 imaginary.
        if (!pic.isComplex()) throw new PictureException("FFT ist nur auf reellen und komplexen Bilder möglich.");
        int midX, midY, sizeX, sizeY;
        // Shift offsets, e.g. width 8 gives midX 4, which moves frequency 0 from the corner to
        // x=4.
        midX=(sizeX=width)/2; midY=(sizeY=height)/2;
        double sig=2.0*Math.PI, data[][][]=new double[width][height][];
        if (inverse) sig=-sig;
        int dim=height;
        int logDim=numberOfBitsNeeded(dim);
        for (int row=0; row < width; row++) {
            pic.fireProgressEvent();
            double a1[] = new double[dim], a2[] = new double[dim];
            double nn = dim;
            Layer layer1=pic.getLayer(0);
            Layer layer2=pic.getLayer(1);
            // zeilenweises laden
            for (int i=0; i<dim; i++) {
                int ii = reverseBits(i, logDim);
                // Loads in bit-reversed order for FFT1DLoop. An inverse with shifting reads at
                // (mid+x)%size, which undoes the shift written by the forward transform.
                a1[ii]=(!ob||dir==1?layer1.getValue(row,i):layer1.getValue((midX + row) % sizeX,(midY + i) % sizeY));
                a2[ii]=(!ob||dir==1?layer2.getValue(row,i):layer2.getValue((midX + row) % sizeX,(midY + i) % sizeY));
            }
            FFT1DLoop(a1, a2, sig);
            // normieren
            if (inverse) {
                // Dividing by height here and by width in the second pass gives 1/(width·height)
                // in total, so forward then inverse returns the input.
                for (int i=0; i<dim; i++) {
                     a1[i]/=nn;a2[i]/=nn;
                }
            }
            // Bin i is stored at (dim−i)%dim, e.g. with dim 8: 0 stays 0, 1 goes to 7, 7 goes to
            // 1.
            for (int i=0; i<height; i++) {
                // invertieren
                data[row][(dim-i)%dim]=new double[]{a1[i],a2[i]};
            }
        }
        dim=pic.getWidth();
        logDim=numberOfBitsNeeded(dim);
        // Reused for every column, because the bit-reversed load overwrites all dim entries each
        // time.
        double a1[] = new double[dim];
        double a2[] = new double[dim];
        double nn=dim;
        double res[][][] = new double[2][width][height];
        // spaltenweise laden
        for (int column=0; column < height; column++) {
            pic.fireProgressEvent();
            for (int i=0; i<dim; i++) {
                int ii = reverseBits(i, logDim);
                a1[ii]=data[i][column][0];
                a2[ii]=data[i][column][1];
            }

            FFT1DLoop(a1, a2, sig);
           // normieren
            if (inverse) {
                for (int i=0; i<dim; i++) {
                     a1[i]/=nn;a2[i]/=nn;
                }
            }
                // Nachnormieren
             if ((dir==1) && ob) {
                for (int i=0; i<width; i++) {
                     // Forward with shifting moves the origin to (midX, midY), e.g. with width 8
                     // bin 0 goes to x=4 and bin 1 (stored at 7) goes to 3.
                     res[0][(midX + (dim-i)%dim)%sizeX][(midY + column)%sizeY]=a1[i];
                     res[1][(midX + (dim-i)%dim)%sizeX][(midY + column)%sizeY]=a2[i];
                }
            } else {
                for (int i=0; i<width; i++) {
                     res[0][(dim-i)%dim][column]=a1[i];
                     res[1][(dim-i)%dim][column]=a2[i];
                }
            }
        }
        // Keeps the properties of pic, with two new layers: real, then imaginary.
        return new Picture(pic,new Layer[] {new Layer(res[0]),new Layer(res[1])});
    }

    
    /**
     * bildet ein reelles Layer auf ein komplexes ab
     */

    private Picture realToComplex(Picture p) {
        // Zero-filled imaginary layer beside the original layer 0. The anonymous subclass reports
        // the result as complex so that of(Picture) accepts it.
        double data[][]=new double[p.getWidth()][p.getHeight()];
        Layer ne[]=new Layer[]{p.getLayer(0),new Layer(data)};
        return new Picture(p,ne){
          public boolean isComplex() {return true;}
        };
    }
}
