package picture.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Each output class wraps a DeflaterOutputStream inside a buffer. Both input classes use a plain
 * InflaterInputStream, since a deflate stream decodes the same way whatever settings wrote it.
 */
public class DefaultStreams{

    /**
     * close() hands the buffer on and closes without flushing the streams below first: a flush
     * ends the code stream of an ArithOutputStream or the pending run of an RLEOutputStream below.
     */
    private static class Buffered extends BufferedOutputStream{
	private final Deflater deflater;
	Buffered(OutputStream out, Deflater deflater){
	    super(new DeflaterOutputStream(out, deflater));
	    this.deflater = deflater;
	}
	public void close() throws IOException{
	    out.write(buf, 0, count);
	    count = 0;
	    out.close();
	    // a deflater handed to the stream is not ended by it
	    deflater.end();
	}
    }

    /** Deflate with the strategy HUFFMAN_ONLY: no LZ77 matches. */
    private static Deflater nurHuffman(){
	Deflater d = new Deflater();
	d.setStrategy(Deflater.HUFFMAN_ONLY);
	return d;
    }

    public static class HuffmanOutputStream extends Buffered{
	public HuffmanOutputStream(OutputStream out){
	    super(out, nurHuffman());
	}
    }

    public static class HuffmanInputStream extends BufferedInputStream{
	public HuffmanInputStream(InputStream in){
	    super(new InflaterInputStream(in));
	}
    }

    /**
     * close() must be called so the buffer is emptied and the deflate stream is finished.
     */
    public static class DeflateOutputStream extends Buffered{
	public DeflateOutputStream(OutputStream out){
	    super(out, new Deflater(Deflater.BEST_COMPRESSION));
	}
    }

    public static class DeflateInputStream extends BufferedInputStream{
	public DeflateInputStream(InputStream in){
	    super(new InflaterInputStream(in));
	}
    }
}
