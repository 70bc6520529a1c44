/*
 * Reads one value held by a native variant handle that belongs to a QFWResultIterator, registered
 * with type TYPE_VARIANT. Nothing is cached, so every getter makes a fresh native call and returns
 * whatever the native variant holds at that moment. The value can be read as an int, float,
 * double, long or string, and the data type and scale are also read on request.
 */
package com.norbevia.xqe.data.providers.qfwbridge;

import java.util.Locale;

public class QFVariant extends QFWObject {
	
	QFVariant(QFWResultIterator parentObject, long handle, Locale errorLocale) {
		super(parentObject, QFWHandle.TYPE_VARIANT, handle, errorLocale);
	}
	
	public int getDataType() {
		return cGetDataType(getNativeHandle());
	}
	
	public int getInt() {
		return cGetInt(getNativeHandle());
	}
	
	public float getFloat() {
		return cGetFloat(getNativeHandle());
	}
	
	public double getDouble() {
		return cGetDouble(getNativeHandle());
	}
	
	public long getLong() {
		return cGetLong(getNativeHandle());
	}
	
	public String getString() {
		return cGetString(getNativeHandle());
	}
	
	public int getScale() {
		return cGetScale(getNativeHandle());
	}

	private native int     cGetDataType(long handle)  throws QFWException;
	private native int     cGetInt(long handle)       throws QFWException;
	private native float   cGetFloat(long handle)	  throws QFWException;
	private native double  cGetDouble(long handle)    throws QFWException;
	private native long    cGetLong(long handle)      throws QFWException;
	private native String  cGetString(long handle)	  throws QFWException;
	private native int     cGetScale(long handle)	  throws QFWException;
	
}
