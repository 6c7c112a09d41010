package picture;

import java.awt.Image;

import picture.filetype.PictureType;

/**
 * Schnittstelle für Bildspeicher
 * Alle Bilder haben mindestens diese Standardinformationen
 */
public interface PictureModel {

    public Image getImage();

    /**
     * Width and height, together with getImage, are the minimum every picture store provides.
     */
    public int getWidth();
    public int getHeight();
    public PictureType getPictureType();

    public String getInfo(int level, int index);
}
