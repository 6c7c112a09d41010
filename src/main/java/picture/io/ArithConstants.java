package picture.io;

/**
 * Code values are 16 bits, so TOP_VALUE is 65535 and the quarter points are 16384, 32768 and
 * 49152. MAX_FREQUENCY stays below one quarter, so every symbol with a nonzero count keeps a
 * nonempty subrange.
 */
interface ArithConstants {

  /// No of characters.
  static final int NO_OF_CHARS = 256;

  /// Value of EOF_SYMBOL.
  static final int EOF_SYMBOL = NO_OF_CHARS + 1;

  /// Total number of symbols.
  static final int NO_OF_SYMBOLS = NO_OF_CHARS + 1;

  /**
  Number of bits in a code value.
  */
  static final int CODE_VALUE_BITS = 16;

  /*
  Half and quarter points in the code value range.
  */
  static final long TOP_VALUE = (((long)1) << CODE_VALUE_BITS) - 1;
           /// Largest code value.
  static final long FIRST_QTR = TOP_VALUE/4+1;
           /// Point after first quarter.
  static final long HALF = 2*FIRST_QTR;
           /// Point after first half.
  static final long THIRD_QTR = 3*FIRST_QTR;
           /// Point after third quarter.

  /*
  Maximum frequency count.
  */
  static final int MAX_FREQUENCY = 16383;  // 2^14 - 1
          /// Maximum allowed frequency count

}
