package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.ibm.xml.xci.Cursor;
import com.ibm.xml.xci.CursorFactory;
import com.ibm.xml.xci.RequestInfo;
import com.ibm.xml.xci.type.TypeRegistry;
import com.ibm.xml.xml4j.api.s1.xs.XSTypeDefinition;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

/**
 * Utility functions for converting XQE values and types to their XCI counterparts.
 * 
 */
public class XMLUtil {

	/**
	 * Gets an XCI cursor for an XQE value
	 * 
	 * @param factory
	 *            the XCI cursor factory for creating the cursor
	 * @param iValue
	 *            the XQE value
	 * @return the XCI cursor
	 * @throws UnsupportedOperationException if the XQE type cannot be converted to XCI type
	 */
	public static Cursor getXCICursor(CursorFactory factory, IValue iValue)
	        throws UnsupportedOperationException {

		// The cast assumes every IValue passed in is a Value; any other implementation fails with
		// a ClassCastException before the type code is read.
		Value value = (Value) iValue;
		// the cases are CCL type codes
		switch (value.getDataType().getCCLTypeCode()) {
		case 1:
		case 45:
		case 55:
		case 56:
			// String-like codes 1, 45, 55 and 56 all become a single string item in a sequence.
			return factory.sequence(value.getString(), null, false);
		case 4:
			return factory.sequence(value.getShort(), null, false);
		case 6:
			return factory.sequence(value.getInteger(), null, false);
		case 8:
			return factory.sequence(value.getLong(), null, false);
		case 10:
			return factory.sequence(value.getFloat(), null, false);
		case 11:
			return factory.sequence(value.getDouble(), null, false);
		case 12:
			return factory.sequence(value.getBigDecimal(), null, false);
		case 51:
			return factory.sequence(value.getBoolean(), null, false);
		// Code 100 holds serialized XML text, so it is parsed into a random-access document
		// instead of wrapped as an atomic item.
		case 100:
			StreamSource source = new StreamSource(new StringReader(value.getString()));
			return factory.getSessionContext().document(source, RequestInfo.RANDOM_ACCESS);
		// Codes mapped by getXSType but not listed here, such as 17 and 57 to 59, reach this
		// branch and throw.
		default:
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Maps a CCL type code to an XML Schema type; unknown codes fall back to untyped rather than
	 * failing.
	 */
	public static XSTypeDefinition getXSType(IDataType dType) {

		// the cases are CCL type codes
		switch (dType.getCCLTypeCode()) {
		case 1:
		case 45:
		case 55:
		case 56:
			return TypeRegistry.XSSTRING;
		case 4:
			return TypeRegistry.XSSHORT;
		case 6:
			return TypeRegistry.XSINTEGER;
		case 8:
			return TypeRegistry.XSLONG;
		case 10:
			return TypeRegistry.XSFLOAT;
		case 11:
			return TypeRegistry.XSDOUBLE;
		case 12:
			return TypeRegistry.XSDECIMAL;
		case 51:
			return TypeRegistry.XSBOOLEAN;
		case 17:
			// Year-month intervals map by qualifier, so the cast relies on code 17 always
			// belonging to IntervalYearMonthType.
			return getXSType(((IntervalYearMonthType) dType).getQualifier());
		case 57:
			return TypeRegistry.XSDATE;
		case 58:
			return TypeRegistry.XSTIME;
		case 59:
			return TypeRegistry.XSDATETIME;
		case 100:
			return TypeRegistry.XSUNTYPED;
		default:
			return TypeRegistry.XSUNTYPED;
		}
	}

	/**
	 * Qualifiers not listed, including compound ones beyond year-to-month, map to duration.
	 */
	private static XSTypeDefinition getXSType(IntervalQualifier qualifier) {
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
