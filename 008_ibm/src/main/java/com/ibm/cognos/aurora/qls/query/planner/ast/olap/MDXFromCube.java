package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapModel;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Node for representating the from cube in the MDX query 
 *
 */
public class MDXFromCube extends OLAPQueryNode 
{
	
	/**
	 * property storing the olap model being queried
	 */
    public static final String PROP_OLAP_MODEL = "olapModel";

    /**
     * property for the catalog name part of the cube name
     */
    public static final String PROP_CATALOG_NAME = "catalogName";

    /**
     *  property for the cube name
     */
    public static final String PROP_CUBE_NAME = "cubeName";

    
    /**
     * gets the olap model being queried
     * 
     * @return the OLAP model
     */
    public IOlapModel getOlapModel()
    {
        // This returns null when no model has been set.
        return (IOlapModel) getPropertyValue( PROP_OLAP_MODEL );
    }
    
    /**
     * @param model the model to set the olap model as
     */
    public void setOlapModel(IOlapModel model)
    {
        setPropertyValue( PROP_OLAP_MODEL, model );
    }

    /**
     * gets the node type of this operator (from cube)
     * 
     * @return 2001
     */
    @Override
    public int getType()
    {
        return QueryNodeTypeEnum.MDX_FROM_CUBE;
    }

    /**
     * checks if this node is of the appropriate category
     * {@link IXQEQueryNode}
     * 
     * @return true for category 2001 (MDX input base)
     */
    @Override
    public boolean isOfCategory(int category)
    {
        // Category 2001 is claimed here in addition to the categories the superclass reports.
        if (category == QueryNodeTypeEnum.MDX_FROM_CUBE)
        {
            return true;
        }
        return super.isOfCategory(category);
    }

   
    /**
     * isSameExpression
     * Compares the cube names in here to see if they are the same.
     * 
     * @param node
     *            - the second query node to compare, (first is this node)
     * @return true if the cube names are the same (accounting for null
     *         values)
     */
    @Override
    public boolean isSameExpression(IXQEQueryNode node)
    {
        boolean status = false;
        // The matching type guards the cast below, since only MDXFromCube is expected to return
        // this type.
        if (getType() == node.getType())
        {
            String thisCubeName = getCubeName();
            String otherCubeName = ((MDXFromCube)node).getCubeName();
            // Two null cube names count as the same expression, and a null name never matches a
            // non-null one.
            if(null != thisCubeName)
            {
                return thisCubeName.equals(otherCubeName);
            }
            status = (null == otherCubeName);
        }
        return status;
    }
    
    /**
     * isValidPlannedQuery
     * If it has a cube name, has no child and its parent is an input query
     * we will mark it as valid
     * 
     */
	@Override
	public int isValidPlannedQuery()
	{
        // Returning the node id marks the node as invalid; -1 marks it as valid.
        int status = getId();

        // A valid node has a cube name, no children and a parent of type 2000.
        if(getCubeName() != null && getNumberChildren() == 0)
        {
        	IXQEQueryNode parent = getParent();
        	// 2000: MDX input query
        	if(parent != null && parent.getType() == QueryNodeTypeEnum.MDX_QUERY)
        	{
        		status = -1;        		
        	}
        }

        return status;
	}
    /**
     * getRequiredCategoriesForChildAtIndex
     * MDX From Cube node can not have any child.
     * 
     * @see com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode#getRequiredCategoriesForChildAtIndex(int)
     */
    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        // Every index returns an empty category list, so no child is accepted.
        return new int[0];
    }
    
    /**
     * @see com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode#getMinimumNumberChildren()
     */
    public int getMinimumNumberChildren()
    {
        return 0;
    }
	
    /**
     * getDataSource
     * 
     * @see com.ibm.cognos.aurora.api.model.IDataSourceRef#getDataSource()
     */
    public IDataSource getDataSource()
    {
        // This throws NullPointerException if no OLAP model has been set.
        return getOlapModel().getDataSource();
    }

    /**
     * setCubeName
     * This method sets the cube name.
     * 
     * @param cubeName
     */
    public void setCubeName( String cubeName )
    {
        setPropertyValue( PROP_CUBE_NAME, cubeName );
    }
    
    /**
     * getCubeName
     * This method gets the cube name.
     * 
     * @return the cube name
     */
    public String getCubeName()
    {
        return (String) getPropertyValue( PROP_CUBE_NAME );
    }
    
    public void setCatalogName( String catalogName )
    {
        setPropertyValue( PROP_CATALOG_NAME, catalogName );
    }
    
    public String getCatalogName()
    {
        return (String) getPropertyValue( PROP_CATALOG_NAME );
    }
    

    /**
     * dumpFormattedXMLQuery
     * 
     * @param trace
     * 
     * @see com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode#dumpFormattedXMLQuery(com.ibm.cognos.aurora.core.expert.trace.XQETrace)
     */
    public void dumpFormattedXMLQuery( XQETrace trace )
    {
        // The catalog element is optional and, when present, is written before the cube element.
        String catalogName = getCatalogName();
        if ( null != catalogName )
        {
            trace.beginElement( "ci", -1);
            trace.attribute( "type", "qs:catalog" );
            trace.data( catalogName );
            trace.endElement();
        }
        
        String cubeName = getCubeName();
        // A missing cube name is an internal error, because the cube element is mandatory.
        if ( null == cubeName)
        {
            throwInternalError( "Cube name was missing." );
        }
        trace.beginElement( "ci", -1);
        trace.attribute( "type", "qs:cube" );
        trace.data( cubeName );
        trace.endElement();

    }
    
    /**
     * writeFormattedText
     * 
     * @param buffer
     * 
     * @see com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode#writeFormattedText(java.lang.StringBuilder)
     */
    public void writeFormattedText( StringBuilder buffer )
    {
        // A null cube name throws NullPointerException here; unlike the XML dump, this method
        // makes no explicit check.
        String cubeName = getCubeName();
        boolean appendBrackets = false;
        // Only the leading character is checked, so "Sales" becomes [Sales] while "[Sales]" is
        // written unchanged.
        if (!cubeName.startsWith( "[" ) )
        {
            appendBrackets = true;
        }
        // FROM starts on a new line and is followed by a trailing space, so later text can be
        // appended directly.
        buffer.append( "\n" );
        buffer.append( "FROM" ).append( " " ); //$NON-NLS-2$ //$NON-NLS-1$
        if ( appendBrackets )
        {
            buffer.append( "[" );
        }
        buffer.append( cubeName);
        if ( appendBrackets )
        {
            buffer.append( "]" );
        }
        buffer.append( " " ); //$NON-NLS-1$
        
    }


}
