package com.norbevia.xqe.transformation.olap.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * A transformation that is only applied to particular OLAP providers. The Olap providers that are
 * supported must be passed in to the constructor.
 * 
 * 
 */
public abstract class ProviderTransformation
    extends Transformation
{
    /** represents the data source types */
    private String[] dataSourceTypes;

    /**
     * Constructor
     * 
     * @param dsType
     *            the data source type this transformation will work against
     */
    public ProviderTransformation(String dsType)
    {
        // Single-type form; it behaves the same as passing a one-element array.
        this.dataSourceTypes = new String[] { dsType
        };
    }

    /**
     * Constructor
     * 
     * @param dsTypes
     *            the data source types this transformation will work against
     */
    public ProviderTransformation(String[] dsTypes)
    {
        // The caller's array is stored without a copy.
        this.dataSourceTypes = dsTypes;
    }

    /**
     * Verify that we are only for the specified providers
     * 
     * @return <code>true</code> if the MDXQuery provider type
     *         equals one of the provider types for this transformation
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        MDXQuery mdxQuery = getMDXQueryFromNode(node);

        if (mdxQuery == null)
        {
            traceNodeCondition(false, "The provider type can not be determined.", trace);
            return false;
        }

        // Relational-style MDX queries are never treated as OLAP, whatever their data source type.
        if (mdxQuery.isRelationalStyleQuery())
        {
            traceNodeCondition(false,
                "OLAP transformation will not be applied to Relational style query.",
                trace);
            return false;
        }
        String queryDataSource = mdxQuery.getDataSourceType();

        // Exact, case-sensitive match against the query's type. An empty list never matches.
        for (int i = 0; i < dataSourceTypes.length; i++)
        {
            if (queryDataSource.equals(dataSourceTypes[i]))
            {
                return true;
            }
        }
        // only build the message when transformation tracing is enabled
        if ((trace.getTraceLevel() & 4) != 0)
        {
            traceNodeCondition(false, dataSourceMessage(), trace);
        }
        return false;
    }

    private String dataSourceMessage()
    {
        StringBuilder sb = new StringBuilder("The provider type is not ");
        // An empty type list yields "The provider type is not set"; otherwise the names are joined
        // with " or ", for example "... is not A or B."
        if (dataSourceTypes.length == 0)
        {
            sb.append("set");
            return sb.toString();
        }
        sb.append(DataSourceTypeEnum.getProviderName(dataSourceTypes[0]));
        for (int i = 1; i < dataSourceTypes.length; i++)
        {
            sb.append(" or ");
            sb.append(DataSourceTypeEnum.getProviderName(dataSourceTypes[i]));
        }
        sb.append(".");
        return sb.toString();
    }

    protected String[] getDataSourceTypes()
    {
        return this.dataSourceTypes;
    }

    protected MDXQuery getMDXQueryFromNode(IXQEQueryNode node)
    {
        // use an ancestor lookup to avoid having to look up in the entire query
        MDXQuery mdxQuery;
        // The node may itself be the query (type 1002). Otherwise the nearest enclosing query is
        // used, and failing that the first query below the node.
        if (node.getType() == OLAPNodeTypeEnum.MDX_QUERY)
        {
            mdxQuery = (MDXQuery) node;
        }
        else
        {
            mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        }

        if (mdxQuery == null)
        {
            mdxQuery = (MDXQuery) node
                .getFirstDescendantOfTypeOrdered(OLAPNodeTypeEnum.MDX_QUERY, false);
        }

        return mdxQuery;
    }
}
