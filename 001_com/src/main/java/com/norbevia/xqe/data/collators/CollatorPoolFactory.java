/*
 * Builds the frozen ICU collators that the keyed pool creates, one per key. A Locale key goes
 * straight to a locale collator. A String key is split at colons into a name and an optional
 * strength abbreviation. The name selects either a custom collator, loaded by reflection, or a
 * locale collator, and the strength is set before makeObject freezes the result.
 */
package com.norbevia.xqe.data.collators;

import com.norbevia.i18n.ToolkitResources;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.util.LocaleConverter;
import com.ibm.icu.text.Collator;

import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;

/**
 * This is a factory class used for the configuration of Collator objects going into the Collator pool.
 * The Collator objects are keyed either by a locale object or by a name string, optionally followed by a strength abbreviation.
 *
 *
 */
public class CollatorPoolFactory extends BaseKeyedPoolableObjectFactory
{
	
	/**
	 * Pairs each level name with an abbreviation and the ICU constant that makeCollatorFromString
	 * passes to setStrength.
	 */
	public static enum CollatorWeight
	{
		PRIMARY				("PRIMARY", "", Collator.PRIMARY),
		SECONDARY			("SECONDARY", "", Collator.SECONDARY),
		TERTIARY			("TERTIARY", "", Collator.TERTIARY),
		QUATERNARY			("QUATERNARY", "", Collator.QUATERNARY),
		IDENTICAL			("IDENTICAL", "", Collator.IDENTICAL),
		CANONICAL_DECOMPOSITION	("CANONICAL_DECOMPOSITION", "", Collator.CANONICAL_DECOMPOSITION),
		FULL_DECOMPOSITION	("FULL_DECOMPOSITION", "", Collator.IDENTICAL),
		NO_DECOMPOSITION	("NO_DECOMPOSITION", "", Collator.NO_DECOMPOSITION),
		;
		
		String name;
		String abbreviation;
		int weight;
		
		CollatorWeight(String aName, String anAbbreviation, int aWeight)
		{	
			name = aName;
			abbreviation = anAbbreviation;
			weight = aWeight;	
		}
		public String getName()
		{
			return name;
		}
		public String getAbbreviation()
		{
			return abbreviation;
		}
		
		public int getWeight()
		{
			return weight;
		}
	}

	/**
	 * Names that makeCollatorFromString sends to a custom factory instead of a locale; being
	 * static, this one array is re-sorted in place by every constructor call.
	 */
	private static String[] customCollatorNames = new String[]
	{
	    "",
		"",
		"",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",		
	    "",
	    "", 
	    "", 
	    "",
	    "",
	    "", 
	    "", 
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	    "",
	};

	public CollatorPoolFactory()
	{
		// binarySearch in makeCollatorFromString needs a sorted array
		Arrays.sort(customCollatorNames);	
	}
	/**
	 * Returns the abbreviation of the collation level with the given name.
	 * @param level The name of the collation level.
	 * @return The abbreviation, or null if no level has that name.
	 */
	public static String getCollationLevel(String level)
	{
		String collationSequenceWeight = null;
		CollatorWeight[] collatorWeights = CollatorWeight.values();
		
		for(int i = 0; i < collatorWeights.length; i++)
		{
			// Matches the full level name, case-sensitively, unlike the case-insensitive
			// abbreviation match in makeCollatorFromString.
			if(collatorWeights[i].name.equals(level))
			{
				collationSequenceWeight = collatorWeights[i].abbreviation;
				break;
			}
		}	
		return collationSequenceWeight;
	}
	@Override
	public Object makeObject(Object key)
	    throws Exception
	{
	    Collator collator = null;
	    
	    // Keys that are neither Locale nor String leave collator null, and null is what the pool
	    // receives.
	    if (key instanceof Locale)
	    {
	    	collator = makeCollatorFromLocale((Locale)key);
	    }
	    
	    if (key instanceof String)
	    {
	    	collator = makeCollatorFromString((String)key);
	    }
	    
	    if (collator != null)
	    {
	    	// After freezing, borrowers cannot alter a pooled collator; this must follow
	    	// setStrength in makeCollatorFromString, because a frozen ICU collator rejects
	    	// changes.
	    	collator.freeze();
	    }
	    
	    return collator;
	}
	
	
	private Collator makeCollatorFromLocale(Locale key)
	{
		Locale icuLocale = ToolkitResources.getDefaultLocaleForCurrentLocale(key);
		
		// An invalid locale is only logged, and getInstance is still called with it so that ICU
		// picks its own fallback.
		if (!isValidLocale(icuLocale))
		{
			XQELog.getLogger(ServiceEnumeration.XQE, "", "Resources", LogLevel.WARN).log(LogLevel.WARN, 
					String.format("Locale %s is not valid. Falling back to ICU default collator.", key.toString()));
		}
		
		return Collator.getInstance(icuLocale);
	}
	
	private boolean isValidLocale(Locale locale)
	{
		try 
		{
			// Both getters throw MissingResourceException when the locale has no three-letter
			// code, and that counts as invalid.
			return locale.getISO3Country() != null && locale.getISO3Language() != null;
		}
		catch (MissingResourceException e)
		{
			return false;
		}
	}

	private Collator makeCollatorFromString(String name)
		throws XQERuntimeException
	{
		// Example: "de_DE:X" gives localeName "de_DE" and parts[1] "X"; anything after a second
		// colon is ignored.
		String[] parts = name.split("\\:");
		
		String localeName = parts[0];
		
	    // -1 means no strength was given, so the collator keeps its default strength.
	    int strengthLevel = -1;
	 
		if (parts.length > 1)
		{
			CollatorWeight[] weights = CollatorWeight.values();
			
			for(int i = 0; i < weights.length; i++)
			{
				if(weights[i].abbreviation.equalsIgnoreCase(parts[1]))
				{
					strengthLevel = weights[i].weight;
					break;
				}
			}
			
			// A strength part that matches no abbreviation, even ignoring case, is an error rather
			// than being skipped.
			if(strengthLevel == -1)
			{
				throw new XQERuntimeException(XQEMessageKeys.GEN_CollatorStrength, parts[1], name);
			}
		}
		Collator collator = null;

		if (Arrays.binarySearch(customCollatorNames, localeName) >= 0)
		{
			collator = makeCustomCollator(localeName);
		}
		else
		{
			Locale locale = LocaleConverter.strToLocale(localeName);
			
			collator = makeCollatorFromLocale(locale);
		}

		if(strengthLevel != -1)
	    {
	    	collator.setStrength(strengthLevel);
	    }
		
		return collator;
	}
	
	private Collator makeCustomCollator(String name)
	    throws XQERuntimeException
	{
		try
		{
		// Example: name "CtCp850" loads com.norbevia.xqe.data.collators.CtCp850CollatorFactory,
		// which must implement ICustomCollatorFactory and have a public no-argument constructor.
		ICustomCollatorFactory factory = (ICustomCollatorFactory)Class.forName(makeClassName(name)).newInstance();
		
		Collator locale = (Collator)factory.newCollator();
		
		return locale;
		}
		catch (Exception e)
		{
			// A missing class, wrong type or failed creation all surface as this exception, which
			// carries the collator name.
			throw new XQERuntimeException(XQEMessageKeys.GEN_LocaleCollatorCreation, name);
		}
	}
	
	private String makeClassName(String name)
	{
		return String.format("com.norbevia.xqe.data.collators.%1$sCollatorFactory", name);
	}
}
