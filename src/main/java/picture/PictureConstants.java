/*
 * Integer codes choosing which part of complex picture data is saved or presented; each PRESENT
 * code equals its SAVE code (0–3), and SAVE_COMPLEX (4) has no presentation counterpart.
 */
package picture;

public interface PictureConstants {
    public static final int SAVE_REAL_PART = 0;
    public static final int SAVE_IMAGINARY_PART = 1;
    public static final int SAVE_POLAR_ANGLE = 2;
    public static final int SAVE_ABSOLUTE_VALUE = 3;
    public static final int SAVE_COMPLEX = 4;

    public static final int PRESENT_REAL_PART = SAVE_REAL_PART;
    public static final int PRESENT_IMAGINARY_PART = SAVE_IMAGINARY_PART;
    public static final int PRESENT_POLAR_ANGLE = SAVE_POLAR_ANGLE;
    public static final int PRESENT_ABSOLUTE_VALUE = SAVE_ABSOLUTE_VALUE;
}
