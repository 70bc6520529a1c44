/*
 * Converts engine values into XCI cursors and engine data types into XML Schema type definitions.
 * getXCICursor switches on a value's type code. Scalar values become sequences built by the
 * factory, XML text is parsed into a document, and a URL value's content is read as a streamed
 * document; null values give null. getXSType maps type codes to TypeRegistry schema types.
 * Year-month intervals are resolved through a private overload keyed on their qualifier, and
 * unknown codes fall back to xs:untyped.
 */
package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.data.values.DataLinkValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.xml.xci.Cursor;
import com.ibm.xml.xci.CursorFactory;
import com.ibm.xml.xci.RequestInfo;
import com.ibm.xml.xci.type.TypeRegistry;
import com.ibm.xml.xml4j.api.s1.xs.XSTypeDefinition;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

/**
 * Utility class used to convert CCL XQE Engine Values into
 * X Query physical types.
 *
 */
public class XMLUtil
{
    /**
     * Option keywords are held as their exact spelled text, with one space between words, so
     * callers can compare against them verbatim.
     */
    public static final String DOCUMENT = "DOCUMENT";
    public static final String CONTENT = "CONTENT";
    public static final String SEQUENCE = "SEQUENCE";
    public static final String PRESERVE_WHITESPACE = "PRESERVE WHITESPACE";
    public static final String STRIP_WHITESPACE = "STRIP WHITESPACE";
    public static final String INCLUDING_XMLDECLARATION = "INCLUDING XMLDECLARATION";
    public static final String EXCLUDING_XMLDECLARATION = "EXCLUDING XMLDECLARATION";
    public static final String NULL_ON_EMPTY = "NULL ON EMPTY";
    public static final String EMPTY_ON_EMPTY = "EMPTY ON EMPTY";
    public static final String NULL_ON_NULL = "NULL ON NULL"; 
    public static final String EMPTY_ON_NULL = "EMPTY ON NULL";
    public static final String ABSENT_ON_NULL = "ABSENT ON NULL";
    public static final String NIL_ON_NULL = "NIL ON NULL";  
    public static final String NIL_ON_NO_CONTENT = "NIL ON NO CONTENT";
    
    
    /**
     * Function for converting from CCL XQE type into an XCI Cursor
     * 
     * @param factory
     *            The factory used to create the cursor
     * @param iValue
     *            The CCL value to convert
     * 
     * @return the Cursor, or null for a null value
     */
    
    public static Cursor getXCICursor(CursorFactory factory, IValue iValue) throws
                                                UnsupportedOperationException
    {
        StreamSource source = null;
        
        // The argument must be a Value: any other IValue implementation throws ClassCastException
        // here, and a null argument throws NullPointerException at isNull.
        Value value = ((Value)iValue);
        
        // The null check comes before the type dispatch, so null values never reach the typed
        // getters below and the caller gets null instead of a cursor.
        if (value.isNull())
        {
            return null;
        }
        switch (value.getDataType().getCCLTypeCode()) {

        // All four text-like type codes share one conversion that passes the value's string form
        // to the factory.
        case DataTypeCode.CCLDTYPESTRING:
        case DataTypeCode.CCLDTYPEEXTERNALBUFFER:
        case DataTypeCode.CCLDTYPENCHAR:
        case DataTypeCode.CCLDTYPENVARCHAR:
        	return factory.sequence(value.getString(), null, false);
        	
        // Each numeric code uses the getter that matches its width, for example INT16 uses
        // getShort, so the factory receives the matching Java type.
        case DataTypeCode.CCLDTYPEINT32:
            return factory.sequence(value.getInteger(), null, false);
        case DataTypeCode.CCLDTYPEFLOAT:
            return factory.sequence(value.getFloat(), null, false);
        case DataTypeCode.CCLDTYPEDOUBLE:
            return factory.sequence(value.getDouble(), null, false);
        case DataTypeCode.CCLDTYPEDECIMAL:
            return factory.sequence(value.getBigDecimal(), null, false); 
        case DataTypeCode.CCLDTYPEINT16:
            return factory.sequence(value.getShort(), null, false);
        case DataTypeCode.CCLDTYPEINT64:
            return factory.sequence(value.getLong(), null, false);
        case DataTypeCode.CCLDTYPEBOOLEAN:
            return factory.sequence(value.getBoolean(), null, false);
        case DataTypeCode.CCLDTYPEXML:

           // The XML value is stored as text and parsed from an in-memory reader, and the document
           // is requested with RANDOM_ACCESS.
           source = new StreamSource(new StringReader(value.getString()));
           return factory.getSessionContext().document(source, RequestInfo.RANDOM_ACCESS);
           
        case DataTypeCode.CCLDTYPEURL:
            try
            {
                // Unlike the XML case, URL content is requested with the minimal skip-streaming
                // navigation profile and the STREAMING_XPATH feature, so it is read as a stream.
                RequestInfo requestInfo = new RequestInfo(
                       Cursor.Profile.MINIMAL_SKIP_STREAMING_NAVIGATION, 
                       new String[] {"STREAMING_XPATH"});
                // The value must be a DataLinkValue, or a ClassCastException is thrown; opening
                // the URL stream can throw IOException.
                source = new StreamSource(((DataLinkValue)value).getURL().openStream());
                return factory.getSessionContext().document(source, requestInfo);
            }
            catch ( IOException e) {
 
                // The IOException is wrapped in XQERuntimeException, so the only exception the
                // method declares stays UnsupportedOperationException.
                throw new XQERuntimeException(e);
                
            }
               
        // Any code not listed above throws, including the date, time, timestamp and interval codes
        // that getXSType does map.
        default: //Unsupported types
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * Function used to convert a CCL data type into its corresponding
     * XML schema type.
     * 
     * @param dType
     * 
     * @return xs:untyped as the default type
     */

    public static XSTypeDefinition getXSType(IDataType dType)
    {
        // A null dType throws NullPointerException here; every unlisted code falls back to
        // XSUNTYPED rather than throwing.
        switch (dType.getCCLTypeCode()) {
        case DataTypeCode.CCLDTYPESTRING:
        case DataTypeCode.CCLDTYPEEXTERNALBUFFER:
        case DataTypeCode.CCLDTYPENCHAR:
        case DataTypeCode.CCLDTYPENVARCHAR:
            return TypeRegistry.XSSTRING;
        case DataTypeCode.CCLDTYPEINT32:
            return TypeRegistry.XSINTEGER;
        case DataTypeCode.CCLDTYPEFLOAT:
            return TypeRegistry.XSFLOAT;
        case DataTypeCode.CCLDTYPEDOUBLE:
            return TypeRegistry.XSDOUBLE;
        case DataTypeCode.CCLDTYPEDECIMAL:
            return TypeRegistry.XSDECIMAL;
        case DataTypeCode.CCLDTYPEINT16:
            return TypeRegistry.XSSHORT;
        case DataTypeCode.CCLDTYPEBOOLEAN:
            return TypeRegistry.XSBOOLEAN;
        case DataTypeCode.CCLDTYPEINT64:
            return TypeRegistry.XSLONG;
        case DataTypeCode.CCLDTYPETIME2:
            return TypeRegistry.XSTIME;
        case DataTypeCode.CCLDTYPEYMINTERVAL:
            // The type is cast to IntervalYearMonthType, and its qualifier picks the schema type;
            // for example INTERVAL_YEAR_TO_MONTH gives XSGYEARMONTH.
            return getXSType(((IntervalYearMonthType)dType).getQualifier());
        case DataTypeCode.CCLDTYPEDATE2:
            return TypeRegistry.XSDATE;
        case DataTypeCode.CCLDTYPETIMESTAMP2:
            return TypeRegistry.XSDATETIME;
        case DataTypeCode.CCLDTYPEXML:
            return TypeRegistry.XSUNTYPED;
        default:
            return TypeRegistry.XSUNTYPED;
        }
    }
    
    /* Overloaded XSTypedefinition allowing for interval qualifier match to schema type */
    private static XSTypeDefinition getXSType(IntervalQualifier qualifier) {
    	// Switching on a null qualifier throws NullPointerException; any qualifier not listed here
    	// maps to XSDURATION.
    	switch (qualifier) {
    	case INTERVAL_UNKNOWN:
    		return TypeRegistry.XSUNTYPED;
    	case INTERVAL_YEAR:
    		return TypeRegistry.XSGYEAR;
    	case INTERVAL_MONTH:
    		return TypeRegistry.XSGMONTH;
    	case INTERVAL_YEAR_TO_MONTH:
    		return TypeRegistry.XSGYEARMONTH;
    	case INTERVAL_DAY:
    		return TypeRegistry.XSGDAY;
    	default:
    		return TypeRegistry.XSDURATION;
    	}
    }
}
