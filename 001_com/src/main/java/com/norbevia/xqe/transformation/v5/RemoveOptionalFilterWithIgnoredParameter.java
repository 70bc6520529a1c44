package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilter;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Remove Filters if the filter is an optional filter and no value present for the ignored parameter.
 *
 */
public class RemoveOptionalFilterWithIgnoredParameter extends Transformation
{
    /**
     * Constructor.
     */
    public RemoveOptionalFilterWithIgnoredParameter(int[] passNumbers)
    {
        // The rule runs on the two V5 filter node types and on the embedded filter type handled in
        // passesNodeCondition.
        this.mName = "Remove optional detail or summary filters that has unresolved prompt.";
        this.mPassNumbers = passNumbers;
        this.mTypes = new int[] { V5NodeTypeEnum.DETAILFILTER,
                                V5NodeTypeEnum.SUMMARYFILTER,
                                RQPNodeTypeEnum.RMEMBEDDEDFILTER };
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
    	// Every bound parameter under the filter gives up one query reference before the filter is
    	// removed, so the request's counts no longer include the dropped filter.
    	IXQEQueryNode[] boundParms = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, false);
    	for (IXQEQueryNode boundParm : boundParms)
    	{
            V5BoundParameter bp = (V5BoundParameter) boundParm;
            Parameter parm = getParameter(bp, environment);
            if (parm != null)
            {
                parm.decrementQueryReferenceCount();
            }
    	}
		// When the filter is the only child of its 801011 parent, the parent is removed too, so no
		// empty parent is left behind; otherwise only the filter is removed.
		IXQEQueryNode parent = node.getParent();
		if ((parent.getType() == RQPNodeTypeEnum.RQPDETAILFILTERLIST) &&
			(parent.getChildren().length == 1))
		{
			parent.detach();
		}
		else
		{
	        node.detach();
		}
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        boolean status = false;
        XQETrace trace = environment.getTrace();
        // A filter already marked for dropping passes at once, with no checks on optionality or
        // parameters.
        if (node.getPropertyValue("dropFilterDueToPromptHandlingNoFault") != null)
        {
            // The filter has already been marked to be dropped.
            return true;
        }
        /*
         * If promptHandling is nofault and parameter values are not resolved then
         * drop all detail/summary filters
         */
        V5QuerySet querySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        // No fault handling counts only when an enclosing query set exists and asks for it; a
        // filter outside a query set is treated as fault handling.
        boolean isPromptHandlingNoFault = (querySet != null && querySet.getIsPromptHandlingNoFault());

        // Check if the parameter is a macro prompt that should be dropped.
        // dropFilterDueToNilMacroPromptValue is set on the filter when
        // constructing the macro so we can drop the filter here.
        IXQEQueryNode[] boundParameters = node.getDescendantsOfTypes(new int[] {V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER,
                V5ExpNodeTypeEnum.V5_EXP_PARAMETER}, false);
        // A filter marked for a nil macro prompt is dropped, unless no fault handling is on and
        // the filter holds no parameters; in that case the checks below still run.
        if (node.getPropertyValue("dropFilterDueToNilMacroPromptValue") != null)
        {
            if (isPromptHandlingNoFault && boundParameters.length <= 0)
            {
                // With promptHandling nofault and no parameters in the filter,
                // the filter is not dropped here.
            }
            else
            {
                return true;
            }
        }
        
        boolean isOptional = false;
        if (node.getType() == V5NodeTypeEnum.DETAILFILTER)
        {
            V5DetailFilter dFilter = (V5DetailFilter) node;
            if (dFilter.getUseProperty().equals("optional"))
            {
                isOptional = true;
            }
        }
        else if (node.getType() == V5NodeTypeEnum.SUMMARYFILTER)
        {
            V5SummaryFilter sFilter = (V5SummaryFilter) node;
            if (sFilter.getUseProperty().equals("optional"))
            {
                isOptional = true;
            }
        }
        else if (node.getType() == RQPNodeTypeEnum.RMEMBEDDEDFILTER)
        {
            RMEmbeddedFilter rmFilter = (RMEmbeddedFilter) node;
            if (rmFilter.getApply().equals("asNeeded"))
            {
                isOptional = true;
            }
            // Under no fault handling an embedded filter is treated as optional whatever its apply
            // value is.
            if (isPromptHandlingNoFault)
            {
                isOptional = true;
            }
        }
        if (!isOptional)
        {
            traceNodeCondition(status, "The filter is not optional.", trace);
            return status;
        }

        if (boundParameters.length == 0)
        {
            // This filter contains no parameter;
            traceNodeCondition(status, "The filter does not contain prompt.", trace);
            return status;
        }
        // Under no fault handling any optional filter with parameters is dropped without checking
        // whether each parameter was ignored.
        if (isPromptHandlingNoFault)
        {
            /* The filter contains parameters and promptHandling is nofault,
             * so this filter is dropped.
             */
            traceNodeCondition(status, "Dropping filter because promptHandling is nofault and parameter values not resolved.", trace);
            return true;
            
        }
        // A single 201024 node stops the check at once with false, even if an ignored bound
        // parameter was seen earlier in the array.
        for (int i = 0; i < boundParameters.length; i++)
        {
            if (boundParameters[i].getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER)
            {
                /*
                 * An unbound V5 parameter node is skipped for now; the rule is
                 * evaluated again once the parameter has been bound.
                 */
                traceNodeCondition(status, "V5Parameter node needs to be bound first.", trace);
                return status;
            }
            else
            {
                V5BoundParameter bp = (V5BoundParameter) boundParameters[i];
                Parameter parm = getParameter(bp, environment);
                if ((parm != null) && (parm.isIgnored()))
                {
                    // The parameter stops being optional only when it sits inside a projected data
                    // item.
                    if (resetParameter(bp.getParent()))
                    {
                        parm.getCapabilities().setOptional(false);
                    }
                    // The loop keeps going after a match so that every ignored parameter gets its
                    // capability updated, not just the first.
                    status = true;
                    /*
                     * Don't break.  This is required to set the capability of the parameters
                     */
                }
            }
        }
        traceNodeCondition(status, "The optional filter shold be removed because it has unresolved prompt.", trace);
        return status;
    }
    
    /**
     * Walks up the parents from the node. It returns false on null or on a detail or embedded
     * filter, and returns the projected flag of the first data item found.
     */
    static final boolean resetParameter(IXQEQueryNode node)
    {
    	// Walks up to the enclosing data item; stops at a detail or embedded filter.
        V5DataItem dataItem = null;
    	if (    (node == null) || 
    			(node.getType() == V5NodeTypeEnum.DETAILFILTER) ||
                (node.getType() == RQPNodeTypeEnum.RMEMBEDDEDFILTER) )
    	{
    		return false;
    	}
    	else if (node.getType() == V5NodeTypeEnum.DATAITEM)
    	{
    	    // The parameter is reset only if the data item is projected
    	    dataItem = (V5DataItem)node;
    	    return dataItem.getIsProjected();
    	}
		return resetParameter(node.getParent());    	
    }

	/**
	 * Looks up the request parameter by the bound parameter's name; the result is null when the
	 * request has no parameter by that name.
	 */
	static final Parameter getParameter(V5BoundParameter bp, PlanningEnvironment environment)
	{
    	String parmName = bp.getParameterName();
    	RequestEnvironment reqEnv = environment.getRequestEnvironment();
    	Parameters requestParms = reqEnv.getRequestParameters();
    	return requestParms.getParameter(parmName);
	}
}
