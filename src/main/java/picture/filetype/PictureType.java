package picture.filetype;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;

import picture.Picture;
import picture.PictureException;
import picture.PictureProperty;
import picture.gui.DialogPane;

/**
 * Abstract superclass for picture types. Manages loading and saving of pictures.
 */
abstract public class PictureType {

	PictureType() { }

	/**
	 * Returns a file extension typical for the respective format, e.g. "txt".
	 */
    abstract public String getExtension ();

	/**
	 * Returns a short description of the file format.
	 */
    abstract public String getDescription ();

	/**
	 * Returns a GUI panel to adjust the save options.
	 */
    public DialogPane getSaveOptionsPane (JFrame p_parent, Picture p_pic)
	throws PictureException {
		return null;
	}

	/**
	 * Loads a picture of this format from an InputStream.
	 */
    abstract public Picture load (InputStream p_in)
	throws PictureException, IOException;

    /**
	 * Saves a picture in this format.
	 */
	public void save (Picture p_pic, OutputStream p_out)
	throws PictureException, IOException {
		save(p_pic, null, p_out);
	}

	/**
	 * Saves a picture in this format. The PictureProperty argument carries
	 * some additional information on the picture.
	 */
	abstract public void save (Picture p_pic, PictureProperty p_pp, OutputStream p_out)
	throws PictureException, IOException;

}
