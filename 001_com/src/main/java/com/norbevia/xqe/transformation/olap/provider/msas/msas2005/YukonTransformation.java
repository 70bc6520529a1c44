package com.norbevia.xqe.transformation.olap.provider.msas.msas2005;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

/**
 * The transformation which can be used for all providers which connect to
 * Microsoft Analysis Services datasources for which the YK profile is defined.
 * Sub-classes should specify the pass numbers and the node types on which they
 * run. Sub-classes must not apply to any other OLAP data source types but the
 * ones specified by YK_DATASOURCE_TYPES.
 * 
 */
abstract public class YukonTransformation
		extends
			ProviderTransformation
{
	// Datasource types of the providers for which this transformations can
	// apply;
	// the first element must be "YK".
	public static final String[] YK_DATASOURCE_TYPES = { "YK", "X5", "M8", "X8", "M12", "M14", "M16", "M17", "M19", "MAZ" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$


	/**
	 * The constructor
	 */
	public YukonTransformation()
	{
		// Limits every subclass to the data source types in YK_DATASOURCE_TYPES.
		super(YK_DATASOURCE_TYPES);
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.olap.provider.ProviderTransformation#passesQueryCondition(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();

		// Check that this transform is only applied on data source types of the YK family
		if (!super.passesNodeCondition(node, env))
			return false;

		// The trace text names only YK and M8, but any type in YK_DATASOURCE_TYPES passes.
		traceQueryCondition(true, "The provider type is YK or M8.", trace); //$NON-NLS-1$
		return true;
	}
}
