package com.norbevia.xqe.ma4j.framework;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * @desc This class is the gateway for all MFW(MetaData Framework) objects and related activities.<br>
 */
public abstract class MAGateway {
	
	/**
	 * Instances come from getInstance, not from direct construction.
	 */
	protected MAGateway()
	{
		
	}
	
	
	/**
	 * @desc 
	 * This method will open a model and prepare the processor for reading metadata from that model.
	 * @param path
	 */
	abstract public boolean openModel(String path);

	
	/**
	 * @desc 
	 * This method will open a model and prepare the processor for reading metadata from that model.
	 * @param modelElement
	 */
	abstract public boolean openModel(Element modelElement);

	/**
	 * @desc Closes the currently open model
	 */
	abstract public void closeModel();


	
	/**
	 * @desc
	 * This method will execute the query.
	 */
	abstract public boolean executeQuery();

	/**
	 * @desc
	 * This method will expose the query information.
	 */	
	abstract public MAQueryInfo getqueryInfo();
	
	/**
	 * @desc
	 * This method will return the response in the xml format.
	 */	
	abstract public String getResponseXML();
	

	/**
	 * @desc
	 * This method will return the response in the DOM  format.
	 */	
	abstract public Document getResponseDOM();


	/**
	 * @desc
	 * This method will create the instance of MA
	 */		
	public static MAGateway  getInstance() {
		// Each call returns a new, separate gateway instance.
		return new MAGatewayImpl();
	}
	

}
