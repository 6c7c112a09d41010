/*
 * Performs orthogonal wavelet transforms on square image layers whose edge is a power of two,
 * using the Haar filter or normalized Daubechies filters of length 4 to 20. One-dimensional
 * periodic filter-bank methods on double rows (decimated, approximation-only, and undecimated with
 * tap spacing k) become two-dimensional transforms by filtering rows, transposing, filtering again
 * and transposing back. The mode field decides what of(...) does: one level, a full pyramid, or a
 * multiSteps-level pyramid that recurses into the top-left approximation quarter. When
 * scaleDetails is set, detail bands are rescaled per level. The redundant picture methods produce
 * one approximation layer plus three detail layers per level, and rebuild a single layer from them
 * coarsest level first.
 */
package picture.filter;

import javax.swing.JFrame;

import picture.DefaultTransformation;
import picture.Layer;
import picture.Picture;
import picture.PictureException;
import picture.ProgressHandler;
import picture.gui.DialogPane;
import picture.gui.WaveletPane;

/**
 * Wavelet-Transformationen (Analyse und Synthese) für quadratische Bilder
 * mit einer Zweierpotenz als Kantenlänge. Für die Daubechies-Wavelets werden
 * vorberechnete Koeffizienten verwendet.
 */
public class Wavelet extends DefaultTransformation {
     /**
      * COMMON and HAAR to DAUB20 are values of the type field; getDaubechiesWavelet stores filter
      * length / 2 there, so DAUB4 is 2 and DAUB20 is 10. COMMON is 0, which is also the type of
      * instances built directly by a constructor and the mode the no-argument constructor passes.
      */
     public static final int COMMON = 0;
     public static final int HAAR = 1;
     public static final int DAUB4 = 2;
     public static final int DAUB6 = 3;
     public static final int DAUB8 = 4;
     public static final int DAUB10 = 5;
     public static final int DAUB12 = 6;
     public static final int DAUB14 = 7;
     public static final int DAUB16 = 8;
     public static final int DAUB18 = 9;
     public static final int DAUB20 = 10;
     /**
      * Values of mode. of(...) handles the TOTAL and MULTI values itself and hands every other
      * value to transform, which accepts only the four single-level modes.
      */
     public static final int ANALYSIS = 0;
     public static final int SYNTHESIS = 1;
     public static final int TOTAL_ANALYSIS = 2;
     public static final int ANALYSIS_WITHOUT_DETAILS = 3;
     public static final int SYNTHESIS_WITHOUT_DETAILS = 4;
     public static final int TOTAL_SYNTHESIS = 5;
     public static final int MULTI_ANALYSIS = 6;
     public static final int MULTI_SYNTHESIS = 7;
     /**
      * Per-level factor by which detail coefficients are multiplied on analysis and divided on
      * synthesis when scaleDetails is set.
      */
     public static final double SCALE_FACTOR = 2.0;
     /**
      * Number of pyramid levels used by MULTI_ANALYSIS and MULTI_SYNTHESIS.
      */
     private int multiSteps = 3;
     private static final double SQRT2 = Math.sqrt(2);
     private static final double SQRT3 = Math.sqrt(3);
     /**
      * Raw low-pass taps for Daubechies lengths 4 to 20. The constructor copies them before
      * rescaling, so these arrays keep their values.
      */
     private static final double daub4[] = {0.482962913145, 0.836516303738, 0.224143868042, -0.129409522551};
     private static final double daub6[] = {0.33267055295, 0.806891509311, 0.459877502118, -0.13501102001,
       -0.085441273882, 0.035226291882};
     private static final double daub8[] = {0.230377813309, 0.714846570553, 0.63088076793, -0.027983769417,
       -0.187034811719, 0.030841381836, 0.032883011667, -0.010597401785};
     private static final double daub10[] = {0.160102397974, 0.603829269797, 0.724308528438, 0.138428145901,
       -0.242294887066, -0.032244869585, 0.07757149384, -0.006241490213, -0.012580751999, 0.003335725285};
     private static final double daub12[] = {0.11154074335, 0.494623890398, 0.751133908021, 0.315250351709,
       -0.226264693965, -0.129766867567, 0.097501605587, 0.02752286553, -0.031582039317,
       0.000553842201, 0.004777257511, -0.001077301085};
     private static final double daub14[] = {
       0.077852054085, 0.396539319482, 0.729132090846, 0.469782287405, -0.143906003929, -0.224036184994, 0.071309219267,
       0.080612609151, -0.038029936935, -0.016574541631, 0.012550998556, 0.000429577973, -0.001801640704,
       0.0003537138};
     private static final double daub16[] = {
       0.054415842243, 0.312871590914, 0.675630736297, 0.585354683654, -0.015829105256, -0.284015542962, 0.000472484574,
       0.12874742662, -0.017369301002, -0.044088253931, 0.013981027917, 0.008746094047, -0.004870352993,
       -0.000391740373, 0.000675449406, -0.000117476784};
     private static final double daub18[] = {0.038077947364, 0.243834674613, 0.60482312369, 0.657288078051, 0.133197385825,
       -0.293273783279, -0.096840783223, 0.148540749338, 0.030725681479, -0.067632829061, 0.000250947115,
       0.022361662124, -0.004723204758, -0.004281503682, 0.001847646883, 0.000230385764,
       -0.000251963189, 3.934732e-05};

     private static final double daub20[] = {
       0.026670057901, 0.188176800078, 0.527201188932, 0.688459039454, 0.281172343661, -0.249846424327,
       -0.195946274377, 0.127369340336, 0.093057364604, -0.071394147166, -0.029457536822, 0.033212674059,
       0.003606553567, -0.010733175483, 0.001395351747, 0.001992405295, -0.000685856695,
       -0.000116466855, 9.358867e-05, -1.3264203e-05};

     /**
      * Low-pass filter of length n, scaled by the constructor to unit Euclidean length.
      */
     private double[] h;
     /**
      * High-pass filter built from h as g[i] = (-1)^i * h[n-1-i], with the same length and norm as
      * h.
      */
     private double[] g;

     /**
      * Haar specialization with closed two-tap formulas. The no-argument constructor leaves daub4
      * filters in h and g, but the row methods overridden here do not read them.
      */
     public static final class HaarWavelet extends Wavelet {
          /**
           * Pairs samples 2i and 2i+1: the scaled sum goes to the first half, the scaled
           * difference to the second half. Example: [3, 1] gives [2.828, 1.414]. For an odd length
           * the last sample is ignored and the last slot stays 0.
           */
          public final double[] getAnalysis(double[] data) {
               final int n = data.length;
               final int n2 = n/2;
               int k = 0;

               final double[] rc = new double[n];
               for(int i = 0; i < n2; i++) {
                    final double ij = data[k++%n];
                    final double ik = data[k++%n];
                    rc[i] = (ij + ik)/SQRT2;
                    rc[i+n2] = (ij - ik)/SQRT2;
               }
               return rc;
          }
          /**
           * Inverts getAnalysis: approximation a at k and detail b at k + n/2 give the pair
           * (a+b)/√2, (a−b)/√2. Continuing the example, [2.828, 1.414] gives back [3, 1]. The
           * input length must be even.
           */
          public final double[] getSynthesis(double[] data) {
               final int n = data.length;
               int k = 0;
               int k2 = n/2;

               final double[] rc = new double[n];
               for(int i = 0; i < n;) {
                    final double a = data[k];
                    final double b = data[k2];
                    rc[i++] = (a + b)/SQRT2;
                    rc[i++] = (a - b)/SQRT2;
                    k++;
                    k2++;
               }
               return rc;
          }

          /**
           * Computes the same pairwise sums as getAnalysis but drops the differences, so the
           * output is half as long.
           */
          public final double[] getAnalysisWithoutDetails(double[] data) {
               final int n = data.length;
               final int n2 = n/2;
               int k = 0;

               final double[] rc = new double[n2];
               for(int i = 0; i < n2; i++) {
                    final double ij = data[k++%n];
                    final double ik = data[k++%n];
                    rc[i] = (ij + ik)/SQRT2;
               }
               return rc;
          }

          /**
           * Treats every detail as zero: each coefficient a expands into two equal samples a/√2,
           * doubling the length. Example: [2.828] gives [2, 2].
           */
          public final double[] getSynthesisWithoutDetails(double[] data) {
               final int n = data.length;
               int k = 0;

               final double rc[] = new double[2*n];
               for(int i = 0; i < 2*n; ) {
                    final double a = data[k++];
                    rc[i++] = a/SQRT2;
                    rc[i++] = a/SQRT2;
               }
               return rc;
          }

          /**
           * Undecimated Haar step with stride k. For each index m, samples m and m+k (cyclic) give
           * (x_m + x_{m+k})/2 in first and (x_m − x_{m+k})/√2 in second, both stored at m + k/2. A
           * negative k is used by its absolute value, and 0 as 1. Example: n = 8, k = 2, m = 3
           * pairs x3 with x5 and writes index 4.
           */
          public final double[][] getRedundantAnalysis(double[] data, int k) {
               if(k < 0) k = -k;
               if(k == 0) k = 1;
               int n = data.length;
               final double[] first = new double[n];
               final double[] second = new double[n];

               // When k divides n, the outer step of k and the inner offset l visit every index
               // exactly once.
               for(int i = 0; i < n; i += k) {
                    for(int l = 0; l < k; l++) {
                         final int m = (l+i)%n;
                         final int m2 = (l+i+k)%n;
                         final double b = data[m];
                         final double c = data[m2];
                         first[(l+i+k/2)%n] = (b+c)/SQRT2/SQRT2;
                         second[(l+i+k/2)%n] = (b-c)/SQRT2;
                    }
               }
               return new double[][] {first, second};
          }

          /**
           * Inverts getRedundantAnalysis from half of its coefficients: only positions p in the
           * first k of each 2k block are read. Multiplying first by √2 cancels its extra halving,
           * so the two sums give x_{p−k/2} and x_{p−k/2+k}. The offset (n−1)·(k/2) is congruent to
           * −k/2 mod n and undoes the analysis shift. The input arrays are read without wrapping,
           * so k must not exceed n. With n a multiple of 2k the result equals the analysed signal.
           */
          public final double[] getRedundantSynthesis(final double[][] data, int k) {
               if(k < 0) k = -k;
               if(k == 0) k = 1;
               double[] data1 = data[0];
               double[] data2 = data[1];
               final int n = data1.length;
               final double[] result = new double[n];
               final int l = k/2;
               for(int i = 0; i < n; i+= 2*k) {
                    for(int k2 = 0; k2 < k; k2++) {
                         final double b = data1[i+k2]*SQRT2;
                         final double c = data2[i+k2];
                         result[((n-1)*l+i+k2)%n] += (b+c)/SQRT2;
                         result[((n-1)*l+i+k2+k)%n] += (b-c)/SQRT2;
                    }
               }
               return result;
          }
          /**
           * The Haar taps already have unit length, so no normalization is needed.
           */
          public final double[] getCoefficients() {
               return new double[] {1/SQRT2, 1/SQRT2};
          }
     }

     /**
      * Here type is the filter length (4, 6, …, 20), not a DAUB constant. Detail scaling is off.
      */
     public static final Wavelet getDaubechiesWavelet(int type, int mode) {
          return getDaubechiesWavelet(type, mode, false);
     }
     /**
      * Maps the length to a table with t = type/2 − 2; for example type 8 gives t = 2, daub8, and
      * stores t + 2 (= DAUB8) as type. Odd or out-of-range lengths throw before the switch, so c
      * is always assigned.
      */
     public static final Wavelet getDaubechiesWavelet(int type, int mode, boolean scale)
       throws IllegalArgumentException {
          if(type < 4 || type > 20 || type%2 == 1)
               throw new IllegalArgumentException("");
          final int t = type/2-2;
          double[] c = null;
          switch(t) {
               case 0: c = daub4; break;
               case 1: c = daub6; break;
               case 2: c = daub8; break;
               case 3: c = daub10; break;
               case 4: c = daub12; break;
               case 5: c = daub14; break;
               case 6: c = daub16; break;
               case 7: c = daub18; break;
               case 8: c = daub20; break;
          }
          Wavelet rc = new Wavelet(c, mode, scale);
          rc.type = t+2;
          return rc;
     }

     /**
      * Detail scaling is off.
      */
     public static final Wavelet getHaarWavelet(int mode) {
          return getHaarWavelet(mode, false);
     }
     /**
      * HaarWavelet has only the no-argument constructor, which sets mode COMMON with scaling off,
      * so mode and scaling are set afterwards and type is marked HAAR.
      */
     public static final Wavelet getHaarWavelet(int mode, boolean scale) {
          Wavelet rc = new HaarWavelet();
          rc.setMode(mode);
          rc.setScalingDetails(scale);
          rc.type = HAAR;
          return rc;
     }

     private boolean scaleDetails = false;
     /**
      * Mean of the zero-based tap index, weighted by |h|, computed in the constructor. Two equal
      * taps give 0.5.
      */
     private double balancePoint;
     /**
      * Filter length: the number of taps in h and g.
      */
     private int n;
     private int mode;
     private int type = 0;

     public Wavelet() {
          this(daub4, COMMON);
     }
     public Wavelet(double[] h, int mode) {
          this(h, mode, false);
     }
     /**
      * Copies h and builds g from the unscaled taps, then divides both by the norm of h. Because g
      * has the same magnitudes, both end up with unit length. If the squared taps sum to 0, the
      * method returns before normalizing and balancePoint stays 0.
      */
     public Wavelet(double[] h, int mode, boolean scale) {
          n = h.length;

          double sqrLen = 0;
          double[] newH = new double[n];
          g = new double[n];
          for(int i = 0; i < n; i++) {
               newH[i] = h[i];
               sqrLen += h[i]*h[i];
               g[i] = Math.pow(-1, i)*h[n-1-i];
          }
          this.h = newH;
          this.mode = mode;
          this.scaleDetails = scale;
          if(sqrLen == 0) return;

          double len = Math.sqrt(sqrLen);
          for(int i = 0; i < n; i++) {
               this.h[i] /= len;
               g[i] /= len;
          }

          // Reads the parameter h, not the normalized copy. Normalizing would not change the ratio
          // anyway.
          double sum2 = 0;
          for(int i = 0; i < h.length; i++) {
               balancePoint += (i+1)*Math.abs(h[i]);
               sum2 += Math.abs(h[i]);
          }
          balancePoint /= sum2;
          balancePoint -= 1;

     }
     /**
      * Returns a copy of the normalized low-pass taps, so callers cannot alter the filter.
      */
     public double[] getCoefficients() {
          double[] result = new double[n];
          for(int i = 0; i < n; i++)
               result[i] = h[i];
          return result;
     }
     public boolean isScalingDetails() {
          return this.scaleDetails;
     }
     public void setScalingDetails(boolean scale) {
          this.scaleDetails = scale;
     }
     public int getMode() {
          return this.mode;
     }
     public void setMode(int m) {
          this.mode = m;
     }

     public int getMultiSteps() {
          return this.multiSteps;
     }
     public void setMultiSteps(int i) {
          this.multiSteps = i;
     }
     public int getType() {
          return this.type;
     }
     /**
      * Periodic convolution with downsampling by 2: out[i] = Σ h[j]·in[(2i+j) mod len], and the
      * detail at i + len/2 uses g. m restarts at 2(i+1) after each pair. Example: 4 taps and 8
      * samples, i = 3 reads in[6], in[7], in[0], in[1].
      */
     public double[] getAnalysis(double[] in) {
          int m = 0;
          int n2 = in.length/2;
          double[] out = new double[in.length];

          for(int i = 0, i2 = n2; i < n2; i++, i2++) {
               out[i] = out[i2] = 0;
               for(int j = 0; j < n; j++, m++) {
                    double in1 = in[m%in.length];
                    out[i] += in1*h[j];
                    out[i2] += in1*g[j];
               }
               m = 2*(i+1);
          }
          return out;
     }
     /**
      * Undecimated analysis: out1[p] = Σ h[z]·in[(p + z·k) mod len], taps spaced k apart, with
      * outputs as long as the input. Unlike the Haar override, this applies no k/2 shift and no
      * extra halving of the low band. The outputs accumulate, relying on new arrays starting at
      * zero.
      */
     public double[][] getRedundantAnalysis(double[] in, int k) {
          if(k < 0) k = -k;
          if(k == 0) k = 1;
          int n2 = in.length;
          double[] out1 = new double[n2];
          double[] out2 = new double[n2];

          for(int outer = 0; outer < n2; outer += k) {
               for(int z = 0; z < n; z++)
                    for(int inner = 0; inner < k; inner++) {
                         double in1 = in[(outer+inner+z*k)%(n2)];
                         int i = (outer+inner)%n2;
                         out1[i] += in1*this.h[z];
                         out2[i] += in1*this.g[z];
                    }
          }
          return new double[][] {out1, out2};
     }
     /**
      * Low-pass half of getAnalysis only.
      */
     public double[] getAnalysisWithoutDetails(double[] in) {
          int n2 = in.length/2;
          double[] out = new double[n2];

          for(int i = 0; i < n2; i++)
               for(int j = 0; j < n; j++)
                    out[i] += h[j]*in[(2*i+j)%in.length];
          return out;
     }
     /**
      * Adjoint of getAnalysis: each approximation and detail coefficient i spreads its filter over
      * out[(2i+j) mod len]. Overlapping contributions add up, which is why out must start zeroed.
      */
     public double[] getSynthesis(double[] in) {
          int n2 = in.length/2;
          double[] out = new double[in.length];

          for(int i = 0, ii2 = n2; i < n2; i++, ii2++) {
               double in1 = in[i];
               double in2 = in[ii2];
               for(int j = 0; j < n; j++)
                    out[(2*i+j)%in.length] += in2*g[j] + in1*h[j];
          }
          return out;
     }
     /**
      * Packs the two bands. On a HaarWavelet, this call reaches the Haar override.
      */
     public double[] getRedundantSynthesis(double[] data1, double[] data2, int k) {
          return getRedundantSynthesis(new double[][] {data1, data2}, k);
     }
     /**
      * Reads only positions outer+z, with outer a multiple of 2k and z < k. For each residue z mod
      * k, these are the even-indexed samples of the stride-k subsequence. So the method applies
      * the adjoint of a decimated transform to each of the k interleaved subsequences. in1 is read
      * without wrapping, so k must not exceed its length.
      */
     public double[] getRedundantSynthesis(double[][] in, int k) {
          if(k < 0) k = -k;
          if(k == 0) k = 1;

          double[] in1 = in[0];
          double[] in2 = in[1];
          int n2 = in1.length;
          double[] out = new double[n2];

          for(int outer = 0; outer < n2; outer += 2*k) {
               for(int z = 0; z < k; z++) {
                    double i1 = in1[outer+z];
                    double i2 = in2[outer+z];
                    for(int inner = 0; inner < n; inner++)
                         out[(outer+z+inner*k)%(n2)] += i1*h[inner] + i2*g[inner];
               }
          }
          return out;
     }
     /**
      * Treats every detail as zero and doubles the length, spreading each coefficient with h only.
      */
     public double[] getSynthesisWithoutDetails(double[] in) {
          int n2 = 2*in.length;
          int n3 = n2/2;
          double[] out = new double[n2];
          for(int i = 0; i < n3; i++)
               for(int j = 0; j < n; j++) {
                    out[(2*i+j)%(n2)] += in[i]*h[j];
               }
          return out;
     }

     /**
      * TOTAL modes build the whole pyramid, MULTI modes build multiSteps levels, and any other
      * mode runs one level with scaleDetails applied.
      */
     public Layer of(ProgressHandler handler, Layer layer)
       throws PictureException {
          Layer rc;
          switch(mode) {
               case TOTAL_ANALYSIS:
                    rc = createNewInstance(layer, getTotalAnalysis(handler, layer));
                    break;
               case TOTAL_SYNTHESIS:
                    rc = createNewInstance(layer, getTotalSynthesis(handler, layer));
                    break;
               case MULTI_ANALYSIS:
                    rc = createNewInstance(layer, getAlmostTotalAnalysis(handler, layer.data, multiSteps));
                    break;
               case MULTI_SYNTHESIS:
                    rc = createNewInstance(layer, getAlmostTotalSynthesis(handler, layer.data, multiSteps));
                    break;
               default:
                    rc = createNewInstance(layer, transform(handler, mode, layer.data));
          }
          return rc;
     }

     /**
      * transform calls handler.step once per input row and once per output row, so one level on
      * width w costs 2w per layer. Full pyramid levels w, w/2, …, 2 sum to 2(2w − 2) = 4(w − 1);
      * for example w = 8 gives 16 + 8 + 4 = 28.
      */
     public int getNumberOfProgressSteps(Picture p) {
          if(mode != TOTAL_ANALYSIS && mode != TOTAL_SYNTHESIS)
               return 2*p.getWidth()*p.getNumberOfLayers();
          return 4*(p.getWidth() -1) * p.getNumberOfLayers();
     }
     /**
      * Builds the full pyramid unscaled, then for each k = length, length/2, …, 1 multiplies every
      * entry outside the top-left k×k square by 2. An entry whose larger index lies in [s/2, s) is
      * hit for k = s/2, …, 1, so it ends up multiplied by s. For length 8 the bands get ×8, ×4 and
      * ×2, and (0,0) is unchanged.
      */
     public synchronized double[][] getTotalAnalysis(final ProgressHandler handler, Layer layer)
       throws PictureException {
          double[][] result = getTotalAnalysis(handler, layer.data, Integer.MAX_VALUE);
          double factor = 1/SCALE_FACTOR;
          int length = layer.getWidth();
          if(scaleDetails) {
               for(int k = length; k > 0; k/=2) {
                    // The two updates cover rows ≥ k in full and, for rows < k, only columns ≥ k,
                    // so no entry is scaled twice for the same k.
                    for(int l = k; l < length; l++)
                         for(int m = 0; m < length; m++) {
                              result[l][m] /= factor;
                              if(m < k) result[m][l] /= factor;
                         }
               }
          }
          return result;
     }
     public synchronized double[][] getAlmostTotalAnalysis(final ProgressHandler handler, double[][] data, int k)
       throws PictureException {
          double[][] result = getTotalAnalysis(handler, data, k);
          int length = result.length;
          // k1 is the edge length of the coarsest approximation after k levels, and halving stops
          // at 0. For example, length 64 with k = 3 gives k1 = 8. Only the bands produced by those
          // levels get scaled, the coarsest one starting at k1 included.
          int k1 = length, i = 0;
          while(i < k && k1 > 0) {
               k1 /= 2;
               i++;
          }
          double factor = 1/SCALE_FACTOR;
          if(scaleDetails) {
               // For length 64 and k = 3, l runs 64, 32, 16, 8. The finest band is scaled by ×8,
               // the next by ×4, the band next to the approximation by ×2, and the 8×8
               // approximation is left unchanged.
               for(int l = length; l >= Math.max(k1, 1); l/=2) {
                    for(int l2 = l; l2 < length; l2++)
                         for(int m = 0; m < length; m++) {
                              result[l2][m] /= factor;
                              if(m < l) result[m][l2] /= factor;
                         }
               }
          }
          return result;
     }
     /**
      * Transforms one level, copies the top-left quarter (the approximation), transforms it
      * recursively with one level fewer, and copies it back. Stops when k is 0 (returning data
      * itself) or the edge is 2 or less. Always unscaled; callers scale the finished pyramid.
      */
     private double[][] getTotalAnalysis(final ProgressHandler handler, double[][] data, int k)
       throws PictureException {
          if(k == 0) return data;
          int n1 = data.length, n2 = -1;
          if(data.length > 0) n2 = data[0].length;
          double[][] result = transform(handler, ANALYSIS, data, false);
          if(n1 <= 2) return result;

          int n3 = n1/2;
          int n4 = n2/2;
          double[][] next = new double[n3][n4];
          for(int i3 = 0; i3 < n3; i3++)
               for(int i4 = 0; i4 < n4; i4++)
                    next[i3][i4] = result[i3][i4];
          next = getTotalAnalysis(handler, next, k-1);

          for(int i3 = 0; i3 < n3; i3++)
               for(int i4 = 0; i4 < n4; i4++)
                    result[i3][i4] = next[i3][i4];
          return result;
     }
     /**
      * Works on a copy, so layer.data is left unchanged. With scaleDetails, it divides by 2 over
      * the same regions that getTotalAnalysis multiplies, undoing its ×s factors before the full
      * inverse.
      */
     public synchronized double[][] getTotalSynthesis(final ProgressHandler handler, Layer layer)
       throws PictureException {
          int n1 = layer.data.length, n2 = -1;
          if(layer.data.length > 0) n2 = layer.data[0].length;
          double[][] result = new double[n1][n2];
          for(int i1 = 0; i1 < n1; i1++)
               for(int i2 = 0; i2 < n2; i2++)
                    result[i1][i2] = layer.data[i1][i2];
          n1 = layer.getWidth();
          if(scaleDetails) {
               for(int k1 = n1; k1 > 0; k1/=2) {
                    for(int l = k1; l < n1; l++)
                         for(int m = 0; m < n1; m++) {
                              result[l][m] /= SCALE_FACTOR;
                              if(m < k1) result[m][l] /= SCALE_FACTOR;
                         }
               }
          }
          return getTotalSynthesis(handler, result, Integer.MAX_VALUE);
     }
     /**
      * k must equal the level count used for analysis. Dividing by SCALE_FACTOR for each l
      * reverses the multiplications of getAlmostTotalAnalysis over the same squares.
      */
     public synchronized double[][] getAlmostTotalSynthesis(final ProgressHandler handler, double[][] data, int k)
       throws PictureException {
          int n1 = data.length, n2 = -1;
          if(data.length > 0) n2 = data[0].length;
          double[][] result = new double[n1][n2];
          for(int i1 = 0; i1 < n1; i1++)
               for(int i2 = 0; i2 < n2; i2++)
                    result[i1][i2] = data[i1][i2];
          n1 = data.length;
          int k1 = n1, i = 0;
          while(i < k && k1 > 0) {
               k1 /= 2;
               i++;
          }
          double factor = SCALE_FACTOR;
          if(scaleDetails) {
               for(int l = n1; l >= Math.max(k1, 1); l/=2) {
                    for(int l2 = l; l2 < n1; l2++)
                         for(int m = 0; m < n1; m++) {
                              result[l2][m] /= factor;
                              if(m < l) result[m][l2] /= factor;
                         }
               }
          }
          return getTotalSynthesis(handler, result, k);
     }
     /**
      * Runs in the opposite order to analysis. The top-left quarter is first rebuilt recursively
      * and written back into data, which is mutated. Only then is this level synthesized, because
      * it needs the complete approximation. With edge 64 and k = 3, the 8×8 quarter is returned as
      * is, and syntheses run at 16, 32 and 64.
      */
     private double[][] getTotalSynthesis(final ProgressHandler handler, double[][] data, int k)
       throws PictureException {
          if(k == 0) return data;
          int n1 = data.length, n2 = -1;
          if(data.length > 0) n2 = data[0].length;
          if(n1 <= 2) return transform(handler, SYNTHESIS, data, false);

          int n3 = n1/2;
          int n4 = n2/2;
          double[][] next = new double[n3][n4];
          for(int i3 = 0; i3 < n3; i3++)
               for(int i4 = 0; i4 < n4; i4++)
                    next[i3][i4] = data[i3][i4];
          next = getTotalSynthesis(handler, next, k-1);
          for(int i3 = 0; i3 < n3; i3++)
               for(int i4 = 0; i4 < n4; i4++)
                    data[i3][i4] = next[i3][i4];
          return transform(handler, SYNTHESIS, data, false);
     }
     private double[][] transform(final ProgressHandler handler, int mode, double[][] data)
       throws PictureException {
          return transform(handler, mode, data, scaleDetails);
     }
     /**
      * Validates that the array is square with a power-of-two edge. The first pass transforms each
      * row and stores it transposed; the second pass transforms the rows of result, which are the
      * original columns; a final in-place swap restores the orientation.
      */
     private double[][] transform(final ProgressHandler handler, int mode, double[][] data, boolean scale)
       throws PictureException {
          int n1 = data.length, n2 = -1;
          if(data.length > 0) n2 = data[0].length;
          if(n2 != n1 || !isPowerOfTwo(n1))
               throw new PictureException("Das Bild ist nicht quadratisch oder\nhat keine Zweierpotenz als Kantenlänge");

          // Without-details modes halve or double the output edge. result starts as n2 × n1 and
          // becomes n2 × n2 after the second pass, which the square swap loop needs.
          if(mode == ANALYSIS_WITHOUT_DETAILS) n2 /= 2;
          if(mode == SYNTHESIS_WITHOUT_DETAILS) n2 *= 2;

          // For SYNTHESIS the input is divided in place: entries in rows ≥ n/2 or columns ≥ n/2
          // are divided by 2, and the bottom-right quarter, hit by both statements, by 4.
          if(scale) {
               if(mode == SYNTHESIS) {
                    for(int i1 = n2/2; i1 < n2; i1++)
                         for(int i2 = 0; i2 < n2; i2++) {
                              data[i1][i2] /= SCALE_FACTOR;
                              data[i2][i1] /= SCALE_FACTOR;
                         }
               }
          }
          double[][] result = new double[n2][n1];
          double[] next = null;
          for(int i = 0; i < n1; i++) {
               if(handler != null) handler.step();
               switch(mode) {
                    case ANALYSIS:
                         next = getAnalysis(data[i]);
                         break;
                    case SYNTHESIS:
                         next = getSynthesis(data[i]);
                         break;
                    case ANALYSIS_WITHOUT_DETAILS:
                         next = getAnalysisWithoutDetails(data[i]);
                         break;
                    case SYNTHESIS_WITHOUT_DETAILS:
                         next = getSynthesisWithoutDetails(data[i]);
                         break;
                    default: throw new PictureException("Ungültiger Wavelet-Modus");
               }
               for(int j = 0; j < next.length; j++)
                    result[j][i] = next[j];
          }
          for(int i = 0; i < result.length; i++) {
               if(handler != null) handler.step();
               switch(mode) {
                    case ANALYSIS: result[i] = getAnalysis(result[i]); break;
                    case SYNTHESIS: result[i] = getSynthesis(result[i]); break;
                    case ANALYSIS_WITHOUT_DETAILS:
                         result[i] = getAnalysisWithoutDetails(result[i]); break;
                    case SYNTHESIS_WITHOUT_DETAILS:
                         result[i] = getSynthesisWithoutDetails(result[i]); break;
               }
          }
          for(int i1 = 0; i1 < result.length; i1++) {
               for(int i2 = 0; i2 < i1; i2++) {
                    // This local h is a swap temporary that hides the filter field.
                    double h = result[i1][i2];
                    result[i1][i2] = result[i2][i1];
                    result[i2][i1] = h;
               }
          }

          // After ANALYSIS, the detail quarters gain ×2 and the bottom-right quarter ×4, mirroring
          // the division applied before SYNTHESIS.
          if(scale) {
               if(mode == ANALYSIS) {
                    for(int i1 = n2/2; i1 < n2; i1++)
                         for(int i2 = 0; i2 < n2; i2++) {
                              result[i1][i2] *= SCALE_FACTOR;
                              result[i2][i1] *= SCALE_FACTOR;
                         }
               }
               if(mode == SYNTHESIS) {
                    // Skalierung der Eingabedaten wieder rückgängig machen
                    for(int i1 = n2/2; i1 < n2; i1++)
                         for(int i2 = 0; i2 < n2; i2++) {
                              data[i1][i2] *= SCALE_FACTOR;
                              data[i2][i1] *= SCALE_FACTOR;
                         }
                    return result;
               }
          }
          return result;
     }

     /**
      * For width w = 2^n, builds 1 + 3n layers. Each level k = 1, 2, 4, … < w decomposes the
      * current approximation in layers[0] with stride k and stores its three details at 3s+1 to
      * 3s+3. Example: w = 8 gives 10 layers, with k = 1 in 1–3, k = 2 in 4–6 and k = 4 in 7–9;
      * layer 0 ends as the final approximation.
      */
     public Picture getRedundantAnalysis(Picture p) throws PictureException {
          Layer l = p.getLayer(0);
          if(p.getNumberOfLayers() > 1)
               throw new PictureException("Das Bild darf nur eine Ebene haben.");
          if(p.getWidth() != p.getHeight())
               throw new PictureException("Das Bild ist nicht quadratisch.");
          if(!isPowerOfTwo(p.getWidth()))
               throw new PictureException("Das Bild muß als Kantenlänge Zweierpotenzen haben!");
          int n = (int)(Math.log(p.getWidth())/Math.log(2));
          Layer[] layers = new Layer[1+3*n];
          layers[0] = l;
          int s=0;
          for(int k = 1; k < p.getWidth(); k*=2, s++) {
               Layer[] newLayers = getRedundantAnalysis(layers[0], k);
               layers[0]=newLayers[0];
               for(int k2 = 1; k2 < 4; k2++)
                    layers[k2+3*s]=newLayers[k2];
          }
          return new Picture(p, layers);
     }

     /**
      * Separable undecimated step: rows are split into low and high, transposed, split again along
      * the other axis, and transposed back. Index 1 holds high along the second array index and
      * low along the first, index 2 the reverse, and index 3 high along both. Every output has the
      * input's size.
      */
     private Layer[] getRedundantAnalysis(Layer l, int k) {
          int n = l.getWidth();
          double[][] in = new double[n][n];
          for(int i = 0; i < n; i++)
               for(int j = 0; j < n; j++)
                    in[i][j] = l.data[i][j];
          double[][] ll = new double[n][];
          double[][] lh = new double[n][];
          double[][] hl = new double[n][];
          double[][] hh = new double[n][];
          for(int i = 0; i < n; i++) {
               double[][] next = getRedundantAnalysis(in[i], k);
               ll[i] = next[0];
               lh[i] = next[1];
          }
          for(int i = 0; i < n; i++)
               for(int j = 0; j < i; j++) {
                    double d = ll[i][j];
                    ll[i][j] = ll[j][i];
                    ll[j][i] = d;
                    d = lh[i][j];
                    lh[i][j] = lh[j][i];
                    lh[j][i] = d;
               }
          for(int i = 0; i < n; i++) {
               double[][] next = getRedundantAnalysis(ll[i], k);
               ll[i] = next[0];
               hl[i] = next[1];
               next = getRedundantAnalysis(lh[i], k);
               lh[i] = next[0];
               hh[i] = next[1];
          }
          for(int i = 0; i < n; i++)
               for(int j = 0; j < i; j++) {
                    double d = ll[i][j];
                    ll[i][j] = ll[j][i];
                    ll[j][i] = d;
                    d = lh[i][j];
                    lh[i][j] = lh[j][i];
                    lh[j][i] = d;
                    d = hl[i][j];
                    hl[i][j] = hl[j][i];
                    hl[j][i] = d;
                    d = hh[i][j];
                    hh[i][j] = hh[j][i];
                    hh[j][i] = d;
               }

          return new Layer[] {new Layer(ll), new Layer(lh), new Layer(hl), new Layer(hh)};
     }

     /**
      * Expects 1 + 3m layers in the layout getRedundantAnalysis writes. It merges the detail
      * triples from level m−1 down to 0, so the largest stride comes first, and ends with a single
      * layer. The power-of-two edge is not checked here.
      */
     public Picture getRedundantSynthesis(Picture p) throws PictureException {
          if((p.getNumberOfLayers()-1)%3 != 0)
               throw new PictureException("Ungültige Anzahl von Ebenen");
          if(p.getWidth() != p.getHeight())
               throw new PictureException("Das Bild ist nicht quadratisch.");
          Layer l = p.getLayer(0);
          for(int k = (p.getNumberOfLayers()-1)/3-1; k >= 0; k--) {
               l = getRedundantSynthesis(l, p.getLayer(3*k+1), p.getLayer(3*k+2),
                 p.getLayer(3*k+3), k);
          }
          return new Picture(p, new Layer[] {l});
     }

     /**
      * l2 goes to in3 and l3 to in2, so rows merge (l1, l2) and (l3, l4), the pairs that differ
      * only along the second index. The two results are then transposed, merged along the other
      * axis, and transposed back, using stride k = 2^level.
      */
     private Layer getRedundantSynthesis(Layer l1,
       Layer l2, Layer l3, Layer l4, int level) {
          int n = l1.getWidth();
          int k = (int)Math.pow(2, level);
          double[][] in1 = new double[n][n];
          double[][] in2 = new double[n][n];
          double[][] in3 = new double[n][n];
          double[][] in4 = new double[n][n];
          for(int i = 0; i < n; i++)
               for(int j = 0; j < n; j++) {
                    in1[i][j] = l1.data[i][j];
                    in3[i][j] = l2.data[i][j];
                    in2[i][j] = l3.data[i][j];
                    in4[i][j] = l4.data[i][j];
               }

          double[][] ll = new double[n][];
          double[][] hl = new double[n][];
          for(int i = 0; i < n; i++) {
               ll[i] = getRedundantSynthesis(in1[i], in3[i], k);
               hl[i] = getRedundantSynthesis(in2[i], in4[i], k);
          }
          for(int i = 0; i < n; i++)
               for(int j = 0; j < i; j++) {
                    double d = ll[i][j];
                    ll[i][j] = ll[j][i];
                    ll[j][i] = d;
                    d = hl[i][j];
                    hl[i][j] = hl[j][i];
                    hl[j][i] = d;
               }
          for(int i = 0; i < n; i++)
               ll[i] = getRedundantSynthesis(ll[i], hl[i], k);

          for(int i = 0; i < n; i++)
               for(int j = 0; j < i; j++) {
                    double d = ll[i][j];
                    ll[i][j] = ll[j][i];
                    ll[j][i] = d;
               }

          return new Layer(ll);
     }
     /**
      * Returns the options dialog bound to this instance.
      */
     public DialogPane filterOptionPane(JFrame frame, Picture p) throws PictureException {
          return new WaveletPane(frame, p, this);
     }

     /**
      * Runs a redundant Haar round trip on 8 random samples for strides 1, 2 and 4. Since 8 is a
      * multiple of 2k each time, each printed line should repeat the first up to rounding.
      */
     public static void main(String[] argv) {
          double[] in = new double[8];
          for(int i = 0; i < 8; i++) {
               in[i] = Math.random();
               System.out.print("" + in[i] + ", ");
          }
          System.out.println();

          Wavelet wavelet = Wavelet.getHaarWavelet(ANALYSIS);
          for(int k = 1; k < 8; k*=2) {
               double[][] ana = wavelet.getRedundantAnalysis(in, k);
               in = wavelet.getRedundantSynthesis(ana, k);
               for(int i = 0; i < 8; i++)
                    System.out.print("" + in[i] + ", ");
               System.out.println();
          }

     }
}
