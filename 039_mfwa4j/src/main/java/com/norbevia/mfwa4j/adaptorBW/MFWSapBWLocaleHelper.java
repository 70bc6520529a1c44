/*
 * Keeps the ordered locale list for one metadata source and writes localized properties onto model
 * nodes. setupLocales must run first: it puts the request's content locale at index 0, which
 * serves as the design locale, followed by the source's alias locales. The add methods and
 * addAliasTablesForLocales then iterate that list, and getLocalizedName reads a value back for one
 * locale.
 */
package com.norbevia.mfwa4j.adaptorBW;

import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.ArrayList;
import java.util.Map;

final class MFWSapBWLocaleHelper
{
	
	private ArrayList 				mLocales = null;   // locales to be resolved for this metadata source
  
	/**
	 * Takes the value of the first name node whose locale matches; when none matches or its value
	 * is null, it fails the assertion with a message naming the locale and the node.
	 */
	static String getLocalizedName (MFWNodeObject objNode, String aLocale)
	{
	   String outValue = null;	
	   MFWModelRes gModelRes = MFWModelRes.getInstance();
	   ArrayList vNames = new ArrayList();
       objNode.findObjectNodes (gModelRes.RID_name, gModelRes.RID_locale, aLocale, vNames);
       if( vNames.size() > 0 )
       {
    	 MFWNodeObject aName = (MFWNodeObject) vNames.get (0);
         outValue = aName.getPropertyValue (gModelRes.RID__Value);
       }
       if( outValue == null )
       {	
    	 StringBuffer msg = new StringBuffer ("Unable to find a name entry for locale:");
    	 msg.append (aLocale);
    	 msg.append (" for object of type:");
    	 msg.append (objNode.getName());
         MFWException.ASSERT (false, msg.toString());
       }
       return outValue;
	}
	
   MFWSapBWLocaleHelper (MFWMetadataSource aMetadataSrc)
   {
       mLocales = new ArrayList();
   }
   
   
   void destroy()
   {
	   mLocales.clear();
   }
   
   void setupLocales (MFWRequestContextUser aContext, MFWMetadataSource aMetadataSrc, MFWNodeObject projNode, boolean isInitialSetup)
   {
 	   // Initialise mLocales with the info about aMetadataSrc...       
	    mLocales.clear();
	    mLocales.add (aContext.getContentLocale());
        Map allLocales = aMetadataSrc.getAliasInfo();
        // Removes by key from the map that getAliasInfo returns, then appends its values; e.g.
        // content locale en with alias entries en→en and de→de gives [en, de].
        allLocales.remove (aContext.getContentLocale()); // Remove the session locale lest it gets duplicated:
        mLocales.addAll (allLocales.values());
 	   
	    // Only the initial setup writes the default locale and the full locale list onto the
	    // project node.
	    if (isInitialSetup)
	 	    setupProjectLocales (projNode);
	 	
 	    MFWException.ASSERT ((mLocales.size() > 0), "Expecting at least one project locale");
   }
   
   
   MFWNodeObject addLocalizedProp (MFWNodeObject parentObj, short ridPropName, String sValue, String sLocale)
   {
 	   MFWNodeObject locProp = parentObj.addObjectNode (ridPropName);
 	   locProp.addProperty (MFWModelRes.getInstance().RID_locale, sLocale);
       locProp.addProperty (MFWModelRes.getInstance().RID__Value, sValue);
 	   return locProp;
   }
   
   String getDesignLocale() { return (String)mLocales.get(0); }
   
   ArrayList getAllLocales() { return mLocales; }
   
   private void setupProjectLocales (MFWNodeObject projNode)
   {
	   MFWModelRes gModelRes = MFWModelRes.getInstance();
 	   // Set the locales for this project:
 	   projNode.addProperty (gModelRes.RID_defaultLocale, (String)mLocales.get(0));
 	
 	   for (int idx=0; idx<mLocales.size(); idx++)
 	       projNode.addProperty (gModelRes.RID_locale, (String)mLocales.get(idx));
   }
   
   
   /**
    * The design locale gets sValue and the returned node. Each other locale gets the response
    * entity's value for that locale, or sValue when there is no entity or no value; e.g. [en, fr]
    * with no French value writes sValue twice.
    */
   MFWNodeObject addLocalizedProperties (MFWNodeObject parentObj, 
 		                                 short         ridPropName, 
 		                                 String        sValue, 
 		                                 MFWMetadataXQEResponseEntity responseEntity, 
 		                                 int           propID)
   {
	   // Start by the first locale:
	   MFWNodeObject locProp = addLocalizedProp (parentObj, ridPropName, sValue, getDesignLocale()); 
 	
	   // Add Aliases for other contents locales.  In case a value in unsupported locales is queried, use the first value:
	   for( int idx=1; idx<mLocales.size(); idx++ )
	   {
 		   String aLocale = (String)mLocales.get (idx);
 		   if( responseEntity != null )
 		   {
  	   	       String sLocalizedVal = responseEntity.getPropertyValue (propID, aLocale);
   		       addLocalizedProp (parentObj, ridPropName, (sLocalizedVal!= null) ? sLocalizedVal : sValue, aLocale);
 		   }
 		   else
 	           addLocalizedProp (parentObj, ridPropName, sValue, aLocale);
	   }
	   return locProp;
   }
   

   /**
    * Each locale is passed as both arguments of addAliasTable.
    */
   public void addAliasTablesForLocales (MFWMetadataXQERequest aMDRequest)
   {
      // Add an alias table for every locale:
	  for( int idx=0; idx<mLocales.size(); idx++ )  
  	    aMDRequest.addAliasTable ((String)mLocales.get (idx), (String)mLocales.get (idx));
   }
  
}
