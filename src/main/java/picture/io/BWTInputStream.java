/*
 * Reverses a Burrows-Wheeler block transform. Each block of input is a 4-byte big-endian length,
 * that many bytes of the last column of sorted rotations, and a 4-byte big-endian primary index.
 * read() parses one block, rebuilds the original bytes into buf with bwtInverseTransform and hands
 * them out through pos before fetching the next block. Input that ends between blocks ends the
 * stream, while input that ends inside a block throws IOException.
 */
package picture.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;


public class BWTInputStream
extends FilterInputStream{


    /**
     * Scratch tables reused for each block: count tallies each byte value, and runningTotal holds
     * how many bytes of the block sort before that value.
     */
    private int[] count = new int[256];
    private int[] runningTotal = new int[256];

    private byte[] buf = null;
    private int pos = 0;
    /**
     * Set once the input ends at a block boundary, so later reads return -1 without touching in.
     */
    private boolean end = false;


    public BWTInputStream(InputStream in){
        super(in);
    }


    protected void bwtInverseTransform(byte L[], int I) throws IOException{
    	int k, i;
    	int[] T;

        buf = new byte[L.length];
        pos = 0;
        T = new int[L.length];

        // The counts must be cleared because these arrays outlive a single block.
        for ( i=0; i<256; i++ )
            count[i] = 0;
        
    	for ( k=0; k<L.length; k++ )
            count[ByteUtils.unsignedByte2Int(L[k])]++;

    	int total = 0;
        for ( i=0; i<256; i++ ) {
            runningTotal[i] = total;
            total =  total + count[i];
            count[i] = 0;
        }

    	// T maps each position in sorted order to the position in L holding the same byte
    	// occurrence, with ties kept in L order. For L = {2,1,2}: runningTotal[1]=0 and
    	// runningTotal[2]=1, giving T[1]=0, T[0]=1, T[2]=2.
    	for ( k=0; k<L.length; k++ ) {
            i = ByteUtils.unsignedByte2Int(L[k]);
            T[count[i] + runningTotal[i]] = k;
            count[i]++;
        }

    	// Starting at the primary index, each step follows T to the next row and takes its L byte,
    	// which yields the block in its original order.
    	int kn = I;
    	for ( int j=0; j<L.length; j++ ) {
            kn = T[kn];
            buf[j] = L[kn];
        }
    }






    private byte[] readBlock(int len) throws IOException{
        // The buffer starts at no more than 8192 bytes and doubles only as data arrives, so a huge
        // declared length allocates no more than was actually read. A zero length returns an empty
        // array.
        byte[] block = new byte[Math.min(len, 8192)];
        int nBytes = 0;
        while(nBytes<len){
            if(nBytes==block.length){
                byte[] grown = new byte[(int)Math.min((long)len, 2L*block.length)];
                System.arraycopy(block, 0, grown, 0, nBytes);
                block = grown;
            }
            int n = in.read(block, nBytes, block.length-nBytes);
            if(n==-1){
                throw new IOException("Invalid BWT data: "+nBytes+
                " instead of "+len+".");
            }
            nBytes += n;
        }
        return block;
    }


    public int read() throws IOException{
        if(end)
            return -1;


        // This is a loop because a zero-length block leaves buf empty, so the next block has to be
        // read at once.
        while(buf==null || pos==buf.length){
            int b0 = in.read();
            if(b0==-1){
                end = true;
                return -1;
            }


            // A first byte of 0x80 or more makes the length negative, which is rejected below.
            int len0 = (b0&0xff)<<24;

            b0 = in.read();
            if(b0==-1){
                throw new IOException("Invalid BWT data (reading length 1).");
            }

            len0 = len0 | ((b0&0xff)<<16);

            b0 = in.read();
            if(b0==-1){
                throw new IOException("Invalid BWT data (reading length 2).");
            }

            len0 = len0 | ((b0&0xff)<<8);


            b0 = in.read();
            if(b0==-1){
                throw new IOException("Invalid BWT data (reading length 3).");
            }

            len0 = len0 | (b0&0xff);

            if(len0<0){
                throw new IOException("Invalid BWT data (block length "+len0+").");
            }

            byte[] block = readBlock(len0);



            b0 = in.read();
            if(b0==-1){
                throw new IOException("Invalid BWT data (reading index 0).");
            }

            int I = (b0&0xff)<<24;

            b0 = in.read();
            if(b0==-1){
                throw new IOException("Invalid BWT data (reading index 1).");
            }

            I = I | ((b0&0xff)<<16);

            b0 = in.read();
            if(b0==-1){
                throw new IOException("Invalid BWT data (reading index 2).");
            }

            I = I | ((b0&0xff)<<8);

            b0 = in.read();
            if(b0==-1){
                throw new IOException("Invalid BWT data (reading index 3).");
            }

            I = I | (b0&0xff);

            // The index must name a row of the block, and an empty block allows only 0.
            if(I<0 || (len0>0 && I>=len0) || (len0==0 && I!=0)){
                throw new IOException("Invalid BWT data (index "+I+").");
            }


            //inverse transform
            bwtInverseTransform(block, I);

        }

        return ByteUtils.unsignedByte2Int(buf[pos++]);

    }

    public int read(byte[] b, int off, int len) throws IOException{
        int i = 0;
        int ch;
        for(i=0;i<len && ((ch = read())!=-1);i++){
            b[off+i] = (byte)ch;
        }
        // Returns -1 only when nothing was read and len is positive; a len of 0 returns 0.
        if(i==0 && len>0)
            return -1;
        return i;
    }


    public int available() throws IOException{
        // Always 0, even while decoded bytes remain in buf.
        return 0;
    }

    public void close() throws IOException{
        buf = null;
        in.close();
    }

    public void mark(int readlimit){
    }

    public void reset() throws IOException {
    }

    public boolean markSupported(){
        return false;
    }



  public long skip(long n) throws IOException{
    long i;
    int ch;
    for(i=0;i<n && (ch = read())!=-1;i++){
    }
    return i;
  }


    public static void main( String[] args ) throws IOException {
        BWTInputStream in = new BWTInputStream( System.in );

        int ch;
        while((ch = in.read())!=-1)
            System.out.write(ch);

        System.out.flush();
        System.out.close();
    }

}
