package com.norbevia.xqe.metadata.mdquery.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps property names from the MDQuery language to the names used in the connection string, depending on the provider type.
 */
public final class ConnectionPropertyMapper
{
	private static final Map<String, String> GENERIC_MAPPING;
	private static final Map<String, String> SAP_MAPPING;
	private static final Map<String, String> PC_MAPPING;
	private static final Map<String, String> ODBO_MAPPING;
	/**
	 * The provider-specific maps are consulted before the generic one, so a provider entry
	 * overrides a generic entry for the same key.
	 */
	static
	{
		GENERIC_MAPPING = new HashMap<String, String>();
		GENERIC_MAPPING.put(ConnectionHandler.PROVIDER_TYPE, "PROVIDER_TYPE");
		GENERIC_MAPPING.put("server", "SERVER");
		GENERIC_MAPPING.put("catalog", "CATALOG");
		GENERIC_MAPPING.put("cube", "CUBE");
		GENERIC_MAPPING.put("username", "UID");
		GENERIC_MAPPING.put("password", "PWD");

		SAP_MAPPING = new HashMap<String, String>();
		SAP_MAPPING.put("SAPServerType", "serverType");
		SAP_MAPPING.put("SAPLogonGroup", "logonGroup");
		SAP_MAPPING.put("SAPSystemID", "sysid");
		SAP_MAPPING.put("SAPSystemNumber", "sysnr");
		SAP_MAPPING.put("SAPClientNumber", "client");
		SAP_MAPPING.put("SAPCodePage", "codePage");

		PC_MAPPING = new HashMap<String, String>();
		PC_MAPPING.put("winDataSource", "WIN_PATH");
		PC_MAPPING.put("unixDataSource", "UNIX_PATH");

		ODBO_MAPPING = new HashMap<String, String>();
		ODBO_MAPPING.put("runLocale", "LCID");
		ODBO_MAPPING.put("trustedConnection", "Trusted_Connection");
	}

	/**
	 * Converted a property name from how it is represented in the MDQuery language to how it is represented in the CubeConnection language.
	 * 
	 * @param providerType
	 *            "name" of the provider being used. Dictates which map MDQuery parameters will be converted on.
	 * @param mdQueryProp
	 *            the attributeName to be converted.
	 * @return the converted attributeName, or the original if no converted value was found.
	 */
	public static String toConnStr(String providerType, String mdQueryProp)
	{
		// Lookup order: provider map, then GENERIC_MAPPING, then the name unchanged; for example
		// "password" becomes "PWD" for every provider, and "runLocale" becomes "LCID" only for the
		// ODBO codes.
		String result = null;

		if ("BW".equals(providerType))
		{
			result = SAP_MAPPING.get(mdQueryProp);
		}
		else if ("PC".equals(providerType))
		{
			result = PC_MAPPING.get(mdQueryProp);
		}
		else if ("YK".equals(providerType) || "M8".equals(providerType)
				|| "M12".equals(providerType) || "M14".equals(providerType)
				|| "M16".equals(providerType) || "M17".equals(providerType)
				|| "M19".equals(providerType) || "X5".equals(providerType)
				|| "MAZ".equals(providerType) || "X8".equals(providerType))

		{
			result = ODBO_MAPPING.get(mdQueryProp);
		}

		if (null == result)
		{
			result = GENERIC_MAPPING.get(mdQueryProp);
		}

		if (null == result)
		{
			result = mdQueryProp;
		}

		return result;
	}

	/**
	 * Converted a 'Map' of property name from how they are represented in the MDQuery language to how they are represented in the CubeConnection language.
	 * 
	 * @param providerType
	 *            "name" of the provider being used. Dictates which map MDQuery parameters will be converted on.
	 * @param mdQueryProps
	 *            the map of attributes to convert from MDQuery language to CubeConnection language.
	 * @return a Map containing the converted attributes.
	 */
	public static Map<String, String> toConnStr(String providerType, Map<String, String> mdQueryProps)
	{
		// If two names map to the same converted name, the one iterated last overwrites the other,
		// and iteration order depends on the input map.
		Map<String, String> result = new HashMap<String, String>(mdQueryProps.size());
		for (Map.Entry<String, String> prop : mdQueryProps.entrySet())
		{
			String convertedName = toConnStr(providerType, prop.getKey());
			result.put(convertedName, prop.getValue());
		}
		return result;
	}

	private ConnectionPropertyMapper()
	{
		// Exists only to defeat instantiation.
	}
}
