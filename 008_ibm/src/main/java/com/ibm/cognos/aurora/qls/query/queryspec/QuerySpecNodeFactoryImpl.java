/*
 * Builds the concrete query-specification nodes behind the abstract factory's create…Impl hooks.
 * Each node it builds is instantiated, passed through initNode so that it shares this factory's
 * single PlanningEnvironment and records its own type, and then given the arguments supplied. Axis
 * and set specifications take sequential ids from two separate per-factory counters, so ids are
 * unique only within one factory instance. Query and axis specifications start with empty
 * collections. Calculations are built only for the two count kinds; other calculation types throw.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.EHierarchySortOrder;
import com.ibm.cognos.aurora.api.model.ESortDirection;
import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.ICalculation;
import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.data.IAttributeValue;
import com.ibm.cognos.aurora.api.query.queryspec.IAggregationSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.IAxisSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.IQuerySpecification;
import com.ibm.cognos.aurora.api.query.queryspec.ISelectionSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.ISetSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.IView;
import com.ibm.cognos.aurora.api.query.queryspec.QuerySpecNodeFactory;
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
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Concrete factory whose methods are invoked by the QuerySpecNodeFactory base class; every node
 * created through one instance shares that instance's environment and id counters.
 */
public class QuerySpecNodeFactoryImpl extends QuerySpecNodeFactory {

    /**
     * Next axis id to hand out: starts at 0 and is post-incremented per axis, so the first axis
     * gets 0 and the second 1; as a short it wraps from 32767 to -32768 under Java arithmetic.
     */
    private short axisId = 0;
    /**
     * Next set-specification id, counted independently of axisId, so an axis and a set can both
     * carry id 0.
     */
    private short setId = 0;

    /**
     * One PlanningEnvironment per factory, created in the constructor and handed to every node
     * built here, so all nodes of one factory see the same environment object.
     */
    private final PlanningEnvironment environment;

    public QuerySpecNodeFactoryImpl() {
        super();
        this.environment = new PlanningEnvironment();
        // The trace is attached before any node can be created, so every node receives an
        // environment that already has tracing set.
        this.environment.setTrace(new XQETrace());
    }

    @SuppressWarnings("unchecked")
    private void initNode(QuerySpecAbstractNode node) {
        node.setPlanningEnvironment(this.environment);
        node.saveNodeType(node.getType());
    }

    protected IAxisSpecification createAxisSpecificationImpl() {
        AxisSpecification newNode = new AxisSpecification();
        initNode(newNode);
        // Seeds the "nodes" property with an empty, mutable list instead of leaving it unset.
        newNode.setPropertyValue("nodes", new ArrayList<Object>());
        // Post-increment assigns the current counter and then advances it, e.g. the third axis
        // from this factory gets id 2.
        newNode.setAxisSpecID(this.axisId++);
        return newNode;
    }

    /**
     * Overload that also binds the node; the no-argument version below leaves the node unset.
     */
    protected ICategoryMetricNode createCategoryMetricNodeImpl(INode node) {
        CategoryMetricNode newNode = new CategoryMetricNode();
        initNode(newNode);
        newNode.setNode(node);
        return newNode;
    }

    protected ICategoryMetricNode createCategoryMetricNodeImpl() {
        CategoryMetricNode newNode = new CategoryMetricNode();
        initNode(newNode);
        return newNode;
    }

    /**
     * Stores the given value on the literal; the no-argument overload below leaves it unset.
     */
    protected ILiteralNode createLiteralNodeImpl(IValue value) {
        LiteralNode newNode = new LiteralNode();
        initNode(newNode);
        newNode.setValue(value);
        return newNode;
    }

    protected ILiteralNode createLiteralNodeImpl() {
        LiteralNode newNode = new LiteralNode();
        initNode(newNode);
        return newNode;

    }

    /**
     * Binds the category node at creation; the no-argument overload leaves the category unset.
     */
    protected ICategorySelection createCategorySelectionImpl(INode node) {
        SelectionActionCategory newNode = new SelectionActionCategory();
        initNode(newNode);
        newNode.setCategory(node);
        return newNode;
    }

    protected ICategorySelection createCategorySelectionImpl() {
        SelectionActionCategory newNode = new SelectionActionCategory();
        initNode(newNode);
        return newNode;
    }

    /**
     * Records the sort direction as a boolean; the no-argument overload keeps whatever SortKey
     * starts with.
     */
    protected ISortKey createSortKeyImpl(boolean isAscending) {
        SortKey newNode = new SortKey();
        initNode(newNode);
        newNode.setAscending(isAscending);
        return newNode;
    }

    protected ISortKey createSortKeyImpl() {
        SortKey newNode = new SortKey();
        initNode(newNode);
        return newNode;
    }

    protected IFilter createFilterImpl() {
        Filter newNode = new Filter();
        initNode(newNode);
        return newNode;
    }

    /**
     * Creates an operator node with its operator kind set; the no-argument overload leaves the
     * kind unset.
     */
    protected IOperator createOperatorNodeImpl(EOperator operator) {
        OperatorNode newNode = new OperatorNode();
        initNode(newNode);
        newNode.setOperatorType(operator);
        return newNode;
    }

    protected IOperator createOperatorNodeImpl() {
        OperatorNode newNode = new OperatorNode();
        initNode(newNode);
        return newNode;
    }

    /**
     * Scalar function nodes carry their EFunction kind; set functions below carry an ESetFunction
     * kind instead.
     */
    protected IScalarFunction createFunctionNodeImpl(EFunction function) {
        ScalarFunction newNode = new ScalarFunction();
        initNode(newNode);
        newNode.setFunctionType(function);
        return newNode;
    }

    protected ISetFunction createSetFunctionImpl(ESetFunction operator) {
        SetFunction newNode = new SetFunction();
        initNode(newNode);
        newNode.setFunctionType(operator);
        return newNode;
    }

    protected IValueListNode createValueListNodeImpl() {
        ValueList newNode = new ValueList();
        initNode(newNode);
        return newNode;
    }

    @SuppressWarnings("unchecked")
    protected IQuerySpecification createQuerySpecificationImpl() {
        QuerySpecification newNode = new QuerySpecification();
        initNode(newNode);
        // Seeds the query with an empty Integer-keyed map of axes and an empty metrics list, so
        // both properties exist before anything is added.
        newNode.setPropertyValue("axisNodes", new HashMap<Integer, IAxisSpecification>());
        newNode.setPropertyValue("metrics", new ArrayList<Object>());
        return newNode;
    }

    protected IView createViewImpl() {
        View newNode = new View();
        initNode(newNode);
        return newNode;
    }

    protected ISelectionSpecification createSelectionSpecificationImpl() {
        SelectionSpecification newNode = new SelectionSpecification();
        initNode(newNode);
        return newNode;
    }

    /**
     * The business hierarchy array goes to the SelectionSpecification constructor rather than
     * being set afterwards.
     */
    protected ISelectionSpecification createSelectionSpecificationImpl(INode[] businessHierarchy) {
        SelectionSpecification newNode = new SelectionSpecification(businessHierarchy);
        initNode(newNode);
        return newNode;
    }

    protected ISetSpecification createSetSpecificationImpl() {
        SetSpecification newNode = new SetSpecification();
        initNode(newNode);
        // Set specification ids follow the same post-increment pattern as axes but use their own
        // counter.
        newNode.setSetSpecID(this.setId++);
        return newNode;
    }

    /**
     * Stores the given metric nodes on a new metrics selection.
     */
    protected IMetricsSelection createMetricsSelectionImpl(INode[] nodes) {
        SelectionActionMetrics newNode = new SelectionActionMetrics();
        initNode(newNode);
        newNode.setMetrics(nodes);
        return newNode;
    }

    protected IAggregationSpecification createAggregationSpecificationImpl() {
        AggregationSpecification newNode = new AggregationSpecification();
        initNode(newNode);
        return newNode;
    }

    /**
     * Two overloads build the same node type, one from a generic INode and one from an IAttribute;
     * both pass the argument to setAttribute.
     */
    protected IAttributeSelection createAttributeSelectionImpl(INode node) {
        SelectionActionAttribute newNode = new SelectionActionAttribute();
        initNode(newNode);
        newNode.setAttribute(node);
        return newNode;
    }

    protected IAttributeSelection createAttributeSelectionImpl(IAttribute level) {
        SelectionActionAttribute newNode = new SelectionActionAttribute();
        initNode(newNode);
        newNode.setAttribute(level);
        return newNode;
    }

    /**
     * Builds an attribute value from an attribute node and a value; no identifier is set in this
     * overload.
     */
    protected IQuerySpecAttributeValue createAttributeValueImpl(INode attribute, IValue value) {
        ExpressionAttributeValue newNode = new ExpressionAttributeValue();
        initNode(newNode);
        newNode.setAttribute(attribute);
        newNode.setValue(value);
        return newNode;
    }

    /**
     * Copies attribute, value and identifier from an existing attribute value; value is
     * dereferenced at once, so a null argument raises a NullPointerException.
     */
    protected IQuerySpecAttributeValue createAttributeValueImpl(IAttributeValue value) {
        ExpressionAttributeValue newNode = new ExpressionAttributeValue();
        initNode(newNode);
        newNode.setAttribute(value.getAttribute());
        newNode.setValue(value.getValue());
        newNode.setIdentifier(value.getIdentifier());
        return newNode;
    }

    protected IAllSelection createAllSelectionImpl() {
        SelectionActionAll newNode = new SelectionActionAll();
        initNode(newNode);
        return newNode;
    }

    protected IDefaultValueSelection createDefaultValueSelectionImpl() {
        SelectionActionDefaultValue newNode = new SelectionActionDefaultValue();
        initNode(newNode);
        return newNode;
    }

    protected IValuesSelection createValuesSelectionImpl() {
        SelectionActionValues newNode = new SelectionActionValues();
        initNode(newNode);
        return newNode;
    }

    /**
     * Deprecated form: context given as attribute values and ordering as an ISortKey.
     */
    @Deprecated
    protected ISortByData createSortByDataImpl(IQuerySpecAttributeValue[] context, ISortKey key) {
        SortByData newNode = new SortByData();
        initNode(newNode);
        newNode.setContext(context);
        newNode.setSortKey(key);
        return newNode;
    }

    /**
     * Deprecated: stores the given nodes on a new nodes selection.
     */
    @Deprecated
    protected INodesSelection createNodesSelectionImpl(INode[] nodes) {
        SelectionActionNodes newNode = new SelectionActionNodes();
        initNode(newNode);
        newNode.setNodes(nodes);
        return newNode;
    }

    /**
     * Deprecated: attribute sort built from an INode plus an ISortKey; the next overload takes an
     * IAttribute instead.
     */
    @Deprecated
    protected ISortByAttribute createSortByAttributeImpl(INode sortAttribute, ISortKey key) {
        SortByAttribute newNode = new SortByAttribute();
        initNode(newNode);
        newNode.setAttribute(sortAttribute);
        newNode.setSortKey(key);
        return newNode;
    }

    @Deprecated
    protected ISortByAttribute createSortByAttributeImpl(IAttribute sortAttribute, ISortKey key) {
        SortByAttribute newNode = new SortByAttribute();
        initNode(newNode);
        newNode.setAttribute(sortAttribute);
        newNode.setSortKey(key);
        return newNode;
    }

    protected IFilterOnRange createFilterOnRangeImpl() {
        FilterOnRange newNode = new FilterOnRange();
        initNode(newNode);
        return newNode;
    }

    /**
     * The identifier is stored only when the attribute is not a metric; for a metric attribute it
     * is ignored. attribute must be non-null because isMetric is called on it.
     */
    protected IQuerySpecAttributeValue createAttributeValueImpl(INode attribute, String identifier) {
        ExpressionAttributeValue newNode = new ExpressionAttributeValue();
        initNode(newNode);
        newNode.setAttribute(attribute);
        if(!attribute.isMetric()) {
        	newNode.setIdentifier(identifier);
        }
        return newNode;
    }

    /**
     * Selection scoped to a hierarchy, passed through the SelectionSpecification constructor.
     */
    protected ISelectionSpecification createSelectionSpecificationImpl(IHierarchy hierarchy) {
        SelectionSpecification newNode = new SelectionSpecification(hierarchy);
        initNode(newNode);
        return newNode;
    }

    protected IMembersSelection createMembersSelectionImpl() {
        SelectionActionMembers newNode = new SelectionActionMembers();
        initNode(newNode);
        return newNode;
    }

    /**
     * Members overload sets the member array at creation; the no-argument version leaves it unset.
     */
    protected IMembersSelection createMembersSelectionImpl(IMember[] members) {
        SelectionActionMembers newNode = new SelectionActionMembers();
        initNode(newNode);
        newNode.setMembers(members);
        return newNode;
    }

    /**
     * Deprecated form: context given as members and ordering as an ISortKey.
     */
    @Deprecated
    protected ISortByData createSortByDataImpl(IMember[] context, ISortKey key) {
        SortByData newNode = new SortByData();
        initNode(newNode);
        newNode.setContext(context);
        newNode.setSortKey(key);
        return newNode;
    }

    @Override
    protected ICalculation createCalculationImpl(String name, IHierarchy hierarchy, String type,
            ISelectionSpecification selection) {

        ICalculation calculation = null;
        // Maps the type string to an ECalculationType, and the switch then picks the node to build
        // from that enum.
        ICalculation.ECalculationType calcType = ICalculation.ECalculationType.getCalculation(type);

        // Only COUNT and COUNT_DISTINCT produce a node; MAXIMUM, MINIMUM, AVERAGE and SUM throw a
        // not-implemented error and any other type throws an unsupported-calculation error, each
        // carrying the original type string.
        switch(calcType) {
            case MAXIMUM:
            case MINIMUM:
            case AVERAGE:
            case SUM:
                throw new QLSRuntimeException(CoreMessageKeys.GEN_MethodNotImplemented, type);
            case COUNT:
                // Count receives the resolved type, so one class covers both plain and distinct
                // counting; the two branches otherwise do the same steps.
                calculation = new Count(calcType);
                // The Count is cast to QuerySpecAbstractNode to run the shared setup before name
                // and hierarchy are set.
                initNode((QuerySpecAbstractNode) calculation);
                calculation.setHierarchy(hierarchy);
                // The selection is then attached as a child; it is cast to SelectionSpecification,
                // so a selection of another implementation raises a ClassCastException.
                calculation.setName(name);
                ((QuerySpecAbstractNode) calculation).addChild((SelectionSpecification) selection);
                break;
            case COUNT_DISTINCT:
                // Same steps as COUNT, differing only in the calcType held by the Count.
                calculation = new Count(calcType);
                initNode((QuerySpecAbstractNode) calculation);
                calculation.setHierarchy(hierarchy);
                calculation.setName(name);
                ((QuerySpecAbstractNode) calculation).addChild((SelectionSpecification) selection);
                break;
            default:
                // Reached for any calculation type not listed above, e.g. a type string that maps
                // to none of the six kinds handled here.
                throw new QLSRuntimeException(QLSMessageKeys.EXE_UnsupportedCalculation, type);
        }
        return calculation;
    }

    @Override
    protected ICalculation createCalculationImpl(String name, IHierarchy hierarchy, String type,
            ISelectionSpecification selection, IContext context) {
        return null;
    }

    @Override
    protected ICalculation createCalculationImpl(String name, IHierarchy hierarchy, String type, INode operand1,
            INode operand2) {
        return null;
    }

    @Override
    protected ISortMembersByAttribute createSortMembersByAttributeImpl(ESortDirection sortDirection,
        boolean keepHierarchy) {
        // Member sorting by attribute reuses SortByAttribute but sets direction and hierarchy
        // preservation instead of a sort key; no attribute is set here.
        SortByAttribute newNode = new SortByAttribute();
        initNode(newNode);
        newNode.setSortDirection(sortDirection);
        newNode.setKeepHierarchy(keepHierarchy);
        return newNode;
    }

    @Override
    protected ISortByData createSortByDataImpl(IMember[] context, ESortDirection sortDirection, boolean keepHierarchy) {
        // Non-deprecated sort-by-data: ordering is an ESortDirection plus a keep-hierarchy flag
        // instead of an ISortKey.
        SortByData newNode = new SortByData();
        initNode(newNode);
        newNode.setContext(context);
        newNode.setSortDirection(sortDirection);
        newNode.setKeepHierarchy(keepHierarchy);
        return newNode;
    }

    /**
     * Records the requested hierarchy sort order on a new SortByHierarchyOrder node.
     */
    protected ISortByHierarchyOrder createSortByHierarchyOrderImpl(EHierarchySortOrder hierarchySortOrder) {
        SortByHierarchyOrder newNode = new SortByHierarchyOrder();
        initNode(newNode);
        newNode.setHierarchySortOrder(hierarchySortOrder);
        return newNode;
    }

    /**
     * Depth is stored as given, with no range check here.
     */
    protected IExpandToDepth createExpandToDepthSelectionImpl(int depth) {
        SelectionActionExpandToDepth newNode = new SelectionActionExpandToDepth();
        initNode(newNode);
        newNode.setDepth(depth);
        return newNode;
    }

    /**
     * The boolean is stored as the expand operation alongside the members it applies to.
     */
    protected IExpandMembers createExpandMembersSelectionImpl(IMember[] members, boolean expand) {
        SelectionActionExpandMembers newNode = new SelectionActionExpandMembers();
        initNode(newNode);
        newNode.setMembers(members);
        newNode.setExpandOperation(expand);
        return newNode;
    }

    /**
     * Member depth is stored as given, with no range check here.
     */
    protected IMembersByDepth createMembersByDepthSelectionImpl(int memberDepth) {
        SelectionActionMembersByDepth newNode = new SelectionActionMembersByDepth();
        initNode(newNode);
        newNode.setDepth(memberDepth);
        return newNode;
    }

	@Override
	protected IFilterByData createFilterByDataImpl() {
		// Builds a data filter with no initial settings beyond the shared setup.
		FilterByData filterByData = new FilterByData();
		initNode(filterByData);
		return filterByData;
	}

	@Override
	protected IExpandMembersToDepth createExpandMembersToDepthSelectionImpl(int depth) {
        // Depth is stored unchecked, as in the other depth-based selections.
        SelectionActionExpandMembersToDepth newNode = new SelectionActionExpandMembersToDepth();
        initNode(newNode);
        newNode.setDepth(depth);
        return newNode;
	}

}
