package picture;

import java.io.Serializable;

import javax.swing.JFrame;

import picture.gui.DialogPane;

public interface Transformation extends Serializable {

    /**
     * Returns the transformed picture; failures are reported as a PictureException.
     */
    public Picture of(Picture p) throws PictureException;

    /*
     * Erzeugt ein Dialogfeld mit den Optionen der Transformation.
     */
    public DialogPane filterOptionPane(JFrame frame, Picture p) throws PictureException;

}
