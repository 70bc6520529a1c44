/*
 * Tracks links from a cluster to metadata sources, each with a container node, and leaves the
 * mapping of link ids to subclasses. setupGlobalLinks hangs link nodes for one link id under the
 * cluster's project node. asXML writes each link's source and container path. Both rely on the
 * owner cluster set at construction, which destroy clears.
 */
package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;

import java.io.IOException;
import java.io.Writer;

public abstract class MFWLinkManager
{
    protected static class Link 
    {
        public MFWMetadataSource mMetadataSrc = null;
        public MFWNodeObject mLinkParent = null;

        public Link(MFWMetadataSource aMDSrc, MFWNodeObject linkParent)
        {
            mMetadataSrc = aMDSrc;
            mLinkParent = linkParent;
        }
    }

    
	protected MFWCluster mOwnerCluster = null;
	
    public final static short UNKNOWN_LINK_SOURCE = -1;

    
    protected MFWLinkManager(MFWCluster aCluster)
    {
        mOwnerCluster = aCluster;
    }
    
    public void destroy()
    {
    	mOwnerCluster = null;
    }
    
    
    public abstract short findOrAddLink(MFWMetadataSource aSource, MFWNodeObject linkParent);
    protected abstract MFWMetadataSource getLinkSource(short linkID);
    protected abstract MFWNodeObject getLinkContainer(short linkID);
    protected abstract short[] getLinkIDs();

    
    protected void setupGlobalLinks(MFWMetadataSource aSource, short idLink)
    {
        // The two physical source types get no global links at all.
        if( "modelPhysical".equals(aSource.getType()) || "modelPhysicalFM".equals(aSource.getType()) ) return; 
            
        MFWModelRes gModelRes = MFWModelRes.getInstance();
        
        MFWNodeObject projNode = mOwnerCluster.getRootNode().getObjectNode(gModelRes.RID_project);
        MFWException.ASSERT(projNode != null, "Expecting a valid project node - MFWLinkManager.setupGlobalLinks");
                
        // Each remaining source type gets these link nodes, each paired with its project path
        // string.
        projNode.addLinkNode(gModelRes.RID_dataSource, idLink, "/project/dataSource");
        projNode.addLinkNode(gModelRes.RID_qosOverride, idLink, "/project/qosOverride");

        MFWNodeObject secViews = projNode.getObjectNode(gModelRes.RID_securityViews);
        // Security views are linked only when the project already has that node, whereas
        // parameterMaps is created when missing so the parameterMap link always has a parent.
        if( secViews != null )
            secViews.addLinkNode(gModelRes.RID_securityView, idLink, "/project/securityViews/securityView");

        MFWNodeObject parmMaps = projNode.getObjectNode(gModelRes.RID_parameterMaps);
        if( parmMaps == null )
            parmMaps = projNode.addObjectNode(gModelRes.RID_parameterMaps);
        parmMaps.addLinkNode(gModelRes.RID_parameterMap, idLink, "/project/parameterMaps/parameterMap");
            
        // Only modelFM sources also get the data security objects link.
        if( "modelFM".equals(aSource.getType()) ) 
        {
            projNode.addLinkNode(gModelRes.RID_modelDataSecurityObjects, idLink, "/project/modelDataSecurityObjects");
        }
    }

    public void asXML(Writer osw, boolean bDetailed) throws IOException
    {
        short[] idLinks = getLinkIDs();
        // No links means no output at all, not an empty linkManager element.
        if (idLinks.length == 0)
            return;

        osw.write("<linkManager>");
        for (int idx = 0; idx < idLinks.length; idx++)
        {
            osw.write("<linkSource id=\"");
            // The id attribute is the position in the getLinkIDs array, not the link id itself.
            osw.write(Integer.toString(idx));
            osw.write("\">");

            MFWMetadataSource linkSrc = getLinkSource(idLinks[idx]);
            linkSrc.asXML(osw);
            
            MFWNodeObject nodeParent = getLinkContainer(idLinks[idx]);
            osw.write("<containerPath>");
            // The container path is the container node's ID property, escaped for XML.
            osw.write(MFWStringHelper.escapeXMLChars(nodeParent.getPropertyValue(MFWModelRes.getInstance().RID_ID)));
            osw.write("</containerPath>");
            
            osw.write("</linkSource>");
        }
        osw.write("</linkManager>");
    }
}
