/*
 * Collects the locales and the per-dimension alias tables used while building a model from a
 * dimensional metadata source, and writes them into the model and into metadata requests. The
 * constructor parses alias info only for "TM" sources. setupLocales must run before the
 * locale-reading methods, because they take index 0 of mLocales as the design locale.
 * setupAlaisParamMaps must run before setAialsTableMapRefForDimension, because it stores each
 * dimension's parameter map ID that the latter writes onto dimension nodes. addAliasTables and
 * addLocalizedProperties then add one entry per locale to requests or nodes.
 */
package com.norbevia.mfwa4j.adaptorDimMDDS;

import com.norbevia.mfw4j.framework.MFWCrnIDGenerator;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

final class MFWDimLocaleHelper
{
	  /**
	   * Holds, for one dimension, its name and its alias table per locale. Once
	   * setupAlaisParamMaps has run, it also holds the ID of the parameter map built from those
	   * aliases; mParamMapRef stays null until then.
	   */
	  private static class DimAliasInfo
	  {
		    DimAliasInfo(String dimName)
		    {
			      mDimName = dimName;
			      mLocale2Aliases = new HashMap<String, String>();
			      mParamMapRef = null;
			    } 

	  void destroy()
	  {
	    mLocale2Aliases.clear();
	  } 

	    private String mDimName = null;
	    private HashMap<String, String> mLocale2Aliases = null;
	    private String mParamMapRef = null;
	  }

	  private ArrayList<String> mLocales = null;
	  private HashMap<String, DimAliasInfo>mDimension2Aliases = null;
	  
	  /**
	   * Alias info is parsed only for "TM" sources. Other sources keep an empty dimension map, and
	   * their alias info is read straight from the metadata source when it is needed.
	   */
	  MFWDimLocaleHelper(MFWMetadataSource aMetadataSrc) {
		  	mLocales = new ArrayList<String>();
		    mDimension2Aliases = new HashMap<String, DimAliasInfo>();

		    if("TM".equals(aMetadataSrc.getType())){
		      extractDimensionBasedAliasInfo(aMetadataSrc);
		    }
	  }

	  /**
	   * Clears the locale list and each dimension's alias map before dropping the dimensions
	   * themselves.
	   */
	  void destroy()
	  {
		  mLocales.clear();

	    	Iterator<DimAliasInfo> itr = mDimension2Aliases.values().iterator();
	    	while (itr.hasNext()) {
	    		DimAliasInfo aliasInfo = itr.next();
	    		aliasInfo.destroy();
	    	  } 

	    	 mDimension2Aliases.clear();
	  }

	  /**
	   * Fills mLocales so that index 0 is the design locale. The materialization branch appends
	   * the request's content locale to the current list. The link branch replaces the list with
	   * the project's locales, default first. Only an initial setup writes the locales back onto
	   * the project node.
	   */
	  void setupLocales(MFWRequestContextUser aContext,
			  			MFWNodeObject projNode, 
			  			MFWNodeObject linkNodeParent,
			  			boolean isInitialSetup)
	  {

		    // Get project locales
		    if (linkNodeParent == null)		// build for materialization scenario: use the content locale of the request
		    {
		      mLocales.add(aContext.getContentLocale());
		    }
		    else // build for link scenario, use locales from the model
		    {
		      mLocales = getProjectLocales(linkNodeParent);
		    }

		    if (isInitialSetup) { setupProjectLocales(projNode); }

		    MFWException.ASSERT(mLocales.size() > 0, "Expecting at least one project locale");
		  }

	  /**
	   * Adds one child node of the given property type that carries a locale and a value, for
	   * example a name entry for "fr".
	   */
	  MFWNodeObject addLocalizedProp(MFWNodeObject parentObj,
			  							short ridPropName,
			  							String sValue,
			  							String sLocale)
	  {
		    MFWNodeObject locProp = parentObj.addObjectNode(ridPropName);
		    locProp.addProperty(MFWModelRes.getInstance().RID_locale, sLocale);
		    locProp.addProperty(MFWModelRes.getInstance().RID__Value, sValue);

		    return locProp;
	  } 

	  String getDesignLocale() { return mLocales.get(0); }
	  
	  ArrayList<String> getAllLocales() { return mLocales; }

	  /**
	   * Writes the first locale as the default, then writes every locale, the first included, as a
	   * locale property; getProjectLocales reads this same layout back.
	   */
	  private void setupProjectLocales(MFWNodeObject projNode)
	  {
		    MFWModelRes gModelRes = MFWModelRes.getInstance();
	    	projNode.addProperty(gModelRes.RID_defaultLocale, mLocales.get(0));

		    for (int idx = 0; idx < mLocales.size(); idx++)
		    {
		      projNode.addProperty(gModelRes.RID_locale, mLocales.get(idx));
		    }
	  }

	  /**
	   * For "TM" sources, creates one map per dimension and keeps its ID in that dimension's info.
	   * For other sources, creates a single map named after the data source from the source's
	   * locale-to-alias pairs and links it from the data source node. Either way the maps go under
	   * the project's parameterMaps node, which is created if absent.
	   */
	  void setupAlaisParamMaps(MFWMetadataSource aMetadataSrc, MFWCrnIDGenerator idGenerator, MFWNodeObject projNode, MFWNodeObject dataSrcNode, String sDataSrcName) {
		  MFWModelRes gModelRes = MFWModelRes.getInstance();
		  
		    // When the source reports no aliases, nothing is created, not even parameterMaps.
		    if (aMetadataSrc.getAliasInfo().size() == 0) return; // no alias in the metadata

		    MFWNodeObject paramMaps = projNode.getObjectNode(gModelRes.RID_parameterMaps);
		    if (paramMaps == null) paramMaps = projNode.addObjectNode(gModelRes.RID_parameterMaps);

		    if ("TM".equals(aMetadataSrc.getType())) {
		    	Iterator<DimAliasInfo> itr = mDimension2Aliases.values().iterator();
		    	while (itr.hasNext()) {
		    		DimAliasInfo aliasInfo = itr.next();
		    		aliasInfo.mParamMapRef = createAlaisParamMap(idGenerator, paramMaps, aliasInfo.mDimName, aliasInfo.mLocale2Aliases);
		    	  } 
		    	  
		      }
		      else
		      {
		        String sMapID = createAlaisParamMap(idGenerator, paramMaps, sDataSrcName, aMetadataSrc.getAliasInfo());
		        dataSrcNode.addProperty(gModelRes.RID_aliasTableMapRef, sMapID);
		      }
	  }

	  /**
	   * Adds a parameter map whose entries pair each key, a locale, with its alias table, and
	   * returns the map's ID property. The map name and each key come from idGenerator.generate,
	   * given the new node and the proposed text.
	   */
	  private String createAlaisParamMap(MFWCrnIDGenerator idGenerator, MFWNodeObject paramMaps, String sParamMapName, Map localTablePairs)
	  {
		    int offset = 0;
		    MFWModelRes gModelRes = MFWModelRes.getInstance();

		    MFWNodeObject paramMap = paramMaps.addObjectNode(gModelRes.RID_parameterMap);
		    String sCleanedName = null;

		    // use the part after the last underscore as the map name
		    offset = sParamMapName.lastIndexOf('_');

		    // For example, "Sales_Cube" gives "Cube". A name without '_' gives offset -1 and is
		    // used whole. A name ending in '_' falls back to "parameterMap".
		    if (offset != 0) sCleanedName = offset + 1 < sParamMapName.length() ? sParamMapName.substring(offset + 1) : "parameterMap";

		    String sUsedName = idGenerator.generate(paramMap, sCleanedName, true);
		    paramMap.addProperty(gModelRes.RID_name, sUsedName);

		    Iterator entriesIter = localTablePairs.entrySet().iterator();
		    while (entriesIter.hasNext())
		    {
		      Map.Entry entry = (Map.Entry)entriesIter.next();
		      MFWNodeObject mapEntry = paramMap.addObjectNode(gModelRes.RID_parameterMapEntry);
		      String aName = idGenerator.generate(mapEntry, (String)entry.getKey(), true);
		      mapEntry.addProperty(gModelRes.RID_key, aName);
		      mapEntry.addProperty(gModelRes.RID_value, (String)entry.getValue());
		    }
		    String sMapID = paramMap.getPropertyValue(gModelRes.RID_ID);
		    return sMapID;
		  }

	  /**
	   * Only dimensions whose unique name appeared in the alias info get an aliasTableMapRef. It
	   * points at the map made by setupAlaisParamMaps; before that call, mParamMapRef is still
	   * null.
	   */
	  void setAialsTableMapRefForDimension(MFWNodeObject objDim, String dimUName)
	  {
		    DimAliasInfo anAliasInfo = mDimension2Aliases.get(dimUName);
		    if (anAliasInfo != null){
		      objDim.addProperty(MFWModelRes.getInstance().RID_aliasTableMapRef, anAliasInfo.mParamMapRef);
		    }
	  }

	  /**
	   * Splits each alias key on the delimiter into dimension unique name, dimension name and
	   * locale; the value is the alias table. Keys that do not give exactly three parts are
	   * skipped. The first key seen for a unique name fixes the dimension name, and a repeated
	   * locale for the same dimension overwrites the earlier alias.
	   */
	  private void extractDimensionBasedAliasInfo(MFWMetadataSource aMetadataSrc)
	  {
		    DimAliasInfo anAliasInfo;
		    Map.Entry aPair;
		    ArrayList vSplitAliasInfo;
		    Iterator keyValuePairs = aMetadataSrc.getAliasInfo().entrySet().iterator();

		    while (keyValuePairs.hasNext())
		    {
		      aPair = (Map.Entry)keyValuePairs.next();

		      // key holds dimension unique name, dimension name and locale
		      vSplitAliasInfo = new ArrayList();
		      MFWStringHelper.split((String)aPair.getKey(), "+++***DELIMITER***+++", vSplitAliasInfo);
		      if (vSplitAliasInfo.size() != 3) continue;

		      anAliasInfo = mDimension2Aliases.get(vSplitAliasInfo.get(0));
		      if (anAliasInfo == null)
		      {
		        anAliasInfo = new DimAliasInfo((String)vSplitAliasInfo.get(1));

		        mDimension2Aliases.put((String)vSplitAliasInfo.get(0), anAliasInfo);
		      }

		      anAliasInfo.mLocale2Aliases.put((String)vSplitAliasInfo.get(2), (String)aPair.getValue());
		    }

		  }

	  /**
	   * The design locale always gets sValue. For each further locale, a response entity supplies
	   * that locale's value through MFWMetadataResponse, falling back to sValue when it has none;
	   * without an entity, sValue is repeated. The node returned is the design-locale one.
	   */
	  MFWNodeObject addLocalizedProperties(MFWNodeObject parentObj, short ridPropName, String sValue, Element responseEntity, String mddsPropName) {
		    MFWNodeObject locProp = addLocalizedProp(parentObj, ridPropName, sValue, getDesignLocale());

		    for (int idx = 1; idx < mLocales.size(); idx++)
		    {
		      String aLocale = mLocales.get(idx);
		      if (responseEntity != null) // link scenario, properties MUST come from metadata provider
		      {
		        String sLocalizedVal = MFWMetadataResponse.getPropertyValue(responseEntity, mddsPropName, aLocale);
		        addLocalizedProp(parentObj, ridPropName, sLocalizedVal != null ? sLocalizedVal : sValue, aLocale);
		      }
		      else
		      {
		        addLocalizedProp(parentObj, ridPropName, sValue, aLocale);
		      }
		    }
		    return locProp;
		  } 

	  /**
	   * For a "Dimensions" request, adds the alias tables of every dimension. For other "TM"
	   * requests, adds only those of the dimension enclosing parentNode. For non-TM sources, adds
	   * the source's own locale-to-alias map.
	   */
	  void addAliasTables(MFWMetadataSource aMetadataSrc, MFWNodeObject parentNode, MFWMetadataRequest aMDRequest) {
		  MFWModelRes gModelRes = MFWModelRes.getInstance();
		  
		    if("TM".equals(aMetadataSrc.getType())){
		      if ("Dimensions".equals(aMDRequest.getMetadataClass()))
		      {
		       	Iterator itr = mDimension2Aliases.values().iterator();
			    while (itr.hasNext()){
			    		DimAliasInfo aliasInfo = (DimAliasInfo)itr.next();
			    		addAliasTablesForLocales(aliasInfo.mLocale2Aliases, aMDRequest);
			    	  } 
		      }
		      else // get dimension from node first, then dump all locales for that dimension
		      {
		        // get external name and locate the alias first
		        String propExtName = null;
		        // Walks up from parentNode until a dimension's externalName is found, stopping at
		        // a namespace node or when there is no parent. The external name is then used as
		        // the key into the dimension map.
		        while (propExtName == null && parentNode != null && parentNode.getNameRID() != gModelRes.RID_namespace)
		        {
		          if (parentNode.getNameRID() == gModelRes.RID_dimension)
		          {
		            propExtName = parentNode.getPropertyValue(gModelRes.RID_externalName);
		          }
		          parentNode = parentNode.getParentObject();
		        }

		        if (propExtName != null)
		        {
		          DimAliasInfo aliasInfo = mDimension2Aliases.get(propExtName);
		          if (aliasInfo != null) addAliasTablesForLocales(aliasInfo.mLocale2Aliases, aMDRequest);
		        }
		      }
		    }
		    else
		    {
		      addAliasTablesForLocales(aMetadataSrc.getAliasInfo(), aMDRequest);
		    }
		  } 

	  /**
	   * The design locale's table is added only when it is non-empty, but every other locale is
	   * added even without a table; addAliasTable then writes only its lang attribute.
	   */
	  private void addAliasTablesForLocales(Map local2AliasTables, MFWMetadataRequest aMDRequest)
	  {
		    // need to add the AliasTables of the locales for the model demanded
		    String sAliasTable = (String)local2AliasTables.get((String)mLocales.get(0));
		    if (sAliasTable != null && sAliasTable.length() > 0) aMDRequest.addAliasTable(mLocales.get(0), sAliasTable);
		    for (int idx = 1; idx < mLocales.size(); idx++)
		    {
		      sAliasTable = (String)local2AliasTables.get((String)mLocales.get(idx));
		      aMDRequest.addAliasTable(mLocales.get(idx), sAliasTable);
		    }
	   }

	  /**
	   * Returns the project's default locale first, followed by its other locale properties in
	   * stored order with the default removed. For default "en" and locales fr, en, de, the result
	   * is en, fr, de.
	   */
	  static ArrayList<String> getProjectLocales(MFWNodeObject objNode)
	  {
		    MFWModelRes gModelRes = MFWModelRes.getInstance();
		    MFWNodeObject parentProj = objNode.getCluster().getRootNode().getObjectNode(gModelRes.RID_project);

		    MFWException.ASSERT(parentProj != null, "Parent project node must exist");
		    List<String> vModelLocales = parentProj.getPropertyValues(gModelRes.RID_locale);
		    ArrayList<String> outLocales = new ArrayList<String>(vModelLocales.size());
		    String defaultLocale = parentProj.getPropertyValue(gModelRes.RID_defaultLocale);
		    MFWException.ASSERT(defaultLocale != null && defaultLocale.length() > 0, "Expecting a valid default locale");
		    outLocales.add(defaultLocale);
		    for (int idx = 0; idx < vModelLocales.size(); idx++){
		      	if (!defaultLocale.equals(vModelLocales.get(idx))) outLocales.add(vModelLocales.get(idx));
		    }
		    return outLocales;
	   }

	  /**
	   * Finds the name child nodes whose locale matches aLocale and returns the value of the first
	   * one. When none exists or it has no value, the failure is reported through
	   * MFWException.ASSERT with the locale and the node name.
	   */
	  static String getLocalizedName(MFWNodeObject objNode, String aLocale)
	  {
		    String outValue = null;
		    MFWModelRes gModelRes = MFWModelRes.getInstance();
		    
		    ArrayList<MFWNodeObject> vNames = new ArrayList<MFWNodeObject>();

		    objNode.findObjectNodes(gModelRes.RID_name, gModelRes.RID_locale, aLocale, vNames);

		    if (vNames.size() > 0)
		    {
		      outValue = vNames.get(0).getPropertyValue(gModelRes.RID__Value);
		    }

		    if (outValue == null)
		    {
		      StringBuffer msg = new StringBuffer("Unable to find a name entry for locale:");
		      msg.append(aLocale);
		      msg.append(" for object of type:");
		      msg.append(objNode.getName());
		      MFWException.ASSERT(false, msg.toString());
		    }

		    return outValue;
	  }

}
