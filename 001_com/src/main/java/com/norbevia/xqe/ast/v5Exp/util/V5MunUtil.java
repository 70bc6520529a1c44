package com.norbevia.xqe.ast.v5Exp.util;

import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.xml.XMLEscCharacter;

/**
 * This is a helper class holding V5 MUN needed methods for isCompatible and generateSQL
 */
public class V5MunUtil {
	/**
	 * Property key holding an explicit Boolean mark set by setPropertyDMRMUN; isDMRMun also
	 * accepts DMR metadata when this mark is absent or false.
	 */
	public static final String PROP_BOOLEAN_DMR_MUN = "isDMRMun"; //$NON-NLS-1$
	/**
	 * Property key for the binding outcome; a missing value counts as not failed, only an explicit
	 * false counts as failed.
	 */
	public static final String PROP_BOOLEAN_MUN_BINDING = "bound"; //$NON-NLS-1$

    /**
     * If MUN is a DMR Mun, since DMR physical MUN is identical to logical.
     * @param v5Mun The mun to be checked
     * @return true if this physical mun is a DMR physical mun.
     */
    public static boolean isDMRMun(final V5MemberUniqueName v5Mun)
    {
        final IMetadata meta = v5Mun.getMetadata();
        // A MUN counts as DMR if either it was marked so or its metadata reports DMR; a null
        // metadata alone never makes it DMR.
        if(!Boolean.TRUE.equals(v5Mun.getPropertyValue(PROP_BOOLEAN_DMR_MUN)) &&
             (meta == null || !meta.isDMR()))
        {
        	return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

	/**
	 * Marks whether the MUN is a DMR MUN.
	 * @param v5Mun The mun to be marked
	 * @param isDMRMunUsed true if the MUN is a DMR MUN
	 */
	public static void setPropertyDMRMUN(final V5MemberUniqueName v5Mun, final boolean isDMRMunUsed) {
		v5Mun.setPropertyValue(PROP_BOOLEAN_DMR_MUN, Boolean.valueOf(isDMRMunUsed));
	}

	/**
	 * @param v5Mun The mun to be checked
	 * @return true if the binding property of the MUN is explicitly set to false
	 */
	public static boolean isMunBindingFailed(final V5MemberUniqueName v5Mun) {
		// Boolean.FALSE.equals keeps a missing (null) property from being read as a failed
		// binding.
		if(Boolean.FALSE.equals(v5Mun.getPropertyValue(PROP_BOOLEAN_MUN_BINDING)))
		{
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * @param v5Mun The mun to be marked
	 * @param boundSucceed The boolean value to show whether this MUN binding suceed.
	 */
	public static void setPropertyMUNBinding(final V5MemberUniqueName v5Mun, final boolean boundSucceed) {
		v5Mun.setPropertyValue(PROP_BOOLEAN_MUN_BINDING, Boolean.valueOf(boundSucceed));
	}

	/**
	 * If we have a physical Mun:
	 * 	[aParameter->Account].[Accounts].[Sub].[memberOfSubhier].[PG].[p+x]
	 *	we want to build the following physical mUn:
	 *	[Accounts].[Sub].[memberOfSubhier].[PG].[p+x]
	 *	If MUN is a DMR Mun, since DMR physical MUN is identical to logical, just return the logical MUN.
	 * @param v5Mun The mun to be transformed.
	 * @param isForXML true to XML escape the parts of the MUN
	 * @return an external physical Mun
	 */
	public static String getExternalMemberUniqueName(final V5MemberUniqueName v5Mun, final boolean isForXML)
	{
		// Both values are read once so the checks below work on a consistent pair.
		String physical = v5Mun.getPhysical();
		String logical = v5Mun.getLogical();

		// without a physical mun, or for a DMR mun, the logical mun is used.
		if (logical != null && (physical == null || isDMRMun(v5Mun)))
		{
			// Logical MUN wins over physical whenever the MUN is DMR, so the physical form is
			// never parsed for DMR MUNs.
			return v5Mun.getLogical();
		}

		// the "logical" property is present but neither mun is set.
		if (v5Mun.getProperties().containsKey("logical") && logical == null && physical == null) //$NON-NLS-1$
		{
			// A null is returned here rather than letting the parser run on a null physical MUN.
			return null;
		}
		
		try {
			String[] parts = UniqueNameParser.parse(physical);
			// A two part MUN whose second part starts with a bracket is returned as that part
			// unchanged, without regenerating or escaping it.
			if (parts.length == 2 && parts[1].indexOf("[") == 0)
			{
				// Special MUN for All Dim.
				return parts[1];
			}
			else if (parts.length > 1)
			{
				// The first part is dropped, so [a].[b].[c] becomes [b].[c]; each remaining part
				// is escaped only when isForXML is set.
				String newParts[] = new String[parts.length - 1];
				for(int i = 1; i < parts.length; i++)
				{
					if(isForXML)
					{
						newParts[i - 1] = XMLEscCharacter.escapeString(parts[i]);
					}
                    else
                    {
                        newParts[i - 1] = parts[i];
                    }
				}
				return UniqueNameGenerator.createUniqueName(newParts);
			}
			else if(parts.length != 1)
			{
				// Only reached when the parser yields no parts.
				return null;
			}
            else if(isForXML)
			{
				return UniqueNameGenerator.createUniqueName(XMLEscCharacter.escapeString(parts[0]));
			}
			
			return UniqueNameGenerator.createUniqueName(parts[0]);
		} catch (UniqueNameParserException e) {
		}
		// Parse failures and unmatched cases both end with null.
		return null;
	}

    /**
	 * Builds the external MUN without the first part of the physical Mun (or the logical Mun
	 * if there is no physical one), with the square brackets inside each part escaped.
	 * 
	 * @param v5Mun The mun to be transformed.
	 * @param isForXML true to XML escape the parts of the MUN; a single part MUN is always XML escaped
	 * @return an external physical Mun
	 */
	public static String getExternalMUNWithEscapedSquareBrackets(final V5MemberUniqueName v5Mun, boolean isForXML)
	{
		String physical = v5Mun.getPhysical();
		String logical = v5Mun.getLogical();
		
		// if the physical Mun is empty 
		// will use logical Mun instead.
		if(physical == null && logical != null)
			physical = logical;
		
		if(physical == null)
			return null; // if both physical or logical empty return null before it cause runtime exception
		
		// parseNoThrow is used so a malformed MUN gives null instead of an exception.
		String[] parts = UniqueNameParser.parseNoThrow(physical);
		if (parts == null || parts.length == 0)
			return null;

		// the first part is dropped when there are several parts.
		if (parts.length > 1) 
		{
			// Square brackets inside each kept part are escaped before the optional XML escaping,
			// so XML escaping applies to the bracket-escaped text.
			String newParts[] = new String[parts.length - 1];
			for(int i = 1; i < parts.length; i++)
			{
				if(isForXML)
				{
					newParts[i - 1] = XMLEscCharacter.escapeString(UniqueNameParser.escapeSquareBrackets(parts[i]));
				}
                else
                {
                    newParts[i - 1] = UniqueNameParser.escapeSquareBrackets(parts[i]);
                }
			}
			return UniqueNameGenerator.createUniqueName(newParts);
		}
		// A single part MUN is XML escaped even when isForXML is false.
		return UniqueNameGenerator.createUniqueName(XMLEscCharacter.escapeString(UniqueNameParser.escapeSquareBrackets(parts[0])));
	}
}
