package com.ibm.cognos.aurora.api.smd;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.smd.kb.IConceptInventory;

import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;

/**
 * Model analysis and decoration (smart metadata).
 *
 * analyze() post-conditions for spec document:
 * 	all BOM (BM) items have caption, maxLength, minLength and hidden attribute specified
 * 	analyze() invokes decorate() and similar post-conditions apply
 *
 * decorate() post-conditions for all summaries analyzed:
 * 	(min/max/avg)Value() always return Number (negative integer value means missing)
 *	min/max/avgValue() are undefined for non-categorical and non-nominal attributes
 *  min/max/avgLength() are undefined for non-nominal attributes
 *  all items have caption, format and type specified
 */
public interface ISmartMetadata
{
	// content locale name
	public static final String		PARAM_CONTENT_LOCALE_NAME = "CONTENT_LOCALE_NAME";
	// content locale
	public static final String		PARAM_CONTENT_LOCALE = "CONTENT_LOCALE";
	// disable single-dimensionality / time-series analyses
	public static final String		PARAM_DISABLE_DATA_DRIVEN_ANALYSES = "DISABLE_DATA_DRIVEN_ANALYSES";
	// should we compute caption uniqueness
	public static final String		PARAM_EXAMINE_CAPTION_UNIQUENESS = "EXAMINE_CAPTION_UNIQUENESS";
	
	// property of document querysubject node specifying it's unique
	public static final String		PROP_isUnique = "isUnique";
	
	// initialize with the given configuration properties
	public void initialize( Properties props);
	
	/**
	 * Returns the properties this instance was configured with through initialize().
	 */
	public Properties getConfigurationProperties();

	/**
	 * Knowledge base of concepts the analysis draws on for captions, formats and classification
	 * hints.
	 */
	public IConceptInventory		getConceptInventory();
	
	/**
	 * Creates an empty model that can then be filled and passed to analyze() or decorate().
	 */
	public IAssociativeModel		createModel();
	// analyze the model and issue commands to decorate it
	public Document					analyze( IAssociativeModel model);
	/**
	 * @param params
	 * 		currently supported:
	 * 			CONTENT_LOCALE - ULocale
	 *			CONTENT_LOCALE_NAME - string
	 */
	public Document					analyze( IAssociativeModel model, Map<String, Object> params);
	/**
	 * @param context - object created by caller, updated and returned by this method
	 */
	public Document					analyze( IAssociativeModel model, SmdReqContext context);

	// process (decorate) the model
	public Document					decorate( IAssociativeModel model);
	/**
	 * @param params
	 * 		currently supported:
	 * 			CONTENT_LOCALE - ULocale
	 *			CONTENT_LOCALE_NAME - string
	 */
	public Document					decorate( IAssociativeModel model, Map<String, Object> params);

	// called when all use is done and resources should be freed
	public void terminate();
}
