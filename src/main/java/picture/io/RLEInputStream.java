package picture.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A filtering InputStream for the Run length algorithm.
 *
 * Uses Bytes coded as numbers. Max 254 repetitions.
 */
public class RLEInputStream extends FilterInputStream {

    private int count = 0; /* how many characters to output */
    private int lastchar;
    
    private static final int COUNT_MAX   = 254;
    private static final int ESCAPE_CHAR = 255;
    
    public RLEInputStream(InputStream in) {
        super(in);
    }

    /** Reads the next byte of data from this input stream.
     */
    public int read() throws IOException {
        // Format: a byte other than 255 stands for itself; 255 255 is a literal 255; 255 n x is a
        // run of x. End of input is only clean before a new unit starts.
        if (count == 0) {
            int c = in.read();
            if (c == -1)
                return c;
            if (c == ESCAPE_CHAR) {
                c = in.read();
                if (c == -1)
                    throw new IOException("RLE: File format error");
                if (c == ESCAPE_CHAR) {
                    lastchar = ESCAPE_CHAR;
                    return ESCAPE_CHAR;
                }
                // A count byte n yields n + 1 copies of x, except 254, which yields 254. This
                // matches the encoder, which emits a run when its count reaches 254 and keeps the
                // current byte pending. E.g. 255 3 65 gives four 65s.
                count = c;
                if (count == COUNT_MAX) { /* no need for an escape char */
                    count--;
                }
                lastchar = in.read();
                if (lastchar == -1)
                    throw new IOException("RLE: File format error");
                return lastchar;
            }
            else {
                lastchar = c;
                return c;
            }
        }
        count--;
        return lastchar;
    }

    /** Reads up to len bytes of data from this input stream into an array of
     * bytes.
     */
    public int read(byte b[], int off, int len) throws IOException {
        int i, r;
        for (i = off; i < off + len && (r = read()) != -1; i++)
            b[i] = (byte) r;
        if (i == off && len > 0)
            return -1;
        return i - off;
    }

    /** Marks the current position in this input stream. */
    public void mark(int readlimit) {}

    /** Repositions this stream to the position at the time the
     * <code>mark</code> method was last called on this input stream.
     */
    public void reset() throws IOException {}

    public boolean markSupported() {
        return false;
    }

    public long skip(long n) throws IOException {
        long i = 0;
        while (i < n) {
            if (read() == -1)
                return i;
            i++;
        }
        return i;
    }
    
    /** A test main method.
     */
    public static void main(String[] args) throws IOException {
        InputStream in = new RLEInputStream(System.in);

        int b;
        while ((b = in.read()) != -1)
            System.out.write(b);
        System.out.close();
    }
}
