/*
 * Mirrors every layer of a picture into a new array. HORIZONTAL reverses the first index (x), and
 * VERTICAL reverses the second index (y).
 */
package picture.filter;

import picture.DefaultTransformation;
import picture.Layer;
import picture.Picture;
import picture.ProgressHandler;

/**
 *  Dieses Filterobjekt spiegelt Bilder horizontal und vertikal.
 */
public class Reflection extends DefaultTransformation {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int mode = Reflection.HORIZONTAL;

    public Reflection() {
    }

    /**
     * Any value other than VERTICAL falls back to HORIZONTAL, so invalid modes never reach the
     * switch.
     */
    public Reflection(int mode) {
        this.mode = Reflection.HORIZONTAL;
        if (mode == Reflection.VERTICAL)
            this.mode = Reflection.VERTICAL;
    }

    public int getNumberOfProgressSteps(Picture in) {
        return 0;
    }

    public Layer of(ProgressHandler h, Layer f) {
        int width = f.getWidth();
        int height = f.getHeight();
        // The result goes into a new array and the input layer is only read. For example, with
        // width 4, HORIZONTAL copies column 3 into column 0 and column 0 into column 3.
        double[][] data = new double[width][height];
        switch (mode) {
            case HORIZONTAL:
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        data[x][y] = f.data[width - 1 - x][y];
                    }
                }
                break;
            case VERTICAL:
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        data[x][y] = f.data[x][height - 1 - y];
                    }
                }
                break;
        }
        return createNewInstance(f, data);
    }

}
