package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.CogMDXProperties;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXStringConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5RoleValueFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

/**
 * Converts V5RoleValueFunction into an MDXProperties node.
 */
public final class ConvertV5RoleValueToMDXProperties extends AbstractV5ToCogMDXTransformation
{

	// constants
	//
	private static final String THE_TRANSFORMATION_IS_NOT_APPLICABLE = "The transformation is not applicable."; //$NON-NLS-1$
	
	/**
	 * Ctor.
	 */
	public ConvertV5RoleValueToMDXProperties()
	{
		mName = "Convert a V5RoleValueFunction node into a MDXProperties node.";  //$NON-NLS-1$
		mPassNumbers = new int [] {3};
		mTypes = new int []
             {
				 V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN
			 };
	}

	/**
	 * Creates a MDXProperties node in the place of the target V5RoleValueFunction node.
	 * 
	 * @param node The V5RoleValueFunction node to transform in an MDXProperties node.
	 * @param planningEnvironment The planning environment.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{
		
		IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
		V5RoleValueFunction roleValueNode = (V5RoleValueFunction)node;
		// Computed before any child is detached, since the level-info walk reads child 1 of the
		// role value node.
		boolean wrapLevelInfo = isGoupBodyProjectingPeerlessLevelInfo(roleValueNode, null);
		RoleTypeEnum roleType = roleValueNode.getRoleType();
		// Child 1 is detached before metadata binding because the binding reads its level info;
		// after this the node has only child 0, the property name constant.
		AbstractMDXNode theAxisSet = (AbstractMDXNode)roleValueNode.detachChild(1);

		CogMDXProperties theProps = (CogMDXProperties)nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_PROPERTIES);
		BaseProperty baseProp = (BaseProperty)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_PROPERTY);
		
		// Bind metadata
		boolean boundProperty = false;
		IQueryItem propertyMetadata = roleValueNode.getPropertyMetadata();
		if (propertyMetadata == null)
		{
			MDXStringConstant propertyNameSpecifier = (MDXStringConstant)roleValueNode.getChild(0);
			String propertyName = propertyNameSpecifier.getConstantValue();
			propertyMetadata = bindV5RoleValueMetadataProperty(roleValueNode, propertyName, theAxisSet);
		}
			
		// Custom properties, business keys and roles without their own data type take their type
		// from the metadata, so they bind straight to it; other roles bind by role even when
		// metadata was found.
		if (null != propertyMetadata && (roleType == RoleTypeEnum.MEMBER_CUSTOM_PROPERTY
							|| roleType == RoleTypeEnum.BUSINESS_KEY
							|| roleType.getDataType() == null))
		{
			// MEMBER_CUSTOM_PROPERTY is a special case: the property is bound
			// directly from its metadata.
			baseProp.bind(propertyMetadata);
			boundProperty = true;
		}
		else
		{
			// Bind by role, keeping any found metadata as supplementary information.
			boundProperty = baseProp.bind(roleType, roleValueNode.getDataType(), roleValueNode.getMDXName());
			// Found metadata is kept alongside the role binding rather than replacing it.
			if (propertyMetadata != null)
				baseProp.setSupplementaryMetadata(propertyMetadata);
		}
		
		if (boundProperty)
		{
			theProps.addChild(baseProp);
			theProps.addChild(theAxisSet);
			
			// When no ancestor value set projects the same level info, the properties node is
			// wrapped in a calculated member on the measures hierarchy rather than exchanged
			// directly.
			if (wrapLevelInfo)
			{
				// Assumes an MDXQuery ancestor exists whenever the level-info check succeeded; a
				// missing one would fail here with a null dereference.
				MDXQuery query = (MDXQuery)roleValueNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
				MDXCalculatedMemberReference calcMemberReference = MDXBuilder.buildMDXCalculatedMemberReference(
						nodeFactory,
						query,
						query.getMeasuresHierarchy(),
						"_PROPGBODY", //$NON-NLS-1$
						theProps, 
						SolveOrderUtil.getCubeCalcSolveOrder());
				roleValueNode.exchange(calcMemberReference, false);
			}
			else
				roleValueNode.exchange(theProps, false);
		}
		else
		{
			// The base property could not be bound to the role: intrinsic roles
			// are replaced by a null constant, other roles are invalid.
			if (roleType.isIntrinsic())
			{
				AbstractMDXNode nullConstantFunction = (AbstractMDXNode) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NULL);
				roleValueNode.exchange(nullConstantFunction, false);
			}
			else
			{
				MDXStringConstant propertyNameSpecifier = (MDXStringConstant)roleValueNode.getChild(0);
				throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidRole, propertyNameSpecifier.getConstantValue());
			}
		}
	}
	
	/**
	 * Verifies that the target V5RoleValueFunction node can be transformed into a BaseProperty node.
	 * 
	 * @param node The V5RoleValueFunction node to transform in an BaseProperty node.
	 * @param planningEnvironment The XQE planning environment.
	 * 
	 * @return True if the transformation should be applied to the target V5RoleValueFunction node,
	 *           false otherwise.
	 */
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{
		XQETrace xqeTrace = planningEnvironment.getTrace();
		// Invoke parent class condition.
		//
		if (!super.passesQueryCondition(node, planningEnvironment))
		{
			traceQueryCondition(false, THE_TRANSFORMATION_IS_NOT_APPLICABLE, xqeTrace);
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Looks up the property by role name on the single level projected by the axis set. Returns
	 * null when the set projects more than one level; projecting other than exactly one hierarchy
	 * is an internal error.
	 */
	public static IQueryItem bindV5RoleValueMetadataProperty(V5RoleValueFunction roleValueNode, String propertyName, AbstractMDXNode theAxisSet)
	{
        
		MDXLevelInfo levelInfo = theAxisSet.getLevelInfo();
	    if (levelInfo.getHierarchyInfo().getNumProjectedHierarchies() != 1)
	    {
	        theAxisSet.throwInternalError("Rolevalue's second child must project a single hierarchy.");  //$NON-NLS-1$
	    }
	    
	    IHierarchy theHier = levelInfo.getHierarchyInfo().getProjectedHierarchy(0);
	    
	    if (levelInfo.getNumProjectedLevels(theHier) == 1)
	    {
	        // Get the property with the given role name from this level
	        return (IQueryItem) MetadataUtil.getPropertyByRole(levelInfo.getProjectedLevel(theHier, 0), propertyName);
	    }
	    return null;
	}

	/**
	 * Verifies that the target V5RoleValueFunction node can be transformed into a MDXProperties node.
	 * 
	 * @param node The V5RoleValueFunction node to transform in a MDXProperties node.
	 * @param planningEnvironment The XQE planning environment.
	 * 
	 * @return True if the transformation can be applied to the target V5RoleValueFunction node,
	 *          false otherwise.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{
		XQETrace xqeTrace = planningEnvironment.getTrace();
		V5RoleValueFunction currentNode = (V5RoleValueFunction)node;
		StringBuilder debugMsg = null;
		if (xqeTrace.getTraceLevel() != 0)
			debugMsg = new StringBuilder();

		
		// Validate the V5RoleValueFunction node.
		//
		boolean result = validateV5RoleValueFunction(currentNode, debugMsg);
		if (xqeTrace.getTraceLevel() != 0)
			traceNodeCondition(result, debugMsg.toString(), xqeTrace);
		if (!result)
			return false;
		
		// Only doCreate applies this transformation; wait makes both this and the
		// TNodeProjProperty conversion decline, so the node is revisited later.
		result = doCreateMDXProperty(currentNode, debugMsg) == Result.doCreate;
		
		if (xqeTrace.getTraceLevel() != 0)
		{
			traceNodeCondition(result, debugMsg.toString(), xqeTrace);
	    	if (result)
				traceNodeCondition(result, "The transformation is applicable.", xqeTrace); //$NON-NLS-1$
			else
				traceNodeCondition(result, THE_TRANSFORMATION_IS_NOT_APPLICABLE, xqeTrace);
		}
    	
    	return result;
	}

	public enum Result {
		doCreate,
		doNotCreate,
		wait
	}

	/**
	 * Decide whether a V5RoleValueFunction is to be transformed into an MDXProperty.
	 * 
	 * @param rvFunc The V5RoleValueFunction to validate.
	 * @param debugMsg The string containing additional debugging information.
	 * 
	 * @return doCreate, doNotCreate, or wait if an ancestor value set is not yet transformed.
	 */
	public static Result doCreateMDXProperty(V5RoleValueFunction rvFunc, StringBuilder debugMsg)
	{
		boolean result;
		// Nodes that are not directly projected always become MDX properties; projected nodes only
		// do so under an annotated data item reference, below.
		result = !V5ToCogMDXUtilities.isDirectProjectedNode(rvFunc);
		if (!result) 
		{
			if (debugMsg != null) 
				debugMsg.append("Target V5RoleValueFunction node is projected."); //$NON-NLS-1$

			// Parent type 101015 under grandparent 101051 marks a data item reference that is the
			// child of an annotation.
			if (rvFunc.getParent().getType() == V5NodeTypeEnum.DATAITEMREF
					&& rvFunc.getParent().getParent().getType() == V5NodeTypeEnum.GROUPBODY)
			{
				// Target node is the parent of an annotation.
				// Must not map to base property if value set doesn't project scalar value 
				V5ValueSet valueSet = (V5ValueSet) rvFunc.getAncestorOfType(V5NodeTypeEnum.VALUESET);
				// Only value sets with a refDataItem are considered; without one the node falls
				// through to doNotCreate.
				if (valueSet != null && valueSet.getPropertyValue("refDataItem") != null) //$NON-NLS-1$
				{
					// Wait until every ancestor value set projects an MDX node.
					//
					if (!checkAncestorValueSets(rvFunc))
					{
						if (debugMsg != null) 
							debugMsg.append("At least one ancestor value set does not project an AbstractMDXNode."); //$NON-NLS-1$
						// Returning wait instead of doNotCreate keeps the TNodeProjProperty
						// conversion from claiming the node before the ancestors are transformed.
						return Result.wait;
					}
					
					if (isGoupBodyProjectingPeerlessLevelInfo(rvFunc, debugMsg))
					{
						return Result.doCreate;
					}
				}
			}
		}
		
		// This message is also appended for projected nodes that reach here; the result below is
		// what decides.
		if (debugMsg != null) 
			debugMsg.append("Target V5RoleValueFunction node is not projected."); //$NON-NLS-1$
		
		if (result)
			return Result.doCreate;
		else
			return Result.doNotCreate;
	}

	// LEVEL INFO FLOW ALGORITHM
	public static boolean isGoupBodyProjectingPeerlessLevelInfo(V5RoleValueFunction rvFunc, StringBuilder debugMsg)
	{
		// For all ancestor valuesets which project an annotated detail group body,
		// compare projected level info. If not a single ancestor projects the exact
		// same level info as the grouped detail body target node, then go ahead with
		// the transformation as follows:
		//
		// wrap mdxproperties in a scoped calc and exchange with target node
		
		if (rvFunc.getParent().getType() == V5NodeTypeEnum.DATAITEMREF
				&& rvFunc.getParent().getParent().getType() == V5NodeTypeEnum.GROUPBODY)
		{
			IXQEQueryNode parentSelectionSet = rvFunc.getChild(1);
			
			// Type 1076 marks the selection set as a current member; then matching hierarchies
			// alone are enough to refuse the wrap.
			boolean isCurrentMember = parentSelectionSet.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER;
			
			V5ValueSet valueSet = (V5ValueSet) rvFunc.getAncestorOfType(V5NodeTypeEnum.VALUESET);
			boolean result = true;
			while (valueSet != null)
			{
				// If valueset is a detail group body
				if (valueSet.getPropertyValue("refDataItem") == null) //$NON-NLS-1$
				{
					// Do not hoist property calc beyond this limit
					result = false;
					if (debugMsg != null) 
						debugMsg.append("Ancestor value set projects detail group bodies."); //$NON-NLS-1$
					break;
				}
				
				// Stop once the ancestor's projected expression is not an MDX node yet.
				if (!valueSet.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
				{
					if (debugMsg != null) 
						debugMsg.append("Ancestor value set's projected expression is not yet an AbstractMDxNode."); //$NON-NLS-1$
					break;
				}
				
				AbstractMDXNode valueSetSet = (AbstractMDXNode) valueSet.getChild(0);
				// Child 1 is cast to an MDX node; validation guarantees it is coercible to a set,
				// and apply reads this before detaching it.
				MDXLevelInfo groupBodyLevelInfo = ((AbstractMDXNode)parentSelectionSet).getLevelInfo();
				MDXHierInfo groupBodyHierInfo = groupBodyLevelInfo.getHierarchyInfo();
			    MDXLevelInfo valueSetLevelInfo = valueSetSet.getLevelInfo();
			    MDXHierInfo valueSetHierInfo = valueSetLevelInfo.getHierarchyInfo();
				
			    if (isCurrentMember && groupBodyHierInfo.compareProjectedHierarchies(valueSetHierInfo))
			    {
			    	result = false;
					if (debugMsg != null) 
						debugMsg.append("Found an ancestor value set projecting the exact same level info as the target node."); //$NON-NLS-1$
			    	break;
			    }
			    
			    // Stop comparing once the projected hierarchies differ.
			    if (!groupBodyHierInfo.compareProjectedHierarchies(valueSetHierInfo))
			    {
			    	break;
			    }
				
			    if (groupBodyLevelInfo.compareProjectedLevels(valueSetLevelInfo))
				{
			    	result = false;
			    	break;
				}

				valueSet = (V5ValueSet) valueSet.getAncestorOfType(V5NodeTypeEnum.VALUESET);
			}
			
			if (result)
			{
				if (debugMsg != null) 
					debugMsg.append("Not a single ancestor value set projects the exact same level info as the target node."); //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	/**
	 * Validate a V5RoleValueFunction.
	 * 
	 * @param rvFunc The V5RoleValueFunction to validate.
	 * @param debugMsg The string containing additional debugging information.
	 * 
	 * @return true/false  The V5RoleValueFunction is/is not valid.
	 */
	public static boolean validateV5RoleValueFunction(V5RoleValueFunction rvFunc, StringBuilder debugMsg)
	{
    	// Exactly two children: a string constant naming the property, then a node coercible to a
    	// member or set.
    	if (rvFunc.getNumberChildren() != 2)
    	{
    		if (debugMsg != null)
    			debugMsg.append("Target V5RoleValueFunction node has not 2 children."); //$NON-NLS-1$
    		return false;
    	}
    	
    	IXQEQueryNode firstChild = rvFunc.getChild(0);
    	if (firstChild.getType() != OLAPNodeTypeEnum.MDX_STRING_CONSTANT)
    	{
    		if (debugMsg != null)
    			debugMsg.append("The first child of the V5RoleValueFunction node is not a MDXStringConstant node."); //$NON-NLS-1$
    		return false;
    	}
    	
    	IXQEQueryNode secondChild = rvFunc.getChild(1);
    	if (!secondChild.isOfCategories(new int [] {OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER, OLAPNodeTypeEnum.ABSTRACT_MDX_SET}))
    	{
    		if (debugMsg != null)
    			debugMsg.append("The second child of the V5RoleValueFunction node can not be coerced to a AbstractMDXSet."); //$NON-NLS-1$
    		return false;
    	}
    	
		if (debugMsg != null) 
			debugMsg.append("Target V5RoleValueFunction node is valid."); //$NON-NLS-1$
   		return true;
	}

	/**
	 * LEVEL INFO FLOW ALGORITHM
	 * 
     * Check that every ancestor valueset already projects an MDX node, so that
     * the property calc is not hoisted into a valueset that has not been transformed yet.
     */
    public static boolean checkAncestorValueSets(V5RoleValueFunction node)
    {
        V5ValueSet valueSet = (V5ValueSet) node.getAncestorOfType(V5NodeTypeEnum.VALUESET);
        while (valueSet != null)
        {
            // Child 0 of each value set must already be an MDX node (category 1001) for every
            // ancestor up the chain; the first untransformed one fails the check.
            if (!valueSet.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
                return false;
            valueSet = (V5ValueSet)valueSet.getAncestorOfType(V5NodeTypeEnum.VALUESET);
        }
        return true;
    }


}
