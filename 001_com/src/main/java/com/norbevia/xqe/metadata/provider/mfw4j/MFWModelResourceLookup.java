/*
 * Maps fixed path-style names such as "/cube" or "/querySubject" to integer resource IDs read from
 * the MFWModelRes instance, so callers can turn a metadata element or attribute name into its ID.
 * One lazily created instance holds the table. getResourceID creates it on first use through the
 * synchronized initialiseInstance, then reads from its HashMap through getID. The private
 * constructor fills the table once, and afterwards it is only read. A name that is not in the
 * table gives null.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.HashMap;

/**
 * Lookups enum values for names from 
 * the Metadata Model Resouces
 */
public final class MFWModelResourceLookup 
{
  
    /**
     * Holds the one shared lookup table. It stays null until the first getResourceID call, and
     * nothing in this class resets it, so the table built then serves every later lookup for the
     * life of the class.
     */
    private static MFWModelResourceLookup mInstance = null;
  
  /**
   * Thread safe instance creation
   * 
   */
  private static synchronized void initialiseInstance()
  {
    // Re-checks under the lock: the second of two racing callers finds the instance already set by
    // the first and skips building another table.
    if (mInstance == null)
    {
      // Runs the private constructor, which fills the whole map before the reference is stored
      // here.
      mInstance = new MFWModelResourceLookup();
    }
  }

  /**
   * 
   * @param xPathQuery
   * @return an Integer object which references the value of the resource or null if not found
   */
  public static Integer getResourceID(String xPathQuery)
  {
    Integer result = null;
    // ensure provider instance is created
    if (mInstance == null)
    {
      // The unsynchronized check above keeps the class lock out of the common path once the
      // instance exists, so only the first calls take the lock.
      initialiseInstance();
    }
    // use single instance
    result = mInstance.getID(xPathQuery);
    return result;
  }
  
  /**
   * Keys are path-style names and values are the boxed resource IDs. The constructor is the only
   * writer, and getID only reads it.
   */
  private HashMap<String, Integer>        resourceLookup  = null;
  
  private Integer getID(String key)
  {
    // get returns null for an absent key, and getResourceID passes that through unchanged as its
    // not-found result.
    Integer result = resourceLookup.get(key);
    return result;    
  }
  
  /**
   * Private, so the only way to get a table is through initialiseInstance. Every entry is added
   * here in one pass.
   */
  private MFWModelResourceLookup()
  {
    resourceLookup = new HashMap<String, Integer>();
    // Every ID below is read from a field of this one MFWModelRes object, so the table keeps the
    // values that object held when the table was built and never reads them again.
    MFWModelRes enumSource  = MFWModelRes.getInstance();
    // Each int ID is turned into an Integer through XQEIntegerPool.getInteger before it is stored,
    // matching the Integer that getResourceID returns. The keys are distinct strings, so each put
    // adds a new entry; a repeated key would replace the earlier value.
    resourceLookup.put( "/schema",                  XQEIntegerPool.getInteger( enumSource.RID_schema          ) );
    resourceLookup.put( "/cube",                    XQEIntegerPool.getInteger( enumSource.RID_cube            ) );
    resourceLookup.put( "/catalog",                 XQEIntegerPool.getInteger( enumSource.RID_catalog         ) );
    resourceLookup.put( "/calculation",             XQEIntegerPool.getInteger( enumSource.RID_calculation     ) );
    resourceLookup.put( "/measureFolder",           XQEIntegerPool.getInteger( enumSource.RID_measureFolder   ) );
    resourceLookup.put( "/hierarchyFolder",         XQEIntegerPool.getInteger( enumSource.RID_hierarchyFolder ) );
    resourceLookup.put( "/rootCaption",             XQEIntegerPool.getInteger( enumSource.RID_rootCaption     ) );
    resourceLookup.put( "/dataSource",              XQEIntegerPool.getInteger( enumSource.RID_dataSource      ) );
    resourceLookup.put( "/member",                  XQEIntegerPool.getInteger( enumSource.RID_member          ) );
    resourceLookup.put( "/level",                   XQEIntegerPool.getInteger( enumSource.RID_level           ) );
    resourceLookup.put( "/hierarchy",               XQEIntegerPool.getInteger( enumSource.RID_hierarchy       ) );
    resourceLookup.put( "/defaultHierarchy",        XQEIntegerPool.getInteger( enumSource.RID_defaultHierarchy) );
    resourceLookup.put( "/dimension",               XQEIntegerPool.getInteger( enumSource.RID_dimension       ) );
    resourceLookup.put( "/measure",                 XQEIntegerPool.getInteger( enumSource.RID_measure         ) );
    resourceLookup.put( "/__Value",                 XQEIntegerPool.getInteger( enumSource.RID__Value          ) );
    resourceLookup.put( "/name",                    XQEIntegerPool.getInteger( enumSource.RID_name            ) );
    resourceLookup.put( "/namespace",               XQEIntegerPool.getInteger( enumSource.RID_namespace       ) );
    resourceLookup.put( "/project",                 XQEIntegerPool.getInteger( enumSource.RID_project         ) );
    resourceLookup.put( "/folder",                  XQEIntegerPool.getInteger( enumSource.RID_folder          ) );
    resourceLookup.put( "/filterDefinition",        XQEIntegerPool.getInteger( enumSource.RID_filterDefinition) );
    resourceLookup.put( "/filter",                  XQEIntegerPool.getInteger( enumSource.RID_filter          ) );
    resourceLookup.put( "/relationship",            XQEIntegerPool.getInteger( enumSource.RID_relationship    ) );
    resourceLookup.put( "/scopeRelationship",       XQEIntegerPool.getInteger( enumSource.RID_scopeRelationship    ) ); 
    resourceLookup.put( "/queryItem",               XQEIntegerPool.getInteger( enumSource.RID_queryItem       ) );
    resourceLookup.put( "/queryItemFolder",         XQEIntegerPool.getInteger( enumSource.RID_queryItemFolder   ) ); 
    resourceLookup.put( "/querySubject",            XQEIntegerPool.getInteger( enumSource.RID_querySubject  ) );
    resourceLookup.put( "/role",                    XQEIntegerPool.getInteger( enumSource.RID_role          ) );  
    resourceLookup.put( "/shortcut",                XQEIntegerPool.getInteger( enumSource.RID_shortcut      ) );
    resourceLookup.put( "/interface",               XQEIntegerPool.getInteger( enumSource.RID_interface     ) );
    resourceLookup.put( "/cmDataSource",            XQEIntegerPool.getInteger( enumSource.RID_cmDataSource     ) );
    resourceLookup.put( "/property",                XQEIntegerPool.getInteger( enumSource.RID_property      ) );
    resourceLookup.put( "/determinant",             XQEIntegerPool.getInteger( enumSource.RID_determinant   ) ); 
    resourceLookup.put( "/calcType",                XQEIntegerPool.getInteger( enumSource.RID_calcType      ) );    

    resourceLookup.put( "/externalName",            XQEIntegerPool.getInteger( enumSource.RID_externalName    ) );

    resourceLookup.put( "/externalOrdinal",          XQEIntegerPool.getInteger( enumSource.RID_externalOrdinal  ) ); 
    resourceLookup.put( "/type",                     XQEIntegerPool.getInteger( enumSource.RID_type             ) ); 
    resourceLookup.put( "/queryType",                XQEIntegerPool.getInteger( enumSource.RID_queryType        ) ); 
    resourceLookup.put( "/visible",                  XQEIntegerPool.getInteger( enumSource.RID_visible          ) ); 
    resourceLookup.put( "/multiRoot",                XQEIntegerPool.getInteger( enumSource.RID_multiRoot        ) ); 
    resourceLookup.put( "/balanced",                 XQEIntegerPool.getInteger( enumSource.RID_balanced         ) ); 
    resourceLookup.put( "/ragged",                   XQEIntegerPool.getInteger( enumSource.RID_ragged           ) ); 
    resourceLookup.put( "/sortedHierarchy",          XQEIntegerPool.getInteger( enumSource.RID_sortedHierarchy  ) );
    resourceLookup.put( "/parentChild",              XQEIntegerPool.getInteger( enumSource.RID_parentChild      ) ); 
    resourceLookup.put( "/rootMUN",                  XQEIntegerPool.getInteger( enumSource.RID_rootMUN          ) ); 
    resourceLookup.put( "/rootMember",               XQEIntegerPool.getInteger( enumSource.RID_rootMember       ) );
    resourceLookup.put( "/rootMemberRollup",         XQEIntegerPool.getInteger( enumSource.RID_rootMemberRollup ) ); 
    resourceLookup.put( "/datatype",                 XQEIntegerPool.getInteger( enumSource.RID_datatype         ) ); 
    resourceLookup.put( "/parameterMaps",            XQEIntegerPool.getInteger( enumSource.RID_parameterMaps    ) );    
    resourceLookup.put( "/parameterMap",             XQEIntegerPool.getInteger( enumSource.RID_parameterMap     ) );
    resourceLookup.put( "/parameterMapEntry",        XQEIntegerPool.getInteger( enumSource.RID_parameterMapEntry) );     
    resourceLookup.put( "/queryItemMap",             XQEIntegerPool.getInteger( enumSource.RID_queryItemMap     ) );      
    // "/ID" maps to RID_ID, the same field that "/suppression" uses further down.
    resourceLookup.put( "/ID",                       XQEIntegerPool.getInteger( enumSource.RID_ID               ) );      
    // This key is built from MFWConstant.DESCRIPTION instead of being written out. If that
    // constant ever equalled another key here, whichever put runs later would decide the stored
    // value.
    resourceLookup.put( "/"+MFWConstant.DESCRIPTION, XQEIntegerPool.getInteger( enumSource.RID_description      ) );     
    resourceLookup.put( "/queryProcessing",          XQEIntegerPool.getInteger( enumSource.RID_queryProcessing      ) );     
    resourceLookup.put( "/rollupProcessing",         XQEIntegerPool.getInteger( enumSource.RID_rollupProcessing     ) );     
    resourceLookup.put( "/limitedLocalScope",        XQEIntegerPool.getInteger( enumSource.RID_limitedLocalScope    ) ); 
    resourceLookup.put( "/cubeDataUpdatedOn",        XQEIntegerPool.getInteger( enumSource.RID_cubeDataUpdatedOn    ) ); 
    resourceLookup.put( "/cubeSchemaUpdatedOn",      XQEIntegerPool.getInteger( enumSource.RID_cubeSchemaUpdatedOn  ) );
    resourceLookup.put( "/cubeIsOptimized",          XQEIntegerPool.getInteger( enumSource.RID_cubeIsOptimized      ) ); 
    resourceLookup.put( "/cubeDefaultMeasure",       XQEIntegerPool.getInteger( enumSource.RID_cubeDefaultMeasure   ) );
    // Because this entry reuses RID_ID, looking up "/suppression" and "/ID" gives equal values, so
    // a caller cannot tell the two names apart from the returned number alone.
    resourceLookup.put( "/suppression",              XQEIntegerPool.getInteger( enumSource.RID_ID                   ) ); // return a valid integer
    resourceLookup.put( "/cardinality",              XQEIntegerPool.getInteger( enumSource.RID_cardinality          ) );
    resourceLookup.put( "/PPDS_CODE",                XQEIntegerPool.getInteger( enumSource.RID_PPDS_CODE            ) );
    resourceLookup.put( "/membersRollup",            XQEIntegerPool.getInteger( enumSource.RID_membersRollup        ) ); 
    resourceLookup.put( "/dataSourceRef",            XQEIntegerPool.getInteger( enumSource.RID_dataSourceRef        ) ); 
    resourceLookup.put( "/isUnique",                 XQEIntegerPool.getInteger( enumSource.RID_isUnique             ) ); 
    resourceLookup.put( "/expression",               XQEIntegerPool.getInteger( enumSource.RID_expression           ) ); 
    resourceLookup.put( "/refobj",                   XQEIntegerPool.getInteger( enumSource.RID_refobj               ) );  
    resourceLookup.put( "/dimensions",               XQEIntegerPool.getInteger( enumSource.RID_dimensions           ) );  
    resourceLookup.put( "/hierarchies",              XQEIntegerPool.getInteger( enumSource.RID_hierarchies          ) );  
    resourceLookup.put( "/regularAggregate",         XQEIntegerPool.getInteger( enumSource.RID_regularAggregate     ) );   
    resourceLookup.put( "/usage",                    XQEIntegerPool.getInteger( enumSource.RID_usage                ) );
    resourceLookup.put( "/precision",                XQEIntegerPool.getInteger( enumSource.RID_precision            ) );
    resourceLookup.put( "/scale",                    XQEIntegerPool.getInteger( enumSource.RID_scale                ) );
    resourceLookup.put( "/semiAggregate",            XQEIntegerPool.getInteger( enumSource.RID_semiAggregate        ) );
    resourceLookup.put( "/nullable",                 XQEIntegerPool.getInteger( enumSource.RID_nullable             ) ); 
    resourceLookup.put( "/size",                     XQEIntegerPool.getInteger( enumSource.RID_size                 ) );
    resourceLookup.put( "/format",                   XQEIntegerPool.getInteger( enumSource.RID_format               ) ); 
    // The key text "/aggregationRule" differs from the field name RID_aggregateRule, so callers
    // must use the key as written here, not one derived from the field name.
    resourceLookup.put( "/aggregationRule",          XQEIntegerPool.getInteger( enumSource.RID_aggregateRule        ) );  
    resourceLookup.put( "/leftrefobj",               XQEIntegerPool.getInteger( enumSource.RID_leftrefobj           ) );  
    resourceLookup.put( "/rightrefobj",              XQEIntegerPool.getInteger( enumSource.RID_rightrefobj          ) );  
    resourceLookup.put( "/sql",                      XQEIntegerPool.getInteger( enumSource.RID_sql                  ) );
    resourceLookup.put( "/leftmincard",              XQEIntegerPool.getInteger( enumSource.RID_leftmincard          ) ); 
    resourceLookup.put( "/leftmaxcard",              XQEIntegerPool.getInteger( enumSource.RID_leftmaxcard          ) ); 
    resourceLookup.put( "/rightmincard",             XQEIntegerPool.getInteger( enumSource.RID_rightmincard         ) );  
    resourceLookup.put( "/rightmaxcard",             XQEIntegerPool.getInteger( enumSource.RID_rightmaxcard         ) );  
    resourceLookup.put( "/apply",                    XQEIntegerPool.getInteger( enumSource.RID_apply                ) ); 
    resourceLookup.put( "/key",                      XQEIntegerPool.getInteger( enumSource.RID_key                  ) );  
    resourceLookup.put( "/value",                    XQEIntegerPool.getInteger( enumSource.RID_value                ) ); 
    resourceLookup.put( "/promptType",               XQEIntegerPool.getInteger( enumSource.RID_promptType           ) );  
    resourceLookup.put( "/aliasTableMapRef",         XQEIntegerPool.getInteger( enumSource.RID_aliasTableMapRef     ) );            
    resourceLookup.put( "/relationshipRef",          XQEIntegerPool.getInteger( enumSource.RID_relationshipRef      ) );  
    resourceLookup.put( "/relationshipShortcut",     XQEIntegerPool.getInteger( enumSource.RID_relationshipShortcut ) );  
    resourceLookup.put( "/attributes",               XQEIntegerPool.getInteger( enumSource.RID_attributes           ) );  
    resourceLookup.put( "/canGroup",                 XQEIntegerPool.getInteger( enumSource.RID_canGroup             ) );  
    // Last entry. Any name missing from this list makes getResourceID return null, so supporting a
    // new resource name means adding a put here.
    resourceLookup.put( "/identifiesRow",            XQEIntegerPool.getInteger( enumSource.RID_identifiesRow        ) );  
  }

}
