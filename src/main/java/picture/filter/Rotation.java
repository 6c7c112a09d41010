/*
 * Rotates every layer by a multiple of 90 degrees, chosen by `turns`. For one and three turns the
 * output array has width and height swapped.
 */
package picture.filter;

import picture.DefaultTransformation;
import picture.Layer;
import picture.Picture;
import picture.ProgressHandler;

/**
 *  Dieses Filterobjekt rotiert Bilder um 90, 180, oder 270 Grad
 */
public class Rotation extends DefaultTransformation {
    private int turns = 0; // Anzahl der zu rotierenden 90 Grad

    public Rotation() {
    }

    /**
     * Normalizes to 0..3, e.g. -1 becomes 3 and 5 becomes 1.
     */
    public Rotation(int turns) {
        while (turns < 0)
            turns += 4;
        this.turns = turns % 4;
    }

    public int getNumberOfProgressSteps(Picture in) {
        return 0;
    }

    public Layer of(ProgressHandler h, Layer f) {
        int x, y;
        // For zero turns this original array itself is passed to `createNewInstance`; every other
        // case builds a new one.
        double[][] data = f.data;
        int width = f.getWidth();
        int height = f.getHeight();
        switch (turns) {
            case 0:
                break;
            case 1:
                // For width 3 and height 2 the result is `[2][3]`, and `data[x][y]` takes
                // `f.data[2 - y][x]`, so the output's first row comes from the input's last
                // column.
                data = new double[height][width];
                for (x = 0; x < height; x++) {
                    for (y = 0; y < width; y++) {
                        data[x][y] = f.data[width - 1 - y][x];
                    }
                }
                break;
            case 2:
                data = new double[width][height];
                for (x = 0; x < width; x++) {
                    for (y = 0; y < height; y++) {
                        data[x][y] = f.data[width - 1 - x][height - 1 - y];
                    }
                }
                break;
            case 3:
                data = new double[height][width];
                for (x = 0; x < height; x++) {
                    for (y = 0; y < width; y++) {
                        // Reverses the mapping of case 1: `data[x][y]` takes
                        // `f.data[y][height-1-x]`.
                        data[x][y] = f.data[y][height - 1 - x];
                    }
                }
                break;
        }
        return createNewInstance(f, data);
    }

}
