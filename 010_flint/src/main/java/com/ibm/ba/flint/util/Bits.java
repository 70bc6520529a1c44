package com.ibm.ba.flint.util;

/**
 * Bit-level utility functions.
 */
public final class Bits {
  private Bits() { /* no-op */ }

  /**
   * Find the next power of 2 &gt;= the given value.
   * 
   * @param n
   *          The value to find the next power of 2 for.
   * @return The next power of 2 &gt;= the given value.
   */
  public static int nextPow2(int n) {
    // Subtracting 1 first keeps exact powers unchanged. For example, 16 gives 15, then 31 after
    // the shifts, then 16; 17 gives 32. Zero or negative input returns 0. Above 2^30 the result
    // overflows.
    int out = n - 1;
    out |= out >> 1;
    out |= out >> 2;
    out |= out >> 4;
    out |= out >> 8;
    out |= out >> 16;
    return out + 1;
  }

  /**
   * Computes the modulus of n with respect to d, where d must be a power of 2.
   * 
   * @param n
   *          The dividend.
   * @param d
   *          The divisor.
   * @return The modulus.
   */
  public static int modPow2(int n, int d) {
    // For example, modPow2(13, 8) = 13 & 7 = 5. Negative n gives a non-negative result.
    return n & (d - 1);
  }
}
