package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.SimpleSaxParser;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.SimpleXMLValidator;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleUtility;
import com.norbevia.xqe.util.LocalizedString;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.Flat3Map;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 *  Class: ROLAPMetaObject
 * 
 *  PURPOSE: Superclass for any object created from metadata.
 */
public class ROLAPMetaObject {
    private static final String LOCALE               = "locale";

    private static final String DESCRIPTION          = "description";

    private static final String NULL_NODE_ERROR      = "XML node cannot be null";

    private static final String NAME_ATTR            = "name";
    private static final String MD_SCHEMA            = "mdSchema";
    private static final String VERSION              = "version";
    private static final String SPACE                = " ";

    private static final String CLASS_PACKAGE        = "com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model";
    private static final String CLASS_PREFIX         = "ROLAPMeta";

    private static final String NEWLINE              = System.getProperty("line.separator");

    private static final int    THREE                = 3;
    private static final String CALC_MEASURE         = "calculatedMeasure";
    private static final String CALC_MEASURE_REF     = "calculatedMeasureRef";
    private static final String CALC_MEMBER          = "calculatedMember";

    private static final String MODEL_PATH           = "/com/norbevia/xqe/runtree/olap/mdx/rolapprovider/model/schemas/RolapCubeModel.xsd";
    private static final URL    METADATA_SCHEMA      = ROLAPMetaObject.class.getResource(MODEL_PATH);

    private static final String LOCALIZE_NAME        = "name";

    // These are the nodes to capture into the object model, any other nodes in
    // the schema are not captured
    private static final String[] NODES_TO_CAPTURE_ARRAY = {
        "aggregateCube", 
        "aggregateContent", 
        "aggregateDimensionRef", 
        "aggregateHierarchyRef", 
        "aggregateLevelRef", 
        "aggregateLevelKeyRef", 
        "aggregateMeasureRef", 
        "aggregateMember", 
        "aggregateSlice", 
        "aggregation", 
        "attribute", 
        "calculatedMeasure", 
        "calculatedMeasureRef", 
        "calculatedMember", 
        "cube", 
        "cubeDimensionRef", 
        "cubeFacts", 
        "cubeModel", 
        "defaultAttributeRef",
        "defaultConvergenceLevel", 
        "defaultMeasureRef", 
        "defaultHierarchyRef", 
        "defaultMemberRef", 
        "deny", 
        "dimension", 
        "dimensionInfo",
        "dimensionRef", 
        "displayPath", 
        "facts", 
        "factTransactionId", 
        "fillerDataMemberCaptionType", 
        "grant", 
        "hierarchy", 
        "hierarchyRef", 
        "level",
        "levelKeyRef", 
        "locales", 
        "locale", 
        "lookupTableQueryItem", 
        "lookupTableFilter", 
        "captionAttributeRef", 
        "currentPeriodExpression", 
        "customSimpleRelativeTimeMember",
        "customPTDRelativeTimeMember", 
        "customRollingTotalRelativeTimeMember", 
        "targetPeriod", 
        "contextPeriod", 
        "todatePeriod", 
        "descriptionAttributeRef",
        "businessKeyAttributeRef",
        "localeQueryItemRef",
        "levelRef", 
        "mdSchema", 
        "V5Expression", 
        "measure", 
        "measureRef", 
        "measureFolder", 
        "namedSet", 
        "namedSets",         
        "orderAttributeRef",
        "parent",
        "relatedAttributeRef",        
        "rule",
        "ruleRef", 
        "security", 
        "securityDimensionRef",
        "securityHierarchyRef",         
        "securityRules", 
        "solveOrder", 
        "view", 
        "views", 
        "virtualCubeModels", 
        "modelPath", 
        "queryItem",
        "dirtyDataCompensation",
        "fmFilter",
        "name",
        "description",
        "caption",
        "allMemberCaption",
        "allLevelName"
        
    };
    
    private static final String[] NODES_TO_RENAME_ARRAY = {
        CALC_MEASURE, 
        CALC_MEASURE_REF, 
        CALC_MEMBER
    };
    
    
    
    // *********************************************************************************
    // START INSTANCE VARIABLES
    // *********************************************************************************
    private                          Node                           node                 =        null;
    private                          String                         name                 =        null;
    private                          String                         comments             =        null;
    private                          ROLAPMetaObject                parent;
    private                          ArrayList<ROLAPMetaObject>     children;
    private                          Map<String, ROLAPMetaObject>   nameToChild;

    private                          static Set<String>              nodesToCaptureSet    = new HashSet<String>(Arrays.asList(NODES_TO_CAPTURE_ARRAY));
    private                          static Set<String>              nodesToRenameSet     = new HashSet<String>(Arrays.asList(NODES_TO_RENAME_ARRAY));
    private                          static boolean                 enableModelValidation =
    !Boolean.valueOf(System.getProperty("disableRolapModelValidation","false"));

    ILocalizedString   localizedNamesCache        =        null;
    ILocalizedString   localizedDescriptionCache  =        null;
    ILocalizedString   localizedCaptionCache      =        null;

 private boolean     completedCallingCollect = false;
    // *********************************************************************************
    // END INSTANCE VARIABLES
    // *********************************************************************************

    // *********************************************************************************
    // START PUBLIC INTERFACE
    // *********************************************************************************

    public Node getNode() {
        return node;
    }

    public void setNode(Node theNode) {
        this.node = theNode;
    }

    
    private boolean hasCompletedCallingCollect()
    {
      return completedCallingCollect;
    }
    
    protected void collectComplete()
    {
      completedCallingCollect = true;
    }
    
    /**
     * Returns the text of the first child element with this name whose locale attribute equals the
     * given locale, or null if there is no node or no match.
     */
    private String getLocalizedValue(String elementName,String locale)
    {
      Node n = getNode();

      // Early exit if possible.
      if( n != null )
      {
        // Find elements of the node by name.
        List els = ((Element) n).elements(elementName);
          
        // Now loop the elements until we find one with the requested locale.
        if( els != null )
        {
          for(int i=0; i<els.size();i++)
          {
            Element e = (Element)els.get(i);
            String aLocale = e.attributeValue(LOCALE);
            String aValue = e.getText();
               
            // The locale is compared exactly, case included, unlike the case-insensitive match in
            // collectNames. A null locale throws here.
            if( locale.equals( aLocale ) )
              return aValue;
          }
            
        }
      }
          
      // Else we got nothing.
      return null;  
    }
    
    
    public String getName() {
        String rv = null;

        // During the capture, we only want the first locale value,
        // after which we always return the default value...

        if( !hasCompletedCallingCollect() )
        {
          // Until collectComplete() runs, the name is read straight from the DOM <name> elements
          // for the default locale, since the localized cache may not be built yet.
          String fallBackVal = getLocalizedValue(LOCALIZE_NAME,getDefaultLocale());
         
          // If we have a locale value, return it.
          if( fallBackVal != null )
          {
            return fallBackVal;
          }
        }
        else
        {
          // After collection the localized cache takes priority, and the name attribute is used
          // only if no localized name is found.
          rv = getName(getDefaultLocale());
          if(rv != null)
          {
            return rv;
          }
        }
        
        // we didn't find a localized name, so query the element for the generic name.
        if (name == null) {
            Node theNode = getNode();
            if (theNode != null) {
                name = ((Element) theNode).attributeValue(NAME_ATTR);
            }
        }

        return name;
    }

    public void setName(String theName) {
        this.name = theName;
    }

    
      public void setLocalizedNamesCache(ILocalizedString   theLocalizedNamesCache) {
        localizedNamesCache = theLocalizedNamesCache;
    }
    
    // Collect names, default locale first.
    protected void collectNames()
    {
      // Early exit.
      if( localizedNamesCache != null )
        return;
      
      List<ROLAPMetaObject> allNames = new ArrayList<ROLAPMetaObject>();
      
      // Get all names that are children of this node.
      getFirstChildByType(ROLAPMetaName.class, allNames);
    
      // Intialize the name cache.
      for(ROLAPMetaObject ob: allNames)
      {
        ROLAPMetaName name = (ROLAPMetaName)ob;

        // If the name is the defaultValue, initialize it.
        if( getDefaultLocale().equalsIgnoreCase(name.getLocale()) )
        {
          // setup the cache.               
          localizedNamesCache = generateLocalizedString(allNames.size(),name.getLocale(),name.getLocalizedName()); 

          // Take it out of the loop....
          allNames.remove(name);
        
          break;     
        }
      }

      for(ROLAPMetaObject ob: allNames)
      {
        ROLAPMetaName name = (ROLAPMetaName)ob;
        
        // Still at the top, localizedNamesCache hasnt been initialized yet.
        if( localizedNamesCache == null )
        {
          // Used when no name matches the default locale: the first remaining name seeds the
          // cache. With no names at all the cache stays null and getName(locale) returns null.
          localizedNamesCache = generateLocalizedString(allNames.size(),name.getLocale(),name.getLocalizedName());     
        }
        else
        {
          // A repeated locale overwrites the earlier value through put.
          localizedNamesCache.put(name.getLocale(), name.getLocalizedName());
        }
      }
    }

    
    protected void collectDescriptions()
    {
      // Early exit.
      if( localizedDescriptionCache != null )
      return;
    
    List<ROLAPMetaObject> allNames = new ArrayList<ROLAPMetaObject>();
    
    // Get all descriptions that are children of this node.
    getFirstChildByType(ROLAPMetaDescription.class, allNames);
  
    // Intialize the description cache.
    for(ROLAPMetaObject ob: allNames)
    {
      ROLAPMetaDescription name = (ROLAPMetaDescription)ob;

      // If the description is the defaultValue, initialize it.
      if( getDefaultLocale().equalsIgnoreCase(name.getLocale()) )
      {
        // setup the cache.               
        localizedDescriptionCache = generateLocalizedString(allNames.size(),name.getLocale(),name.getLocalizedDescription()); 

        // Take it out of the loop....
        allNames.remove(name);
      
        break;     
      }
    }

    for(ROLAPMetaObject ob: allNames)
    {
      ROLAPMetaDescription name = (ROLAPMetaDescription)ob;
      
      // Still at the top, localizedDescriptionCache hasnt been initialized yet.
      if( localizedDescriptionCache == null )
      {
        localizedDescriptionCache = generateLocalizedString(allNames.size(),name.getLocale(),name.getLocalizedDescription());     
      }
      else
      {
        localizedDescriptionCache.put(name.getLocale(), name.getLocalizedDescription());
      }
    }
  }
    
    protected void collectCaptions()
    {
      // Early exit.
      if( localizedCaptionCache != null )
      return;
    
    List<ROLAPMetaObject> allNames = new ArrayList<ROLAPMetaObject>();
    
    // Get all captions that are children of this node.
    getFirstChildByType(ROLAPMetaCaption.class, allNames);
  
    // Intialize the caption cache.
    for(ROLAPMetaObject ob: allNames)
    {
      ROLAPMetaCaption name = (ROLAPMetaCaption)ob;

      // If the caption is the defaultValue, initialize it.
      if( getDefaultLocale().equalsIgnoreCase(name.getLocale()) )
      {
        // setup the cache.               
        localizedCaptionCache = generateLocalizedString(allNames.size(),name.getLocale(),name.getLocalizedCaption()); 

        // Take it out of the loop....
        allNames.remove(name);
      
        break;     
      }
    }

    for(ROLAPMetaObject ob: allNames)
    {
      ROLAPMetaCaption name = (ROLAPMetaCaption)ob;
      
      // Still at the top, localizedCaptionCache hasnt been initialized yet.
      if( localizedCaptionCache == null )
      {
        localizedCaptionCache = generateLocalizedString(allNames.size(),name.getLocale(),name.getLocalizedCaption());     
      }
      else
      {
        localizedCaptionCache.put(name.getLocale(), name.getLocalizedCaption());
      }
    }
  }
    
    public String getName(String locale)
    {
      // We dont have a name generated yet.
      if( localizedNamesCache == null )
      {
          return null;
      }
       
      // Fall back to a supported locale.
      locale = LocaleUtility.getSupportedLocale(locale,localizedNamesCache, getDefaultLocale());
      
      String rv = localizedNamesCache.toString(locale);
      return rv;
    }

 
    public ILocalizedString getNames()
    {
      return localizedNamesCache;
    }
   
    public ILocalizedString getCaptions()
    {
      return localizedCaptionCache;
    }
   
    public ILocalizedString getDescriptions()
    {
      return localizedDescriptionCache;
    }

    
    public String getDescription(String locale)
    {
     // We dont have a description generated yet.
      if( localizedDescriptionCache == null )
      {
          return null;
      }
      
      // Unlike getName and getCaption, the locale is not mapped to a supported one first.
      String rv =  localizedDescriptionCache.toString(locale);
      return rv;
    }
    
    public String getCaption(String locale)
    {
     // We dont have a caption generated yet.
      if( localizedCaptionCache == null )
      {
          return null;
      }
      
      locale = LocaleUtility.getSupportedLocale(locale,localizedCaptionCache, getDefaultLocale());

      String rv =  localizedCaptionCache.toString(locale);
      return rv;
    }


    public String getComments() {
      String rv = null;

      // During the capture, we only want the first locale value,
      // after which we always return the default value...

      if( !hasCompletedCallingCollect() )
      {
        // Mirrors getName: reads <description> from the DOM during capture, the cache afterwards,
        // and the comments attribute last.
        String fallBackVal = getLocalizedValue(DESCRIPTION,getDefaultLocale());
       
        // If we have a locale value, return it.
        if( fallBackVal != null )
        {
          return fallBackVal;
        }
      }
      else
      {
        rv = getDescription(getDefaultLocale());
        if(rv != null)
        {
          return rv;
        }
      }
        
        if (comments == null) {
            Node theNode = getNode();
            if (theNode != null) {
                comments = ((Element) theNode).attributeValue("comments");
            }
        }
        return comments;
    }

    public ROLAPMetaObject getParent() {
        return parent;
    }

    public void setParent(ROLAPMetaObject theParent) {
        this.parent = theParent;
    }

    public ArrayList<ROLAPMetaObject> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<ROLAPMetaObject> childrenList) {
        this.children = childrenList;
    }

    public Map<String, ROLAPMetaObject> getNameToChild() {
        return nameToChild;
    }

    public void setNameToChild(Map<String, ROLAPMetaObject> nameToChildMap) {
        this.nameToChild = nameToChildMap;
    }

    public ROLAPMetaMdSchema getMdSchema() {
        ROLAPMetaObject result = this;
        // Walks up the parent chain; returns null if no ancestor, or this object itself, is an
        // mdSchema.
        while (result != null && !(result instanceof ROLAPMetaMdSchema)) {
            result = result.getParent();
        }
        return (ROLAPMetaMdSchema) result;
    }

    public ROLAPMetaCubeModel getMetaCubeModel() {
        ROLAPMetaObject result = this;
        while (result != null && !(result instanceof ROLAPMetaCubeModel)) {
            result = result.getParent();
        }
        return (ROLAPMetaCubeModel) result;
    }

    public ROLAPMetaObject getChild(int i) {
        if (children != null) {
            return children.get(i);
        }
        return null;
    }

    public ROLAPMetaObject getChild(String childName) {
        if (nameToChild != null) {
            return nameToChild.get(childName);
        }
        return null;
    }

    public int getChildCount() {

        int result = 0;

        List<ROLAPMetaObject> ch = getChildren();

        if (ch != null) {
            result = ch.size();
        }

        return result;
    }

    /**
     * Returns the first child that is an instance of type, subclasses included, or null.
     */
    public ROLAPMetaObject getFirstChildByType(Class<? extends ROLAPMetaObject> type) {

        ROLAPMetaObject result = null;

        List<ROLAPMetaObject> childList = getChildren();

        if (childList != null) {
            Iterator<ROLAPMetaObject> it = childList.iterator();
            while (result == null && it.hasNext()) {
                ROLAPMetaObject child = it.next();
                if (type.isInstance(child)) {
                    result = child;
                }
            }
        }

        return result;
    }

    /**
     * Despite the name, this appends every matching child, in order, to listOfTypes.
     */
    public void getFirstChildByType(Class<? extends ROLAPMetaObject> type,List<ROLAPMetaObject> listOfTypes) {

        List<ROLAPMetaObject> childList = getChildren();

        if (childList != null) {
            Iterator<ROLAPMetaObject> it = childList.iterator();
            while (it.hasNext()) {
                ROLAPMetaObject child = it.next();
                if (type.isInstance(child)) {
                    listOfTypes.add(child);
                }
            }
        }
    }

    public String toString() { return getClass().getName() + ".[" +  getName() + "]" ; }

    /**
     * 
     * @param theName
     * @return String value for the attribute
     */
    public String captureAttribute(String theName) {
        Node theNode = getNode();
        if (theNode == null) {
            throw new IllegalStateException(NULL_NODE_ERROR);
        }
        return ((Element) theNode).attributeValue(theName);
    }

    /**
     * Capture the children of this node in the tree...
     * 
     */
    public void captureContents() {
        String sp = SPACE;
        // The indentation string is built but never read.
        int ct = getDepth();
        while (ct > 0) {
            --ct;
            sp = sp + SPACE;
        }

        Node theNode = getNode();
        if (theNode instanceof Element) {
            Element element = (Element) theNode;

            int size = element.nodeCount();

            for (int i = 0; i < size; i++) {
                Node child = element.node(i);
                if (child instanceof Element) {

                    String typeName = child.getName();

                    ROLAPMetaObject cbobject = createMetaObject(typeName);
                    if (cbobject != null) {
                        if(nodesToRenameSet.contains(typeName)) {
                            // Assumes every calculated measure, measure ref and member element
                            // carries a name attribute; without one this throws a
                            // NullPointerException.
                            Attribute nameAttribute = ((Element)child).attribute("name");
                            String theName = nameAttribute.getValue();
                            // A calculated name may still be wrapped in brackets; strip them.
                            int idxOpenBracket = theName.indexOf("[");
                            int idxCloseBracket = theName.lastIndexOf("]");
                            // Only a name that starts with '[' and ends with ']' and has more than
                            // two characters is unwrapped, e.g. "[Total]" becomes "Total"; "[]"
                            // and "[x" are kept as they are. The null test comes after indexOf, so
                            // a missing name attribute fails before reaching it.
                            if (theName != null && theName.length()> 2 && idxOpenBracket==0 && idxCloseBracket == theName.length()-1) {
                                theName = theName.substring(idxOpenBracket+1, idxCloseBracket);
                                // Writes back into the incoming metadata.
                                nameAttribute.setValue(theName);
                            }
                        }
                        
                        // Order matters: node and parent must be set before addChild, because
                        // addChild keys the child by getName(), which needs the node, and
                        // getDefaultLocale() walks parents to the mdSchema.
                        cbobject.setNode(child);
                        cbobject.setParent(this);
                        addChild(cbobject);
                        // Children are captured depth first before registration, so the object's
                        // own children exist when addObjectToSchema reads its name and walks to
                        // its cube model.
                        cbobject.captureContents();
                        addObjectToSchema(typeName, cbobject);
                        
                    }
                }
            }
        }

        // Called for their side effects: they cache the plain name and comments attributes into
        // fields before clearDOMNode releases the node, after which the attributes can no longer
        // be read.
        getName();
        getComments();
    }

    /**
     * 
     * @param child
     */
    private void addChild(ROLAPMetaObject child) {
        ArrayList<ROLAPMetaObject> theChildren = getChildren();
        Map<String, ROLAPMetaObject> mNameToChild = getNameToChild();

        if (theChildren == null) {
            theChildren = new ArrayList<ROLAPMetaObject>();
            setChildren(theChildren);
            // Capacity 1 with load factor 1 keeps the map small, since most objects have few
            // children.
            mNameToChild = new HashMap<String, ROLAPMetaObject>(1, 1f);
            setNameToChild(mNameToChild);
        }

        theChildren.add(child);
        // The map holds one entry per name; a later child with the same name, or a second child
        // with no name, replaces the earlier entry, while the list keeps all children in document
        // order.
        mNameToChild.put(child.getName(), child); // could be null for some elements

    }

    /**
     * Add objects to the schema.
     */
    protected void addObjectToSchema(String typeName, ROLAPMetaObject object) {
        // We always add all things to schema, exception to this rule is done only for Refs
        if (!typeName.equalsIgnoreCase(MD_SCHEMA) && !typeName.endsWith("Ref")) {
            if (object.getName() != null) {
                ROLAPMetaCubeModel cubeModel = object.getMetaCubeModel();
                String cubeModelName = null;
                if (cubeModel != null) {
                    cubeModelName = cubeModel.getName();
                }

                Class<? extends ROLAPMetaObject> objectType = object.getClass();
                String objectName = object.getName();
                ROLAPMetaObject theParent = object.getParent();

                // The parent is always set before this is called from captureContents, so it is
                // not null here; getMdSchema() on it must find an mdSchema ancestor or this
                // throws.
                Class<? extends ROLAPMetaObject> parentType = theParent.getClass();
                String parentName = theParent.getName();

                // The key combines cube model, parent type and name, and the object's own type and
                // name, so the same name can appear under different parents or models.
                ROLAPMetaObjectKey objectKey = createMetaObjectKey(cubeModelName, parentType, parentName, objectType,
                        objectName);

                theParent.getMdSchema().put(objectKey, object);
            }

        }
    }

    /**
     * Get depth
     */
    private int getDepth() {
        int depth = 0;

        ROLAPMetaObject current = this;

        while (current.getParent() != null) {
            current = current.getParent();

            ++depth;
        }

        return depth;
    }

    /**
     * @param objectType
     * @param objectName
     * @param parentName
     * @param parentType
     * @param cubeModelName
     * 
     * @return cube builder object key
     */
    public static ROLAPMetaObjectKey createMetaObjectKey(String cubeModelName,
            Class<? extends ROLAPMetaObject> parentType, String parentName, Class<? extends ROLAPMetaObject> objectType,
            String objectName) {
        return new ROLAPMetaObjectKey(cubeModelName, parentType, parentName, objectType, objectName);
    }

    /**
     * Create a cube builder object for <code>metaObjectElementName</code>. XML representation.
     * 
     * @param metaObjectElementName
     * @return ROLAPMetaObject object
     */
    private ROLAPMetaObject createMetaObject(String metaObjectElementName) {
        ROLAPMetaObject classInstance = null;

        // Element names outside the capture list produce null and are skipped together with their
        // whole subtree.
        if (nodesToCaptureSet.contains(metaObjectElementName)) {
            String className = getFullyQualifiedClassName(metaObjectElementName);
            try {
                // The class must exist under this package and prefix and have an accessible
                // no-argument constructor; otherwise capture fails with XQERuntimeException.
                classInstance = (ROLAPMetaObject) Class.forName(className).newInstance();
            } catch (IllegalAccessException e) {
                throw new XQERuntimeException(e);
            } catch (InstantiationException e) {
                throw new XQERuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new XQERuntimeException(e);
            }
        }
        return classInstance;
    }

    /**
     * @param metaObjectElementName
     * @return Fully qualified name of the class that is corresponding to <code>meteObjectElementName</code>
     */
    private String getFullyQualifiedClassName(String metaObjectElementName) {
        String className = getClassPackage() + "." + getClassName(metaObjectElementName);
        return className;
    }

    /**
     * This method generates the class name corresponding to the XML meta object.
     * 
     * <p>
     * Meta object "virtualCube" corresponds to the class name <code>ROLAPMetaVirtualCube</code> the class name is generated by
     * capitalizing the first character and prefixing it with the prefix.
     * </p>
     * 
     * 
     * @param metaObjectElementName
     * @return Returns the class name of the class representing <code>metaObjectElementName</code>.
     */
    private String getClassName(String metaObjectElementName) {
        // "cube" becomes "ROLAPMetaCube". The name must be non-empty, since substring(0, 1) fails
        // on an empty string.
        String className = getClassPrefix() + metaObjectElementName.substring(0, 1).toUpperCase()
                + metaObjectElementName.substring(1);

        return className;
    }

    /**
     * @return the package in which the classes are stored.
     */
    protected String getClassPackage() {
        return CLASS_PACKAGE;
    }

    /**
     * @return the prefix for the class names.
     */
    protected String getClassPrefix() {
        return CLASS_PREFIX;
    }

    /**
     * Clear the DOM element when we are done with the synchronous part...
     */
    public void clearDOMNode() {
        Node theNode = getNode();

        // release the DOM node so it can be garbage collected
        if (theNode != null) {
            this.setNode(null);

            ArrayList<ROLAPMetaObject> theChildren = getChildren();
            if (theChildren != null) {
                for (ROLAPMetaObject child : theChildren) {
                    child.clearDOMNode();
                }
                // After capture no more children are added, so spare list capacity is released.
                theChildren.trimToSize();

                Map<String, ROLAPMetaObject> mNameToChild = getNameToChild();

                // Small maps are replaced with a compact Flat3Map.
                if (mNameToChild.size() <= THREE) {
                    setNameToChild(new Flat3Map(mNameToChild));
                }
            }
        }
    }

    protected static List<ROLAPMetaHierarchy> getHierarchies(ROLAPMetaCube metaCube) {
        List<ROLAPMetaHierarchy> hierarchies = new ArrayList<ROLAPMetaHierarchy>();

        int ct = metaCube.getChildCount();
        for (int i = 0; i < ct; ++i) {
            ROLAPMetaObject obj = metaCube.getChild(i);

            if (obj instanceof ROLAPMetaHierarchyRef) {
                // A hierarchy ref directly under the cube resolves its dimension from the ref
                // itself.
                ROLAPMetaHierarchy hier = getHierarchy((ROLAPMetaHierarchyRef) obj);
                hierarchies.add(hier);
            } else if (obj instanceof ROLAPMetaHierarchy) {
                hierarchies.add((ROLAPMetaHierarchy) obj);
            } else if (obj instanceof ROLAPMetaDimensionRef) {
                ROLAPMetaDimensionRef dimRef = (ROLAPMetaDimensionRef) obj;
                hierarchies.addAll(getHierarchies(dimRef));
            }
        }

        return hierarchies;
    }

    protected static List<ROLAPMetaHierarchy> getHierarchies(ROLAPMetaDimensionRef metaDimensionRef) {
        List<ROLAPMetaHierarchy> hierarchies = new ArrayList<ROLAPMetaHierarchy>();

        int ct = metaDimensionRef.getChildCount();
        for (int i = 0; i < ct; ++i) {
            ROLAPMetaObject obj = metaDimensionRef.getChild(i);

            // Only actual hierarchy refs, not the defaultHierarchy ref
            if (obj instanceof ROLAPMetaHierarchyRef && !(obj instanceof ROLAPMetaDefaultHierarchyRef)) {
                ROLAPMetaHierarchy hier = getHierarchy((ROLAPMetaHierarchyRef) obj, metaDimensionRef.getName(),
                        metaDimensionRef.getDimensionCategory());
                hierarchies.add(hier);
            }
        }

        return hierarchies;
    }

    protected static ROLAPMetaHierarchy getHierarchy(ROLAPMetaHierarchyRef metaHierarchyRef) {
        String dimName = metaHierarchyRef.getDimensionName();
        String category = metaHierarchyRef.getDimensionCategory();

        return getHierarchy(metaHierarchyRef, dimName, category);
    }

    protected static ROLAPMetaHierarchy getHierarchy(ROLAPMetaHierarchyRef metaHierarchyRef, String dimensionName,
            String dimensionCategory) {

        ROLAPMetaHierarchy hier = metaHierarchyRef.getHierarchy(dimensionName, dimensionCategory);

        // Writes onto the resolved hierarchy, so a later resolution through another dimension
        // overwrites these values. Assumes getHierarchy never returns null.
        hier.setDimensionName(dimensionName);
        hier.setDimensionCategory(dimensionCategory);

        return hier;
    }

    /**
     * Return the first child element of name eltName.
     * 
     * @param eltName
     * @return the child element, or null if there is none
     */
    protected Element captureElement(String eltName) {
        Node theNode = getNode();
        if (theNode == null) {
            throw new IllegalStateException(NULL_NODE_ERROR);
        }
        // Returns null when no child with that name exists; throws if the node has already been
        // cleared.
        return ((Element) theNode).element(eltName);
    }

    /**
     * Return all elements of name eltName
     * 
     * Subclasses should call this when you want to collect multiple children.
     * 
     * @param eltName
     */

    protected List<Element> captureElements(String eltName) {
        Node theNode = getNode();
        if (theNode == null) {
            throw new IllegalStateException(NULL_NODE_ERROR);
        }
        return ((Element) theNode).elements(eltName);
    }

    /**
     * Parse the <code>xmlcText</code> and return the mdSchema
     * 
     * @param xmlcText
     * @return Parsed mdSchema
     */
    public static ROLAPMetaMdSchema parse(String xmlcText) throws Exception {

        SimpleSaxParser saxParser = new SimpleSaxParser();
        // Invalid characters are removed before both validation and parsing, so both see the same
        // text.
        xmlcText = removeInvalidXMLCharacters(xmlcText);

        // Validation against the bundled XSD is on unless the system property
        // disableRolapModelValidation is "true"; it is read once at class load.
        if (enableModelValidation == true) {
            validateMetadata(xmlcText);
        }
        saxParser.parseString(xmlcText);

        Element rootElement = saxParser.getDocument().getRootElement();
        ROLAPMetaObject rootObject = new ROLAPMetaObject();

        rootObject.setNode(rootElement);

        // capture details
        rootObject.captureContents();
        // Must run after captureContents and before returning: getters that fall back to the DOM
        // return only cached values once the node is null.
        rootObject.clearDOMNode();

        // Return the mdSchema object
        ROLAPMetaMdSchema mdSchema = (ROLAPMetaMdSchema) rootObject.getFirstChildByType(ROLAPMetaMdSchema.class);
        if (enableModelValidation == true) {
            // Reads the version from the document root, not from the mdSchema element. Assumes an
            // mdSchema child exists; otherwise this throws a NullPointerException.
            mdSchema.validateModel();
        }
        mdSchema.setVersion(rootElement.attributeValue(VERSION));
 
        return mdSchema;
    }

    /**
     * @return The default locale for the document as defined by the mdSchema tag's defaultLocale.  
     */
    public String getDefaultLocale() {

      ROLAPMetaMdSchema schema = getMdSchema();
      String locale = null;
      
      if (schema != null) {
        locale = schema.getMdSchemaDefaultLocale();
      }
      
      return locale;
    }

    public ILocalizedString generateLocalizedString(int count,String locale, String name) {
      // Only one reference, optimize it.
      if( count == 1 )
        return AbstractSingleLocaleString.getSingleLocaleString(locale, name);
     
      // Default instance.
      return new LocalizedString(locale,name);
    }

    public ILocalizedString generateLocalizedString(int count, Locale locale, String name) {
      // Only one reference, optimize it.
      if( count == 1 )
        return AbstractSingleLocaleString.getSingleLocaleString(locale, name);
           
      // Default instance.
      return new LocalizedString(locale,name);
    }

    
    /**
     * @return boolean
     */
    protected boolean isSingleLocale() {
        ROLAPMetaMdSchema schema = getMdSchema();
        if (schema != null)
            return schema.isSingleLocale();
        // With no mdSchema ancestor the object is treated as single-locale.
        return true;
    }

  
    private static String removeInvalidXMLCharacters(String input) {
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < input.length(); i += Character.charCount(input.codePointAt(i))) {
            int item = input.codePointAt(i);
            // Keeps only characters allowed by XML 1.0 (tab, LF, CR, the BMP ranges excluding
            // surrogates and U+FFFE/U+FFFF, and supplementary characters from surrogate pairs);
            // anything else is dropped silently so the parser and validator do not reject the text.
            if (item == 9 || item == 10 || item == 13) {
                buffer.appendCodePoint(item);
            } else if ((item >= 32 && item <= 55295) || (item >= 57344 && item <= 65533)) {
                buffer.appendCodePoint(item);
            } else if (item >= 65536 && item <= 1114111) {
                buffer.appendCodePoint(item);
            }
        }

        return buffer.toString();
    }

    /**
     * @param xmlcText
     * @throws Exception
     */
    private static void validateMetadata(String xmlcText) throws Exception {

        SimpleXMLValidator validator = new SimpleXMLValidator();
        StringBuilder sb = new StringBuilder();
        validator.validateString(xmlcText, METADATA_SCHEMA);

        if (validator.encounteredErrors()) {
            for (SAXParseException se : validator.getFatalErrors()) {
                String message = se.getLineNumber() + ":" + se.getMessage();
                XQEDebugLog.err.println(message);
                sb.append(message).append(NEWLINE);
            }
            for (SAXParseException se : validator.getErrors()) {
                String message = se.getLineNumber() + ":" + se.getMessage();
                XQEDebugLog.err.println(message);
                sb.append(message).append(NEWLINE);
            }
            for (SAXParseException se : validator.getWarnings()) {
                String message = se.getLineNumber() + ":" + se.getMessage();
                XQEDebugLog.err.println(message);
                sb.append(message).append(NEWLINE);
            }

            // Fatal errors, errors and warnings are all logged and gathered; any one of them fails
            // the parse. Each message is prefixed with its source line number.
            throw new SAXException("Errors encountered when validating schema: \n" + sb.toString());
        }
    }

}
