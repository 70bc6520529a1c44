/*
 * Builds a virtual cube from an XML configuration, merging the dimensions, calculated members and
 * security of its first two base cubes. A constructor parses the configuration from a stream or a
 * file, reads the datasource merge operator and looks up the listed base cubes by name. start()
 * later fetches those cubes again, reads per-dimension and per-member settings from the same
 * document into name-keyed maps, and rebuilds the cache. Cache initialisation then builds virtual
 * dimensions, sets default members, loads calculated members and installs a combined security
 * manager, in that order, because each step reads what the previous one built. Other code reads
 * the member maps through getters, and cacheVirtualMemberData stores merged members in the
 * metadata cache.
 */
package com.norbevia.xqe.runtree.olap.mdx.virtual;

import com.zalnenex.mdx.CubePropertyMap;
import com.norbevia.cubics.providers.cubingservices.AbstractCubeCache;
import com.norbevia.cubics.providers.cubingservices.CSCube;
import com.norbevia.cubics.providers.cubingservices.CSProvider;
import com.norbevia.cubics.providers.cubingservices.Debug;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheableObject;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.MemberResolver;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.MetadataResolver;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.Document;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.Node;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.NodeList;
import com.norbevia.xqe.runtree.olap.mdx.platform.xml.XMLParser;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParser;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParserException;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Extends CSCube so the virtual cube goes through the same load, cache and state handling as other
 * cubes, with the merged base cubes held as cubeA and cubeB.
 */
public class CSVirtualCube extends CSCube 
{
 
  /**
   * Element names looked up in the configuration document. Lookups compare node names exactly, so
   * each constant must match the tag spelling used in the XML.
   */
  protected static final String MEMBER = "Member"; 
  protected static final String PROVIDER_CLASS = "ProviderClass";  
  protected static final String CUBE = "Cube";  
  protected static final String BASE_CUBE = "BaseCube"; 
  
  protected static final String DATASOURCE = "Datasource";  
  protected static final String VIRTUAL_DATASOURCE = "VirtualDatasource"; 
  /**
   * Merge operator used when the datasource element does not give one.
   */
  protected static final String DEFAULT_MERGE_OPERATOR = "+"; 
  protected static final String PRECEDENCE = "Precidence"; 
  protected static final String MERGE_OPERATOR = "MergeOperator"; 
  protected static final String CALCULATED_MEMBER = "CalculatedMember";  
  protected static final String VIRTUAL_CALCULATED_MEMBER = "VirtualCalculatedMember";  
  protected static final String NAME = "Name"; 
  protected static final String MEMBER_NAME_CONVERSION_SQL = "MemberNameConversionSQL";   
  protected static final String DEFAULT_MEMBER = "DefaultMember"; 
  protected static final String HIDDEN = "Hidden";   
  protected static final String OUTPUT_NAME = "OutputName"; 
  protected static final String SOURCE_NAME = "SourceName"; 
  protected static final String DIMENSION = "Dimension";  
  protected static final String VIRTUAL_DIMENSION = "VirtualDimension";   
  String cubeFile;  
  boolean initialisedDimensions;  
  /**
   * Set on the first getCacheUpdateInterval call so the combined interval is worked out only once.
   */
  boolean initialisedMasterUpdateInterval = false; 
  /**
   * Base cubes in the order their elements appear in the configuration. cubeA and cubeB are the
   * first two entries, and only those two take part in dimension merging and security.
   */
  Cube[] mergeCubes;  
  Cube cubeA;  
  Cube cubeB; 
  
  /**
   * Output dimension names found in both base cubes; each one becomes a VirtualDimension built
   * from both sides.
   */
  HashSet<String> commonDimensions;  
  /**
   * Visible dimensions of each base cube, keyed by output name, so a renamed dimension is matched
   * across cubes by its new name.
   */
  HashMap<String, IDimension> cubeADimensions;  
  HashMap<String, IDimension> cubeBDimensions; 
  
  /**
   * Maps a dimension SourceName from the configuration to its OutputName. initialiseDimensions
   * looks it up with keys of the form [cube].[dimension], so a SourceName written any other way
   * has no effect there.
   */
  HashMap<String, String> fqToOutputDimensionNames;  
  /**
   * Default member text per dimension, keyed by the output name or, when there is none, by the
   * last element of the SourceName.
   */
  HashMap<String, String> fqNameToDefaultMember;  
  /**
   * Base cube dimension for each visible [cube].[dimension] name.
   */
  HashMap<String, IDimension> fqNameToDimension;  
   
  /**
   * Per-member settings keyed by the cube-qualified member unique name built in
   * loadDimensionMemberDetails.
   */
  HashMap<String, String> fqMemberNameToMergeOperator;  
  HashMap<String, String> fqMemberNameToPrecidence;  
  HashMap<String, String> fqMemberNameToOutputName; 
  
  /**
   * Keyed by dimension SourceName; each MemberTranslation element stores an empty map under that
   * name.
   */
  HashMap<String, HashMap<String, String>> fqDimensionNameToTranslation;  
  /**
   * SourceNames of dimensions whose Hidden value is true; initialiseDimensions leaves these out of
   * the virtual cube.
   */
  HashSet<String> hiddenDimensions;  
  HashSet<String> hiddenMembers;  
  /**
   * Datasource-level merge operator: DEFAULT_MERGE_OPERATOR unless the configuration sets one.
   */
  String mergeOperator;  
  protected Document document; 

  /**
   * Built lazily from fqMemberNameToMergeOperator, and only once; entries added to that map
   * afterwards are not reflected here.
   */
  HashMap<String, HashMap<String, String>> cubeNameToMemberUniqueNameToMergeOperator = null; 
  /**
   * Guards lock() so the base cubes are locked and the result maps replaced only on the first call
   * after an unlock.
   */
  private boolean locked = false;   
  /**
   * Replaced with a new empty map on each lock(); null until the first lock.
   */
  private HashMap selectionsToResults;  
  private HashMap calcsToSelectionsToResults;
  private String providerClass;
  private Date dateCreated;
  
  private CubePropertyMap mProperties  = null;
  public static final String PARENT_MEMBER_CACHE_KEY = "PARENT_MEMBER_CACHE_KEY";
  public static final String CACHED_MEMBER_A_KEY_PROP = "MEMBER_A_KEY";
  public static final String CACHED_MEMBER_B_KEY_PROP = "MEMBER_B_KEY";
  public static final String CACHED_MUN_PROP = "MEMBER_UNIQUE_NAME";

  public CubePropertyMap getCubeParameters()
  {
    return mProperties ; 
  }
  
  public void setCubeParameters(CubePropertyMap properties)
  {
    this.mProperties = properties ; 
  }
  
  /**
   * Locks whichever base cubes are present and starts fresh result maps. A second call while
   * already locked does nothing.
   */
  public void lock(){
    if( !locked ) {      
      if( this.cubeA != null ) {
        this.cubeA.lock();  
      }
      if( this.cubeB != null ) {
        this.cubeB.lock();
      }    
      selectionsToResults = new HashMap();
      calcsToSelectionsToResults = new HashMap();  
      locked = true;
    }  
  }
 
  public long getCacheUpdateInterval(){
    // The flag is set before the computation, so a failure while reading the base intervals is not
    // retried on the next call.
    if( !initialisedMasterUpdateInterval ) {      
      initialisedMasterUpdateInterval = true;
      long combiInterval = -1;
      if( this.cubeA != null ) {
        long intervalA = this.cubeA.getCacheUpdateInterval(); 
        // -1 and 0 both mean that a base cube has no interval, so only other values are
        // considered.
        if( intervalA != -1 && intervalA != 0) {
          combiInterval = intervalA;
        }
      }
      if( this.cubeB != null ) {
        long intervalB = this.cubeB.getCacheUpdateInterval();
        if( intervalB != -1 && intervalB != 0)
           {
           // The smaller interval wins. For example, A=300 and B=120 gives 120, A=0 and B=600
           // gives 600, and both -1 leaves -1.
           if( combiInterval == -1 || intervalB < combiInterval) {
             combiInterval = intervalB;    
           }            
        }
      }    
      // Stored in the superclass, so later calls just return the stored value.
      setCacheUpdateInterval(combiInterval);     
    } 
    return super.getCacheUpdateInterval();
  }
 
  public HashMap getSelectionsToResults(){
    return this.selectionsToResults;
  }
   
  public HashMap getCalcsToSelectionsToResults(){
    return this.calcsToSelectionsToResults;
  }
   
  /**
   * Unlocks both base cubes even when this cube was not locked. The result maps are kept; the next
   * lock() replaces them.
   */
  public void unlock(){
    if( this.cubeA != null ) {
      this.cubeA.unlock();
    }
    if( this.cubeB != null ) {
      this.cubeB.unlock();   
    }
    locked = false;
  }
   
  /**
   * Builds the nested map on first use, then returns the same instance.
   */
  public HashMap<String, HashMap<String, String>> getCubeNameToMemberUniqueNameToMergeOperator(){
    initializeCubeNameToMemberUniqueNameToMergeOperator();
    return cubeNameToMemberUniqueNameToMergeOperator;
  }
   
  public HashSet<String> getHiddenMembers(){
    return hiddenMembers;
  }
   
  public HashMap<String, String> getFqMemberNameToOutputName(){
    return this.fqMemberNameToOutputName;
  }
   
  public HashMap<String, String> getFqMemberNameToPrecidence(){
    return this.fqMemberNameToPrecidence;
  }
   
  public HashMap<String, String> getFqMemberNameToMergeOperator(){
    return this.fqMemberNameToMergeOperator;
  }
   
  /**
   * Reads CalculatedMember and VirtualCalculatedMember children of each dimension element and
   * registers them on the matching dimension of this cube. It needs initialiseDimensions to have
   * run, because members are attached through getDimension, and it needs a member resolver for
   * parent lookups.
   */
  protected void loadCalculatedMembers() throws InterpreterException{
    // Dimension children are normally VirtualDimension tags; when none are
    // found, fall back to the plain Dimension tags.
    NodeList dimNodes = document.getElementsByTagName(VIRTUAL_DIMENSION);
    if(dimNodes==null||dimNodes.getLength()==0)
    	dimNodes = document.getElementsByTagName(DIMENSION);
    
      int dimCount = dimNodes.getLength();
      for(int i=0;i<dimCount;i++){
       Node dimension = dimNodes.item(i);
       // OutputName takes precedence over Name because dimensions are registered in this cube
       // under their output names.
       String dimensionName = getChildValueByName(dimension,OUTPUT_NAME);
       if (dimensionName==null) {
         dimensionName = getChildValueByName(dimension,NAME);
       }
       if (dimensionName!=null) {          
         IDimension dim = getDimension(dimensionName);   
         // Dimension elements that name no dimension of this cube are passed over without a
         // message.
         if (dim!=null) {
           NodeList children = dimension.getChildNodes();
           if (children!=null)           {           
             int len = children.getLength();
             for(int j=0;j<len;j++){
               Node item = children.item(j);
               String nodeName = item.getNodeName();
               if (nodeName.equals(CALCULATED_MEMBER)||nodeName.equals(VIRTUAL_CALCULATED_MEMBER)){
                 String name = getChildValueByName(item,NAME);
                 // A bracketed single-part name such as [Profit] becomes Profit. Multi-part names
                 // are kept as written, and a parse failure leaves the name unchanged.
                 if( name.startsWith("[") && name.endsWith("]")){
                   UniqueNameParser parser = new UniqueNameParser();
                   try {
                     String[] elements = parser.parse(name);
                     if( elements.length == 1) {
                       name = elements[0];
                     }                    
                   }
                   catch (UniqueNameParserException e) {
                     Debug.printStackTrace(e);
                   }    
                 }
                 String parentUniqueName = getChildValueByName(item,"ParentUniqueID");
                 String calculationString = getChildValueByName(item,"Calculation");        
                 String solveOrder = getChildValueByName(item,"SolveOrder");            
                 String formatString = getChildValueByName(item,"Format");
                 ILevel level = null;
                 IMember parentMember = null;
                 Debug.println("parentUniqueName: "+parentUniqueName);
                 // Without a parent, the member goes on the dimension's first level; with one, it
                 // goes on the level below the parent's level.
                 if( parentUniqueName == null ) {
                   level = dim.getLevel(0); 
                 }
                 else {                                     
                   MemberResolver memberResolver = getMemberResolver();  
                   try {
                     parentMember = memberResolver.resolve(parentUniqueName);  
                   }
                   catch (MetadataException e) {
                     Debug.println("Error loading calculation could not resolve parent member named "+parentUniqueName);
                     // An unresolvable parent skips only this member; the loop goes on with the
                     // next child.
                     continue;
                   }
                   level = (Level) parentMember.getLevel().getNextLevel();
                   if(level == null) {
                     // A parent on a level with no next level aborts loading of all remaining
                     // calculated members in every dimension.
                     throw new InterpreterException( "X01439", new String[]{parentUniqueName} );
                   }
                 }                                         
                 try {
                   CalculatedMember member = new VirtualCalculatedMember(name,level,calculationString);      
                   if( parentMember != null ) {
                     member.setParentMember(parentMember);
                   }                  
                   if (formatString!=null) {
                     member.setProperty("format", formatString);
                   }
                   if (solveOrder!=null) {
                     // SolveOrder must be an integer text. parseInt throws NumberFormatException
                     // otherwise, and that is not a MetadataException, so it leaves this method.
                     member.setSolveOrder(Integer.parseInt(solveOrder));
                   }                 
                   // Sets up the member's run tree through the provider under this cube's name,
                   // then registers the member with the cube.
                   CSProvider.setupCalcMemberRunTree(getName(), member);
                   addCalculatedMember(member);
                 }
                 catch (MetadataException e) {
                   // A construction failure is logged and only this member is skipped.
                   Debug.printStackTrace(e);
                   Debug.println("Error constructing calculated member named "+name+" in virtual cube named "+ getName());
                 }
      
               }        
             }
           }
         }
       }
       else {
         Debug.println("Error loading calculation could not find dimension named "+dimensionName);  
       }
     }
  }
   
  /**
   * Splits each cube-qualified member name into a per-cube map of member unique name to merge
   * operator.
   */
  public void initializeCubeNameToMemberUniqueNameToMergeOperator() {
    if(cubeNameToMemberUniqueNameToMergeOperator==null) {
      cubeNameToMemberUniqueNameToMergeOperator = new HashMap<String, HashMap<String, String>>();
      String[] fqNames = this.fqMemberNameToMergeOperator.keySet().toArray(new String[] {});
      for(int i=0;i<fqNames.length;i++){
        String fqName = fqNames[i];
        // Example: [Sales].[Measures].[Revenue] finds "].[" at index 6, so the cube name is
        // substring(1,6) = Sales and the member name is substring(8) = [Measures].[Revenue].
        int indexOfFirstDot = fqName.indexOf("].[");
        String cubeName = fqName.substring(1,indexOfFirstDot);
        String memberUniqueName = fqName.substring(indexOfFirstDot+2);
        Debug.println("Found merge operator for cube={"+cubeName+"} Uname={"+memberUniqueName+"}");
        HashMap<String, String> childmap = cubeNameToMemberUniqueNameToMergeOperator.get(cubeName);
        if( childmap == null ) {
          childmap = new HashMap<String, String>();
          cubeNameToMemberUniqueNameToMergeOperator.put(cubeName,childmap);
        }
        childmap.put(memberUniqueName,this.fqMemberNameToMergeOperator.get(fqName));
      }
    }
  }
   
  /**
   * Reads the Member and MemberTranslation children of one dimension element. Member settings are
   * stored in the fqMember maps and hiddenMembers under the member's cube-qualified unique name.
   */
  private void loadDimensionMemberDetails(String sourceName, Node dimension) {
    NodeList children = dimension.getChildNodes();
    MetadataResolver resolver = null;
    String cubeName = null;
    if (children!=null) {
      UniqueNameParser parser = new UniqueNameParser();
      try {
        // The first element of the dimension SourceName names the base cube. A resolver is chosen
        // only when it matches cubeA or cubeB; otherwise member names are stored exactly as
        // configured.
        String[] elements = parser.parse(sourceName);
        cubeName = elements[0];
        if (cubeA.getName().equals(cubeName)) {
          resolver = getMetadataResolver(cubeA);
        }
        else if (cubeB.getName().equals(cubeName) ) {
          resolver = getMetadataResolver(cubeB);
        }
      }
      catch (UniqueNameParserException e) {
        Debug.printStackTrace(e);
      }            
      int len = children.getLength();
      for(int i=0;i<len;i++){
        Node item = children.item(i);
        if (item.getNodeName().equals(MEMBER)) {
          String uniqueName = getChildValueByName(item,SOURCE_NAME);
          
          try {
            if (resolver!=null) {
              // Example: with cube Sales, [Sales].[Measures].[Revenue] is resolved as
              // [Measures].[Revenue], and the key becomes [Sales]. followed by the resolved
              // member's unique name.
              String cubeUName =  "["+cubeName+"].";
              if( uniqueName.startsWith(cubeUName)) {
                uniqueName = uniqueName.substring(cubeUName.length());
              }             
              IMember mem = resolver.resolveMember(uniqueName);
              // The cube prefix is put back because the member maps
              // (e.g. fqMemberNameToMergeOperator) are keyed by cube qualified names.
              if (mem!=null) {
                // When the member is not found, or resolution throws, the configured SourceName is
                // used as the key instead.
                uniqueName = cubeUName+mem.getUniqueName();
              }
            }
          }
          catch (InterpreterException e) {
            Debug.printStackTrace(e);
          }
          
          Debug.println("_ Found Member Mapping "+uniqueName);
          String outputName = getChildValueByName(item,OUTPUT_NAME);
          // Empty values are ignored for OutputName, MergeOperator and Precidence alike, so an
          // empty element does not overwrite an earlier entry.
          if (outputName!=null&&outputName.length()>0) {
            Debug.println(" |-> Outputs as "+outputName);
            // Record the name the member is output under, e.g. for renamed measures
            fqMemberNameToOutputName.put(uniqueName, outputName);
          }
          // MergeOperator for members
          String memberMergeOperator = getChildValueByName(item, MERGE_OPERATOR);
          if( memberMergeOperator != null && memberMergeOperator.length()>0) {
            Debug.println(" |-> MergeOperator "+outputName);              
            fqMemberNameToMergeOperator.put(uniqueName,memberMergeOperator);
          }
          // Precidence
          String precidence = getChildValueByName(item,PRECEDENCE);
          if (precidence!=null&&precidence.length()>0) {
            Debug.println(" |-> Precidence "+outputName);                             
            fqMemberNameToPrecidence.put(uniqueName, precidence);
          }
          // Hidden
          String hidden = getChildValueByName(item, HIDDEN);
          if (hidden!=null&&hidden.length()>0) {
            // Only the text true, in any letter case, marks a member hidden.
            if( hidden.equalsIgnoreCase(String.valueOf(Boolean.TRUE))) {
              Debug.println(" |-> Is Hidden ");
              hiddenMembers.add(uniqueName);  
            }            
          }
        }
        else if (item.getNodeName().equals("MemberTranslation")) {
          // The translation is stored under the SourceName of the dimension element, replacing any
          // map stored earlier for it.
          String dimensionName = getChildValueByName(dimension,SOURCE_NAME); 
          if (dimensionName!=null) {
            HashMap<String, String> translation = new HashMap<String, String>();
            if (fqDimensionNameToTranslation==null) {
              this.fqDimensionNameToTranslation = new HashMap<String,HashMap<String, String>>();
            }
            this.fqDimensionNameToTranslation.put(dimensionName, translation);
          }          
        }
      }      
    }    
  }
   
  /**
   * Parses the stream into document. Parse and I/O failures are rethrown as ProviderException,
   * which leaves document null.
   */
  private void loadConfiguration(InputStream stream) throws ProviderException{
    this.document = null; 
    try  {      
      long before = System.currentTimeMillis();
      this.document = new XMLParser().getDocument(stream);
      long after = System.currentTimeMillis(); 
      Debug.println("XML InputStream Config parsed OK. time="+(after-before));
    }
    catch (SAXException | ParserConfigurationException e) {
      throw new ProviderException("A problem occurred parsing the cube file for specified input stream.");
    }
    catch (IOException e) {
      throw new ProviderException("A problem occurred loading the cube file for specified input stream.");
    }  
  }
   
  /**
   * Same as loadConfiguration, except that the parser is given the file name as a URI.
   */
  private void loadConfigurationFile(String fileName)  throws ProviderException{
    this.document = null; 
    try  {            
      String uri = fileName; 
      long before = System.currentTimeMillis();
      this.document = new XMLParser().getDocument(uri);
      long after = System.currentTimeMillis();
      Debug.println("XML Config file parsed OK. time="+(after-before));
    }
    catch (SAXException | ParserConfigurationException e) {
      throw new ProviderException("A problem occurred parsing the cube file for specified file name.");
    }
    catch (IOException e) {
      throw new ProviderException("A problem occurred loading the cube file for specified file name.");
    }        
  }
   
  /**
   * Searches direct children only and returns the first whose node name matches exactly, or null.
   */
  public Node getFirstChildByName(Node node, String name) {
    Node result = null;  
    NodeList children = node.getChildNodes();
    if (children!=null) {
      int len = children.getLength();
      for(int i=0;i<len;i++){
        Node child = children.item(i);
        if (child.getNodeName().equals(name) ) {
          result = child;
          break;
        }
      }      
    }
    return result;
  }
      
  /**
   * Returns the node value of the named child element's first child, normally its text. It returns
   * null when the element is absent or has no children, so an empty element such as <Hidden/>
   * reads as null.
   */
  public String getChildValueByName(Node item, String name ) {
    String value = null;
    Node valueNode = getFirstChildByName(item, name);
    if (valueNode!=null) {
      Node childNode = valueNode.getFirstChild();
      if (childNode!=null) {
        value = childNode.getNodeValue();
      }            
    }
    return value;
  }
  
  /**
   * Stream-based construction: the provider is set and a member resolver created from it before
   * the configuration is read.
   */
  public CSVirtualCube(String name, InputStream config, String catalogName, CSProvider csProvider, Map tuningMap) throws ProviderException, InterpreterException {
    this(name, catalogName, new Date().getTime(), tuningMap);
  
    setProvider(csProvider);
    createMemberResolver(getProvider());
    initialiseVirtualCubeConfiguration(config, (String) null, catalogName);  
  }
  
  /**
   * File-based construction sets no provider and no tuning map, so getCubeParameters returns null
   * for cubes built this way.
   */
  public CSVirtualCube(String name, String fileName, String catalogName) throws ProviderException, InterpreterException {
    this(name, catalogName, new Date().getTime(), null);
    initialiseVirtualCubeConfiguration(null, fileName, catalogName);  
  }
  
  /**
   * Creates the empty maps that configuration loading fills. With a tuning map, the cube
   * parameters and cube state are set up here.
   */
  protected CSVirtualCube(String name, String catalogName, long timestamp, Map tuningMap) {
    super(name, catalogName, timestamp);
    fqToOutputDimensionNames = new HashMap<String, String>();
    hiddenDimensions = new HashSet<String>();
    fqNameToDefaultMember = new HashMap<String, String>();
    fqMemberNameToMergeOperator = new HashMap<String, String>();
    fqMemberNameToPrecidence = new HashMap<String, String>();   
    fqMemberNameToOutputName = new HashMap<String, String>();
    fqDimensionNameToTranslation =  new HashMap<String, HashMap<String, String>>(); 
    hiddenMembers = new HashSet<String>();
    dateCreated = new Date();   
    if( tuningMap != null ) {
      setCubeParameters(CubePropertyMap.fromMap(tuningMap));
      initializeCubeState();
    }    
    mergeOperator = DEFAULT_MERGE_OPERATOR;    
    
  }
  
  /**
   * Reads the configuration from the stream when one is given, otherwise from the URL. With
   * neither, the existing document is used as it is.
   */
  private void initialiseVirtualCubeConfiguration(InputStream stream, String url, String catalogName) throws InterpreterException {
    try {
      if( stream != null) {
        loadConfiguration(stream);
      }
      else if( url != null ) {
        loadConfigurationFile( url);
      }
      // VirtualDatasource is preferred. Datasource tags are read only when no VirtualDatasource
      // exists, and only the first element found is used.
      NodeList dataSource = document.getElementsByTagName(VIRTUAL_DATASOURCE);
      if (dataSource==null || dataSource.getLength()==0)
    	  dataSource = document.getElementsByTagName(DATASOURCE);
      if( dataSource.getLength()>0) {
        Node node = dataSource.item(0);
        String mergeOp = getChildValueByName(node, MERGE_OPERATOR);
        if( mergeOp != null) {
          this.mergeOperator = mergeOp;
          Debug.println("Virtual Cube MergeOperator="+mergeOperator);
        }
      }
      
      // BaseCube is likewise preferred over Cube. Each base cube is fetched by name from the
      // shared cube registry, and providerClass keeps the value from the last cube element.
      NodeList cubes = document.getElementsByTagName(BASE_CUBE);
      if (cubes==null || cubes.getLength()==0)
    	  cubes = document.getElementsByTagName(CUBE);
        int cubeCount = cubes.getLength();        
        mergeCubes = new Cube[cubeCount];
        for(int i=0;i<cubeCount;i++){
          Node cubeNode = cubes.item(i);
          providerClass = getChildValueByName(cubeNode, PROVIDER_CLASS);
          String componentCubeName = getChildValueByName(cubeNode, NAME);        
          Debug.println("Virtual Cube Constructing "+providerClass+" "+componentCubeName);
          mergeCubes[i] = Common.getCubics().getCube(componentCubeName);          
        }       
        if( mergeCubes.length >0) {
          this.cubeA = mergeCubes[0];
        }
        if( mergeCubes.length >1) {
          this.cubeB = mergeCubes[1];
        }
    }
    catch (ProviderException e) {
      Debug.println("An error occurred loading virtual config file. ");
      Debug.printStackTrace(e);
    }
    super.initialise();
  }
 
  /**
   * Fetches each base cube again by the name it had, so mergeCubes, cubeA and cubeB refer to the
   * instances registered now. It needs mergeCubes to have been filled by a constructor.
   */
  private void initializeBaseCubes(){
    for (int i = 0; i < mergeCubes.length; i++) {
      String componentCubeName = mergeCubes[i].getName();
      mergeCubes[i] = Common.getCubics().getCube(componentCubeName);
    }
    if( mergeCubes.length >0) {
      this.cubeA = mergeCubes[0];
    }
    if( mergeCubes.length >1) {
      this.cubeB = mergeCubes[1];
    }
  }
 
  /**
   * Reads the output name, hidden flag, default member and member settings of each dimension
   * element that has a SourceName. Elements without one are skipped. The results feed
   * initialiseDimensions and initializeDefaultMembers, so this must run before the cache is
   * initialised.
   */
  private void initializeVirtualDimConfig(){
    
    NodeList dimNodes = this.document.getElementsByTagName(VIRTUAL_DIMENSION);
    // falls back to Dimension tags, as in loadCalculatedMembers
    if(dimNodes==null||dimNodes.getLength()==0)
    	dimNodes = this.document.getElementsByTagName(DIMENSION);
    
    int dimCount = dimNodes.getLength();
    for(int i=0;i<dimCount;i++){
        Node dimNode = dimNodes.item(i);        
        String sourceName = getChildValueByName(dimNode, SOURCE_NAME);
        Debug.println("Virtual Dimension "+sourceName);
        if (sourceName!=null) {
          String outputName = getChildValueByName(dimNode, OUTPUT_NAME);
          if (outputName!=null&&outputName.length()>0) {
            fqToOutputDimensionNames.put(sourceName, outputName);
            Debug.println("  Output name "+outputName);
          }
          String hidden = getChildValueByName(dimNode, HIDDEN);
          if (hidden!=null&&hidden.equalsIgnoreCase("true")) {
            hiddenDimensions.add(sourceName);
            Debug.println("  Hidden true "+sourceName);
          }
          String defaultMember = getChildValueByName(dimNode, DEFAULT_MEMBER);
          if (defaultMember!=null && defaultMember.length() > 0) {
            // Keyed by the name the dimension will have in this cube. Example: SourceName
            // [Sales].[Time] with no OutputName is stored under Time.
            fqNameToDefaultMember.put((outputName!=null&&outputName.length()>0) ? outputName : dimensionNameFromSource(sourceName), defaultMember);
            Debug.println("  Default Member "+defaultMember);
          }
          String memberNameMappingSQL = getChildValueByName(dimNode, MEMBER_NAME_CONVERSION_SQL);
          // The conversion SQL is only logged; nothing here stores it.
          if (memberNameMappingSQL!=null&& memberNameMappingSQL.length() > 0 ) {
            
            Debug.println("  MemberNameConversionSQL "+memberNameMappingSQL);
          }
          loadDimensionMemberDetails( sourceName ,  dimNode);
        }               
    }
  }
 
  /**
   * Example: [Sales].[Time] yields Time. If parsing fails, the whole SourceName is returned.
   */
  private String dimensionNameFromSource(String sourceName) {
    try {
      String[] elements = new UniqueNameParser().parse(sourceName);
      return elements[elements.length - 1];
    }
    catch (UniqueNameParserException e) {
      Debug.printStackTrace(e);
      return sourceName;
    }
  }
 
  /**
   * Sets the default member of one virtual dimension, given by its output name, on that
   * dimension's default hierarchy.
   */
  private void initializeDefaultMembers(String dimName){
    String defaultMbr = this.fqNameToDefaultMember.get(dimName);
    if (defaultMbr == null){
      VirtualDimension dim = (VirtualDimension) getDimension(dimName);
      // With no configured default, the default member of the dimension's dA side is used. Its
      // dimension element is replaced by the output name when the source dimension was renamed, so
      // it can be found in this cube.
      String defaultMun = dim.dA.getDefaultHierarchy().getDefaultMember().getUniqueName();
      UniqueNameParser parser = new UniqueNameParser();
      try {
        String[] elements = parser.parse(defaultMun);
        String sourceDimension = UniqueNameGenerator.createUniqueName(dim.dA.getCube().getName(),dim.dA.getName());
        String outputDimensionName = this.fqToOutputDimensionNames.get(sourceDimension);
        if (outputDimensionName!=null) {
          elements[0]=outputDimensionName;
        }        
        defaultMbr = UniqueNameGenerator.createUniqueName(elements);
      }
      catch (UniqueNameParserException e) {
        Debug.printStackTrace(e);
      }    
    }
    // If unique-name parsing failed, defaultMbr is still null and no default member is set.
    if(defaultMbr!=null&&defaultMbr.length()>0){
      Dimension dim = (Dimension) getDimension(dimName);
      
      // Example: configured text 2020 on a dimension with unique name [Time] becomes [2020] and
      // then [Time].[2020]. The prefix test uses the original text, not the bracketed one.
      String fqDefaultMbr = (defaultMbr.startsWith("[")&&defaultMbr.endsWith("]")) ? defaultMbr : "["+defaultMbr+"]";
      
      fqDefaultMbr = (!defaultMbr.startsWith(dim.getUniqueName())) ? dim.getUniqueName()+"."+fqDefaultMbr : fqDefaultMbr;

      // Calculated members are checked first, by the fully qualified name. Otherwise the dimension
      // is searched with the configured text as given.
      IMember mbr = getCalculatedMember(fqDefaultMbr);
      if (mbr==null) {
        mbr = dim.findMember(defaultMbr);
      }
      ((Hierarchy) dim.getDefaultHierarchy()).setDefaultMember(mbr);
    }    
  }
 
  /**
   * Runs once per dimension of this cube, so initialiseDimensions must already have created them.
   */
  protected void initializeDefaultMembers(){
    List<IDimension> dims = getDimensions();
    for(int i=0;i<dims.size();i++){
      String outputName = dims.get(i).getName();
      initializeDefaultMembers(outputName);
    }
  }
  
  /**
   * Base cubes are fetched again first and the dimension configuration read second, because
   * initializeCache builds dimensions from both.
   */
  public void initializeVirtualCube() throws Exception{
    initializeBaseCubes();
    initializeVirtualDimConfig(); 
    initializeCache(this.curCache);
  }
  
  /**
   * Combines the security managers of both base cubes, either of which may be null, into one
   * VirtualSecurityManager. It then resets the refresh date and clears cached result sets.
   */
  public void initializeVirtualSecurity(){
    SecurityManagerInterface secA = null;
    SecurityManagerInterface secB = null;
    if( cubeA != null ) {
      secA = cubeA.getSecurityManager();
    }
    if( cubeB != null ) {
      secB = cubeB.getSecurityManager();
    }
    VirtualSecurityManager virtSec = new VirtualSecurityManager(cubeA,secA,cubeB,secB);
    setSecurityManager(virtSec);
    
    setRefreshDate(new Date());    
    clearResultSetCache();
  }
  
  /**
   * Clears and reuses the given map, or creates one when it is null.
   */
  private HashMap getEmptyHashMap(HashMap map){
    if (map!=null) {
      map.clear();
    }
    else {
      map = new HashMap();
    }
    return map;
  }
 
  /**
   * Rebuilds the dimension maps from the current base cubes and creates a VirtualDimension for
   * each visible output name. Hidden dimensions and output renames come from
   * initializeVirtualDimConfig.
   */
  protected void initialiseDimensions(){
    if (commonDimensions!=null)    {
      commonDimensions.clear();
    }
    else {
      commonDimensions = new HashSet<String>();
    }
    this.cubeADimensions = getEmptyHashMap(cubeADimensions);
    this.cubeBDimensions = getEmptyHashMap(cubeBDimensions);
    fqNameToDimension = getEmptyHashMap(fqNameToDimension);
    ArrayList<String> outputDimensionNames = new ArrayList<String>();
    
    // first gather all the dims from A
    IDimension[] dims = null;
    // base cubes may be missing, so only the dims of the cubes present are gathered
    if( this.cubeA != null ) {
      // The array is created as Dimension[], so every dimension of a base cube must be a Dimension
      // or toArray throws ArrayStoreException.
      dims = (IDimension[])this.cubeA.getDimensions().toArray(new Dimension[]{});
      for(int i=0;i<dims.length; i++){
        IDimension dim = dims[i];
        String dName = dim.getName();
        String fqName = "["+cubeA.getName()+"].["+dName+"]";
        if (!hiddenDimensions.contains(fqName)) {
          String outputName = dName;
          
          if (fqToOutputDimensionNames.containsKey(fqName)) {
            outputName = fqToOutputDimensionNames.get(fqName);
          }
          cubeADimensions.put(outputName, dim);
          outputDimensionNames.add(outputName);
          fqNameToDimension.put(fqName, dim);
        }
      }
    }
    // gather B and compare to A
    if( this.cubeB != null ) {
      dims = (IDimension[])this.cubeB.getDimensions().toArray(new Dimension[]{});
      for(int i=0;i<dims.length; i++){
        IDimension dim = dims[i];
        String dName = dim.getName();
        String fqName = "["+cubeB.getName()+"].["+dName+"]";
        if (!hiddenDimensions.contains(fqName)) {
          String outputName = dName;
          if (fqToOutputDimensionNames.containsKey(fqName)) {
            outputName = fqToOutputDimensionNames.get(fqName);
          }
          cubeBDimensions.put(outputName, dim);
          fqNameToDimension.put(fqName, dim);
          // A B dimension whose output name matches an A dimension is marked common instead of
          // being listed twice. Renaming either side through OutputName therefore decides which
          // dimensions merge.
          if( cubeADimensions.get( outputName) != null ) {
            commonDimensions.add(outputName);
          }
          else {
            outputDimensionNames.add(outputName);
          }
        }
      }
    }
    
    // The output order is A's visible dimensions, then B's dimensions not found in A. Example: A
    // has Time and Product, B has Time and Store; the list is Time, Product, Store, and Time is
    // built from both cubes.
    for(int i=0;i<outputDimensionNames.size(); i++){
      String outputName = outputDimensionNames.get(i);
      if(commonDimensions.contains(outputName)) {
        IDimension dA = cubeADimensions.get(outputName);
        IDimension dB = cubeBDimensions.get(outputName);
        // The new VirtualDimension is not kept here; its constructor receives this cube.
        new VirtualDimension(dA, dB, outputName, this);      
      }
      else {
        // A dimension on one side only is taken from A when it is there, otherwise from B.
        IDimension d = cubeADimensions.get(outputName);
        if( d == null) {
          d = cubeBDimensions.get(outputName);
        }
        new VirtualDimension(d,outputName,this);
      }
      
    }
  }
 
  public void setInfoData(QueryContext infoData) {
    // do nothing    
  }
 
  public void addMeasuresDimension() throws ProviderException {
    // do nothing
  }
   
  /**
   * Returns a metadata resolver for the given base cube. 
   *  
   * @return metadata resolver for the given cube.
   */
  private MetadataResolver getMetadataResolver(Cube cube) {
    return new MetadataResolver(getProvider(), cube);  
  }

  // a virtual cube always uses the virtual query strategy
  public QueryStrategy getQueryStrategy() {
    return new VirtualQueryStrategy(); 
  }  
  
  // a virtual has no variables 
  public List<IVariable> getVariables(){
    return null;
  }
  
  public Date getCreateDate(){
    return this.dateCreated;
  }
  
  public String getDesc(){
    return getDescription();
  }

  /**
   * Runs only when preLoad(1) allows it. postLoadCubeStateUpdate runs in every case and reports
   * whether initialisation and postLoad both completed.
   */
  public void start() throws Exception{  
    if (preLoad(1))
    {
      boolean startSuccessful = false;
      try
      {
        initializeVirtualCube();
        
        postLoad(1);
        startSuccessful = true; 
      }
      finally
      {
        postLoadCubeStateUpdate(1, startSuccessful);
      }  
    }
  }
  
  /**
   * Returns the base cubes the virtual cube is using.
   * @return Cube[] Cube A and Cube B
   */
  public Cube[] getBaseCubes()
  {
    int baseCubesCount = 0;
    // if both cubes are null baseCubesCount stays 0
    if (cubeA != null && cubeB != null)
    {
      baseCubesCount = 2;  
    }
    else if (((cubeA != null) ^ (cubeB != null)))
    {
      baseCubesCount = 1;
    }
    Cube[] cubes = new Cube[baseCubesCount];
    
    if (baseCubesCount == 2)
    {
      cubes[0] = cubeA;
      cubes[1] = cubeB; 
    }
    else if (baseCubesCount == 1)
    {
      cubes[0] = cubeA != null ? cubeA : cubeB;
    } 
    return cubes;
  }
  
  protected void finalize() throws Throwable
  {
    super.finalize();
  }
 
  /**
   * Builds a new cache with a fresh version, initialises it fully, and switches to it through
   * refresh. Returns false without doing anything when preLoad(3) refuses; an exception after that
   * still reaches postLoadCubeStateUpdate with failure.
   */
  public boolean clearCachedElements() throws Exception{
    if (!preLoad(3)){     
      return false;   
    }   
    boolean loadSuccessful = false;
    try
    {
      int version = getVersionForCache(3);
      VirtualCubeCache newCache = createCache(version);   
      initializeCache(newCache);
      
      refresh(newCache);
      postLoad(3);
      loadSuccessful = true;
     }
    finally
    {
      postLoadCubeStateUpdate(3, loadSuccessful);
    } 
    return true; 
  }
  
  /**
   * Returns the cache associated with the current session; if the session has
   * none yet, the current cache is registered with it.
   */
  protected VirtualCubeCache getSessCubeCache()
  {
    VirtualCubeCache cacheToReturn = null;
    getCommon();
    Session session = Common.getLocal();
    if (session != null) {
      cacheToReturn = (VirtualCubeCache) session.getCache(this);
      if (cacheToReturn == null) {
        cacheToReturn = (VirtualCubeCache) curCache;
        session.addCache(this, cacheToReturn);
      }
    }
    else 
    {
      // Outside a session, the current cache is returned directly.
      cacheToReturn = (VirtualCubeCache) curCache;
    }
    return cacheToReturn;
  }  
  
  @Override
  public VirtualCubeCache createCache(int version) {
    return new VirtualCubeCache(this, version);
  }  
  
  /**
   * Order matters: dimensions must exist before default members and calculated members are set on
   * them, and security is installed last over the finished cube.
   */
  public void initializeCache(AbstractCubeCache cache) throws Exception
  {
    super.initializeCache(cache);
    initialiseDimensions();
    initializeDefaultMembers();
    loadCalculatedMembers();
    initializeVirtualSecurity();
  }
  
  protected void postLoadRefresh(int loadMode) 
  {
    super.postLoadRefresh(loadMode);     
    getCommon();
    Common.getLog();
    LogCommon.print(1950, name);
  }
  
  public boolean isVirtual() 
  {
    return true;
  }  
  
  public boolean isEnabled() 
  {
      // A missing CubeEnabled property counts as disabled.
      return getCubeParameters().getPropertyAsBoolean("CubeEnabled", false ); 
  } 
  
  /**
   * True only when the system property useVirtualMemberProxy is true, in any letter case.
   */
  protected static boolean useVirtualMemberProxy() {
    boolean useVirtualMemberProxy = false; 
    String proxySetting = System.getProperty("useVirtualMemberProxy", "false");
    if( proxySetting.equalsIgnoreCase("true") ) {
      useVirtualMemberProxy = true;
    }
    return useVirtualMemberProxy;
  }  
  
  /**
   * Stores one merged member, built from its A and B sides, in the metadata cache of the cube that
   * owns the level's dimension, and returns the key it was stored under. A cache failure is passed
   * to VirtualCubeCache.throwCachePutException with the cube and dimension names.
   */
  public MetadataCacheKey cacheVirtualMemberData(IMember ma, IMember mb, String name, ILevel level, ICacheKey cachedParentMemberKey)   
  {     
    Map<String, Object> virtualMemberProperties = prepareVirtualMemberProperties(name, ma, mb); 
    MetadataCacheKey cachedMemberKey = createKey(level);
    
    ICacheableObject cachedMemberContent = createCacheObject(cachedMemberKey, virtualMemberProperties, cachedParentMemberKey, level);  
    
    Dimension dimension = (Dimension)level.getDimension();
    CSVirtualCube virtualCube = (CSVirtualCube)dimension.getCube();     
    try 
    {
      virtualCube.cacheMember(cachedMemberContent);
    }
    catch (CacheException e)
    {
      VirtualCubeCache.throwCachePutException(e, virtualCube.getName(), dimension.getName());
    }
    return cachedMemberKey ; 
  }
    
  private Map<String, Object> prepareVirtualMemberProperties(String name, IMember ma, IMember mb)
  {
    Map<String, Object> properties = new HashMap<String, Object>();
    if (name != null)
    {
      properties.put("NAME",name);
    }
    // Side keys are recorded only for members that are MemberProxy instances; other members add no
    // key.
    if(ma != null && ma instanceof MemberProxy)
    {
      properties.put(CACHED_MEMBER_A_KEY_PROP, ((MemberProxy)ma).getCacheKey());
    }
    if(mb != null && mb instanceof MemberProxy)
    {
      properties.put(CACHED_MEMBER_B_KEY_PROP, ((MemberProxy)mb).getCacheKey());
    }   
    // The unique name entry is present but set to null.
    properties.put(CACHED_MUN_PROP,null);
    return properties;
  }
  
  /**
   * Keys the member by the dimension's position in its cube and the dimension's current maximum
   * member id.
   */
  private MetadataCacheKey createKey(ILevel level) 
  {
    Dimension dimension = (Dimension)level.getDimension();
    int dimensionIndexInCube = ((CSVirtualCube)dimension.getCube()).getDimensionIndex(dimension);
    return new MetadataCacheKey(dimensionIndexInCube, dimension.getmaxMemberId());    
  }

  private ICacheableObject createCacheObject(MetadataCacheKey cachedMemberKey, 
      Map<String, Object> virtualMemberProperties, ICacheKey cachedParentMemberKey, ILevel level) 
  {
    Dimension dimension = (Dimension)level.getDimension();
    CSVirtualCube virtualCube = (CSVirtualCube)dimension.getCube();    
    // The parent key is added only when one is given, so members without a parent carry no
    // PARENT_MEMBER_CACHE_KEY entry.
    if(cachedParentMemberKey != null)
    {
      virtualMemberProperties.put(PARENT_MEMBER_CACHE_KEY, cachedParentMemberKey);
    }    
    return virtualCube.createCacheableObject(cachedMemberKey, virtualMemberProperties);     
  }
  
  /**
   * Each stored member increments the member count of the session's cache, or of the current cache
   * outside a session.
   */
  public void cacheMember(ICacheableObject obj) throws CacheException   
  {
    getMetadataStorage().cacheObject(obj);
    getSessCubeCache().getACachedMemberCount().incrementAndGet();
  }
}
