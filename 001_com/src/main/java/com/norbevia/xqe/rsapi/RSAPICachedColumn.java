/*
 * Takes a snapshot of every attribute of an IRSAPIColumn when it is built, so each getter returns
 * the stored field and never calls the source column again. Later changes to the source column's
 * scalar values are therefore not seen. Object-valued attributes such as the data type and format
 * id are stored as the same references the source returned.
 */
package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.xqejapi.IRSAPIColumn;

/**
 * A cached version of RSAPIColumn 
 */
public class RSAPICachedColumn extends RSAPIColumn implements IRSAPIColumn
{
    private IDataType datatype;
    private RSAPIUsage usage;
    private String name;
    private boolean nullsOK;
    private int length;
    private int precision;
    private int scale;
    private String currencyCode;
    private String label;
    private String format;
    private FormatId formatid;
    private String formatIDSString;
    private boolean isCanonicalProperty;


	/**
	 * Reads each property through the IRSAPIColumn getters once, so the source column must be
	 * fully populated before this constructor runs.
	 */
	public RSAPICachedColumn( IRSAPIColumn column){
		// Passes null as the superclass constructor argument, so any inherited behaviour that
		// relies on that value will not find one.
		super(null);
        datatype = column.getDatatype();
        usage = column.getUsage();
        name = column.getName();
        nullsOK = column.getNullsOK();
        length = column.getLength();
        precision = column.getPrecision();
        scale = column.getScale();
        currencyCode = column.getCurrencyCode();
        label = column.getLabel();
        format = column.getFormat();
        formatid = column.getFormatID();
        formatIDSString = column.getFormatIDString();
        // The canonical-property flag is copied along with the format attributes so that
        // getIsCanonicalProperty below can answer without the source column.
        isCanonicalProperty = column.getIsCanonicalProperty();

	}
	/**
	 * @see com.norbevia.xqe.xqejapi.IRSAPIColumn#getDatatype()
	 */
	public IDataType getDatatype() {
		return datatype;
	}
	/**
	 * @see com.norbevia.xqe.xqejapi.IRSAPIColumn#getUsage()
	 */
	public RSAPIUsage getUsage() {
		return usage;
	}
	/**
	 * @see com.norbevia.xqe.xqejapi.IRSAPIColumn#getName()
	 */
	public String getName() {
		return name;
	}
	/**
	 * @see com.norbevia.xqe.xqejapi.IRSAPIColumn#getNullsOK()
	 */
	public boolean getNullsOK() {
		return nullsOK;
	}
	/**
	 * @see com.norbevia.xqe.xqejapi.IRSAPIColumn#getLength()
	 */
	public int getLength() {
		return length;
	}
	/**
	 * @see com.norbevia.xqe.xqejapi.IRSAPIColumn#getPrecision()
	 */
	public int getPrecision() {
		return precision;
	}
	/**
	 * @see com.norbevia.xqe.xqejapi.IRSAPIColumn#getScale()
	 */
	public int getScale() {
		return scale;
	}
	/**
	 * @see com.norbevia.xqe.xqejapi.IRSAPIColumn#getCurrencyCode()
	 */
	public String getCurrencyCode() {
		return currencyCode;
	}
	/**
	 * @see com.norbevia.xqe.xqejapi.IRSAPIColumn#getLabel()
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @see com.norbevia.xqe.xqejapi.IRSAPIColumn#getFormat()
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * @see com.norbevia.xqe.xqejapi.IRSAPIColumn#getFormatID()
	 */
	public FormatId getFormatID() {
	    return formatid;
	}

	/**
	 * @see com.norbevia.xqe.xqejapi.IRSAPIColumn#getFormatIDString()
	 */
	public String getFormatIDString() {
		return formatIDSString;
	}

    /**
     * Returns the flag captured from the source column in the constructor.
     */
    public boolean getIsCanonicalProperty() {
        return isCanonicalProperty;
    }

}
