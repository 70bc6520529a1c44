/*
 * Run-tree node that answers an actions metadata request. capture resolves the data source from
 * the input element and records the catalog, and the restrictions are set separately. executeImpl
 * then fetches action records from the OLAP metadata provider for that data source and renders
 * them as entity elements in an XML response. The response DOM is built at execution time and
 * stored as this node's response element, which constructResponse and toMAResponse both read.
 * Those two therefore work only after executeImpl, or another setResponseElement call, has run.
 */
package com.norbevia.xqe.runtree.ma;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.ma4j.utilities.MADOMResponseBuilder;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.record.ActionRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.OLAPXNodeRuntimeException;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

import org.dom4j.Element;

public class XMAAction extends XMANode
{
	private static final long serialVersionUID = 1L;
	private final static String ATTRIBUTE_CATALOG = "catalog";
	
	private String catalog;
	
	/**
	 * Must be set before execution; executeImpl fails with a planning error while it is still
	 * null.
	 */
	private IRestrictions restrictions = null;

	/**
	 * Maps each action field to the attribute name written on an entity element.
	 */
	public enum MAActionPropertiesEnum {
		NAME( "Name" ),
	    COMMAND_TYPE( "CommandType" ),
	    COMMAND( "Command" ),
	    DESCRIPTION( "Description" ),
	    COORDINATE_TYPE( "CoordinateType" ),
	    COORDINATE_VALUE( "CoordinateValue" );

	    private MAActionPropertiesEnum() {
	    	// empty
	    }
	    
	    private MAActionPropertiesEnum(String propertyName) {
	    	propertyString = propertyName;
	    }

	    public String getPropertyName() {
			return propertyString;
		}

		private String propertyString = "";
	}
	
	public int getType() {
		return XNodeTypeEnum.XMAMEMBERMETADATA;
	}

	public IValue executeImpl(XDataContext context)
	{
		// The message parameter is the numeric isValidPlannedQuery result rendered as text.
		if (restrictions == null)
			throw new XQERuntimeException( XQEMessageKeys.PLN_MAQueryFailed, Integer.toString(isValidPlannedQuery()));
		ExecutionEnvironment exeEnvironment = (ExecutionEnvironment) context.getEnvironment();
		context.setNodeId(getId());
		
	    MADOMResponseBuilder mIdDOMResponseBuilder = new MADOMResponseBuilder();
	    mIdDOMResponseBuilder.buildResponseDOM();
	    mIdDOMResponseBuilder.buildResponseHeader();
	    Element responseRootElem = mIdDOMResponseBuilder.getResponseRoot();
	    // Stored before the provider calls so that constructResponse and toMAResponse reach the
	    // same document.
	    this.setResponseElement(responseRootElem);
			
		MetadataQueryArguments arguments = new MetadataQueryArguments(getDataSource(), exeEnvironment, null);
		IOLAPDataProvider provider = ProviderManager.getInstance().getOLAPProvider(getDataSource().getType());
	
		// When no provider is registered for the data source type, the error carries that type as
		// its parameter.
		if ( provider == null )
			throw new OLAPXNodeRuntimeException( XQEMessageKeys.EXE_DataProviderNotFound, getDataSource().getType() );
	
		List<ActionRecord> actions = null;
		IOLAPMetadataProvider metadataProvider = provider.getMetadataProvider(arguments);
		try
		{
			actions = metadataProvider.getActions(restrictions);
		}
		finally
		{
			// Released in finally so the metadata provider is given back even when getActions
			// throws.
			metadataProvider.release();
		}

		return constructResponse(actions);
	}
	
	public IValue constructResponse(List<ActionRecord> actions)
	{
		XmlValue xmlResult = DataValueFactory.createXmlValue();
		xmlResult.setNull();
	    // Takes the document root rather than the response element, so the whole document is
	    // serialized once toMAResponse has appended the entities.
	    Element responseElem = getResponseElement().getDocument().getRootElement();
	    toMAResponse(actions);

	    xmlResult.set(responseElem.asXML());
	    return xmlResult;	
	}

	/**
	 * Appends one entity element per action in list order; an empty list adds nothing. The two
	 * type values are converted with toMDDSType before they are written.
	 */
	public void toMAResponse(List<ActionRecord> actions) {	
		Element responseElem = getResponseElement();
		for (ActionRecord action : actions) {
			Element entityElem = responseElem.addElement("entity");
			
			entityElem.addAttribute(MAActionPropertiesEnum.NAME
					.getPropertyName(), action.getName());
			
			entityElem.addAttribute(MAActionPropertiesEnum.COMMAND_TYPE
					.getPropertyName(), action.getCommandType().toMDDSType());
			
			entityElem.addAttribute(MAActionPropertiesEnum.COMMAND
					.getPropertyName(), action.getCommand());
			
			entityElem.addAttribute(MAActionPropertiesEnum.DESCRIPTION
					.getPropertyName(), action.getDescription());
			
			entityElem.addAttribute(MAActionPropertiesEnum.COORDINATE_TYPE
					.getPropertyName(), action.getCoordinateType()
					.toMDDSType());
			
		}
	}
	
	public void capture(PlanningEnvironment env, Element inputNode, ICube theCube, MetadataRestriction memberRestrictions )
	{		
		// Only the catalog and dataSource attributes are read, and the data source is looked up by
		// its model name through the execution environment.
		catalog = inputNode.attributeValue(ATTRIBUTE_CATALOG);
		String dataSourceName = inputNode.attributeValue("dataSource");
		IDataSource dataSource = env.getExecutionEnvironment().getDataSourceByModelName( dataSourceName );
		setDataSource( dataSource );
	}
	
	
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics){		
	
		// Needs a data source to have been set, because both its name and its type are traced.
		trace.attribute("dataSource", getDataSource().getCMDataSourceName());
		trace.attribute(ATTRIBUTE_CATALOG, catalog);
		trace.attribute("dataSourceType", getDataSource().getType());
		
		
	}

	/**
	 * @return CatalogName.
	 */
	public String getCatalog() {
		return catalog;
	}

	/**
	 * setCatalog. 
	 * @param aCatalog catalog. 
	 */
	public void setCatalog(String aCatalog) {
		catalog = aCatalog;
	}


	/**
	 * @return Returns the restrictions.
	 */
	public IRestrictions getRestrictions() {
		return restrictions;
	}

	/**
	 * @param restrictions The metadata restrictions to be set.
	 */
	public void setRestrictions(IRestrictions restrictions) {
		this.restrictions = restrictions;
	}
	
}
