package com.norbevia.xqe.transformation.v5exptomdxexp.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformations which should only be applied for certain provider, this should
 * be extended to add the specific provider types.
 */
public abstract class ProviderTransformation extends Transformation
{
	/** The type of data source */
	private final String[] dataSourceTypes;

	/**
	 * Constructor for a provider transform.
	 *
	 * @param dsType A provider type.
	 */
	public ProviderTransformation(String dsType)
	{
		// The single type is wrapped in a one-element array, so the match loop treats both
		// constructors the same way.
		dataSourceTypes = new String[]{dsType};
	}
	
	/**
	 * Constructor for a provider transform.
	 *
	 * @param dsTypes A set of provider types.
	 */
	public ProviderTransformation(String[] dsTypes)
	{
		// The array is kept as passed, not copied. An empty array means no query ever matches.
		dataSourceTypes = dsTypes;
	}	

	/**
	 * Check if the data source match.
	 *
	 * @param environment the planning environment
	 * @param node the node to be updated.
	 * @return true if the node pass node condition.
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		MDXQuery mdxQuery = null;
		// The node itself may be the query (type 1002). Otherwise the nearest ancestor of that
		// type supplies the data source.
		if (node.getType() == OLAPNodeTypeEnum.MDX_QUERY)
		{
			mdxQuery = (MDXQuery)node;
		}
		else
		{
			mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		}
		if (mdxQuery == null)
		{
			traceNodeCondition(false, "The provider type can not be determined.", trace); //$NON-NLS-1$
			return false;
		}
		// equals is called on the query's value. A null data source type would therefore throw
		// rather than simply not match.
		String queryDataSource = mdxQuery.getDataSourceType();
		for( int i = 0; i < dataSourceTypes.length; i++ ) {
			if( queryDataSource.equals(dataSourceTypes[i]) ) {
				return true;
			}
		}
		
		traceNodeCondition(false, dataSourceMessage(), trace);
		return false;
	}
	
	/**
	 * The first type is printed raw, but later ones go through getProviderName. For {"A","B"} the
	 * message reads "The provider type is not A or <name of B>."
	 */
	private String dataSourceMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append("The provider type is not "); //$NON-NLS-1$
		// With no types configured, the message ends in "set" and has no trailing period.
		if( dataSourceTypes.length == 0 ) {
			sb.append("set"); //$NON-NLS-1$
			return sb.toString();
		}

		sb.append(dataSourceTypes[0]);
		for( int i = 1; i < dataSourceTypes.length; i++ ) {
			sb.append(" or "); //$NON-NLS-1$
			sb.append(DataSourceTypeEnum.getProviderName(dataSourceTypes[i]));
		}
		sb.append("."); //$NON-NLS-1$
		
		return sb.toString();
	}
}
