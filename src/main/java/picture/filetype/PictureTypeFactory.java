package picture.filetype;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

import picture.Picture;
import picture.PictureException;

/**
 * Provides information on all available file formats and loads and saves by
 * delegating the task to the respective PictureType subclasses.
 */
public class PictureTypeFactory {
	static private Vector ptvec = new Vector();

	/**
	 * Registers a picture type. Called by the static initializers of the
	 * PictureType subclasses.
	 */
	static public void registerPictureType (PictureType p_factory) {
		ptvec.add(p_factory);
	}

	/**
	 * Fetches the default format - the one registered first. This is quick
	 * n' dirty.
	 */
	static public PictureType getDefaultPictureType () {
		return (PictureType)ptvec.get(0);
	}

	/** Get all stored picture types. */
	static public ListIterator getAllPictureTypes () {
		return ptvec.listIterator();
	}

	/**
	 * Get the PictureType object dealing with a certain extension.
	 * If no such one was registered, an exception will be thrown. */
	static public PictureType getPictureTypeByExtension (String p_string)
	throws PictureException {
		for(Iterator ii=ptvec.iterator(); ii.hasNext(); ) {
			PictureType factory = (PictureType)ii.next();
			if (p_string.equalsIgnoreCase(factory.getExtension()))
				return factory;
		}
		throw new PictureException("Gewünschtes Dateiformat nicht registriert!");
	}


// Load methods
// ----------------------------------------------------------------------------

	/**
	 * Loads a picture from a file.
	 */
	public static Picture loadPicture(String p_fname)
	throws IOException, PictureException {
		Picture pic = loadPicture(new File(p_fname));
		pic.setFileName(p_fname);
		return pic;
	}

	/**
	 * Loads a picture from a File object.
	 */
	static public Picture loadPicture (File p_file)
	throws PictureException, IOException {
		Picture pic = null;
		String format = null;

		String name = p_file.getName();
		if (name.lastIndexOf('.') > 0)
			format = name.substring(name.lastIndexOf('.') + 1);

		if (format != null) {
			try (FileInputStream in = new FileInputStream(p_file)) {
				pic = getPictureTypeByExtension(format).load(in);
			}
		}

		if (pic == null)
			throw new PictureException(
				"Unbekanntes Datenformat oder fehlerhafte Datei");
		return pic;
	}
}
