/**
 * Declares no members; JPictureViewer never refers to it.
 */
class JPictureViewer$1 {
}
