package picture.filetype;

import picture.PictureProperty;

/**
 * Interface which is based on PictureProperty. It contains methods which are
 * specifically required for the PGM format.
 */
public interface PGMPictureProperty

extends PictureProperty {


	/** Der ASCII-Modus. */
	public static final int ASCII_FORMAT = 1;

	/** Der RAW-Modus. */
	public static final int RAW_FORMAT = 2;


	/**
	 * Liefert das Format. Mögliche Werte sind ASCII_FORMAT und RAW_FORMAT. */
	public int getFormat()
	;

	/**
	 * Number of Gray scales eg. 256 or 65536.
	 */
	public long getNumberOfGrayScales();
	/**
	 * Returns the comment for first channel of data.
	 */
	public String[] getComment();
}
