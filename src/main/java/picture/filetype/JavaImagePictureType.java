/*
 * Registers GIF, JPEG and PNG picture types that load and save through the AWT toolkit and
 * ImageIO. Loading decodes the bytes with the toolkit and waits until the image size is known. It
 * then grabs the ARGB pixels and splits them into red, green and blue layers, keeping only one
 * layer when every pixel is grey. Saving grabs the picture's shown image the same way and lets
 * ImageIO encode it, using the subclass extension as the format name.
 */
package picture.filetype;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import picture.Layer;
import picture.Picture;
import picture.PictureException;
import picture.PictureProperty;
import picture.PresentationFactory;

/**
 * Loading of pictures by delegating this task to the Java installation. Supports
 * the GIF, JPEG and PNG formats.
 */
public abstract class JavaImagePictureType extends PictureType { 

	// Register supported formats with the PictureTypeFactory.
	static {
		// These registrations run once, when the class is first initialised.
		PictureTypeFactory.registerPictureType(new GIFPictureType());
		PictureTypeFactory.registerPictureType(new JPEGPictureType());
		PictureTypeFactory.registerPictureType(new PNGPictureType());
	}

	/**
	 * The empty body exists so that calling it initialises the class and runs the registration
	 * block above.
	 */
	public static final void init() { }


// Subclasses
// ----------------------------------------------------------------------------

	static class GIFPictureType extends JavaImagePictureType {
		public String getExtension() { return "gif"; }
		public String getDescription() { return "Compuserve-GIF-Bild"; }
	}

	static class JPEGPictureType extends JavaImagePictureType {
		public String getExtension() { return "jpg"; }
		public String getDescription() { return "JPEG-Bild"; }
	}

	static class PNGPictureType extends JavaImagePictureType {
		public String getExtension() { return "png"; }
		public String getDescription() { return "PNG-Bild"; }
	}


// Load and save methods
// ----------------------------------------------------------------------------

	/**
	 * Load the picture.
	 */
	public Picture load (InputStream p_in)
	throws PictureException, IOException {
		try {
			// The buffer is sized by available() and filled by one read call.
			byte[] data = new byte[p_in.available()];
			p_in.read(data);

			Toolkit kit = Toolkit.getDefaultToolkit();
			Image image = kit.createImage(data);
			// Passing -1 for width and height asks for decoding at the image's own size; getWidth
			// and getHeight return -1 until that size is known.
			kit.prepareImage(image, -1, -1, null);
			// This polls every 5 ms; an ERROR or ABORT flag ends the wait through
			// InterruptedException, which the catch below reports as a PictureException.
			while (image.getWidth(null)<0 || image.getHeight(null)<0 ) { // Warten...
				// A file the toolkit cannot decode never gets a size.
				if ((kit.checkImage(image, -1, -1, null) & (ImageObserver.ERROR|ImageObserver.ABORT)) != 0)
					throw new InterruptedException();
				Thread.sleep(5);
			}

			int x = image.getWidth(null);
			int y = image.getHeight(null);
			double red[][] = new double[x][y];
			double green[][] = new double[x][y];
			double blue[][] = new double[x][y];
			int pix[] = pixels(image, x, y);
			boolean all_grey = true;
			for (int xx=0; xx<x; xx++) {
				for (int yy=0; yy<y; yy++) {
					// The pixels are stored row by row, so with x=4, pixel (1,2) sits at index
					// 2*4+1=9; bits 16 to 23 hold red.
					red[xx][yy] = (pix[yy*x+xx]>>16)&0xff;
					green[xx][yy] = (pix[yy*x+xx]>>8)&0xff;
					blue[xx][yy] = (pix[yy*x+xx])&0xff;
					all_grey &= red[xx][yy]==green[xx][yy] && green[xx][yy]==blue[xx][yy];
				}
			}

			Picture result;
			// A pixel such as 0xFF808080 gives 128, 128, 128, so it keeps the picture grey, and
			// the red layer alone carries it.
			if (all_grey) {
				result = new Picture(new Layer[] { new Layer(red) });
				result.setDefaultPresentation();
			} else {
				result = new Picture(new Layer[] { new Layer(red), new Layer(green), new Layer(blue) });
				result.setPresentation(PresentationFactory.presentationByName(result,"Farb-Darstellung"));
			}
			result.setPictureType(this);
			return result;
		} catch (InterruptedException p_e) {
			throw new PictureException("Fehler beim Laden des Bildes.");
		}
	}

	/**
	 * The x*y pixels of the image as ARGB values, row by row.
	 */
	private static int[] pixels(Image image, int x, int y) throws InterruptedException {
		int pix[] = new int[x*y];
		// A scan size of x packs the rows with no gaps, and grabPixels blocks until every pixel
		// has been delivered.
		new PixelGrabber(image, 0, 0, x, y, pix, 0, x).grabPixels();
		return pix;
	}

	/**
	 * Save the picture as it is shown, in the format of its extension.
	 */
	public void save (Picture p_pic, PictureProperty p_pp, OutputStream p_out)
	throws IOException, PictureException {
		int x = p_pic.getWidth();
		int y = p_pic.getHeight();
		int pix[];
		try {
			pix = pixels(p_pic.getImage(), x, y);
		} catch (InterruptedException p_e) {
			throw new PictureException("Fehler beim Speichern des Bildes.");
		}
		// TYPE_INT_RGB drops the alpha byte of each grabbed value.
		BufferedImage image = new BufferedImage(x, y, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, x, y, pix, 0, x);
		// The extension doubles as the ImageIO format name, for example "jpg", and the stream is
		// closed afterwards.
		ImageIO.write(image, getExtension(), p_out);
		p_out.close();
	}
}
