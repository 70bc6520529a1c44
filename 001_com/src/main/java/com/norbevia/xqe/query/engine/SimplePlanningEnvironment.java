package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.ast.XQENodeIndex;
import com.norbevia.xqe.bibushandler.XQEEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds per-planning state: the node index, a tree-modified flag, the detached nodes keyed by node
 * ID, and the cached lineage-tracking setting.
 */
public class SimplePlanningEnvironment extends XQEEnvironment {

	// Node index for this query session
	private XQENodeIndex nodeIndex = new XQENodeIndex();
	
	private boolean mTreeHasBeenModified = false;

	private Map<Integer, IXQEQueryNode> mDetachedNodes = 
		new HashMap<Integer, IXQEQueryNode>();
	
	/**
	 * Caches information about whether query lineage tracking is enabled, so
	 * it doesn't need to be read from the configuration each time the 
	 * information is needed.
	 */
	private boolean mQueryLineageTracked;

	public SimplePlanningEnvironment() {

		// Load the information about whether query lineage tracking is enabled
		loadQueryLineageTrackingConfiguration();
	}

	public XQENodeIndex getNodeIndex() {

		return nodeIndex;
	}

	public void clearNodeIndex() {

		// The index is replaced, not cleared, so a previously returned index keeps its contents.
		nodeIndex = new XQENodeIndex();
	}

	public void setTreeHasBeenModified()
	{
		mTreeHasBeenModified = true;		
	}
	
	public void resetTreeHasBeenModified()
	{
		mTreeHasBeenModified = false;
	}
	
	public boolean getTreeHasBeenModified()
	{
		return mTreeHasBeenModified;
	}
	
	public void addNodeToListOfDetachedNodes(IXQEQueryNode queryNode)
	{
		// A node with the same ID replaces the earlier entry, so each ID is held at most once.
		mDetachedNodes.put(queryNode.getId(), queryNode);
	}
	
	public void removeNodeFromListOfExtractedNodes(IXQEQueryNode queryNode)
	{
		// Nodes without an ID are ignored, since detached nodes are keyed by ID.
		if ((queryNode.getId() != null) &&
				(mDetachedNodes.get(queryNode.getId()) != null))
			mDetachedNodes.remove(queryNode.getId());
	}
	
	public boolean listOfExtractedNodesIsEmpty()
	{
		return mDetachedNodes.isEmpty();
	}
	
	public void clearListOfExtractedNodes()
	{
		// A new map is assigned rather than clearing the old one.
		mDetachedNodes = new HashMap<Integer, IXQEQueryNode>();
	}
	
	public void cleanListOfExtractedNodes()
	{
		// Every detached node is cleaned up before the map is replaced; each must be an
		// XQEBaseQueryNode or the cast fails.
		Iterator<Map.Entry<Integer, IXQEQueryNode>> iter = mDetachedNodes.entrySet().iterator();
		while (iter.hasNext())
		{
			IXQEQueryNode node = iter.next().getValue();
			XQEBaseQueryNode baseNode = (XQEBaseQueryNode) node;
			baseNode.cleanUpNode();
		}	
		
		clearListOfExtractedNodes();
	}
	
	/**
	 * Loads information from the XQE configuration about whether query
	 * lineage tracking is enabled.
	 * 
	 * When a configuration is available, tracking is enabled unless the
	 * following is set to false:
	 * 
	 * <queryPlanning>
	 * 		<queryLineage>
	 * 			<tracking enabled="false"/>
	 * 		</queryLineage>
	 * </queryPlanning>
	 * 
	 * Without a configuration, tracking is disabled.
	 */
	private void loadQueryLineageTrackingConfiguration() {
		XQEConfiguration xqeConfig = 
			XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		
		// The attribute defaults to true, so tracking is off only when set explicitly to false or
		// when no configuration exists.
		if (xqeConfig != null) {
			mQueryLineageTracked = xqeConfig.getBooleanProperty(
				"queryPlanning.queryLineage.tracking[@enabled]", 
				true);
		}
		else {
			mQueryLineageTracked = false;
		}
	}
	
	/**
	 * @return whether query lineage tracking is enabled.
	 */
	public boolean getQueryLineageTrackingEnabled() {
		return mQueryLineageTracked;
	}
}
