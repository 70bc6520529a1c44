/*
 * Wraps java.math.BigInteger so callers use this package's type instead of the standard one. Every
 * operation unwraps its argument's field, calls the same-named java.math method and wraps the
 * result in a new instance, so no method changes the value held.
 */
package com.norbevia.xqe.runtree.olap.mdx.platform;

import java.util.Random;

public class BigInteger {

	java.math.BigInteger bigInteger;
	
	public BigInteger (String str) {
		bigInteger = new java.math.BigInteger(str);
	}
	
	/**
	 * The int is passed as the radix, so ("ff", 16) gives 255.
	 */
	public BigInteger(String string, int numBit) {
		bigInteger = new java.math.BigInteger(string, numBit);
	}

	/**
	 * Keeps the given instance; java.math.BigInteger is immutable, so sharing it cannot change
	 * this value.
	 */
	public BigInteger(java.math.BigInteger bigInteger2) {
		bigInteger = bigInteger2;
	}

	/**
	 * Reads big-endian two's complement: {0x01, 0x00} gives 256 and {(byte) 0xFF} gives -1.
	 */
	public BigInteger(byte[] bs) {
		bigInteger = new java.math.BigInteger(bs);
	}

	/**
	 * Makes a probable prime with exactly numBits bits, composite with chance at most
	 * 2^-certainty.
	 */
	public BigInteger(int numBits, int certainty, Random rnd) {
		bigInteger = new java.math.BigInteger(numBits, certainty, rnd);
	}

	/**
	 * Uniform in 0 to 2^n - 1.
	 */
	public BigInteger(int iModulusBitLength, Random rnd) {
		bigInteger = new java.math.BigInteger(iModulusBitLength, rnd);
	}

	public static BigInteger valueOf(long i) {
		return new BigInteger(java.math.BigInteger.valueOf(i));
	}

	public BigInteger multiply(BigInteger BigInteger) {
		return new BigInteger(bigInteger.multiply(BigInteger.bigInteger));
	}

	public BigInteger subtract(BigInteger BigInteger) {
		return new BigInteger(bigInteger.subtract(BigInteger.bigInteger));
	}

	/**
	 * Throws ArithmeticException when m is not positive or the value has no inverse modulo m.
	 */
	public BigInteger modInverse(BigInteger m) {
		return new BigInteger(bigInteger.modInverse(m.bigInteger));
	}

	public BigInteger modPow(BigInteger exponent, BigInteger m) {
		return new BigInteger(bigInteger.modPow(exponent.bigInteger, m.bigInteger));
	}

	public BigInteger pow(int ee) {
		return new BigInteger(bigInteger.pow(ee));
	}

	public BigInteger and(BigInteger BigInteger) {
		return new BigInteger(bigInteger.and(BigInteger.bigInteger));
	}

	public BigInteger or(BigInteger ONE) {
		return new BigInteger(bigInteger.or(ONE.bigInteger));
	}

	public BigInteger shiftLeft(int capacity) {
		return new BigInteger(bigInteger.shiftLeft(capacity));
	}

	/**
	 * Floors for negatives: -5 shifted right by 1 gives -3.
	 */
	public BigInteger shiftRight(int capacity) {
		return new BigInteger(bigInteger.shiftRight(capacity));
	}

	public BigInteger gcd(BigInteger BigInteger) {
		return new BigInteger(bigInteger.gcd(BigInteger.bigInteger));
	}

	public int bitLength() {
		return bigInteger.bitLength();
	}

	/**
	 * A raw java.math.BigInteger or null gives false; hashCode below matches.
	 */
	public boolean equals(Object object) {
		if (object instanceof BigInteger) {
			return bigInteger.equals(((BigInteger)object).bigInteger);
		}
		return false;
	}

	/**
	 * The class does not implement Comparable, so sorted collections need an explicit comparator.
	 */
	public int compareTo(BigInteger BigInteger) {
		return bigInteger.compareTo(BigInteger.bigInteger);
	}

	/**
	 * Minimal form with a sign bit: 128 gives {0x00, (byte) 0x80}.
	 */
	public byte[] toByteArray() {
		return bigInteger.toByteArray();
	}

	public String toString(int radix) {
		return bigInteger.toString(radix);
	}

	public int hashCode() {
		return bigInteger.hashCode();
	}
	
	public String toString() {
		return bigInteger.toString();
	}

}
