/*
 * Replaces a bound parameter node in a V5 expression tree with the values supplied for its request
 * parameter, or with a typed placeholder when the parameter is not resolved. passesNodeCondition
 * decides for each node whether replacement is needed: a DMR slicer or pre-aggregation filter,
 * inverted values anywhere in the request, or a prompt that needs its value before planning. apply
 * then splices copies of the bound values in place of the node. When the values are exclusive, the
 * enclosing IN or IN-range expression is wrapped in NOT and, for a nullable operand, ORed with an
 * is-null test. Hidden node properties record finished work, so repeated visits neither replace
 * nor wrap twice, and any replacement marks the query set non-reusable.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Slicer;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5InaccessibleMember;
import com.norbevia.xqe.ast.v5Exp.V5LiteralRange;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.HierarchyType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValueItem;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.JoinSummaryQueries;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Iterator;

public class ReplaceV5BoundParameterWithParameterValue extends Transformation {
    // This is a hidden property that is used to specify that the V5BoundParameter has been replaced by its value
    // we must not iterate on a same node multiple times.
    private static final String REPLACE_DONE = "replaceV5BPWP_replDone";
    /**
     * Hidden property set on the wrapped parent expression and on the NOT and is-null nodes
     * created for it. apply checks it on the parent, so a later exclusive parameter in the same
     * expression does not wrap it in a second NOT.
     */
    private static final String REPLACE_NOT_OPERATION_WAS_ADDED = "replaceV5BPWP_notWasAdded";
    /**
     * Static switch shared by every instance. While true, exclusive values are handled by NOT
     * wrapping and each copied value is marked inclusive.
     */
    private static boolean allowForInvert = true;
    
    /**
     * Lets other code ask whether exclusive parameter values are handled by the NOT wrapping in
     * apply.
     */
    public static boolean useNewWayForInvert()
    {
    	return allowForInvert;
    }

    /**
     * The default constructor schedules the transformation for planner pass 9 only.
     */
    public ReplaceV5BoundParameterWithParameterValue() {
    	this(new int[] {9});
    }
    
    /**
     * passNumbers lists the planner passes to run in; the transformation targets only
     * bound-parameter nodes and only the initial iteration.
     */
    public ReplaceV5BoundParameterWithParameterValue(int[] passNumbers){
    	mName = "Replace V5 bound parameter node with parameter value.";
        mPassNumbers = passNumbers;
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER }; // V5BoundParameter
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        V5BoundParameter boundParameter = (V5BoundParameter) node;
        
        RequestEnvironment requestEnv = environment.getRequestEnvironment();
        Parameters parameters = requestEnv.getRequestParameters();
        String parameterName = boundParameter.getParameterName();
        Parameter parameter = parameters.getParameter(parameterName);
        // Both flags are set on the shared request Parameter, not on the node, so every other
        // reference to the same parameter sees them.
        parameter.setParameterValueRequiredBeforePlanning(true);
        parameter.setParameterReplacedByValue(true);
        V5Query query = (V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        // For a master-detail link parameter, the enclosing query's name is registered for
        // replanning, because its text now embeds the prompt value.
        if (parameter.isMasterDetailLinkParameter()) {        	
            //the detail query needs to be re-planned since the prompt is replaced by its value
        	requestEnv.addQueryRequiresReplan((String)query.getPropertyValue("name"));
        }
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        IXQEQueryNode promptParentNode = boundParameter.getParent();
        if (parameter.isResolved()) {
        	// anything negative -- "!A", "A excludes B", etc
        	int countIncTrue = 0;
        	int countIncFalse = 0;
        	ParameterValues values = parameter.getParameterValueItems();
            for (ParameterValueItem vi : values)
            {
                if (vi.getBoundValue() == null)
                	vi.bind(environment);  
            	if (vi.getInclusive())
            		countIncTrue++;
            	else
            		countIncFalse++;
            }
        	// insertValuesForInAndInRangeClause records that the parent is an IN or IN-range
        	// expression; null literals beneath it are stripped later.
        	boolean processParmValues = true;
            boolean insertValuesForInAndInRangeClause = false;
            // Exclusive values are accepted only when none are inclusive, the parent is IN or
            // IN-range, and no second distinctly named bound parameter sits under the same parent.
            // Each other case throws with the formatted expression as context.
            if (allowForInvert && countIncFalse > 0)
            {	            		
        		if (promptParentNode.getType() != V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP && 
        		    promptParentNode.getType() != V5ExpNodeTypeEnum.V5_EXP_IN_EXP && 
        			!parameters.containsParameterWithNullValue())
            		processParmValues = false;	            		
        		// Error checking for other invert patterns we can't handle
        		if (countIncTrue > 0)
        		{
        			String context = expressionContext(promptParentNode);
        			throw new XQERuntimeException(XQEMessageKeys.PLN_MixedIncludeExcludeParameterValues, parameter.getName(), context);
        		}
        		if (promptParentNode.getType() != V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP && promptParentNode.getType() != V5ExpNodeTypeEnum.V5_EXP_IN_EXP)
        		{
        			String context = expressionContext(promptParentNode);
        			throw new XQERuntimeException(XQEMessageKeys.PLN_InvertedParametersNotInBooleanContext, parameter.getName(), context);
        		}
            	if (promptParentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP || promptParentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_IN_EXP)
            	{
            		insertValuesForInAndInRangeClause = true;
            	}
        	    // Sibling bound parameters with a different name are joined for the error message.
        	    // For example, siblings P, Q and R, with this node being P, give "Q, R"; siblings
        	    // sharing this name are skipped.
        	    IXQEQueryNode[] parmNodes = promptParentNode.getChildrenOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER);
    		    if (parmNodes.length > 1)
    		    {
            	    String pname = parameter.getName();	
            	    String others = new String();
            	    for (int i=0; i < parmNodes.length; i++)
            	    {
            	    	V5BoundParameter v5p = (V5BoundParameter)parmNodes[i];
            	    	String v5pname = v5p.getParameterName();
            	    	if (!pname.equals(v5pname))
            	    	{
            	    		if (others.length() > 0)
            	    			others += ", ";
            	    		others += v5pname;
            	    	}
            	    }
    		    
            	    if (promptParentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP || promptParentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_IN_EXP)
            	    {
		            	String context = expressionContext(promptParentNode);
            			throw new XQERuntimeException(XQEMessageKeys.PLN_MultipleInvertedParameters, pname, others, context);
            	    }
    		    }
            }
            if (processParmValues)
            {
                // Values go in at the bound parameter's old position, one after another. For
                // example, with the prompt at position 1 and three values, they land at 1, 2 and 3
                // and the prompt is pushed to 4, which is why it is detached only afterwards.
                int position = promptParentNode.getPositionOfChild(boundParameter);
            	Iterator<ParameterValueItem> itValue = parameter.getParameterValueItems().iterator(); 
                while(itValue.hasNext()) {
                    IXQEQueryNode value = itValue.next().getBoundValue();    
                    // A value item that bound to null becomes an inaccessible-member node, so the
                    // parent still gets one child per value item.
                    if (value == null)
                    {
                    	V5InaccessibleMember inaccessibleMember = (V5InaccessibleMember) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_INACCESSIBLE_MEMBER);
                    	promptParentNode.addChild(inaccessibleMember, position);
                    } else {
	                    // A deep copy keeps the tree from sharing the value item's bound node.
	                    // With the switch on, the copy is marked inclusive because the exclusion
	                    // is now expressed by the NOT wrapper.
	                    IXQEQueryNode copy = nodeFactory.deepCopyNode(value);
	                    if (allowForInvert) copy.setPropertyValue("inclusive", Boolean.TRUE);
	                    promptParentNode.addChild(copy, position);	                    	
                    }
                    position++;
                }
                promptParentNode.detachChild(boundParameter);
            }
            if (allowForInvert && countIncFalse > 0)
            {
        		// The is-null test is dropped if the parent already has a null-literal child. It
        		// is also dropped if the first child, the operand being tested, is not nullable
        		// according to JoinSummaryQueries or, for a simple node, according to its own
        		// flag; either check alone clears it.
        		boolean addXisNull = true;
       			if (addXisNull && promptParentNode.hasChildOfType(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL))
       			{
       				// Do not add a separate "x is null" condition if we apparently already have an "x is null"
       				addXisNull=false;
       			}
       			if (addXisNull)
       			{
        			IXQEQueryNode child0 = promptParentNode.getChild(0);
       				if (!JoinSummaryQueries.isNullable(child0))
       					addXisNull = false;
       				if (child0 instanceof V5SimpleNode)
       				{
       					V5SimpleNode sn = (V5SimpleNode)child0;
       					if (!sn.isNullable())
       						addXisNull = false;
       				}
       			}

                // Null literals are extracted only after the test above has read them. This keeps
                // the null out of NOT(x IN (...)); the separate is-null branch covers that case
                // instead.
                if (insertValuesForInAndInRangeClause)
            	{
            		IXQEQueryNode[] nullNodes = promptParentNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL, false);
            		for (int i=0; i < nullNodes.length; i++)
            			nullNodes[i].extract();
            	}
          			
          		// The marker on the parent limits the wrapping to once per expression, however
          		// many exclusive parameters it holds.
          		if (promptParentNode.getPropertyValue(REPLACE_NOT_OPERATION_WAS_ADDED) == null)
           		{
           			// wrap the expression in a 'NOT' and, if needed, OR it with an "x is null" condition
           			XQENodeFactory factory = environment.getNodeFactory();
            		V5LogicalExpression notExp = (V5LogicalExpression) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
            		notExp.setSubType(V5LogicalExpression.SUBTYPE_NOT); // NOT
            		notExp.setPropertyValue(REPLACE_NOT_OPERATION_WAS_ADDED, Boolean.TRUE);
            		// insertParent puts the NOT between the parent and its former parent. If
            		// needed, that NOT is then placed under an OR alongside an is-null test on a
            		// deep copy of the first child, giving an OR of NOT(x IN (a, b)) and x IS
            		// NULL.
            		promptParentNode.insertParent(notExp);
            		if (addXisNull)
            		{
            			IXQEQueryNode isNull = factory.createNode(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP);
            			isNull.setPropertyValue(REPLACE_NOT_OPERATION_WAS_ADDED, Boolean.TRUE);
            			isNull.addChild(factory.deepCopyNode(promptParentNode.getChild(0)));
            			V5LogicalExpression logicalOr = (V5LogicalExpression) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
            			logicalOr.setSubType(V5LogicalExpression.SUBTYPE_OR); // OR
            			logicalOr.addChild(isNull);
            			notExp.insertParent(logicalOr);
            		}
            		promptParentNode.setPropertyValue(REPLACE_NOT_OPERATION_WAS_ADDED, Boolean.TRUE);
            	}
            	// Marks the bound parameter so that passesNodeCondition rejects it on any later
            	// visit.
            	node.setPropertyValue(REPLACE_DONE, Boolean.TRUE);
            }
        } else {
            // An unresolved parameter gets a placeholder whose type matches the prompt so that
            // planning can finish. If no placeholder can be built, an exception is thrown.
            boolean parameterReplaced = replaceParameterWithDummyValue(parameter,
                                                                       boundParameter,
                                                                       environment,
                                                                       nodeFactory);
            if (!parameterReplaced) {
                // cannot infer dummy type for parameter.
                throw new XQERuntimeException();
            }
           
        }
        // Each successful replacement, resolved or not, marks a query-set root non-reusable; roots
        // of other types are left unchanged.
        IXQEQueryNode rootNode = environment.getRoot();
        if (rootNode.getType() == V5NodeTypeEnum.QUERYSET) {
            ((V5QuerySet) rootNode)
                    .setNonReusable(true);
        }
    }

	/**
	 * Builds the expression text used in error messages, falling back to toString when the
	 * formatted text is empty.
	 */
	private String expressionContext(IXQEQueryNode promptParentNode) {
		StringBuilder sb = new StringBuilder();
		promptParentNode.writeFormattedText(sb);
		String context = sb.toString();
		if (context == null || context.length()==0)
			context = promptParentNode.toString();
		return context;
	}

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    	boolean status = false;
        XQETrace trace = environment.getTrace();
        // The REPLACE_DONE marker that apply sets makes this the first and cheapest rejection.
        if (node.getPropertyValue(REPLACE_DONE) != null)
        {
        	return false;
        }
        V5BoundParameter prompt = (V5BoundParameter) node;
        // Modes OUT, INOUT and IN, in any letter case, are never replaced. A null mode matches
        // none of them and continues to the checks below.
        if("OUT".equalsIgnoreCase(prompt.getMode()) || "INOUT".equalsIgnoreCase(prompt.getMode()) || "IN".equalsIgnoreCase(prompt.getMode())) {// Ignore output/InOut/In parameters
            return status;
        }
        
        if (!prompt.isMetadataAvailable()){
            traceNodeCondition(status, "Metadata of V5BoundParameter node is not available.", trace);
            return status;          
        } 

        String parameterName = prompt.getParameterName();
        RequestEnvironment requestEnv = environment.getRequestEnvironment();
        Parameters parameters = requestEnv.getRequestParameters();
        Parameter parameter = parameters.getParameter(parameterName);
        // A parameter missing from the request, or one flagged as ignored, is never replaced.
        if (parameter == null || parameter.isIgnored()) {
            traceNodeCondition(status, "The V5BoundParameter node is to be ignored.", trace);
            return status;
        }
        // find query
        V5Query query = DMRUtilities.findQuery(node);
        // For a DMR query whose parameter is not a master-detail link, the node passes if it sits
        // inside a slicer, or inside a detail filter that is not post-auto-aggregation. For
        // example, a detail filter with postAutoAggregation true leaves status false and falls
        // through to the later checks.
        boolean postAggrDF = false;
        if (query != null && query.isDMR() && parameter.isMasterDetailLinkParameter() == false) {
        	// get the enclosing slicer or detail filter
        	int[] types = {V5NodeTypeEnum.DETAILFILTER, V5NodeTypeEnum.V5_SLICER};
            IXQEQueryNode slicerOrFilter = node.getAncestorOfTypes(types); 
            if(slicerOrFilter != null) {
            	if(slicerOrFilter.getType() == V5NodeTypeEnum.DETAILFILTER) {
            		postAggrDF = ((V5DetailFilter)slicerOrFilter).getPostAutoAggregation();
            	}
            	if(slicerOrFilter.getType() == V5NodeTypeEnum.V5_SLICER || !postAggrDF) {
            		status = true;
            	}
            }
        }
                
        StringBuilder msg = new StringBuilder();

        // While the switch is on, any inverted parameter anywhere in the request makes every
        // remaining candidate pass.
        if (!status && allowForInvert && parameters.containsParameterWithInvertedValue())
        {
        	msg.append("The request does not have any inverted parameters.");
        	status = true;
        }
        MultiRequestContext multiRequestContext = environment.getExecutionEnvironment().getMultiRequestContext();
        
        // Otherwise the prompt itself decides; msg is passed along and its content ends up in the
        // trace.
        if(!status && !prompt.isPromptValueRequiredBeforePlanning(msg, multiRequestContext, environment)){
        	traceNodeCondition(status, "No need to replace the prompt node with it's value. The prompt node can be converted to MDXParameterMember or MDXParameterValue.", trace);
        	return false;
        }
        
		// Reaching this line means one of the checks above accepted the node.
		status = true;
        msg.append(" The prompt needs to be replaced with it's value.");
        traceNodeCondition(status, msg.toString(), trace);
        
        return status;
	}

    /**
     *  The parameter is not resolved, therefore it is not possible to determine the parameter type
     *  hence put a dummy value which will enable completing the planning.
     * 
     */
    private boolean replaceParameterWithDummyValue(Parameter parameter,
                                                   V5BoundParameter boundParameter,
                                                   PlanningEnvironment environment,
                                                   IXQENodeFactory nodeFactory) {
        boolean parameterReplaced = false;
        V5Slicer slicer = (V5Slicer) boundParameter.getAncestorOfType(V5NodeTypeEnum.V5_SLICER);
        if (slicer != null) {
        	slicer.getOriginalExpression();
        }
        V5DetailFilter detailFilter = (V5DetailFilter) boundParameter.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
        if (detailFilter != null) {
        	detailFilter.getOriginalExpression();
        }
        
        // A literal prompt becomes a dummy literal of the parameter's type. When the prompt is the
        // second child of an IN-range, it becomes a closed range instead, whose lower and upper
        // bounds hold the same dummy value.
        if (boundParameter.isLiteral()) { // get type from parameter and create a dummy V5literal with the type
            V5LiteralValue dummyValue = createDummyValue(parameter, nodeFactory);
            if (dummyValue != null) {
            	boolean isSecondChildOfV5InRange = boundParameter.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP && 
            									   boundParameter.getParent().getPositionOfChild(boundParameter) == 1;   
        		if(isSecondChildOfV5InRange) {
                    //the range operand is replaced with a closed literal range
                    V5LiteralRange newNode = (V5LiteralRange) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_RANGE);
                    newNode.setSubType(V5LiteralRange.SUBTYPE_CLOSED);
                    newNode.addChild(dummyValue);
                    // A deep copy serves as the upper bound, so the range gets two distinct child
                    // nodes.
                    newNode.addChild(nodeFactory.deepCopyNode(dummyValue));
                    boundParameter.exchange(newNode, false);
                    parameterReplaced = true;
        		} else {
                    boundParameter.exchange(dummyValue, false);
                    parameterReplaced = true;
        		}
            }
        }
        else if (boundParameter.isMultiMemberPrompt() ||
                 boundParameter.isMultiLevelPrompt(environment)) {
            IMetadata metadata = boundParameter.getMetadata();
            if (metadata.getDataType() == HierarchyType.HIERARCHYTYPE) {
                IHierarchy hierarchy = boundParameter.getHierarchy();

                V5SimpleNode newNode;
                newNode = (V5SimpleNode) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_DEFAULTMEMBER_FCN);
                V5BoundModelIdentifier hierarchyNode = (V5BoundModelIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
                hierarchyNode.setMetadata(hierarchy);
                newNode.addChild(hierarchyNode);
                boundParameter.exchange(newNode, false);

                parameterReplaced = true;
            } else {
                // create a dummy item over the members of the parameter's metadata
                V5SimpleNode item = (V5SimpleNode) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ITEM_FCN);
                V5SimpleNode members = (V5SimpleNode) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN);
                V5BoundModelIdentifier modelBoundID = (V5BoundModelIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
                modelBoundID.setMetadata(metadata);
                modelBoundID.setIdentifier(boundParameter.getIdentifier());
                V5LiteralValue value = (V5LiteralValue) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
                value.setDataType(DataTypeFactory.getIntegerType());
                value.setValue(DataValueFactory.createIntegerValue(0));

                members.addChild(modelBoundID);
                item.addChild(members);
                item.addChild(value);
                boundParameter.exchange(item, false); 
                parameterReplaced = true;
            }
        }
        // Returns false when the prompt is neither a literal nor a multi-member or multi-level
        // prompt, which makes apply throw.
        return parameterReplaced;
    }

    /**
     * Creates a default value of the parameter's type and passes its V5 formatted string to the
     * parameter to pick a data type. A fresh default value of that type becomes the literal's
     * value.
     */
    private V5LiteralValue createDummyValue (Parameter parameter,
                                             IXQENodeFactory nodeFactory) {
        Value value = (Value)parameter.getDataType().createValue();
        IDataType dataType = parameter.getDataType(value.getV5formattedString());
        V5LiteralValue dummyValue = (V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        dummyValue.setDataType(dataType);
        dummyValue.setValue((Value)dataType.createValue());
        return dummyValue;
    }    
    
}
