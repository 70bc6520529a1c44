package com.norbevia.mfw4j.framework.nodeKey;

import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoObjectImpl;
import com.norbevia.mfw4j.framework.MFWModel;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWNodeProperty;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.Arrays;
import java.util.List;

/**
 * Identify a node by its path from the root of the model tree.
 *
 */
public final class MFWNodeKeyXPath extends MFWNodeKey {

	/**
	 * A path that starts with the child of the model root and ends with the 
	 * node itself.
	 * 
	 * The length of the path cannot exceed MFWNodeKey.MAX_NODE_DEPTH.
	 */
	private short [] mPathGUIDs = new short [MFWNodeKey.MAX_NODE_DEPTH];

	/**
	 * The index corresponding to each GUID defined in mPathGUIDs.
	 * 
	 * Entries in this array might have a value of -1 to indicate that the
	 * corresponding GUID has a single multiplicity.
	 */
	private int [] mPathIndxs = new int [MFWNodeKey.MAX_NODE_DEPTH];
	
	/**
	 * The ID of the object along the path that has a valid ID value.
	 * 
	 * The ID will be used in the certain form to guarantee the uniquness of
	 * the path.
	 */
	private String mIndexedID = "";

	/**
	 * A fixed ID that gets applied to the project node.
	 */
	private static final String gFixed_Project_ID = "[]"; 
	
	/**
	 * Default constructor.
	 * 
	 * @param aNode The top most node to start building the key.
	 */
	public MFWNodeKeyXPath(MFWNode aNode) {
		// Unused slots stay at -1; getXPath skips GUID slots equal to -1, and equals and hashCode
		// compare whole arrays, so the -1 fill keeps unused tails identical.
		Arrays.fill(mPathGUIDs, (short) -1);
		Arrays.fill(mPathIndxs, -1);

		buildPath(aNode);
	}

	@Override
	public String toString() {
		return getXPath();
	}

	/**
	 * Get the XPath expression representing the internal node identifier.
	 * @return XPath expression.
	 */
	public String getXPath() {
		StringBuilder outPath = new StringBuilder();
		
		if (mIndexedID.length() > 0) {
			outPath.append("//*[ID='");
			// If there are any occurrences of ' within the ID, they need to be escaped - used by XPath reader.
			if (mIndexedID.contains("'")) {
				outPath.append(mIndexedID.replaceAll ("'","&apos;"));
			}
			else {
				outPath.append(mIndexedID);
			}
			outPath.append("']");
		}
		
		// Slot 0 holds the starting node and higher slots hold its ancestors, so walking backwards
		// emits the path from the top down.
		for (int idx = MFWNodeKey.MAX_NODE_DEPTH - 1; idx >= 0; idx--) {
			if (mPathGUIDs[idx] != -1) {
				MFWInfo anInfo = MFWModel.getInstance().findInfoByGUID(mPathGUIDs[idx]);
				outPath.append('/');
				outPath.append(anInfo.getName());
				// An index of -1 means the child has single multiplicity and needs no position
				// predicate.
				if (mPathIndxs[idx] != -1) {
					outPath.append('[');
					outPath.append(Integer.toString(mPathIndxs[idx]));
					outPath.append(']');
				}
			}
		}

		
		return outPath.toString();
	}

	@Override
	public boolean equals(Object obj) {
	
		if ( obj instanceof MFWNodeKeyXPath ) {
			MFWNodeKeyXPath that = (MFWNodeKeyXPath) obj;
			
			boolean bID = mIndexedID.equals(that.mIndexedID);
			
			if (!bID) return false;
			
			return Arrays.equals(mPathGUIDs, that.mPathGUIDs) && Arrays.equals(mPathIndxs, that.mPathIndxs);
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		// The three hashes are multiplied, so a zero from any one part makes the whole hash zero;
		// equal keys still hash equally.
		return mIndexedID.hashCode() * Arrays.hashCode(mPathGUIDs) * Arrays.hashCode(mPathIndxs);
	}

	/**
	 * Build a path from a node to the first child of the model root.
	 * 
	 * This method will store the GUID information of each node along the path,
	 * instead of storing tree references to the nodes.
	 * 
	 * @param aNode
	 */
	private void buildPath(MFWNode aNode) {
		MFWModelRes gModelRes = MFWModelRes.getInstance();

		int depthIdx = 0;

		MFWNode currNode = aNode;
		
		// The walk stops at the model root, whose info GUID is 0, or at a null node, or earlier at
		// the first node whose type has an ID.
		while (currNode != null && currNode.getInfo().getGUID() != 0) {
			MFWNodeObject currParent = currNode.getParentObject();
			
			// Nodes with no ID property are recorded by type GUID and position, and the walk moves
			// up to the parent.
			if (currNode.getInfo().findChildInfo(gModelRes.RID_ID) == null) {
				MFWInfoObjectImpl.ChildInfo cInfo = ((MFWInfoObjectImpl)currParent.getInfo()).findDetailedChildInfo(currNode.getNameRID());
				mPathGUIDs[depthIdx] = cInfo.getInfo().getGUID();
				if (!cInfo.hasSingleMultiplicity()){
					int childIndex = 0;
					if (currNode.isProperty()) {
						List<String> vPropVals = currParent.getPropertyValues(currNode.getNameRID());
						if (vPropVals != null) {
							// For repeated property values the position is the index of the first
							// equal value, so duplicate values map to the same index; a missing
							// value yields -1.
							childIndex = vPropVals.indexOf(((MFWNodeProperty)currNode).getValue());
						}
					}
					else {
						List<MFWNode> vObjs = currParent.getObjectNodes(currNode.getNameRID());
						// For repeated objects the index is the position among siblings that share
						// the same name RID.
						childIndex = vObjs.indexOf(currNode);
					}
					mPathIndxs[depthIdx] = childIndex;
				}
				
				currNode = currParent;
				// The depth is incremented before the check, so at most MAX_NODE_DEPTH - 1 levels
				// are stored; with a limit of 10, a ninth level fills index 8, and a tenth level
				// fails the check.
				MFWException.ASSERT(++depthIdx < MFWNodeKey.MAX_NODE_DEPTH, "Exceeding expected maximum node depth when generating XPath node key");
			}
			else {
				MFWNodeObject no = (MFWNodeObject) currNode;
				//If the node we're starting from has an ID we don't need to traverse
				//the entire path
				mIndexedID = no.getPropertyValue(gModelRes.RID_ID);
				
				// The project node has no ID value of its own, so it gets the fixed "[]" ID
				// instead.
				if (mIndexedID == null && no.getNameRID() == gModelRes.RID_project) {
					// The project node has no ID, so a fixed ID is used instead.
					mIndexedID = MFWNodeKeyXPath.gFixed_Project_ID;
				}
				else {
					MFWException.ASSERT(mIndexedID != null && mIndexedID.length() > 0, "Expecting a valid ID when generating XPath node key");
				}
				
				break;
			}
		}
	}

}
