package picture.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
Arithmetic Compressor using a standard adaptive model.
*/

public class ArithOutputStream extends FilterOutputStream
                              implements ArithConstants {

  /////////// Model /////////////
  private int char_to_index[] = new int[NO_OF_CHARS];
           /// To index from character
  private int index_to_char[] = new int[NO_OF_SYMBOLS+1];
           /// To character from index
  private int freq[] = new int[NO_OF_SYMBOLS+1];
           /// Frequency count table
  private int cum_freq[] = new int[NO_OF_SYMBOLS+1];
           /// Cumulative frequency table


  private boolean writeEOF;
           /// Write an EOF character when flushing or closing


  /**
   * Ends the code stream with EOF_SYMBOL, so a reader that reads ahead stops there.
   */
  public ArithOutputStream(OutputStream out){
    this(out, true);
  }

  /**
   * Setup happens in the constructor, so writes can start at once. writeEOF decides whether
   * EOF_SYMBOL closes each code stream.
   */
  public ArithOutputStream(OutputStream out, boolean writeEOF){
    super(out);
    this.writeEOF = writeEOF;
    start_model();
    start_outputing_bits();
    start_encoding();
  }



  /////////// Bit Output //////////
  private int buffer;
           /// Bits buffered for output
  private int bits_to_go;
           /// Number of bits still in buffer


  /**
  Initialize bit output.
  */
  private void start_outputing_bits(){
    buffer = 0;                                 /* Buffer is empty to start. */
    bits_to_go = 8;
  }


  /**
  Output a bit.
  */
  private final void output_bit(int b) throws IOException{
    // Each new bit enters at bit 7 and older bits shift down, so the first bit ends up in bit 0 of
    // the written byte. That is the order input_bit reads.
    buffer >>= 1;
    if(b!=0) buffer |= (1<<7);
    bits_to_go -= 1;
    if (bits_to_go==0) {
      out.write(buffer);
      bits_to_go = 8;
    }
  }


  /**
  Empty buffer before closing.
  */
  private void done_outputing_bits() throws IOException{
    // Shifting by bits_to_go moves the pending bits down to bit 0 and drops bits of the previous
    // byte. With nothing pending this writes a 0 byte.
    out.write(buffer>>bits_to_go);
  }

  /**
  Clock the ``bits_to_follow'' + 1 bits out of the encoder.
  */
  private void bit_plus_follow(int bit) throws IOException{
    output_bit(bit);          /* Output the bit.           */
    // Underflow steps whose bit was undecided are resolved here as the opposite of the bit just
    // sent.
    while (bits_to_follow>0) {
      output_bit(bit==1?0:1); /* Output bits_to_follow     */
      bits_to_follow -= 1;    /* extra opposite bits       */
    }
  }


  /////////// Encoder  ///////////
  public void write(int ch) throws IOException{
    // The byte is masked to 0..255 and then mapped to its current model index.
    int symbol = char_to_index[ch&(NO_OF_CHARS-1)];
    encode_symbol(symbol,cum_freq);
    update_model(symbol);
  }

  public void write(byte[] b, int off, int len) throws IOException{
    for(int i=off;i<(off+len);i++){
      write(ByteUtils.unsignedByte2Int(b[i]));
    }
  }


  /**
  Flush compressed output and start new compression
  */
  public void flush() throws IOException{
    // Every flush ends the code stream and restarts the model and coder. Bytes written afterwards
    // are coded from a fresh model, and a flush writes bytes even when nothing was written before
    // it.
    if(writeEOF)
      encode_symbol(EOF_SYMBOL,cum_freq);
    done_encoding();
    done_outputing_bits();
    out.flush();

    start_model();
    start_outputing_bits();
    start_encoding();
  }


  /**
  Done with compression; send termination bits.
  */
  public void close() throws IOException{
    if(writeEOF)
      encode_symbol(EOF_SYMBOL,cum_freq);
    done_encoding();
    done_outputing_bits();
    out.close();
  }

  /**
  Current state of encoding.
  */
  private long low;
           /// Start of the current code range
  private long high;
           /// End of the current code range
  private long bits_to_follow;
           /// Number of opposite bits to output after the next bit


  /**
  Initialize the encoder state.
  */
  private void start_encoding(){
    low = 0;                        /* Full code range.          */
    high = TOP_VALUE;
    bits_to_follow = 0;             /* No bits to follow next. */
  }


  private void encode_symbol(int symbol, int[] cum_freq) throws IOException{
    long range = high-low+1;
    // high must be computed before low because both use the old low. For symbol 1 on the full
    // range with total 257, high stays 65535 and low becomes 65536*256/257 = 65281.
    high = low+(range*cum_freq[symbol-1])/cum_freq[0]-1;
    low = low+(range*cum_freq[symbol])/cum_freq[0];
    for (;;) {                    /* Loop to output bits.      */
      if (high<HALF) {
        bit_plus_follow(0);       /* Output 0 if in low half.  */
      } else if (low>=HALF) {     /* Output 1 if in high half. */
        bit_plus_follow(1);
        low -= HALF;
        high -= HALF;             /* Subtract offset to top.   */
      } else if (low>=FIRST_QTR && high<THIRD_QTR) {
        // The range straddles the middle, so the bit is not known yet. It is counted and sent
        // later, opposite to the next decided bit.
        bits_to_follow += 1;
        low -= FIRST_QTR;         /* Output an opposite bit    */
        high -= FIRST_QTR;        /* later if in middle.       */
      } else break;               /* Otherwise exit loop.      */
      // Doubling keeps the range wider than a quarter, so every symbol still gets a nonempty
      // subrange.
      low = 2*low;
      high = 2*high+1;            /* Scale up code range.      */
    }
  }

  private void done_encoding() throws IOException{
    // These two bits, one plus one follow bit, pick the quarter that lies inside [low, high], so
    // the decoder can resolve the last symbol.
    bits_to_follow += 1;          /* Output two bits that      */
    if (low<FIRST_QTR)            /* select the quarter that   */
      bit_plus_follow(0);         /* the current code range    */
    else
      bit_plus_follow(1);         /* contains.                 */
  }


  /**
  Initialize model.
  */
  private void start_model(){
    for (int i = 0; i<NO_OF_CHARS; i++) { /* Set up tables that   */
      char_to_index[i] = i+1;             /* translate between    */
      index_to_char[i+1] = i;             /* indexes and chars.   */
    }
    for (int i = 0; i<=NO_OF_SYMBOLS; i++) {/* Set up initial frequency counts */
      freq[i] = 1;             /* to 1 for all symbols. */
      cum_freq[i] = NO_OF_SYMBOLS-i;
    }
    // freq[0] = 0 stops the search in update_model at index 1.
    freq[0] = 0;               /* Freq[0] must not be the same as */
                               /* freq[1].       */
  }


  /**
  Update model to account for a new symbol.
  */
  private void update_model(int symbol){

    // Halving and reordering must match the decoder step for step, or the two models drift apart.
    if (cum_freq[0] == MAX_FREQUENCY) {  /* See if frequency counts */
      int cum = 0;                            /* are at their maximum. */
      for (int i = NO_OF_SYMBOLS; i >= 0; i--) {
        freq[i] = (freq[i]+1)/2;      /* Halve all counts.*/
        cum_freq[i] = cum;
        cum += freq[i];
      }
    }

    int i;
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
    while (i>0) {
      i -= 1;
      cum_freq[i] += 1;
    }

  }


  public static void main(String args[]) throws IOException {
    OutputStream out = new ArithOutputStream(System.out);

    int ch;
    while((ch = System.in.read())!=-1){
      out.write(ch);
    }
    out.close();
  }
}
