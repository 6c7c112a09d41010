package picture.filetype;

import java.util.Enumeration;

import picture.PictureProperty;

/**
 * Interface which is based on PictureProperty. It contains methods which are
 * specifically required for the JIPP format.
 */
public interface JippPictureProperty extends PictureProperty {


	/**
	 * Shall a data compression rather than a quantisation be performed?
	 */
	public boolean waveletCompression();

	/**
	 * If in case of a data compression the resulting values are shall be
	 * scaled, so that the mean value of the compressed picture is equal to
	 * the mean value of the original one.
	 */
	public boolean waveletDetailsScaling();

	/**
	 * For the JIPP coder: The number of wavlet iterations which shall be performed
	 */
	public int getTotalNumberOfIterationsInWaveletAnalysis();

	/**
	 * For the JIPP coder: The number of wavlet iterations just doing tand without
	 * erasing the wavelet details
	 */
	public int getNumberOfIterationsWithoutDetailsInWaveletAnalysis();

	/**
	 * Returns an @link{Enumeration}, which returns all coding streams which are used for
	 * entropy coding. A coding stream contains the method which shall be used for a speciffic
	 * @link{CodingStreamTree} and the settings for this method. The @link{Enumeration} contains as much
	 * elements as trees in the hierarchy.
	 */
	public Enumeration getCodingStreams();


	/**
	 * Returns the comment for first channel of data.
	 */
	public String[] getComment();

	/**
	 * Returns the stored checksum for first channel of data.
	 */
	public String getChecksum();

	/**
	 * Should the header be compressed
	 */
	public boolean compressHeader();

	/**
	 * Should the original data be quantized or not?
	 */
	public boolean digitize();

	/**
	 * Number of gray scales. Only usefull with digitize() is true
	 */
	public long getNumberOfGrayScales();

}
