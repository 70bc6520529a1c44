package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5QuerySubject extends V5QueryNode
{
    /**
     * The internal node type name of this AST node (rather than the V5 schema element name).
     */
    public static final String NODE_TYPE_NAME = "V5QuerySubject";
    
    /**
     * The name used in the V5 model schema for the original element for this node.
     */
    public static final String V5_NODE_NAME = "querySubject";
    private static final String PROP_STRING_NAME = "name";
    private static final String PROP_STRING_TYPE = "type";
    private static final String DEFINITION = "definition";
    public static final String PROP_STRING_MODEL = "model";
    private static final String PROP_OBJECT_QUERYITEMS = "queryItems";
    private static final String PROP_OBJECT_STOREDPROCEDURE = "storedProcedure";

    public int getType()
    {
	    return V5NodeTypeEnum.QUERYSUBJECT;
    }

    @Override
    public String getNodeTypeName() 
    {
        return NODE_TYPE_NAME;
    }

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
            // Only "type" is an attribute here; the name comes from a child element instead.
            if (attname.equals(PROP_STRING_TYPE))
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
            // The name is read from the child element's text, so an empty element gives an empty
            // name rather than null.
            if (childname.equals(PROP_STRING_NAME))
            {
                String name = child.getText();
                setStringPropertyValue(childname, name);
            }
            else if (childname.equals(DEFINITION)){
            	
            	// The definition wrapper gets no node of its own; its contents become direct
            	// children of this subject, and unknown element names are skipped.
            	List<Element> childsChildren = child.elements();
                int csize = childsChildren.size();
                
                for (int j=0; j<csize; j++)
                {
	                Element childsChild = childsChildren.get(j);
	                String childsChildname = childsChild.getName();
	                
	                V5QueryNode node = factory.createV5Node(childsChildname);
	                if (node!=null)
	                {
	                    addChild(node);
	                    node.capture(env, childsChild);
	                }
                } 
            }
            else 
            {
                throw new V5InvalidElementException(
                    XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }
        }
	}
    
    /**
     * Obtains the value for querySubject's name property.
     *
     * @return the name; Null, if the property is not set.
     */
    public String getName()
    {
        return (String)getPropertyValue(PROP_STRING_NAME);
    }

    /**
     * Obtains the value for querySubject's model property.
     *
     * @return the model; Null, if the property is not set.
     */
    public String getModel()
    {
        return (String)getPropertyValue(PROP_STRING_MODEL);
    }


	/**
	 * Set the model property.
	 *
	 * @param model A String representing the model name
	 */
	public void setModel(String model)
	{
	    setPropertyValue(PROP_STRING_MODEL, model);
	}
	
	/**
	 * Set the final SQL query item list contained within this query.
	 */
	public void setQueryItemList(SQLQueryItemList queryItemList)
	{
	    setPropertyValue(PROP_OBJECT_QUERYITEMS, queryItemList);
	}
	
	/**
	 * Get the final SQL query item list contained within this query.
	 */
	public SQLQueryItemList getQueryItemList()
	{
	    return (SQLQueryItemList) getPropertyValue(PROP_OBJECT_QUERYITEMS);
	}

	/**
	 * Set the query subject is a stored procedure.
	 */
	public void setStoredProcedure(String isStoredProcedure)
	{
	    // The flag is kept as a string; only exactly "true" counts as a stored procedure.
	    setPropertyValue(PROP_OBJECT_STOREDPROCEDURE, isStoredProcedure);
	}
	
	/**
	 * Get the flag of stored procedure in this query subject. 
	 */
	public boolean isStoredProcedure()
	{
	    String storedProcedure = (String)getPropertyValue(PROP_OBJECT_STOREDPROCEDURE);
	    if (storedProcedure!= null && "true".equals(storedProcedure))
	    {
	    	return true;
	    }
	    else
	    {
	        return false;
	    }
	}

	
	
	/**
	 * Executes the first child node and builds the query item list from the
	 * columns of its result set.
	 *
	 * @param context data context
	 */
	public void execute(XDataContext context)
	{
		// Assumes the first child is an executable XNode that returns a tabular result; with no
		// children or another type this fails.
		IXQEQueryNode child = getChild(0);
		
		ITabularResultSet result = (ITabularResultSet)((XNode)child).execute(context);
		IRowsetInfo iRowsetInfo = result.getTabularRowsetInfo();
		IColumnInfo[] iColumnInfo = iRowsetInfo.getColumnInfos();
		SQLQueryItemList queryItemList = new SQLQueryItemList();
		for (int i = 0; i < iColumnInfo.length; i++)
		{
			SQLQueryItem queryItem = new SQLQueryItem();
			// Only column names are copied; the query items carry no data type from the result
			// set.
			queryItem.setName(iColumnInfo[i].getName());
			queryItemList.add(queryItem);
		}
		// The item list is stored before the result set is released, but the release is skipped if
		// anything above throws.
		setQueryItemList(queryItemList);
		result.release();
	}
}
