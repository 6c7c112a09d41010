package picture.filetype;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;

import picture.Layer;
import picture.Picture;
import picture.PictureException;
import picture.PictureProperty;
import picture.PresentationFactory;
import picture.gui.DialogPane;
import picture.gui.SavePane;

/**
 * Loading and storing of PGM pictures.
 */
public class PGMPictureType extends PictureType {

	static {
		PictureTypeFactory.registerPictureType(new PGMPictureType());
	}

	static public final void init() { }

	// Constants
	// ------------------------------------------------------------------------

	/** Modus des Bildes. */
	public final static int ASCII = 1, RAW = 2;

	protected final static int VALUES_PER_LINE = 70;

	// Constants
	// ------------------------------------------------------------------------

	private final static String cp1 =
		"# JIPP - Copyright (c) 2000 Anna Beispiel und Bernd Muster";

	private final static String cp2 =
		"#        Alle Rechte vorbehalten.";


	// Infos
	// ------------------------------------------------------------------------

	/** The extension of PGM files should be pgm. */
	public String getExtension () {
		return "pgm";
	}

	/** Returns a description of the PGM file format. */
	public String getDescription () {
		return "Portable Graymap-Bild";
	}

	/**
	 * @return A @link{DialogPane} to set some options for saving.
	 */
	public DialogPane getSaveOptionsPane (JFrame p_parent, Picture p_pic)
	throws PictureException {
		return new SavePane(p_parent, p_pic);
	}


	// Load and save
	// ------------------------------------------------------------------------

	/**
	 * Loads a PGM picture from the given input stream.
 	 * Currently the implementation is still a bit hacky; only P2 and P5 format
 	 * is recognized, and no comments may appear within one value.
 	 * But the image loaded is always a Picture object; it does not contain
 	 * any additional information. This must be looked up in the document.
	 */
	public Picture load (InputStream p_in)
	throws PictureException, IOException {
		double scale = 1;
		double offset = 0;
		String[] comment;
		char c;
		int format;
		int width, height;
		int pix_width;
		boolean complex;
		double[][] real, imag;
		Picture result;
		InputStream in = new BufferedInputStream(p_in);
		Vector<String> comments = new Vector<String>();

		if ((c=(char)in.read()) != 'P')
			throw new PictureException("No PGM file + "+c+"!");

		switch ((c=(char)in.read())) {
		case '2': format = ASCII; break;
		case '5': format = RAW; break;
		default:
			throw new PictureException("Unknown PGM type "+c+"!");
		}

		c = skipWhitespacesGetComments(in, comments);
		width = readASCIINumber(c, in);
		c = skipWhitespacesGetComments(in, comments);
		height = readASCIINumber(c, in);
		c = skipWhitespacesGetComments(in, comments);
		int i = readASCIINumber(c, in);
		pix_width = (int)Math.round(Math.log(i)/(Math.log(2)*8) + 0.5);

		complex = false;
		if (getComment(comments, "isComplex") != null) {
			complex = true;
			width /= 2;
		}
		String scaleinfo = getComment(comments, "intensityScale");
		if (scaleinfo != null) {
			StringTokenizer sp = new StringTokenizer(scaleinfo);
			if (sp.hasMoreTokens()) sp.nextToken();
			if (sp.hasMoreTokens()) offset = new Double(sp.nextToken()).doubleValue();
			if (sp.hasMoreTokens()) scale = new Double(sp.nextToken()).doubleValue();
		}

		real = new double[width][height];
		imag = new double[width][height];

		for(int y=0;y<height; y++)
			for(int x=0;x<width;x++) {
				if (format == ASCII) {
					c = skipWhitespacesGetComments(in,comments);
					real[x][y] = scale*readASCIINumber(c, in)+offset;
					if (complex) {
						c = skipWhitespacesGetComments(in,comments);
						imag[x][y] = scale*readASCIINumber(c, in)+offset;
					}
				} else {
					real[x][y] = readRawValue(in,pix_width,scale,offset);
					if (complex)
						imag[x][y] = readRawValue(in,pix_width,scale,offset);
				}
			}

		in.close();

		removeComment(comments, "isComplex");
		removeComment(comments, "intensityScale");
		comment = vectorToStringArray(comments);

		if (complex) {
			result=new Picture(new Layer[] {new Layer(real), new Layer(imag)});
			result.setPresentation(PresentationFactory.presentationByName(result, "Komplexe Darstellung"));
		} else {
			result=new Picture(new Layer[] {new Layer(real)});
			result.setDefaultPresentation();
		}
		result.setPictureType(this);

		return result;
	}

	/**
	 * Saves a PGM picture. If the properties are a PGMPictureProperty, the
	 * format, the number of gray scales and the comments are taken from them.
	 */
	public void save (Picture p_pic, PictureProperty p_pp, java.io.OutputStream p_out)
	throws PictureException, java.io.IOException {
		int format;
		long grayscales = 255;
		
		OutputStream out=new BufferedOutputStream(p_out);

		if (p_pp instanceof PGMPictureProperty) {
			format = ((PGMPictureProperty)p_pp).getFormat();
			grayscales = ((PGMPictureProperty)p_pp).getNumberOfGrayScales();
		} else format = RAW;

		out.write('P');
		out.write(format==RAW ? '5' : '2');
		out.write('\n');
		writeString(out, cp1); // Welcher Teufel hat das hier rangeschrieben?
		writeString(out, "\n");
		writeString(out, cp2);
		writeString(out, "\n");

		if (p_pp instanceof PGMPictureProperty) {
			String[] comment = ((PGMPictureProperty)p_pp).getComment();
			for (int i=0;i<comment.length;i++) {
				if (comment[i]!=null && !cp1.equals(comment[i])
				    && !cp2.equals(comment[i]))
					writeString(out, "# "+comment[i]+"\n");
			}
		}

		double minimum = p_pic.getLayer(0).getMinimum();
		double maximum = p_pic.getLayer(0).getMaximum();
		writeString(out,"#intensityScale "+minimum+" ");
		writeString(out,""+((maximum-minimum)/grayscales)+"\n");
		
		writeNumber(out, p_pic.getWidth());
		out.write(' ');
		writeNumber(out, p_pic.getHeight());
		out.write('\n');
		writeNumber(out, grayscales);
		out.write('\n');

		if (format==RAW)
			writeRaw(out, p_pic, minimum, maximum, grayscales);
		else
			writeASCII(out, p_pic, 20, minimum, maximum, grayscales);


		out.close();
	}


	// Helper methods for load
	// ------------------------------------------------------------------------

	/** Skips whitespaces and collects comments. */
	static protected char skipWhitespacesGetComments
	(InputStream p_in, Vector p_comments)
	throws IOException {
		char c = 0;
		boolean found = false;

		while (!found) {
			while(Character.isWhitespace(c = (char)p_in.read())) {
			}
			if (c=='#') {
				String comment = "";
				// a comment ends with its line or with the stream
				while ((c=(char)p_in.read()) != '\n' && c != (char)-1)
					comment += c;
				p_comments.addElement(comment.trim());
			} else found = true;
		}

		return c;
	}

	/** Reads a readable number as represented in a PGM file. */
	static protected int readASCIINumber (char c, InputStream p_in)
	throws IOException, PictureException {
		StringBuffer sb = new StringBuffer();
		while(!Character.isWhitespace(c))
		{
			// stop at a comment or at the end of the stream
			if (c=='#' || c==(char)-1) break;
			sb.append(c);
			c=(char)p_in.read();
		}
		return Integer.parseInt(sb.toString());
	}

	/** Reads a raw pixel value of p_width bytes. */
	protected double readRawValue
	(InputStream p_in, int p_width, double p_scale, double p_offset)
	throws IOException, PictureException {

		long result = 0;

		if (p_width>8 || p_width<=0)
			throw new PictureException("PGM: Unknown pixel width!");

		// PGM puts the most significant byte first
		for (int k=0; k<p_width; k++)
			result = (result<<8) | (p_in.read()&0xff);

		return p_scale*result+p_offset;
	}

	/** Returns the first comment starting with p_start, or null. */
	private String getComment (Vector p_data, String p_start) {
		Enumeration e = p_data.elements();
		String buf;
		while(e.hasMoreElements()) {
			buf = (String)e.nextElement();
			if (buf.startsWith(p_start)) return buf;
		}
		return null;
	}

	/** Entfernt Kommentare, die mit p_start anfangen. */
	private void removeComment (Vector p_data, String p_start) {
		for(Iterator ii=p_data.iterator(); ii.hasNext(); )
			if (((String)ii.next()).startsWith(p_start))
				ii.remove();
	}


	// Helper methods for save
	// ------------------------------------------------------------------------

	/** Schreibt einen String in jedem Modus.
	 */
	static protected void writeString (OutputStream p_out, String p_string)
	throws IOException {
		p_out.write(p_string.getBytes());
	}

	protected void saveRawPixel (OutputStream p_out,long pixel,int pix_width)
	throws IOException {
		// most significant byte first
		for (int k=pix_width-1; k>=0; k--)
			p_out.write((int)(255&(pixel>>(8*k))));
	}

	/** Schreibt das Bild im Byte-Format weg. */
	protected void writeRaw (OutputStream p_out, Picture p_pic,double min,double max,long max_pixel)
	throws IOException, PictureException {

		double[][] data;
		int pix_width = (int)Math.round(Math.log(max_pixel)/(Math.log(2)*8) + 0.5);

		data = p_pic.getLayer(0).data;

		for(int y=0;y<p_pic.getHeight();y++)
			for(int x=0;x<p_pic.getWidth();x++)
				saveRawPixel(p_out,digitizePixel(data[x][y],max_pixel,min,max),pix_width);
	}

	/** Schreibt das Bild als ASCII-Format raus. */
	protected void writeASCII
	(OutputStream p_out, Picture p_pic, int p_values, double min,double max,long max_pixel)
	throws IOException, PictureException {
		int i,x,y;
		double[][] data;


		if (p_values> VALUES_PER_LINE)
			throw new PictureException("PGM: Too many values per line!");

		data = p_pic.getLayer(0).data;

		for(y=i=0;y<p_pic.getHeight();y++)
			for(x=0;x<p_pic.getWidth();x++) {
				i++;
				if ((i % p_values)==0)
					p_out.write('\n');
				writeNumber(p_out,digitizePixel(data[x][y],max_pixel,min,max));
				p_out.write(' ');
			}

		return;
	}


	private final static long digitizePixel
	(double p_pixel,long max_pixel,double p_min, double p_max) {
		double maxpixel = max_pixel/(p_max-p_min);
		if (p_pixel>p_max)
			return max_pixel;
		if (p_pixel<p_min)
			return 0;
		return (long)((p_pixel-p_min)*maxpixel);
	}



	/** Schreibt eine Zahl in Textform auf einen OutputStream. */
	static protected void writeNumber (OutputStream p_out, long p_number)
	throws IOException {
		p_out.write(Long.toString(p_number).getBytes());
	}


	/**
	 * Macht aus einem Vector einfach einen String-Array.
	 */
	static protected String[] vectorToStringArray (Vector p_in) {
		String[] a = new String[p_in.size()];
		for(int i=0; i<p_in.size(); i++) a[i] = (String)p_in.elementAt(i);
		return a;
	}

}
