package picture.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class tries to solve the information theoretic problem that if we know
 * that the output size is smaller than 2^32 at least we don't have to code the
 * end of a string.
 *
 * It work with KnownLengthInputStream.
 */
public class KnownLengthOutputStream extends FilterOutputStream {

    /**
     * Collects everything written since the last flush; its size becomes the block's length
     * header.
     */
    private ByteArrayOutputStream buf = new ByteArrayOutputStream();

    public KnownLengthOutputStream(OutputStream out) {
        super(out);
    }

    /** Writes the specified byte to this output stream.
     */
    public void write(int b) throws IOException {
        buf.write(b);
    }

    /** Writes len bytes from the specified byte array starting at offset
     * off to this output stream.
     */
    public void write(byte b[], int off, int len) throws IOException {
        buf.write(b, off, len);
    }

    /** Flushes this data output stream.
     */
    public void flush() throws IOException {
        // The header is the size as 4 bytes, high byte first; out.write keeps only the low 8 bits
        // of each shift. E.g. 300 gives 0, 0, 1, 44.
        int i = buf.size();
        // An empty buffer writes no header, so a flush with nothing pending adds no empty block.
        if (i > 0) {
            out.write(i >> 24);
            out.write(i >> 16);
            out.write(i >> 8);
            out.write(i);
            buf.writeTo(out);
            buf.reset();
        }
        out.flush();
    }

    public void close() throws IOException {
        int i = buf.size();
        if (i > 0) {
            out.write(i >> 24);
            out.write(i >> 16);
            out.write(i >> 8);
            out.write(i);
            buf.writeTo(out);
            buf.reset();
        }
        out.close();
    }

    /** A test main method.
     */
    public static void main(String[] args) throws IOException {
        
        OutputStream out = new KnownLengthOutputStream(System.out);
        int b;
        while ((b = System.in.read()) != -1)
            out.write(b);
        out.close();
    }
}
