/*
 * Queries one content-manager object through the Axis SOAP port and turns the requested properties
 * of the first returned object into plain Java values, in the order requested. A simple header and
 * the service port are built first; then the property names are mapped to PropEnum values and the
 * query is sent. Checked errors from the service lookup, the URL and the configuration are wrapped
 * in CCLRuntimeException, and remote errors are passed to handleRemoteException.
 */
package com.norbevia.mfw4j.utilities.soap;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.DateTimeProp;
import com.norbevia.developer.schemas.bibus._3.GenericOption;
import com.norbevia.developer.schemas.bibus._3.GenericOptionAnyURI;
import com.norbevia.developer.schemas.bibus._3.GuidProp;
import com.norbevia.developer.schemas.bibus._3.Model;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.OptionArrayProp;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.developer.schemas.bibus._3.TokenProp;
import com.norbevia.developer.schemas.bibus._3.UiClass;
import com.norbevia.mfw4j.utilities.MFWContentHelper;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWModelNotFoundException;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.rpc.ServiceException;

/**
 * ContentMenagerService command
 */
public class ObjectPropertiesCommand extends AxisSoapCommand {

    /**
     * Creates new ObjectPorpertiesCommand
     * @param passport
     * @param contentLocale
     * @param productLocale
     * @param bibusHeader
     */
    public ObjectPropertiesCommand(String passport, String contentLocale, String productLocale, 
    		BiBusHeader bibusHeader) {
    	super(contentLocale, productLocale, passport, bibusHeader);
	}
    
    /**
     * Retrieves requested properties for a given object 
     * @param searchPath
     * @param queryProps
     * @return
     */
    public List<Object> queryObjectProperties(String searchPath, String[] queryProps) {
    	
    	// A null array fails this assertion before any request is made.
    	MFWException.ASSERT(queryProps != null, "Expecting a valid set of properties to query");
    	
    	BaseClass[] res;
		
    	try {
    		
    		BiBusHeader header = buildSimpleHeader();
    		ContentManagerService_PortType port = getContentManagerServicePort(header);
    		SearchPathMultipleObject smo = new SearchPathMultipleObject(searchPath);
    		PropEnum[] props = new PropEnum[queryProps.length];
    		for (int idx = 0; idx < queryProps.length; idx++) {
    			// Names are converted in order, so the query asks for exactly the listed
    			// properties.
    			props[idx] = PropEnum.fromValue(queryProps[idx]); 
    		}
    		res = port.query(smo, props, null, null);
		
    		// No match raises MFWModelNotFoundException; only res[0] is used after this.
    		if (res.length == 0) {
    			throw new MFWModelNotFoundException(searchPath);
    		}
		
    		BaseClass baseClass = res[0];
    	
			// Most names add one entry each. "parent" adds two, "options" adds none when the
			// object is not a Model, and any other name goes to the failing assertion.
			ArrayList<Object> outList = new ArrayList<Object>(queryProps.length);
    	
    		for (int idx = 0; idx < queryProps.length; idx++) {
    			if ("defaultName".equals(queryProps[idx])) {
    				TokenProp name = baseClass.getDefaultName();
    				outList.add(name != null ? name.getValue() : null);
    			} else if ("modificationTime".equals(queryProps[idx])) {
    				DateTimeProp mt = baseClass.getModificationTime();
    				outList.add(mt != null ? mt.getValue() : null);
    			} else if ("creationTime".equals(queryProps[idx])) {
    				DateTimeProp ct = baseClass.getCreationTime();
    				outList.add(ct != null ? ct.getValue() : null);
    			} else if("storeID".equals(queryProps[idx])) {
    				GuidProp si = baseClass.getStoreID();
    				// The store ID is unwrapped from its Guid to the raw value with get_value, and
    				// null is added when either level is missing.
    				outList.add(si != null && si.getValue() != null ? si.getValue().get_value() : null);
    			} else if ("defaultDescription".equals(queryProps[idx])) {
    				// Description and screen tip exist only on UiClass objects, so for other
    				// objects the assertion applies.
    				MFWException.ASSERT(baseClass instanceof UiClass, "Default description is supported only for UI objects");
    				StringProp dd = ((UiClass)baseClass).getDefaultDescription();
    				outList.add(dd != null && dd.getValue() != null ? dd.getValue() : null);
    			} else if ("defaultScreenTip".equals(queryProps[idx])) {
    				MFWException.ASSERT(baseClass instanceof UiClass, "Default screen tip is supported only for UI objects");
    				StringProp ds = ((UiClass)baseClass).getDefaultScreenTip();
    				outList.add(ds != null && ds.getValue() != null ? ds.getValue() : null);
    			} else if("parent".equals(queryProps[idx])) {
    				BaseClassArrayProp parentProps = baseClass.getParent();
    				// Only the first parent is reported, as its search path followed by its store
    				// ID; when there are no parents, two nulls keep the later positions aligned.
    				BaseClass[] values = parentProps.getValue();
    				if (values != null && values.length > 0) {
    					outList.add(values[0].getSearchPath());
    					GuidProp si = values[0].getStoreID();
    					outList.add(si != null && si.getValue() != null ? si.getValue().get_value() : null);
    				} else {
    					outList.add(null);
    					outList.add(null);
    				}
    			} else if ("options".equals(queryProps[idx])) {
    				// For a non-Model object nothing is added here, which shifts every later entry
    				// forward by one.
    				if (baseClass instanceof Model) {
    					Model m = (Model)baseClass;
    					List<MFWContentHelper.Option> resOptions = new ArrayList<MFWContentHelper.Option>();
    					OptionArrayProp options = m.getOptions();
    			    
    					if (options != null) {
    						Option[] values = options.getValue();
		    				if (values != null) {
		    					for (Option op: values) {
		    						boolean known = false;
		    						// Only the generic option with the mode name is copied with
		    						// its name and value; every other option becomes
		    						// Option.UNKNOWN, so the list has one entry per returned
		    						// option.
		    						if (op instanceof GenericOption) {
		    							GenericOption go = (GenericOption)op;
		    							String name = go.getName();
		    							if ("http://developer.norbevia.com/ceba/constants/queryOptionEnum#mode".equals(name)) {
		    								// The cast relies on the mode option being the
		    								// URI-valued generic option.
		    								GenericOptionAnyURI uo = (GenericOptionAnyURI) op;
		    								String value = uo.getValue();
		    								MFWContentHelper.Option option = new MFWContentHelper.Option();
		    								option.m_name = name;
		    								option.m_value = value;
		    								resOptions.add(option);
		    								known = true;
		    							}
		    						}
		    						if (!known) {
		    							resOptions.add(MFWContentHelper.Option.UNKNOWN);
		    						}
		    					}
		    				}
    					}		
    					outList.add(resOptions);
    				}
    			} else {
    				MFWException.ASSERT(false, "Uusupported CM property");
    			}
    		}
    		return outList;
    	} catch (ServiceException se) {
    		throw new CCLRuntimeException(se, se.getMessage());
    	} catch (MalformedURLException mu) {
    		throw new CCLRuntimeException(mu, mu.getMessage());
    	} catch (RemoteException re) {
    		// Remote failures are converted by handleRemoteException, and its result is thrown.
    		throw handleRemoteException(re);
    	} catch (CCLConfigurationException ce) {
    		throw new CCLRuntimeException(ce, ce.getMessage());
    	}
       
	}
}
