package com.ibm.ba.flint.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

public class DecimalUtil {
  private DecimalUtil() {
    // no-op
  }
  
  public static BigDecimal adjustDecimalForPrecisionAndScale(BigDecimal decimal, int precision, int scale) {
    // This early check rejects values whose significant digits exceed the precision whatever the rescaling.
    if (precision < decimal.stripTrailingZeros().precision()) {
      throw new IllegalArgumentException("precision < decimal.precision()");
    }
    
    final BigDecimal adjustedDecimal;
    if (decimal.scale() == scale) {
      adjustedDecimal = decimal;
    } else {
      // UNNECESSARY throws ArithmeticException if lowering the scale would drop nonzero digits.
      // Raising the scale appends zeros, which can push the precision over the limit and is caught
      // below.
      adjustedDecimal = decimal.setScale(scale, RoundingMode.UNNECESSARY);
    }
    
    if (adjustedDecimal.precision() > precision) {
      throw new IllegalArgumentException(
          String.format("The decimal value (%s) cannot be stored with the desired precision (%d) and scale (%d)",
              decimal.toString(), precision, scale));
    }
    
    return adjustedDecimal;
  }
  
  /**
   * Compute the minimum number of bytes required to store the specified decimal precision.
   * @param precision The number of significant digits.
   * @return The number of bytes.
   */
  public static int decimalPrecisionToByteLength(int precision) {
    // The unscaled value fits a 32-bit int up to 9 digits, a 64-bit long up to 18, and otherwise a
    // 128-bit value.
    if (precision <= 9) {
      return 4;
    } else if (precision <= 18) {
      return 8;
    } else {
      return 16;
    }
  }
  
  /**
   * Store the unscaled bytes of a BigDecimal in an output array, sign-extended to the array length.
   */
  public static void decimalToUnscaledBytes(BigDecimal decimal, int precision, byte[] outBuf) {
    final int numBytes = decimalPrecisionToByteLength(precision);
    if (numBytes != outBuf.length) {
      throw new IllegalArgumentException(
          String.format("Output buffer length (%d) does not match expected length (%d) for decimal precision (%d)",
              outBuf.length, numBytes, precision));
    }
    final byte[] unscaledBytes = decimal.unscaledValue().toByteArray();
    
    // Two's-complement sign extension: for example, -1 is {0xFF}, which fills a 4-byte buffer as
    // FF FF FF FF. If the unscaled bytes are longer than the buffer, the fill and copy throw.
    final byte signByte = (unscaledBytes[0] < 0) ? (byte) 0xFF : (byte) 0x00;
    Arrays.fill(outBuf, 0, numBytes - unscaledBytes.length, signByte);
    
    System.arraycopy(unscaledBytes, 0, outBuf, numBytes - unscaledBytes.length, unscaledBytes.length);
  }
}
