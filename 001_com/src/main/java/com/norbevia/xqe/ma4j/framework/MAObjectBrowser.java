/*
 * Reads property values from model nodes through an MFWGateway and returns each as a string.
 * getProperties loops over the requested names, choosing between a shortcut and its target per
 * name, and hands each one to getProperty. getProperty dispatches on the resource IDs of the node
 * and of the property: reference properties become a resolved path, rootMUN is rebuilt,
 * dataSourceRef is trimmed, localized properties go through a locale fallback chain, and the rest
 * are read from the first matching child property node through getValue. findObjectByIDName finds
 * a node by comparing name values across several locales. The project node and the
 * fixIdsToDefaultLocale flag are read lazily and cached for the life of the instance.
 */
package com.norbevia.xqe.ma4j.framework;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Implements and provides methods to gateway objects from the model.
 * The model is totally hidden behind the implementation of this class.
 */

public class MAObjectBrowser {
	
	/**
	 * The gateway and locale set given here are used by every lookup in the class; neither is
	 * replaced later.
	 */
	protected MAObjectBrowser(MFWGateway pGW, MAWorkingLocales locales) {
		super();
		mPGW = pGW;
		mWorkingLocales = locales;
	}
	
	protected MFWNodeHandle getProjectNode() {
		// The "/project" query runs only until a handle is cached, and later calls return the
		// stored node. With no gateway the result is null. The first handle of the query result is
		// taken without checking its length.
		if (mProjectNode == null && getMFWGateway() != null) {						
			MFWQuerySpec aQuerySpec = MFWQuerySpec.create("/project");
			MFWNodeHandle[] handles = getMFWGateway().query(aQuerySpec);
			mProjectNode = handles[0];
		}
		
		return mProjectNode;
	}

	/**
	 * Null means the flag has not yet been read from the model; after the first call it holds the
	 * cached answer.
	 */
	private Boolean useDesignLocaleForReferenceID = null;
	
	/**
	 * The flag is true only when exactly one node matches /project/fixIdsToDefaultLocale and its
	 * value is the string "true". No match, several matches or any other value all cache false.
	 * buildRootMun uses it to pick the locale of level names.
	 */
	protected boolean getUseDesignLocaleForReferenceID() {
		if(useDesignLocaleForReferenceID == null){
			Boolean useDesignLocale = false;
			MFWQuerySpec aQuerySpec = MFWQuerySpec.create("/project/fixIdsToDefaultLocale");
			MFWNodeHandle[] handles = getMFWGateway().query(aQuerySpec);
			if(handles != null && handles.length == 1){
				useDesignLocale = "true".equals(mPGW.getPropertyValue(handles[0]));
			}
			useDesignLocaleForReferenceID = useDesignLocale;
		}
		return useDesignLocaleForReferenceID;
	}
	
	/**
	 * Retrieves the requested properties for the given object.
	 * 
	 * @param objectHandle MFWNodeHandle for which to retrieve properties
	 * @param properties ArrayList of property names
	 * @return ArrayList of String for the properties.
	 */
	protected ArrayList<String> getProperties(MFWNodeHandle objectHandle, ArrayList<String> properties, boolean bEnumLables, int workLocaleType) {
		// Gives one result per name, in the same order as the names; an entry is null where
		// getProperty gives null, as for virtual or unknown properties.
		ArrayList<String> response = new ArrayList<String>();
		
		int size = properties.size();
		for (int k = 0; k < size; ++k) {
			String propName = properties.get(k);
			String value = getProperty(objectHandle, propName, bEnumLables, workLocaleType);
			response.add(value);
		}
		return response;
	}
	
	/**
	 * Retrieves the requested properties for the given object.  If
	 * the shortcutTarget is not null, the shortcutTarget will be
	 * used to retrieve properties that are not listed in shortcutProperties,
	 * i.e. not overridden for the shortcut.
	 * 
	 * @param objectHandle MFWNodeHandle for which to retrieve properties
	 * @param properties Set of property names to obtain as string values
	 * @param shortcutProperties Set of property names read from the shortcut itself
	 * @return An ArrayList of String for the properties.
	 */
	protected ArrayList<String> getProperties(MFWNodeHandle objectHandle, MFWNodeHandle shortcutTarget,
			Set<String> properties, Set<String> shortcutProperties, boolean bEnumLables, int workLocaleType) {
					
		// Results follow the iteration order of the properties set, so a caller must walk the same
		// set to pair names with values.
		ArrayList<String> response = new ArrayList<String>();
     	
		Iterator<String> it = properties.iterator();
		while (it.hasNext()) {
			String value = null;
			String propName = it.next();		
			if (shortcutTarget != null) {
				// if the object is a referenced object, check whether the property
				// is read from the shortcut or from its target.
				if (shortcutProperties.contains(propName)) {
					value = getProperty(objectHandle, propName, bEnumLables, workLocaleType);

					// However ... the screenTip/description may be inherited from the target
					// so now look deeper if empty.
					if ((value != null) && value.length() == 0 &&
						(propName.equals("screenTip") || propName.equals("description"))) {
									value = getProperty(shortcutTarget, propName, bEnumLables, workLocaleType);
					}
				} else {
					// Properties not listed as shortcut properties are not overridden, so they are
					// read from the target.
					value = getProperty(shortcutTarget, propName, bEnumLables, workLocaleType);
				}
			} else {
				// Without a shortcut target every property comes from the object itself, and
				// shortcutProperties is not consulted.
				value = getProperty(objectHandle, propName, bEnumLables, workLocaleType);
			}		
			response.add(value);
		}
			
    	return response;			    	
    }
    
	/**
	 * Retrieves the requested property for the given object.
	 * 
	 * @param property Property name
	 * @return String property value 
	 */
	protected String getProperty(MFWNodeHandle objectHandle, String property, boolean bEnumLables, int workingLocaleType) {
		// Reads the first matching localized value, because localized is false.
		return getProperty(objectHandle, property, bEnumLables, workingLocaleType, false);
	}
	
	protected String getProperty(MFWNodeHandle objectHandle, String property, boolean bEnumLables, int workingLocaleType, boolean localized) {	
		// The locale type becomes a locale string, and a missing or empty working locale becomes
		// "en".
		String workLocale = getLocaleStringType(workingLocaleType);	
		return getProperty(objectHandle, property, bEnumLables, workLocale, localized);
	}
	
	protected String getProperty(MFWNodeHandle objectHandle, String property, boolean bEnumLables, String workingLocale) {
		return getProperty(objectHandle, property, bEnumLables, workingLocale, false);
	}
			
	protected String getProperty(MFWNodeHandle objectHandle, String property, boolean bEnumLables, String workingLocale, boolean localized) {
		
		String value = null;
         		
		// "_path" and "_ref" give null at once, without touching the model.
		if (isVirtualProperty(property)) {
			return value;
		}
		
		// _isMemberProperty on a query item is worked out rather than read. The loop skips query
		// item folders, and the first other ancestor decides the answer. For example, an item
		// inside two folders under a level gives "true", while one under a query subject gives
		// "false".
		if(objectHandle.getInfo().getRID() == MFWModelRes.getInstance().RID_queryItem
				&& property.equals("_isMemberProperty")  ){
			
			MFWNodeHandle parent = objectHandle.getParent();
			while(parent.getInfo().getRID() == MFWModelRes.getInstance().RID_queryItemFolder){
				parent = parent.getParent();
			}
			if(parent.getInfo().getRID() == MFWModelRes.getInstance().RID_level || parent.getInfo().getRID() == MFWModelRes.getInstance().RID_hierarchy){
				value = "true";
			}else{
				value = "false";
			}
			return value;
		}
		
		MFWNodeHandle[] fHandles = null;
			
		// get the PROPERTY RId from parent and child object
		MFWInfo	parentInfo = objectHandle.getInfo();
		
		// The property must be a child info of the node's info, otherwise null is returned.
		MFWInfo childInfo = isValidProperty(objectHandle, property);
		if (childInfo == null) { // not a valid property
			return value;
		}
        
        if (((parentInfo.getRID()== MODEL_RES.RID_calculation)||
       	  		 (parentInfo.getRID()== MODEL_RES.RID_hierarchyNamedSet)) 
       	  	 && ((childInfo.getRID() == MODEL_RES.RID_dimensions)||
       	  	 	 (childInfo.getRID() == MODEL_RES.RID_hierarchies))) {	   
		
    		// A calculation or named set referring to dimensions or hierarchies reads refobj from
    		// the first child and resolves it. A resolved reference is replaced by the reference
    		// path of the last handle found, while an unresolved one keeps the raw refobj value.
    		// No children give "", and a null child array leaves null.
    		fHandles = mPGW.getObjectChildren(objectHandle, childInfo.getRID());
			if ((fHandles != null )&& (fHandles.length > 0))
			{
				value = mPGW.getObjectPropertyValue(fHandles[0], MODEL_RES.RID_refobj);
    			MFWNodeHandle[] refObj = mPGW.resolveCrnID(value);
    			if ((refObj != null ) && (refObj.length > 0))
    			{
    				MAIDManager mIdManager = new MAIDManager(mPGW, mWorkingLocales);
    				value = mIdManager.buildRefPath(refObj[refObj.length-1]);
    			}
			}else if (fHandles != null && fHandles.length == 0) {
				value = "";
			}    
       	} else if ((parentInfo.getRID() == MODEL_RES.RID_hierarchy) &&
      	  		   (childInfo.getRID() == MODEL_RES.RID_rootMUN)) {
      	  		// The rootMUN of a hierarchy is rebuilt with its reference prefix instead of being
      	  		// returned as stored.
      	  		value = buildRootMun(objectHandle);
         } else if ((parentInfo.getRID() == MODEL_RES.RID_querySubject) ||
   	  	 		    (parentInfo.getRID() == MODEL_RES.RID_dimension)) {
   	  	 			if (childInfo.getRID() == MODEL_RES.RID_dataSourceRef) {
   	  					// A dataSourceRef on a query subject or dimension is cut to the last part
   	  					// of its ID, and a missing ID becomes "".
   	  					value = editDataSourceRef(objectHandle);
   	  					if (value == null) {
   	  					value = "";
   	  					}
   	  		} else {		    	
	         	// A property counts as localized when its info has a locale child. Its value then
	         	// comes from the locale fallback chain, and "" stands in when no locale has one.
	         	boolean isLocalized = (childInfo.findChildInfo(MODEL_RES.RID_locale) != null);		   			          	   			
	    		if (isLocalized) {
	    			value = getLocalizedProperty(objectHandle, childInfo.getRID(), workingLocale, localized);		  
	    			if (value == null) {
	    				value = "";
	    			}			    		
		    	} else {
		    		// A non-localized property is read from the first child node of that type. No
		    		// children give "", and a null array leaves null.
		    		fHandles = mPGW.getObjectChildren(objectHandle, childInfo.getRID());
	    			if ((fHandles != null )&& (fHandles.length > 0)) {
	    				value = getValue(fHandles[0], bEnumLables);
	    			} else if (fHandles != null && fHandles.length == 0) {
	    					value = "";
	    			}
		    	}
			}		    	
         } else {
   	  		// All other node types follow the same localized and non-localized rules as the query
   	  		// subject branch above.
   	  		boolean isLocalized = (childInfo.findChildInfo(MODEL_RES.RID_locale) != null);		   			          	   			
    		if (isLocalized) {
    			value = getLocalizedProperty(objectHandle, childInfo.getRID(), workingLocale, localized);		  
    			if (value == null) {
    				value = "";
    			}			    		
	    	} else {
	    		fHandles = mPGW.getObjectChildren(objectHandle, childInfo.getRID());
    			if ((fHandles != null )&& (fHandles.length > 0)) {
    				value = getValue(fHandles[0], bEnumLables);
    			} else if (fHandles != null && fHandles.length == 0) {
    				value = "";
    			}
	    	}
		}
    	    
    	return value;
    }
    
    protected String getSimplePropertyValue(MFWNodeHandle objectHandle, short propRID) {
		String outValue = mPGW.getObjectPropertyValue(objectHandle,propRID);
		return outValue;
	}
    
    /**
     * Keeps only the last element that MAIDManager.splitID returns. For example, with parts
     * ["a","b","c"] the result is "c". An empty split returns the whole ID unchanged, and a null
     * ID returns null.
     */
    private String editDataSourceRef(MFWNodeHandle objectHandle) {
		
	  	String value = null;
		String dataSrcID = getSimplePropertyValue(objectHandle, MODEL_RES.RID_dataSourceRef);
		if (dataSrcID == null) return value;
		
		MAIDManager mIdManager = new MAIDManager(mPGW, mWorkingLocales);
		ArrayList<String> namePartsFromDataSourceRef = mIdManager.splitID(dataSrcID);
		
		int size = namePartsFromDataSourceRef.size();
		String updatedValue = dataSrcID;
		if (size > 0) {
			updatedValue = namePartsFromDataSourceRef.get(size - 1);
		}		
		return updatedValue;
	}
    
    protected String getCurrentRefId(MFWNodeHandle objectHandle) {		
		return getSimplePropertyValue(objectHandle, MODEL_RES.RID_ID);
			
	}
    	
    /**
     * With stored root M and reference ID R: if there are no levels, the result is "R->M". If the
     * first level with a numeric ordinal of zero or more is named L, the result is "R.[L]->M". If
     * no level qualifies, the result is "->M". A null M gives "", and an MFWException is logged
     * and the raw M is returned, which may be null.
     */
    private String buildRootMun(MFWNodeHandle objectHandle) {
    			
    	String updatedRootMUN = null;		
		String modelRootMun = getSimplePropertyValue(objectHandle, MODEL_RES.RID_rootMUN);
		updatedRootMUN = modelRootMun;
		
		if (updatedRootMUN != null) {		
			updatedRootMUN = "->"+ updatedRootMUN;
		}
			
		String levelId = "";	
		MFWNodeHandle[] fLevels = null;
		
		try {
	    	fLevels = mPGW.getObjectChildren(objectHandle, MODEL_RES.RID_level);
	    	if (fLevels != null) {
	    			int levelColSize = fLevels.length;
	    			
	    			if (levelColSize == 0 && updatedRootMUN != null) {
	    				String  currentRefId = getCurrentRefId(objectHandle);
	    				// The reference ID is prefixed here only when there are no levels;
	    				// otherwise the level loop supplies it through levelId.
	    				updatedRootMUN = new StringBuilder(updatedRootMUN).insert(0, currentRefId).toString();
	    			}
			    	for (int i = 0; i < levelColSize; ++i) {
			    		String externalOrdinalID = getSimplePropertyValue(fLevels[i], MODEL_RES.RID_externalOrdinal);
			    		// A level with a null or non-numeric ordinal is skipped.
			    		int ordinal;
			    		try {
			    			ordinal = Integer.valueOf(externalOrdinalID);
			    		} catch (NumberFormatException e) {
			    			continue;
			    		}
			    		if (ordinal >= 0) {
			    			String  currentRefId = getCurrentRefId(objectHandle);
			    			// The level name is read in the reference locale chosen by the
			    			// fixIdsToDefaultLocale flag, and break keeps only the first
			    			// qualifying level.
			    			levelId = currentRefId + ".[" + getName(fLevels[i], MAWorkingLocales.getRefLocale(getUseDesignLocaleForReferenceID())) + "]";
			    			break;
			    		}
			    	}  	
			}	    			
		} catch (MFWException t) {
			mErrorLogger.log(t);
			return modelRootMun;
		}  
		
		if (updatedRootMUN != null){
			updatedRootMUN = new StringBuilder(updatedRootMUN).insert(0, levelId).toString();		
		}else {
			updatedRootMUN = "";
		}
			
		return updatedRootMUN;
    			
    }
    
	protected String getLocalizedProperty(MFWNodeHandle objectHandle, short ridProp, String locale) {
		return getLocalizedProperty(objectHandle, ridProp, locale, false);
	}
	
	/**
	 * @param ridProp short representing the value type
	 * @return String localized value.
	 */
	protected String getLocalizedProperty(MFWNodeHandle objectHandle, short ridProp, String locale, boolean localized) {
		// Locales are tried in this order: the requested one, then the default, then each other
		// supported locale in set order, stopping at the first non-null value. Only the first
		// query passes the localized flag; later ones always take the first match. If no locale
		// has a value, the result is null.
		String value = null;
		String currentLocale = locale;
		
		// first query the requested property
		value = queryLocalizedPropertyValue(objectHandle, ridProp, currentLocale, localized);
		if (value != null) {
			return value;
		}
		
		// next get the default locale
		String defaultLocale = mWorkingLocales.getDefaultLocale();
		value = queryLocalizedPropertyValue(objectHandle, ridProp, defaultLocale);
		if (value != null) {
			return value;
		}
		
		// finally, loop through the remaining locales until we find the requested property
		Set<String> locales = mWorkingLocales.getSupportedLocales();
		Iterator<String> it = locales.iterator();
		while ((it.hasNext()) && (value == null)) {
			currentLocale = it.next();			
			if (!currentLocale.equals(locale) && !currentLocale.equals(defaultLocale)) {
				value = queryLocalizedPropertyValue(objectHandle, ridProp, currentLocale);
			}
		}		
		return value;
	}
	
	/**
	 * Gets the value of a localized property for the given locale.
	 * 
	 * @param ridPropName short representing the name of the property to query
	 * @return String value, or null if the locale has no value
	 */
	protected String queryLocalizedPropertyValue(MFWNodeHandle objectHandle, short ridPropName, String locale) {
		return queryLocalizedPropertyValue(objectHandle, ridPropName, locale, false);
	}
		
	protected String queryLocalizedPropertyValue(MFWNodeHandle objectHandle, short ridPropName, String locale, boolean localized) {
		String outValue = null;
		
		// Matches are children of the given property type whose locale equals the given locale.
		// The first match is used, or the last when localized is true; for example, with three
		// matches localized picks index 2.
		MFWNodeHandle[] localizedProps = mPGW.findChildObjects(objectHandle, ridPropName, MODEL_RES.RID_locale, locale);
		if (localizedProps != null && localizedProps.length > 0) {
			int index = 0;
			if (localized) {
				index = localizedProps.length - 1;
			}
			outValue = mPGW.getObjectPropertyValue(localizedProps[index], MODEL_RES.RID__Value);
		}		
		return outValue;
	}	
	
	protected String getName(MFWNodeHandle objectHandle, int isExpressionType) {
		return getName(objectHandle, isExpressionType, false);
	}
	
	protected String getName(MFWNodeHandle objectHandle, int isExpressionType, boolean localized) {
		// The name is read with enum labels off, under the locale that the type resolves to.
		return getProperty(objectHandle, NAME, false, isExpressionType, localized);
	}
	
	/**
	 * Null handles and nodes that are not property nodes give null. Booleans always come out as
	 * "0" or "1". Enums give their integer value as text only when bEnumLables is false; otherwise
	 * they are read through getPropertyValue like any other type.
	 */
	protected String getValue(MFWNodeHandle objectHandle, boolean bEnumLables) {
	
		String value = null;
		String zero = "0";
		String one = "1";
		
		if (objectHandle != null) {	
			// node type 1: property node
			if (objectHandle.getInfo().getNodeType()==MFWInfo.NODE_TYPE_PROPERTY) {
								
				MFWInfoProperty propInfo = ((MFWInfoProperty)objectHandle.getInfo());				
				
				// data type 2: enumeration, data type 4: boolean
				if (bEnumLables == false) {					
					if (propInfo.getDataType() == MFWInfoProperty.DATA_TYPE_ENUM) {
						int intValue = mPGW.getEnumPropertyValue(objectHandle);
						value  = Integer.toString(intValue);
					} else if (propInfo.getDataType() == MFWInfoProperty.DATA_TYPE_BOOLEAN) {																							
						boolean boolValue = mPGW.getBooleanPropertyValue(objectHandle);
						value = zero;
						if (boolValue) {
							value = one;
						}					
					} else {
						value = mPGW.getPropertyValue(objectHandle);
					}					
				} else if (propInfo.getDataType() == MFWInfoProperty.DATA_TYPE_BOOLEAN) {						
					boolean boolValue = mPGW.getBooleanPropertyValue(objectHandle);
					value = zero;
					if (boolValue) {						
						value = one;
					}
				} else {					
					value = mPGW.getPropertyValue(objectHandle);
				}
			}
		}		
		return value;
	}	
	
	/**
	 * Lists the children of parentHandle, or the top-level nodes when it is null, with the "*"
	 * query. It then tries the run locale, the default locale, the expression locale and finally
	 * each remaining supported locale. The first node whose name exactly matches idName is
	 * returned, with case counting, or null when none match.
	 */
	protected MFWNodeHandle findObjectByIDName(MFWNodeHandle parentHandle, String idName){
		
		MFWNodeHandle resultHandle = null;
		MFWNodeHandle[] handles = null;
		String queryPath = new String("*");
		MFWQuerySpec aQuerySpec = MFWQuerySpec.create(queryPath);
		
		if (parentHandle == null) {
			handles = mPGW.query(aQuerySpec);
		} else {
			handles = mPGW.queryObject(parentHandle, aQuerySpec);
		}
		
		if (handles == null) {
			return resultHandle;
		}
		
		String runLocale = getLocaleStringType(MAWorkingLocales.getRunLocale());
		resultHandle = findObjectByMatchingName(handles, idName, runLocale);
		if (resultHandle != null) {
			return resultHandle;
		}
		
		String defaultLocale = mWorkingLocales.getDefaultLocale();
		resultHandle = findObjectByMatchingName(handles, idName, defaultLocale);
		if (resultHandle != null) {
			return resultHandle;
		}
		
		String exprLocale = getLocaleStringType(MAWorkingLocales.getExpressionLocale());
		resultHandle = findObjectByMatchingName(handles, idName, exprLocale);
		if (resultHandle != null) {
			return resultHandle;
		}
		
		//look for the first supported language that has a match.
		Set<String> locales =  mWorkingLocales.getSupportedLocales();
		Iterator<String> it = locales.iterator();
		// The initial "en" is only a placeholder; the loop overwrites it before any use.
		String currentLocale = localeEn;
		while((it.hasNext()) && (resultHandle == null)) {
		    currentLocale = it.next();						    
		    if(!currentLocale.equals(runLocale) && !currentLocale.equals(defaultLocale) && !currentLocale.equals(exprLocale)) {
				resultHandle = findObjectByMatchingName(handles, idName, currentLocale);
		    }
		}
					
		return resultHandle;
		
	}
	
	/**
	 * Only object nodes are compared, and the first match in array order wins; an empty array
	 * gives null.
	 */
	protected MFWNodeHandle findObjectByMatchingName(MFWNodeHandle[] handles, String idName, String workingLocale){
		MFWNodeHandle resultHandle = null;
		
		for (int k = 0; k < handles.length; k++) {
            	
			MFWNodeHandle handle = handles[k];
			MFWInfo info = handle.getInfo();
			
            /* skips prop and drill nodes; node type 2 is an object node */
			if (info.getNodeType() == MFWInfo.NODE_TYPE_OBJECT) {
                
				// compute name property for this object
				String name = getProperty(handle, NAME, false, workingLocale);
                    
				if ((name != null) && (name.compareTo(idName) == 0)) {
                    resultHandle = handle;
                    break;
                }
            }                
        }
		
		return resultHandle;
	}
	
	/*
	 * Gets the working locale of the given type, falling back to English when none is set.
	 */
	private String getLocaleStringType(int localeType){
		
		// Both the overloads of getProperty that take a locale type and findObjectByIDName resolve
		// locales through this method.
		String workLocale = mWorkingLocales.getWorkingLocale(localeType);
		
		if (workLocale == null) {
			workLocale = localeEn;
		}else if (workLocale.length() == 0) {
			workLocale = localeEn;
		}
		
		return workLocale;
	}

	protected MFWNodeHandle getParentNamespace(MFWNodeHandle child) {
		return getParent(child, MODEL_RES.RID_namespace);
	}

	protected MFWNodeHandle getParentDimension(MFWNodeHandle child) {
		return getParent(child, MODEL_RES.RID_dimension);
	}

	/**
	 * The search starts at the immediate parent, so the child never matches itself. The first
	 * ancestor with the given resource ID is returned, or null once the walk passes the root.
	 */
	protected MFWNodeHandle getParent(MFWNodeHandle child, short parentType) {
		
		MFWNodeHandle parent = child.getParent();
		short type = parent.getInfo().getRID();
		while (type != parentType) {
			parent = parent.getParent();
			if (parent == null)
				return null;
			type = parent.getInfo().getRID();
		}
		return parent;
	}
		
	protected MFWGateway getMFWGateway() {
		return mPGW;
	}
		
	protected MAWorkingLocales getWorkingLocales() {
		return mWorkingLocales;
	}
	
	/**
	 * These names have no model node, so getProperty answers null for them.
	 */
	private boolean isVirtualProperty(String name) {
		if (name.equals("_path") || name.equals("_ref")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Gives the child info for propName, or null when the node type has no such property.
	 * "dimension" is accepted only when its info is a property node (type 1); any other kind is
	 * treated as invalid.
	 */
	private MFWInfo isValidProperty(MFWNodeHandle parent, String propName) {
		
		MFWInfo info = parent.getInfo();
		MFWInfo childInfo = info.findChildInfo(propName);
		
		if (childInfo != null) {			
			if (propName.equals("dimension")) {
				// only accept the property node (node type 1).
				short type = childInfo.getNodeType();
				if (type != 1) {
					childInfo = null;
				}
			}
		}
		return childInfo;		
	}
	
	/**
	 * Shared by all instances; buildRootMun logs model exceptions here before falling back to the
	 * stored rootMUN.
	 */
	protected static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
	private String localeEn = "en";
	
	/**
	 * This is the same gateway that getMFWGateway returns, and subclasses may use it directly.
	 */
	protected MFWGateway mPGW = null;
	private MFWNodeHandle mProjectNode = null;
	private MAWorkingLocales mWorkingLocales = null;
	
	private static final String NAME = "name";

    protected static final MFWModelRes MODEL_RES = MFWModelRes.getInstance();
    
}
