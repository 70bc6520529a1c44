package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.ArrayList;

/**
 * Builds identifier strings for Framework Manager objects by appending an object's name entry to
 * the identifier of its nearest contributing ancestor, then adds a numeric suffix until the index
 * has no clash.
 */
public final class MFWCrnIDGenerator  {

    /**
     * Useful traits of FM objects as they pertain to the generation of their
     * identifier.
     */
    private static final class ObjIDTrait {
        short   mObjectRID;     // Object type as defined in the Framework Manager model.
        boolean mIsIDRoot;      // Object contributes the root component of the identifier.
        boolean mIsSkipped;     // Object is not considered part of the identifier.
        String  mFixedID;       // Object identifier is a constant
        short[] mRIDContainers; // List of RIDs for objects that comprise this type's container.
        
        ObjIDTrait(short aObjectType,
                   boolean aIsIDRoot,
                   boolean aIsSkipped,
                   boolean aHasLocalizedName,
                   String  aFixedID,
                   short[] aRIDContainerList) {
            mObjectRID = aObjectType;
            mIsIDRoot = aIsIDRoot;
            mIsSkipped = aIsSkipped;
            mFixedID = aFixedID; 
            mRIDContainers = aRIDContainerList;
        }
    }
 
    /**
     * Shared by every instance: each constructor call refills all 27 slots. findIDTraitFor walks
     * every slot and reads mObjectRID, so it needs a constructor to have run first and no slot
     * left null.
     */
    private static ObjIDTrait[] gObjIDTraits = new ObjIDTrait[27];

    public  static final String FIXED_ID_PROJECT = "[]";
    public  static final String FIXED_ID_SECURITYVIEWS = "[].[securityViews]";
    public  static final String FIXED_ID_PARAMETERMAPS = "[].[parameterMaps]";
    public  static final String FIXED_ID_DATASOURCES = "[].[dataSources]";

     /**
      * Maps a depth in the identifier sequence to the object types that may occupy that entry. Any
      * depth of 5 or more yields only measures, and a negative depth also falls to that default
      * branch.
      */
     public  static short[] getCandidateTypesForIDEntry(short aIDSeqNumber)
     {
         short[] outArray = null;
         MFWModelRes gModelRes = MFWModelRes.getInstance();
 
         switch (aIDSeqNumber) {
           case 0:
             // Namespace/function shortcut can live somewhere else.
             outArray =  new short[3];
             outArray[0] = gModelRes.RID_namespace;
             outArray[1] = gModelRes.RID_shortcut;
             outArray[2] = gModelRes.RID_function;
             break;
           case 1:
             // Leafs in a namespace tree.
             outArray =  new short[10];
             outArray[0] = gModelRes.RID_folder;
             outArray[1] = gModelRes.RID_dimension;
             outArray[2] = gModelRes.RID_querySubject;
             outArray[3] = gModelRes.RID_updateSubject;
             outArray[4] = gModelRes.RID_calculation;
             outArray[5] = gModelRes.RID_filter;
             outArray[6] = gModelRes.RID_shortcut;
             outArray[7] = gModelRes.RID_relationship;
             outArray[8] = gModelRes.RID_relationshipShortcut;
             outArray[9] = gModelRes.RID_scopeRelationship;
             break;
           case 2: 
             // Leafs in a dimension/query subject/update subject node tree.
             outArray =  new short[6];
             outArray[0] = gModelRes.RID_hierarchy;
             outArray[1] = gModelRes.RID_hierarchyFolder;
             outArray[2] = gModelRes.RID_queryItemFolder;
             outArray[3] = gModelRes.RID_measureFolder;
             outArray[4] = gModelRes.RID_queryItem;
             outArray[5] = gModelRes.RID_measure;
             break;
           case 3:
             // Leafs in a hierarchy node tree.
             outArray =  new short[5];
             outArray[0] = gModelRes.RID_level;
             outArray[1] = gModelRes.RID_queryItemFolder;
             outArray[2] = gModelRes.RID_queryItem;
             outArray[3] = gModelRes.RID_measure;
             outArray[4] = gModelRes.RID_hierarchyNamedSet;
             break;
           case 4:
             // Leafs in a query item folder node tree.
             outArray =  new short[2];
             outArray[0] = gModelRes.RID_queryItem;
             outArray[1] = gModelRes.RID_measure;
             break;
           default:
             // Any deeper entry can only be a measure.
             outArray =  new short[1];
             outArray[0] = gModelRes.RID_measure;
             break;
         }
         return outArray;
       }

    private MFWCluster    mCluster = null;
    private String        mDesignLocale = null;
    private MFWIndexManager mIndexManager = null;
    private MFWInfoProperty mIDInfo = null;

    public MFWCrnIDGenerator(MFWCluster aCluster) {
        MFWModelRes gRes = MFWModelRes.getInstance();
        // Project, securityViews and parameterMaps carry fixed identifiers, so generate() writes
        // the constant without walking ancestors. The fourth argument, the localized-name flag, is
        // accepted but never stored.
        gObjIDTraits[  0] = new ObjIDTrait(gRes.RID_project,             true,  false, false,           FIXED_ID_PROJECT,        null);
        gObjIDTraits[  1] = new ObjIDTrait(gRes.RID_namespace,           true,  false, true,            null,                    new short[]{gRes.RID_namespace, gRes.RID_folder});
        gObjIDTraits[  2] = new ObjIDTrait(gRes.RID_dataSource,         false,  false, false,           null,                    null);
        gObjIDTraits[  3] = new ObjIDTrait(gRes.RID_securityViews,       true,  false, false,           FIXED_ID_SECURITYVIEWS,  null);
        gObjIDTraits[  4] = new ObjIDTrait(gRes.RID_securityView,       false,  false, false,           null,                    new short[]{gRes.RID_securityViews});
        gObjIDTraits[  5] = new ObjIDTrait(gRes.RID_parameterMaps,       true,  false, false,           FIXED_ID_PARAMETERMAPS,  null);
        gObjIDTraits[  6] = new ObjIDTrait(gRes.RID_parameterMap,       false,  false, false,           null,                    new short[]{gRes.RID_parameterMaps});
        gObjIDTraits[  7] = new ObjIDTrait(gRes.RID_parameterMapEntry,  false,  false, false,           null,                    new short[]{gRes.RID_parameterMap});
        // Skipped types such as folders and their hierarchy, measure and query item counterparts
        // do not add an entry, so their children take their parent identifier from the next
        // non-skipped ancestor.
        gObjIDTraits[  8] = new ObjIDTrait(gRes.RID_folder,             false,   true, true,            null,                    new short[]{gRes.RID_namespace, gRes.RID_folder});
        gObjIDTraits[  9] = new ObjIDTrait(gRes.RID_querySubject,       false,  false, true,            null,                    new short[]{gRes.RID_namespace, gRes.RID_folder});
        gObjIDTraits[ 10] = new ObjIDTrait(gRes.RID_dimension,          false,  false, true,            null,                    new short[]{gRes.RID_namespace, gRes.RID_folder});
        gObjIDTraits[ 11] = new ObjIDTrait(gRes.RID_updateSubject,      false,  false, true,            null,                    new short[]{gRes.RID_namespace, gRes.RID_folder});
        gObjIDTraits[ 12] = new ObjIDTrait(gRes.RID_queryItem,          false,  false, true,            null,                    new short[]{gRes.RID_dimension, gRes.RID_querySubject, gRes.RID_updateSubject, gRes.RID_queryItemFolder, gRes.RID_hierarchy, gRes.RID_level});
        gObjIDTraits[ 13] = new ObjIDTrait(gRes.RID_queryItemFolder,    false,   true, true,            null,                    new short[]{gRes.RID_dimension, gRes.RID_querySubject, gRes.RID_updateSubject, gRes.RID_queryItemFolder, gRes.RID_hierarchy, gRes.RID_level});
        gObjIDTraits[ 14] = new ObjIDTrait(gRes.RID_hierarchy,          false,  false, true,            null,                    new short[]{gRes.RID_dimension, gRes.RID_hierarchyFolder});
        gObjIDTraits[ 15] = new ObjIDTrait(gRes.RID_hierarchyFolder,    false,   true, true,            null,                    new short[]{gRes.RID_dimension, gRes.RID_hierarchyFolder});
        gObjIDTraits[ 16] = new ObjIDTrait(gRes.RID_level,              false,  false, true,            null,                    new short[]{gRes.RID_hierarchy});
        gObjIDTraits[ 17] = new ObjIDTrait(gRes.RID_hierarchyNamedSet,  false,   true, true,            null,                    new short[]{gRes.RID_hierarchy});
        gObjIDTraits[ 18] = new ObjIDTrait(gRes.RID_measure,            false,  false, true,            null,                    new short[]{gRes.RID_dimension, gRes.RID_measure, gRes.RID_measureFolder});
        gObjIDTraits[ 19] = new ObjIDTrait(gRes.RID_measureFolder,      false,   true, true,            null,                    new short[]{gRes.RID_dimension, gRes.RID_measureFolder});
        gObjIDTraits[ 20] = new ObjIDTrait(gRes.RID_calculation,        false,  false, true,            null,                    new short[]{gRes.RID_namespace, gRes.RID_folder});
        gObjIDTraits[ 21] = new ObjIDTrait(gRes.RID_filter,             false,  false, true,            null,                    new short[]{gRes.RID_namespace, gRes.RID_folder});
        gObjIDTraits[ 22] = new ObjIDTrait(gRes.RID_shortcut,           false,  false, true,            null,                    new short[]{gRes.RID_namespace, gRes.RID_folder});
        gObjIDTraits[ 23] = new ObjIDTrait(gRes.RID_relationship,       false,  false, false,           null,                    new short[]{gRes.RID_namespace, gRes.RID_folder});
        gObjIDTraits[ 24] = new ObjIDTrait(gRes.RID_relationshipShortcut,false, false, false,           null,                    new short[]{gRes.RID_namespace, gRes.RID_folder});
        gObjIDTraits[ 25] = new ObjIDTrait(gRes.RID_scopeRelationship,  false,  false, false,           null,                    new short[]{gRes.RID_namespace, gRes.RID_folder});
        gObjIDTraits[ 26] = new ObjIDTrait(gRes.RID_function,            true,  false, true,            null,                    new short[]{gRes.RID_namespace, gRes.RID_folder});
 
        mCluster = aCluster;
        mIndexManager = aCluster.getIndexManager();
        // The index lookups in generate() test candidate identifiers against this ID property.
        mIDInfo = (MFWInfoProperty)MFWModel.getInstance().findInfoByRID(MFWModelRes.getInstance().RID_ID);
    }
    
    /**
     * Drops references only. Traits stay in the shared static table, and calling generate
     * afterwards would fail on the nulled fields.
     */
    public void destroy() {
        mCluster = null;
        mIndexManager = null;
        mIDInfo = null;
        mDesignLocale = null;
    }
    
    /**
     * Read once from the project's defaultLocale and cached; asserts when the project node or the
     * property is missing.
     */
    private String getDesignLocale() {
        if (mDesignLocale == null) {
            MFWNodeObject projNode = mCluster.getRootNode().getObjectNode(MFWModelRes.getInstance().RID_project);
            MFWException.ASSERT(projNode != null, "The 'project' object must be present");
            mDesignLocale = projNode.getPropertyValue(MFWModelRes.getInstance().RID_defaultLocale);
            MFWException.ASSERT(mDesignLocale != null, "The required 'defaultLocale' property is missing");
        }
        return mDesignLocale;
    }
    
    /**
     * Generate and add a new identifier for the specified input.
     */
    public String generate(MFWNodeObject aFMObjNode, String aCaption, boolean doCleanName) {
        MFWModelRes gModelRes = MFWModelRes.getInstance();
        String outUsedName = "";
        String sParentID = "";
        String sParentName = aCaption;

        // getNameRID() is called without a null check, so the node must be non-null; a type with
        // no trait fails the assertion.
        ObjIDTrait objIDTrait = findIDTraitFor(aFMObjNode.getNameRID());
        MFWException.ASSERT((objIDTrait != null), "This method mst be called for node representing valid FM objects");
        if (doCleanName) {
            sParentName = MFWCrnIDHelper.cleanIDEntry(aCaption);
        }
        // Not all objects contribute to the IDentifier:
        // 1) objects joined into and aggregated with the
        //    identifier of the parent object do not themselves
        //    contribute to its identifier.
        // 2) objects whose names do not occupy an entry in their
        //    parent's identifier (e.g. parent-child hierarchy) do
        //    not contribute to their identifier.
        // Seek out the first ancestor deemed relevant in the context of
        // identifier generation.
        // Exception: objects that are identifier roots or have a fixed ID,
        // e.g. namespaces, functions.
        if (aFMObjNode.getNameRID() == gModelRes.RID_dataSource) {
            sParentID = "[].[dataSources]";
        } else if (!objIDTrait.mIsIDRoot && (objIDTrait.mFixedID == null)) {
            MFWNodeObject objParent = aFMObjNode.getParentObject();

            while (objParent != null) {
                ObjIDTrait anIDTrait = findIDTraitFor(objParent.getNameRID());
                // Unless stated otherwise, skip parent objects flagged as not contributing
                // to the identifier.
                boolean isSkipped = (anIDTrait == null) || anIDTrait.mIsSkipped;
                // Query item folders contribute to the identifier of their children
                // only if they have a non-null datatype (from being promoted
                // from dimensional folders).
                if ((anIDTrait != null) && anIDTrait.mObjectRID == gModelRes.RID_queryItemFolder) {
                    isSkipped = (objParent.getPropertyValue(gModelRes.RID_datatype) == null);
                }
                // Roots and fixed-ID ancestors end the walk even when they are skipped. If the
                // walk finds no such ancestor, sParentID stays empty and the entry is added to an
                // empty parent.
                if ((anIDTrait != null) && (anIDTrait.mIsIDRoot || (anIDTrait.mFixedID != null) || !isSkipped)) {
                    sParentID = getObjectID(objParent, anIDTrait);
                    break;
                }    
                objParent = objParent.getParentObject();
            }
        }

        // Obtain fixed or conventional identifier entry.
        String sID = (objIDTrait.mFixedID != null) ? objIDTrait.mFixedID
                                            : MFWCrnIDHelper.addEntryToID(sParentID, sParentName);

        // Just in case recomputed identifier already exists, ensure
        // that identifier is actually safe to use.
        outUsedName = sParentName;
        int seqNo = 0;
        // Suffixes count up from 1. For example, if the name "Sales" is taken, "Sales1" is tried
        // next, then "Sales2", until the lookup returns null. The returned name is the one
        // actually used.
        while (mIndexManager.lookup(mIDInfo, sID) != null) {
            // Change the last element in the identifier
            // to something else.
            seqNo++;
            outUsedName = sParentName + Integer.toString(seqNo);
            sID = MFWCrnIDHelper.addEntryToID(sParentID, outUsedName.toString());
        }
        aFMObjNode.addProperty(MFWModelRes.getInstance().RID_ID, sID);
        return outUsedName;
     }
    
    /**
     *  This API generates IDs for objects created via the Framework Manager API.
     *  
     *  First case is applicable when a property node is provided as input,
     *  in which case the property node was just added to objects of the type specified
     *  in 'objNode'.
     *  
     *  Second case is applicable when objNode is provided and prop is null,
     *  in which case an object node was just added to the parent FM object.
     */
    public void generate(MFWNodeObject objNode, MFWInfoProperty currProp) {
        MFWModelRes gModelRes = MFWModelRes.getInstance();
        String idName = null;
        MFWNodeObject fmObject = null;
                
        if (currProp == null) {
            if (objNode.getNameRID() != gModelRes.RID_name) {
                return;// for now we only deal with the objects with the name property.
            }
            String locale = objNode.getPropertyValue(gModelRes.RID_locale);
            // A name without a locale labels the object only while it has no identifier yet; once
            // an ID exists it is kept. A localized name counts only in the design locale.
            if (locale == null) {
                fmObject = objNode.getParentObject();
                String id = fmObject.getPropertyValue(gModelRes.RID_ID);
                if (id != null) return;
            } else {
                if (!getDesignLocale().equals(locale)) return;
            }
            fmObject = objNode.getParentObject();
            // Shortcuts and roles get no identifier from a name node being added; a shortcut gets
            // its identifier through the property path below.
            if ((fmObject.getNameRID() == gModelRes.RID_shortcut)
                || (fmObject.getNameRID() == gModelRes.RID_role)) {
              return;  
            }
            idName = objNode.getPropertyValue(MFWModelRes.getInstance().RID__Value);
            MFWException.ASSERT(((idName != null) && (idName.length() > 0)), "Expecting a valid name for object of type", fmObject.getName());
        } else {
            if (currProp.getRID() == gModelRes.RID_name 
                || (currProp.getRID() == gModelRes.RID_key && objNode.getNameRID() == gModelRes.RID_parameterMapEntry)
                || (currProp.getRID() == gModelRes.RID_targetType && objNode.getNameRID() == gModelRes.RID_shortcut)) {
                fmObject = objNode;
                // The name of a shortcut comes from its design-locale name child, since a change
                // to targetType carries no name. With no such child idName stays null and the
                // assertion below fails.
                if (objNode.getNameRID() == gModelRes.RID_shortcut) {
                    ArrayList<MFWNodeObject> vNames = new ArrayList<MFWNodeObject>();
                    objNode.findObjectNodes(gModelRes.RID_name, gModelRes.RID_locale, getDesignLocale(), vNames);
                    if (vNames.size() > 0) {
                        MFWNodeObject aNameNode = vNames.get(0);
                        idName = aNameNode.getPropertyValue(gModelRes.RID__Value);
                    }
                } else {
                    idName = objNode.getPropertyValue(currProp.getRID());
                }
            } else {
                return; // so far we only dealt with non-localizable name of the objects with the name and value properties.
            }
        }
        ObjIDTrait objIDTrait = findIDTraitFor(fmObject.getNameRID());
        if (objIDTrait == null) {
            return; // we are not interested in objects which are not of the supported type
        }
        if (objIDTrait.mFixedID != null) {
            fmObject.addProperty(gModelRes.RID_ID, objIDTrait.mFixedID);
            return;
        }
        MFWException.ASSERT(idName != null, "Object name cannot be empty.");
        if (fmObject.getNameRID() == gModelRes.RID_shortcut) {
            // Special processing for shortcuts pointing to namespaces and
            // pointing to folders.
            String targetType = fmObject.getPropertyValue(gModelRes.RID_targetType);
            MFWException.ASSERT(targetType != null, "Target type expected. MFWCrnIDGenerator::GenerateIDForobjShortcut");
            // Shortcuts to namespaces or folders take a top-level identifier with an empty parent,
            // not one nested under their container.
            if ("namespace".equals(targetType) || "folder".equals(targetType)) {
                String sID = MFWCrnIDHelper.addEntryToID("", idName);
                fmObject.addProperty(gModelRes.RID_ID, sID);
                return;
            }
        }
        String sParentID = "";
        if (fmObject.getNameRID() == gModelRes.RID_dataSource) {
            sParentID = "[].[dataSources]";
        } else if (!objIDTrait.mIsIDRoot) {
            MFWNodeObject aParent = fmObject.getParentObject();
            while (aParent != null) {
                ObjIDTrait anIDTrait = findIDTraitFor(aParent.getNameRID());
                // Unless stated otherwise, skip parent objects flagged as not
                // contributing to the ID.
                boolean isSkipped = (anIDTrait == null) || anIDTrait.mIsSkipped;
                // Query item folders contribute to the identifier of their children
                // only if they have a non-null datatype (from being promoted
                // from dimensional folders).
                if ((anIDTrait != null) && anIDTrait.mObjectRID == gModelRes.RID_queryItemFolder) {
                    isSkipped = (aParent.getPropertyValue(gModelRes.RID_datatype) == null);
                }
                if ((anIDTrait != null) && (anIDTrait.mIsIDRoot || (anIDTrait.mFixedID != null) || !isSkipped)) {
                    sParentID = getObjectID(aParent, anIDTrait);
                    break;
                }
                // Next ancestor.
                aParent = aParent.getParentObject();
            }
        }
        String sID = MFWCrnIDHelper.addEntryToID(sParentID, idName);
        fmObject.addProperty(gModelRes.RID_ID, sID);
    }

    /**
     * Returns the container types listed in the table. This is null for project and dataSource, so
     * callers must handle null.
     */
    public short[] getContainerTypes(short ridObjName) {
        ObjIDTrait anIDTrait = findIDTraitFor(ridObjName);
        if (anIDTrait == null) {
            StringBuffer msg = new StringBuffer("Unable to find containment information for type :");
            msg.append(MFWModelRes.getInstance().getResource(ridObjName));
            // Once ASSERT(false) has fired, control does not reach the dereference below on a
            // missing trait.
            MFWException.ASSERT(false, msg.toString());
        }
        return anIDTrait.mRIDContainers;
    }

    /**
     * A linear scan over the 27 entries; the first match wins.
     */
    private ObjIDTrait findIDTraitFor(short ridObj) {
        ObjIDTrait outTrait = null;
        for (int idx = 0; (outTrait == null) && (idx < gObjIDTraits.length); idx++) {
            if (gObjIDTraits[idx].mObjectRID == ridObj) {
                outTrait = gObjIDTraits[idx];
            }
        }
        return outTrait;
    }

    /**
     * An ancestor that is not fixed-ID must already have its ID property, because identifiers are
     * built top-down and a missing parent ID fails the assertion.
     */
    private String getObjectID(MFWNodeObject objNode, ObjIDTrait objIDTrait) {
        String outID = null;
        if (objIDTrait.mFixedID != null) {
            outID = objIDTrait.mFixedID;
        } else {
            outID = objNode.getPropertyValue(MFWModelRes.getInstance().RID_ID);
            if (outID == null) {
                StringBuffer msg = new StringBuffer("unable to find an ID for object '");
                msg.append(objNode.getName());
                msg.append("'");
                MFWException.ASSERT(false, msg.toString());
            }
        }
        return outID;
    }
}
