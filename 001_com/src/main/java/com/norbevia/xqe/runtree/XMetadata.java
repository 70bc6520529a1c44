/*
 * Run-tree expression that sends metadata requests through an MFW4J metadata connection and
 * returns the answers as one XML value. capture or restore sets the data source, the run and
 * product locales, and a root element whose child elements are the requests. executeImpl parses
 * and runs each child in document order and gathers one response document per request. It then
 * copies the ResponseRoot of every later response into the first document. The persist and restore
 * methods write and read the same three attributes and the root element under fixed names.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.ma4j.framework.MAQueryExecutor;
import com.norbevia.xqe.ma4j.framework.MAQueryParser;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.relational.XExpression;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class XMetadata extends XExpression
{
	private static final long serialVersionUID = 1L;
	
	private static final String ATTRIBUTE_DATASOURCE = "dataSource";
	private static final String ATTRIBUTE_RUN_LOCALE = "runLocale";
	private static final String ATTRIBUTE_PRODUCT_LOCALE = "productLocale";
	private static final String ELEMENT_ROOT = "root";
	
	private String dataSource;
	private String runLocale;
	private String productLocale;
	
    /**
     * Each child element of this element is sent as one separate request.
     */
    private Element root;
    
    @Override
    protected IValue executeImpl(XDataContext context)
    {
    	// The value starts out null and is only filled after all requests have run.
    	XmlValue result = DataValueFactory.createXmlValue();
    	result.setNull();
    	
		List<Document> responses = new ArrayList<Document>();
    	try
		{    	
			// One connection is opened for the whole execution and shared by every request in the
			// loop.
			MetadataConnection metadataConnection = MetadataService.getInstance().getConnection("MFW4J", dataSource, (ExecutionEnvironment)context.getEnvironment(), true);
			MFWGateway gateway = metadataConnection.getGateway().getGatewayImpl();
			
			for (Iterator<Element> it = root.elements().iterator(); it.hasNext();)
			{
				Element request = it.next();
				
	    		// process the request
		    	MAQueryParser queryParser = new MAQueryParser();

		    	String modelPath = metadataConnection.getModelPath();
		    	// Drops the first character and keeps everything up to and including the first
		    	// ']'; for example "/[abc]/x" becomes "[abc]". A path without ']' makes substring
		    	// throw, and that error is wrapped below.
		    	modelPath = modelPath.substring(1, modelPath.indexOf(']') + 1); 
		    	queryParser.setDataSource(modelPath);
		    	queryParser.setRunLocale(runLocale);
		    	queryParser.setProductLocale(productLocale);

				queryParser.processClientRequest(request);
	
				// Locales are resolved against the gateway only after the request has been loaded
				// into the parser.
				queryParser.calcEffectiveAuthoringLocales(gateway);
	
				// using the parser, send the query and collect the response
				MAQueryExecutor qe = new MAQueryExecutor(gateway, queryParser, ((ExecutionEnvironment)context.getEnvironment()).getPAC());
				
				qe.executeQuery();
		
				responses.add(qe.getResponseDOM());
			}
		}
		catch(Exception e)
		{
			// Any failure in connecting, parsing or running a request stops the whole execution as
			// one runtime exception.
			throw XQERuntimeException.wrap(e);
		}
		
		// The root must have at least one child element; otherwise the list is empty and get(0)
		// throws.
		Document document = responses.get(0);
		
		// merge the ResponseRoot of every further response into the first document
		for (int i = 1; i < responses.size(); i++)
		{
			Element response = responses.get(i).getRootElement();
			Element responseRoot = response.element("ResponseRoot");
			// createCopy is needed because dom4j refuses to add an element that still belongs to
			// another document; a response without ResponseRoot makes this line fail.
			document.getRootElement().add(responseRoot.createCopy());
		}
		
        // The merged document is returned as a string.
        result.set(document.asXML());
        return result;
    }
    
    @Override
    public int getType() { return XNodeTypeEnum.XMETADATA; }
    
    public void setMetadata(org.dom4j.Element theMetadata) {       
       this.root = theMetadata;
    }
    
    public void setDataSource(String dsName) {
    	this.dataSource = dsName;
    }

    public void setRunLocale(String locale) {
    	this.runLocale = locale;
    }

    public void setProductLocale(String locale) {
    	this.productLocale = locale;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {}
    
    /** @see XNode#capture(PlanningEnvironment, Element) */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
    	setDataSource( inputNode.attributeValue(ATTRIBUTE_DATASOURCE));
    	setRunLocale(inputNode.attributeValue(ATTRIBUTE_RUN_LOCALE));
    	setProductLocale(inputNode.attributeValue(ATTRIBUTE_PRODUCT_LOCALE));
    	
    	List<Element> children = inputNode.elements();
        
        setMetadata(children.get(0));
    }

 
    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx) {
    	super.persistAttributeProperties(ctx);
    	ctx.property(ATTRIBUTE_DATASOURCE, dataSource);
    	ctx.property(ATTRIBUTE_RUN_LOCALE, runLocale);
    	ctx.property(ATTRIBUTE_PRODUCT_LOCALE, productLocale);
    }
    
    @Override
    protected void persistElementProperties(XQEPersistContext ctx) {
    	super.persistElementProperties(ctx);
		ctx.elementProperty(ELEMENT_ROOT, root);
    }
    
   
    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
		String attname = att.getName();
		if (attname.equals(ATTRIBUTE_DATASOURCE))
		{
			Object val = ctx.attributeValue(att);
			this.dataSource = (String)val;
		}
		else if (attname.equals(ATTRIBUTE_RUN_LOCALE))
		{
			Object val = ctx.attributeValue(att);
			this.runLocale = (String)val;
		}
		else if (attname.equals(ATTRIBUTE_PRODUCT_LOCALE))
		{
			Object val = ctx.attributeValue(att);
			this.productLocale = (String)val;
		}
		else
		{
			super.restoreAttributeProperty(ctx, att, inputNode);
		}
    }
    
    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
		String pname = node.attributeValue("pname");
		if (pname.equals(ELEMENT_ROOT))
		{
		    List<Element> children = node.elements();
	        if( children!=null && children.size()>0 ) {
	            setMetadata(children.get(0));
	        }
		}
		else
		{
			super.restoreElementProperty(ctx, node, inputNode);
		}
    }
}
