package com.norbevia.xqe.data.providers.relational.erp.sap.resultset;

import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPClient;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPLogger;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPLoggerFactory;
import com.norbevia.xqe.exception.XQEMessageKeys;

import java.math.BigDecimal;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Encapsulate data type conversion logic.
 * Converts SAP field values which are passed to 
 * the DM provider as strings into appropriate data typed values.
 *
 */
public class SAPMetadataHelper {
    private static final int TIME_LENGTH_HHMMSS_FORMAT_8 = 8;
	private static final int TIME_LENGTH_HHMMSS_FORMAT_6 = 6;
	private static final int TIME_LENGTH_HHMM_FORMAT = 4;
    private static final int TIME_LENGTH_HH_FORMAT = 2;
	private static final int ZERO = '0';
    private static final int NINE = '9';
    private SAPClient sapClient;
	/**
	 * SimpleDateFormat is not thread-safe, so each helper instance must stay on one thread.
	 */
	private final SimpleDateFormat sapDefaultTimeFormat6 = new SimpleDateFormat("HHmmss");
    private final SimpleDateFormat sapDefaultTimeFormat4 = new SimpleDateFormat("HHmm");
    private final SimpleDateFormat sapDefaultTimeFormat2 = new SimpleDateFormat("HH");
    private final SimpleDateFormat sapDefaultTimeFormat8 = new SimpleDateFormat("HH:mm:ss");
	private final SimpleDateFormat sapDefaultDateFormat = new SimpleDateFormat("yyyyMMdd");
    private boolean isParseDecimalValues;
	private final SimpleDateFormat userDefualtDateFormat;
	private Map<String, String> dateTimeDefaultValuesMap;
    private static  SAPLogger logger = SAPLoggerFactory.getLogger(SAPMetadataHelper.class);

	/**
	 * SAPMetadataHelper constructor
	 * @param client object passed to retrieve any 
	 * associated properties such as date format, decimal parsing and date/time default values
	 */
	public SAPMetadataHelper(SAPClient client) {
		this.sapClient = client;
		sapDefaultDateFormat.setLenient(false);
		// The client format is lowercased and 'm' becomes 'M', so "DD.MM.YYYY" becomes
		// "dd.MM.yyyy"; minutes cannot be expressed.
		String dateformat = client.getDateFormat().toLowerCase();
		dateformat = dateformat.replace('m', 'M');// month is 'M' 
		this.userDefualtDateFormat = new SimpleDateFormat(dateformat);
		 isParseDecimalValues = client.isParseDecimalValues();
		 dateTimeDefaultValuesMap = sapClient.getDateTimeDefaultValuesMap();
		 if (dateTimeDefaultValuesMap == null) {
			 // An empty map lets the date and time branches call containsKey without null checks.
			 dateTimeDefaultValuesMap = Collections.EMPTY_MAP;
		 }

		 isParseDecimalValues = sapClient.isParseDecimalValues();
	}

	/**
	 * Returns an object of the correct data type from a String value representation.
	 * 
	 * @param sapValue	The String to be converted.
	 * @param classType	The object type to be returned.
	 * @param isABAP	If the value is from an ABAP query then this boolean needs to be true as the 
	 * formats parsed for ABAP are different to those parsed for tables. 
	 * @param scale	The scale for double and BigDecimal values.
	 * 
	 * @return The value created from the sapValue String.
	 * 
	 * @throws ERPException If sapValue cannot be converted to classType
	 */
	public Object convertValue(String sapValue, @SuppressWarnings("rawtypes") Class classType, boolean isABAP, int scale) {
		if (sapValue == null) {
			return null;
		}
		BigDecimal decVal = null;
		try {
			if (classType == String.class) {
				return sapValue;
			} else if (classType == Integer.class) {
				// Integer and Long ignore the requested scale and parse with scale 0, so
				// implied decimals are not restored.
				decVal = getBigDecimal(sapValue, isABAP, 0);
				return decVal.intValue();
			} else if (classType == Long.class) {
				decVal = getBigDecimal(sapValue, isABAP, 0);
				return decVal.longValue();
			} else if (classType == Float.class){
				// A float's text carries its own decimal point, so it is parsed without stripping
				// separators.
				decVal = new BigDecimal(getDecimalString(sapValue, scale, false));
				return decVal.floatValue();
			} else if (classType == Double.class) {
				decVal = getBigDecimal(sapValue, isABAP, scale);
				return decVal.doubleValue();
			} else if (classType.getName().equals(BigDecimal.class.getName())) {
				decVal = getBigDecimal(sapValue, isABAP, scale);
				return decVal;			
				
			} else if (classType == Date.class) {
				// Configured placeholder values, such as an all-zero date, map to a replacement or
				// to null before parsing.
				if (dateTimeDefaultValuesMap.containsKey(sapValue)) {
					sapValue = dateTimeDefaultValuesMap.get(sapValue);
				}
				if (null != sapValue) {
					if (isABAP) {
						return this.userDefualtDateFormat.parse(sapValue);
					} else {
						// Table query dates are parsed strictly as yyyyMMdd, so "20240231" fails
						// instead of rolling over.
						return this.sapDefaultDateFormat.parse(sapValue);
					}
				} else {
					return null;
				}
			} else if (classType == Time.class) {
				if (dateTimeDefaultValuesMap.containsKey(sapValue)) {
					sapValue = dateTimeDefaultValuesMap.get(sapValue);
				}
				if (null == sapValue) {
					return null;
				}
				int len = sapValue.length();
				// Checked by length: 8 is "HH:mm:ss", 6 is "HHmmss", 4-5 and 7 keep the first four
				// chars, 2-3 keep the hour.
				if (len == TIME_LENGTH_HHMMSS_FORMAT_8) {
					return new Time(sapDefaultTimeFormat8.parse(sapValue).getTime());
				} else if (len == TIME_LENGTH_HHMMSS_FORMAT_6) {
					return new Time(sapDefaultTimeFormat6.parse(sapValue).getTime());
				} else if (len >= TIME_LENGTH_HHMM_FORMAT) {
					String str = sapValue.substring(0, TIME_LENGTH_HHMM_FORMAT);
					return new Time(sapDefaultTimeFormat4.parse(str).getTime());
				} else if (len >= TIME_LENGTH_HH_FORMAT) {
					String str = sapValue.substring(0, TIME_LENGTH_HH_FORMAT);
					return new Time(sapDefaultTimeFormat2.parse(str).getTime());
				}
			}
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("DATA_PARSING_ERROR");
			sb.append(" - value ").append(sapValue).append(", type ").append(classType).append(", scale ").append(scale);
            logger.error(sb.toString(), e);
			throw new ERPException(XQEMessageKeys.ERP_DataParsingError, e, sapValue, classType.toString());
		} 

		// Reached for unlisted types and for times shorter than two characters.
		return null;
	}

	private BigDecimal getBigDecimal(String value, boolean isABAP, int scale) {
		BigDecimal decimalvalue = null;
		if (isABAP) {
			value = getDecimalString(value, scale, true);
			decimalvalue = new BigDecimal(value);	
		} else {
			value = getDecimalString(value, scale, isParseDecimalValues);
			decimalvalue = new BigDecimal(value);	
		}
		return decimalvalue;
	}
 	
 	/**
 	 * A trailing '-' marks a negative value, as in "123.45-"; a lone "-" is not treated as a sign.
 	 */
 	private String getDecimalString(String fieldval, int scale, boolean parseDecimal) {
		int fieldLen = fieldval.length();
		StringBuilder sb = new StringBuilder();
		int j = fieldLen - 1;
		boolean isNegative = false;
		if (j > 0 && fieldval.charAt(j) == '-') {
			sb.append('-');
			isNegative = true;
		}
		if (parseDecimal) {
			// Keeps digits only, dropping separators and the sign, so the result depends on the
			// fixed scale.
			for (int i = 0; i < fieldLen; i++) {
				char c = fieldval.charAt(i);
				if (c >= ZERO && c <= NINE) {
					sb.append(c);
				}
			}
			if (scale > 0) {
				// Scale counts digits from the right: "12345" at scale 2 becomes "123.45"; fewer
				// digits than scale gives a negative index and throws.
				int index = sb.length() - scale;
				sb.insert(index, ".");
			}
		} else {
			if (isNegative) {
				// Without parsing, the text is used as-is apart from moving the trailing '-' to
				// the front.
				sb.append(fieldval.substring(0, fieldLen-1));
			} else {
				sb.append(fieldval);
			}
		}
		
		String decstr = sb.toString();
		return decstr;
	}
}
