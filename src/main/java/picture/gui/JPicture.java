package picture.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import picture.PictureModel;

/**
 * wird zur Anzeige eines Bildes in grafischer Form benutzt. Die Operation
 * Info enthält ein JPicture-Objekt, um die Vorschau des Bildes darzustel-
 * len.
 */
public class JPicture extends JComponent {
  /**
   * Must be set before painting, sizing, tooltips or setShift, because they all read it.
   */
  public PictureModel img;

  private boolean modified=false;

  private double zoomFactor = 1;

  private Image image;

  private int shiftX = 0;

  private int shiftY = 0;

  public JPicture() {
  }

  public JPicture(PictureModel img)
  {
    setPictureModel(img);
  }

  public void updateImage()
  {
    image = getImage();
  }

  public Image getImage()
  {
    Image i = img.getImage();
    
    // A model without an image gives null, and paintComponent then draws nothing.
    if(i != null) {
      i =  i.getScaledInstance( (int)(zoomFactor*img.getWidth()),
                                (int)(zoomFactor* img.getHeight()),
                                Image.SCALE_DEFAULT);  
    }

    return i;
  }

  public void setPictureModel(PictureModel img) {
    this.img = img;
    this.image = getImage();
  }

  public PictureModel getPictureModel() {
    return img;
  }

  public void setModified(boolean modified) {
    this.modified = modified;
  }

  public boolean isModified() {
    return modified;
  }

  public void paintComponent(Graphics g) {

    if ( image == null )
    {
      // JPicture has not been updated
      image = getImage();
    }

    if ( image == null )
      return;
    
    Dimension dim = getSize();
    int my_width = (int) (img.getWidth() * zoomFactor);
    int my_height = (int) (img.getHeight() * zoomFactor);

    // Draws the image at four offsets of minus one or zero tiles so a shift in [0, size), zoomed
    // with the picture, wraps around. The fills below then cover everything outside the centered
    // area.
    for (int i=-1; i<1; i++)
      for(int j=-1; j<1; j++)
        g.drawImage(image,i*my_width+(dim.width-my_width)/2 + (int)(shiftX*zoomFactor), 
  		  j*my_height+(dim.height-my_height)/2 + (int)(shiftY*zoomFactor),this);
    g.setColor(getBackground());
    g.fillRect(0,0,dim.width,(dim.height-my_height)/2);
    g.fillRect(0,0,(dim.width-my_width)/2,dim.height);
    g.fillRect(0,
	       (dim.height+my_height)/2,
	       dim.width,
	       dim.height);
    g.fillRect((dim.width+my_width)/2,
	       0,
	       dim.width,
	       dim.height);
  }

  public String getToolTipText(MouseEvent e) {
    Dimension dim = getSize();
    double my_width = img.getWidth() * zoomFactor;
    double my_height = img.getHeight() * zoomFactor;
    // Maps the mouse position back to image pixels. For example, at zoom 2 with a 100 px image in
    // a 300 px component, the offset is 50 and mouse x 150 gives 50.
    int x_pos = (int) ((e.getX() - (dim.width - my_width) / 2) / zoomFactor);
    int y_pos = (int) ((e.getY() - (dim.height - my_height) / 2) / zoomFactor);

    String ret = "(" + x_pos + ", " + y_pos + ")";
    String info = null;
    
    if ( x_pos >= 0 && x_pos < img.getWidth() &&
	 y_pos >= 0 && y_pos < img.getHeight() )
    {
      // Data point is within image's data
      info = img.getInfo(x_pos, y_pos);
    }

    if ( info != null )
      ret += " " + info;
    
    return ret;
  }

  /**
   * defines the shifting of the image
   */
  public void setShift( int x, int y )
  {
    shiftX = x; shiftY = y;

    while ( shiftX < 0 ) shiftX += img.getWidth();
    while ( shiftY < 0 ) shiftY += img.getHeight();
    
    shiftX %= img.getWidth();
    shiftY %= img.getHeight();
    
    repaint();
  }
  
  public Dimension getPreferredSize() {
    return new Dimension((int)(zoomFactor*img.getWidth()),
			 (int)(zoomFactor*img.getHeight()));
  }  

  public void setZoomFactor(double z)
  {
    // A negative zoom is used as its absolute value, and the size and scaled image are updated
    // right away.
    zoomFactor = Math.abs(z);
    setSize(getPreferredSize());
    image = getImage();
    repaint();
  }

  public double getZoomFactor()
  {
    return zoomFactor;
  }
}
