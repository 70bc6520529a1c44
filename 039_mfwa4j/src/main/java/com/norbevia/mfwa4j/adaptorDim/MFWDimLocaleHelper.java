/*
 * Builds the ordered locale list for a model and writes localized properties, project locale
 * settings and alias-table parameter maps into the node tree. The constructor takes its first
 * locales from the metadata source's alias-info keys. For "TM" sources it also groups the alias
 * entries by dimension. setupLocales then appends to that list or replaces it. Its first entry is
 * the design locale that every later call relies on. setupAlaisParamMaps must run before
 * setAialsTableMapRefForDimension, because it stores the map IDs that the latter copies onto
 * dimension nodes. getAliasTables builds per-locale alias strings from the same state.
 */
package com.norbevia.mfwa4j.adaptorDim;

import com.norbevia.mfw4j.framework.MFWCrnIDGenerator;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocalizedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MFWDimLocaleHelper
{
    /**
     * Chooses which MetadataRecord field the record-based addLocalizedProperties reads for the
     * non-design locales; ePropertyUnknown reaches the assertion in its switch.
     */
    enum ELocalizedProp
    {
        ePropertyUnknown,
        ePropertyCaption,
        ePropertyDescription,
        ePropertyMacroName
    }

    /**
     * Ordered locales; index 0 is the design locale used by getDesignLocale, setupProjectLocales
     * and addAliasTablesForLocales, so its order matters.
     */
    private ArrayList<String> mLocales=null;
    /**
     * Keyed by the first delimited part of each "TM" alias key; filled only by
     * extractDimensionBasedAliasInfo and empty for other source types.
     */
    private HashMap<String, DimAliasInfo> mDimension2Aliases=null;

    //////////////////////////////////////////////////////////////////////////

    private static class DimAliasInfo
    {
        //////////////////////////////////////////////////////////////////////////
        DimAliasInfo(String dimName)
        {
            // mDimName is the second delimited part of the alias key, not the map key, and becomes
            // the parameter map name.
            mDimName=dimName;
            mLocale2Aliases=new HashMap<String, String>();
        }

        //////////////////////////////////////////////////////////////////////////
        void destroy()
        {
            mLocale2Aliases.clear();
        }

        //////////////////////////////////////////////////////////////////////////
        private String mDimName=null;
        /**
         * Locale to alias-table string for this one dimension.
         */
        private HashMap<String, String> mLocale2Aliases=null;
        /**
         * ID of the parameter map built for this dimension; stays null until setupAlaisParamMaps
         * runs and is copied as is by setAialsTableMapRefForDimension.
         */
        private String mParamMapRef=null;
    };

    /////////////////////////////////////////////////////////////////////////////////
    static ArrayList<String> getProjectLocales(MFWNodeObject objNode)
    {
        // Returns the default locale first, then the project's stored locales in order, skipping
        // entries equal to the default; e.g. default "en" with stored [fr, en, de] gives [en, fr,
        // de].
        MFWModelRes gModelRes=MFWModelRes.getInstance();
        // The project is looked up from the cluster's root node, not by walking up from objNode.
        MFWNodeObject parentProj=objNode.getCluster().getRootNode().getObjectNode(gModelRes.RID_project);
        MFWException.ASSERT(parentProj!=null, "Parent project node must exist");
        
        List<String> vModelLocales=parentProj.getPropertyValues(gModelRes.RID_locale);
        ArrayList<String> outLocales=new ArrayList<String>(vModelLocales.size());
        String defaultLocale=parentProj.getPropertyValue(gModelRes.RID_defaultLocale);
        MFWException.ASSERT(defaultLocale!=null && defaultLocale.length()>0, "Expecting a valid default locale");
        outLocales.add(defaultLocale);
        for(int idx=0; idx<vModelLocales.size(); idx++)
        {
            if(!defaultLocale.equals(vModelLocales.get(idx)))
            {
                outLocales.add(vModelLocales.get(idx));
            }
        }
        return outLocales;
    }

    /////////////////////////////////////////////////////////////////////////////////
    static String getLocalizedName(MFWNodeObject objNode, String aLocale)
    {
        String outValue=null;
        MFWModelRes gModelRes=MFWModelRes.getInstance();
        ArrayList<MFWNodeObject> vNames=new ArrayList<MFWNodeObject>();
        // Collects every name child whose locale property matches; when several match, the last
        // one found wins.
        objNode.findObjectNodes(gModelRes.RID_name, gModelRes.RID_locale, aLocale, vNames);
        if(vNames.size()>0)
        {
            outValue=vNames.get(vNames.size()-1).getPropertyValue(gModelRes.RID__Value);
        }
        // Missing match or a null value both end in the assertion.
        if(outValue==null)
        {
            StringBuffer msg=new StringBuffer("Unable to find a name entry for locale:");
            msg.append(aLocale);
            msg.append(" for object of type:");
            msg.append(objNode.getName());    
            MFWException.ASSERT(false, msg.toString());
        }
        return outValue;
    }

    /////////////////////////////////////////////////////////////////////////////////
    MFWDimLocaleHelper(MFWMetadataSource aMetadataSrc)
    {
        mLocales=new ArrayList<String>();
        // setup the locales from the alias info of the metadata source
        Set<String> locales=aMetadataSrc.getAliasInfo().keySet();
        if(!locales.isEmpty())
        {
            mLocales.addAll(locales);
        }

        ///////////////////////////////////////////////////////////////////////////////
        mDimension2Aliases=new HashMap<String, DimAliasInfo>();
        // Only "TM" sources are regrouped per dimension; other types keep using the flat alias
        // info in setupAlaisParamMaps and getAliasTables.
        if("TM".equals(aMetadataSrc.getType()))
        {
            extractDimensionBasedAliasInfo(aMetadataSrc);
        }
    }

    /**
     * After this the locale list is empty, so getDesignLocale and any method reading index 0 would
     * fail until locales are set up again.
     */
    void destroy()
    {
        mLocales.clear();

        //////////////////////////////////////////////////////////////////////////
        Iterator<DimAliasInfo> itr=mDimension2Aliases.values().iterator();
        while(itr.hasNext())
        {
            DimAliasInfo aliasInfo=itr.next();
            aliasInfo.destroy();
        }
        mDimension2Aliases.clear();
    }

    /////////////////////////////////////////////////////////////////////////////////
    void setupLocales(MFWRequestContextUser aContext, MFWNodeObject projNode, MFWNodeObject linkNodeParent, boolean isInitialSetup) 
    {
        ///////////////////////////////////////////////////////////////////////////////
        // with a link node parent, the locale array is built from the existing project nodes
        if(linkNodeParent==null)
        {
            // Appends after any locales taken from the alias info, so the design locale stays the
            // first alias-info key when there is one.
            mLocales.add(aContext.getContentLocale());
        }
        else
        {
            // Replaces the list entirely, dropping the locales taken from the alias info in the
            // constructor.
            mLocales=MFWDimLocaleHelper.getProjectLocales(linkNodeParent);
        }

        ///////////////////////////////////////////////////////////////////////////////
        if(isInitialSetup)
        {
            // Project locale properties are written only on the initial setup, so later calls do
            // not add duplicate locale entries.
            setupProjectLocales(projNode);
        }

        ///////////////////////////////////////////////////////////////////////////////
        MFWException.ASSERT(mLocales.size()>0, "Expecting at least one project locale");
    }

    /////////////////////////////////////////////////////////////////////////////////
    MFWNodeObject addLocalizedProp(MFWNodeObject parentObj, short ridPropName, String sValue, String sLocale)
    {
        // Each call adds a new child node, even if one for the same locale already exists under
        // parentObj.
        MFWNodeObject locProp=parentObj.addObjectNode(ridPropName);
        locProp.addProperty(MFWModelRes.getInstance().RID_locale, sLocale);
        locProp.addProperty(MFWModelRes.getInstance().RID__Value, sValue);
        return locProp;
    }

    /////////////////////////////////////////////////////////////////////////////////
    String getDesignLocale()
    {
        // Requires at least one locale; setupLocales asserts this.
        return mLocales.get(0);
    }

    /////////////////////////////////////////////////////////////////////////////////
    ArrayList<String> getAllLocales()
    {
        // Returns the live list, so callers that modify it change this helper's state.
        return mLocales;
    }

    /////////////////////////////////////////////////////////////////////////////////
    void setupAlaisParamMaps(MFWMetadataSource aMetadataSrc, MFWCrnIDGenerator idGenerator, MFWNodeObject projNode, MFWNodeObject dataSrcNode, String sDataSrcName)
    {
        MFWModelRes gModelRes=MFWModelRes.getInstance();

        //////////////////////////////////////////////////////////////////////////
        if(aMetadataSrc.getAliasInfo().size()==0)
        {
            return;
        }

        //////////////////////////////////////////////////////////////////////////
        MFWNodeObject paramMaps=projNode.getObjectNode(gModelRes.RID_parameterMaps);
        // Reuses an existing parameterMaps container so repeated calls add maps next to earlier
        // ones.
        if(paramMaps==null)
        {
            paramMaps=projNode.addObjectNode(gModelRes.RID_parameterMaps);
        }

        //////////////////////////////////////////////////////////////////////////
        // one parameter map per dimension for TM sources, otherwise one per data source
        if("TM".equals(aMetadataSrc.getType()))
        {
            Iterator<DimAliasInfo> itr=mDimension2Aliases.values().iterator();
            while(itr.hasNext())
            {
                DimAliasInfo aliasInfo=itr.next();
                // The returned ID is kept on the DimAliasInfo for setAialsTableMapRefForDimension.
                aliasInfo.mParamMapRef=createAlaisParamMap(idGenerator, paramMaps, aliasInfo.mDimName, aliasInfo.mLocale2Aliases);
            }
        }
        else
        {
            // Here the flat alias info, keyed by locale, becomes a single map named after the data
            // source.
            String sMapID=createAlaisParamMap(idGenerator, paramMaps, sDataSrcName, aMetadataSrc.getAliasInfo());
            // adding it to the data source as a property
            dataSrcNode.addProperty(gModelRes.RID_aliasTableMapRef, sMapID);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    private String createAlaisParamMap(MFWCrnIDGenerator idGenerator, MFWNodeObject paramMaps, String sParamMapName, Map localTablePairs)
    {
        MFWModelRes gModelRes=MFWModelRes.getInstance();

        MFWNodeObject paramMap=paramMaps.addObjectNode(gModelRes.RID_parameterMap);   
        // cleanup any leading underscores
        String sCleanedName=null;
        // Reads charAt(0), so sParamMapName must not be empty.
        if(sParamMapName.charAt(0)=='_')
        {
            int offset=1;
            for(; offset<sParamMapName.length(); offset++)
            {
                if(sParamMapName.charAt(offset)!='_')
                {
                    break;
                }
            }
            // e.g. "__Sales" becomes "Sales"; a name made only of underscores such as "___"
            // becomes "parameterMap".
            sCleanedName=offset<sParamMapName.length() ?
                sParamMapName.substring(offset) : "parameterMap";
        }
        else
        {
            sCleanedName=sParamMapName;
        }

        // generating the name of the parameter map
        String sUsedName=idGenerator.generate(paramMap, sCleanedName, true);
        paramMap.addProperty(gModelRes.RID_name, sUsedName);

        // adding the entries to the parameter map
        Iterator entriesIter=localTablePairs.entrySet().iterator();
        while(entriesIter.hasNext())
        {
            Map.Entry entry=(Map.Entry)entriesIter.next();

            // adding a parameter map entry for each locale
            MFWNodeObject mapEntry=paramMap.addObjectNode(gModelRes.RID_parameterMapEntry);
            // Each key (a locale) also passes through the generator; the value is the alias-table
            // string.
            String aName=idGenerator.generate(mapEntry, (String)entry.getKey(), true);
            mapEntry.addProperty(gModelRes.RID_key, aName);
            mapEntry.addProperty(gModelRes.RID_value, (String)entry.getValue());
        }

        // The ID is read back from the new node and returned so the data source or dimension can
        // reference the map.
        String sMapID=paramMap.getPropertyValue(gModelRes.RID_ID);
        return sMapID;
    }

    /////////////////////////////////////////////////////////////////////////////////
    void setAialsTableMapRefForDimension(MFWNodeObject objDim, String dimUName)
    {
        ///////////////////////////////////////////////////////////////////////////////
        DimAliasInfo anAliasInfo=mDimension2Aliases.get(dimUName);
        // Dimensions without alias info get no reference; dimUName must match the first delimited
        // part of the alias key.
        if(anAliasInfo!=null)
        {
            objDim.addProperty(MFWModelRes.getInstance().RID_aliasTableMapRef, anAliasInfo.mParamMapRef);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    private void setupProjectLocales(MFWNodeObject projNode)
    {
        MFWModelRes gModelRes=MFWModelRes.getInstance();
        // The default locale is also repeated among the locale entries, which is why
        // getProjectLocales skips it when reading back.
        projNode.addProperty(gModelRes.RID_defaultLocale, mLocales.get(0));
        for(int idx=0; idx<mLocales.size(); idx++)
        {
            projNode.addProperty(gModelRes.RID_locale, mLocales.get(idx));
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    private void extractDimensionBasedAliasInfo(MFWMetadataSource aMetadataSrc)
    {
        ///////////////////////////////////////////////////////////////////////////////
        Iterator keyValuePairs=aMetadataSrc.getAliasInfo().entrySet().iterator();
        while(keyValuePairs.hasNext())
        {
            Map.Entry aPair=(Map.Entry)keyValuePairs.next();
            ArrayList vSplitAliasInfo = new ArrayList();
            // Splits the key into dimension key, dimension name and locale; e.g.
            // "D1"+delimiter+"Sales"+delimiter+"en" with value "T1" sets mDimension2Aliases["D1"]
            // locale "en" to "T1".
            MFWStringHelper.split((String)aPair.getKey(), "+++***DELIMITER***+++", vSplitAliasInfo); 
            // Keys that do not split into exactly three parts are ignored.
            if(vSplitAliasInfo.size()==3)
            {
                DimAliasInfo anAliasInfo=mDimension2Aliases.get((String)vSplitAliasInfo.get(0));
                if(anAliasInfo==null)
                {
                    // The dimension name comes from the first entry seen for that key; later
                    // entries with another name do not change it.
                    anAliasInfo=new DimAliasInfo((String)vSplitAliasInfo.get(1));
                    mDimension2Aliases.put((String)vSplitAliasInfo.get(0), anAliasInfo);
                }
                // A repeated locale for the same dimension overwrites the earlier alias table.
                anAliasInfo.mLocale2Aliases.put((String)vSplitAliasInfo.get(2), (String)aPair.getValue()); 
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    MFWNodeObject addLocalizedProperties(MFWNodeObject parentObj, short ridPropName, String sValue,
                                         MetadataRecord responseEntity, ELocalizedProp eProp)
    {
        // The design-locale entry always carries sValue, whatever the record holds.
        MFWNodeObject locProp=addLocalizedProp(parentObj, ridPropName, sValue, getDesignLocale());

        ///////////////////////////////////////////////////////////////////////////////
        int startWith=1;
        // The caption is read whatever eProp is, so its override flag also decides the start index
        // for descriptions and macro names.
        LocalizedString string=null;
        if(responseEntity!=null)
        {
            string=responseEntity.getCaption();
        }
        // With an overriding caption the loop starts at 0, so the design locale gets a second
        // entry holding the record's value.
        if(string!=null && ((ILocalizedString)string).isOverrideDefault())
        {
            startWith=0;
        }

        ///////////////////////////////////////////////////////////////////////////////
        for(int idx=startWith; idx<mLocales.size(); idx++)
        {
            String aLocale=mLocales.get(idx);
            // With no record, each remaining locale just repeats sValue.
            if(responseEntity!=null)
            {
                String sLocalizedVal=null;
                switch(eProp)
                {
                case ePropertyCaption:
                    sLocalizedVal=string!=null ? string.toString(aLocale) : null;
                    break;

                case ePropertyDescription:
                    // Description and name are not per-locale, so every locale receives the same
                    // value.
                    sLocalizedVal=responseEntity.getDescription();
                    break;

                case ePropertyMacroName:
                    sLocalizedVal=responseEntity.getName();
                    break;
                
                default:
                    MFWException.ASSERT(false, "Unexpected localized property");
                    break;
                }

                // A null localized value falls back to sValue.
                addLocalizedProp(parentObj, ridPropName, sLocalizedVal!=null ? sLocalizedVal : sValue, aLocale);
            }
            else
            {
                addLocalizedProp(parentObj, ridPropName, sValue, aLocale);
            }
        }

        return locProp;
    }

    /////////////////////////////////////////////////////////////////////////////////
    MFWNodeObject addLocalizedProperties(MFWNodeObject parentObj, short ridPropName, String sValue,
                                         ILocalizedString sLocValue)
    {
        // Unlike the record-based overload, this always starts at index 1, so the design locale
        // gets only sValue.
        MFWNodeObject locProp=addLocalizedProp(parentObj, ridPropName, sValue, getDesignLocale());

        for(int idx=1; idx<mLocales.size(); idx++)
        {
            String aLocale=mLocales.get(idx);
            // sLocValue must be non-null whenever there is more than one locale.
            addLocalizedProp(parentObj, ridPropName, sLocValue.toString(aLocale), aLocale);
        }

        return locProp;
    }

    /////////////////////////////////////////////////////////////////////////////////
    Map<String, Object> getEmptyAliasTablesForLocales()
    {
        // LinkedHashMap keeps the locale order, with the design locale first and "" as every
        // value.
        Map<String, Object> locales=new LinkedHashMap<String, Object>();
        addEmptyAliasTablesForLocales(locales);
        return locales;
    }

    /////////////////////////////////////////////////////////////////////////////////
    Map<String, Object> getAliasTables(short objRID, MFWMetadataSource aMetadataSrc, MFWNodeObject parentNode)
    {
        MFWModelRes gModelRes=MFWModelRes.getInstance();

        ///////////////////////////////////////////////////////////////////////////////
        Map<String, Object>  outMap=new LinkedHashMap<String, Object> ();

        ///////////////////////////////////////////////////////////////////////////////
        // TMR sources get an empty place holder for every locale
        boolean isTMR="TMR".equals(aMetadataSrc.getType());
        // "TMR" sources are pre-filled with "" per locale and then take one of the dimension
        // branches below, not the flat one.
        if(isTMR)
        {
            addEmptyAliasTablesForLocales(outMap);
        }

        ///////////////////////////////////////////////////////////////////////////////
        if(!isTMR && !"TM".equals(aMetadataSrc.getType()))
        {
            // Sources other than "TM" and "TMR" use the flat locale-to-table alias info.
            addAliasTablesForLocales(aMetadataSrc.getAliasInfo(), outMap);
        }
        else if(objRID==gModelRes.RID_dimension || objRID==gModelRes.RID_cube)
        {
            // Dimensions and cubes merge the tables of all dimensions, joined per locale with ';'
            // in the HashMap's iteration order.
            Iterator<DimAliasInfo> itr=mDimension2Aliases.values().iterator();
            while(itr.hasNext())
            {
                DimAliasInfo aliasInfo=itr.next();
                addAliasTablesForLocales(aliasInfo.mLocale2Aliases, outMap);
            }
        }
        else
        {
            String propExtName=null; 
            // Walks up from parentNode until a dimension is found or a namespace or the root is
            // reached.
            while(propExtName==null && parentNode!=null && parentNode.getNameRID()!=gModelRes.RID_namespace)
            {
                if(parentNode.getNameRID()==gModelRes.RID_dimension)
                {
                    // the aliases are looked up by the external name of the enclosing dimension
                    propExtName=parentNode.getPropertyValue(gModelRes.RID_externalName);
                }
                // Moves up even after a match; the next loop check then stops because propExtName
                // is set.
                parentNode=parentNode.getParentObject();
            }

            // Nodes outside any dimension, or in a dimension with no alias info, get only the
            // "TMR" placeholders or an empty map.
            if(propExtName!=null)
            {
                DimAliasInfo aliasInfo=mDimension2Aliases.get(propExtName);
                if(aliasInfo!=null)
                {
                    addAliasTablesForLocales(aliasInfo.mLocale2Aliases, outMap);
                }
            }
        }

        return outMap;
    }

    /////////////////////////////////////////////////////////////////////////////////
    private void addEmptyAliasTablesForLocales(Map<String, Object> outMap)
    {
        for(String locale: mLocales)
        {
            outMap.put(locale, "");
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    private void addAliasTablesForLocales(Map<String, ? extends Object> local2AliasTables, Map<String, Object> outMap)
    {
        ///////////////////////////////////////////////////////////////////////////////
        // gets the first aliases
        String sAliasTable=(String)local2AliasTables.get((String)mLocales.get(0));
        // For the design locale, only a non-empty table is stored. A non-empty existing value is
        // joined with ';'.
        if(sAliasTable!=null && sAliasTable.length()>0)
        {
            // e.g. existing "A" and new "B" give "A;B"; an empty existing value such as a "TMR"
            // placeholder is replaced by "B".
            String existingValue=(String)outMap.get(mLocales.get(0));
            outMap.put(mLocales.get(0), existingValue!=null && existingValue.length()>0 ? existingValue+';'+sAliasTable : sAliasTable);
        }

        ///////////////////////////////////////////////////////////////////////////////
        // getting the rest of the aliasTables for the remaining languages
        for(int idx=1; idx<mLocales.size(); idx++)
        {
            String locale=mLocales.get(idx);
            sAliasTable=(String)local2AliasTables.get(locale);
            // For the other locales, an existing key with a non-null new table is updated: a null
            // existing value is replaced, otherwise the result is existing;new.
            if(outMap.containsKey(locale))
            {
                if(sAliasTable!=null)
                {
                    String existingValue=(String)outMap.get(locale);
                    if(existingValue==null)
                    {
                        outMap.put(mLocales.get(idx), sAliasTable);
                    }
                    else
                    {
                        sAliasTable=existingValue+';'+sAliasTable;
                        outMap.put(mLocales.get(idx), sAliasTable);
                    }
                }
            }
            else
            {
                // A locale not yet in the map is added even when its table is null; a later call
                // then replaces that null through the existingValue==null path.
                outMap.put(mLocales.get(idx), sAliasTable);
            }
        }
    }
};
