package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

/**
 * Base for BW transformations. It applies only to the "BW" provider, and also skips providers
 * whose class name ends in MDDSDataProvider.
 */
public abstract class SAPBWTransformation extends ProviderTransformation
{
    public SAPBWTransformation()
    {
        super(new String[] { "BW" });
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Call base first
        if (!super.passesNodeCondition(node, environment))
            return false;

        XQETrace trace = environment.getTrace();

        // check whether the MDX data source implementation from provider is MDSS based.
        // If it is the case, it means an C++ OPTSDK does not require to do the transformation
        // the transformation only applies to java provider
        MDXQuery mdxQuery = null;
        // The MDXQuery is looked for in this order: the node itself, then an ancestor, then the
        // first descendant. If all three fail, line 290 throws a NullPointerException.
        if (node.getType() == OLAPNodeTypeEnum.MDX_QUERY)
            mdxQuery = (MDXQuery)node;
        else
            mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery == null)
            mdxQuery = (MDXQuery)node.getFirstDescendantOfTypeOrdered(OLAPNodeTypeEnum.MDX_QUERY, false);
        String queryDataSource = mdxQuery.getDataSourceType();
        IOLAPDataProvider provider = ProviderManager.getInstance().getOLAPProvider(queryDataSource);
        String className = provider.getClass().getName();

        // The check is on the provider's class-name suffix, so renaming that class changes which
        // providers this transformation skips.
        if (className.endsWith("MDDSDataProvider"))
        {
            traceNodeCondition(false, "The provider type is MDDS using the C++ OPTSDK this transformation only applies to native Java providers.", trace);
            return false;
        }

        return true;
    }
}
