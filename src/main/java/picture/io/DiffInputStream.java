/*
 * Undoes difference coding. Each byte returned is the input byte plus the previous byte returned,
 * mod 256, starting from 0, which reverses DiffOutputStream.
 */
package picture.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
Differentiator stream. Decode a byte stream encoded as differences.
*/

public class DiffInputStream extends FilterInputStream{

  private int lastchar;

  public DiffInputStream(InputStream in){
    super(in);
  }



  public int read() throws IOException{
    int ch = in.read();
    if(ch==-1) return -1;
    // For example, a previous value of 250 and an input of 10 give (260)&0xff = 4.
    lastchar = (ch+lastchar)&0xff;
    return lastchar;
  }

  public int read(byte[] b, int off, int len) throws IOException{
    int i, ch;
    for(i=off;i<(off+len)&&((ch = read())!=-1);i++){
      b[i] = (byte)ch;
    }
    // Returns -1 only when no byte was read and len is positive.
    if(i==off && len>0)
      return -1;
    return i-off;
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


  public static void main(String args[]) throws IOException {
    InputStream in = new DiffInputStream(System.in);

    int ch;
    while((ch = in.read())!=-1){
      System.out.write(ch);
    }
    System.out.close();
  }

}
