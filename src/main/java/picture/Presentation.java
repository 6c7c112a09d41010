package picture;

import java.awt.Image;
import java.awt.event.ActionListener;

import javax.swing.JPopupMenu;

/**
 * Eine Darstellung ist der Zugang eines GUIs zu einem Bild.
 * Ein GUI selbst braucht nicht mehr das Bild.
 */
public interface Presentation {
    /** liefert ein Graustufen oder Farbbild für das GUI */
    public Image getImage() throws PictureException;
    /** liefert das Kontextmenue für diese Darstellung */
    public JPopupMenu getJPopupMenu(ActionListener al);
    public PresentationType getPresentationType();
    /**
     * Builds an equivalent presentation for another picture, keeping the settings that picture
     * still allows.
     */
    public Presentation getCopy(Picture p);
    /**
     * Serialised form: the type name, one separator character, then parameters, as
     * presentationByName parses it.
     */
    public String toString();
}
