package picture.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A filtering OutputStream for the Move to front algorithm.
 */
public class MTFOutputStream extends FilterOutputStream {

    /** In this array we care for the indices of the not yet seen characters. */
    private int[] index = new int[256];
    
    public MTFOutputStream(OutputStream out) {
        super(out);
        for (int i = 0; i < 256; i++)
            index[i] = i;
    }

    /** Writes the specified byte to this output stream.
     */
    public void write(int c) throws IOException {
        // c must be 0..255. Emits c's current position, then moves c to the front. E.g. from the
        // start, 98 writes 98, and a second 98 writes 0.
        int i = index[c];
        out.write(i);
        for (int j = 0; j < 256; j++)
            if (index[j] < i)
                index[j]++;
        index[c] = 0;
    }

    /** Writes len bytes from the specified byte array starting at offset
     * off to this output stream.
     */
    public void write(byte b[], int off, int len) throws IOException {
        // write(int) indexes the table, so each value passed must be 0..255, not a negative Java
        // byte.
        for (int i = off; i < off + len; i++)
            write(ByteUtils.unsignedByte2Int(b[i]));
    }

    /** Closes this data output stream.
     */
    public void close() throws IOException {
        out.close();
    }

    /** A test main method.
     */
    public static void main(String[] args) throws IOException {
        
        OutputStream out = new MTFOutputStream(System.out);

        int b;
        while ((b = System.in.read()) != -1)
            out.write(b);
        out.close();
    }
}
