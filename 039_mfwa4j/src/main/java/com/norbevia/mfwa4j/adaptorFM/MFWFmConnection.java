/*
 * Builds and serves the in-memory node tree of an FM model. initialSetup creates the project node
 * and an ID generator, then parses the model XML through a SAX loader, reading either a
 * content-store package or a local file. reconstructSetup instead locates the project node in a
 * cluster already restored from persistence. expand and lookup navigate that tree once one of the
 * setup methods has run, since both read the project node or ID generator. evaluateDynamicProperty
 * answers the visible property by applying the model's security views, which records include, hide
 * and exclude sets in the request context.
 */
package com.norbevia.mfwa4j.adaptorFM;

import com.norbevia.mfw4j.framework.MFWConnection;
import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWCrnIDAdvancedLookup;
import com.norbevia.mfw4j.framework.MFWCrnIDGenerator;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoObject;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.log.MFWLogRuntimeIndicators;
import com.norbevia.mfw4j.utilities.IMFWUsageIndicator;
import com.norbevia.mfw4j.utilities.MFWContentHelper;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfwa4j.toolBox.MFWSharedContentHelper;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jaxen.expr.NameStep;
import org.jaxen.expr.Step;

final class MFWFmConnection extends MFWConnection
{
    /**
     * Categories under which elapsed times are reported to the usage indicator service: one for
     * building the cluster from the model, one for the package query.
     */
    private static final String        TAG_buildPMC                   = "MFWA4J/FMConnection/buildPMC";
    private static final String        TAG_queryPackage               = "MFWA4J/FMConnection/queryPackage";
        
    private MFWModelRes                mModelRes                      = null;
    private MFWCrnIDGenerator          mIDGenerator                   = null;
    private MFWNodeObject              mProjectNode                   = null;
    /**
     * Query stack copied from the reuse info at construction and returned unchanged by
     * getQueryStack.
     */
    private String                     mQueryStack                    = null;

    MFWFmConnection(MFWConnectionReuseInfo aReuseInfo, MFWFmAdaptor anAdaptor)
    {
        super(aReuseInfo, anAdaptor);

        // The cast expects the reuse info produced by MFWFmConnectionReuseInfo, which is what
        // createReuseInfo and reconstructReuseInfo return.
        mQueryStack = ((MFWFmConnectionReuseInfo)aReuseInfo).getQueryStack();
        mModelRes = MFWModelRes.getInstance();        
    }


    public void destroy()
    {        
        mModelRes   = null;
        mProjectNode = null;

        // The generator exists only after a setup method has run, so destroy may be called with it
        // still null.
        if( mIDGenerator != null )
            mIDGenerator.destroy();

        mIDGenerator = null;

        super.destroy();
    }

    /**
     * Package-private accessors; both return null until a setup method has run, and again after
     * destroy.
     */
    MFWCrnIDGenerator getIDGenerator()
    {
        return mIDGenerator;
    }
    
    MFWNodeObject getProjectNode()
    {
        return mProjectNode;
    }

    protected void initialSetup(MFWRequestContextUser aContext, MFWNodeObject aLinkParent)
    {
        // The project node is created directly under the cluster root; expand, lookup and the
        // security code all start from it.
        mProjectNode = getCluster().getRootNode().addObjectNode(mModelRes.RID_project);        
        MFWException.ASSERT(mProjectNode != null, "Failed to add the project node");

        // The generator works over the same cluster; lookup hands it to MFWCrnIDAdvancedLookup.
        mIDGenerator = new MFWCrnIDGenerator(getCluster());

        // Prepare to load the model:

        String modelCMPath = (String)getSource().getConnectionItem("cmSearchPath");
        // Both items may be present; the branch below then prefers cmSearchPath and ignores the
        // file path.
        String modelFilePath = (String)getSource().getConnectionItem("modelFilePath");

        // Have some flexibility to be able to load the model either
        // from a CM package or from a local file:

        MFWException.ASSERT(modelCMPath != null || modelFilePath != null,
                "Neither connection item 'cmSearchPath' nor 'modelFilePath' are specified");
        
        // Load the model and construct a MFWNode model tree:
        
        MFWLogRuntimeIndicators dbg = null;

        StringBuffer dbgHint = new StringBuffer("Loading FM model ");
        
        // The loader is the SAX content handler that receives the parse events; it is destroyed on
        // the success path and in both catch blocks.
        MFWFmModelLoader myLoader = new MFWFmModelLoader(aContext, this);
        
        // Start of the span logged under TAG_buildPMC. It is set just before parsing, so for a
        // package the query time is not included in it.
        long b4PMCBuildTime = 0;

        try
        {
            SAXParser myParser = SAXParserFactory.newInstance().newSAXParser();

            if( modelCMPath != null )
            {
                InputStream isPkg = null; 

                MFWContentHelper hlprRCI = null;
                
                try
                {
                    hlprRCI = MFWContentHelper.create(aContext.getProductLocale(),
                                                      aContext.getContentLocale(),
                                                      aContext.getCMRequestExecutor());

                
                    long b4Time = System.currentTimeMillis();
                    // Verification is requested unless the context forces the content store to be
                    // treated as trusted.
                    isPkg = hlprRCI.queryPackage(modelCMPath, !aContext.getForceCMTrusted());
                    // Logs only the package query time: started at 1000 ms and logged at 1250 ms
                    // gives 250 ms.
                    logUsageIndicator(aContext, TAG_queryPackage, b4Time);            

                    dbgHint.append(modelCMPath);
                    dbg = new MFWLogRuntimeIndicators(dbgHint.toString());
                    b4PMCBuildTime = System.currentTimeMillis();
                    
                    myParser.parse(isPkg, myLoader);
                }
                finally
                {
                    // The stream and the helper are released even when the query or the parse
                    // throws; the exception then reaches the outer handlers.
                    if( isPkg != null )
                        isPkg.close();
                    if( hlprRCI != null )
                            hlprRCI.destroy();
                }
            }
            else
            {
                File filePkg = new File(modelFilePath);

                dbgHint.append(modelFilePath);
                dbg = new MFWLogRuntimeIndicators(dbgHint.toString());

                b4PMCBuildTime = System.currentTimeMillis();
                myParser.parse(filePkg, myLoader);
             }
            
            // Post-load receives the project node and the metadata source only after parsing has
            // finished without error.
            myLoader.doPostLoad(mProjectNode, getSource());        
            // The logged span covers parsing plus post-load.
            logUsageIndicator(aContext, TAG_buildPMC, b4PMCBuildTime);
            
            // Cleanup all remaining stuff
            myLoader.destroy();
            // Nulling the loader keeps the catch blocks from destroying it a second time if logEnd
            // throws.
            myLoader = null;
            myParser = null;
            dbg.logEnd();
       }
       catch(RuntimeException rt)
       {
         // dbg is still null when the failure came earlier, for example while creating the parser
         // or querying the package.
         if( dbg != null )
            dbg.logEnd(rt);
         
         if( myLoader != null )
            myLoader.destroy();

         // Runtime exceptions are rethrown unchanged. Any other throwable, such as an IOException
         // or SAXException from parsing, is wrapped in a RuntimeException that keeps the original
         // as its cause.
         throw rt;
       }
       catch(Throwable e)
       {
           if( dbg != null )
               dbg.logEnd(e);

           if( myLoader != null )
               myLoader.destroy();

           throw new RuntimeException(e.getMessage(), e);
      }
    }
    
    /**
     * Reports the milliseconds elapsed since b4Time under the category. Nothing is logged when the
     * context offers no usage indicator service.
     */
    private void logUsageIndicator(MFWRequestContextUser aContext, String category, long b4Time)
    {
        long executionTime = System.currentTimeMillis() - b4Time;
        
        IMFWUsageIndicator usageIndicator = aContext.getXQEUsageIndicatorService();
        if( usageIndicator != null )
            usageIndicator.logMeasurements(category, executionTime);          
    }
    
    protected void reconstructSetup(MFWRequestContextUser aContext, MFWNodeObject aLinkNodeParent)
    {
        // Unlike initialSetup, this requires the project node to exist already in the restored
        // cluster, and the model is not parsed again.
        mProjectNode = getCluster().getRootNode().getObjectNode(mModelRes.RID_project);
        MFWException.ASSERT(mProjectNode != null, "Failed to locate the project node");

        mIDGenerator = new MFWCrnIDGenerator(getCluster());
    }

    /**
     * Left empty, so a full expansion adds no nodes for this source.
     */
    protected void expandAll(MFWRequestContextUser aContext, MFWNodeObject aLinkNodeParent)
    {
        // expand all not supported for FM
    }
    
    /**
     * Expands one query step. A wildcard name step expands every child type declared by the node's
     * info; any other name step expands only the RID resolved for the current step. Steps that are
     * not name steps fail the assertion.
     */
    public void expand(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, MFWNodeObject objNode)
    {
         Step currStep = aQuerySpec.getCurrentStepPattern();
         
         MFWException.ASSERT((currStep instanceof NameStep), "Expecting a NameStep to expand");

         if( "*".equals(((NameStep)currStep).getLocalName()) )
         {
             MFWInfoObject objInfo = objNode.getObjectInfo();

             // Get all expandable elements:

             MFWInfo[] vChildrenInfo = objInfo.getChildrenInfo();
             for(int idx = 0; idx < vChildrenInfo.length; idx++ )
             {
                 MFWInfo childInfo = vChildrenInfo[idx];
                 // Each child type goes separately through the base class's default expansion.
                 super.defaultExpand(aContext, childInfo.getRID(), objNode);
             }
         }
         else
         {
             super.defaultExpand(aContext, aQuerySpec.getCurrentStepPatternRID(), objNode);
         }         
    }

     
    /**
     * Only the visible property is computed here; every other dynamic property falls back to the
     * base class.
     */
    protected String evaluateDynamicProperty(MFWRequestContextUser aContext, short ridDynProp, MFWNodeObject parentNode)
    {
        if( ridDynProp == mModelRes.RID_visible )
        { 
          return calculateObjectVisibilityByLookingAtSecurityViews(parentNode, aContext);
        }
        
        return super.evaluateDynamicProperty(aContext, ridDynProp, parentNode);
    }
    
    /**
     * Resolves the index value with MFWCrnIDAdvancedLookup, starting at the project node;
     * indexProp and rootNode are not consulted. When nothing is found, the ancestor chain the
     * lookup may have filled is cleared, so the caller never receives a partial path.
     */
    public MFWNodeObject lookup(MFWRequestContextUser context,
                                 MFWInfoProperty       indexProp,
                                 String                indexValue,
                                 MFWNodeObject         rootNode,
                                 List<MFWNodeObject> ancestorsChain)
    {
          // Only lookup by CRN id is supported
          MFWNodeObject objNode = null;

          // The prefix test is case-sensitive and runs before any lookup object is created.
          if( indexValue.startsWith("[:physicalSources]") )
          {
              // The physical sources container is never looked up
              return null;
          }

          // A new lookup object is built on each call from the project node, the ID generator and
          // the request context.
          MFWCrnIDAdvancedLookup myLookup = new MFWCrnIDAdvancedLookup(mProjectNode, mIDGenerator, context);
          
          objNode = myLookup.lookup(indexValue, ancestorsChain);

          if( objNode == null && ancestorsChain != null )
            ancestorsChain.clear();
          
          return objNode;
      }

    /**
     * Returns one of four strings that combine visibility and accessibility. Security views are
     * applied only while the context does not yet mark this cluster as calculated. For example, an
     * object hidden by the views but still accessible yields hiddenAndAccessible.
     */
    private String calculateObjectVisibilityByLookingAtSecurityViews(MFWNodeObject objNode,
                                                                     MFWRequestContextUser aContext)
    {
        // Step 1:
        // If the security sets were not already evaluated, get
        // the security views, hoping to find a list:

        if(!aContext.areSecuritySetsCalculatedFor(getCluster()) )
        {
            List<MFWNode> securityViews = applySecurityForUser(aContext);

            // Optimization:
            // If we have no list or if the list is empty, there is no point
            // evaluating further; the object is visible (i.e. part of the base view)
            // and accessible:

            if( securityViews == null || securityViews.size() == 0 )
            {
              return "visibleAndAccessible";
            }
        }

        // Step 2:
        // We have some security views or we are going to discover them; let's
        // react when asked for the dynamic property:

        boolean visible = true;
        boolean accessible = true;

        // Use the security sets only if they were calculated:

        if( aContext.areSecuritySetsCalculatedFor(getCluster()) )
        {
          visible = aContext.isObjectVisibleBySecurityViews(getCluster(), objNode);
          accessible = aContext.isObjectAccessibleBySecurityViews(getCluster(), objNode);
        }

        String outValue = null;

        if( visible )
        {
          outValue = accessible ? "visibleAndAccessible" : "visible";
        }
        else
        {
          outValue = accessible ? "hiddenAndAccessible" : "hidden";
        }
        
        return outValue;
    }

    /**
     * Collects the security view nodes under the project's security views collection; the list is
     * null when that collection is absent. For a content-store model the views are applied to the
     * context and the cluster is marked as calculated. For a file-based model nothing is applied,
     * but the list is still returned.
     */
    public List<MFWNode> applySecurityForUser(MFWRequestContextUser aContext)
    {
         // Get a list of security derived views (may be NULL)
        MFWNodeObject securityViewCollection = mProjectNode.getObjectNode(mModelRes.RID_securityViews);
        List<MFWNode> securityViews = null;

        if( securityViewCollection != null )
            securityViews = securityViewCollection.getObjectNodes(mModelRes.RID_securityView);

        // Do we have a CM Path to join?
        String sModelCMPath = (String)getSource().getConnectionItem("cmSearchPath");
        
        if( sModelCMPath != null )
        {
            applySecurity(sModelCMPath, aContext, securityViews);
            aContext.setSecuritySetsCalculatedFor(getCluster());
        }

        return securityViews;
    }

    /**
     * Walks each security view once. A plain view adds its include sets when the user may see it.
     * A role-based view adds include, hide and exclude sets when the user holds the role or, if
     * view-based, may see the view. A role-based view with no security object that is not
     * view-based becomes the base view. The user's views and identities are fetched on first need
     * and reused once non-null.
     */
    private void applySecurity(String modelCMPath, MFWRequestContextUser aContext, List<MFWNode> securityViews)
    {
        List<String> userViews = null;
        List<String> identities = null;
        MFWNodeObject baseSecurityView = null;

        for(int secIdx = 0; securityViews != null && secIdx < securityViews.size(); secIdx++)
        {
            MFWNodeObject aSecurityView = (MFWNodeObject)securityViews.get(secIdx);
            
            boolean isRoleBased = aSecurityView.getBooleanPropertyValue(mModelRes.RID_isRoleBased);
            boolean getRolesFromView = aSecurityView.getBooleanPropertyValue(mModelRes.RID_isViewBased);
            
            // A view-based view is treated as role-based so that it takes the role branch below.
            if( getRolesFromView )
              isRoleBased = true;

            if( !isRoleBased )
            {
                // Get the list of views if we don't already have it:

                if( userViews == null )
                  userViews = MFWSharedContentHelper.getViews(aContext, modelCMPath);

                String viewName = aSecurityView.getPropertyValue(mModelRes.RID_ID);
                
                boolean accessibleView = false;
            
                // A null list of user views is treated as permission to see every view.
                if( userViews == null || userViews.contains(viewName) )
                {
                    List<MFWNode> vSets = aSecurityView.getObjectNodes(mModelRes.RID_set);
                    accessibleView = true;

                    for(int setIdx = 0; setIdx < vSets.size(); setIdx++)
                    {
                        MFWNodeObject aSet = (MFWNodeObject)vSets.get(setIdx);
    
                        String includeRule = aSet.getPropertyValue(mModelRes.RID_includeRule);
                        
                        if( "include".equals(includeRule) )
                           aContext.addIncludeSet(getCluster(),aSet);
                    }
                }
                
                // A view the user cannot see adds no sets and is not recorded as accessible.
                if( accessibleView )
                  aContext.addAccessibleSecurityView(aSecurityView);
            }
            else
            {
               MFWNodeObject securityObject = aSecurityView.getObjectNode(mModelRes.RID_securityObject);

               // If several views qualify as the base view, the last one in the list wins.
               if( securityObject == null && !getRolesFromView )
               {
                 // This must be the base view:

                 baseSecurityView = (MFWNodeObject)securityViews.get(secIdx);
               }
               else
               {
                 // This is a roles-based view; add the sets associated with it if
                 // the user has this role OR if he has access to this view

                 aContext.setRoleBasedDefined(getCluster(),true);

                 if( getRolesFromView )
                 {
                    // Check whether we have a list of views or not

                    String viewName = aSecurityView.getPropertyValue(mModelRes.RID_ID);

                    if( userViews == null )
                        userViews = MFWSharedContentHelper.getViews(aContext, modelCMPath);

                    if( userViews == null || userViews.contains(viewName) )
                    {
                      // OK to continue...
                    }
                    else
                      continue;
                 }
                 else
                 {
                    // Now try and match the roles

                    if( identities == null )
                        identities = MFWSharedContentHelper.getUserIdentity(aContext);

                    // The role matches only on exact string equality between this search path and
                    // one of the user's identities.
                    String role = securityObject.getPropertyValue(mModelRes.RID_cmSearchPath);

                    // Only go on if the user has this role:

                    if( !identities.contains(role) )
                      continue;
                 }

                 // Get the view's sets and act on them:
                 
                 List<MFWNode> vSets = aSecurityView.getObjectNodes(mModelRes.RID_set);

                 for(int setIdx = 0; setIdx < vSets.size(); setIdx++)
                 {
                     MFWNodeObject aSet = (MFWNodeObject)vSets.get(setIdx);

                     String includeRule = aSet.getPropertyValue(mModelRes.RID_includeRule);

                     // Set rules other than include, hide and exclude are ignored.
                     if( "include".equals(includeRule) )
                        aContext.addRoleBasedIncludeSet(getCluster(),aSet);
                     else if( "hide".equals(includeRule) )
                        aContext.addRoleBasedHideSet(getCluster(),aSet);
                     else if( "exclude".equals(includeRule) )
                        aContext.addRoleExcludeSet(getCluster(),aSet);
                 }
               }
            }
        }

        // Scan security sets for base view:

        if( baseSecurityView == null )
        {
            // Without a base view, only the flag is recorded and no base hide sets are gathered.
            aContext.setBaseViewDefined(getCluster(),false);
            return;
        }

        aContext.setBaseViewDefined(getCluster(),true);

        // Among the base view's security objects, only those with a hide rule are registered.
        List<MFWNode> vSecObjs = baseSecurityView.getObjectNodes(mModelRes.RID_securityObject);

        for(int soIdx = 0; soIdx < vSecObjs.size(); soIdx++)
        {
            MFWNodeObject aSecurityObj = (MFWNodeObject)vSecObjs.get(soIdx);

            String includeRule = aSecurityObj.getPropertyValue(mModelRes.RID_includeRule);
            
            if( "hide".equals(includeRule) )
               aContext.addBaseViewHideSet(getCluster(),aSecurityObj);
        }
    }

    protected String getQueryStack()
    {
        return mQueryStack;
    }
}
// End of MFWFmConnection.java
