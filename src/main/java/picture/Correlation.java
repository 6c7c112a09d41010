/*
 * Correlates two pictures through their spectra. A one-layer picture first gets a zero second
 * layer, b is transformed with fft and a with fftI, the results are multiplied as complex numbers,
 * and the product is transformed with fftI again.
 */
package picture;

import picture.filter.FFT;

/**
 * Korreliert zwei Bilder miteinander.
 */
public class Correlation extends Combination {
  private static final FFT fft=new FFT(false,false);
  private static final FFT fftI=new FFT(true,false);
  // Multiplikation
  private static final FundamentalOperation mal=new FundamentalOperation(FundamentalOperation.COMPLEX_PRODUCT);

  /** @deprecated */
  public Layer of(ProgressHandler ph, Layer a1,Layer a2) throws PictureException {
    throw new PictureException("Veraltete Methode:\nLayer picture.Correlation.of(Layer, Layer)");
  }

  public Picture of(final Picture a, final Picture b) throws PictureException {
    Picture c,d,a1=a,b1=b;

    if (a1.getNumberOfLayers() == 1) a1=realToComplex(a1);
    if (b1.getNumberOfLayers() == 1) b1=realToComplex(b1);

    if (!a1.isComplex() || !b1.isComplex()) throw new PictureException(
      "Es können nur reelle und komplexe Bilder\nmiteinander korreliert werden.");

    ProgressHandler ph=a1.getProgressHandler();

    // Lets b's transform report to a's progress handler, then restores b's own handler; locking b
    // keeps this swap whole against other code that locks the same picture.
    synchronized (b1) {
      ProgressHandler save=b1.getProgressHandler();
      b1.setProgressHandler(ph);
      c=fft.of(b1);

      b1.setProgressHandler(save);
    }

    d=fftI.of(a1);

    d.setProgressHandler(ph);
    c=mal.of(c,d);

    c.setProgressHandler(ph);
    return fftI.of(c);
  }

  private Picture realToComplex(Picture p) {
    final double[][] data=new double[p.getWidth()][p.getHeight()];

    return new Picture(p,new Layer[] {p.getLayer(0),new Layer(data)}) {
      public boolean isComplex() {return true;}
    };
  }
}
