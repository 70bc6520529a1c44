package com.norbevia.xqe.ast.macro;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * 
 * Retrieves a value from the ccl configuration.
 * 
 * If forceDecrypt is false (default), the entry is returned as stored.
 * 
 * If forceDecrypt is true, the entry is read with decryption and returned in decrypted form.
 * 
 * The entries that may be read are limited by the advanced properties qs.getConfigurationEntry.0
 * (without decryption) and qs.getConfigurationEntry.1 (with decryption). A disallowed or missing
 * entry yields an empty string.
 */
public class MFGetConfigurationEntry extends MFAbstractFunction {
	private static final String SEMICOLON = ";";
	private static final String STAR = "*";
	private static final String SPACE = " ";

	protected void throwErrorInvalidArgumentValue(int argIdx, String actual, String allowed) {
		String msg = "Argument value " + argIdx + " of function '" + getFunctionName() + "' is: " + 
		actual + ", but must be one of: " + allowed + ".";
		throw new MacroException(msg);
	}

	@Override
	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
		final int MAX_NUM_ARGS = 2;
		int numArgs = theFunctionNode.getNumberChildren();
		boolean forceDecrypt;
		String entryName;

		// One or two arguments are accepted: the entry name and an optional decrypt flag.
		if((numArgs == 0) || (numArgs > MAX_NUM_ARGS)) {
			throwErrorNumberOfArguments(numArgs, MAX_NUM_ARGS);
		}

		forceDecrypt = false;
		entryName = null;
		IValue arg1 = theFunctionNode.getParameter(theContext, 0);
		if(arg1 instanceof StringValue) {
			entryName = arg1.toString();
		} else {
			throwErrorInvalidArgumentType(1, arg1, "string");
		}
		
		// Handle the key name and optional true/false
		if(numArgs == MAX_NUM_ARGS) {
			String isEncrypted;
			IValue arg2 = theFunctionNode.getParameter(theContext, 1);
			if(arg2 instanceof StringValue) {
				isEncrypted = arg2.toString();
			} else {
				throwErrorInvalidArgumentType(2, arg2, "string");
				// Keep the compiler happy, throwError just above is sufficient.
				isEncrypted = null;
			}
			// Only "1", "0", "true" or "false" are accepted; the words are matched in any case.
			if(isEncrypted.equals("1") || isEncrypted.equalsIgnoreCase("true")) {
				forceDecrypt = true;
			} else if(isEncrypted.equals("0") || isEncrypted.equalsIgnoreCase("false")) {
				forceDecrypt = false;
			} else {
				throwErrorInvalidArgumentValue(2, isEncrypted, "1, 0, 'true', 'false', '0', '1'");
			}
		}

		ICCLConfiguration cclConfig = XQECCLConfigurationFactory.getInstance();
		String advancedPropertiesStr = "advancedProperties";
		// When the advanced property is absent, the plain list defaults to "*" (every entry),
		// while the decrypt list defaults to a space, which allows nothing.
		String adminControlledNonEncryptedEntries = XQEConfiguration.getParameterValueFromCCLConfig(
				advancedPropertiesStr, "qs.getConfigurationEntry.0", STAR);
		String adminControlledEncryptedEntries = XQEConfiguration.getParameterValueFromCCLConfig(
				advancedPropertiesStr, "qs.getConfigurationEntry.1", SPACE);
		entryName = MFGetConfigurationEntry.getAdministratorControlledConfigEntry(entryName, forceDecrypt, adminControlledNonEncryptedEntries,
				adminControlledEncryptedEntries);
		// A space stands in for "no entry" and is what a refused request becomes, so the lookup
		// below finds nothing and an empty string is returned.
		if ((entryName == null) || (entryName.length() == 0))
			entryName = SPACE;

		String theValue = null;
		
		try {
			theValue = cclConfig.getValue(entryName, forceDecrypt);
		} catch (CCLConfigurationException e) {
			// Not found in ccl config, return an empty string.
			theValue = "";
		}

		StringValue outputVal = DataValueFactory.createStringValue();
		outputVal.set(theValue);
		return outputVal;
	}

	/**
	 * Check if the item being asked for is allowed.
	 * If it is not, then this method will return a " " (space) as the itemToGet.
	 * @param theEntryToGet The entry that we are being asked to get from the configuration
	 * @param isEncrypted Whether the entry is to be read with decryption
	 * @param allowableNonEncrypted The ';' separated list of allowed entries when not decrypting, "*" for all
	 * @param allowableEncrypted The ';' separated list of allowed entries when decrypting, "*" for all
	 * @return The entry that can be read. If the asked for entry is not allowed, then a space is returned.
	 */
	public static String getAdministratorControlledConfigEntry(String theEntryToGet, boolean isEncrypted,
			String allowableNonEncrypted, String allowableEncrypted) {
		// Each list is wrapped in semicolons, as is the name, so only whole ';'-separated items
		// match, without regard to case; "ab" does not match in "xab;y", since ";ab;" is not found
		// in ";xab;y;".
		if (isEncrypted) {
			// An empty list allows no entries
			if (allowableEncrypted.length() == 0)
				allowableEncrypted = SPACE;
			// if we have *, just return what the caller asked us to.
			if (!STAR.equals(allowableEncrypted)) {
				StringBuilder listTemp = new StringBuilder();
				listTemp.append(SEMICOLON);
				listTemp.append(allowableEncrypted.toLowerCase());
				listTemp.append(SEMICOLON);
				StringBuilder checkStr = new StringBuilder();
				checkStr.append(SEMICOLON);
				checkStr.append(theEntryToGet.toLowerCase());
				checkStr.append(SEMICOLON);
				boolean result = listTemp.toString().contains(checkStr.toString());
				if (!result) {
					theEntryToGet = SPACE;
				}
			}
		} else {
			// An empty list allows all entries
			if (allowableNonEncrypted.length() == 0)
				allowableNonEncrypted = STAR;
			// if we have *, just return what the caller asked us to.
			if (!STAR.equals(allowableNonEncrypted)) {
				StringBuilder listTemp = new StringBuilder();
				listTemp.append(SEMICOLON);
				listTemp.append(allowableNonEncrypted.toLowerCase());
				listTemp.append(SEMICOLON);
				StringBuilder checkStr = new StringBuilder();
				checkStr.append(SEMICOLON);
				checkStr.append(theEntryToGet.toLowerCase());
				checkStr.append(SEMICOLON);
				boolean result = listTemp.toString().contains(checkStr.toString());
				if (!result) {
					theEntryToGet = SPACE;
				}
			}
			
		}
		
		return theEntryToGet;
	}

	@Override
	public String getFunctionName() {
		return "getconfigurationentry";
	}

}
