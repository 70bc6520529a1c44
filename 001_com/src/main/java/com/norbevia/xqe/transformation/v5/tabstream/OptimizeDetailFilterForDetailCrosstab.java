/*
 * Moves master detail link filters of a detail crosstab query into its tabular list query, in
 * planning pass 6. passesNodeCondition runs a chain of checks on the result definition: a
 * tabstream definition, a CubeWrapper on the source with no cube parameters yet, master detail
 * links with no parameter link, and a master query without detail filters when it is separate. It
 * also needs the all rows optimization, the configuration switch, and link filters that are all
 * pre-aggregation equality comparisons. apply removes the all rows property that the condition
 * requires, so later visits to the node fail.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.masterdetail.MasterDetailLink;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the master detail link filters of a detail crosstab query into the tabular list query:
 * the filtered data item is added to the list query scope and the parameter becomes a cube parameter.
 */
public final class OptimizeDetailFilterForDetailCrosstab extends Transformation
{
    
    public OptimizeDetailFilterForDetailCrosstab()
    {
        mName        = "Optimize Detail Filter for Detail Crosstab.";
        mPassNumbers = new int[] { 6  } ;
        mTypes       = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION};//Q_RESULT_DEFINTION
    }

    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        // The wrapper gives apply the query, node factory, tabular selection and cube of this
        // result definition.
        TabStreamUtil.WrapCommonObjects env = TabStreamUtil.createCommonObjectsWrapper(environment, (V5QueryResultDefinition)node);
        IXQEQueryNode[] detailFilters = env.mV5Query.getV5DetailFilters();
        // Removing this property, which passesNodeCondition requires to be TRUE, keeps the rule
        // from applying twice to the same result definition.
        env.mV5Query.removeProperty(Governors.ExecutionOptimization.ALLROWS.toString());
        for (IXQEQueryNode aFilter : detailFilters)
        {
            V5DetailFilter detailFilter = (V5DetailFilter) aFilter;
            // Filters that are not flagged as link filters stay in place.
            if (detailFilter.getPropertyValue("masterDetailDFilter") == Boolean.TRUE)
            {
                IXQEQueryNode[] expr = detailFilter.getChildren();
                V5DataItem dataItem = null;
                V5BoundParameter param = null;
                // The condition guaranteed a single equality comparison whose operands are a data
                // item and a bound parameter in either order, so these casts hold.
                expr = expr[0].getChildren();
                if (expr[0].getType() == V5NodeTypeEnum.DATAITEM)
                {
                    dataItem = (V5DataItem)expr[0];
                    param = (V5BoundParameter)expr[1];

                }
                else
                {
                    dataItem = (V5DataItem)expr[1];
                    param = (V5BoundParameter)expr[0];
                }
                
                // A deep copy goes to the list query, because the original data item is detached
                // along with the filter below.
                V5DataItem tabDataItem = (V5DataItem)env.mFactory.deepCopyNode(dataItem);
                tabDataItem.setPropertyValue("itemMDOptimize", Boolean.TRUE);
                TabStreamUtil.addItemToListQuery(env, tabDataItem);

                // The selection's scope list is created on first use and stored on the selection,
                // so later filters append to the same list.
                @SuppressWarnings("unchecked")
                ArrayList<String> prop = (ArrayList<String>)env.mTabSelection.getPropertyValue("scope");
                if (prop == null)
                {
                    prop = new ArrayList<String>();
                    env.mTabSelection.setPropertyValue("scope", prop);
                }
                prop.add(tabDataItem.getNameProperty());

                // Once this list exists, the condition's null check on the cube parameters fails,
                // which also guards against a rerun.
                prop = env.mCube.getCubeParameters();
                if (prop == null)
                {
                    prop = new ArrayList<String>();
                    env.mCube.setCubeParameters(prop);
                }
                prop.add(param.getParameterName());
                
                // Detached only after the data item and parameter were recorded, since both are
                // read from this filter's subtree.
                aFilter.detach();
            }
        }
    }

    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        XQETrace trace  = environment.getTrace();
        V5QueryResultDefinition v5QRD     = (V5QueryResultDefinition) node;
        V5Query                 v5Query = v5QRD.getV5Query();
        Object tabDef = v5QRD.getPropertyValue("tabstreamDefinition");
        boolean bCheck = false;
        
        if (tabDef != null)
        {
            V5Source src = v5Query.getV5Source();
            Object cube = src.getPropertyValue("needTabularStream");
            // No CubeWrapper, or cube parameters already set, rules the result definition out.
            if (cube instanceof CubeWrapper)
            {
                bCheck = ((CubeWrapper)cube).getCubeParameters() == null;
            }
            else
            {
                bCheck = false;
            }
        }
                
        // must be in a master detail link
        if (bCheck)
        {
            List<MasterDetailLink> mdlinks = environment.getRequestEnvironment().getMasterDetailProvider().getMasterDetailLinksForDetailQrd(v5QRD.getName());
            // With no links the node is not a detail query, and any parameter link also rules it
            // out.
            bCheck = !mdlinks.isEmpty();

            for (MasterDetailLink link : mdlinks)
            {
                if (link.isParameterLink())
                {
                    bCheck = false;
                    break;
                }
            }
            
            if (bCheck)
            {
                // for a separate master query, the master query must have no detail filters
                MasterDetailLink firstLink = mdlinks.get(0);
                // Only the first link decides whether master and detail share one query; when they
                // do not, the master query found by name must have no detail filters.
                if (! firstLink.isSingleQuery())
                {
                    String mstQueryName = firstLink.getMasterQueryName();
                    V5QuerySet querySet = (V5QuerySet)v5QRD.getAncestorOfType( V5NodeTypeEnum.QUERYSET );
                    V5Query mstQuery = querySet.getV5Query(mstQueryName);
                    bCheck = mstQuery.getV5DetailFilters().length == 0;
                }
            }
        }
        
        if (bCheck)
        {
            // the query must have the all rows optimization set
            bCheck = Boolean.TRUE == v5Query.getPropertyValue( Governors.ExecutionOptimization.ALLROWS.toString() );
        }
        
        if (bCheck)
        {
            // Without a configuration the result is false; with one, a missing property defaults
            // to true.
            bCheck = false;  // only when enabled in the configuration
            XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            if (configuration != null)
            {
                bCheck = configuration.getBooleanProperty(
                        "masterdetail.relationalcrosstab.optimize[@enabled]", true);
            }
        }
        
        if (bCheck)
        {
            // link filters have to be pre-aggregation equality comparisons of a non-fact data item and a parameter
            
            boolean bHasLinkFilter = false;
            IXQEQueryNode[] detailFilters = v5Query.getV5DetailFilters();
            for (IXQEQueryNode aFilter : detailFilters)
            {
                V5DetailFilter detailFilter = (V5DetailFilter) aFilter;
                if (detailFilter.getPropertyValue("masterDetailDFilter") == Boolean.TRUE)
                {
                    bHasLinkFilter = true;
                    // Each link filter must apply before auto aggregation, have a single
                    // comparison child of equality subtype, and compare a data item with a bound
                    // parameter in either operand order; the first filter that fails ends the loop
                    // with false.
                    if (detailFilter.getPostAutoAggregation())
                    {
                        bCheck = false;
                        break;
                    }
                    IXQEQueryNode[] expr = detailFilter.getChildren();
                    if (expr.length != 1 || expr[0].getType() != V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP ||
                        ((V5ComparisonExpression)expr[0]).getSubType() != V5ComparisonExpression.SUBTYPE_EQUAL)
                    {
                        bCheck = false;
                        break;
                    }
                    
                    V5DataItem dataItem = null;
                    expr = expr[0].getChildren();
                    if (expr[0].getType() == V5NodeTypeEnum.DATAITEM)
                    {
                        if (expr[1].getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER)
                            dataItem = (V5DataItem)expr[0];
                    }
                    else
                    {
                        if (expr[1].getType() == V5NodeTypeEnum.DATAITEM && expr[0].getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER)
                            dataItem = (V5DataItem)expr[1];
                    }
                    
                    // A fact item in a link filter also rules the optimization out.
                    if (dataItem == null || TabStreamUtil.isFactItem(dataItem))
                    {
                        bCheck = false;
                        break;
                    }
                }
            }
            
            if (bCheck)
            {
                // All link filters passed, but at least one must exist for the rewrite to do
                // anything.
                bCheck = bHasLinkFilter;
            }
        }
        
        if (bCheck)
        {
            traceNodeCondition(bCheck, "need to optimize detail filter for detail crosstab.", trace);
        }
        else
        {
            traceNodeCondition(bCheck, "can't optimize detail filter for detail crosstab.", trace);
        }
        return bCheck;
    }

}
