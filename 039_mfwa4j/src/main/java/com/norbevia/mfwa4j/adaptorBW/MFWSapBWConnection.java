/*
 * Builds and grows, on demand, a metadata tree for a single OLAP cube source, fetching each level
 * through metadata requests. initialSetup creates the project, root namespace and data source
 * nodes and reads the cube's properties; reconstructSetup rebinds the same fields from a cluster
 * that already holds them. expand and lookup go through expandChildren, which maps a child type to
 * OLAP object specs, builds a request per spec in makeRequest and passes each response to the
 * object loader. One of the two setup methods must run first, because expansion, lookup and
 * destroy use the loader and node fields it sets. A single request method object is created
 * lazily, shared by every request and terminated in destroy.
 */
package com.norbevia.mfwa4j.adaptorBW;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWConnection;
import com.norbevia.mfw4j.framework.MFWCrnIDAdvancedLookup;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWConfiguration;
import com.norbevia.mfw4j.utilities.MFWContentHelper;
import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;
import org.jaxen.expr.NameStep;
import org.jaxen.expr.Step;

/**
 Subclasses MFWConnection to provide SapBW functionality.
 */
public final class MFWSapBWConnection extends MFWConnection 
{
  /// The cube node object
  private MFWNodeObject mDataSourceNode = null;
  /// The root namespace in the project node
  private MFWNodeObject mRootNamespace = null;
  /**
   * Value of the root namespace's ID property; lookup starts every partial ID from it.
   */
  private String mRootNamespaceID = null;
  /// Cube's languages info
  private MFWSapBWLocaleHelper mHlprLocale = null;
  /// The cluster object loader
  private MFWSapBWObjectLoader mObjLoader = null;
  /// The metadata request method shared by all metadata requests of this connection
  private MFWMetadataRequestMethod mRequestMethod = null;
  /**
   * Maps model resource types to the OLAP object specs to request and to the child types each node
   * type can hold.
   */
  private MFWOLAPSchema mOlapSchema = null;
  
  /// Constructor
  MFWSapBWConnection(MFWSapBWConnectionReuseInfo aReuseInfo, MFWSapBWAdaptor anAdaptor)
  {
    super(aReuseInfo, anAdaptor);
    MFWSapBWAdaptor.debugTrace("----------- Constructing a new connection:", this);
    // The helper is only built here; its locales are filled in later by setupLocales in either
    // setup method.
    mHlprLocale = new MFWSapBWLocaleHelper(getSource());
    mOlapSchema = new MFWOLAPSchema();
  }
  
  @Override
  public void destroy()
  {
    // The request method is terminated only if a request created it; the other helpers are
    // released unconditionally.
    MFWSapBWAdaptor.debugTrace("----------- destroying connection:", this);
    mHlprLocale.destroy();
    // mObjLoader is created only in initialSetup or reconstructSetup, so destroy expects one of
    // them to have run.
    mObjLoader.destroy();
    mOlapSchema = null;
    if (mRequestMethod != null)
      mRequestMethod.terminate();
    super.destroy();
  }
  
  /**
   Populates the cluster with the project, root namespace and data source nodes.
   
   @param aContext
   @param aLinkNodeParent Must be null; this connection has no link nodes.
  */
  protected void initialSetup(MFWRequestContextUser aContext, MFWNodeObject aLinkNodeParent)
  {
    MFWException.ASSERT(aLinkNodeParent == null, "There should be no link node parent");
    
    MFWModelRes gModelRes = MFWModelRes.getInstance();
    // The loader must exist before setupProject, which is called on it; it shares the locale
    // helper with this connection.
    mObjLoader = new MFWSapBWObjectLoader( this, mHlprLocale );
    MFWNodeObject projNode = mObjLoader.setupProject(getCluster().getRootNode(), getSource());
    // Passing true here, unlike reconstructSetup, which passes false for a project node that
    // already exists.
    mHlprLocale.setupLocales(aContext, getSource(), projNode, true);
    
    boolean bSAPLayoutInfoQuery = false;
    String sCubeName = (String)getSource().getScope("infoquery");
    String sCatalogName = (String)getSource().getScope("catalog");
    MFWNodeObject nsFolderNode = null;
    // The extra info-cube namespace and queries folder are built only when an info query is scoped
    // and the object layout is "sapBW".
    if( (sCubeName != null) && ("sapBW".equals(getSource().getScope("objectLayout").toString())) )
    { 
      // The info-cube name is the part before the first slash, prefixed with "$": for "ABC/Q1",
      // nIdx is 3 and sInfoQuery is "$ABC".
      int nIdx = sCubeName.indexOf("/");
      String sInfoQuery = "$" + sCubeName.subSequence(0, nIdx);
      
      // Use infocube request to get its description property
      MFWMetadataXQERequest infoCubeReq = new MFWMetadataXQERequest(MFWOLAPSchema.OLAP_TYPE_CUBE, 0, 0, 0);
      
      // Restricts the cube request to the "$INFOCUBE" catalog and the derived info-cube name, so
      // the first returned entity carries that cube's description.
      infoCubeReq.addConstraint(MFWOLAPSchema.OLAPProperty.Catalog_Name, "$INFOCUBE");
      infoCubeReq.addConstraint(MFWOLAPSchema.OLAPProperty.Cube_Name, sInfoQuery);
      MFWMetadataXQEResponse variablesResp = infoCubeReq.doMetadataRequest( aContext.getContentLocale(), getSource(), getRequestMethod(aContext, getSource()) );
      
      String sDescription = variablesResp.getFirstEntity().getPropertyValue(MFWOLAPSchema.OLAPProperty.Description);
      // The outer namespace is named after the info cube, and the queries folder below it takes a
      // localized label; the cube namespace is later placed inside that folder.
      MFWNodeObject nsRootNode = projNode.addObjectNode( gModelRes.RID_namespace );
      mObjLoader.setupRootNamespace( nsRootNode, sInfoQuery, sDescription );
      nsFolderNode = nsRootNode.addObjectNode( gModelRes.RID_folder );
      MFWMessage queriesFolder = new MFWMessage("mfwa4j", "RPT_OLP_OLAP_QUERIES", null);
      mObjLoader.setupFolder(nsFolderNode, queriesFolder.render(aContext.getContentLocale()));
      bSAPLayoutInfoQuery = true;
    }
    
    // Without an info query, the cube scope supplies the name and the catalog is fixed to
    // "$INFOCUBE"; with an info query, both keep their scope values.
    if(sCubeName == null)
    {
      sCubeName = (String)getSource().getScope("cube");
      sCatalogName = "$INFOCUBE";
    }
    
    // Only the cube namespace is added as expandable, under the project or under the queries
    // folder depending on the layout.
    MFWNodeObject nsNode = !bSAPLayoutInfoQuery ? projNode.addExpandableObjectNode(gModelRes.RID_namespace) :
      nsFolderNode.addExpandableObjectNode(gModelRes.RID_namespace);
    // The data source node must exist before queryCubeInfo, because that request takes its
    // catalog, schema and cube constraints from mDataSourceNode.
    mDataSourceNode = mObjLoader.setupDataSource(aContext, projNode, getSource(), sCatalogName, sCubeName);
    // With true, the cube properties are also written onto the data source node, which is where
    // the cube description on the next line comes from.
    String sLastSchemaUpdateDate = queryCubeInfo(aContext, true);
    mRootNamespace = mObjLoader.setupRootNamespace(nsNode, sCubeName, mDataSourceNode.getPropertyValue(gModelRes.RID_cubeDescription));
    mRootNamespaceID = mRootNamespace.getPropertyValue(gModelRes.RID_ID);
    // lookup builds every partial ID from this value, so setup stops here if it is missing.
    MFWException.ASSERT(mRootNamespaceID != null, "Expecting an ID property for root LWM namespace");
    
    // Status 1 marks the namespace child type as already expanded on its parent, so expand returns
    // early for it instead of fetching it again.
    if(bSAPLayoutInfoQuery)
      nsFolderNode.setExpandStatus(gModelRes.RID_namespace, (byte)1);
    else
      projNode.setExpandStatus(gModelRes.RID_namespace, (byte)1 );
    
    projNode.setExpandStatus( gModelRes.RID_dataSource, (byte)1 );
    // The data source's property children get status 2 instead of the status 1 used elsewhere in
    // this method.
    mDataSourceNode.setExpandStatus( gModelRes.RID_property, (byte)2 );

    ((MFWSapBWConnectionReuseInfo)getReuseInfo()).setSourceLastUpdateDate(sLastSchemaUpdateDate);
    ((MFWSapBWConnectionReuseInfo)getReuseInfo()).addRecentUser(aContext);
  }

  /**
   Rebuilds the connection state from an existing project node.
  */
  protected void reconstructSetup(MFWRequestContextUser aContext, MFWNodeObject aLinkNodeParent)
  {
    MFWModelRes gModelRes = MFWModelRes.getInstance();
    // The project is expected as a direct object child of the cluster root, as initialSetup built
    // it.
    MFWNodeObject aProjNode = getCluster().getRootNode().getObjectNode( gModelRes.RID_project );
    MFWException.ASSERT(aProjNode != null,
      "Failed to locate the project node in DimConnection::reconstructSetup");
    
    // false tells the locale helper that the project node already exists; the loader is created
    // after this, taking the same helper.
    mHlprLocale.setupLocales(aContext, getSource(), aProjNode, false);
    mObjLoader = new MFWSapBWObjectLoader( this, mHlprLocale );
    
    // The first namespace directly under the project is taken as the root namespace.
    mRootNamespace = aProjNode.getObjectNode( gModelRes.RID_namespace );
    MFWException.ASSERT(mRootNamespace != null,
      "Failed to locate the root namespace node in DimConnection::reconstructSetup");
    mRootNamespaceID = mRootNamespace.getPropertyValue(gModelRes.RID_ID);
    MFWException.ASSERT(mRootNamespaceID != null,
      "Expecting an ID property for root LWM namespace in DimConnection::reconstructSetup");
    // The loader rebuilds the data source reference from the project node instead of querying the
    // source again.
    mDataSourceNode = mObjLoader.reconstructDataSource(aProjNode);
    
    ((MFWSapBWConnectionReuseInfo)getReuseInfo()).addRecentUser(aContext);
  }
  
  /**
   Expands the children of objNode that match the current step of the query specification;
   a wildcard step expands every child type.
   
   @param aQuerySpec The query specifiaction
   @param objNode The node whose children are to be expanded.
  */
  protected void expand(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, MFWNodeObject objNode)
  {
    Step currStep = aQuerySpec.getCurrentStepPattern();
    // Only name steps carry the local name the wildcard check below reads.
    MFWException.ASSERT(currStep instanceof NameStep, "Expecting a NameStep to expand");
    if( "*".equals( ((NameStep)currStep).getLocalName() ) )
    {
      // This is the case where we have to expand everything
      MFWInfo[] vChildren = objNode.getObjectInfo().getChildrenInfo();
      // A wildcard step expands every child type declared for this node's type, one type at a
      // time, through the helper expand.
      for(int idx = 0; idx < vChildren.length; ++idx)
        expand(aContext, aQuerySpec, vChildren[idx].getRID(), objNode);
    }
    else
      expand(aContext, aQuerySpec, aQuerySpec.getCurrentStepPatternRID(), objNode);
  }
  
  /**
   Overrides parent function; the 'visible' property is read directly from the node.
  */
  @Override
  protected String evaluateDynamicProperty(MFWRequestContextUser aContext, short ridDynProp,
    MFWNodeObject parentNode)
  {
    String outValue = null;
    // For "visible" the stored node property is returned as is; all other dynamic properties fall
    // back to the parent class.
    if( ridDynProp == MFWModelRes.getInstance().RID_visible )
      // Already set on the node
      outValue = parentNode.getPropertyValue( MFWModelRes.getInstance().RID_visible );
    else
      outValue = super.evaluateDynamicProperty( aContext, ridDynProp, parentNode );
    
    return outValue;
  }

  /**
   Overrides parent function.
  */
  protected MFWNodeObject lookup(MFWRequestContextUser aContext,
    MFWInfoProperty indexProp, String indexValue, MFWNodeObject rootNode,
    List<MFWNodeObject> ancestorsChain)
  {
    // Matching by name is needed only when the source has more than one locale, since an ID entry
    // may then carry a name from another locale.
    boolean bNameMatchupIsNeeded = mHlprLocale.getAllLocales().size() > 1;
    ArrayList<String> vIDEntries = new ArrayList<String>();
    // The ID is split into entries; an empty result means nothing can be found.
    MFWCrnIDHelper.parseID(indexValue, vIDEntries);
    if( vIDEntries.isEmpty() ) return null;
    
    // The first entry must match the name of the root namespace
    if( !doesNameMatch(mRootNamespace, vIDEntries.get(0)) ) return null;
    
    MFWNodeObject lookedNode = null;
    String sPartialID = mRootNamespaceID;
    MFWNodeObject parentNode = mRootNamespace;
    MFWCluster aCluster = mRootNamespace.getCluster();
    // Walks one ID entry per level. For entries [root, dim, hier], the first pass looks up
    // root+dim, the second root+dim+hier, each time starting from the node found before.
    for(int idx=1; idx<vIDEntries.size(); ++idx)
    {
      sPartialID = MFWCrnIDHelper.addEntryToID(sPartialID, vIDEntries.get(idx));
      lookedNode = aCluster.getIndexManager().lookup(indexProp, sPartialID);
      
      if( lookedNode == null )
      {
        // If the partial ID is not indexed yet, each child type the schema allows under the parent
        // is expanded in turn until the ID shows up in the index.
        short[] childRIDs = mOlapSchema.getChildTypes( parentNode.getNameRID() );
        if( childRIDs == null ) return null;

        // Holding the parent's expand lock keeps concurrent lookups from expanding the same parent
        // at the same time.
        synchronized( parentNode.getExpandLock() )
        {
          for(int i=0; lookedNode==null && i < childRIDs.length; ++i)
          {
            MFWQuerySpec aQuerySpec = MFWQuerySpec.create( MFWModelRes.getInstance().getResource(childRIDs[i]) );
            // Expanding fills the cluster index, so the same partial ID is looked up again right
            // after.
            expandChildren(aContext, aQuerySpec, parentNode, childRIDs[i]);
            lookedNode = aCluster.getIndexManager().lookup(indexProp, sPartialID);
          
            // If the lookup by ID still fails, try to match by name, if needed
            if( lookedNode == null && bNameMatchupIsNeeded )
              lookedNode = lookChildrenByName(parentNode, childRIDs[i], vIDEntries.get(idx));
          }
        }
      }
      
      // If no child type yields the entry, the whole ID cannot be resolved and null is returned.
      if( lookedNode == null )
        // We have reached an impasse! -- return a null
        return null;
      
      // Assign the found node as the parent
      parentNode = lookedNode;
    }
    
    // The ancestors chain is filled only on success and only if the caller supplied a list.
    if( lookedNode != null && ancestorsChain != null )
      MFWCrnIDAdvancedLookup.addToAncestorsChain(lookedNode, mRootNamespace, ancestorsChain);
    return lookedNode;
  }
  
  /**
   Intentionally empty.
   
   @param aSourceCluster The cluster involved in the job.
  */
  protected void notifyLinkSourceClosing(MFWCluster aSourceCluster, MFWRequestContextUser aContext)
  {
  }

  /// **************************** Helpers **************************** 
  /*- Helper for expanding of objects and populating their parent nodes.
  */
  void expand(MFWRequestContextUser aContext,
    MFWQuerySpec querySpec, short ridChild, MFWNodeObject objNode)
  {
    // Returns at once if this child type is already expanded (status 1).
    if ( objNode.getExpandStatus(ridChild) == (byte)1 ) return;
    // Tries in order: direct OLAP expansion, then folder-based expansion, then the parent class's
    // default expansion for types neither handles.
    boolean bFound = expandChildren(aContext, querySpec, objNode, ridChild);
    if( !bFound )
      bFound = expandFolders(aContext, querySpec, ridChild, objNode);
    if( !bFound )
      super.defaultExpand( aContext, ridChild, objNode );
  }

  private MFWMetadataRequestMethod getRequestMethod(MFWRequestContextUser aContext, MFWMetadataSource aMetadataSrc)
  {
    // Created once from the first caller's context and source; later calls return the same object
    // and ignore their arguments.
    if( mRequestMethod == null )
      mRequestMethod = new MFWMetadataRequestMethod(aContext, aMetadataSrc);
    return mRequestMethod;
  }
  
  /**
   Attempts to expand using the child type explicitly. Returns true if expansion was attempted.
  */
  private boolean expandChildren(MFWRequestContextUser aContext,
    MFWQuerySpec aQuerySpec, MFWNodeObject parentNode, short ridChild)
  { 
    // Skip requests that are not valid for this parent
    if ( !validateRequest(ridChild, parentNode) )
      return false;
    
    // Root members are queried separately
    if( ridChild == MFWModelRes.getInstance().RID_rootMember )
      return true;
    
    // Check if expansion has already been made
    if ( parentNode.getExpandStatus(ridChild) == (byte)1 )
      return true; // Already expanded!
    
    // Data source properties and the default measure have their own OLAP specs
    ArrayList olapTypes = null;
    // Property and default-measure children of the node named "dataSource" use
    // data-source-specific specs; every other case uses the general specs for the child type.
    if( "dataSource".equals( parentNode.getName() ) &&
      ( (ridChild == MFWModelRes.getInstance().RID_property) ||
        (ridChild == MFWModelRes.getInstance().RID_cubeDefaultMeasure) ) )
      olapTypes = mOlapSchema.getDatasourceObjectSpecs(ridChild);
    else
      olapTypes = mOlapSchema.getObjectSpecs(ridChild);
    
    // No spec means this type is not fetched directly, and false lets expand try folders or the
    // default expansion.
    if( olapTypes.size() == 0 )
      return false;
    
    // Each spec sends its own request, paged with the query spec's depth, start index and count.
    for(int idx = 0; idx < olapTypes.size(); ++idx)
    {
      MFWOLAPSchema.DimObjectSpec olapType = (MFWOLAPSchema.DimObjectSpec)olapTypes.get(idx);
      MFWMetadataXQERequest qfRequest = makeRequest(aContext, parentNode, olapType,
        aQuerySpec.getRetrievalDepth(),
        aQuerySpec.getRetrievalStartIndex(),
        aQuerySpec.getRetrievalCount());
      // The default-measure spec is not sent as a normal metadata request; the built request is
      // used for a separate cube default-measure query.
      if( olapType.getOLAPType() != MFWOLAPSchema.OLAP_TYPE_CUBE_DEFAULT_MEASURE ) {
        MFWMetadataXQEResponse qfResponse = qfRequest.doMetadataRequest( aContext.getContentLocale(),
          getSource(), getRequestMethod( aContext, getSource() ) );
        populateCluster(aContext, aQuerySpec, parentNode, olapType, qfResponse);
      }else
        populateCubeDefaultMeasure(qfRequest,  getRequestMethod( aContext, getSource() ), parentNode);
    }
    
    // true is returned even if a response held no objects, because populateCluster still marks the
    // type as expanded.
    return true;
  }
  
  private void populateCubeDefaultMeasure(MFWMetadataXQERequest qfRequest,
    MFWMetadataRequestMethod requestMethod, MFWNodeObject objParent)
  {
    MFWModelRes gModelRes = MFWModelRes.getInstance();
    // The cube name comes from the info query, or from the cube scope if there is none; the
    // catalog is always the scope value.
    String sCubeName = (String)getSource().getScope("infoquery");
    String sCatalogName = (String)getSource().getScope("catalog");
    if(sCubeName == null)
      sCubeName = (String)getSource().getScope("cube");
    String defMsrExtName = qfRequest.queryCubeDefaultMeasure(sCatalogName, sCubeName, requestMethod);
    // Without a default measure, the type is marked expanded so it is not queried again; otherwise
    // the measure's external name becomes a property of the parent.
    if( defMsrExtName == null )
      objParent.setExpandStatus( gModelRes.RID_cubeDefaultMeasure, (byte)1 );
    else
      objParent.addProperty( gModelRes.RID_cubeDefaultMeasure, defMsrExtName );
  }
  
  /**
   Expands the children that are grouped under folder nodes, depending on the source's capabilities.

   @returns true if expansion was performed; false otherwise.
  */
  private boolean expandFolders(MFWRequestContextUser aContext,
    MFWQuerySpec aQuerySpec, short ridPattern, MFWNodeObject objParent)
  {
    boolean bFound = false;
    MFWModelRes gModelRes = MFWModelRes.getInstance();
    
    // A capability counts as enabled only when its value is exactly "true".
    String sConfigSetting = getAdaptor().getSourceConfig().getCapability("Display_Path");
    boolean bSupportsDisplayPath = (sConfigSetting != null) && 
                                   "true".equals(sConfigSetting);
    sConfigSetting = getAdaptor().getSourceConfig().getCapability("dimensionGroup");
    boolean bSupportsDimGroup = (sConfigSetting != null) && 
                                "true".equals(sConfigSetting);
    // Under the namespace, folders group dimensions (with dimension groups on) and calculations
    // (with display paths on); when both are on, the result is that of the calculation expansion.
    if( ridPattern == gModelRes.RID_folder &&
        objParent.getNameRID() == gModelRes.RID_namespace )
    {
      // Folders under the namespace hold dimensions and calculations
      if( bSupportsDimGroup )
        bFound = expandChildren(aContext, aQuerySpec, objParent, gModelRes.RID_dimension);
      if( bSupportsDisplayPath )
        bFound = expandChildren(aContext, aQuerySpec, objParent, gModelRes.RID_calculation);

    }else if( bSupportsDisplayPath &&
        ridPattern == gModelRes.RID_hierarchyFolder &&
        objParent.getNameRID() == gModelRes.RID_dimension )
      bFound = expandChildren(aContext, aQuerySpec, objParent, gModelRes.RID_hierarchy);
    
    else if( bSupportsDisplayPath &&
      ridPattern == gModelRes.RID_measureFolder && (objParent.getNameRID() == gModelRes.RID_dimension
        || objParent.getNameRID() == gModelRes.RID_measure)
      )
      bFound = expandChildren(aContext, aQuerySpec, objParent, gModelRes.RID_measure);

    return bFound;
  }
  
  /**
   Sends a special query for objects' root members.
  */
  MFWMetadataXQEResponse queryObjectRootMember(MFWRequestContextUser aContext, MFWNodeObject hierarchyObj, int nSize)
  {
    // Make the special root member query request
    ArrayList olapTypes = mOlapSchema.getObjectSpecs( MFWModelRes.getInstance().RID_rootMember );
    // The schema must define exactly one spec for root members.
    MFWException.ASSERT(olapTypes.size() == 1, 
      "Expecting exactly one OLAP type specification for root member");
    // Depth and start index are 0, and nSize is the number of members requested.
    MFWMetadataXQERequest rootMemRequest = makeRequest(aContext, hierarchyObj,
      (MFWOLAPSchema.DimObjectSpec)olapTypes.get(0), 0, 0, nSize);
    
    // Fire the request off and get the response
    return rootMemRequest.doMetadataRequest( aContext.getContentLocale(), getSource(),
      getRequestMethod( aContext, getSource() ) );
  }
  
  private MFWMetadataXQERequest makeRequest(MFWRequestContextUser aContext,
    MFWNodeObject objParent, MFWOLAPSchema.DimObjectSpec olapTypeInfo, 
    int retrievalDepth, int startIndex, int retrievalCount)
  {
    MFWMetadataXQERequest outRequest = new MFWMetadataXQERequest(olapTypeInfo.getOLAPType(), 
      retrievalDepth, startIndex, retrievalCount);
    MFWModelRes gModelRes = MFWModelRes.getInstance();
    // Connection entries are added before the spec's properties and constraints.
    makeConnection(aContext, outRequest, getSource(), mHlprLocale.getDesignLocale(), getAdaptor().getSourceConfig());
    for(int idx = 0; idx < olapTypeInfo.getOLAPProperties().length; ++idx)
      outRequest.addProperty( olapTypeInfo.getOLAPProperties()[idx] );
    // Every request is restricted to this connection's catalog, schema and cube.
    this.addConstraint(mDataSourceNode, outRequest);
    
    // Adds alias tables so names come back for every locale the helper knows.
    mHlprLocale.addAliasTablesForLocales(outRequest);
    
    // Add other constraints, depending on the OLAP type
    switch( olapTypeInfo.getOLAPType() )
    {
      // The dual-structures scope value is passed as Only_Structures, then each ancestor up to the
      // namespace adds its unique-name constraint.
      case MFWOLAPSchema.OLAP_TYPE_DIMENSION:
        // Pass in an extra constraint for restriction of returned objects
        outRequest.addConstraint(MFWOLAPSchema.OLAPProperty.Only_Structures,
          getSource().getScope("dualStructures").toString(), false);
        setParentConstraints( objParent, gModelRes, outRequest);
        break;
        
      // Uses the first Valid_From or Valid_To property node; its value is cut at the first space
      // to form the key date, so "abc def" gives "abc".
      case MFWOLAPSchema.OLAP_TYPE_LEVEL:
        List<MFWNode> vPropNodes = objParent.getObjectNodes( gModelRes.RID_property );
        for(int idx = 0; idx < vPropNodes.size(); ++idx)
        {
          MFWNodeObject propNodeObj = (MFWNodeObject)vPropNodes.get(idx);
          String propName = propNodeObj.getPropertyValue( gModelRes.RID_name );
          if( "Valid_From".equals( propName ) || "Valid_To".equals( propName) )
          {
            String sPropValue = propNodeObj.getPropertyValue( gModelRes.RID__Value );
            String sTime = sPropValue.substring(0, sPropValue.indexOf(" ") );
            outRequest.addConstraint(MFWOLAPSchema.OLAPProperty.Key_Date,
              sTime, false);
            break;
          }
        }
        setParentConstraints( objParent, gModelRes, outRequest);
        break;
        
      // Measures under a dimension are queried at level 0; under a measure or measure folder, the
      // CHILDREN tree operator asks for that node's direct children.
      case MFWOLAPSchema.OLAP_TYPE_MEASURE:
        if( objParent.getNameRID() == gModelRes.RID_dimension )
        {
          this.addConstraint(objParent, outRequest);
          outRequest.addConstraint( MFWOLAPSchema.OLAPProperty.Level_Number, "0", false);
          // Pass in an extra constraint for restriction of returned objects
          outRequest.addConstraint(MFWOLAPSchema.OLAPProperty.Only_Structures,
            getSource().getScope("dualStructures").toString(), false);
          
        }else if ( objParent.getNameRID() == gModelRes.RID_measure ||
                   objParent.getNameRID() == gModelRes.RID_measureFolder )
        {
          this.addConstraint(objParent, outRequest);
          outRequest.addConstraint( MFWOLAPSchema.OLAPProperty.Tree_Operator,
            "CHILDREN", false);
          // Pass in an extra constraint for restriction of returned objects
          outRequest.addConstraint(MFWOLAPSchema.OLAPProperty.Only_Structures,
            getSource().getScope("dualStructures").toString(), false);
        }else
          MFWException.ASSERT(false, "Unexpected parent object when querying measures");
        break;
        
      // Members are queried at level 0, with From and Size constraints given as empty strings.
      case MFWOLAPSchema.OLAP_TYPE_MEMBER:
        outRequest.addConstraint( MFWOLAPSchema.OLAPProperty.Level_Number,
          "0", false);
        outRequest.addConstraint( MFWOLAPSchema.OLAPProperty.From, "", false);
        outRequest.addConstraint( MFWOLAPSchema.OLAPProperty.Size, "", false);
        setParentConstraints( objParent, gModelRes, outRequest);
        break;
        
      // Both types are constrained only by cube name, with surrounding brackets removed: "[SALES]"
      // becomes "SALES".
      case MFWOLAPSchema.OLAP_TYPE_VARIABLES:
      case MFWOLAPSchema.OLAP_TYPE_CUBE_DEFAULT_MEASURE:
        String sCubeName = mDataSourceNode.getPropertyValue( gModelRes.RID_cube );
        if( "[".equals(sCubeName.substring(0,1))
          && "]".equals(sCubeName.substring(sCubeName.length()- 1, sCubeName.length())) )
          sCubeName = sCubeName.substring(1, sCubeName.length()-1);
        outRequest.addConstraint( MFWOLAPSchema.OLAPProperty.Cube_Name,
          sCubeName, false);
        break;
        
      default:
        setParentConstraints( objParent, gModelRes, outRequest);
    }
    return outRequest;
  }
  public void setParentConstraints(MFWNodeObject objParent, MFWModelRes gModelRes, MFWMetadataXQERequest outRequest) {
    // Adds one constraint for each node from objParent up to, but not including, the nearest
    // namespace; folder nodes on the way add none.
    while( objParent.getNameRID() != gModelRes.RID_namespace )
    {
      this.addConstraint(objParent, outRequest);
      objParent = (MFWNodeObject)objParent.getParent();
    }
  }  
  public final static void makeConnection(MFWRequestContextUser aContext, MFWMetadataXQERequest myReqHlpr,
    MFWMetadataSource aSource, String sDesignLocale, MFWConfiguration.MFWConfigSource srcConfig)
  {
    // Fixed entries come first: provider name, user passport, content manager gateway and service
    // ID.
    myReqHlpr.addConnectionEntry("dataSourceType", srcConfig.getQFWProviderName() );
    myReqHlpr.addConnectionEntry("CAMPassport", aContext.getUserPassport() );
    myReqHlpr.addConnectionEntry("contentManagerURI", MFWContentHelper.getCMGatewayURI());
    
    // requestID is forwarded only when the context's connection spec holds a non-empty value.
    String requestID = getConnectionValueFor( aContext.getConnectionSpec(), "requestID" );
    if( requestID != null && requestID.length() > 0)
      myReqHlpr.addConnectionEntry("requestID", requestID); 
    myReqHlpr.addConnectionEntry("serviceID", "MFWA4J");
    myReqHlpr.addConnectionEntry("productLocale", aContext.getProductLocale() );
    String sRunLocale = (String)aSource.getConnectionItem("runLocale");
    // When the source sets no run locale, the design locale is used instead.
    if (sRunLocale == null || sRunLocale.length() == 0)
      myReqHlpr.addConnectionEntry("runLocale", sDesignLocale);
    
    // Then every connection, scope and sign-on entry of the source is copied, in that order, with
    // keys and values cast to String.
    Iterator connItr = aSource.getConnectionInfo().entrySet().iterator();
    while(  connItr.hasNext() )
    {
      Map.Entry aPair = (Map.Entry)connItr.next();
      myReqHlpr.addConnectionEntry( (String)aPair.getKey(), (String)aPair.getValue() );
    }
    
    Iterator scopeItr = aSource.getScopeInfo().entrySet().iterator();
    while(  scopeItr.hasNext() )
    {
      Map.Entry aPair = (Map.Entry)scopeItr.next();
      myReqHlpr.addConnectionEntry( (String)aPair.getKey(), (String)aPair.getValue() );
    }

    Iterator signonItr = aSource.getSignonInfo().entrySet().iterator();
    while( signonItr.hasNext() )
    {
      Map.Entry aPair = (Map.Entry)signonItr.next();
      myReqHlpr.addConnectionEntry( (String)aPair.getKey(), (String)aPair.getValue() );
    }
  }
  
  /**
   Certain requests are to be sent only on the right circumstances.
   
   Therefore this function does an early out for objects.
  */
  private boolean validateRequest(short ridChild, MFWNodeObject objParent)
  {
    MFWModelRes gModelRes = MFWModelRes.getInstance();
    String aProp = null;
    
    // Measures and measure folders are allowed only if the nearest dimension ancestor has type
    // "measure"; such an ancestor must exist.
    if( ridChild == gModelRes.RID_measure || ridChild == gModelRes.RID_measureFolder )
    {
      // Only allow expansion of measure objects under measure dimensions
      MFWNodeObject parent = objParent;
      while (parent != null && parent.getNameRID() != gModelRes.RID_dimension)
        parent = parent.getParentObject();
      MFWException.ASSERT(parent != null , "Expecting a valid dimension in measure/measureFolder ancestry");
      aProp = parent.getPropertyValue( gModelRes.RID_type );
      if( aProp == null || !("measure".equals(aProp)) )
        return false;
      
    }else if( ridChild == gModelRes.RID_dimension || ridChild == gModelRes.RID_calculation )
      // Dimensions and calculations are only expanded under the namespace node
      return objParent.getNameRID() == gModelRes.RID_namespace;
    
    else if( ridChild == gModelRes.RID_hierarchy )
    {
      // Hierarchies are fetched only under a dimension whose type is set and is not "measure".
      if( objParent.getNameRID() != gModelRes.RID_dimension )
        // Make sure that hierarchy nodes only belong under dimension nodes
        return false;
        
      // Must be a non-measure dimension
      aProp = objParent.getPropertyValue( gModelRes.RID_type );
      if( aProp == null )
        return false;
      else if("measure".equals(aProp))
        return false;
    
    }else if( ridChild == gModelRes.RID_queryItem )
    {
      // Make sure that query items only belong under level or hierarchy nodes
      if( objParent.getNameRID() != gModelRes.RID_level && 
          objParent.getNameRID() != gModelRes.RID_hierarchy ) return false;
      
      // The parent's 'visible' property must not be 'hiddenAndAccessible'
      aProp = objParent.getPropertyValue( gModelRes.RID_visible );
      if( aProp != null )
        if( "hiddenAndAccessible".equals(aProp ) )
          return false;
      
      if( objParent.getNameRID() == gModelRes.RID_hierarchy )
      {
        // Only parent-child hierarchies expand for query items
        aProp = objParent.getPropertyValue( gModelRes.RID_parentChild );
        return aProp != null && "true".equals( aProp );
      }
      
    }else if( ridChild == gModelRes.RID_rootMember )
    {
      // Root members are refused only for a "hiddenAndAccessible" parent; a missing visible
      // property allows them.
      aProp = objParent.getPropertyValue( gModelRes.RID_visible );
      if( aProp != null )
        if( "hiddenAndAccessible".equals(aProp ) )
          return false;
    }
    // Child types not named above always pass.
    return true;
  }
  
  /**
   Uses the given OLAP type specification 'dimObjSpec', together with the response returned from
   OLAP queries that were made pursuant to this particular spec to populate the cluster's head with the
   new object nodes.
  */
  private void populateCluster(MFWRequestContextUser aContext,
    MFWQuerySpec aQuerySpec, MFWNodeObject objParent,
    MFWOLAPSchema.DimObjectSpec dimObjSpec, MFWMetadataXQEResponse response)
  {
    // The loader adds the nodes; marking the spec's object type expanded afterwards stops expand
    // and expandChildren from requesting it again.
    mObjLoader.populateCluster(aContext, aQuerySpec, dimObjSpec.getOLAPType(), objParent, response);
    objParent.setExpandStatus( dimObjSpec.getObjRID(), (byte)1 );
  }

  private String queryCubeInfo(MFWRequestContextUser aContext, boolean doPopulateDataSrcInfo)
  {
    String outLastSchemaUpdate = null;
    
    // The data source must map to exactly one spec, which describes the cube.
    ArrayList specs = mOlapSchema.getObjectSpecs( MFWModelRes.getInstance().RID_dataSource );
    MFWException.ASSERT(specs.size() == 1, "Expecting exactly one OLAP object spec for 'data source'");        
    MFWOLAPSchema.DimObjectSpec cubeSpec = (MFWOLAPSchema.DimObjectSpec)specs.get(0);
    // Depth, start and count are 0, and unlike makeRequest, no alias tables or type-specific
    // constraints are added.
    MFWMetadataXQERequest cubeReq = new MFWMetadataXQERequest(cubeSpec.getOLAPType(), 0,0,0);
    makeConnection(aContext, cubeReq, getSource(), mHlprLocale.getDesignLocale(), getAdaptor().getSourceConfig());
    for(int idx = 0; idx < cubeSpec.getOLAPProperties().length; ++idx)
      cubeReq.addProperty( cubeSpec.getOLAPProperties()[idx] );
    this.addConstraint( mDataSourceNode, cubeReq );
    
    MFWMetadataXQEResponse cubeResp = cubeReq.doMetadataRequest( aContext.getContentLocale(), 
      getSource(), getRequestMethod( aContext, getSource() ) );
    MFWMetadataXQEResponseEntity firstEntry = cubeResp.getFirstEntity();
    MFWException.ASSERT( firstEntry != null, "Expecting a response entry in response to a cube properties");
    // The cube's last schema update is returned to initialSetup, which stores it in the reuse
    // info.
    outLastSchemaUpdate = firstEntry.getPropertyValue( MFWOLAPSchema.OLAPProperty.Last_Schema_Update );
    if( doPopulateDataSrcInfo )
      mObjLoader.populateCubeProps(mDataSourceNode, getSource(), firstEntry );
    
    return outLastSchemaUpdate;
  }
  
  private void addConstraint(MFWNodeObject objNode, MFWMetadataXQERequest myReqHlpr)
  {
    MFWModelRes gModelRes = MFWModelRes.getInstance();
    // Folder nodes are only grouping nodes and add no constraint.
    if( objNode.getNameRID() == gModelRes.RID_folder ||
      objNode.getNameRID() == gModelRes.RID_hierarchyFolder ||
      objNode.getNameRID() == gModelRes.RID_measureFolder )

      return;
    else if( objNode.getNameRID() == gModelRes.RID_dataSource )
    {
      // populate data source props
      String scopeDataSrc = objNode.getPropertyValue( gModelRes.RID_catalog );
      // A catalog constraint is added only if the node has a catalog: the node's value when an
      // info query is scoped, otherwise "$INFOCUBE".
      if( scopeDataSrc != null )
        if((String)getSource().getScope("infoquery") != null)
          myReqHlpr.addConstraint(MFWOLAPSchema.OLAPProperty.Catalog_Name, scopeDataSrc);
        else
          myReqHlpr.addConstraint(MFWOLAPSchema.OLAPProperty.Catalog_Name, "$INFOCUBE");
        
      scopeDataSrc = objNode.getPropertyValue( gModelRes.RID_schema );
      if( scopeDataSrc != null )
        myReqHlpr.addConstraint(MFWOLAPSchema.OLAPProperty.Schema_Name, scopeDataSrc);
      
      scopeDataSrc = objNode.getPropertyValue( gModelRes.RID_cube );
      if( scopeDataSrc != null )
      {
        String sCubeName = scopeDataSrc;
        // Surrounding brackets are removed, as in makeRequest.
        if( "[".equals(sCubeName.substring(0,1))
          && "]".equals(sCubeName.substring(sCubeName.length()- 1, sCubeName.length())) )
          sCubeName = sCubeName.substring(1, sCubeName.length()-1);
        myReqHlpr.addConstraint(MFWOLAPSchema.OLAPProperty.Cube_Name, sCubeName);
      }
      
    }else
    {
      String extName = objNode.getPropertyValue( gModelRes.RID_externalName );
      // Any other node must carry an external name, used as the unique-name value.
      MFWException.ASSERT(extName != null, "An externalName is expected -- AddConstraint");
      if( objNode.getNameRID() == gModelRes.RID_measureFolder )
        myReqHlpr.addConstraint(MFWOLAPSchema.OLAPProperty.Measure_Unique_Name, extName);
      else
      {
        // The constraint name is built from the node name: a node named "level" gives
        // "Level_Unique_Name", which getPropertyID turns into a property ID.
        StringBuffer sConstName = new StringBuffer(objNode.getName().substring(0,1).toUpperCase());
        sConstName.append( objNode.getName().substring(1) );
        sConstName.append("_Unique_Name");
        myReqHlpr.addConstraint(MFWOLAPSchema.OLAPProperty.getPropertyID(sConstName.toString()), extName);
      }
    }
  }
  
  /**
   Reads the 'value' attribute of the named child of the connection element.
   */
  private static String getConnectionValueFor(Element elmConn, String sPropName)
  {
    // Returns an empty string when there is no connection element or the named child is missing;
    // with the child present, the value attribute is returned as read.
    String sPropValue = "";
    if (elmConn == null)
         return  sPropValue;
    Node nodeProp = elmConn.selectSingleNode(sPropName);
    if (nodeProp != null && nodeProp instanceof Element)
      sPropValue = ((Element)nodeProp).attributeValue( "value" );
    return sPropValue;
  }
 
  /**
   Returns true if any of the names of objNode equals sName.
  */
  private boolean doesNameMatch(MFWNodeObject objNode, String sName)
  {
    MFWModelRes gModelRes = MFWModelRes.getInstance();
    // Compares sName exactly with the value of each name child, so a name in any locale can match.
    List<MFWNode> vNames = objNode.getObjectNodes( gModelRes.RID_name );
    
    for(int idx=0; idx<vNames.size(); ++idx)
    {
      String valueNode = ((MFWNodeObject)vNames.get(idx)).getPropertyValue( gModelRes.RID__Value );
      if ((valueNode != null) && (sName.equals(valueNode)))
        return true;
    }
    return false;
  }
 
  /**
   See doesNameMatch, this does a look-up for a name match on the nodes that fall under the objNode
   as parent.
  */
  private MFWNodeObject lookChildrenByName(MFWNodeObject objNode, short ridChildName, String sName)
  {
    // Returns the first child of the given type that has a matching name, or null if none does.
    List<MFWNode> vChildren = objNode.getObjectNodes( ridChildName );
    
    for(int idx=0; idx<vChildren.size(); ++idx)
      if( doesNameMatch((MFWNodeObject)vChildren.get(idx), sName) )
        return (MFWNodeObject)vChildren.get(idx);
    
    return null;
  }
  
  /// Returns the root namespace
  public MFWNodeObject getRootNamespace() { return mRootNamespace; }
  
  /// Returns the data source node
  public MFWNodeObject getDataSource() { return mDataSourceNode; }
}
