package picture;

/**
 * Eine Darstellung ist immer mit einem Bild verbunden, es wird bei der
 * Erzeugung übergeben.
 */
public interface PresentationType {
    /** Ausgangspunkt für Persistenz */
    public String getName(); // weltweit eindeutig

    /** Prüft ob sich das Bild korrekt darstellen lässt */
    public boolean isCompatible(Picture p);

    /**
     * Erzeugt eine Darstellung
     * @param p das Bild, das dargestellt werden soll
     */
    public Presentation createPresentation(Picture p) throws PictureException;

    /**
     * Erzeuge eine Darstellung aufgrund der Parameter ohne zu fragen.
     * @param p das Bild, das dargestellt werden soll
     * @param parameter Parameter der Darstellungsform
     */
    public Presentation createPresentation(Picture p, String parameter) throws PictureException, IllegalArgumentException;
}
