package picture.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
Arithmetic decompressor. This class implements the standard
character-oriented arithmetic decoder. There are four routines
provided by the model:
<DL>
<DT> <EM>start_model</EM>
<DD> initializes the model
<DT> <EM>update_model</EM>
<DD> updates the model counts with the current symbol
<DT> <EM>start_inputing_bits</EM>
<DD> prepares to input bits compressed bitstream of the static model
<DT> <EM>input_bit</EM>
<DD> input a single bit
</DL>
These four routines hide the specific model used.
*/
public class ArithInputStream extends FilterInputStream
                              implements ArithConstants {

  private int buffer;
           /// Bits buffered for input.
  private int bits_to_go;
           /// Number of bits still in buffer.
  private int garbage_bits;
           /// Number of bits past end-of-file.


  /**
  Initialize bit input.
  */
  private void start_inputing_bits(){
    bits_to_go = 0;
    garbage_bits = 0;
  }


  /**
  Input a bit.
  */
  private final int input_bit() throws IOException {
    // A new byte is fetched only after all 8 bits of the last one are used. Bits come out least
    // significant first, which matches how the encoder fills bytes from bit 7 downward.
    if (bits_to_go==0) {
      buffer = in.read();
      // Past end of input the buffer stays -1, so every further bit reads as 1. Each read past the
      // end counts once, and the 15th such read fails.
      if(buffer==-1){
        garbage_bits += 1;
        if(garbage_bits>CODE_VALUE_BITS-2){
          throw new IOException("Bad input file");
	}
      }
      bits_to_go = 8;
    }
    int t = buffer&1;
    buffer >>= 1;
    bits_to_go -= 1;

    return t;
  }




  /////////// Model /////////////


  private int char_to_index[] = new int[NO_OF_CHARS];
           /// To index from character
  private int index_to_char[] = new int[NO_OF_SYMBOLS+1];
           /// To character from index

  private int freq[] = new int[NO_OF_SYMBOLS+1];
           /// Frequency count table
  private int cum_freq[] = new int[NO_OF_SYMBOLS+1];
           /// Cumulative frequency table



  public ArithInputStream(InputStream in){
    super(in);
  }


  /////////// Decoder  ///////////

  private boolean first = true;
  /// EOF_SYMBOL was read: every further read gives -1
  private boolean ende = false;


  /**
  Read a character from compressed file.
  */
  public int read() throws IOException{
    // The model and decoder are set up on the first read, so the constructor consumes no input.
    // start_decoding must come after start_inputing_bits because it reads 16 bits.
    if(first){
      start_model();
      start_inputing_bits();
      start_decoding();
      first = false;
    }

    if(ende)
      return -1;
    int ch, symbol;
    symbol = decode_symbol(cum_freq);
    // EOF_SYMBOL ends the data, and the model is not updated for it.
    if(symbol==EOF_SYMBOL){
      ende = true;
      return -1;
    }
    // The character is looked up before update_model, because update_model may swap index entries.
    ch = index_to_char[symbol];
    update_model(symbol);
    return ch;
  }

  /**
   * Returns the number of bytes stored, or -1 at end of data.
   */
  public int read(byte[] b, int off, int len) throws IOException{
    int i, ch;
    for(i=off;i<(off+len)&&((ch = read())!=-1);i++){
      b[i] = (byte)ch;
    }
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

  
  /**
   * Skipping decodes and discards each byte, because the model must see every symbol.
   */
  public long skip(long n) throws IOException{
    long i;
    int ch;
    for(i=0;i<n && (ch = read())!=-1;i++){
    }
    return i;
  }

  /**
  Start the decoder.
  */
  private void start_decoding() 
  throws IOException {

    value = 0;
    // value is loaded with the first 16 code bits, most significant first.
    for (int i = 1; i <= CODE_VALUE_BITS; i++) {
      value = 2 * value + input_bit();
    }
    low = 0;
    high = TOP_VALUE;
  }




  /**
  Current state of decoding.
  */
  private long value;
           /// Currently-seen code value
  private long low;
           /// Start of the current code range
  private long high;
           /// End of the current code range


  private int decode_symbol(int cum_freq[]) throws IOException {

    long range = high-low+1;
    // This scales value back to a cumulative count. For example, with low 0, high 65535, value
    // 32768 and total 257, cum is (32769*257-1)/65536 = 128.
    int cum = (int)((((value-low+1)*cum_freq[0])-1)/range);
                             /* Find cum freq for value. */
    int symbol;
    // cum_freq decreases as the index grows. The search stops at the first index whose cumulative
    // count is not above cum, which is index 129 in the example.
    for (symbol = 1; cum_freq[symbol] > cum; symbol++);
                            /* Then find symbol. */
    high = low+(range*cum_freq[symbol-1])/cum_freq[0]-1;
    // These bounds are computed exactly as in the encoder, so both sides narrow the same range.
    low = low+(range*cum_freq[symbol])/cum_freq[0];
    // These are the encoder's three cases. Each doubling shifts one new input bit into value.
    for (;;) {                 /* Loop to get rid of bits. */
      if (high<HALF) {
          /* nothing */
      } else if (low>=HALF) {
        value -= HALF;
        low -= HALF; /* Subtract offset to top. */
        high -= HALF;
      } else if (low>=FIRST_QTR && high<THIRD_QTR) {
        value -= FIRST_QTR;
        low -= FIRST_QTR; /* Subtract offset to middle*/
        high -= FIRST_QTR;
      } else break;              /* Otherwise exit loop. */
      low = 2*low;
      high = 2*high+1;           /* Scale up code range. */
      value = 2*value+input_bit();
                                 /* Move in next input bit. */
    }
    return symbol;

  }


  /**
  Initialize decoder model.
  */
  private void start_model(){
    // Index 0 is never a character. Bytes 0..255 map to indices 1..256, and index 257 is
    // EOF_SYMBOL.
    for (int i = 0; i<NO_OF_CHARS; i++) { /* Set up tables that    */
      char_to_index[i] = i+1;              /* translate between     */
      index_to_char[i+1] = i;              /* symbol indexes and    */
    }                                      /* characters.           */

    for (int i = 0; i<=NO_OF_SYMBOLS; i++) { /* Set up initial frequency table. */
      freq[i] = 1;
      // cum_freq[i] is 257-i, so every symbol starts with count 1 and the total cum_freq[0] is
      // 257.
      cum_freq[i] = NO_OF_SYMBOLS-i;
    }
    // freq[0] differs from freq[1], so the search in update_model always stops at index 1 or
    // above.
    freq[0] = 0;                           /* EOF_SYMBOL must never      */
                                           /* get out of place.          */
  }


  /**
  Update the model to account for a new symbol.
  */
  private void update_model(int symbol){

    // When the total reaches 16383, all counts are halved. (f+1)/2 keeps nonzero counts at least 1
    // (3 becomes 2, 1 stays 1), and cum_freq is rebuilt from the top index down.
    if (cum_freq[0] == MAX_FREQUENCY) {      /* Check counts to see       */
      int cum = 0;                           /* if they must be scaled    */
      for (int i = NO_OF_SYMBOLS; i >= 0; i--) { /* to avoid overflow.        */
        freq[i] = (freq[i]+1)/2;
        cum_freq[i] = cum;
        cum += freq[i];
      }
    }

    int i;
    // freq is kept non-increasing by index. The symbol moves to the lowest index with its count,
    // so adding one keeps that order.
    for (i = symbol; freq[i]==freq[i-1]; i--) { /* Find symbol's        */
    }                                           /* position in sorted   */
                                                /* order.               */
    if (i<symbol) {
      int ch_i, ch_symbol;
      ch_i = index_to_char[i];
      ch_symbol = index_to_char[symbol];
      index_to_char[i] = ch_symbol;
      index_to_char[symbol] = ch_i;
      char_to_index[ch_i] = symbol;
      char_to_index[ch_symbol] = i;
    }
    freq[i] += 1;
    // Every cumulative count below i grows by one, including the total in cum_freq[0].
    while (i>0) {
      i -= 1;
      cum_freq[i] += 1;
    }

  }


  public static void main(String args[]) 
  throws IOException {
    InputStream in = new ArithInputStream(System.in);

    int ch;
    while((ch = in.read())!=-1){
      System.out.write(ch);
    }
    System.out.close();
  }

}
