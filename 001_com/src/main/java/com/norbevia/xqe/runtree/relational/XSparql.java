/*
 * Runs a SPARQL query text against one data source through a relational data provider and returns
 * its rows. capture resolves the data source by model name from the input element, takes the query
 * text from its first child element, and may take a node id. executeImpl picks the provider
 * registered for the data source type, builds SQLQueryArguments from the data source and raw text,
 * and queries in a pushed sub data context. The tabular result is wrapped with the vectorization
 * context. The persist and restore methods save and reload the cacheable flag, the data source and
 * both text forms.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.relational.IRelationalDataProvider;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.IXDataSource;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.OLAPXNodeRuntimeException;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * XSparql class contains the run time Sparql node.
 */

public class XSparql extends XNode implements IXDataSource
{


	private static final long serialVersionUID = 1L;

	/**
	 * Used as the input attribute in capture, the trace attribute, and the persisted element
	 * property name for the data source.
	 */
	private final static String ATTRIBUTE_DATASOURCE = "dataSource";

	private final static String ATTRIBUTE_DBTYPE = "dbType";
	
    private final static String ATTRIBUTE_IS_CACHEABLE = "isCacheable";
	
	private final static String ELEMENT_SPARQLTEXT = "SparqlText";

    private final static String ELEMENT_FORMATTED_SPARQLTEXT = "formattedSparqlText";

	
    /**
     * executeImpl and dumpExtraInfo dereference it, so it must be set before either runs.
     */
    private IDataSource dataSource;
	/**
	 * Returned by getQueryText. capture does not set it; it comes only from setFormattedSparqlText
	 * or restore.
	 */
	private String formattedSparqlText;
	/**
	 * The text actually sent to the provider and written to the trace.
	 */
	private String sparqlText;
    /**
     * Only stored, returned and persisted here.
     */
    private boolean isCacheable;
    
	/**
	* Execute implementation of XNode.
	* Gets the IRelationalDataProvider for the data source type from the ProviderManager,
	* builds SQLQueryArguments from the data source and the Sparql text, and runs the query
	* with that provider in a sub data context.
	* @param context the XDataContext
	* @return a result set object
	*/
	protected IValue executeImpl( XDataContext context) throws XQERuntimeException
	{
        //The sparqlQuery property is the query to run
        String sparqlQuery = getSparqlText(); 
        IExecutionEnvironment execEnv = context.getEnvironment();
        // The arguments carry the raw sparqlText, not the formatted text.
        SQLQueryArguments arguments = new SQLQueryArguments(dataSource,
                                                        sparqlQuery,
                                                        execEnv);
        // Pass argument properties to the provider
        
        IRelationalDataProvider provider = ProviderManager.getInstance().getRelationalProvider( dataSource.getType());
        // With no provider for the data source type, execution fails with that type in the
        // message.
        if ( provider == null)
    		throw new OLAPXNodeRuntimeException( XQEMessageKeys.EXE_DataProviderNotFound, dataSource.getType());
        
        ITabularResultSet result = null;
        
        // The sub context is tagged with this node's id and popped in finally, so it is removed
        // even when the query fails.
        XDataContext subContext = execEnv.pushDataContext();
        subContext.setNodeId( getId());
        try
        {
           result = provider.query(subContext, arguments);
        }
        catch(XQEException e){
        	// The provider's checked XQEException is rethrown wrapped in XQERuntimeException.
        	throw new XQERuntimeException( e);
        }
        finally
        {
        	execEnv.popDataContext( subContext);
        } 
        // The result is wrapped with the same vectorization context returned by
        // getVectorizationContext.
        return new TabularHybridResultSet(context,vContext, result, getId());
	}
	
	public int getType()
	{
		return XNodeTypeEnum.XSPARQL;
	}
	
	public String getSparqlText()
	{
		return sparqlText;
	}
	
	public String getFormattedSparqlText()
	{
		return formattedSparqlText;
	}
	
	public void setFormattedSparqlText( String theFormattedSparqlText)
	{
		formattedSparqlText = theFormattedSparqlText;
	}

	
	public void setSparqlText( String theSparqlText)
	{
		sparqlText = theSparqlText;
	}

	
	/**
	* Implementation of IXDataSource.getQueryText method.
	* @return the formatted query string
	*/
	public String getQueryText()
	{
		// Returns the formatted text, which is null unless it was set or restored.
		return getFormattedSparqlText();
	}
	
	/**
	* Implementation of IXDataSource.getDataSource method.
	* @return the IDataSource which represents the target database for a query.
	*/
	
	public IDataSource getDataSource()
	{
		return dataSource;
	}
	
	/**
	* Sets the dataSource of the query.
	* @param theDataSource an instance of an IDataSource object.
	*/
	public void setDataSource( IDataSource theDataSource)
	{
		dataSource = theDataSource;	
	}
	
	/**
	* Validates the XSparql node.
	* @return an integer describing the validity of the node.
	*/
	public int isValidPlannedQuery()
	{
		// Returns the constant -1 whatever the node's state.
		return -1;
	}
	
	public void setCacheable( boolean cacheable)
	{
		this.isCacheable = cacheable;
	}

	public boolean isCacheable()
	{
		return this.isCacheable;
	}
	
	public void dumpExtraInfo( XQETrace trace, boolean includeRuntimeSpecifics)
	{
		trace.attribute( ATTRIBUTE_DATASOURCE, dataSource.getName());
		trace.attribute( ATTRIBUTE_DBTYPE, dataSource.getType().toString());
		super.dumpExtraInfo( trace, includeRuntimeSpecifics);
		
		// The trace shows the raw sparqlText, not the formatted text.
		trace.beginElement( ELEMENT_SPARQLTEXT, -1);
		trace.data( sparqlText);
		trace.endElement();
	}
	
	
	protected void persistAttributeProperties( XQEPersistContext ctx)
	{
		super.persistAttributeProperties( ctx);
	    // The cacheable flag is always persisted, so restore finds it even when false.
	    ctx.property( ATTRIBUTE_IS_CACHEABLE, Boolean.valueOf( isCacheable));
	}

	protected void persistElementProperties( XQEPersistContext ctx)
	{
		super.persistElementProperties( ctx);

		// Each element property is written only when non-null, so after restore an absent property
		// stays null.
		if ( dataSource != null)
		{
			ctx.elementProperty( ATTRIBUTE_DATASOURCE, dataSource);
		}
		if ( formattedSparqlText != null)
		{
			ctx.elementProperty( ELEMENT_FORMATTED_SPARQLTEXT, formattedSparqlText);
		}
		if ( sparqlText != null)
		{
			ctx.elementProperty( ELEMENT_SPARQLTEXT, sparqlText);
		}
	}

	protected void restoreAttributeProperty( XQERestoreContext ctx, Attribute att, Element inputNode)
	{
		String attname = att.getName();

		if( attname.equals( ATTRIBUTE_IS_CACHEABLE))
		{
		   Object val = ctx.attributeValue( att);
		   isCacheable = ((Boolean)val).booleanValue();
		}
		else
		{
		   super.restoreAttributeProperty( ctx, att, inputNode);
		}
	}


	protected void restoreElementProperty( XQERestoreContext ctx, Element node, Element inputNode)
	{
		String pname = node.attributeValue( "pname");

		// pname chooses the field to fill; any other name goes to the superclass.
		if ( pname.equals( ATTRIBUTE_DATASOURCE))
		{
			Object val = ctx.elementValue( node);
			dataSource = (IDataSource)val;
		}
		else if ( pname.equals( ELEMENT_FORMATTED_SPARQLTEXT))
		{
			Object val = ctx.elementValue( node);
			formattedSparqlText = (String)val;
		}
		else if ( pname.equals( ELEMENT_SPARQLTEXT))
		{
			Object val = ctx.elementValue( node);
			sparqlText = (String)val;
		}
		else
		{
			super.restoreElementProperty( ctx, node, inputNode);
		}
	}
	
    public void capture( PlanningEnvironment env, Element inputNode)
    {
        String dataSourceName = inputNode.attributeValue( ATTRIBUTE_DATASOURCE);
        // The data source is found by its model name through the execution environment.
        IDataSource ds = env.getExecutionEnvironment().getDataSourceByModelName( dataSourceName);
        setDataSource(ds);
        
        Element child =  (Element)inputNode.elements().get( 0);
        // getStringValue returns all text inside the first child element, which becomes the query.
        setSparqlText(child.getStringValue());
        // take the node id from the input element when present
        Attribute nodeIdAttribute = inputNode.attribute("id");
        // The id attribute is optional; when present it must parse as an int or parseInt throws
        // NumberFormatException.
        if( nodeIdAttribute != null) {
            setNodeId(Integer.parseInt(nodeIdAttribute.getValue()));
        }
    }
	
    public XVectorContext getVectorizationContext()
    {
        return vContext;
    }
}
