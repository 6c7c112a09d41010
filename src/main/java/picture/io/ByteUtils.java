/*
 * Converts a signed byte to 0..255, so byte -1 becomes 255.
 */
package picture.io;

public final class ByteUtils{

    public static final int unsignedByte2Int(byte b){
	return b & 0xff;
    }

}
