/*
 * Narrows a filter over all members of a hierarchy to the members of one level when the filter
 * condition only compares properties of members of that level. passesNodeCondition checks the tree
 * shape: the filtered set must be the members of a base hierarchy, and the condition must be
 * either one simple level property comparison or an AND/OR tree of them that all name one level of
 * that hierarchy. apply relies on that checked shape and replaces the filtered set with the
 * members of the level. For example, a filter on a hierarchy's members whose condition joins two
 * comparisons of one level's properties to constants with AND ends up filtering only that level's
 * members.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.BaseLevel;
import com.norbevia.xqe.ast.olap.CogMDXProperties;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXFilter;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Consider optimization for query with filter on level properties.
 */
 
public class AdjustFilterOnLevelPropertiesScope extends Transformation
{
	private static final String PASSED_MSG = 
		"The hierarchy filter scope is adjusted to the level scope.";
	private static final String LEVEL_DIFF_HIERARCHY_MSG = 
		"The Level property is from different hierarchy.";
	
	/**
	 * Constructor
	 */
	public AdjustFilterOnLevelPropertiesScope()
	{
		mName = "Adjust Filter On Level Properties Scope";
		mPassNumbers = new int[] {6};
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_FILTER};
	}
	
	// comparison operator types accepted in a simple level property comparison
	private static final List<Integer> SUPPORTED_OPERATIONS = 
		Arrays.asList(
			new Integer[] {1, 9, 7, 8});
	
	/**
	 * The apply for the transformation
	 * 
	 * @param node
	 * @param env
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		final IXQENodeFactory nodeFactory = env.getNodeFactory();
		final MDXFilter filterNode = (MDXFilter)node;
		
		// The first property node in tree order is enough, because the node condition only passes
		// when every property comparison in the condition refers to the same single level.
		final IXQEQueryNode propertyNode = filterNode.getChild(1).getFirstDescendantOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_PROPERTIES, false);
		final CogMDXProperties cogMDXProperties = (CogMDXProperties)(propertyNode);
		// Child 1 of the property node is a members set whose child 0 is the base level; the node
		// condition verified this shape, so these casts hold.
		final AbstractMDXSet levelSet = (AbstractMDXSet)(cogMDXProperties.getChild(1));
		final BaseLevel baseLevel = (BaseLevel)(levelSet.getChild(0));
		final AbstractMDXSet newLevelSet = MDXBuilder.buildMDXMembersExpr(nodeFactory, baseLevel.getLevel());
		// Child 0 of the filter is the hierarchy member set. Exchanging it keeps the filter's
		// condition unchanged while the filter now runs over the level's members only.
		AbstractMDXSet filterSet = (AbstractMDXSet)filterNode.getChild(0);
		
		// change the set to be the same Level 
		filterSet.exchange(newLevelSet);
	}

	/**
	 * Return if all conditions for the transformation are met;
	 * 1. filter is on a hierarchy
	 * 2. filter condition is described by supported logical and comparison operations
	 * 3. the filter condition refers to the properties of member on Level derived from the 
	 * filtered hieararchy
	 * 
	 * @param node
	 * @param env
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		final XQETrace trace = env.getTrace();
		
		// check if the filtered set is a hierarchy
		final MDXFilter filterNode = (MDXFilter)node;
		final AbstractMDXSet filterSet = (AbstractMDXSet)filterNode.getChild(0);
		// Only a members set built directly on a base hierarchy qualifies; any set whose first
		// child is not a base hierarchy fails here.
		final boolean setIsHierarchy = 
			filterSet.getType() == OLAPNodeTypeEnum.MDX_MEMBERS &&
			filterSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_HIERARCHY;
		if(!setIsHierarchy)
		{
			traceNodeCondition(false, "The filtered set is not a hierarchy member set.", trace);
			return false;
		}
		
		// check if the Level belongs to the filtered hierarchy
		final IHierarchy hierarchy = ((BaseHierarchy)filterSet.getChild(0)).getHierarchy();
		final IXQEQueryNode comparisonNode = filterNode.getChild(1);
		// A single comparison is handled directly. When it is not simple,
		// isSimpleLevelPropertyComparison traces its own reason, and the flow falls through to the
		// logical operator checks.
		if( isSimpleLevelPropertyComparison(comparisonNode, trace) )
		{
			final ILevel level = getLevelOfLevelProperty((MDXComparisonOperator)comparisonNode);
			// Hierarchies are compared by reference, so the level must return the same hierarchy
			// object that the filtered set holds.
			if( hierarchy == level.getHierarchy() )
			{
				traceNodeCondition(true, PASSED_MSG, trace);
				return true;
			}
			else
			{
				traceNodeCondition(false, LEVEL_DIFF_HIERARCHY_MSG, trace);
				return false;
			}
		}
		
		
		// Check if the filter expression logical operation
		if ( comparisonNode.getType() == OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR )
		{
			return false;
		}
		else if( !isSupportedLogicalOperation(comparisonNode) )
		{
			traceNodeCondition(false, "Only MDX_AND and MDX_OR are currently supported.", trace);
			return false;
		}
		
		// Collects the distinct levels seen across the whole AND/OR tree; the tree passes only if
		// this set ends with exactly one level.
		final Set<ILevel> levels = new HashSet<ILevel>();
		if( isApplicableForOptimization( comparisonNode, hierarchy, levels, trace ) )
		{
			traceNodeCondition(true, PASSED_MSG, trace);
			return true;
		}
		else
		{
			traceNodeCondition(false, "The filter condition is unsupported for this optimization.", trace);
			return false;
		}
	}

	private boolean isSimpleLevelPropertyComparison(IXQEQueryNode node, XQETrace trace)
	{
		if( node.getType() != OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR )
		{
			return false;
		}
		final MDXComparisonOperator comparisonOperator = ((MDXComparisonOperator)node);
		
		if(comparisonOperator.getChild(0).getType() != OLAPNodeTypeEnum.COGMDX_PROPERTIES)
		{
			traceNodeCondition(false, "The filter condition is not on a member property.", trace);
			return false;
		}
		
		if( !SUPPORTED_OPERATIONS.contains(comparisonOperator.getOperatorType()) )
		{
			traceNodeCondition(false, "Unsupported comparison operator: " + comparisonOperator.getOperatorTypeString(), trace);
			return false;
		}
		
		final CogMDXProperties cogMDXProperties = 
			(CogMDXProperties)(comparisonOperator.getChild(0));
		
		boolean setIsLevel = false;
		// A property node whose second child is not a set leaves setIsLevel false, which makes the
		// comparison fail below.
		if( cogMDXProperties.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) )
		{
			final AbstractMDXSet baseSet = (AbstractMDXSet)(cogMDXProperties.getChild(1));
			setIsLevel = 
				baseSet.getType() == OLAPNodeTypeEnum.MDX_MEMBERS &&
				baseSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_LEVEL;
		}
		
		final IXQEQueryNode compareToNode = comparisonOperator.getChild(1);
		
		// The compared side must be a string or numeric constant; a comparison against any other
		// expression is not treated as simple.
		if( setIsLevel && 
			( compareToNode.getType() == OLAPNodeTypeEnum.MDX_STRING_CONSTANT ||
			  compareToNode.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT ) )
		{
			return true;
		}
		
		traceNodeCondition(false, "The filter condition is not a simple level property comparison.", trace);
		return false;
	}
	
	private ILevel getLevelOfLevelProperty(MDXComparisonOperator comparisonOperator)
	{
		final CogMDXProperties cogMDXProperties = 
			(CogMDXProperties)(comparisonOperator.getChild(0));
		
		final AbstractMDXSet baseSet = (AbstractMDXSet)(cogMDXProperties.getChild(1));
		
		final BaseLevel baseLevel = (BaseLevel)(baseSet.getChild(0));
		
		return baseLevel.getLevel();
	}
	
	private boolean isSupportedLogicalOperation(IXQEQueryNode operationNode)
	{
		return operationNode.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION) && 
			(operationNode.getType() == OLAPNodeTypeEnum.MDX_AND ||
			 operationNode.getType() == OLAPNodeTypeEnum.MDX_OR);
	}
	
	/**
	 * Both operands must pass, and after both only one distinct level may have been collected. The
	 * levels set is shared across the recursive calls, so nested AND/OR nodes add to the same set.
	 */
	private boolean isApplicableForOptimization(IXQEQueryNode operationNode, IHierarchy hierarchy, Set<ILevel> levels, XQETrace trace)
	{
		final IXQEQueryNode firstChild = operationNode.getChild(0);
		final IXQEQueryNode secondChild = operationNode.getChild(1);
		
		return isApplicableOperand(firstChild, hierarchy, levels, trace) &&
			   isApplicableOperand(secondChild, hierarchy, levels, trace) && 
			   levels.size() == 1;
	}
	
	private boolean isApplicableOperand(IXQEQueryNode operandNode, IHierarchy hierarchy, Set<ILevel> levels, XQETrace trace)
	{
		if(isSupportedLogicalOperation(operandNode) )
		{
			return isApplicableForOptimization( operandNode, hierarchy, levels, trace);
		}
		else if(isSimpleLevelPropertyComparison(operandNode, trace))
		{
			final ILevel level = getLevelOfLevelProperty((MDXComparisonOperator)operandNode);
			// Adding to the shared set before the check makes a second distinct level fail at
			// once. For example, with levels holding {L1}, adding L2 gives size 2 and false; the
			// short-circuiting && then skips the remaining operands.
			levels.add(level);
			return hierarchy == level.getHierarchy() && levels.size() == 1;
		}
		else
		{
			return false;
		}
	}
	
}
