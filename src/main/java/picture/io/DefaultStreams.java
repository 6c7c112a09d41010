package picture.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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

    public static class HuffmanOutputStream extends BufferedOutputStream{
	public HuffmanOutputStream(OutputStream out){
	    super(new DeflaterOutputStream(out, new Deflater(Deflater.HUFFMAN_ONLY)));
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
    public static class DeflateOutputStream extends BufferedOutputStream{
	public DeflateOutputStream(OutputStream out){
	    super(new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION)));
	}
    }

    public static class DeflateInputStream extends BufferedInputStream{
	public DeflateInputStream(InputStream in){
	    super(new InflaterInputStream(in));
	}
    }
}
