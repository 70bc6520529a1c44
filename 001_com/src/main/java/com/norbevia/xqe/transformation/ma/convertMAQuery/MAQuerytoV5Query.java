package com.norbevia.xqe.transformation.ma.convertMAQuery;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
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
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.member.response.XMADMRMemberMetadata;
import com.norbevia.xqe.runtree.ma.member.response.XMAGenerateMemberResponse;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.MAMetadataItem;
import com.norbevia.xqe.transformation.ma.util.MetadataHelper;

import java.util.List;
import java.util.Set;

/**
 * Convert the simple MA Query to V5Query
 */
public abstract class MAQuerytoV5Query extends Transformation
{
    protected static final String QUERY_NAME            = "query1";                                                       //$NON-NLS-1$
    protected static final String V5DATAITEM_AGGR_ROLLUP_AGGR = "none"; //$NON-NLS-1$
    protected static final String QRD_NAME              = "rs1";                                                          //$NON-NLS-1$
    protected static final String QRD_EDGE_NAME         = "edge1";                                                        //$NON-NLS-1$

    public static final int       LEVEL_INDEX           = 0;

   
    private static final String   VALID_MA_QUERY        = "validMAQuery";                                                 //$NON-NLS-1$
    
    /**
     * Constructor.
     */
    public MAQuerytoV5Query()
    {
    }

    /**
     * Apply this transformation to the given node.
     * 
     * @param node
     *            the node to transform
     * @param environment
     *            QueryPlanningEnvironment under which transformation happens.
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment)
    {
    	// Subclasses that handle the request in applyDMR stop the transformation here, before any
    	// node is created.
    	if (applyDMR(node, environment))
            return;
        // use node factory to create new nodes
        IXQENodeFactory factory = environment.getNodeFactory( );
        MASimpleNode maSimpleNode = (MASimpleNode) node;
        MAMetadataQuery maQuery = maSimpleNode.getMAMetadataQuery();
        MACollection memberCollection = getMemberCollection(node);
        
        // The response node is created before the start-at check, so it exists even when the
        // method returns early below.
        XMAGenerateMemberResponse xMemberResponse = MetadataHelper.generateMemberResponse(factory, maQuery);
        String startAt = maQuery.getStartAtRefValue();
        // A start-at reference that does not begin with "[" leaves the response without a query
        // set; only bracketed references are turned into V5 queries.
        if (startAt != null && !startAt.startsWith("[")) //$NON-NLS-1$
            return;
        
        // A DMR request for several explicit members is answered directly with the resolved
        // members, so no V5 query set is built; when the lookup yields null, the general V5 path
        // below is used.
        if (xMemberResponse.getType() == XNodeTypeEnum.XMAEXPLICITMEMBERRESPONSE && maQuery.isDMRMultipleExplicitMembersMAQuery())
        {
        	List<IMember> members = MetadataHelper.getExplicitMembersFromDMRCube(environment, maQuery, memberCollection);
        	if (members != null)
        	{
        		IXQEQueryNode dmrnode = factory.createNode(XNodeTypeEnum.XMADMRMEMBERMETADATA);
            	((XMADMRMemberMetadata) dmrnode).setRequestedMembers(members);
            	
            	xMemberResponse.addChild(dmrnode);
            	
            	return;
        	}
        }
        
        V5QuerySet querySet = (V5QuerySet) factory.createNode( V5NodeTypeEnum.QUERYSET );
        xMemberResponse.addChild( querySet );

        V5Query query = (V5Query) factory.createNode( V5NodeTypeEnum.QUERY );

        querySet.addChild( query );
        buildV5Query(node, query, environment, maQuery, memberCollection);
        
        // buildV5Query sets this flag to false when no set expression could be built; in that case
        // the query result definition is not added.
        Boolean isValidMemberQuery = (Boolean) memberCollection.getPropertyValue( VALID_MA_QUERY );
        if (null != isValidMemberQuery && !isValidMemberQuery ) {
            return;
        }
        // The result definition refers to the query by QUERY_NAME, so it must stay in step with
        // the name set in buildV5Query.
        V5QueryResultDefinition qrd = buildQRD(factory, memberCollection);

        querySet.addChild(qrd);
    }
    
    /**
     * This method allows measure/generateMember request in a DMR cube to be built separately. The rest of the transformation 
     * code can stay unchanged
     * @param node
     *            the node to transform
     * @param environment
     *            QueryPlanningEnvironment under which transformation happens.
     * @return true if the request was handled here, false otherwise.
     */
    protected boolean applyDMR(IXQEQueryNode node, PlanningEnvironment environment)
    {
    	// The default handles nothing, so the generic V5 conversion always runs.
    	return false;
    }

    /**
     * Check if the given node is suitable for the transformation. It must be a
     * simple node and a it must be a member query.
     * 
     * @param node
     *            the query node to check
     * @return true if the node is the correct node and it is a member query. false
     *         otherwise.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {

    	XQETrace trace = environment.getTrace( );
    	
        MASimpleNode simpleNode = (MASimpleNode) node;
        if (!simpleNode.isMemberQuery())
        {
            traceNodeCondition( false, "The metadata query is not a member query.", trace ); //$NON-NLS-1$
            return false;
        }
        
        MACollection memberCollection = getMemberCollection(node);
        // The flag is absent until buildV5Expression fails; absent counts as valid, and only an
        // explicit false rejects the node.
        Boolean isValidMemberQuery = (Boolean) memberCollection.getPropertyValue( VALID_MA_QUERY );
        if (null != isValidMemberQuery && !isValidMemberQuery) {
            traceNodeCondition( false, "The MA query is not a member Query.", trace);
            return false;
        }
        
        MAMetadataQuery maQuery = getMAMetadataQuery(node);

        if (maQuery == null)
        {
            traceNodeCondition( false, "This is not an MA Query .", trace );
            return false;
        }
        
        if (maQuery.getMunQuery() != null)
        {
            traceNodeCondition( false, "The MA Query is a MUN query.", trace ); //$NON-NLS-1$
            return false;
        }

        if (!maQuery.getGenerateV5())
        {
            traceNodeCondition( false, "GenerateV5 is false", trace );
            return false;
        }
        
        //check if startAtRef is a valid reference. If it is a calculation or query item, then
        //member query is invalid.
        MAMetadataItem mdi = maQuery.getReferencedMetaItem();
        // A query without a referenced metadata item skips these binding checks and is still
        // accepted.
        if (mdi != null )
        {
            if (mdi.getDatasource() == null )
            {
                traceNodeCondition( false, "The metadata item didn't bind to a valid metadata.", trace );
                return false;
            }
            IMetadata metadata = mdi.getMetadata();
            
            if(metadata instanceof ICalculation || metadata instanceof IQueryItem)
            {
                traceNodeCondition( false, "The start_at ref is not valid for a member query", trace );
                return false;
            }
            
            // A dimension is accepted as the start-at reference only when it is the measures
            // dimension.
            if ((metadata instanceof IDimension) && !((IDimension)metadata).isMeasuresDimension())
            {
                traceNodeCondition( false, "Non measure dimension can only have members under hierarchies and levels.", trace );
                return false;
            }

        }
        
        //make sure no V5QuerySet has been generated for the given metadata query node. 
        if (maQuery.getDescendantsOfType( V5NodeTypeEnum.QUERYSET, false ).length != 0)
        {
            traceNodeCondition( false, "The V5QuerySet is already generated.", trace );
            return false;
        }
        
        if(!maQuery.getDescendantsOfCategory(XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE, false).isEmpty()) 
        {
            // the query has generated a query
            traceNodeCondition( false,"The Query has already been generated.", trace);
            return false;
        }
        traceNodeCondition( true, "The MAMetadataQuery is a member query, need to convert to a V5QuerySet.", trace );
        return true;
    }

    protected MAMetadataQuery getMAMetadataQuery(IXQEQueryNode node)
    {
        MASimpleNode simpleNode = (MASimpleNode) node;
        return simpleNode.getMAMetadataQuery();
    }
    
    /**
     * Returns the node itself if it is a member collection, otherwise the member
     * collection of its metadata query.
     * 
     * @param node
     * @return the member collection
     */
    protected MACollection getMemberCollection(IXQEQueryNode node)
    {
        MACollection memberCollection = null;
        // A member collection node is used as it is; any other node is read as a simple node and
        // its query's collection is used.
        if ( node.getType() == MANodeTypeEnum.MA_COLLECTION )
        {
            memberCollection = (MACollection) node;
        }
        else
        {
            memberCollection = getMAMetadataQuery(node).getMemberCollection();
        }
        return memberCollection;
    }
    /**
     * Creates a V5 Query for a given MA Member query.  
     * @param node
     * @param v5Query
     * @param environment
     * @param maQuery
     * @param memberCollection
     */
    protected void buildV5Query(IXQEQueryNode node, V5Query v5Query,
            PlanningEnvironment environment, MAMetadataQuery maQuery, MACollection memberCollection)
    {
        // add missing nodes and values to the new V5Query
        // Set the name of the generated V5Query.
        IXQENodeFactory factory = environment.getNodeFactory();
        // addRootMemberToV5Query and the result definition find this query by QUERY_NAME.
        v5Query.setPropertyValue( "name", QUERY_NAME ); //$NON-NLS-1$
        V5Source v5Source = (V5Source) factory.createNode( V5NodeTypeEnum.SOURCE );

        String modelPath = environment.getMetadataConnection().getModelName();

        v5Source.setModel( modelPath );

        V5Selection selection = (V5Selection) factory.createNode( V5NodeTypeEnum.SELECTION );
        v5Query.addChild( v5Source );
        v5Query.addChild( selection );
        // QUERY_INTENT
        v5Query.setStringPropertyValue( V5Query.QueryHint.QUERY_INTENT.getPropertyName(), "metadata" ); //$NON-NLS-1$
        // add V5DataItem
        addDataItems(node, selection, factory, maQuery, memberCollection);
    }
    /**
     * Wraps the first expression of the query in a union with the start-at member.
     * 
     * @param v5Query
     * @param factory
     * @param maQuery
     */
    protected void addRootMemberToV5Query(V5Query v5Query, IXQENodeFactory factory, MAMetadataQuery maQuery)
    {
        // This expects the first expression to hold a set built by buildV5Expression as child 0;
        // if that expression is empty, getChild(0) has nothing to wrap.
        V5Expression originalExpression = (V5Expression) v5Query.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.EXPRESSION, false);
        V5Expression v5Expression =  (V5Expression)factory.createNode( V5NodeTypeEnum.EXPRESSION );
        v5Expression.setExpression( maQuery.getStartAtRefValue());
        V5SetFunction v5ParentSet = (V5SetFunction) factory.createNode( V5ExpNodeTypeEnum.V5_EXP_SET_FCN );
        v5ParentSet.addChild( v5Expression );
        AbstractV5Set filterSet = (AbstractV5Set)originalExpression.getChild(0);
        V5UnionFunction v5UnionFunction = (V5UnionFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_UNION_FCN);
        // The union takes the old set's place before the set is added back into it, so the
        // start-at member comes first and the original set second.
        originalExpression.exchangeChildNode( filterSet, v5UnionFunction );
        v5UnionFunction.addChild( v5ParentSet );
        v5UnionFunction.addChild( filterSet );
    }
    
    /**
     * @param node
     * @param v5Expression
     * @param factory
     * @param maQuery
     * @param memberCollection
     * @return true if the expression was built, false otherwise.
     */
    protected boolean buildV5Expression(IXQEQueryNode node, V5Expression v5Expression, IXQENodeFactory factory,
            MAMetadataQuery maQuery, MACollection memberCollection)
    {
        String startAtRef = maQuery.getStartAtRefValue();
        if (startAtRef == null )
        {
            return false;
        }
        // A null set marks the whole query invalid: the first child of the collection's group node
        // is detached, and apply then skips the result definition.
        AbstractV5Set v5Set = buildFilterOrOtherSetExpr(node, startAtRef, factory, maQuery );
        if (v5Set == null) {
            IXQEQueryNode groupNode = memberCollection.getChild(0);
            groupNode.detachChild(0);
            memberCollection.setPropertyValue(VALID_MA_QUERY, Boolean.FALSE);
            return false;
        }
        int maxRetrieveRowCount = Integer.MAX_VALUE;
        int minRetrieveRowCount = 0;

        // A ResultCount of 0 or no ResultCount means all rows.
        String value = (String) maQuery.getPropertyValue("ResultStart");
        if (value != null) {
            minRetrieveRowCount = Integer.valueOf(value);
        }
        value = (String) maQuery.getPropertyValue("ResultCount");
        if (value != null && (Integer.valueOf(value)) != 0) {
            maxRetrieveRowCount = Integer.valueOf(value);
        }

        V5LiteralValue rowCount = (V5LiteralValue) factory.createNode( V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE );
        // Head keeps count minus start rows, e.g. ResultStart 10 and ResultCount 50 give 40. With
        // the default MAX_VALUE, any start above 0 only shortens the count.
        Value retrieveValue = DataValueFactory.createIntegerValue(maxRetrieveRowCount - minRetrieveRowCount);
        rowCount.setDataType( retrieveValue.getDataType() );
        rowCount.setValue( retrieveValue.toString() );
        V5HeadFunction headFunction = (V5HeadFunction) factory.createNode( V5ExpNodeTypeEnum.V5_EXP_HEAD_FCN );
        headFunction.addChild( v5Set );
        headFunction.addChild( rowCount );
        v5Expression.addChild( headFunction );
        return true;
    }

    /**
     * Generate the qrd document for the member collection.
     * 
     * @param factory
     * @param memberCollection
     * @return a QRD document referencing the generated query.
     */
    protected V5QueryResultDefinition buildQRD(IXQENodeFactory factory, MACollection memberCollection)
    {
        V5QueryResultDefinition qrd = (V5QueryResultDefinition) factory.createNode( V5NodeTypeEnum.QUERYRESULTDEFINITION );
        // create the edge for the group.
        IXQEQueryNode edge = factory.createNode( V5NodeTypeEnum.EDGE );
        qrd.addChild( edge );

        // add an edge group
        V5EdgeGroup edgeGroup = (V5EdgeGroup) factory.createNode( V5NodeTypeEnum.EDGEGROUP );
        buildEdgeGroup(edgeGroup, factory, memberCollection);
        edge.addChild( edgeGroup );

        edge.setPropertyValue( "name", QRD_EDGE_NAME ); //$NON-NLS-1$
        qrd.setPropertyValue( "name", QRD_NAME ); //$NON-NLS-1$
        qrd.setRefQueryProperty( QUERY_NAME );
        return qrd;
    }
    
    /**
	 * Set the properties of an edge's value set based on a set of Member set
	 * properties.
	 * 
	 * @param valueSet
	 * @param memberCollection
	 * @param factory
	 * 
	 */
	public static void setV5QRDValueSetProperties(IXQEQueryNode valueSet, MACollection memberCollection, IXQENodeFactory factory) {
		V5PropertyExpression propExpr = null;
		V5RoleValueFunction roleValueFn = null;
		V5LiteralValue strVal = null;

		Set<String> collectionProperties = memberCollection.getRequiredProperties();
		for (String key : collectionProperties) {
			// Each required property key gets a "_" prefix before role lookup; a property
			// expression is added only for the listed roles, and all others are skipped.
			RoleTypeEnum rollType = RoleTypeEnum.fromV5("_" + key); //$NON-NLS-1$
			switch (rollType) {
			case MEMBER_UNIQUE_NAME:
			case LEVEL_UNIQUE_NAME:
			case PARENT_UNIQUE_NAME:
			case HIERARCHY_UNIQUE_NAME:
			case DIMENSION_UNIQUE_NAME:
			case MEMBER_CAPTION:
			case LEVEL_NUMBER:
			case BUSINESS_KEY:
				// A new property expression wraps a role-value function around a string literal
				// holding the role keyword.
				propExpr = (V5PropertyExpression) factory.createNode(V5NodeTypeEnum.PROPERTYEXPRESSION);
				roleValueFn = (V5RoleValueFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN);
				strVal = (V5LiteralValue) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
				strVal.setDataType(StringType.DEFAULTSTRINGTYPE);
				strVal.setValue(rollType.toV5Keyword());
				roleValueFn.addChild(strVal);
				propExpr.addChild(roleValueFn);
				valueSet.addChild(propExpr);
			}
		}
	}
    
    /**
     * @param node
     * @param startAtRef
     * @param factory
     * @param maQuery 
     */
    protected abstract AbstractV5Set buildFilterOrOtherSetExpr(IXQEQueryNode node, String startAtRef, IXQENodeFactory factory, MAMetadataQuery maQuery);
    
    protected V5MembersFunction buildV5MemberFunction(String startAtRef, boolean isHierarchy, IXQENodeFactory factory)
    {
        V5MembersFunction v5Members = (V5MembersFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN);                
        
        V5MultiPartIdentifier startAtReference = (V5MultiPartIdentifier) factory.createNode( V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER );
        startAtReference.setIdentifier(startAtRef);
        
        // For a hierarchy the members are taken from levels(ref, 0); for any other reference,
        // members are taken from the reference itself.
        if (isHierarchy)
        {
            V5LevelsFunction v5Levels = (V5LevelsFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LEVELS_FCN);
            v5Levels.addChild(startAtReference);
            
            V5LiteralValue level = (V5LiteralValue) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
            Value retrieveValue = DataValueFactory.createIntegerValue(LEVEL_INDEX);
            level.setDataType(retrieveValue.getDataType());
            level.setValue(retrieveValue.toString()); 
            v5Levels.addChild(level);
            
            v5Members.addChild(v5Levels);
        }
        else
        {
            v5Members.addChild(startAtReference);
        }
        return v5Members;
    }
    /**
     * @param node
     * @param selection
     * @param factory
     * @param maQuery
     * @param memberCollection
     */
    protected void addDataItems(IXQEQueryNode node, V5Selection selection, IXQENodeFactory factory, MAMetadataQuery maQuery, 
            MACollection memberCollection)
    {
        // Both the data item and the value set in buildEdgeGroup are named "member"; the value set
        // ties to the data item through that name.
        V5DataItem v5DataItem = (V5DataItem) factory.createNode( V5NodeTypeEnum.DATAITEM );
        v5DataItem.setAggregateProperty( V5DATAITEM_AGGR_ROLLUP_AGGR );
        v5DataItem.setNameProperty( "member" ); //$NON-NLS-1$
        v5DataItem.setRollupAggregateProperty(V5DATAITEM_AGGR_ROLLUP_AGGR);
        V5Expression v5Expression = (V5Expression) factory.createNode( V5NodeTypeEnum.EXPRESSION );
        v5DataItem.addChild( v5Expression );
        selection.addChild( v5DataItem );
        // The return value is not checked; when it is false the expression stays without children.
        buildV5Expression( node, v5Expression, factory, maQuery, memberCollection );
    }
    protected  void buildEdgeGroup(V5EdgeGroup edgeGroup, IXQENodeFactory factory, MACollection memberCollection)
    {
        // ValueSet
        V5ValueSet valueSet = (V5ValueSet) factory.createNode( V5NodeTypeEnum.VALUESET );
        edgeGroup.addChild( valueSet );
        // This must match the data item name "member" set in addDataItems.
        valueSet.setNameProperty( "member" ); //$NON-NLS-1$
        valueSet.setRefDataItemProperty( "member" ); //$NON-NLS-1$
        setV5QRDValueSetProperties(valueSet, memberCollection, factory);
    }
}
