/*
 * Builds and serves the metadata tree for one OData data source. initialSetup resolves the service
 * URI from the pooled connection string, picks the default locale, and has MFWODataModelLoader
 * create and fill the project node. reconstructSetup instead finds that node in an already loaded
 * cluster. Both setups create the ID generator, which expand and lookup use together with the
 * cached project node, so one of them must run before those calls.
 */
package com.norbevia.mfwa4j.adaptorOData;

import com.norbevia.mfw4j.framework.MFWConnection;
import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWCrnIDAdvancedLookup;
import com.norbevia.mfw4j.framework.MFWCrnIDGenerator;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoObject;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.resourcePool.MFWDSConnectionSpec;
import com.norbevia.mfw4j.resourcePool.MFWDSSelectionCriteria;
import com.norbevia.mfw4j.resourcePool.MFWUserPool;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.List;

import org.jaxen.expr.NameStep;
import org.jaxen.expr.Step;

final class MFWODataConnection extends MFWConnection
{
    private MFWModelRes mModelRes = null;
    private MFWCrnIDGenerator mIDGenerator = null;
    private MFWODataModelLoader mObjLoader = null;
    private MFWNodeObject mProjectNode = null;  // cached root node

    private static final String URL = "URL";

    MFWODataConnection(MFWConnectionReuseInfo aReuseInfo, MFWODataAdaptor anAdaptor)
    {
        super(aReuseInfo, anAdaptor);
        mModelRes = MFWModelRes.getInstance();
    }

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
        // cmDataSource names the pooled data source whose connection string holds the service URI.
        String dataSource = (String)getSource().getConnectionItem("cmDataSource");
        MFWDSSelectionCriteria dsSelection = new MFWDSSelectionCriteria(dataSource);
        MFWDSConnectionSpec connectionSpec = MFWUserPool.getInstance().getConnectionSpec(aContext, dsSelection);
        String connectionString = connectionSpec.getConnectionString();
		String[] tokens = connectionString.split(";");
		String uri = tokens.length > 3 ? tokens[3] : null;
		for (String token : tokens)
		{
			if (token.startsWith(URL))
			{
				uri = token.substring(4);
			}
		}

        MFWNodeObject rootNode = getCluster().getRootNode();
        // The generator is assigned before the loader is created and run, so getIDGenerator
        // already returns it while loading is under way.
        mIDGenerator = new MFWCrnIDGenerator(getCluster());
        String defaultLocale;
        if (aLinkParent == null)
        {
            defaultLocale = aContext.getContentLocale();
        }
        else
        {
            // when it is linker, the default locale will be from the parent context
            MFWNodeObject parentProj = aLinkParent.getCluster().getRootNode().getObjectNode(mModelRes.RID_project);
            MFWException.ASSERT(parentProj != null, "Parent project node must exist");
            defaultLocale = parentProj.getPropertyValue(mModelRes.RID_defaultLocale);
            MFWException.ASSERT(defaultLocale != null && defaultLocale.length() > 0, "Expecting a valid default locale");
        }
        mObjLoader = new MFWODataModelLoader(aContext, this, defaultLocale);
        // setupProject must come first, because load fills the project node that setupProject
        // returns.
        mProjectNode = mObjLoader.setupProject(rootNode, uri);
        mObjLoader.load(mProjectNode, dataSource, connectionSpec, uri);
    }

    protected void reconstructSetup(MFWRequestContextUser aContext, MFWNodeObject aLinkNodeParent)
    {
        mProjectNode = getCluster().getRootNode().getObjectNode(mModelRes.RID_project);
        MFWException.ASSERT(mProjectNode != null, "Failed to locate the project node");
        // any operation beyond getting the RootNode require a good ID generator
        mIDGenerator = new MFWCrnIDGenerator(getCluster());
    }

    protected void expandAll(MFWRequestContextUser aContext, MFWNodeObject aLinkNodeParent)
    {
    }

    public void expand(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, MFWNodeObject objNode)
    {
        Step currStep = aQuerySpec.getCurrentStepPattern();
        MFWException.ASSERT(currStep instanceof NameStep, "Expecting a NameStep to expand");
        // A "*" step expands every child kind declared in the node's info, with one defaultExpand
        // per child RID; a named step expands only its own RID.
        if ("*".equals(((NameStep)currStep).getLocalName()))
        {
            // wild-card
            MFWInfoObject objInfo = objNode.getObjectInfo();
            MFWInfo[] vChildrenInfo = objInfo.getChildrenInfo();
            for (int idx = 0; idx < vChildrenInfo.length; idx ++)
            {
                MFWInfo childInfo = vChildrenInfo[idx];
                super.defaultExpand(aContext, childInfo.getRID(), objNode);
            }
        }
        else
        {
            // default behavior
            super.defaultExpand(aContext, aQuerySpec.getCurrentStepPatternRID(), objNode);
        }
    }

    protected String evaluateDynamicProperty(MFWRequestContextUser aContext, short ridDynProp, MFWNodeObject parentNode)
    {
        return super.evaluateDynamicProperty(aContext, ridDynProp, parentNode);
    }

    public MFWNodeObject lookup(MFWRequestContextUser context, MFWInfoProperty indexProp, String indexValue, MFWNodeObject rootNode, List<MFWNodeObject> ancestorsChain)
    {
        // if the indexValue is [:physicalSources], we return null as there is no such a children in OData.
        MFWNodeObject objNode = null;
        
        // ignore look up of this style.
        if (indexValue.startsWith("[:physicalSources]"))
        {
            // no such node
            return null;
        }

        // run the lookup
        MFWCrnIDAdvancedLookup myLookup = new MFWCrnIDAdvancedLookup(mProjectNode, mIDGenerator, context);
        objNode = myLookup.lookup(indexValue, ancestorsChain);
        // A failed lookup empties the caller's list in place, so the caller never sees ancestors
        // of a node that was not found.
        if (objNode == null && ancestorsChain != null)
        {
            ancestorsChain.clear(); // no valid ancestor chain
        }
        return objNode;
    }

    /**
     * The null checks let destroy run after reconstructSetup, which creates no loader, or after a
     * setup that stopped early. super.destroy runs last, after this class's own resources are
     * released.
     */
    public void destroy()
    {
        mModelRes = null;
        if (mIDGenerator != null)
        {
            mIDGenerator.destroy();
            mIDGenerator = null;
        }
        if (mObjLoader != null)
        {
            mObjLoader.destroy();
            mObjLoader = null;
        }
        super.destroy();
    }
}
