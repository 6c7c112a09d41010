package picture.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A filtering OutputStream for the Run length algorithm.
 *
 * Uses Bytes coded as numbers. Max 254 repetitions.
 */
public class RLEOutputStream extends FilterOutputStream {

    private int count = 0; /* how many times to output the last value */
    private int lastchar; /* comparison value */
    
    private static final int COUNT_MAX   = 254;
    private static final int ESCAPE_CHAR = 255;
    boolean first = true; /* no byte buffered yet */
    
    public RLEOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * 255 is the escape byte, so a literal 255 is doubled.
     */
    private void writeByte(int b) throws IOException {
        if (b == ESCAPE_CHAR)
            out.write(ESCAPE_CHAR);
        out.write(b);
    }

    /**
     * Emits the pending run of count + 1 copies. Runs of one or two bytes other than 255 are
     * written plainly, being no longer than the triple; anything else uses the triple 255, count,
     * byte.
     */
    private void writeRLE() throws IOException {
        if (count > 1 || lastchar == ESCAPE_CHAR) {
            out.write(ESCAPE_CHAR);
            out.write(count);
            out.write(lastchar);
        }
        else for (int i = 0; i <= count; i++)
            writeByte(lastchar);
        count = 0;
    }
    
    public void write(int b) throws IOException {
        if (first) {
            lastchar = b;
            first = false;
            return;
        }
        if (b == lastchar) {
            count++;
            // Emitting at 254 keeps the count byte below 255, which the decoder would take as an
            // escaped literal. The current byte stays pending as the start of the next run.
            if (count == COUNT_MAX) {
                writeRLE();
            }
        }
        else {
            // count 0 means a single byte, written as is.
            if (count <= 0) {
                writeByte(lastchar);
            }
            else {
                writeRLE();
            }
        }
        lastchar = b;
    }

    /** Writes len bytes from the specified byte array starting at offset
     * off to this output stream.
     */
    public void write(byte b[], int off, int len) throws IOException {
        for (int i = off; i < off + len; i++)
            write(ByteUtils.unsignedByte2Int(b[i]));
    }

    /** Writes out the pending run and flushes the underlying stream.
     */
    public void flush() throws IOException {
        if (!first) {
            if (count > 0) {
                writeRLE();
            }
            else {
                writeByte(lastchar);
            }
            // the run is written; close must not write it again
            first = true;
        }
        out.flush();
    }

    /** Close this data output stream.
     */
    public void close() throws IOException {
        if (!first) {
            if (count > 0) {
                writeRLE();
            }
            else {
                writeByte(lastchar);
            }
        }
        out.close();
    }

    /** A test main method.
     */
    public static void main(String[] args) throws IOException {
        OutputStream out = new RLEOutputStream(System.out);
        int b;
        while ((b = System.in.read()) != -1)
            out.write(b);
        out.close();
    }
}
