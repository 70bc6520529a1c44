package com.norbevia.xqebifw.bibushandler.binaryprotocol;

import java.io.IOException;

/**
 * The interface for byte buffer output
 *
 */
public interface IVarLenByteBufferOutputStream
{
	
    /**
     * Writes one byte (the low 8 bits of b) as raw output.
     */
    public abstract void write(int b) throws IOException;

    /**
     * Every byte of the array is written in order; no length prefix is added.
     */
    public abstract void write(byte bytes[]) throws IOException;
	
    /**
     * put a boolean primitive value
     * @param value
     * @return the position of the variable
     */
    public abstract int putBoolean(boolean value);

    /**
     * put a short primitive value
     * @param value
     * @return the position of the variable
     */
    public abstract int putShort(short value);
    
    /**
     * put a integer primitive value
     * @param value
     * @return the position of the variable
     */
    public abstract int putInt(int value);

    /**
     * put a long primitive value
     * @param value
     * @return the position of the variable
     */
    public abstract int putLong(long value);

    /**
     * put a double primitive value
     * @param value
     * @return the position of the variable
     */
    public abstract int putDouble(double value);

    /**
     * put a float primitive value
     * @param value
     * @return the position of the variable
     */
    public abstract int putFloat(float value);

    /**
     * put a string value
     * @param value
     * @return the position of the variable
     */
    public abstract int putString(String value);

    /**
     * put a byte primitive value to the binary buffer
     * @param value
     * @return the position of the variable
     */
    public abstract int putByte(byte value);

    /**
     * update an existing short value
     * @param position the position where the short value should be updated to
     * @param value the new value for the short
     */
	public abstract void updateShort(int position, short value);

    /**
     * update an existing integer value
     * @param position the position where the integer value should be updated to
     * @param value the new value for the integer            
     */
	public abstract void updateInt(int position, int value);
}
