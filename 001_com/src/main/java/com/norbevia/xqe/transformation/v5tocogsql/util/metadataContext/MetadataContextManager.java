package com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.util.TreeMap;

/**
 * Define and manage the metadata contexts, based on base 
 * model element, with exposed interface for creation of 
 * contexts as required.
 * 
 * Helper class.
 */
public final class MetadataContextManager implements IMetadataContextManager {
	
	// Access element name used to identify metadataContext folder.
    public static final String METADATA_CONTEXT = "metadataContext";
	
	/**
	 * The block runs from this keyword to the first following ']' and its content is parsed as
	 * JSON.
	 */
	private static final String KW = "[ParameterValues:";      //!< Keyword in text identifying parameter value block, and start. 
	private static final String KW_END = "]";                   //!< Keyword in text identifying end of parameter value block.
	
    // Logger for INFO messages.
	private static final XQELogger INFO_LOGGER=XQELog.getLogger(ServiceEnumeration.XQE,"XQE","MetadataContext",LogLevel.INFO);
	
	// Map of defined metadata contexts (by base model identifier).
    private final TreeMap<String,MetadataContext> metaDataContexts = new TreeMap<String,MetadataContext>();

    @Override
    public synchronized MetadataContext getExistingMetadataContext(String baseModelLocalId)
    {
    	return metaDataContexts.get(baseModelLocalId);
    }

	/**
	 * Sets up the metadata context if required, from the parameter values block in the given text.
	 * Results (including null) are remembered per base model.
	 *
	 * @param baseModelLocalId The metadata / base model name (with only the qualification required for uniqueness throughout the model).
	 * @param text The model tokens string
	 * @return The metadata context, or null if none is required.
	 */
	@Override
	public synchronized MetadataContext generateContextIfRequired(String baseModelLocalId, String text)
	{
		// Null results are cached too, so a model with no context is never parsed again, even for
		// different text.
		MetadataContext rt = null;

		// Check existing first by name (and whether valid).
		if(metaDataContexts.containsKey(baseModelLocalId))
    	{
	    	rt = metaDataContexts.get(baseModelLocalId);
	    	return rt;
    	}

    	// Do we contain a Parameter Values section?
    	// NO => done, valid
    	// YES+empty => done, valid
    	// YES+not-empty => parse and create.
		if( (text == null) || text.isEmpty() )
		{
			// No Parameter Values section, so no metadata context inherently required.
			metaDataContexts.put(baseModelLocalId, null);
			return null;
		}
		// Else text contains something - find context values.

		// Does the text require metadataContext features - find parameter values to parse.
		int idx = text.indexOf(KW);
		if (idx == -1)
		{
			// No Parameter Values section, so no metadata context inherently required.
			metaDataContexts.put(baseModelLocalId, null);
			return null;
		}
		// Drops everything up to and including the keyword, so later indexes refer to the block
		// content.
		text = text.substring(idx+KW.length());		// KW is at 0...

		// Find end of values.
		idx = text.indexOf(KW_END);
		if (idx == -1)
		{
			// Confused - but assume none defined.
			metaDataContexts.put(baseModelLocalId, null);
			return null;
		}
		// Content may not contain ']' itself; the first one ends the block.
		text = text.substring
				(0, idx);			// Space before ']'.

		try
		{
			// Parse the found response (the string at this point).
			JSONObject jObj = OrderedJSONObject.parse(text);
			if (jObj.isEmpty())
			{
				metaDataContexts.put(baseModelLocalId, null);
				// We had empty PV block, so no requirement.
				return null;
			}

			// The map size before insertion serves as the new context's ordinal.
			rt = new MetadataContext(baseModelLocalId, metaDataContexts.size(), jObj);

            if(INFO_LOGGER.isOn())
            {
                StringBuilder msg=new StringBuilder();
                msg.append("MetadataContext: "); msg.append(rt.toString());
                msg.append(" with parameter values "); msg.append(text);
                INFO_LOGGER.log(msg.toString());
            }
		}
		catch(Exception e)					// Any parse failure means no metadata context.
		{
			// Any parse failure is cached as "no context" for this base model.
			metaDataContexts.put(baseModelLocalId, null);
			return null;
		}

		// Add to list
		metaDataContexts.put(baseModelLocalId, rt);

		// Return
		return rt;
	}

	/**
	 * Check if the given string requires the metadataContext to be used.
	 *
	 * This is so that we can detect that a model is trying to reference a
	 * metadataContext as apparent from the parameter block contents in it.
	 *
	 * @param text The text to examine
	 * @return Does the text contain a non-empty parameter values block.
	 */
	@Override
	public synchronized boolean requireMetadataContext(String text)
	{
		boolean bRequire = false;

		if(text != null)
		{
			// Is the PV section present?
			int idx = text.indexOf(KW);
			// Content of only whitespace still counts as required here, though parsing may later
			// find it empty.
			if(idx != -1)
			{
				// Requires only if the block is non-trivial in length.
				// It is trivial if KW+KW_END directly follows (with no spaces).
				text = text.substring(idx+KW.length());		// KW is at 0...
				idx = text.indexOf(KW_END);
				if (idx != -1)
				{
					text = text.substring
							(0, idx);			// Space before ']'.
					if(!text.isEmpty())
					{
						bRequire = true;
						return bRequire;
					}
				}
			}
		}

		return bRequire;
	}


}
