/*
 * Static helpers for the Essbase provider: they pull names and UDA values out of member data, turn
 * Essbase property values into engine Value objects, classify Essbase native error codes and work
 * out member types. Property captions and formula checks run member-selection queries through the
 * connection's wrapper API. Each opened selection is released after the member iterator has been
 * read. Caption maps are stored in the connection's metadata cache, so each (property, alias
 * table) pair is queried only once. The last two methods raise emulated Essbase exceptions for
 * testing error handling.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.base.IEssValueAny;
import com.essbase.api.dataquery.IEssMdMember;
import com.essbase.api.metadata.IEssMember;
import com.essbase.api.metadata.IEssMemberSelection;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class EssbaseUtil {
	
	/**
	 * Counter read by exceptionTrigger: the comparison uses the value before the increment, so
	 * only the first call sees 0 and throws.
	 */
	static int debugTriggerIndex = 0;
	
	public static final String 	STR_SEL_MBR_INFO = " <OutputType Binary <SelectMbrInfo(MemberName,DimensionName,MemberGeneration,MemberLevel,Consolidation,MemberFormula,MemberAliasName,UDAList,Comment,ParentMemberName,ShareOption,ChildrenCount)";
	public static final String 	STR_SEL_MBR_FORMULA = "<OutputType Binary <SelectMbrInfo(MemberName,MemberFormula)";
	public static final int		MAX_LEVEL_NO = 10;
	
	private static final int	SOCKETEXCEPTERRRSTARTSET1 = 1040999;
	private static final int	SOCKETEXCEPTERRRENDSET1 = 1041015;
	private static final int	SOCKETEXCEPTERRRSTARTSET2 = 1042001;
	private static final int	SOCKETEXCEPTERRRENDSET2 = 1042023;
	private static final int	LOGGED_OUT_ERROR = 1051021;
	private static final int	WRAPPED_ERROR_1 = 1023040;
	private static final int	WRAPPED_ERROR_2 = 1051544;
	
	private EssbaseUtil() {
	}
	
	/**
	 * Returns the text after the first '=' of the first UDA that starts with udaName. For example,
	 * "Rate=5" with udaName "Rate" gives "5". Because this is a prefix match, "Rat" would also
	 * match it. A UDA with no '=', or with '=' at position 0, is skipped. A null list, or no
	 * match, gives null.
	 */
	public static String getUDAvalue(String[] listUDAs, String udaName) {
		if (listUDAs != null) {
			for (String uda : listUDAs) {
				if (uda.startsWith(udaName)) {
					int index = uda.indexOf('=');
					if (index > 0) {
						index++;
						return uda.substring(index);
					}
				}
			}
		}
		return null;
	}

	public static boolean isEmpty(String value) {
		return (value == null || value.length() == 0);
	}

	/**
	 * Takes the last part of the parsed unique name. For a one-part name this is the same part
	 * that extractDimensionName returns.
	 */
	public static String extractName(String uniqueName) {
		String[] parts = EssbaseMetadataNames.parseUniqueName(uniqueName);
		if (parts != null) {
			return parts[parts.length - 1];
		}
		return null;
	}

	/**
	 * Needs at least two parsed parts; a one-part name, such as a bare dimension, has no parent
	 * and gives null.
	 */
	public static String extractParentName(String uniqueName) {
		String[] parts = EssbaseMetadataNames.parseUniqueName(uniqueName);
		if (parts != null && parts.length > 1) {
			return parts[parts.length - 2];
		}
		return null;
	}
	
	public static String extractDimensionName(String uniqueName) {
		String[] parts = EssbaseMetadataNames.parseUniqueName(uniqueName);
		if (parts != null) {
			return parts[0];
		}
		return null;
	}
	
	/**
	 * Chooses the Value subtype from the Essbase data type code. Boolean is stored as an integer 1
	 * or 0. Codes with no case of their own, such as 7 or 8, fall to the string branch. Any
	 * Throwable, including one from the caption lookup, is wrapped in an EssbaseRuntimeException
	 * that carries the property name.
	 */
	public static Value getPropertyValue(EssbaseConnection connection, String propertyName, 
			IEssValueAny.EEssDataType type, IEssValueAny propertyValue, String aliasTableName) {
		try {
			Value vStr;
			switch(type.intValue()) {
			
			// BOOLEAN Value
			case 1:
				boolean boolValue = propertyValue.getBoolean();
				Value vBool = DataValueFactory.createIntegerValue();
				vBool.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
				if (boolValue) {
					vBool.set(1);
					return vBool;
				}
				vBool.set(0);
				return vBool;
			
			// INTEGER Values	
			case 2:
			case 3:
				int ivalue = propertyValue.getInt();
				Value vInt = DataValueFactory.createIntegerValue();
				vInt.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
				vInt.set(ivalue);
				return vInt;
				
			// LONG Values
			case 4:
				long lvalue = propertyValue.getLong();
				Value vLong = DataValueFactory.createLongValue();
				vLong.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
				vLong.set(lvalue);
				return vLong;
				
			// FLOAT Values
			case 5:
				float fltvalue = propertyValue.getFloat();
				Value vFlt = DataValueFactory.createFloatValue();
				vFlt.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
				vFlt.set(fltvalue);
				return vFlt;
				
				
			// DOUBLE Values
			case 6:
				double dblvalue = propertyValue.getDouble();
				Value vDbl = DataValueFactory.createDoubleValue();
				vDbl.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
				vDbl.set(dblvalue);
				return vDbl;
				
				
			// Timestamp Values
			case 9:
				Date dateValue = EssbaseApiDeltaFactory.getDateValue(propertyName, propertyValue);
				TimestampValue tsvalue =DataValueFactory.createTimestampValue();
				tsvalue.set(dateValue);
				return tsvalue;
				
	
			// DEFAULT : String Value
			default:
				String value = propertyValue.toString();
				String caption = getPropertyCaption(connection, propertyName, value, aliasTableName);
				vStr = DataValueFactory.createStringValue();
				vStr.set(caption);
				break;
			}
			return vStr;
        } catch (Throwable e) {
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_PROPERTY_VALUE_ERROR, e, propertyName);
        }
	}
	
	/**
	 * Maps a raw property value to its alias in the given alias table. With no alias table, the
	 * value comes back unchanged.
	 */
	public static String getPropertyCaption(EssbaseConnection connection, String propertyName, String propertyValue, String aliasTableName) {
		if (isEmpty(aliasTableName)) {
			return propertyValue;
		}
		EssbaseMetadataCache metadataCache = connection.getMetadataCache();
		EssbaseWrappers essbaseAPI = connection.getEssAPI();
		Map<String, String> propertyCaptions = metadataCache.getPropertyCaptions(
				propertyName, aliasTableName);
		// The caption map is built on the first request for this (property, alias table) pair and
		// cached. An empty map is cached as well, so later calls skip the query even when no
		// member had an alias.
		if (propertyCaptions == null) {
			propertyCaptions = new HashMap<String, String>();
			IEssMemberSelection mbrSel = connection.openMbrSel();
			essbaseAPI.executeQuery(mbrSel, propertyName, 2, propertyName, "", "");
			IEssIterator essMembers = essbaseAPI.getMembers(mbrSel);
			int essMembersCount = essbaseAPI.getCount(essMembers);
			for (int i = 0; i < essMembersCount; ++i) {
				IEssMember essChild = (IEssMember) essbaseAPI.getAt(essMembers, i);
				String caption = essbaseAPI.getAlias(essChild, aliasTableName);
				// Members with no alias in the table are left out of the map, so lookups for them
				// fall back to the raw value below.
				if (caption != null) {
					String memberName = essbaseAPI.getMemberName(essChild);
					propertyCaptions.put(memberName, caption);
				}
			}
			connection.releaseMbrSel(mbrSel);
			metadataCache.addPropertyCaptions(propertyName, aliasTableName, propertyCaptions);
		}
		String propertyCaption = propertyCaptions.get(propertyValue);
		if (propertyCaption == null) {
			return propertyValue;
		}
		return propertyCaption;
	}

	
	/*
	 * Checks whether the cause of the exception is an Essbase error
	 * carrying the logged-out native code.
	 */ 
	
	public static boolean isLoggedOutError(EssbaseRuntimeException e) {
		// Only the direct cause is checked; an EssException nested deeper in the cause chain is
		// not found.
		Throwable exception = e.getCause();
		if (exception != null && exception instanceof EssException) {
			EssException essException = (EssException)exception;
			int essCode = essException.getNativeCode();
			if (isLoggedOutError(essCode)) {
				return true;
			}
		}
		return false;
	}
	
	/*
	 * 1051021 : logged-out error code.
	 */
	public static boolean isLoggedOutError(int errorCode) {
		return (errorCode == LOGGED_OUT_ERROR);
	}
	
	/*
	 * Socket error ranges (exclusive bounds) and the two wrapped network error codes.
	 */
	public static boolean isNetworkError(int errorCode) {
		// Both ranges exclude their bounds. For example, 1040999 returns false and 1041000 returns
		// true; likewise 1042023 returns false.
		if ((errorCode > SOCKETEXCEPTERRRSTARTSET1 && errorCode < SOCKETEXCEPTERRRENDSET1) ||
			(errorCode > SOCKETEXCEPTERRRSTARTSET2 && errorCode< SOCKETEXCEPTERRRENDSET2) ||
			(errorCode == WRAPPED_ERROR_1) ||  
			(errorCode == WRAPPED_ERROR_2)) 
		{
			return true;
		}
		return false;
	}
	
	public static MemberTypeEnum getMemberType(EssbaseConnection connection, 
			IEssMdMember essMember, boolean isMeasure) {
		EssbaseWrappers essbaseAPI = connection.getEssAPI();
		// UNKNOWN is only the starting value; each branch below replaces it.
		MemberTypeEnum result = MemberTypeEnum.UNKNOWN;
		// A query-calculated member is classified first, before the measure check, so it never
		// costs the extra formula query.
		if (essbaseAPI.isCalced(essMember)) {
			result = MemberTypeEnum.QUERY_CALCULATION;
		} else if (isMeasure) {
			String memberName = essbaseAPI.getMdMemberName(essMember);
			// The formula lookup runs a separate member query, so it is done only for measures;
			// other dimensions are always REGULAR here.
			boolean isFormulaAssigned = isFormula(connection, memberName);
			if (isFormulaAssigned) {
				result = MemberTypeEnum.CALCULATED;
			} else {
				result = MemberTypeEnum.REGULAR;
			}
		} else {
			result = MemberTypeEnum.REGULAR;
		}
		return result;
	}

	public static boolean isFormula(EssbaseConnection connection, String memberName) {
		EssbaseWrappers essbaseAPI = connection.getEssAPI();
		boolean isFormulaAssigned = false;
		StringBuilder buf = new StringBuilder();
		// Builds an @MEMBER("name") selection string; the name is wrapped in double quotes so the
		// selection gets it as one quoted string.
		buf.append("@MEMBER(\"").append(memberName).append("\")");
		IEssMemberSelection essMbrSelection = connection.openMbrSel();
		essbaseAPI.executeQuery(essMbrSelection, EssbaseUtil.STR_SEL_MBR_FORMULA, buf.toString());
		IEssIterator essMembers = essbaseAPI.getMembers(essMbrSelection);
		int essMembersCount = essbaseAPI.getCount(essMembers);
		// No matching member is treated as a bad name and thrown. The selection is not released on
		// this path.
		if (essMembersCount < 1) {
			throw new EssbaseRuntimeException(
					EssbaseMessageKeys.ERR_INVALID_MEMBER_NAME, memberName);
		}
		// Only the first returned member is examined.
		IEssMember essMbr = (IEssMember) essbaseAPI.getAt(essMembers, 0);
		if (essbaseAPI.isFormula(essMbr)) {
			isFormulaAssigned = true;
		} else {
			isFormulaAssigned = false;
		}
		connection.releaseMbrSel(essMbrSelection);
		return isFormulaAssigned;
	}

	public static void exceptionTrigger() throws EssException {
		int stateToThrow = 0;
		
		if (debugTriggerIndex++ == 0) {
			int error = 1051021;
			emulateEssException(error);
		}
	}

	/**
	 * Always throws, so the declared return value is never produced. A code of 0 is replaced by
	 * 1042017, which lies inside the second socket range. An emulated default therefore passes
	 * isNetworkError.
	 */
	public static EssException emulateEssException(int theCode) throws EssException {
		EssException e = new EssException();
		int code = theCode;
		if (code == 0) {
			int someNetworkError = 1042017;
			code = someNetworkError;			
		}
		e.setNativeCode(code);
		e.setNativeMessage("Emulated Essbase exception");
		throw e;
	}
}
