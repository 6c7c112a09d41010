package picture.filter;

import picture.Layer;
import picture.Picture;
import picture.PictureException;
import picture.math.KLT;

/**
 * implementation of a Karhunen-Loeve transformation for Pictures
 * it uses data of all layers, and maps them into the
 * same number of orthogonal eigenvector layers
 * Therefore it is ideal to map a color-channel image into
 * its uncorrelated basisimages
 */
public class LayerKLT
 {

    private Picture p;
    private double mean[];
    private int kltLength;
    /**
     * One sample vector per pixel, each with one entry per layer, e.g. a 640×480 picture gives
     * 307200 vectors.
     */
    private int numberOfVectors;
    KLT klt;
    
    /**
     * get the standard base and finds some independent vectors which describe this Picture
     * all layers in the picture are used in the klt
     */
    public LayerKLT(Picture p) throws PictureException {
        this.p=p;
        kltLength=p.getNumberOfLayers();
        numberOfVectors=p.getWidth()*p.getHeight();
        double m[][]=new double[numberOfVectors][kltLength];
        // mean is handed to KLT.normalize and reused with KLT.normal and KLT.denormal, so this
        // same array serves all later transforms.
        mean=new double[kltLength];
        int row=0;
        // Rows are filled column by column, with x outer and y inner.
        for (int x=0;x<p.getWidth();x++) for (int y=0;y<p.getHeight();y++) {
            m[row++]=p.getValue(x,y);
        }
        m=KLT.normalize(m,mean);
        klt=new KLT(m);
    }
    
    /**
     * gets the diagonal entries of the KLT of the covariance matrix
     */
  public double[] getEigenValues() {
      return klt.getEigenValues();
  }
  
  

  /**
   * gets the index'th axis vector in the original coordinate system, scaled by the mean
   */
  private final double[] einheitsVektor(int i) {
      // Only entry i is set, to mean[i]; the others stay 0.
      double b[]=new double[kltLength];
      b[i]=mean[i];
      return b;
  }
  
  /**
   * gets the orthogonal eigenvectors in the standard coordinate system
   */
  public double[][] getEigenVectors() {
      double ret[][]=new double[kltLength][kltLength];
      for (int i=0;i<kltLength;i++) {
          // Row i is that vector, taken back from the KLT space and denormalized with the stored
          // mean.
          ret[i]=KLT.denormal(klt.inverseTransform(einheitsVektor(i)),mean);
      }
      return ret;
  }
  
      /**
       * the picture has to have as many layers/channels as the base, after applying the KLT
       * you are free to manipulate the values for compressing, etc.
       * @param pic picture in the standard coordinate system
       */
      public Picture standardToKlt(Picture pic) throws PictureException {
          return transform(pic,false,null);
      }
      
        /** 
     * transforms the coordinates of a picture from the original base to another space which
     * is useful to analyze the similarities or to modify the input data
     * o->0-ten coordinate of all vectors, 1 -> 1-st, ...
     * @param p picture has to have as many layers as the base
     * @param true if i should transform into the original space
     * @param optional factors used in the retransformation
     * @return new Picture has properties of the old gets converted layers
     */ 
  private Picture transform(Picture pic,boolean retrans,double vor[]) throws PictureException {
      // Each pixel vector must have one entry per layer of the base.
      if (pic.getNumberOfLayers()!=kltLength) throw new PictureException("Falsche Bilddimension für diese Basis!");
      double data[][][]=new double[pic.getWidth()][pic.getHeight()][];
      // Forward: normalize with the stored mean, then transform. Backward: inverse transform,
      // optionally with the factors in vor, then denormalize.
      if (!retrans) {
          for (int x=0;x<pic.getWidth();x++) {
              for (int y=0;y<pic.getHeight();y++) {
                data[x][y]=klt.transform(KLT.normal(pic.getValue(x,y),mean));
              }
          }
      } else {
          if (vor==null) for (int x=0;x<pic.getWidth();x++) {
              for (int y=0;y<pic.getHeight();y++) {
                data[x][y]=KLT.denormal(klt.inverseTransform(pic.getValue(x,y)),mean);
              }
          } else for (int x=0;x<pic.getWidth();x++) {
              for (int y=0;y<pic.getHeight();y++) {
                data[x][y]=KLT.denormal(klt.inverseTransform(pic.getValue(x,y),vor),mean);
              }
          }
      }
      // Transposes from [x][y][component] to [component][x][y] so each component becomes one
      // layer.
      double neu[][][]=new double[kltLength][pic.getWidth()][pic.getHeight()];
      for (int z=0;z<kltLength;z++) {
          for (int x=0;x<pic.getWidth();x++) {
              for (int y=0;y<pic.getHeight();y++) {
               neu[z][x][y]=data[x][y][z];   
              }
          }
      }
      Layer ne[]=new Layer[kltLength];
      for (int i=0;i<kltLength;i++) ne[i]=new Layer(neu[i]);
      
      return new Picture(pic,ne);
  }
  
     /** transforms the layers of a picture into the original coordinate system
     * which is the standard base of an orthogonal system
     * After this operation you might get back some colors in the picture which
     * equals the color of the original input
     * @param p picture in the klt coordinate system
     * @return Picture has properties of p, layers gets converted
     */                  
  public Picture kltToStandard(Picture p) throws PictureException {
      return transform(p,true,null);
  }
                     
                     
  /**
   * @param mult before a retransformation to the original coordinate system, all values of the coordinate-vectors are multiplied by the factor in mult
   * @see KLT
   */
  public Picture kltToStandard(Picture p,double mult[]) throws PictureException {
      // A null mult is allowed and gives the same result as kltToStandard(p).
      if ((mult!=null) && (mult.length!=kltLength)) throw new PictureException("Ungültige Anzahl von Vorfaktoren");
    return transform(p,true,mult);
  }


    
}
