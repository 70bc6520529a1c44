/*
 * Static text helpers used across the physical metadata adaptor. They render a node as XML, turn
 * null into a placeholder, capture a stack trace as text and format the current date or time in
 * the default time zone. They also parse a vendor settings string into a code-to-vendor map and
 * read a stream fully into a string.
 */
package com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities;

import com.norbevia.mfw4j.framework.MFWActionLogHelper;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.utilities.MFWXMLDump;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

//-----------------------------------------------------------------------------

public final class StringUtils {
	
	// Public static methods
	
	public static final String toXml (MFWNode handle) {
		MFWXMLDump myDump = new MFWXMLDump();
		MFWActionLogHelper.GetXMLRepresentationForHandle(handle, myDump);
		String sDump = myDump.getXML();
		return sDump;
	}
	/**
	 * Shows a null value as "N/A" in reports; null2null below differs only in printing "null".
	 */
	public static final String null2NA (Object sValue) {
		if (sValue == null) {
			return "N/A";
		} else {
			return sValue.toString();
		}
	}
	public static final String null2null (Object sValue) {
		if (sValue == null) {
			return "null";
		} else {
			return sValue.toString();
		}
	}
	/**
	 * Returns null rather than throwing if the trace cannot be written.
	 */
	public static final String getStackTrace (Throwable e) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			pw.flush();
			sw.flush();

			String sStackTrace = sw.toString();
			
			return sStackTrace;
		} catch (Exception e1) {
			return null;
		}
	}
	public static final String getDate () {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");		
		df.setTimeZone(TimeZone.getDefault());
		return df.format(new Date());
	}
	public static final String getTime () {
		// "HH" is a 24-hour clock, so 14:05:09 prints as "14:05:09".
		DateFormat df = new SimpleDateFormat("HH:mm:ss");		
		df.setTimeZone(TimeZone.getDefault());
		return df.format(new Date());
	}

	public static final String getDateTime (String sFmt) {
		DateFormat df = new SimpleDateFormat(sFmt);		
		df.setTimeZone(TimeZone.getDefault());
		return df.format(new Date());
	}
	/**
	 * Example: "A=1|2;B=3" puts 1→A, 2→A and 3→B. A code that appears again overwrites the earlier
	 * vendor, and an entry without codes adds nothing. A null map is ignored.
	 */
	public static final void convertStringToTable (LinkedHashMap <String, String> aHashMap, String sDBVendorSettingsString) {
		if (aHashMap != null) {
			// Parse string by splitting it
			String []sVendorSettings = sDBVendorSettingsString.split(";");
			for (String sVendorInfo : sVendorSettings) {
				String []info = sVendorInfo.split("[=|]");
				String sVendorName = info[0];
				for (int iCodes = 1; iCodes < info.length; iCodes++) {
					String sVendorCode = info[iCodes];
					aHashMap.put(sVendorCode, sVendorName);
				}
			}
		}
	}
	/**
	 * A null stream gives "". The stream is read in 32000-char chunks using the platform default
	 * charset and is left open for the caller to close.
	 */
	public static final String readAsString(InputStream input) throws IOException{
		if (input == null) return "";
		InputStreamReader is = new InputStreamReader(input);
		BufferedReader reader = new BufferedReader(is);
		char[] bytesRead = new char[32000];
		StringBuffer data = new StringBuffer(64000);
		int nBytesRead = 0;
		while ((nBytesRead = reader.read(bytesRead)) != -1) {
			String readData = String.valueOf(bytesRead, 0, nBytesRead);
			data.append(readData);
		}
		return data.toString();
	}
	
}
