package picture.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** an InputStream counterpart to KnownLengthOutputStream */
public class KnownLengthInputStream extends FilterInputStream {

    /**
     * Payload of the block read by readLen; null until the first header is read, which the other
     * methods test for.
     */
    private ByteArrayInputStream buf = null;
    
    public KnownLengthInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads a 4-byte big-endian length, then exactly that many bytes into buf. End of input before
     * the first header byte gives -1; end of input anywhere later is a format error.
     */
    private int readLen() throws IOException {
        int i, c;
        if ((c = in.read()) == -1)
            return -1;
        i = (c & 0xFF) << 24;
        if ((c = in.read()) == -1)
            throw new IOException("Invalid data (reading length 1).");
        i |= (c & 0xFF) << 16;
        if ((c = in.read()) == -1)
            throw new IOException("Invalid data (reading length 2).");
        i |= (c & 0xFF) << 8;
        if ((c = in.read()) == -1)
            throw new IOException("Invalid data (reading length 3).");
        i |= (c & 0xFF);
        if (i < 0)
            throw new IOException("Invalid data: negative length "+i+".");
        // Capped at 8192 so a large declared length is not allocated before its bytes arrive.
        ByteArrayOutputStream data =
            new ByteArrayOutputStream(Math.min(i, 8192));
        byte[] chunk = new byte[Math.min(i, 8192)];
        int total = 0;
        while (total < i) {
            c = in.read(chunk, 0, Math.min(chunk.length, i - total));
            if (c == -1)
                throw new IOException("Invalid data: "+total+" instead of "+i+".");
            data.write(chunk, 0, c);
            total += c;
        }
        buf = new ByteArrayInputStream(data.toByteArray());
        return i;
    }
    
    /** Reads the next byte of data from this input stream.
     */
    public int read() throws IOException {
        if (buf == null)
            if (readLen() == -1)
                return -1;
        return buf.read();
    }

    /** Reads up to len bytes of data from this input stream into an array of
     * bytes.
     */
    public int read(byte b[], int off, int len) throws IOException {
        // Checked first so a zero-length read consumes no header.
        if (len == 0)
            return 0;
        if (buf == null)
            if (readLen() == -1)
                return -1;
        return buf.read(b, off, len);
    }

    /** Marks the current position in this input stream. */
    public void mark(int readlimit) {
        if (buf != null)
            buf.mark(readlimit);
    }

    /** Repositions this stream to the position at the time the
     * <code>mark</code> method was last called on this input stream.
     */
    public void reset() {
        if (buf != null)
            buf.reset();
    }

    public boolean markSupported() {
        if (buf != null)
            return buf.markSupported();
        return false;
    }

    public long skip(long n) throws IOException {
        if (buf != null)
            return buf.skip(n);
        /* Readlen is very bad here. But we'll need some buffering before we
         * can do any better.
         */
        if (n > 0) {
            // read() loads the block and uses one of the n bytes, leaving n - 1 for buf.
            if (read() == -1)
                return 0;
            return buf.skip(n - 1);
        }
        return 0;
    }

    public int available() {
        if (buf != null)
            return buf.available();
        return 0;
    }

    /** A test main method.
     */
    public static void main(String[] args) throws IOException {
        
        InputStream in = new KnownLengthInputStream(System.in);
        int b;
        while ((b = in.read()) != -1)
            System.out.write(b);
        System.out.close();
    }
}
