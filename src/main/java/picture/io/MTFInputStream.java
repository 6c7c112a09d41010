package picture.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A filtering InputStream for the Move to front algorithm.
 */
public class MTFInputStream extends FilterInputStream {

    /** In this array we care for the indices of the not yet seen characters. */
    private int[] index = new int[256];
    
    public MTFInputStream(InputStream in) {
        super(in);
        // index starts as the identity and stays a permutation of 0..255, so exactly one entry
        // matches any byte read.
        for (int i = 0; i < 256; i++)
            index[i] = i;
    }

    /** Reads the next byte of data from this input stream.
     */
    public int read() throws IOException {
        // Inverse of MTFOutputStream.write: c is a position, and the byte holding that position is
        // returned. That byte then moves to position 0, and the bytes ahead of it shift back one.
        int c = in.read();
        if (c == -1)
            return -1;
        int where = -1;
        for (int i = 0; i < 256; i++) {
            if (index[i] == c)
                where = i;
            else if (index[i] < c)
                index[i]++;
        }
        index[where] = 0;
        return where;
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

    /**
     * Decodes every skipped byte, because the table must see each byte to stay in step with the
     * encoder.
     */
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
        
        InputStream in = new MTFInputStream(System.in);

        int b;
        while ((b = in.read()) != -1)
            System.out.write(b);
        System.out.close();
    }
}
