package picture.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Comparator;

/**
 * Each write(byte[], off, len) emits one block: a 4-byte length, the byte before each sorted
 * rotation, and a 4-byte primary index. Single bytes are collected and sent as one block on flush,
 * close or the next array write.
 */
public class BWTOutputStream
extends FilterOutputStream{

    private ByteArrayOutputStream buf = null;

    public BWTOutputStream(OutputStream out){
        super(out);
    }

    private static final class ArrayIndex{
        int index;
        ArrayIndex(int index){
            this.index = index;
        }
    }

    private static final class BoundedCompare implements Comparator{
        final byte[] data;
        final int dataOffset;
        final int dataLength;

        BoundedCompare(byte[] data, int dataOffset, int dataLength){
            this.data = data;
            this.dataOffset = dataOffset;
            this.dataLength = dataLength;
        }


        /**
         * Compares the cyclic rotations starting at first and last. When all len bytes match, the
         * smaller start index sorts first.
         */
        public final int memcmpmod(int first, int last){
            int i = 0;
            int j = first;
            int k = last;
            int cmp = 0;
            while( cmp==0 && i++<dataLength )
                cmp = (data[dataOffset+(j++)%dataLength] & 0xff) -
                (data[dataOffset+(k++)%dataLength] & 0xff);
            if(cmp<0){
                return -1;
            } else if(cmp>0){
                return 1;
            } else if(j<k)
                return -1;
            else
                return 1;
        }


        /**
         * The same cyclic comparison for offset 0. Instead of taking a modulo per byte, it
         * compares in runs that restart at the wrap points.
         */
        public final int memcmpmod0(int first, int last){
            int j = first;
            int k = last;
            int cmp = 0;
            if(j<k){
                while(cmp==0 && k<dataLength)
                    cmp = (data[j++] & 0xff) - (data[k++] & 0xff);
                if(cmp==0){
                    k=0;
                    while(cmp==0 && j<dataLength)
                        cmp = (data[j++] & 0xff) - (data[k++] & 0xff);
                    if(cmp==0){
                        j = 0;
                        while(cmp==0 && j<first)
                            cmp = (data[j++] & 0xff) - (data[k++] & 0xff);
                    }
                }
            } else{
                while(cmp==0 && j<dataLength)
                    cmp = (data[j++] & 0xff) - (data[k++] & 0xff);
                if(cmp==0){
                    j=0;
                    while(cmp==0 && k<dataLength)
                        cmp = (data[j++] & 0xff) - (data[k++] & 0xff);
                    if(cmp==0){
                        k = 0;
                        while(cmp==0 && k<last)
                            cmp = (data[j++] & 0xff) - (data[k++] & 0xff);
                    }
                }
            }

            if(cmp<0){
                return -1;
            } else if(cmp>0){
                return 1;
            } else if(j<k){
                return -1;
            } else
                return 1;
        }


        /**
         * An index always compares equal to itself. Other pairs use the variant suited to
         * dataOffset.
         */
        public final int intCompare(int a, int b){
            if(a==b)
                return 0;
            else
                if(dataOffset==0){
                    return memcmpmod0(a,b);
                }
                else{
                    return memcmpmod(a,b);
                }
        }

        public final int compare(Object o1, Object o2){
            if(o1.equals(o2))
                return 0;
            else
                return memcmpmod(((ArrayIndex)o1).index,
                ((ArrayIndex)o2).index);
        }


    }


    private BoundedCompare comp;

    private final void sort(int[] a, BoundedCompare comp){
        this.comp = comp;
        quicksort(a,0,a.length-1);
    }

    /**
     * The pivot is the middle element, moved to the end, so a sorted range splits in halves. The
     * j>0 guard stops the downward scan at the array start.
     */
    private final void quicksort(int[] a, int lo0, int hi0){
        int i = lo0;
        int j = hi0;
        int m;
        if(hi0>lo0){
            m = a[(lo0+hi0)>>>1];
            a[(lo0+hi0)>>>1] = a[hi0];
            a[hi0] = m;
            i = lo0-1;
            j = hi0;
            for( ; ; ){
                while(comp.intCompare(a[++i],m)<0);
                while(comp.intCompare(a[--j],m)>0 && j>0);
                if(i>=j) break;
                int tmp = a[i];
                a[i] = a[j];
                a[j] = tmp;
            }
            int tmp = a[i];
            a[i] = a[hi0];
            a[hi0] = tmp;
            quicksort(a, lo0, i-1);
            quicksort(a, i+1, hi0);
        }
    }


    /**
     * Single bytes are only buffered and reach out on flush, close or the next array write.
     */
    public void write(int b) throws IOException {
        if(buf==null)
            buf = new ByteArrayOutputStream();
        buf.write(b);
    }


    /**
     * Single bytes buffered before go out first, as a block of their own. The length goes out as
     * 4 big-endian bytes before sorting, for example 1000 becomes 00 00 03 E8.
     */
    public void write(byte [] data, int off, int len) throws IOException{
        if(buf!=null && buf.size()>0)
            gepuffertSenden();
        //write header.
        //Block size.
        out.write((len>>24)&0xff);
        out.write((len>>16)&0xff);
        out.write((len>>8)&0xff);
        out.write(len&0xff);


        // a holds rotation start offsets into data[off..off+len) and is reordered by the sort.
        int [] a = new int[len];
        int i;
        for(i=0;i<len;i++)
            a[i] = i;



        //Use bounded comparator to sort..
        sort(a, new BoundedCompare(data, off, len));


        int primaryIndex = 0;

        //Write block data.
        for(i=0;i<len;i++){
            // This writes the byte cyclically before each rotation's start. The row holding
            // rotation 0 is the primary index, so "ab" gives "ba" with index 0.
            int k = a[i];
            if( k == 0 ) primaryIndex = i;
            out.write(ByteUtils.unsignedByte2Int(data[off+
            (k+len-1)%len]));
        }


        //write index.
        out.write((primaryIndex>>24)&0xff);
        out.write((primaryIndex>>16)&0xff);
        out.write((primaryIndex>>8)&0xff);
        out.write(primaryIndex&0xff);

    }

    /**
     * Sends the buffered single bytes as one block. The buffer is emptied before, so that
     * write(byte[], ...) does not send them a second time.
     */
    private void gepuffertSenden() throws IOException{
        byte[] vorher = buf.toByteArray();
        buf.reset();
        write(vorher, 0, vorher.length);
    }

    public void flush() throws IOException{
    if(buf!=null)
        gepuffertSenden();
    out.flush();
    }

    public void close() throws IOException{
    if(buf!=null)
        gepuffertSenden();
    out.close();
    }


    public static void main( String[] args ) throws IOException {
        OutputStream out = new BWTOutputStream( System.out );

        int ch;
        while((ch = System.in.read())!=-1){
            out.write(ch);
        }
        out.close();
    }

}
