package picture;

/**
 * Schnittstelle für Eigenschaften eines Bildes.
 */

public interface PictureProperty extends PictureConstants {
}
