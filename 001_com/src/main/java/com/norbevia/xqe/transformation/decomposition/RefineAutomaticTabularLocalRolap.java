package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.tabstream.MixedDMRRelUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/***************************************************************************
 * class RefineAutomaticTabularLocalRolap - description.
 *
 * XQE transformation that resolve aggregation properties 
 * for tabular over olap datasource.
 * 
 */
public class RefineAutomaticTabularLocalRolap extends Transformation {

    /**
     * Creates a new <code>RefineAutomaticTabularLocalRolap</code> instance.
     */
    public RefineAutomaticTabularLocalRolap() {
        // Runs on data items in pass 16, after RefineDefaultAggregationProperties (pass 6) has
        // turned null aggregation properties into "automatic".
        mName = "Refine dataItem rollupAggregate Automatic settings";
        mPassNumbers = new int[] {
            16 };
        mTypes = new int[] {
            V5NodeTypeEnum.DATAITEM  // data item
        };
        // Unlimited iterations let an item that was deferred because a referenced item was still
        // "automatic" be picked up again once that item has been resolved.
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }

    /**
     * Replace the automatic values for evaluation for dataitems over olap.
     *
     * @param node the data item
     * @param environment the <code>PlanningEnvironment</code>
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        // Resolved once and shared by both properties, so rollupAggregate and aggregate start from
        // the same refined value.
        String automaticRefined = resolveAutomaticRollupAggregateForRelOverOlap(node, environment);
        V5DataItem v5DataItem = (V5DataItem) node;

        String rollupAggregate = v5DataItem.getRollupAggregateProperty();
        String aggregate = v5DataItem.getAggregateProperty();

        // Only an "automatic" value is replaced; an explicitly set rollupAggregate is kept as is.
        if (rollupAggregate != null && rollupAggregate.compareTo("automatic") == 0) {
            v5DataItem.setRollupAggregateProperty(automaticRefined);
        }

        if (aggregate != null && aggregate.compareTo("automatic") == 0) {
            // This reads the rollupAggregate after the step above may have changed it, so the two
            // steps must stay in this order.
            if (automaticRefined.equals("none") && v5DataItem.getRollupAggregateProperty() != null
                && !v5DataItem.getRollupAggregateProperty().equals("none"))
                //atomic data item, rollup is automatic which ends up in referencing a more aggregable dataitem rollup aggregate != none
                //ex: sort order is rev(max)
                v5DataItem.setAggregateProperty("calculated");
            else
                v5DataItem.setAggregateProperty(automaticRefined);
        }
    }

    /**
     * Determine the value of the rollupAggregate 
     * based on the rollupRegular property defined in the source of the query
     * 
     * @param node the main expression on which the rollupAggregate and 
     *             aggregate are interogated
     * @return the value of the rollupAggregate
     */
    private String resolveAutomaticRollupAggregateForRelOverOlap (IXQEQueryNode node, PlanningEnvironment environment) {
        // Fallback when none of the checks below match; an item with no summary, no conditional
        // and no qualifying reference gets "none".
        String rollupOfAutomaticValue = "none";

        //checks that there is no aggregation function
        //see if the MIN/FIRST functions can be ignored
        if (containsV5SummaryFunction(node)){
            // Any summary function makes the item computed from its own expression, so no other
            // rule is looked at.
            return "calculated";
        }

        //checks that there are no case, if-then-else statements
        if (containsIfThenElseOrCase(node)){
            return "calculated";
        }

        //checks if it has any tabular items on top of Olap, 
        //if so, returns the aggregation according to the original dataItem
        if (hasTabularItemsOnTopOfOlap(node)){
            // Only the first query reference item is used, even when the expression holds several.
            IXQEQueryNode [] tabularItems = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE,false);
            V5BoundDataItemReference tabularItem = null;
            for (IXQEQueryNode item : tabularItems) {
                if (tabularItem == null && ((V5BoundDataItemReference) item).isQueryRefItem())
                    tabularItem = (V5BoundDataItemReference) item;
            }
            return aggregateAccordingToOriginalOlapDI(tabularItem);     
        }

        //check if there is a dataItem reference in which the value of the refDataItem's rollup aggregate is not none
        //if it is, the aggregation will be according to that dataItem's rollup aggregate property
        if (hasReferenceToDataItemWithRollupAggregateDiffThanNone(node)){
            // Checked after the tabular-over-olap rule, so a query reference item always takes
            // that rule first.
            return aggregateAccordingToDIRollup(node);
        }

        //default value
        return rollupOfAutomaticValue;
    }

    /**
     * Determine if the node or its descendants contain v5 summary aggregate functions.
     * 
     * @param node root node of main expression
     * @return true if there are aggregation functions
     */
    private boolean containsV5SummaryFunction(IXQEQueryNode node){
        // Category 201124 is treated as "summary function"; any match anywhere in the subtree
        // counts.
        if (node.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, false).size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Checks if there is a case or ifThenElse statement
     * in that case, we consider that the dataItem is calculated
     * 
     * @param node root node of main expression
     * @return true if the dataItem is calculated due to the case of ifThenElse statement
     */
    private boolean containsIfThenElseOrCase(IXQEQueryNode node){

        int[] types = new int[] {V5ExpNodeTypeEnum.V5_EXP_IF_EXP, V5ExpNodeTypeEnum.V5_EXP_CASE_EXP };  // if-then-else, case

        // get any descendant expressions of this type
        IXQEQueryNode[] ifThenElseOrCaseExpressions;
        ifThenElseOrCaseExpressions = node.getDescendantsOfTypes(types, false);

        if (ifThenElseOrCaseExpressions.length==0){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks if there is a reference to a data item
     * in which rollup aggregate is different than none
     * If so, the rollup aggregate should take the same value as the refDataItem
     * 
     * @param node dataItem dragged in
     */
    private boolean hasReferenceToDataItemWithRollupAggregateDiffThanNone(IXQEQueryNode node){
        // A data item reference is a hit if any referenced item has a non-null rollupAggregate
        // other than "none"; references with no resolved data item are skipped.
        int types[] = new int [] {V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE};

        IXQEQueryNode[] references = node.getDescendantsOfTypes(types, false);
        boolean ret = false;

        for (IXQEQueryNode reference : references) {
            V5DataItem dataItemRef = null;
            V5BoundDataItemReference identifier = (V5BoundDataItemReference) reference;
            dataItemRef = identifier.getRefDataItem();
            if (dataItemRef != null) {
                String rollupAggregate =  dataItemRef.getRollupAggregateProperty();
                ret = ret || (rollupAggregate != null && !rollupAggregate.equals ("none"));
            }
        }
        return ret;
    }

    /**
     * Assigns the rollupAggregate proterty
     * according to the defined rollup aggregate of the refERencedDataItem
     *
     * @param node expression from which the aggregation property should be taken
     * @return aggregation property corresponding to rollupAggregate
     */
    private String aggregateAccordingToDIRollup (IXQEQueryNode node){

        String rollupAggregate = null;

        int types[] = new int [] {V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE};
        IXQEQueryNode[] references = node.getDescendantsOfTypes(types, false);
        // Takes the first reference whose data item has a non-null rollupAggregate other than
        // "none", matching hasReferenceToDataItemWithRollupAggregateDiffThanNone.
        for (IXQEQueryNode reference : references) {
            V5BoundDataItemReference identifier = (V5BoundDataItemReference) reference;
            V5DataItem dataItemRef = identifier.getRefDataItem();
            if (dataItemRef != null) {
                String refRollup = dataItemRef.getRollupAggregateProperty();
                if (refRollup != null && !refRollup.equals("none")) {
                    rollupAggregate = refRollup;
                    break;
                }
            }
        }
        return rollupAggregate;
    }

    /** 
     * boolean if there is a calculation or measure 
     * with a defined regularAggregate, 
     * or an implicit measure (sort order for example)
     *
     * @param IXQEQueryNode node
     * @return true if there is a calculation or measure 
     */
    private boolean hasCalculationOrMeasureWithDefinedRegularAggregateOrImplicitMeasure (IXQEQueryNode node) {

        int types[] = new int [] {V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER};  //for calculations, measures

        // get any descendant nodes of this type
        IXQEQueryNode[] modelReferences;
        modelReferences = node.getDescendantsOfTypes(types, false);

        // check identifier to see if it is a calculation with a 
        // defined regularAggregateProperty
        for (IXQEQueryNode modelReference : modelReferences) {
            V5BoundModelIdentifier identifier = 
                (V5BoundModelIdentifier) modelReference;

            // Any one identifier that matches is enough; the rules are checked in order and the
            // first match returns.
            if (identifier.isCalculationWithDefinedRegularAggregate()){
                return true;
            }

            String regularAggregateName = identifier.getRegularAggregate();

            //If there is a measure regular aggregate other than unsupported
            if (regularAggregateName != null 
                    && identifier.isMeasure() 
                    && !regularAggregateName.equals("unsupported")){
                return true;
            }

            //if there is a measure dimension
            if (MetadataType.isMeasureDimension(identifier.getMetadata())){
                return true;
            }

            //if there is an ollp implicit measure (sort order)
            if (identifier.getMetadata().getObjectType() == MetadataType.QUERY_ITEM){
                IQueryItem queryItem = (IQueryItem) identifier.getMetadata();
                if (queryItem.isFact())
                    return true;                
            }
        }

        return false;
    }

    /**
     * Returns true if the data item is a reference to a data item over olap. 
     *
     * @param node node of main expression
     * @return true if the node is over olap 
     */
    private boolean hasTabularItemsOnTopOfOlap(IXQEQueryNode node) {

        int types[] = new int [] {V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE};   // dataItem reference

        // get any descendant dataItemReferences  
        IXQEQueryNode[] v5DataItemReferences;
        v5DataItemReferences = node.getDescendantsOfTypes(types, false);

        boolean tabItemsOnTopOfOlap = false;
        
        for (IXQEQueryNode v5DataItemReference : v5DataItemReferences){
            
            V5BoundDataItemReference v5DIRef = (V5BoundDataItemReference) v5DataItemReference;            
            // True as soon as any reference is a query reference item; the loop goes on but the
            // result cannot change back to false.
            if(v5DIRef.isQueryRefItem()) {
                tabItemsOnTopOfOlap = true;
                
            }
        }
        
        return tabItemsOnTopOfOlap;
    }

    /**
     * Assigns the rollupAggregate proterty
     * according to the defined rollup aggregate of the measure, calculation
     * 
     * @param identifier expression from which the aggregation property should be taken
     * @return aggregation property corresponding to rollupAggregate
     */
    private String aggregateAccordingToOriginalOlapDI (V5BoundDataItemReference identifier){

        // The referenced data item itself is searched, not the reference node, so the aggregation
        // comes from the underlying item's expression.
        V5DataItem dataItem = identifier.getRefDataItem();

        if(hasCalculationOrMeasureWithDefinedRegularAggregateOrImplicitMeasure(dataItem)){
            return aggregateAccordingToRegularAggregateOfMeasureOrCalculated(dataItem);
        }

        return "none";
    }

    /**
     * Assigns the rollupAggregate proterty
     *  according to the defined regular aggregate of the measure, calculation
     *
     * @param identifier expression from which the aggregation property should be taken
     * @return aggregation property corresponding to rollupAggregate
     */
    private String aggregateAccordingToRegularAggregateOfMeasureOrCalculated (IXQEQueryNode identifier){

        // Expects the data item's expression at child(0).child(0); a different tree shape would
        // make this throw or read the wrong node.
        IXQEQueryNode valueExpression = identifier.getChild(0).getChild(0);

        //If the expression is a measure
        if (isMeasureExpression(valueExpression) || isFact(valueExpression)) {

            int types[] = new int [] {V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER};
            IXQEQueryNode[] modelReferences = identifier.getDescendantsOfTypes(types, false);

            // Assumes at least one model identifier exists; when the value is a fact it is that
            // identifier itself.
            V5BoundModelIdentifier modelIdentifier = (V5BoundModelIdentifier) modelReferences[0];

            String regularAggregateName = modelIdentifier.getRegularAggregate();
            // Mapping: "sum" becomes "total", "unsupported" becomes "none", a null or "unknown"
            // value becomes "calculated", and any other name is passed through.
            if (regularAggregateName != null && !regularAggregateName.equals("unknown"))
                if (regularAggregateName.equals("sum"))
                    return "total";
                else if (regularAggregateName.equals("unsupported")) // countDistinct measures --> count(distinct)
                    return "none";
                else
                    //regular aggregate could be of the following: avg, max, min, count and none
                    return regularAggregateName;
            else                
                return "calculated";
        }        
        return "calculated";
    }

    /**
     * Returns true if the expression is a measure.
     *
     * @param valueExpression
     * @return if the expression is a measure or not
     */
    private boolean isMeasureExpression(IXQEQueryNode valueExpression){

        // non-calculated measure
        if(valueExpression.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
            V5SimpleNode simpleValueExp = (V5SimpleNode) valueExpression; 
            if(simpleValueExp.getHierarchyInfo().projectsMeasures())
                return true;
        }

        return false;
    }

    /**
     * Returns true if the expression is a fact.
     *
     * @param valueExpression the expression
     * @return if the expression is a fact or not
     */
    private boolean isFact(IXQEQueryNode valueExpression){
        // non-calculated measure

        if(valueExpression.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)) {

            V5BoundModelIdentifier identifier = (V5BoundModelIdentifier) valueExpression; 
            if(identifier.getMetadata().getObjectType() == MetadataType.QUERY_ITEM){
                IQueryItem queryItem = (IQueryItem) identifier.getMetadata();
                return queryItem.isFact();
            }            
        }
        return false;
    }

    /**
     * Checks if there is a reference to a data item
     * in which rollup aggregate is still automatic

     * @param node expression to be evaluated
     * @return true if a referenced data item has rollupAggregate automatic
     */
    private boolean hasReferenceToDataItemWithRollupAggregateAutomatic(IXQEQueryNode node){
        // Unlike the other reference checks, this one also looks at query item references
        // (201097).
        int types[] = new int [] {V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE,V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE};  // data item reference, query item reference

        IXQEQueryNode[] references = node.getDescendantsOfTypes(types, false);

        for (IXQEQueryNode reference : references) {
            V5DataItem dataItemRef = null;
            if (reference.getType()== V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE){
                V5BoundDataItemReference identifier = (V5BoundDataItemReference) reference;
                dataItemRef = identifier.getRefDataItem();
            }    
            else{    
                V5BoundQueryItemReference identifier = (V5BoundQueryItemReference) reference;
                dataItemRef = identifier.getRefDataItem();
            }

            if (dataItemRef != null) {
                String rollupAggregate =  dataItemRef.getRollupAggregateProperty();

                //means that refDataItem hasn't been evaluated yet
                if (rollupAggregate !=null && rollupAggregate.equals("automatic")){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Identifies a dataItem with aggregate automatic or rollup aggregate automatic
     * over olap.
     *
     * @param node node being examined
     * @param environment the <code>PlanningEnvironment</code>
     * @return true if the Dataitem is a tabular item on top of olap
     */
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {


        XQETrace trace = environment.getTrace();
        V5DataItem v5DataItem = (V5DataItem) node;

        V5Query query = (V5Query) v5DataItem.getAncestorOfType(V5NodeTypeEnum.QUERY);
        boolean flagScalarFunctionXTab;

        // Make sure it is not a case of DMR optimization
        if (query == null || query.isDMRtoRQP()) {
            traceNodeCondition(false, "Relational query in the context of DMR.", trace);
            return false;
        }

        Boolean property = query.getV5Source().needQueryOverTabularStream();
        if (property == null)
            flagScalarFunctionXTab = false;
        else
            flagScalarFunctionXTab = property.booleanValue();

        //When it is a pure olap, or a pure relational dataItem, then it is processed in another transformation
        if ((query.isTabular() 
                || query.isRelStyle() 
                || flagScalarFunctionXTab 
                || !hasTabularItemsOnTopOfOlap(node)) 
                && !query.hasOlapOperand() 
                && !query.isDMR()) 
        {
            traceNodeCondition(false, "This is a pure olap or pure rel item, should not be processed here.", trace);
            return false;
        }    

        String rollupAggregate = v5DataItem.getRollupAggregateProperty();
        String aggregate = v5DataItem.getAggregateProperty();

        // if rollupAggregate is 'automatic'
        // if aggregate is 'automatic'
        if ((rollupAggregate != null && rollupAggregate.compareTo("automatic") == 0) ||
            (aggregate != null && aggregate.compareTo("automatic") == 0)) {

            // if the data item is really a pure relational data item, do not evaluate
            if (query.isDMR() && MixedDMRRelUtil.containRelationals(v5DataItem, null)) {
                    traceNodeCondition(false, "This is a pure relational data item.", trace);
                    return false;
            }

            else if (hasReferenceToDataItemWithRollupAggregateAutomatic(node)){
                    //means that refDataItem hasn't been evaluated yet
                    traceNodeCondition(false, "This is a reference to a data item not yet evaluated.", trace);
                    return false;
            }

            traceNodeCondition(true, "This is a temp tabular item on top of olap datasouce", trace);
            return true;
        }

        traceNodeCondition(false, "This is an item with rollup different than automatic.", trace);
        return false;
    }
}
