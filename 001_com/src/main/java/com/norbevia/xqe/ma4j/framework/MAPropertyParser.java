/*
 * Sorts a list of requested query strings into collections and into plain, restricted, special and
 * virtual properties, and keeps them for later lookups. parseProperties fills the shared maps and
 * sets in one of two ways: from the query parser's metadata parameters when it has them, or else
 * by reading the query strings themselves. It can then hand the collections to an
 * MAQueryProcessor, which builds the tree that getCollectionsTree returns. The find and get
 * methods only read what the last parse left behind. Every kept name, except the few noted below,
 * must first pass verifyElement against the model. In the string path results are added to what is
 * already stored, so calling initialize between parses keeps one parse's names from mixing with
 * the next.
 */
package com.norbevia.xqe.ma4j.framework;

import com.norbevia.mfw4j.framework.MFWModel;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.ma.MAXNodeRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class is responsible for parsing of properties list.
 */
public class MAPropertyParser
{
    /**
         *  Default constructor.
        */
    public MAPropertyParser()
    {
        // verifyElement looks up every non-virtual name in this model, so it must be set before
        // any parse.
        this.mModel = MFWModel.getInstance();
        // These names are needed before parsing: verifyElement accepts them without a model
        // lookup, and the string path moves them out of mProperties.
        this.initializeVirtualPropertiesNames();
        this.initializePropertiesForShortcuts();
        this.prepareAllowedSiblings();
    }
    /**
     * Parses properties.
     *
     * @param  queryStrings                 List of properties
     * @param  rootCollectionName           Name of root collection.
     * @param  queryParser                  Current query parser.
     * @param  buildTree                    Whether to build the collections tree.
     */
    public void parseProperties(ArrayList<String> queryStrings, String rootCollectionName, MAQueryParser queryParser, boolean buildTree)
    {
        // A null or empty root skips both this bookkeeping and the single-entry root added after
        // the metadata loop. The alias namespace is read as folder, the same way findCollection
        // reads it.
        if(rootCollectionName != null && rootCollectionName.length() > 0)
        {
            if(rootCollectionName.compareTo("namespace")==0)
            {
                rootCollectionName = "folder";
            }
            boolean isRootCollectionFound = false;
            int size = queryStrings.size();
            for (int k = 0; k < size; k++)
            {
                String collection = queryStrings.get(k);
                // The root counts as found only when a collection entry, with "./" removed, has it
                // as its first segment, so that it becomes a key of the collections map.
                if (collection.startsWith("./"))
                {
                    collection = collection.substring(2);
                }
                if (collection.indexOf("@") == -1 && collection.split("/")[0].equals(rootCollectionName))
                {
                    isRootCollectionFound = true;
                    break;
                }
            }
            // When the root is missing, "./root" is appended to the caller's own list, so the
            // string branch below parses it like any other collection. For example, root folder
            // with the list [./folder/@name] gets ./folder appended, because the @ entry does not
            // count.
            if (!isRootCollectionFound)
            {
                String collectionName = "./" + rootCollectionName;  //$NON-NLS-1$
                queryStrings.add(collectionName);
            }
        }

        // With metadata parameters the parser's sets come from them. Without them, the query
        // strings are parsed by hand in the else branch.
        MAMetadataParameters metadataParameters = queryParser.getMetadataParameters();
        if(metadataParameters!= null)
        {
            // These sets are taken from the metadata parameters in place of the parser's own.
            // mProperties is then replaced again, just below, by a filtered set.
            this.mVirtualProperties = metadataParameters.getInternalProperties();
            this.mRestrictedProperties = metadataParameters.getRestrictedProperties();
            this.mProperties = metadataParameters.getPlainProperties();
            this.mSpecialProperties = metadataParameters.getGlobalProperties();

            // Only properties the model knows are kept. buffer is a HashSet, so after this branch
            // getProperties no longer returns names in the sorted order of the TreeSet the field
            // starts with.
            Set<String> buffer = new HashSet<String>();
            Iterator<String> propIt =  this.mProperties.iterator();
            while(propIt.hasNext())
            {
                String name = propIt.next();
                if (verifyElement(name) )
                {
                    buffer.add(name);
                }
            }
            this.mProperties = buffer;
            Set<String> collections = metadataParameters.getCollections();

            boolean isRootCollectionProvided = false;
            if(rootCollectionName != null && rootCollectionName.length() > 0)
            {
                isRootCollectionProvided = true;
            }
            // The root counts as found only when a collection string equals it as a whole, before
            // splitting, so "folder/x" does not count for root folder.
            boolean rootCollectionFound = false;
            Iterator<String> it = collections.iterator();
            while(it.hasNext())
            {
                String name = it.next();
                if (isRootCollectionProvided && rootCollectionName.equals(name) )
                {
                    rootCollectionFound = true;
                }
                ArrayList<String> children = new ArrayList<String>();
                // Each path is stored under its first segment, with a list of all its segments
                // including the first. For example, "folder/namespace" becomes key folder with
                // [folder, namespace]. One unknown segment drops the whole path.
                String[] tokens = name.split("/");
                name = tokens[0];
                if (verifyElement(name))
                {
                    boolean ok = true;
                    for (int t = 0; t < tokens.length; t++)
                    {
                        if (!verifyElement(tokens[t]) )
                        {
                            ok = false;
                            break;
                        }
                        children.add(tokens[t]);
                    }
                    if (ok)
                    {
                        // When the key already has a list, the new segments come first and the old
                        // ones missing from them follow. For example, old [folder, a] and new
                        // [folder, b] give [folder, b, a].
                        ArrayList<String> old = mCollections.get(name);
                        if (old!=null)
                        {
                            // merge previously registered children that are not in the new list
                            ArrayList<String> chld = new ArrayList<String>(children);
                            Iterator<String> i = old.iterator();
                            while(i.hasNext())
                            {
                                String t = i.next();
                                boolean fnd = false;
                                Iterator<String> j = children.iterator();
                                while (j.hasNext())
                                {
                                    String p = j.next();
                                    if (p.equals(t))
                                    {
                                        fnd=true;
                                    }
                                }
                                if (!fnd)
                                {
                                    chld.add(t);
                                }
                            }
                            mCollections.put(name, chld);
                        }
                        else
                        {
                            mCollections.put(name, children);
                        }
                    }
                }
            }
            // A root that no collection names still gets a one-element entry, so findCollection
            // and the tree build below treat it as requested.
            if (isRootCollectionProvided && !rootCollectionFound)
            {
                ArrayList<String> children = new ArrayList<String>();
                children.add(rootCollectionName);
                mCollections.put(rootCollectionName, children);
            }
        }
        else
        {
            // In this branch each query string is either a property (it contains @) or a
            // collection path. Results are added to the sets already held.
            int size = queryStrings.size();
            for(int k = 0; k < size; k++)
            {
                String item = queryStrings.get(k);
                if(item.indexOf("@") != -1)
                {
                    String prop = item.replaceAll("@", ""); //$NON-NLS-1$ //$NON-NLS-2$
                    if(prop.startsWith("./"))
                    {
                        prop = prop.substring(2);
                    }
                    if(prop.startsWith("*/"))
                    {
                        prop = prop.substring(2);
                        // isNamespace is added without verifyElement, so it is kept even when the
                        // model has no info for it.
                        if( prop.equals("isNamespace")) //$NON-NLS-1$
                        {
                            this.mProperties.add(prop);
                        }
                        else
                        {
                            if(verifyElement(prop) )
                            {
                                this.mProperties.add(prop);
                            }
                        }
                    }
                    else if(prop.startsWith("/"))
                    {
                        // Special names are not checked by verifyElement.
                        prop = prop.substring(1);
                        this.mSpecialProperties.add(prop);
                    }
                    else
                    {
                        String[] tokens = prop.split("/");
                        // Only exactly two segments count. A bare "@c", or "a/b/@c" with three
                        // segments, is dropped without any error.
                        if(tokens.length == 2)
                        {                            
                            String parentName = tokens[0];
                            String propName = tokens[1];
                          // An unknown property is skipped quietly. A known property under an
                          // unknown parent, however, stops the whole parse with MA_WrongProperty.
                          if(verifyElement(propName) )
                          {
                            if(!verifyElement(parentName) )
                            {
                                throw new MAXNodeRuntimeException(XQEMessageKeys.MA_WrongProperty, propName);
                            }
                            // The first property under a parent creates its set. Later ones join
                            // that set, so repeats collapse.
                            Set<String> names = this.mRestrictedProperties.get(parentName);
                            if( names == null)
                            {
                                names = new HashSet<String>();
                                names.add(propName);
                                this.mRestrictedProperties.put(parentName, names);
                            }
                            else
                            { 
                                if(!names.contains(propName))
                                {
                                    names.add(propName);
                                }
                            }
                          }
                        }
                    }
                }
                else
                {
                    // Collection paths are parsed as in the metadata branch: every segment must
                    // verify, and the key is the first segment.
                    if(item.startsWith("./"))
                    {
                        item = item.substring(2);
                    }
                    String[] tokens = item.split("/");
                    if(verifyElement(tokens[0] ) )
                    {
                        ArrayList<String> children = new ArrayList<String>();
                        boolean ok = true;
                        for(int t = 0; t < tokens.length; t++)
                        {
                            if(!verifyElement(tokens[t] ) )
                            {
                                ok = false;
                                break;
                            }
                            children.add(tokens[t]);
                        }
                        if(ok)
                        {
                            // Unlike the metadata branch there is no merge here. A later path with
                            // the same first segment replaces the earlier list, so "folder/a" then
                            // "folder/b" leaves [folder, b].
                            mCollections.put(tokens[0],children);
                        }
                    }
                }
            }
            // shortcut is always registered in this branch, whatever the query strings hold.
            ArrayList<String> shortcuts = new ArrayList<String>();
            shortcuts.add(shortcut);
            mCollections.put(shortcut, shortcuts);
            // Virtual names can arrive as plain properties because they pass verifyElement. They
            // are copied into mVirtualProperties in one pass and removed from mProperties in a
            // second, so mProperties is not changed while it is being iterated.
            Iterator<String> it = mProperties.iterator();
            while(it.hasNext())
            {
                String name = it.next();                
                if(this.isVirtualProperty(name))
                {
                    this.mVirtualProperties.add(name);
                }
            }
            it = mVirtualProperties.iterator();
            while(it.hasNext())
            {
                String name = it.next();                
                this.mProperties.remove(name);
            }
        }

        // This runs in both branches. When querySubject is requested, dimension is added as its
        // own collection if absent, which fits findCollection reading dimension as querySubject.
        Set<String> collectionKeys = this.mCollections.keySet();
        boolean containsqs = collectionKeys.contains(this.querySubject);
        boolean containsdim = collectionKeys.contains(this.dimension);
        if (containsqs)
        {
            if (!containsdim)
            {
                String objectToAdd = this.dimension;                
                addDefaultObj(objectToAdd);
            }
        }

        // getCollectionsTree reads from the processor, and the processor is given this parse's
        // collections only when buildTree is true. The root passed here has already been mapped
        // from namespace to folder and may be null or empty.
        if(buildTree)
        {
            this.mQueryProcessor.setCollections(this.mCollections);
            this.mQueryProcessor.buildAncestryTree(rootCollectionName);
        }
        
    }
    
    /**
     * A null name is ignored. Otherwise any existing entry for the name is replaced by a list
     * holding only the name.
     */
    private void addDefaultObj(String objectToAdd)
    {
        if(objectToAdd != null)
        {
            ArrayList<String> objects = new ArrayList<String>();
            objects.add(objectToAdd);
            mCollections.put(objectToAdd, objects);
        }
    }
    
    /**
     * Gets hash map containing  previously requested properties divided into collections.    
     *
     * @return  Map with requested properties.
     *
     */
    public Map<String, ArrayList<String> > getRequestedCollection()
    {
        // Returns the live map, keyed by first path segment, so changes made by a caller affect
        // later lookups.
        return this.mCollections;
    }    
    
    /**
     * Gets root of collections tree.   
     *
     * @return  Root of collections tree.
     *
     */
    public MACollectionElement getCollectionsTree()
    {
        return this.mQueryProcessor.getCollectionsTree();
    }
    
    /**
     * Finds object with specified name.  
     *
     * @param  name    name of object to be find
     *
     * @return  True if object is found, false otherwise.
     */
    public boolean findCollection(String name)
    {
        // name must not be null, because compareTo is called on it. Two aliases apply: namespace
        // becomes folder and dimension becomes querySubject, so findCollection("dimension") is
        // true whenever querySubject is registered.
        if(name.compareTo("namespace")==0)
        {
            name = "folder"; //$NON-NLS-1$
        }
        if(name.compareTo(this.dimension) == 0)
        {
            name = this.querySubject;
        }
        return this.mCollections.containsKey(name);
    }
    
    /**
     * Finds restricted properties with current name.  
     *
     * @param  parentName               Name of current object.
     * @param  propretyName             Name of property.
     *
     * @return  True if property is found, false otherwise.
     */
    public boolean findRestrictedProperty(String parentName, String propretyName)
    {
        // A parent with no restricted properties gives false, not an error.
        Set<String> obj = this.mRestrictedProperties.get(parentName);
        if( obj == null)
        {
            return false;
        }
        if(obj.contains(propretyName))
        {
            return true;
        }
        return false;
    }
    /**
     * Finds properties with current name. 
     * 
     * @param  propName                 Name of property.
     *
     * @return  True if property is found, false otherwise.
     */
    public boolean findProperty(String propName)
    {
        return this.mProperties.contains(propName);
    }
    /**
     * Special names come from "/@" entries or from the metadata's global properties, and they were
     * never checked against the model.
     */
    public boolean findSpecialProperty(String propName)
    {
        return this.mSpecialProperties.contains(propName);
    }
    /**
     * Finds properties with current name, either plain or restricted to the given parent.
     *
     * @param  parentName               Name of current object.
     * @param  propertyName             Name of property.
     *
     * @return  True if property is found, false otherwise.
     */
    public boolean findProperty(String parentName, String propertyName)
    {
        // A plain property matches under any parent. The parent-specific set is checked only when
        // the plain check fails.
        if (findProperty(propertyName) ) 
        {
            return true;
        }
        if (findRestrictedProperty(parentName, propertyName) ) 
        {
            return true;
        }
        return false;
    }
    
    /**
     * Holds the virtual names found by the last parse, not the fixed list of names that count as
     * virtual.
     */
    public boolean findVirtualProperty(String propName)
    {
        return this.mVirtualProperties.contains(propName);
    }

    /**
     * Gets list of properties.
     *
     * @return  list of properties
     */
    public Set<String> getProperties()
    {
        // Returns the live set, not a copy.
        return this.mProperties;
    }
    
    /**
     * Gets list of virtual properties.
     *
     * @return  list of virtual properties
     */
    public Set<String> getVirtualProperties()
    {
        return this.mVirtualProperties;
    }
    
     /**
     * Gets list of special properties.
     *
     * @return  list of special properties
     */
    public Set<String> getSpecialProperties()
    {
        return this.mSpecialProperties;
    }
    /**
     * Gets list of properties for shortcuts.
     *
     * @return  list of properties for shortcuts
     */
    public Set<String> getShortcutProperties()
    {
        // This set is filled once in the constructor and is not cleared by initialize.
        return this.mPropertiesForShortcuts;
    }    
    /**
     * Gets list of restricted properties.
     *
     * @param    parentName     Name of parent object.
     * @return  list of restricted properties
     */
    public Set<String> getRestrictedProperties(String parentName)
    {
        // Returns null, not an empty set, when the parent has no restricted properties.
        Set<String> names = mRestrictedProperties.get(parentName);
        return names;
    }    
    /**
     * Gets restricted properties.     
     *
     * @return  Map containing requested properties in some restricted state.
     */
    public Map<String, Set<String> > getRestrictedProperties()
    {
        return this.mRestrictedProperties;
    }
    
     /**
     *  Initializes parser usually before next parsing.
     *
     */
    public void initialize()
    {
        // Clears only the parse results. The fixed name lists, the allowed siblings and the
        // processor's tree are left as they are.
        this.mProperties.clear();
        this.mRestrictedProperties.clear();
        this.mSpecialProperties.clear();
        this.mVirtualProperties.clear();
        this.mCollections.clear();
    }
    private void initializeVirtualPropertiesNames() 
    {
        // Names in this list pass verifyElement without a model lookup.
        this.mVirtualPropertiesNames.clear();
        this.mVirtualPropertiesNames.add("_path");
        this.mVirtualPropertiesNames.add("_ref");
        this.mVirtualPropertiesNames.add("_scopeLevels");
        this.mVirtualPropertiesNames.add("_effectivePromptInfo");
        this.mVirtualPropertiesNames.add("_parent");
        this.mVirtualPropertiesNames.add("_ancestors");
        this.mVirtualPropertiesNames.add("_siblings");
    }
    private void initializePropertiesForShortcuts() 
    {// DO NOT ADD "_ancestors" or "_parent" here
        this.mPropertiesForShortcuts.clear();
        this.mPropertiesForShortcuts.add("_path");
        this.mPropertiesForShortcuts.add("_ref");
        this.mPropertiesForShortcuts.add("name");
        this.mPropertiesForShortcuts.add("screenTip");
        this.mPropertiesForShortcuts.add("description");
    }
    private boolean isVirtualProperty(String propName) 
    {
        return this.mVirtualPropertiesNames.contains(propName);
    }
    public boolean isShortcutSpecificProperty(String propName) 
    {
        return this.mPropertiesForShortcuts.contains(propName);
    }
    /**
     * A virtual name is always accepted. Any other name is turned into a resource ID and looked up
     * in the model, and it fails when the model has no info for it; callers then drop the name, or
     * throw when it is the parent of a restricted property.
     */
    private boolean verifyElement(String name)
    {
        if(!isVirtualProperty(name))
        {
            short ridName = MFWModelRes.getInstance().getResourceID(name);
            if(this.mModel.findInfoByRID(ridName) == null)
            {
                return false;
            }            
        }
        return true;
    }
    /**
     * Copies the fixed array into a set for constant-time lookups in findAllowedSibling.
     */
    private void prepareAllowedSiblings() 
    {
        for(int k = 0; k < this.allowedSiblings.length; k++)
        {
            String name = this.allowedSiblings[k];
            this.mAllowedSiblings.add(name);
        }
    }
    /**
     * The set never changes after construction.
     */
    public boolean findAllowedSibling(String name)
    {
        return this.mAllowedSiblings.contains(name);
    }
    
    private Set<String> mProperties = new TreeSet<String>();
    private Set<String> mPropertiesForShortcuts = new TreeSet<String>();
    private Set<String> mVirtualProperties = new TreeSet<String>();
    /**
     * Maps each parent name to the property names restricted to it. As a TreeMap it keeps the
     * parents in sorted order.
     */
    private Map<String, Set<String> > mRestrictedProperties = new TreeMap<String, Set<String> >();
    private Set<String> mSpecialProperties = new TreeSet<String>();
    /**
     * Maps the first segment of each requested path to the list of its segments, the first one
     * included.
     */
    private Map<String, ArrayList<String> > mCollections = new HashMap<String, ArrayList<String> >();    
    /**
     * The fixed list of names treated as virtual, filled by initializeVirtualPropertiesNames.
     */
    private Set<String> mVirtualPropertiesNames = new TreeSet<String>();
    private Set<String> mAllowedSiblings = new HashSet<String>();
    /**
     * Owns the collections tree built when parseProperties runs with buildTree true.
     */
    private MAQueryProcessor mQueryProcessor = new MAQueryProcessor();
    private MFWModel mModel = null;
    private final String namespace="namespace"; //$NON-NLS-1$
    private final String folder="folder";    
    private final String dotSlash = "./"; //$NON-NLS-1$
    private final String amper = "@";
    private final String shortcut = "shortcut";
    private final String slash = "/";
    /**
     * Unlike its neighbours this field is not final, but allowedSiblings copies its value when the
     * object is built.
     */
    private String querySubject = "querySubject";
    private final String dimension = "dimension";
    private final String path = "_path";
    private final String ref = "_ref";
    /**
     * This array reads querySubject, shortcut and dimension while it is being initialized, so it
     * must stay declared after them.
     */
    private String[] allowedSiblings = {
                                        querySubject,                                        
                                        "queryItem",
                                        "queryItemFolder",
                                        "calculation",
                                        "filter",
                                        "function",
                                        shortcut,
                                        dimension,
                                        "hierarchy",
                                        "level",
                                        "measure",
                                        "measureFolder",
                                        "hierarchyFolder",
                                        "relationship",
                                        "key",
                                        "index",
                                        "relationshipShortcut",
                                        "parameterMaps",
                                        "paramerMap",
                                        "parameterMapEntry",
                                        "procParameter",
                                        "queryItemMap",
                                        "securityViews",
                                        "securityView",
                                        "dataItem",
                                        "previewFilter",
                                        "filterDefinition",
                                        "relationshipDefinition",
                                        "embeddedRelationship",
                                        "securityFilterDefinition",
                                        "set",
                                        "securityObject",
                                        "basedOn",
                                        "datasource",
                                        "functionSet",
                                        "member",
                                        "scopeRelationship",
                                        "scope",
                                        "measureScope",
                                        "role",
                                        "qosOverride",
                                        "determinant",
                                       };
}
