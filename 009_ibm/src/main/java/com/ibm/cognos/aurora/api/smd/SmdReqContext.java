package com.ibm.cognos.aurora.api.smd;

import com.ibm.cognos.aurora.api.model.IDataItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;

/**
 * Context of smd (smart metadata) request - what is being requested, for which scope, and maybe some
 * smd hints already deduced
 */
public class SmdReqContext
{
	/**
	 * Scope of the request - action
	 */
	public enum EScope
	{
		/**
		 * Scope values are read back through getScope(); the constructor sets the scope once and
		 * it never changes.
		 */
		eBuildModel, // build new model
		eDecorateModel, // decorate existing model
		eBuildHierarchicalCategories, // build dataset hierarchical categories
	}
	
	private EScope			mScope;
	
	/**
	 * Both collections are created here, so an option or info lookup on a fresh context returns
	 * null and never throws.
	 */
	public SmdReqContext( EScope scope)
	{
		super();
		mScope = scope;
		mOptions = new HashMap<EOption, Object>();
		// A MultiValueMap keeps every list put under the same key, so repeated addDataItemInfo
		// calls for one info add lists instead of replacing the earlier one.
		mDataItemInfo = new MultiValueMap();
	}
	public EScope	getScope()
	{
		return mScope;
	}
	
	/**
	 * Option affecting the analysis being performed
	 */
	public enum EOption
	{
		// content locale name
		eContentLocaleName,
		// content locale
		eContentLocale,
		// disable single-dimensionality / time-series analyses
		eDisableDataDrivenAnalyses,
		// should we compute caption uniqueness
		eExamineCaptionUniqueness,
	}
	
	// analysis options
	private Map<EOption, Object>	mOptions;
	
	/**
	 * A second call with the same option replaces the earlier value, unlike addDataItemInfo which
	 * accumulates.
	 */
	public void addAnalysisOption( EOption opt, Object value)
	{
		mOptions.put( opt, value);
	}
	public Object	getOption( EOption opt)
	{
		return mOptions.get( opt);
	}
	/**
	 * Returns the live map, so changes made by the caller are seen by the analysis.
	 */
	public Map<EOption, Object>	getOptions()
	{
		return mOptions;
	}
	
	/**
	 * Information about data items that can be mapped by the SMD analysis process - that is,
	 * hints (deduced by provider) - e.g. the data items that we know 100% certainly contain numbers
	 * (metrics), or the data items that we know will contain names (of objects of interests).
	 */
	public enum EDataItemInfo
	{
		eKnownMetric,
		eKnownCategory,
		eKnownGroup,
		eKnownWholePart,
		eKnownStorageKey,
		eKnownStorageIndex
	}
	// map of <info -> data item list> pairs (several lists may be kept for the same info)
	private MultiMap	mDataItemInfo;
	
	/**
	 * The list is stored as one element, not merged with earlier lists for the same info.
	 */
	public void addDataItemInfo( EDataItemInfo info, List<IDataItem> dataItems)
	{
		mDataItemInfo.put( info, dataItems);
	}
	/**
	 * @return all data item lists registered for the given info
	 */
	@SuppressWarnings( "unchecked")	
	public Collection<List<IDataItem>>	getDataItemsFor( EDataItemInfo of)
	{
		// Null when nothing was registered for the info; otherwise one entry per addDataItemInfo
		// call.
		return (Collection<List<IDataItem>>) mDataItemInfo.get( of);
	}
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder buff = new StringBuilder();
		buff.append( "SmdReqContext[scope=").append( mScope)
				.append( ", dataItemInfo=").append( mDataItemInfo)
				.append( ", options=").append( mOptions)
				.append( "]");
		return buff.toString();
	}

	
}
