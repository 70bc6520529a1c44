/*
 * Declares one visit overload for each query node type, so code that walks a query specification
 * can handle each kind of node in its own method. Java picks the overload at compile time from the
 * argument's static type, so a node held only as IQueryNode or IExpression matches no method here
 * and must be passed under its own interface type. Every overload returns void, so any result of a
 * walk has to be kept in the implementing visitor's own fields. An implementing class must define
 * all 33 methods, as none has a default.
 */
package com.ibm.norbevia.aurora.api.query.queryspec.visitor;

import com.ibm.cognos.aurora.api.model.ICalculation;
import com.ibm.cognos.aurora.api.query.data.IAttributeValue;
import com.ibm.cognos.aurora.api.query.queryspec.IAggregationSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.IAxisSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.IQuerySpecification;
import com.ibm.cognos.aurora.api.query.queryspec.ISelectionSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.ISetSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.IView;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.IFilter;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.IFilterByData;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISortKey;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IAllSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IAttributeSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ICategorySelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IDefaultValueSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IExpandMembers;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IExpandToDepth;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IMembersByDepth;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IMembersSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IMetricsSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.INodesSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ISortByAttribute;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ISortByHierarchyOrder;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IValuesSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.set.IFilterOnRange;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.set.ISortByData;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ICategoryMetricNode;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ILiteralNode;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IOperator;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IQuerySpecAttributeValue;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IScalarFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ISetFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IValueListNode;

/**
 * Definition of a query node visitor.
 * 
 */
public interface IQueryNodeVisitor {	
	/**
	 * The interface drives no traversal itself, so an implementation that reaches the root decides
	 * whether, and in what order, to visit the nested specifications.
	 */
	public void visit(IQuerySpecification node);

	public void visit(IView node);

	public void visit(IAxisSpecification node);

	public void visit(ISetSpecification node);

	public void visit(ISelectionSpecification node);

	public void visit(IValueListNode node);

	public void visit(ICategoryMetricNode node);
	
	public void visit(ILiteralNode node);

	/**
	 * IFilter also extends IAxisAction and ISetAction, neither of which has an overload here, so a
	 * filter reaches this method only when passed as IFilter.
	 */
	public void visit(IFilter node);

	public void visit(ISortKey node);

	/**
	 * ISetFunction extends IFunction, which has no overload of its own, so a function typed only
	 * as IFunction cannot be visited without a cast.
	 */
	public void visit(ISetFunction node);
	
	public void visit(IOperator node);

	public void visit(IScalarFunction node);

	public void visit(ICategorySelection node);
	
	public void visit(IMetricsSelection node);
	
	public void visit(IAttributeSelection node);
	
	/**
	 * This overload and the IAttributeValue one below are separate methods; if one class
	 * implemented both types, a call using that class as the static type would be ambiguous and
	 * fail to compile.
	 */
	public void visit(IQuerySpecAttributeValue node);

	public void visit(IAllSelection node);

	public void visit(IDefaultValueSelection node);

	public void visit(IValuesSelection node);

	public void visit(IAttributeValue node);

	public void visit(ISortByData node);

	public void visit(IAggregationSpecification node);

	public void visit(INodesSelection node);

	public void visit(ISortByAttribute node); 

	/**
	 * IFilterOnRange returns its bounds as Double, and either may be null, so a visitor must check
	 * for null before unboxing them.
	 */
	public void visit(IFilterOnRange node);

	public void visit(IMembersSelection node);

	public void visit(ICalculation node);

	public void visit(ISortByHierarchyOrder node);
	
	public void visit(IExpandToDepth node);
	
	public void visit(IExpandMembers node);

	public void visit(IMembersByDepth node);

	public void visit(IFilterByData node);
}
