/*
 * Filters a picture in the frequency domain. `of` takes the forward FFT of the input, builds a
 * filter mask of the spectrum's size from the current mode, multiplies the two pointwise as
 * complex values and applies the inverse FFT. The mode comes from band, high or low pass bounds, a
 * picture scaled to the spectrum, or a term. `setPicture` and `setFunction` switch the mode
 * themselves, while `setMode` only accepts the three pass modes. The last input and its spectrum
 * are cached by reference. Serialization stores the mask picture as raw layer arrays, because
 * `Picture` itself is written by hand.
 */
package picture.filter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JFrame;

import picture.DefaultTransformation;
import picture.FilterPicture;
import picture.FundamentalOperation;
import picture.Layer;
import picture.Picture;
import picture.PictureException;
import picture.ProgressHandler;
import picture.gui.DialogPane;
import picture.gui.FilterPane;
import picture.math.Term;

/**
 * Dieses Objekt ermöglicht die Ausführung eines Passfilters auf einem
 * Spektrum.
 */
public class PassFilter extends DefaultTransformation {
    public static final int BANDPASSFILTER = 0; // bandpass ungedämpft 1 oder 0 in Grenzen
    public static final int HIGHPASSFILTER = 1; // höhenpass, hochpassfilter
    public static final int LOWPASSFILTER = 2; // tiefenpass, tiefpassfilter

    /**
     * Filterart Datei: Bild als Maske benutzen (wird auf die Größe des
     * Spektrums skaliert)
     */
    public static final int FILE = 3;

    /**
     * Filterart Term: filterung erfolgt durch Anwendung der mathematischen
     * Funktion
     */
    public static final int TERM = 4;

    /**
     * Static, so every PassFilter shares these two transform objects; `fftI` is the inverse
     * transform applied at the end of `of`.
     */
    private static final FFT fft = new FFT(false, false);
    private static final FFT fftI = new FFT(true, false);
    // punktweise Multiplikation von Spektrum und Filter
    private static final FundamentalOperation mal = new FundamentalOperation(FundamentalOperation.COMPLEX_PRODUCT);

    /** Einstellung in Grenzen */
    private double min = 0.3333333333333333, max = 0.6666666666666666;

    /** Einstellung sanfte ÜBergänge */
    private boolean graduell = false;

    // Attribute für die verschiedenen Arten der Filterung
    private int mode;
    private Term term; // Filter mit benutzerdefinierter Funktion (TERM)
    private transient Picture picture; // image als Filter (FILE), written by writeObject

    /**
     * Cache for `of`. It is transient, so a deserialized filter always computes the spectrum
     * afresh.
     */
    private transient Picture previousInput, previousSpectrum;

    /** Picture is not serializable: the filter picture is written as the values of its layers. */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The default fields must be written first, because `readObject` reads them in this same
        // order before the layer array.
        out.defaultWriteObject();
        double[][][] d = null;
        if (picture != null) {
            d = new double[picture.getNumberOfLayers()][][];
            for (int i = 0; i < d.length; i++) d[i] = picture.getLayer(i).data;
        }
        // A null array is written when no picture is set, so `readObject` then leaves `picture`
        // null.
        out.writeObject(d);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        double[][][] d = (double[][][]) in.readObject();
        if (d != null) {
            Layer[] l = new Layer[d.length];
            for (int i = 0; i < l.length; i++) l[i] = new Layer(d[i]);
            picture = new Picture(l);
        }
    }

    /**
     * Only the three pass modes are accepted here; passing FILE or TERM throws, and those modes
     * are reached through the Picture and Term constructors.
     */
    public PassFilter(int mode) throws IllegalArgumentException {
        setMode(mode);
    }

    public PassFilter(double min, double max) {
        this.mode = BANDPASSFILTER;
        setBounds(min, max);
    }

    public PassFilter(Picture f) {
        setPicture(f);
    }

    public PassFilter(Term f) {
        setFunction(f);
    }

    /**
     * Reversed bounds are swapped, e.g. `setBounds(0.8, 0.2)` stores `min` 0.2 and `max` 0.8.
     */
    public void setBounds(double min, double max) {
        if (min > max) {
            double c = min;
            min = max;
            max = c;
        }
        this.min = min;
        this.max = max;
    }

    public double[] getBounds() {
        // A fresh array on each call, so writing into it leaves the filter's bounds unchanged.
        return new double[] { min, max };
    }

    public void setMode(int mode) throws IllegalArgumentException {
        if (mode != BANDPASSFILTER &&
                mode != HIGHPASSFILTER &&
                mode != LOWPASSFILTER)
            throw new IllegalArgumentException("Ungültige Filterart");
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setPicture(Picture f) {
        this.mode = FILE;
        this.picture = f;
    }

    public Picture getPicture() {
        return picture;
    }

    public void setFunction(Term f) {
        this.mode = TERM;
        this.term = f;
    }

    public Term getFunction() {
        return term;
    }

    public void setGraduell(boolean b) {
        this.graduell = b;
    }

    public boolean isGraduell() {
        return this.graduell;
    }

    public FilterPicture createFilterPicture(int width, int height) throws PictureException {
        return (FilterPicture) createFilter(width, height).getViewableInstance();
    }

    private FilterPicture createFilter(int width, int height) throws PictureException {
        FilterPicture filter = null;
        // The mode picks the constructor. The three pass modes share one path, and `mode` is
        // handed on so FilterPicture can tell them apart.
        switch (mode) {
            case BANDPASSFILTER:
            case HIGHPASSFILTER:
            case LOWPASSFILTER:
                filter = new FilterPicture(mode, min, max, width, height, graduell);
                break;
            case FILE:
                // The mask picture is rescaled to the spectrum's width and height on every call.
                filter = new FilterPicture(picture.getScaledInstance(width, height));
                break;
            case TERM:
                filter = new FilterPicture(term, width, height);
                break;
        }
        return filter;
    }

    @Override
    public int getNumberOfProgressSteps(Picture in) {
        return 4 * in.getWidth();
    }

    @Override
    public Picture of(Picture input) throws PictureException {
        ProgressHandler h = input.getProgressHandler();

        Picture spectrum;
        // Compared by reference: passing the same Picture object again reuses its spectrum and
        // skips the forward FFT.
        if (input == previousInput) {
            spectrum = previousSpectrum;
        } else {
            spectrum = fft.of(input);
            previousInput = input;
            previousSpectrum = spectrum;
        }

        int w = spectrum.getWidth(), hoehe = spectrum.getHeight();
        FilterPicture filter = createFilter(w, hoehe);
        // The filter holds frequency (u,v) at (2u,2v), measured from (0,0), as its view shows it.
        // Bins past half the side are the negative frequencies of the unshifted spectrum.
        Layer[] l = new Layer[filter.getNumberOfLayers()];
        for (int k = 0; k < l.length; k++) {
            double[][] d = new double[w][hoehe];
            // Folds each bin onto the filter's (2u,2v) layout. For w = 8: u=3 reads 6, u=4 gives
            // min(8,7)=7, u=5 mirrors to 3 and reads 6, and u=7 mirrors to 1 and reads 2.
            for (int u = 0; u < w; u++)
                for (int v = 0; v < hoehe; v++)
                    d[u][v] = filter.getLayer(k).getValue(Math.min(2 * Math.min(u, w - u), w - 1),
                            Math.min(2 * Math.min(v, hoehe - v), hoehe - 1));
            l[k] = new Layer(d);
        }
        // The input's progress handler is moved onto the product so that the inverse FFT reports
        // to the caller's handler.
        Picture result = mal.of(spectrum, new Picture(l));
        result.setProgressHandler(h);
        return fftI.of(result);
    }

    @Override
    public Layer of(ProgressHandler h, Layer f) throws PictureException {
        // A mask needs the whole spectrum, so per-layer application is refused and `of(Picture)`
        // is the only working path.
        throw new PictureException("Passfilter können nur auf Ebenenbildern angewandt werden.");
    }

    @Override
    public DialogPane filterOptionPane(JFrame owner, Picture source)
            throws PictureException {
        // The pane receives this object, so its settings edit this filter directly.
        return new FilterPane(owner, source, this);
    }

}
