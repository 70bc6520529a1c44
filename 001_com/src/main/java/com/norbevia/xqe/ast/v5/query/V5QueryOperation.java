package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This class implements the <queryOperation> element, a type of query.
 *
 */
public class V5QueryOperation extends V5QueryNode
{
    //V5 AST Property names 
    public static final String NODE_TYPE_NAME = "V5QueryOperation";
    public static final String V5_NODE_NAME = "queryOperation";
    public static final String PROP_STRING_NAME = "name";
	public static final String PROP_STRING_SET_OPERATION = "setOperation";
	public static final String PROP_STRING_DUPLICATES = "duplicates";
    /**
     * projectionList is accepted both as an attribute and as a child element; the attribute form
     * is stored only as a string property.
     */
    private static final String PROJECTION_LIST = "projectionList";
    private static final String QUERY_REFS = "queryRefs";
	public static final String PROP_STRING_MEMBER_COERCED = "member_coerced";
	
	//propertyValues for PROP_STRING_DUPLICATES
	private static final String PROP_VALUE_DUPLICATES_REMOVE = "remove"; 
    private static final String PROP_VALUE_DUPLICATES_PRESERVE = "preserve"; 
    
    /**
     * @see com.norbevia.xqe.ast.IXQENode#getType()
     */
    public int getType()
    {
	    // Type code for query operations; referenced queries are located elsewhere through the
	    // queryRef code 101023.
	    return V5NodeTypeEnum.QUERYOPERATION;
    }

    /**
	 * @see com.norbevia.xqe.ast.IXQENode#getNodeTypeName()
	 */
    @Override
    public String getNodeTypeName() 
    {
        return NODE_TYPE_NAME;
    }

	/**
	 * Process the input V5 format specification reader node for this node, extracting and saving
	 * any specified properties, and converting and adding any child nodes to the AST.
	 * 
	 * @param env PlanningEnvironment for the XQE environment.
	 * @param inputNode the specification node for this type of node to be processed
	 * 
     * @exception V5InvalidAttributeException if an unsupported attribute occurs in the inputNode element.
     * @exception V5InvalidElementException if an unsupported child element occurs in the inputNode element.
	 */
    @Override
    @SuppressWarnings("unchecked")
    public void capture(PlanningEnvironment env, Element inputNode) 
	throws V5InvalidAttributeException, V5InvalidElementException
	{
        XQENodeFactory factory = env.getNodeFactory();
        
        // extract the properties
        int size = inputNode.attributeCount();
        for (int i=0; i<size; i++)
        {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
           
            // Any attribute outside these four names rejects the whole element, including
            // member_coerced, which has a name constant but is never accepted here.
            if ( attname.equals(PROP_STRING_NAME) ||
                 attname.equals(PROP_STRING_SET_OPERATION) ||
                 attname.equals(PROP_STRING_DUPLICATES) ||
                 attname.equals(PROJECTION_LIST)) 
            {
                setStringPropertyValue(attname, att.getValue());
            }
            else
            {
                throw new V5InvalidAttributeException(
                    XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }

        // convert the child nodes
        List<Element> children = inputNode.elements();
        size = children.size();
        for (int i=0; i<size; i++)
        {
            Element child = children.get(i);
            String childname = child.getName();  
            // the children of queryRefs are added directly to this node
            if ( childname.equals(QUERY_REFS)) 
            {
            	// The queryRefs wrapper gets no node of its own; its children are attached
            	// directly to this operation, so getReferencedV5Queries can find them as direct
            	// children.
            	List<Element> childsChildren = child.elements();
                int csize = childsChildren.size();
                
                for (int j=0; j<csize; j++){
	                Element childsChild = childsChildren.get(j);
	                String childsChildname = childsChild.getName();
	                
	                V5QueryNode node = factory.createV5Node(childsChildname);
	                // Elements the factory does not recognize are skipped silently here, unlike
	                // unknown direct children, which throw.
	                if (node!=null){
	                      // The child is attached before capture so it already has its parent
	                      // while its own capture runs.
	                      addChild(node);
	                      node.capture(env, childsChild);
	                }
                }
            	
            } else if ( childname.equals(PROJECTION_LIST) ){
            	V5QueryNode node = factory.createV5Node(childname);
            	if (node!=null)
            	{
            		addChild(node);
            		node.capture(env, child);
            	}
            }
            
            else 
            {
                throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, 
                                                    childname, inputNode.getName());
            }
        }
	}

	/**
	 * Find all the V5Query nodes used by this V5QueryOperation.
	 * <p>
	 * @param environment the <code>PlanningEnvironment</code> for the current query
	 * <br>&nbsp;<br>
	 * @return a V5Query[] list of the queries in the root query set referenced by the
	 * 			V5QueryOperation.
	 */
	public V5Query[] getReferencedV5Queries(PlanningEnvironment environment)
	{
		// Children come back in document order, so the result array keeps the order the queries
		// were written in.
		IXQEQueryNode[] qRefs = getChildrenOfTypeOrdered(V5NodeTypeEnum.QUERYREF);
		V5Query[] refQueries = new V5Query[qRefs.length];
		V5QuerySet rootQuerySet = null;
		
		for (int i=0; i<refQueries.length; i++)
		{
			V5QueryRef queryRef = (V5QueryRef) qRefs[i];
			
			// The root query set is resolved once, from the first reference, and reused for all
			// the others.
			if (i == 0)		
				rootQuerySet = V5QuerySet.getRootQuerySet(environment, queryRef);
			
			// If no root set is found, every slot stays null; the array length always equals the
			// number of references.
			if (rootQuerySet != null)
                refQueries[i] = rootQuerySet.getV5Query(queryRef.getRefQuery());
		}
		
		return refQueries;
	}
	
    /**
     * Return a string name for the operation. 
     * @return a String containing the name.
     */
    public String getName()
    {
        return (String)getPropertyValue(PROP_STRING_NAME);
    }
    
    /**
     * Returns an SQLSetOperator.SubType value for the V5 schema setOperation attribute.
     */
    public SQLSetOperator.SubType getSQLSubType()
    {
    	String setOperation = (String)getPropertyValue(PROP_STRING_SET_OPERATION);
		// An absent attribute and "UNION" both give UNION; matching is case-sensitive, so "union"
		// falls through to the error.
		if (null != setOperation && !setOperation.equals("UNION"))
		{
			if (setOperation.equals("INTERSECT"))
			{
				return SQLSetOperator.SubType.INTERSECT;
			}
			else if (setOperation.equals("EXCEPT"))
			{				
				return SQLSetOperator.SubType.EXCEPT;
			}
			else
			{  
                 throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                         "Unknown setOperation attribute value: "+setOperation);			
			}
						
		}
		else 
		  return SQLSetOperator.SubType.UNION;
    }
	
    /**
     * Get the duplicate handling flag of this query operation.
     */
    public boolean isDuplicatesPreserve()
    {
        String duplicates = (String)getPropertyValue(PROP_STRING_DUPLICATES);
        // Any value other than exactly "preserve", including null, means duplicates are removed.
        if (duplicates != null && duplicates.equals(PROP_VALUE_DUPLICATES_PRESERVE))
        {
        	return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Set the duplicate handling flag of this query operation.
     * @param preserveDuplicates the value to set.
     */
    public void setDuplicatesPreserve(boolean preserveDuplicates)
    {
        if (preserveDuplicates)
        {
            setPropertyValue(PROP_STRING_DUPLICATES, PROP_VALUE_DUPLICATES_PRESERVE);
        }
        else
        {
            setPropertyValue(PROP_STRING_DUPLICATES, PROP_VALUE_DUPLICATES_REMOVE);
        }
    }
}   //V5QueryOperation
