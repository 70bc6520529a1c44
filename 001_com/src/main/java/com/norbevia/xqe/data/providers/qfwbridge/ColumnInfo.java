/*
 * Exposes the metadata of one rowset column through a native handle held under a RowsetInfo
 * parent. Each getter calls its native reader on the first request and keeps the answer in a
 * field, with -1 for numbers and null for strings meaning not yet fetched. The getters declare no
 * checked exceptions, so QFWException from the native readers must be unchecked and passes
 * straight out to the caller.
 */
package com.norbevia.xqe.data.providers.qfwbridge;

import java.util.Locale;

public class ColumnInfo extends QFWObject{

	/**
	 * Each cache field starts at its not-yet-fetched marker, so a native answer equal to that
	 * marker is not kept and the next call queries again.
	 */
	private int datatype = -1;
	private String name = null;
	private int nullsOk = -1;
	private int length = -1;
	private int precision = -1;
	private int scale = -1;
	private String subtype = null;
	private String label = null;
	private String currencyCode = null;	
	private String format = null;
	private String formatID = null;
	/**
	 * Holds the raw native flag, and isPropertyColumn maps any non-zero value to true, so a stored
	 * 1 or 2 both read as true.
	 */
	private int isPropertyColumn = -1;
	
	ColumnInfo(	RowsetInfo myParent, 
				long myHandle,
                Locale myErrorLocale){
		
		// Registers under the owning rowset with handle type TYPE_NONE instead of one of the
		// specific handle kinds.
		super(myParent, QFWHandle.TYPE_NONE, myHandle, myErrorLocale);
		
	}

	public String getName(){
		
		if (name == null){
			name = cGetName(getNativeHandle()); 
		}
		
		return name;
	}
	
	public String getCurrencyCode(){
		
		if (currencyCode == null){
			currencyCode = cGetCurrencyCode(getNativeHandle()); 
		}
		
		return currencyCode;
	}

	public int getDatatype(){
		
		if (datatype == -1){
			datatype = cGetDatatype(getNativeHandle()); 
		}
		
		return datatype;
	}

	public String getFormat(){
		
		if (format == null){
			format = cGetFormat(getNativeHandle()); 
		}
		
		return format;
	}

	public String getFormatID(){
		
		if (formatID == null){
			formatID = cGetFormatID(getNativeHandle()); 
		}
		
		return formatID;
	}
	
	public boolean isPropertyColumn(){
		
		if (isPropertyColumn == -1){
			isPropertyColumn = cGetIsPropertyColumn(getNativeHandle()); 
		}
		
		return (isPropertyColumn != 0);
	}

	public String getLabel(){
	
		if (label == null){
			label = cGetLabel(getNativeHandle()); 
		}
	
		return label;
	}
	
	public int getLength(){
		
		if (length == -1){
			length = cGetLength(getNativeHandle()); 
		}
		
		return length;
	}

	/**
	 * A first call that fetches 0 stores 0 and returns false, and later calls reuse the stored 0
	 * without calling native code.
	 */
	public boolean getNullsOk(){
		
		if (nullsOk == -1){
			nullsOk = cGetNullsOk(getNativeHandle()); 
		}
		
		return (nullsOk != 0);
	}

	public int getPrecision(){
		
		if (precision == -1){
			precision = cGetPrecision(getNativeHandle()); 
		}
		
		return precision;
	}

	public int getScale(){
		
		if (scale == -1){
			scale = cGetScale(getNativeHandle()); 
		}
		
		return scale;
	}

	public String getSubtype(){
		
		if (subtype == null){
			subtype = cGetSubType(getNativeHandle()); 
		}
		
		return subtype;
	}

	/**
	 * Each reader takes the value from getNativeHandle and is called again only while its cache
	 * field still holds the marker.
	 */
	private native int cGetDatatype(long handle) throws QFWException;
	private native String cGetName(long handle) throws QFWException;
	private native int cGetNullsOk(long handle) throws QFWException;
	private native int cGetLength(long handle) throws QFWException;
	private native int cGetPrecision(long handle) throws QFWException;
	private native int cGetScale(long handle) throws QFWException;
	private native String cGetSubType(long handle) throws QFWException;
	private native String cGetLabel(long handle) throws QFWException;
	private native String cGetCurrencyCode(long handle) throws QFWException;
	private native String cGetFormat(long handle) throws QFWException;
	private native String cGetFormatID(long handle) throws QFWException;
	private native int cGetIsPropertyColumn(long handle) throws QFWException;
	
}
