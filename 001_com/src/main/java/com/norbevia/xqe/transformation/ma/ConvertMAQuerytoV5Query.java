/*
 * Turns a member-type metadata query on a member collection into a V5 query set, and a subclass
 * supplies the core set expression. apply hangs a new member response under the collection and
 * puts the query set under that response. It then fills a query named query1 whose single data
 * item "member" holds head(set expression, count). A result definition rs1 then points back at
 * query1 and lists the requested member properties as role values. The collection property
 * validMAQuery is the shared flag: buildV5Expression sets it to false when the subclass yields no
 * set, which stops apply before the result definition and makes passesNodeCondition reject the
 * node afterwards.
 */
package com.norbevia.xqe.transformation.ma;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.ma.MARequestedPropertiesEnum;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MASimpleNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5PropertyExpression;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.AbstractV5Set;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5HeadFunction;
import com.norbevia.xqe.ast.v5Exp.V5LevelsFunction;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MembersFunction;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5RoleValueFunction;
import com.norbevia.xqe.ast.v5Exp.V5SetFunction;
import com.norbevia.xqe.ast.v5Exp.V5UnionFunction;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.member.response.XMAGenerateMemberResponse;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.provider.SetRestricationsForMAQuery;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class provides common base functionality for converting MAMetadataQuery to V5Query. The subclass implements
 * <code>buildFilterOrOtherSetExpr</code> to create the specific set expression which is the core of the V5Query.
 * 
 */

public abstract class ConvertMAQuerytoV5Query extends Transformation
{
    /**
     * Name given to the V5 query in buildV5Query; buildQRD refers back to it through
     * setRefQueryProperty, so both uses must stay the same value.
     */
    protected static final String QUERY_NAME = "query1";
    /**
     * Used for both the aggregate and the rollup aggregate of the single data item built in
     * addDataItems.
     */
    protected static final String V5DATAITEM_AGGR_ROLLUP_AGGR = "none";
    protected static final String QRD_NAME = "rs1";
    protected static final String QRD_EDGE_NAME = "edge1";
    /**
     * Passed as the integer literal second argument of levels() when buildV5MemberFunction is
     * asked for the level form.
     */
    public static final int LEVEL_INDEX = 0;

    /**
     * Collection property that buildV5Expression sets to Boolean.FALSE when no set expression is
     * produced; apply and passesNodeCondition both treat an unset (null) value as valid.
     */
    private static final String VALID_MA_QUERY = "validMAQuery";
    
    /**
     * @see com.norbevia.xqe.query.engine.QTETransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        // The node is cast to MASimpleNode, so a node of another class fails here with
        // ClassCastException.
        MAMetadataQuery maMetadataQuery = ((MASimpleNode) node).getMAMetadataQuery();
        MACollection memberCollection = getMemberCollection(node);

        // Create a v5QuerySet and a v5Query below a member response attached to the memberCollection
        V5QuerySet querySet = (V5QuerySet) factory.createNode(V5NodeTypeEnum.QUERYSET);
        XMAGenerateMemberResponse xMemberResponse = (XMAGenerateMemberResponse) factory.createXNode(XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE);
        // Attaching happens inside initializeMemberResponse, giving the tree collection, then
        // response, then query set, then query.
        initializeMemberResponse(xMemberResponse, environment, maMetadataQuery, memberCollection);
        xMemberResponse.addChild(querySet);
        
        V5Query v5Query = (V5Query) factory.createNode(V5NodeTypeEnum.QUERY);
        querySet.addChild(v5Query);
        // buildV5Query may, through buildV5Expression, detach the query set again and mark the
        // collection invalid, which is why the flag is read only after this call.
        buildV5Query(node, v5Query, environment, maMetadataQuery, memberCollection);
        
        // Only an explicit FALSE skips the result definition; a null flag means it was never set
        // and the query counts as valid.
        Boolean isValidMemberQuery = (Boolean) memberCollection.getPropertyValue(VALID_MA_QUERY);
        if (null != isValidMemberQuery && !isValidMemberQuery)
        {
            return;
        }

        // create a QRD as a child of the V5QuerySet
        V5QueryResultDefinition qrd = buildQRD(factory, memberCollection);
        querySet.addChild(qrd);

    }
    
    /**
     * @see com.norbevia.xqe.query.engine.QTETransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Checks run in order and each failing one is traced with its reason before returning
        // false, so the trace names the first check that rejected the node.
        XQETrace trace = environment.getTrace();

        // it's a member query?
        if (!( (MASimpleNode) node ).isMemberQuery())
        {
            traceNodeCondition(false, "The metadata query is not a member query.", trace);
            return false;
        }
        
        // "validMAQuery" is set to false when no set expression could be built for the query.
        Boolean valid = (Boolean) getMemberCollection(node).getPropertyValue(VALID_MA_QUERY);
        // A null flag, meaning no build has failed yet, passes this check.
        if (null != valid && !valid )
        {
            traceNodeCondition(false, "The MA query is not a member Query.", trace);
            return false;
        }

        // Guard for a node with no metadata query; every check below calls into the query.
        MAMetadataQuery maMetadataQuery = getMAMetadataQuery(node);
        if (maMetadataQuery == null)
        {
            traceNodeCondition(false, "This is not an MA Query .", trace);
            return false;
        }

        // It's not MUN query.
        if (maMetadataQuery.getMunQuery() != null)
        {
            traceNodeCondition(false, "The MA Query is a MUN query.", trace);
            return false;
        }
        
        // The query must ask for V5 generation.
		if (!maMetadataQuery.getGenerateV5()) {
			traceNodeCondition(false, "GenerateV5 is false", trace);
			return false;
	    }

        // The refitem must not be a query item,   
        MAMetadataItem mdi = maMetadataQuery.getReferencedMetaItem();
        // A null referenced item passes this check.
        if( mdi != null && mdi.getMetadata() instanceof IQueryItem)
        {
        	traceNodeCondition( false, "The start_at ref is a query item", trace);
        	return false;
        }

        // The V5QuerySet is not generated for this MA Query so far?
        if (maMetadataQuery.getDescendantsOfType(V5NodeTypeEnum.QUERYSET, false).length != 0)
        {
            traceNodeCondition(false, "The V5QuerySet is already generated.", trace);
            return false;
        }

        // The member response must not have been generated yet.
        if (maMetadataQuery.getDescendantsOfType(XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE, false).length != 0)
        {
            traceNodeCondition(false, "The Query has already been generated.", trace);
            return false;
        }
        
        traceNodeCondition(true, "The MAMetadataQuery is a member query, need to convert to a V5QuerySet.", trace);
        return true;
    }

    protected MAMetadataQuery getMAMetadataQuery(IXQEQueryNode node)
    {
        // Same cast as in apply: the node must be an MASimpleNode.
        return ( (MASimpleNode) node).getMAMetadataQuery();
    }

    /**
     * See whether node is a MACollection node or MAMetadataQuery node.If it is MACollection node,directly return
     * this node. If it is a MAMetadataQuery node,get MACollection child of it.
     * 
     * @param node
     * @return MACollection node
     */
    protected MACollection getMemberCollection(IXQEQueryNode node)
    {
        // The subclasses register MA_COLLECTION as their node type, so for them the node itself is
        // returned.
        if (node.getType() == MANodeTypeEnum.MA_COLLECTION)
        {
            return (MACollection) node;
        }
        else
        {
            return getMAMetadataQuery(node).getMemberCollection();
        }
    }

    protected void buildV5Query(IXQEQueryNode node, V5Query v5Query, PlanningEnvironment environment,
                                MAMetadataQuery maMetadataQuery, MACollection memberCollection)
    {
        // Adds the source and the selection, marks the query intent as metadata, then delegates
        // the data item; subclasses that override this call it first and then edit the finished
        // expression.
        IXQENodeFactory factory = environment.getNodeFactory();

        // set V5Query properties
        v5Query.setPropertyValue("name", QUERY_NAME);

        // Add the V5Source, V5Selection to the query
        V5Source source = (V5Source) factory.createNode(V5NodeTypeEnum.SOURCE);
        // The source model is the model name of the environment's metadata connection.
        String modelPath = environment.getMetadataConnection().getModelName();
        source.setModel(modelPath);
        V5Selection selection = (V5Selection) factory.createNode(V5NodeTypeEnum.SELECTION);
        v5Query.addChild(source);
        v5Query.addChild(selection);
        v5Query.setStringPropertyValue(V5Query.QueryHint.QUERY_INTENT.getPropertyName(), "metadata");

        // Add the V5DataItem and an expression to the V5 Selection,
        // the sub-class will create the correct set expression for its purpose.
        addDataItems(node, selection, factory, maMetadataQuery, memberCollection);
    }

    protected void addRootMemberToV5Query(V5Query v5Query, IXQENodeFactory factory, MAMetadataQuery maMetadataQuery)
    {
        // Takes the first expression found under the query; with the tree from buildV5Query that
        // is the data item's expression, which must already hold the head function as child 0.
        V5Expression expression = (V5Expression) v5Query.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.EXPRESSION, false);
        V5Expression rootMember = (V5Expression) factory.createNode(V5NodeTypeEnum.EXPRESSION);
        rootMember.setExpression(maMetadataQuery.getStartAtRefValue());
        V5SetFunction v5ParentSet = (V5SetFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
        v5ParentSet.addChild(rootMember);

        AbstractV5Set child = (AbstractV5Set) expression.getChild(0);
        V5UnionFunction v5UnionNode = (V5UnionFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_UNION_FCN);
        // The union takes the old child's slot before the old child is re-added under it. Example
        // with start-at X: expression(head(S, n)) becomes expression(union(set(X), head(S, n))).
        expression.exchangeChildNode(child, v5UnionNode);
        v5UnionNode.addChild(v5ParentSet);
        v5UnionNode.addChild(child);
    }

    protected boolean buildV5Expression(IXQEQueryNode node, V5Expression v5Expression, IXQENodeFactory factory,
                                     MAMetadataQuery maMetadataQuery, MACollection memberCollection)
    {
        // Returns false with no child added when the query has no start-at reference, or when the
        // subclass returns null; addDataItems ignores the result.
        String refItem = maMetadataQuery.getStartAtRefValue();

        if (refItem == null)
        {
            return false;// no data items
        }

        AbstractV5Set setExpr = buildFilterOrOtherSetExpr(node, refItem, factory, maMetadataQuery);
        
        // If no child mun is available.
        if ( setExpr == null ) 
        {
            // On a null set, the collection's first child, expected to be the response added by
            // initializeMemberResponse, loses its first child (the query set), and the flag stops
            // apply before the result definition.
            IXQEQueryNode xMemberResponse =  memberCollection.getChild(0);
            xMemberResponse.detachChild(0);
            memberCollection.setPropertyValue(VALID_MA_QUERY, Boolean.FALSE);
            return false;
            
        }

        // from and size come from the ResultStart and ResultCount string properties;
        // Integer.valueOf throws NumberFormatException on non-numeric text.
        int from = 0;
        int size = Integer.MAX_VALUE;
        String fromValue = (String) maMetadataQuery.getPropertyValue("ResultStart");
        if (fromValue != null)
        {
            from = Integer.valueOf(fromValue);
        }

        String sizeValue = (String) maMetadataQuery.getPropertyValue("ResultCount");
        // A ResultCount that is absent or 0 means no limit, leaving size at Integer.MAX_VALUE.
        if (sizeValue != null && Integer.valueOf(sizeValue) != 0)
        {
            size = Integer.valueOf(sizeValue);
        }

        V5LiteralValue intVal = (V5LiteralValue) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        // The head count is size minus from. Example: ResultStart 5 and ResultCount 10 give
        // head(set, 5); with neither property the count is Integer.MAX_VALUE.
        Value val = DataValueFactory.createIntegerValue(size - from);
        intVal.setDataType(val.getDataType());
        intVal.setValue(val.toString());
        V5HeadFunction headFunc = (V5HeadFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_HEAD_FCN);
        headFunc.addChild(setExpr);
        headFunc.addChild(intVal);
        // head(setExpr, count) becomes the expression's only child, which addRootMemberToV5Query
        // may later wrap in a union.
        v5Expression.addChild(headFunc);
        return true;
    }

    protected V5QueryResultDefinition buildQRD(IXQENodeFactory factory, MACollection memberCollection)
    {
        // Builds rs1, then edge1, then an edge group holding the value set; the crosstab shape and
        // the reference to QUERY_NAME tie it to the query from buildV5Query.
        V5QueryResultDefinition qrd = (V5QueryResultDefinition) factory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        IXQEQueryNode edge = factory.createNode(V5NodeTypeEnum.EDGE);
        qrd.addChild(edge);

        V5EdgeGroup edgeGroup = (V5EdgeGroup) factory.createNode(V5NodeTypeEnum.EDGEGROUP);
        buildEdgeGroup(edgeGroup, factory, memberCollection);

        edge.addChild(edgeGroup);

        edge.setPropertyValue("name", QRD_EDGE_NAME);
        qrd.setPropertyValue("name", QRD_NAME);
        qrd.setRefQueryProperty(QUERY_NAME);

        qrd.setPropertyValue("shape", "crosstab");
        return qrd;
    }

    public static void setV5QRDValueSetProperties(IXQEQueryNode valueSet, MACollection memberCollection, IXQENodeFactory factory)
    {
        // For each property the collection requires, the key with a "_" prefix is mapped through
        // RoleTypeEnum.fromV5. Only the eight roles listed add a column, each as a property
        // expression around roleValue(keyword literal). Columns follow the set's iteration order.
        V5PropertyExpression propExpr = null;
        V5RoleValueFunction roleValueFn = null;
        V5LiteralValue strVal = null;

        Set<String> collectionProperties = memberCollection.getRequiredProperties();
        Iterator<String> it = collectionProperties.iterator();
        while (it.hasNext())
        {
            String key = it.next();
            RoleTypeEnum rollType = RoleTypeEnum.fromV5("_" + key); //$NON-NLS-1$
            switch (rollType)
            {
                case MEMBER_UNIQUE_NAME:
                case LEVEL_UNIQUE_NAME:
                case PARENT_UNIQUE_NAME:
                case HIERARCHY_UNIQUE_NAME:
                case DIMENSION_UNIQUE_NAME:
                case MEMBER_CAPTION:
                case LEVEL_NUMBER:
                case BUSINESS_KEY:
                    propExpr = (V5PropertyExpression) factory.createNode(V5NodeTypeEnum.PROPERTYEXPRESSION);
                    roleValueFn = (V5RoleValueFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN);
                    strVal = (V5LiteralValue) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
                    strVal.setDataType(StringType.DEFAULTSTRINGTYPE);
                    strVal.setValue(rollType.toV5Keyword());
                    roleValueFn.addChild(strVal);
                    propExpr.addChild(roleValueFn);
                    valueSet.addChild(propExpr);
                    break;
                // Any other role adds nothing to the value set.
                default:
                    break;
            }
        }
    }

    /**
     * Subclass hook for the core set; returning null makes buildV5Expression detach the query set
     * and mark the query invalid.
     */
    protected abstract AbstractV5Set buildFilterOrOtherSetExpr(IXQEQueryNode node, String refItem, IXQENodeFactory factory,
                                       MAMetadataQuery maMetadataQuery);

    protected V5MembersFunction buildV5MemberFunction(String refItem, boolean withLevelFunction, IXQENodeFactory factory)
    {
        // Yields members(refItem), or members(levels(refItem, LEVEL_INDEX)) when withLevelFunction
        // is true, with the index stored as an integer literal.
        V5MembersFunction v5Members = (V5MembersFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN);
        
        V5MultiPartIdentifier identifier = (V5MultiPartIdentifier) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
        identifier.setIdentifier(refItem);
                
        // For a hierarchy refItem, need to do levels() function.
        if ( withLevelFunction )
        {
            V5LevelsFunction v5Levels = (V5LevelsFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LEVELS_FCN);
            v5Levels.addChild(identifier);
            V5LiteralValue index = (V5LiteralValue) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
            Value intIndex = DataValueFactory.createIntegerValue(LEVEL_INDEX);
            index.setDataType(intIndex.getDataType());
            index.setValue(intIndex.toString());
            v5Levels.addChild(index);
            v5Members.addChild(v5Levels);
        }
        else
        {
            v5Members.addChild(identifier);
        }
        return v5Members;
    }

    protected void addDataItems(IXQEQueryNode node, V5Selection selection, IXQENodeFactory factory,
                             MAMetadataQuery maMetadataQuery, MACollection memberCollection)
    {
        // Add the V5DataItem and an expression to the V5 Selection
        V5DataItem dataItem = (V5DataItem) factory.createNode(V5NodeTypeEnum.DATAITEM);
        dataItem.setAggregateProperty(V5DATAITEM_AGGR_ROLLUP_AGGR);
        // The name "member" must match the refDataItem that buildEdgeGroup sets on the value set.
        dataItem.setNameProperty("member"); //$NON-NLS-1$
        dataItem.setRollupAggregateProperty(V5DATAITEM_AGGR_ROLLUP_AGGR);
        V5Expression v5Expression = (V5Expression) factory.createNode(V5NodeTypeEnum.EXPRESSION);
        dataItem.addChild(v5Expression);
        selection.addChild(dataItem);

        // The boolean result is dropped; on failure the expression is left without a child.
        buildV5Expression(node, v5Expression, factory, maMetadataQuery, memberCollection);
    }

    protected void buildEdgeGroup(V5EdgeGroup edgeGroup, IXQENodeFactory factory, MACollection memberCollection)
    {
        // The value set is named "member" and points at the data item of the same name; its
        // columns come from setV5QRDValueSetProperties.
        V5ValueSet valueSet = (V5ValueSet) factory.createNode(V5NodeTypeEnum.VALUESET);
        edgeGroup.addChild(valueSet);
        valueSet.setNameProperty("member"); //$NON-NLS-1$
        valueSet.setRefDataItemProperty("member"); //$NON-NLS-1$

        setV5QRDValueSetProperties(valueSet, memberCollection, factory);
    }
    
    private void initializeMemberResponse(XMAGenerateMemberResponse xMemberResponse, PlanningEnvironment environment, 
            MAMetadataQuery maMetadataQuery, MACollection memberCollection)
    {
        // The set of requested properties is filled from the collection by
        // SetRestricationsForMAQuery before the response receives it.
        Set<MARequestedPropertiesEnum> requiredProperties = new HashSet<MARequestedPropertiesEnum>();
        SetRestricationsForMAQuery.addMemberProperties(memberCollection, requiredProperties );
        // Adding the response here is what lets buildV5Expression reach it through the
        // collection's getChild(0).
        memberCollection.addChild(xMemberResponse);
        xMemberResponse.setMemberProperties(requiredProperties);
        
        // Stores the query's isExplicitMemberQuery result on the response under "explicitMember".
        xMemberResponse.setPropertyValue("explicitMember", maMetadataQuery.isExplicitMemberQuery() );
        
    }

}
