/*
 * Builds query-specification nodes through a two-layer factory. Every public creator is final and
 * forwards to a protected abstract hook, so a concrete subclass chooses the implementation classes
 * behind the returned interfaces, while callers keep one fixed entry point. The class declares no
 * fields, so calls share no state and need no particular order. The metric-only
 * createAttributeValue is the only creator with logic of its own: a check that runs before its
 * hook. Deprecated creators stand beside their replacements and forward the same way.
 */
package com.ibm.cognos.aurora.api.query.queryspec;

import com.ibm.cognos.aurora.api.model.EHierarchySortOrder;
import com.ibm.cognos.aurora.api.model.ESortDirection;
import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.ICalculation;
import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.data.IAttributeValue;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.IContext;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.IFilter;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.IFilterByData;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISortKey;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IAllSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IAttributeSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ICategorySelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IDefaultValueSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IExpandMembers;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IExpandMembersToDepth;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IExpandToDepth;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IMembersByDepth;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IMembersSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IMetricsSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.INodesSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ISortByAttribute;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ISortByHierarchyOrder;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ISortMembersByAttribute;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IValuesSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.set.IFilterOnRange;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.set.ISortByData;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.EFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.EOperator;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ESetFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ICategoryMetricNode;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ILiteralNode;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IOperator;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IQuerySpecAttributeValue;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IScalarFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ISetFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IValueListNode;

/**
 * Concrete factories extend this class and implement every abstract hook. Since the public
 * creators are final, a subclass controls only what each hook builds and returns, never the
 * argument routing or the metric check.
 */
public abstract class QuerySpecNodeFactory {
    /**
     * The result gathers views through IQuerySpecification.addView, and views come from
     * createView. This method takes no arguments, so callers link the tree together themselves.
     */
    public final IQuerySpecification createQuerySpecification() {
        return createQuerySpecificationImpl();
    }

    /**
     * A view receives axes through IView.addAxis, a filter axis through setFilterAxis and
     * calculations through addCalculations. Each of these is produced by other creators in this
     * class.
     */
    public final IView createView() {
        return createViewImpl();
    }
    
    /**
     * Axes take set specifications from createSetSpecification through addSetSpecification. The
     * same axis type can also be installed as a view's filter axis.
     */
    public final IAxisSpecification createAxisSpecification() {
        return createAxisSpecificationImpl();
    }

    public final ISetSpecification createSetSpecification() {
        return createSetSpecificationImpl();
    }

    /**
     * This is the deprecated no-argument form: neither a hierarchy nor a node array is passed to
     * its hook.
     */
    @Deprecated
    public final ISelectionSpecification createSelectionSpecification() {
        return createSelectionSpecificationImpl();
    }

    @Deprecated
    public final ISelectionSpecification createSelectionSpecification(INode[] businessHierarchy) {
        return createSelectionSpecificationImpl(businessHierarchy);
    }
    
    /**
     * The INode[] and IHierarchy overloads each take one reference argument, so a bare null
     * argument does not compile. The caller's cast decides which hook runs, the deprecated
     * node-array one or the hierarchy one.
     */
    public final ISelectionSpecification createSelectionSpecification(IHierarchy hierarchy) {
        return createSelectionSpecificationImpl(hierarchy);
    }

    /**
     * The flag goes unchanged to createSortKeyImpl(boolean). The no-argument form below leaves any
     * default direction to the subclass.
     */
    @Deprecated
    public final ISortKey createSortKey(boolean isAscending) {
        return createSortKeyImpl(isAscending);
    }

    @Deprecated
    public final ISortKey createSortKey() {
        return createSortKeyImpl();
    }

    /**
     * This creator is deprecated. createFilterByData is the non-deprecated filter creator and
     * returns IFilterByData rather than IFilter.
     */
    @Deprecated
    public final IFilter createFilter() {
        return createFilterImpl();
    }
    
    public final IFilterByData createFilterByData() {
    	return createFilterByDataImpl();
    }

    /**
     * This is the hook for createFilterByData. It is declared here among the creators rather than
     * with the other hooks, but subclasses must implement it all the same.
     */
    protected abstract IFilterByData createFilterByDataImpl();   
    /**
     * Here the EOperator is passed at creation. The no-argument overload sends no operator to its
     * hook, which leaves the initial operator to the subclass.
     */
    public final IOperator createOperatorNode(EOperator operator) {
        return createOperatorNodeImpl(operator);
    }
    
    public final IOperator createOperatorNode() {
        return createOperatorNodeImpl();
    }

    /**
     * Unlike operator nodes, this has no no-argument form, so a scalar function node is requested
     * only with an explicit EFunction.
     */
    public final IScalarFunction createFunctionNode(EFunction function) {
        return createFunctionNodeImpl(function);
    }

    public final ISetFunction createSetFunction(ESetFunction operator) {
        return createSetFunctionImpl(operator);
    }
    
    /**
     * With an INode, the hook receives the node to refer to. The no-argument overload below passes
     * none.
     */
    public final ICategoryMetricNode createCategoryMetricNode(INode node) {
        return createCategoryMetricNodeImpl(node);
    }
    
    public final ICategoryMetricNode createCategoryMetricNode() {
        return createCategoryMetricNodeImpl();
    }

    /**
     * This follows the same two-form pattern: the IValue is forwarded unchanged, or no value is
     * passed at all.
     */
    public final ILiteralNode createLiteralNode(IValue value) {
        return createLiteralNodeImpl(value);
    }
    
    public final ILiteralNode createLiteralNode() {
        return createLiteralNodeImpl();
    }

    /**
     * The deprecated category, metrics and aggregation creators still forward to abstract hooks,
     * so subclasses must implement those hooks too.
     */
    @Deprecated
    public final ICategorySelection createCategorySelection(INode node) {
        return createCategorySelectionImpl(node);
    }

    @Deprecated
    public final ICategorySelection createCategorySelection() {
        return createCategorySelectionImpl();
    }

    @Deprecated
    public final IMetricsSelection createMetricsSelection(INode[] nodes) {
        return createMetricsSelectionImpl(nodes);
    }

    @Deprecated
    public final IAggregationSpecification createAggregationSpecification() {
        return createAggregationSpecificationImpl();
    }

    /**
     * The value list node is requested with no arguments, so its contents are filled through the
     * returned node.
     */
    public final IValueListNode createValueListNode() {
        return createValueListNodeImpl();
    }

    @Deprecated
    public final IAttributeSelection createAttributeSelection(INode node) {
        return createAttributeSelectionImpl(node);
    }

    /**
     * The INode and IAttribute overloads share one parameter position, so a null argument must be
     * cast. The cast picks between the deprecated node hook and the attribute hook.
     */
    public final IAttributeSelection createAttributeSelection(IAttribute level) {
        return createAttributeSelectionImpl(level);
    }

    /**
     * The category and identifier overloads differ only in the type of the second parameter,
     * IValue or String. Each reaches the two-argument hook with the same types.
     */
    @Deprecated
    public final IQuerySpecAttributeValue createAttributeValue(INode category, IValue value) {
        return createAttributeValueImpl(category, value);
    }

    @Deprecated
    public final IQuerySpecAttributeValue createAttributeValue(INode attribute, String identifier) {
        return createAttributeValueImpl(attribute, identifier);
    }

    /**
     * Only metric nodes are accepted: a node whose isMetric() returns false is rejected before any
     * hook runs. A null metric fails at the isMetric call with a NullPointerException.
     */
    @Deprecated
    public final IQuerySpecAttributeValue createAttributeValue(INode metric) {
        if (!metric.isMetric()) {
            // The exception is thrown with no message, so callers see only its type.
            throw new IllegalStateException();
        }
        // The null is cast to String because createAttributeValueImpl has both (INode, IValue) and
        // (INode, String) forms, and a bare null would make the call ambiguous and fail to
        // compile. With the cast, the String hook receives the metric and a null identification.
        return createAttributeValueImpl(metric, (String)null);
    }
    
    /**
     * This wraps an existing query-data IAttributeValue through its own one-argument hook,
     * separate from the INode-based forms.
     */
    @Deprecated
    public final IQuerySpecAttributeValue createAttributeValue(IAttributeValue attributeValue) {
        return createAttributeValueImpl(attributeValue);
    }

    /**
     * The all selection and the default value selection are requested with no arguments.
     */
    public final IAllSelection createAllSelection() {
        return createAllSelectionImpl();
    }

    public final IDefaultValueSelection createDefaultValueSelection() {
        return createDefaultValueSelectionImpl();
    }
    
    public final IMembersSelection createMembersSelection() {
        return createMembersSelectionImpl();
    }

    /**
     * Members may be given now as an IMember array or left out. This method hands the array
     * reference to the hook without copying it.
     */
    public final IMembersSelection createMembersSelection(IMember[] members) {
        return createMembersSelectionImpl(members);
    }
    
    @Deprecated
    public final IValuesSelection createValuesSelection() {
        return createValuesSelectionImpl();
    }

    /**
     * The two deprecated overloads differ only in the type of the context array, so a null context
     * must be cast to choose between them. The current overload replaces ISortKey with an
     * ESortDirection and a flag.
     */
    @Deprecated
    public final ISortByData createSortByData(IQuerySpecAttributeValue[] context, ISortKey key) {
        return createSortByDataImpl(context, key);
    }

    @Deprecated
    public final ISortByData createSortByData(IMember[] context, ISortKey key) {
        return createSortByDataImpl(context, key);
    }

    /**
     * keepHierarchy is passed by position as the hook's third argument, which the hook declares
     * under the name expand.
     */
    public final ISortByData createSortByData(IMember[] context, ESortDirection sortDirection, boolean keepHierarchy)  {
        return createSortByDataImpl(context, sortDirection, keepHierarchy);
    }

    @Deprecated
    public final INodesSelection createNodesSelection(INode[] nodes) {
        return createNodesSelectionImpl(nodes);
    }

    @Deprecated
    public final ISortByAttribute createSortByAttribute(INode sortAttribute, ISortKey key) {
        return createSortByAttributeImpl(sortAttribute, key);
    }

    /**
     * Both deprecated forms pair a sort attribute with an ISortKey. A null first argument needs a
     * cast to choose INode or IAttribute.
     */
    @Deprecated
    public final ISortByAttribute createSortByAttribute(IAttribute attribute, ISortKey key) {
        return createSortByAttributeImpl(attribute, key);
    }
    
    /**
     * As with sort by data, keepHierarchy reaches the hook parameter named expand.
     */
    public final ISortMembersByAttribute createSortMembersByAttribute(ESortDirection sortDirection, boolean keepHierarchy) {
        return createSortMembersByAttributeImpl(sortDirection, keepHierarchy);
    }

    public final IFilterOnRange createFilterOnRange() {
        return createFilterOnRangeImpl();
    }

    
	/**
	 * All three calculation creators feed overloads of createCalculationImpl, resolved by
	 * parameter types. This one passes name, hierarchy, type and selection, and the type string
	 * lands in the hook parameter named factory.
	 */
	public final ICalculation createCalculation(String name, IHierarchy hierarchy, String type, ISelectionSpecification selection ) {
		return createCalculationImpl(name, hierarchy, type, selection);
	}
	
	/**
	 * This is the same as createCalculation with an IContext appended, and it reaches the
	 * five-argument selection hook.
	 */
	public final ICalculation createCalculationSpec(String name, IHierarchy hierarchy, String type, ISelectionSpecification selection, IContext context ) {
		return createCalculationImpl(name, hierarchy, type, selection, context);
	}
	
	/**
	 * Here two INode operands replace the selection. Example: createCalculationSpec(n, h, t, sel,
	 * ctx) reaches the IContext hook, but createCalculationSpec(n, h, t, null, null) matches both
	 * forms and does not compile without casts.
	 */
	public final ICalculation createCalculationSpec(String name, IHierarchy hierarchy, String type, INode operand1, INode operand2 ) {
		return createCalculationImpl(name, hierarchy, type, operand1, operand2);
	}
	
	/**
	 * The EHierarchySortOrder is forwarded unchanged.
	 */
	public final ISortByHierarchyOrder createSortByHierarchyOrder( EHierarchySortOrder hierarchySortOrder ) {
		return createSortByHierarchyOrderImpl( hierarchySortOrder );
	}
	
	/**
	 * The depth is a plain int with no range check here; any limits are up to the subclass.
	 */
	public final IExpandToDepth createExpandToDepthSelection(int depth) {
		return createExpandToDepthSelectionImpl(depth);
	}
	
	/**
	 * The boolean becomes the hook's expandAllMembers parameter.
	 */
	public final IExpandMembers createExpandMembersSelection(IMember[] members, boolean expand) {
		return createExpandMembersSelectionImpl(members, expand);
	}
	
	/**
	 * memberDepth is forwarded unchecked as the hook's depth.
	 */
	public final IMembersByDepth createMembersByDepthSelection(int memberDepth ) {
		return createMembersByDepthSelectionImpl(memberDepth);
	}

    public final IExpandMembersToDepth createExpandMembersToDepthSelection(int depth) {
        return createExpandMembersToDepthSelectionImpl(depth);
    }

    /**
     * Each public creator above forwards to one of these hooks and returns its result to the
     * caller without further checks.
     */
    protected abstract IQuerySpecification createQuerySpecificationImpl();
    protected abstract IView createViewImpl();
    protected abstract IAxisSpecification createAxisSpecificationImpl();
    protected abstract ISetSpecification createSetSpecificationImpl();
    protected abstract ISelectionSpecification createSelectionSpecificationImpl();
    /**
     * This receives the INode[] given to the deprecated createSelectionSpecification(INode[]).
     */
    protected abstract ISelectionSpecification createSelectionSpecificationImpl(INode[] node);
    protected abstract ISelectionSpecification createSelectionSpecificationImpl(IHierarchy hierarchy);

    protected abstract ISortKey createSortKeyImpl(boolean b);
    protected abstract ISortKey createSortKeyImpl();
    protected abstract IFilter createFilterImpl(); 
    protected abstract ICategoryMetricNode createCategoryMetricNodeImpl(INode node);
    protected abstract ICategoryMetricNode createCategoryMetricNodeImpl();
    protected abstract ILiteralNode createLiteralNodeImpl(IValue value);
    protected abstract ILiteralNode createLiteralNodeImpl();
    protected abstract IOperator createOperatorNodeImpl(EOperator eOp);
    protected abstract IOperator createOperatorNodeImpl();
    protected abstract IScalarFunction createFunctionNodeImpl(EFunction eFun);
    protected abstract ISetFunction createSetFunctionImpl(ESetFunction op);
    protected abstract ICategorySelection createCategorySelectionImpl(INode node);
    protected abstract ICategorySelection createCategorySelectionImpl();
    protected abstract IMetricsSelection createMetricsSelectionImpl(INode[] node);
    @Deprecated
    protected abstract IAggregationSpecification createAggregationSpecificationImpl();
    protected abstract IValueListNode createValueListNodeImpl();
    protected abstract IAttributeSelection createAttributeSelectionImpl(INode node);
    protected abstract IAttributeSelection createAttributeSelectionImpl(IAttribute level);
    protected abstract IQuerySpecAttributeValue createAttributeValueImpl(INode category, IValue value);
    
    protected abstract IQuerySpecAttributeValue createAttributeValueImpl(IAttributeValue attributeValue);
    protected abstract IAllSelection createAllSelectionImpl();
    protected abstract IDefaultValueSelection createDefaultValueSelectionImpl();
    protected abstract IMembersSelection createMembersSelectionImpl();
    protected abstract IMembersSelection createMembersSelectionImpl(IMember[] listMembers);
    
    protected abstract IValuesSelection createValuesSelectionImpl();
    @Deprecated
    protected abstract ISortByData createSortByDataImpl(IQuerySpecAttributeValue[] aAttributeValues, ISortKey key);
    @Deprecated
    protected abstract ISortByData createSortByDataImpl(IMember[] listMembers, ISortKey key);
    /**
     * expand carries the keepHierarchy value from the current createSortByData overload.
     */
    protected abstract ISortByData createSortByDataImpl(IMember[] listMembers, ESortDirection sortDirection, boolean expand);
    protected abstract INodesSelection createNodesSelectionImpl(INode[] listNodes); 
    protected abstract ISortByAttribute createSortByAttributeImpl(INode attribute, ISortKey sortKey);
    protected abstract IFilterOnRange createFilterOnRangeImpl();
	protected abstract ISortByAttribute createSortByAttributeImpl(IAttribute attributeNode, ISortKey sortKey);
    /**
     * This hook serves both createAttributeValue(INode, String) and the metric-only
     * createAttributeValue(INode), so identification can be null for metrics.
     */
    protected abstract IQuerySpecAttributeValue createAttributeValueImpl(INode attribute, String identification);
	/**
	 * The factory parameter receives the type string from createCalculation. The three calculation
	 * hooks differ only in their trailing parameters.
	 */
	protected abstract ICalculation createCalculationImpl(String name, IHierarchy ofHierarchy, String factory, ISelectionSpecification selection );
	protected abstract ICalculation createCalculationImpl(String name, IHierarchy ofHierarchy, String factory, ISelectionSpecification selection, IContext param );
	protected abstract ICalculation createCalculationImpl(String name, IHierarchy ofHierarchy, String factory, INode node1, INode node2 );
	/**
	 * expand carries keepHierarchy from createSortMembersByAttribute.
	 */
	protected abstract ISortMembersByAttribute createSortMembersByAttributeImpl(ESortDirection sortDirection, boolean expand);
	protected abstract ISortByHierarchyOrder createSortByHierarchyOrderImpl( EHierarchySortOrder hierarchySortOrder );
	protected abstract IExpandToDepth createExpandToDepthSelectionImpl( int depth );
	/**
	 * expandAllMembers carries the expand flag from createExpandMembersSelection.
	 */
	protected abstract IExpandMembers createExpandMembersSelectionImpl( IMember[] listMembers, boolean expandAllMembers );
	/**
	 * depth carries memberDepth from createMembersByDepthSelection.
	 */
	protected abstract IMembersByDepth createMembersByDepthSelectionImpl( int depth );
    protected abstract IExpandMembersToDepth createExpandMembersToDepthSelectionImpl(int depth);
}
