/*
 * Writes each byte as its difference from the previous byte, mod 256, starting from 0. Summing
 * these differences in DiffInputStream restores the bytes.
 */
package picture.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
Differentiator Stream. Encode a byte stream using differences.
*/

public class DiffOutputStream extends FilterOutputStream{

  private int lastchar = 0;

  public DiffOutputStream(OutputStream out){
    super(out);
  }

  /**
  Write the difference from the previous byte.
  */
  public void write(int b) throws IOException {
    // For example, after 250 a byte of 4 gives (4-250)&0xff = 10.
    int ob = (b-lastchar)&0xff;
    lastchar = b;
    out.write(ob);
  }


  public void write(byte[] b, int off, int len) throws IOException{
    for(int i=off;i<(off+len);i++){
      write(ByteUtils.unsignedByte2Int(b[i]));
    }
  }


  public void close() throws IOException{
    out.close();
  }


  public static void main(String args[]) throws IOException {
    OutputStream out = new DiffOutputStream(System.out);

    int ch;
    while((ch = System.in.read())!=-1){
      out.write(ch);
    }
    out.close();
  }

}
