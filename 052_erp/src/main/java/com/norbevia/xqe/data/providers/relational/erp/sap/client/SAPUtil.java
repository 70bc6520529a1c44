package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SAPUtil implements SAPConstants {

	/**
	 * <Table Name and description> to <Table Name>
	 * 
	 * @param nameWithDesc
	 *            name followed by a "-" and a description
	 * @return the trimmed name
	 */
	public static String removeDescription(String nameWithDesc) {
		String tname = nameWithDesc;
		int idx = nameWithDesc.indexOf("-");

		if (idx > -1) {
			tname = nameWithDesc.substring(0, idx);
		}
		// Name before the first dash, trimmed; without a dash the whole string trimmed.
		return tname.trim();
	}

	public static String getDescription(String nameWithDesc) {
		String desc = "";
		int index = nameWithDesc.indexOf("-");
		// Skips the dash and one following character, e.g. "MARA - Material" gives "Material".
		if (index > -1 && nameWithDesc.length() > index + 2)
			desc = nameWithDesc.substring(index + 2);
		return desc.trim();
	}

	protected static String concateNateUsingDelimiter(String first, String second) {
		StringBuffer sb = new StringBuffer();
		sb.append(first);
		sb.append("-");
		sb.append(second);
		return sb.toString();
	}

	/**
	 * Constructs an 'IN' WHERE clause fragment, split into option lines
	 * shorter than 72 characters.
	 * 
	 * @return the option lines
	 */
	public static List<String> getInClause(String variable, List<String> values) {
		List<String> options = new ArrayList<String>();
		int optLen = 0;
		int len = values.size();
		StringBuilder sb = new StringBuilder();
		sb.append(variable).append(" ").append("IN").append(" ")
				.append("(");
		// Option lines must stay under 72 characters, so a long prefix becomes its own line.
		if (sb.length() >= 72) {
			options.add(sb.toString());
			sb.setLength(0);
		}
		for (int i = 0; i < len; i++) {
			String tabname = values.get(i);
			// Predicts the line length with the quoted value and comma added; at 72 or more the
			// current line is flushed first.
			optLen = tabname.length() + sb.length() + 3;
			if (optLen >= 72) {
				options.add(sb.toString());
				sb.setLength(0);
			}
			sb.append("'").append(tabname).append("'");
			if (i < len - 1) {
				sb.append(",");
			}
		}
		// The closing parenthesis always goes on the last line, even if that pushes it to 72.
		sb.append(")");
		options.add(sb.toString());
		return options;
	}

	/**
	 * PURPOSE : This function returns the SAP BAPI FM Table Import parameters
	 * and import parameter structure. It takes 3 parameters, the table name,
	 * row count and the row skips if the table has to be read in chunks
	 * 
	 * @param queryObject
	 *            , table name
	 * @param rowCount
	 *            , Number of Rows
	 * @param rowSkips
	 *            , Number of Rows to skip
	 * @return the import parameters by name
	 */
	public static Map<String, String> getImporParams(String queryObject,
			String rowCount, String rowSkips) {
		Map<String, String> importparams = new HashMap<String, String>();
		importparams.put("QUERY_TABLE", queryObject);
		importparams.put("ROWCOUNT", rowCount);
		importparams.put("ROWSKIPS", rowSkips);
		return importparams;
	}

	/**
	 * Returns the query workplace flag: 'X' for the global area, otherwise a
	 * blank.
	 * 
	 * @param queryArea
	 *            the query area name
	 * @return the workplace flag
	 */
	public static char getWorkPlace(String queryArea) {
		char workplace = ' ';
		// Matches the area name ignoring case.
		if (queryArea.equalsIgnoreCase("Global Area")) {
			workplace = 'X';
		}
		return workplace;
	}

	public static String formatDate(String dateStr) {
		String formatedDate = null;
		// Only eight-character input is parsed; anything else, or a parse failure, yields null.
		if (dateStr != null && dateStr.length() == 8) {
			SimpleDateFormat sd1 = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat sd2 = new SimpleDateFormat("yyyy-MM-dd");
			Date date = null;
			try {
				date = sd1.parse(dateStr);
				formatedDate = sd2.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return formatedDate;
	}

	public static String getRepoName(Object obj) {
		StringBuilder sb = new StringBuilder();
		sb.append("Repo");
		// The name depends on the object's hash code, so distinct objects may share a name.
		String key = Integer.toHexString(obj.hashCode());
		sb.append(key);
		return sb.toString();
	}

	public static String removeApostrophe(String text) {
		String temp = text;
		if (text != null) {
			int idx1 = text.indexOf('\'');
			if (idx1 > -1) {
				// Returns the text between the first two apostrophes; with fewer than two, the
				// text as given.
				int idx2 = text.indexOf('\'', idx1 + 1);
				if (idx2 > -1) {
					temp = text.substring(idx1 + 1, idx2);
				}
			}
		}
		return temp;
	}

	public static String getQuotedString(String text) {
		if (text != null) {
			int len = text.length();
			if (len > 0) {
				// Quotes only when neither end already holds an apostrophe; one apostrophe at
				// either end leaves the text unchanged.
				if (text.charAt(0) != '\''
						&& text.charAt(len - 1) != '\'') {
					StringBuilder sb = new StringBuilder();
					sb.append('\'').append(text).append('\'');
					text = sb.toString();
				}
			}
		}
		return text;
	}

	public static String extractFieldName(String text) {
		// Drops the first seven characters; shorter input throws.
		return text.substring(7);
	}

	public static String getQuotedValue(String tabtype) {
		StringBuilder sb = new StringBuilder();
		sb.append("'").append(tabtype).append("'");
		return sb.toString();
	}

	protected static List<String> getQuotedList(Collection<String> strlist) {
		List<String> quoteList = new ArrayList<>(strlist.size());
		for (String str : strlist) {
			String val = getQuotedValue(str);
			quoteList.add(val);
		}
		return quoteList;
	}

	public static char getSAPDataType(int type) {
		// Unlisted codes fall back to 'C'.
		char dataType = 'C';
		switch (type) {
		case 0:
			dataType = 'C';
			break;
		case 1:
			dataType = 'D';
			break;
		case 2:
			dataType = 'P';
			break;
		case 3:
			dataType = 'T';
			break;
		case 4:
			dataType = 'X';
			break;
		case 6:
			dataType = 'N';
			break;
		case 7:
			dataType = 'F';
			break;
		case 29:
			dataType = 'g';
			break;
		case 8:
			dataType = 'I';
			break;

		default:
			break;
		}
		return dataType;
	}

	public static boolean isValid(String val) {
		return val != null && val.trim().length() > 0;
	}

	public static String escapeSpecialCharacters(String value,
			String specialChar) {
		StringBuilder sb = new StringBuilder();
		if (value.indexOf(specialChar) != -1) {
			sb.append(':').append(specialChar);
			// replaceAll treats the special character as a regular expression, so regex
			// metacharacters need care.
			value = value.replaceAll(specialChar, sb.toString());
			sb.setLength(0);
			// Appends the ESCAPE marker naming the colon as escape character after the escaped
			// value.
			sb.append(value).append("'ESCAPE':");
		} else {
			sb.append(value);
		}
		return sb.toString();
	}

	public static JCoField getField(JCoFieldIterator fieldIterator, String name) {
		// Consumes the iterator; fields after a match remain and earlier ones are lost.
		while (fieldIterator.hasNextField()) {
			JCoField field = fieldIterator.nextField();
			if (field.getName().equals(name))
				return field;
		}
		return null;
	}

	/**
	 * Returns destination name that uniquely identifies the given SAP
	 * connection info
	 * 
	 * @param connInfo
	 *            the connection info
	 * @return the destination name
	 */
	public static String getDestinationName(SAPConnectionInfo connInfo) {
		StringBuffer sb = new StringBuffer();
		String client = connInfo.getClient();
		String user = connInfo.getUser();
		String password = connInfo.getPassword();
		String language = connInfo.getLanguage();
		String messageServer = connInfo.getMessageServer();
		String routerString = connInfo.getRouterString();
		String systemId = connInfo.getSystemId();
		String logonGroup = connInfo.getLogonGroup();
		String server = connInfo.getServer();
		String systemNo = connInfo.getSystemNo();
		int conn = connInfo.getConnPoolPeakLimit();

		// The key includes credentials and pool size, so any change in them gives a different
		// destination name.
		sb.append(user);
		sb.append(password);
		sb.append(conn);
		sb.append(language);
		// Only the fields of the chosen connection type go into the key.
		if (isLoadBalancedEnvironment(connInfo)) {
			sb.append(messageServer);
			sb.append(systemId);
			sb.append(logonGroup);
		} else {
			sb.append(routerString);
			sb.append(server);
			sb.append(client);
			sb.append(systemNo);
		}
		sb.append(connInfo.isPoolingEnabled());
		String key = sb.toString();
		// Returns the hex hash, so different settings may collide on one name.
		return Integer.toHexString(key.hashCode());
	}

	/**
	 * Returns true if connection info points to load balanced environment
	 * 
	 * @param sapConnInfo
	 *            the connection info
	 * @return true if message server, system id and logon group are all set
	 */
	public static boolean isLoadBalancedEnvironment(SAPConnectionInfo sapConnInfo) {
		// All three of message server, system id and logon group must be non-blank.
		return SAPUtil.isValid(sapConnInfo.getMessageServer())
				&& SAPUtil.isValid(sapConnInfo.getSystemId())
				&& SAPUtil.isValid(sapConnInfo.getLogonGroup());
	}

}
