/*
 * Replaces a bound model identifier that names a custom member property with a roleValue call
 * taking the property name as a literal and a members set built from the property's metadata. The
 * rewrite runs in pass 9, only in the initial iteration, and only after passesQueryCondition
 * approves the identifier. That check requires the identifier to sit directly in a data item
 * expression and to be a member property. The query must be a list grouped on that one data item
 * and sorted only by it. The query must also pass the query and subquery check of
 * DecomposeScalarFunction.
 */
package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MembersFunction;
import com.norbevia.xqe.ast.v5Exp.V5RoleValueFunction;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Converts custom member property to roleValue function
 * 
 *
 */
public class ConvertCustomPropertyToRoleValue extends Transformation
{
    /**
     * Shared by both failing branches of passesQueryCondition, so the trace reads the same
     * whichever check rejects the identifier.
     */
    private final static String IS_NOT_APPLICABLE =
            "Convert custom member property to roleValue function is not applicable.";

	/**
	 * Constructor for convert custom member property to roleValue function trasformation
	 */
	public ConvertCustomPropertyToRoleValue()
	{
		mName = "Convert custom member property to roleValue function."; //$NON-NLS-1$
		mPassNumbers = new int[]{9};
		mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER};
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
		V5BoundModelIdentifier pIdentifier = (V5BoundModelIdentifier)node;
		IMetadata metadata = pIdentifier.getMetadata();
		
		//transform custom property to roleValue function
		V5RoleValueFunction roleValue = (V5RoleValueFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN);
		V5LiteralValue propertyName = (V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
		String pName = metadata.getName();
		// The varchar length is taken from the name itself, so a property named "Color" gets a
		// varchar of length 5.
		propertyName.setDataType(DataTypeFactory.getVarcharType(pName.length()));
		propertyName.setValue(pName);
		roleValue.addChild(propertyName);
						
		V5MembersFunction members = (V5MembersFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN);

		//create hierarchy/level reference eg, [Dimension].[Hierarchy] for parent-child, [Dimension].[Hierarchy].[Level] for regular hierarchy
		IHierarchy hierarchy = MetadataUtil.getHierarchy(metadata);
		// A fresh identifier is built for the members argument rather than reusing pIdentifier,
		// which is about to leave the tree.
		V5BoundModelIdentifier mIdentifier = (V5BoundModelIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
		// Parent-child hierarchies are referenced as a whole hierarchy; any other hierarchy is
		// narrowed to the level that owns the property.
		if(hierarchy.isParentChild())
		{
			//-> roleValue('prop', members(dim.hier))
			mIdentifier.setMetadata(hierarchy);
			mIdentifier.setIdentifier(hierarchy.getUniqueName());
		}
		else
		{
			//-> roleValue('prop', members(dim.hier.level))
			ILevel level = MetadataUtil.getLevel(metadata);
			mIdentifier.setMetadata(level);
			mIdentifier.setIdentifier(level.getUniqueName());
		}
		members.addChild(mIdentifier);
		roleValue.addChild(members);
		// The roleValue node takes the identifier's exact position in its parent. Metadata is read
		// from pIdentifier before this point, so the later steps never depend on its old parent
		// link.
		pIdentifier.getParent().exchangeChildNode(pIdentifier, roleValue);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#passesQueryCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public boolean passesQueryCondition(final IXQEQueryNode node, final PlanningEnvironment environment)
	{
        XQETrace trace = environment.getTrace();
        V5BoundModelIdentifier identifier = (V5BoundModelIdentifier)node;
        V5Query query = (V5Query)identifier.getAncestorOfType(V5NodeTypeEnum.QUERY);

        // The structural list and sort check runs first; the DecomposeScalarFunction check is
        // reached only when it succeeds.
        boolean status = isListOfSingleSortedMemberProperty(identifier, query);
        if (!status)
        {
            traceQueryCondition(false, IS_NOT_APPLICABLE, trace);
            return status;
        }

        status = DecomposeScalarFunction.passesQueryAndSubqueryCondition(query);
        if (status)
        {
            traceQueryCondition(true, "Convert custom member property to roleValue function "+
                    "is applicable.", trace);
        }
        else
        {
            traceQueryCondition(false, IS_NOT_APPLICABLE, trace);
        }
        
        return status;
	}
	


	/**
	 * Checks if the custom member property used in query is used in list sorted by property
	 * @param identifier the model identifier of the property
	 * @param query the query containing the identifier
	 * @return true if the property is the single sorted item of a list
	 */
    public static boolean isListOfSingleSortedMemberProperty(
            V5BoundModelIdentifier identifier, V5Query query)
	{
        //OK for list properties if property is used in DataItem and list is sorted by the property only 
		if (identifier.getParent().getType() == V5NodeTypeEnum.EXPRESSION &&
                isMemberProperty(identifier))
		{
			// Names the data item that holds the property, used below to match the group body
			// reference and the sort item.
			V5DataItem v5DataItem = 
                (V5DataItem)identifier.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
            // Result definitions are taken from the siblings of the query, so only those under the
            // same parent are examined.
            IXQEQueryNode[] qrds = query.getParent().getChildrenOfType(
                    V5NodeTypeEnum.QUERYRESULTDEFINITION);
            boolean foundQRD = false;
            for(IXQEQueryNode qrd: qrds)
            {
                // Get the extended qrd for the current query
            	if (((V5QueryResultDefinition)qrd).getV5Query().equals(query))
				{
            		foundQRD = true;
                    if (!((V5QueryResultDefinition)qrd).isList())
                    {
                        return false;
                    }
                    boolean found = false;
                    // Get GroupBody node
                    IXQEQueryNode[] groupBodies = qrd.getDescendantsOfType(
                            V5NodeTypeEnum.GROUPBODY, false);
                    
                    IXQEQueryNode[] valueSets = qrd.getDescendantsOfType(
                            V5NodeTypeEnum.VALUESET, false);
                    // Anything other than exactly one group body and one value set, for example a
                    // grouped report with nested groups, is rejected.
                    if(groupBodies.length != 1 || groupBodies[0] == null ||
                            valueSets.length != 1 || valueSets[0] == null )
                    {
                        return false;
                    }
                    //Exactly one data item reference is expected in the group body
                    IXQEQueryNode[] dataItemRefs = groupBodies[0].getDescendantsOfType(
                            V5NodeTypeEnum.DATAITEMREF, false);
                    if(dataItemRefs.length != 1 || dataItemRefs[0] == null)
                    {
                        return false;
                    }
                    // The group body must group on the property's own data item, compared by the
                    // data item name.
                    if (((V5DataItemRef)dataItemRefs[0]).getDataItemRefProperty().equals(
                            v5DataItem.getNameProperty()))
					{
						found = true;
					}
					if (found)
					{
						found = false;
						//check if datatitem name is same as sort property
						V5ValueSet valueSet = (V5ValueSet)groupBodies[0].getParent();
						String asc = "ascending"; //$NON-NLS-1$
						String desc = "descending"; //$NON-NLS-1$
						String sort = "sort"; //$NON-NLS-1$
						// With two children, the value set holds the group body and a sort item,
						// which must be the only sort item and must point at this data item. With
						// one child there is no sort item, so the data item's own sort property
						// must be ascending or descending.
						if(valueSet.getNumberChildren() == 2)
						{
							IXQEQueryNode[] v5SortItems = valueSet.getChildrenOfType(V5NodeTypeEnum.SORTITEM);
							if(v5SortItems.length == 1 && v5SortItems[0] != null &&
	                                ((V5SortItem)v5SortItems[0]).getRefDataItem().equals(
	                                    v5DataItem.getNameProperty()))
							{
								found = true;
							}
						}
						else if (valueSet.getNumberChildren() == 1)
						{
							if (v5DataItem.getPropertyValue(sort) != null &&
									(v5DataItem.getPropertyValue(sort).equals(asc)
											|| v5DataItem.getPropertyValue(sort).equals(desc)))
							{
								found = true;
							}
						}
					}
					if (!found)
					{
						return false;
					}
				}
            }
            // A query with no result definition at all is not treated as a list and is rejected.
            if(!foundQRD)
            {
            	return false;
            }
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if given V5ModelItemIdentifier is represent member property
	 * @param identifier the identifier
	 * @return true if given V5ModelItemIdentifier is represent member property
	 */
	public static boolean isMemberProperty(V5BoundModelIdentifier identifier)
	{
	    // Only query items qualify; members, levels and other metadata types fall through to
	    // false.
	    MetadataType mType = identifier.getMetadata().getObjectType();
	    if(mType == MetadataType.QUERY_ITEM)
	    {
	    	IQueryItem queryItem = (IQueryItem)identifier.getMetadata();
	    	// Without a hierarchy, the dimension and cube cannot be reached, and the item cannot
	    	// be a member property.
	    	if(queryItem.getHierarchy() == null)
	    	{
	    		return false;
	    	}
	    	ICube cube = queryItem.getHierarchy().getDimension().getCube();
	    	//getType may fail for some cubes
	    	try
	    	{
	    		// The result is discarded; the call only probes whether the cube can report its
	    		// type.
	    		cube.getType();
	    	}
	    	catch(Throwable e)
	    	{
	    		// Catching Throwable means any failure inside getType, including an Error, makes
	    		// the identifier count as not a member property instead of ending planning.
	    		return false;
	    	}
	    	if (queryItem.isProperty())
	    	{
	    		return true;
	    	}		        
	    }
		return false;
	}	
}
