package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.developer.schemas.bibus._3.AncestorInfo;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.DataSourceCredential;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.xqe.bibushandler.content.ICMObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.Flat3Map;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Holds a CM item's class name and its properties, read either from XML or from SDK objects.
 */
public class CMObject implements ICMObject
{

    /**
    * The CM Type property
    */
   private String type = null;

   /**
   * The Key value pair map neccesary to store CM Properties
   */
   private Map<String, Object> props = null;
   
	protected static final String DATA_SOURCE_CONNECTION_PROPERTY = "dataSourceConnectionName";
	protected static final String DEFAULT_NAME_PROPERTY = "defaultName";
	protected static final String DOM_ELEMENT_VALUE = "value";
	protected static final String ISOLATION_LEVEL_PROPERTY="isolationLevel";
	protected static final String APITOKEN_PROPERTY = "apiToken";
	protected static final String SEARCH_PATH_PROPERTY = "searchPath";
	
	/** XSI namespace. */
	private static final Namespace XSI = 
	    new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	
	/** SOAP-ENC namespace. */
	private static final Namespace SOAPENC = 
	    new Namespace("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");
	
	/** Array Type attribute. */
	private static final QName ARRAY_TYPE = new QName("arrayType", SOAPENC);
	
	/**  Type attribute. */
	private static final QName TYPE = new QName("type", XSI);
	
   
	/**
	 * Constuctor
	 * @param cmItemElement Element of CM type
	 */
    public CMObject(Element cmItemElement)
    {
    	// Read before parsing so the xsi:type attribute is kept as given, with no "cm:" prefix
    	// added.
    	this.type = cmItemElement.attributeValue(TYPE);
    	parseItem(cmItemElement);
    }
 
	
    public CMObject(BaseClass baseClass)
    {
		// setType adds "cm:", so an object class of "account" becomes "cm:account".
		setType(baseClass.getObjectClass().getValue().toString());

		this.props = new HashMap<String, Object>();
		if(baseClass.getDisabled() != null)
			this.props.put(PropEnum.disabled.toString(), String.valueOf(baseClass.getDisabled().isValue()));
		if(baseClass.getDefaultName().getValue() != null)
		{
			if (baseClass instanceof DataSourceCredential)
			{
			     // For data source credentials the simple class name is stored in place of the
			     // default name.
			     this.props.put(PropEnum.defaultName.toString(), baseClass.getClass().getSimpleName());
			}
			else
			{
				this.props.put(PropEnum.defaultName.toString(), baseClass.getDefaultName().getValue());
			}
		}
		if(baseClass.getSearchPath().getValue() != null)
			this.props.put(PropEnum.searchPath.toString(), baseClass.getSearchPath().getValue());
    }
    
    public CMObject(AncestorInfo ancestor)
    {
		setType(ancestor.getObjectClass().toString());

		this.props = new HashMap<String, Object>();
		// Ancestors are always recorded as enabled.
		this.props.put(PropEnum.disabled.toString(), String.valueOf(false));
		this.props.put(PropEnum.defaultName.toString(), ancestor.getTitle());
		this.props.put(PropEnum.searchPath.toString(), ancestor.getSearchPath());

    }

    /**
     * get the cm type 
     * @return The cm type 
     */
    public String getType()
    {
        return this.type;
    }
    
    /**
     * sets the cm type
     */
    public void setType(String value)
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("cm:") ;
    	sb.append(value);
        this.type = sb.toString();
    }
    
    /**
     * Parses the CM Type Item builds objects based on type
     * @param itemElement The XML union element for CM type
     */
    protected void parseItem(Element itemElement)
    {
    	// Replaces any existing properties; Flat3Map stays compact for up to three entries.
    	this.props = new Flat3Map();
    	
    	Iterator<Element> itr = itemElement.elementIterator();
    	// iterate all properties
    	while(itr.hasNext())
    	{
    		Element e = itr.next();
    
    		String name = e.getName();
    		Element valueElement = e.element(DOM_ELEMENT_VALUE);
			if (valueElement != null) {
				String arrayType = valueElement.attributeValue(ARRAY_TYPE);
				// An arrayType attribute marks a SOAP array; each item becomes a nested CMObject,
				// so properties hold either a String or a List.
				if (arrayType != null) // Deal with arrays 
				{
					List<CMObject> objects = new LinkedList<CMObject>();
					// The list goes into the map before it is filled, so an array with no items
					// gives an empty list.
					this.props.put(name, objects);
					// pull them out
					Iterator<Element> itr1 = (Iterator<Element>) valueElement
							.elementIterator("item");
					while (itr1.hasNext()) {
						// iterate build objects
						Element element = itr1.next();
						CMObject obj = new CMObject(element);
						objects.add(obj);
					}
				} else // non-array
				{
					String value = valueElement.getText();
					if (value != null) // If a value add it to the properties
					{
					    this.props.put(name, value);
					}
				}
			}
    	}	
    }
    
    /**
     * Get The properties contained on a CM item
     * @param name The name of the CMProperty
     * @return The CM property if one with name exists otherwise null
     */
    public Object getProperty(String name)
    {
		if (this.props != null)
		{
			return this.props.get(name);
		}
		return null;    	
    }
    
	@Override
	public void addProperty(String propName, Object propValue) {
		// props is set by every constructor, so it is not null here.
		this.props.put(propName, propValue);
		
	}
    
    /**
     * Get The properties contained on a CM item
     * @param name The name of the CMProperty
     * @return The CM property if one with name exists otherwise null
     */
    public List<ICMObject> getArrayProperty(String name)
    {
	  	Object obj = getProperty(name);
	  	// Returns null for a String property or a missing one, not an empty list.
	  	if(obj instanceof List)
    	    return (List<ICMObject>)this.props.get(name);
	  	return null;    	
    }
    
    /**
     * Get The properties contained on a CM item
     * @param name The name of the CMProperty
     * @return The CM property if one with name exists otherwise null
     */
    public String getStringProperty(String name)
    {
  	  Object obj = getProperty(name);
  	  if(obj!=null)
    	    return obj.toString();
  	    return null;
    }
    
    /**
     * Get The properties contained on a CM item
     * @param name The name of the boolean CMProperty
     * @return The CM property if one with name exists otherwise the defaultvalue
     */
    public boolean getBooleanProperty(String name, boolean defaultvalue)
    {
  	  Object obj = getProperty(name);
  	  if(obj!=null)
  	    return Boolean.valueOf(obj.toString());
	  	return defaultvalue;    	
    }
    
	@Override
	public String getDefaultName() {
	    return getStringProperty(DEFAULT_NAME_PROPERTY);
	}

	@Override
	public String getSearchPath() {
	    return getStringProperty(SEARCH_PATH_PROPERTY);

	}

	@Override
	public String getDataSourceConnectionName() {
		return getStringProperty(DATA_SOURCE_CONNECTION_PROPERTY);
	}

	
	@Override
	public String getIsolationLevel() {
		return getStringProperty(ISOLATION_LEVEL_PROPERTY);
	}

	@Override
	public String getApiToken() {
		return getStringProperty(APITOKEN_PROPERTY);
	}
	
	/**
	 * Returns a string representation of what was parsed
	 * @return string
	 */
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append(this.type);
		buffer.append(":");
		buffer.append("Properties=");
		buffer.append(this.props);
		return buffer.toString();

	}



}
