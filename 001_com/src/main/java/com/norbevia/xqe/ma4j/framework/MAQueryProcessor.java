/*
 * Resolves a set of named model collections into a tree of MACollectionElement nodes that lead to
 * a chosen root collection. Names come in through a constructor or setCollections and are stored
 * as keys mapped to name lists; the fixed project collection is always added. buildAncestryTree
 * then runs a fixed sequence. First it drops collections that cannot lead to the root. Next it
 * creates one small tree per parent–child link found in the model. Finally it merges trees with
 * equal roots, grafts trees under matching children, and drops roots that lead to another root.
 * getCollectionsTree reads the result from the shared mTrees list afterwards.
 */
package com.norbevia.xqe.ma4j.framework;

import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoObject;
import com.norbevia.mfw4j.framework.MFWModel;
import com.norbevia.mfw4j.framework.MFWModelRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MAQueryProcessor {

	public MAQueryProcessor() {

		mModel = MFWModel.getInstance();
	}

	public MAQueryProcessor(ArrayList<String> collections) {

		mModel = MFWModel.getInstance();

		setCollections(collections);

	}

	public MAQueryProcessor(Map<String, ArrayList<String>> collections) {

		mModel = MFWModel.getInstance();

		setCollections(collections);

	}

	/**
	 * Adds entries to the existing map rather than replacing it, project first, each name mapped
	 * to a one-name list; a repeated name just overwrites its own entry with an equal list.
	 */
	public void setCollections(ArrayList<String> collections) {

		addCollection(mProject);

		int size = collections.size();

		for (int idx = 0; idx < size; idx++) {

			addCollection(collections.get(idx));
		}
	}

	private void addCollection(String collectionName) {

		ArrayList<String> names = new ArrayList<String>();
		names.add(collectionName);
		mCollectionsSet.put(collectionName, names);
	}

	/**
	 * Keeps a reference to the caller's map instead of copying it, so the project entry added next
	 * also lands in the caller's map. Later filtering swaps in a new map and leaves the caller's
	 * map as it was.
	 */
	public void setCollections(Map<String, ArrayList<String>> collections) {

		mCollectionsSet = collections;

		addCollection(mProject);
	}

	/**
	 * Null while the list is empty, as it is before buildAncestryTree runs; when several roots
	 * survive the build, only the first is returned.
	 */
	public MACollectionElement getCollectionsTree() {

		if (mTrees.size() > 0) {

			return mTrees.get(0);
		}

		return null;

	}

	/**
	 * Builds a chain for each list and hangs the child chain under the root of the parent chain.
	 * buildSubtrees passes a one-name parent list, so buildSubtree creates a single element and
	 * adds no child to it; that is the case handled at the bottom of this method.
	 */
	private MACollectionElement mergeSubtrees(ArrayList<String> parent,
			ArrayList<String> child) {

		MACollectionElement parentSubtree = buildSubtree(parent);
		MACollectionElement childSubtree = buildSubtree(child);

		MACollectionElement subtreeParent = parentSubtree;
		MACollectionElement subtreeChild = childSubtree;

		// When the parent root already has children, the walk follows first children only. It
		// attaches the child chain to the parent root at the first name mismatch and returns
		// without attaching once the child chain has no more levels.
		if (subtreeParent.hasChildren()) {

			for (; subtreeParent.hasChildren();) {

				ArrayList<MACollectionElement> children = subtreeParent
						.getChildren();

				MACollectionElement elemParent = children.get(0);

				if (!elemParent.getName().equals(childSubtree.getName())) {

					parentSubtree.addChild(childSubtree);

					childSubtree.setParent(parentSubtree);

					return parentSubtree;

				}

				subtreeParent = elemParent;

				if (subtreeChild.hasChildren()) {

					subtreeChild = subtreeParent
							.getChildren().get(0);

				}

				else
					return parentSubtree;
			}

			return parentSubtree;
		}

		parentSubtree.addChild(childSubtree);

		childSubtree.setParent(parentSubtree);

		return parentSubtree;
	}

	/**
	 * Links the names into a single chain in list order, each element the only child of the one
	 * before. For ["A","B","C"] it returns A→B→C; for an empty list it returns null.
	 */
	private MACollectionElement buildSubtree(ArrayList<String> names) {

		MACollectionElement rootElement = null;

		MACollectionElement parentElement = null;

		for (int idx = 0; idx < names.size(); idx++) {

			String name = names.get(idx);

			MFWInfo collInfo = getInfo(name);

			MACollectionElement collElement = new MACollectionElement(collInfo);

			if (idx == 0)

				rootElement = collElement;

			if (testForSelfReference(name)) {

				collElement.setSelf(true);
			}

			if (parentElement != null) {

				collElement.setParent(parentElement);

				parentElement.addChild(collElement);

			}

			parentElement = collElement;

		}

		return rootElement;
	}

	public void buildAncestryTree(String rootCollectionName) {

		// getInfo can return null for an unknown name; the single-entry path below calls getName
		// on this value.
		MFWInfo startInfo = getInfo(rootCollectionName);

		// This is a view of the current map; filtering replaces the map, so buildSubtrees re-reads
		// the key set instead of trusting this one.
		Set<String> baseNames = mCollectionsSet.keySet();

		filterCollections(baseNames, rootCollectionName, startInfo);

		// With only one entry left there is nothing to link, so the root collection alone forms
		// the tree and replaces the existing list.
		if (mCollectionsSet.size() == 1) {

			MACollectionElement collElement = new MACollectionElement(startInfo);

			if (testForSelfReference(startInfo.getName())) {

				collElement.setSelf(true);

			}

			mTrees = new ArrayList<MACollectionElement>();

			mTrees.add(collElement);

			return;
		}
		// The multi-entry path also starts from an empty tree list.
		mTrees = new ArrayList<MACollectionElement>();

		// The passes depend on this order. Roots must be merged by resource ID before trees are
		// grafted under matching children, and the reachability cleanup only sees the roots those
		// two passes leave.
		buildSubtrees(baseNames);

		consolidateRoots();

		consolidateParents();

		cleanupTreeStructure();

	}

	/**
	 * Keeps the root collection (only if it is a key) and every other collection whose model info
	 * exists and can lead to the root's info. Collections with no info are dropped.
	 */
	private void filterCollections(Set<String> baseNames,
			String rootCollectionName, MFWInfo startInfo) {

		Map<String, ArrayList<String>> filteredCollection = new HashMap<String, ArrayList<String>>();

		Iterator<String> it = baseNames.iterator();

		while (it.hasNext()) {

			String collName = it.next();
			
			if (!collName.equals(rootCollectionName)) {

				MFWInfo collInfo = getInfo(collName);
				if (collInfo != null) {
					ArrayList<MFWInfo> outPathInfo = new ArrayList<MFWInfo>();
					if (MFWModel.getInstance().canLeadTo(collInfo, (MFWInfoObject) (Object) startInfo,
							outPathInfo)) {
						ArrayList<String> names = mCollectionsSet.get(collName);
						filteredCollection.put(collName, names);
					}
				}
			} else {
				ArrayList<String> names = mCollectionsSet.get(collName);
				filteredCollection.put(collName, names);				
			}

		}

		// If nothing passes, the old map is kept unchanged rather than emptied.
		if (filteredCollection.size() > 0) {

			mCollectionsSet = new HashMap<String, ArrayList<String>>();

			mCollectionsSet = filteredCollection;

		}

		filteredCollection = null;

	}

	private void buildSubtrees(Set<String> baseNames) {

		// Replaces the stale argument with the key set of the filtered map.
		baseNames = mCollectionsSet.keySet();

		Iterator<String> it = baseNames.iterator();

		while (it.hasNext()) {

			String collName = it.next();

			ArrayList<String> childList = mCollectionsSet.get(collName);

			MFWInfoObject[] parents = getParentsFromName(collName);

			for (int idx = 0; idx < parents.length; idx++) {

				MFWInfoObject parent = parents[idx];

				String parentName = parent.getName();

				// Makes one tree per link: for each collection, each model parent that is itself
				// in the set and is not the collection itself yields a parent→child tree. A
				// collection with two such parents appears in two trees.
				if (!parentName.equals(collName)
						&& baseNames.contains(parentName)) {

					ArrayList<String> parentList = new ArrayList<String>();

					parentList.add(parentName);

					MACollectionElement merged = mergeSubtrees(parentList,
							childList);

					mTrees.add(merged);
				}
			}
		}
	}

	/**
	 * Merges trees whose roots share a resource ID. Scanning from the end, a tree takes over the
	 * children of every other tree with its ID, and those are marked for removal. Example: [A→B,
	 * C→D, A→E] gives [C→D, A→(E,B)], because index 2 absorbs index 0.
	 */
	private void consolidateRoots() {

		int size = mTrees.size();

		// Sized size×size and filled with -1 so that every possible match can be recorded without
		// overflow, and -1 never equals a real index.
		int[] indexToErase = new int[size * size];

		for (int idx = 0; idx < indexToErase.length; idx++) {

			indexToErase[idx] = -1;
		}

		int index = -1;

		// A tree already absorbed into another is skipped, so it cannot absorb its absorber in
		// turn.
		for (int idx = size - 1; idx >= 0; idx--) {

			boolean skipIt = false;

			for (int j = 0; j < indexToErase.length; j++) {

				if (indexToErase[j] == idx) {

					skipIt = true;

					break;
				}
			}

			if (!skipIt) {

				MACollectionElement parentToFind = mTrees.get(idx);

				for (int other = 0; other < size; other++) {

					if (other != idx) {

						MACollectionElement parent = mTrees.get(other);

						if (parentToFind.getRid() == parent.getRid()) {

							parentToFind.addChildrren(parent.getChildren());

							index++;

							indexToErase[index] = other;

						}

					}
				}
			}
		}

		ArrayList<MACollectionElement> consolidatedTrees = new ArrayList<MACollectionElement>();

		for (int idx = 0; idx < size; idx++) {

			boolean found = false;

			for (int j = 0; j < indexToErase.length; j++) {

				if (indexToErase[j] == idx) {
					found = true;
					break;
				}
			}

			if (!found) {

				consolidatedTrees.add(mTrees.get(idx));

			}
		}
		// If every tree was marked, the old list is kept rather than replaced by an empty one.
		if (consolidatedTrees.size() > 0) {

			mTrees = new ArrayList<MACollectionElement>();

			mTrees = consolidatedTrees;
		}

		consolidatedTrees = null;

	}

	/**
	 * For each pair, processChildren is called with the other tree as the first argument. If a
	 * direct child of tree idx has the same ID as the other tree's root, that child takes the
	 * other's children, and the other tree is flagged processed and removed. Example: [A→B, B→C]
	 * becomes [A→B→C].
	 */
	private void consolidateParents() {

		int size = mTrees.size();

		for (int idx = 0; idx < size; idx++) {

			MACollectionElement parentToProcess = mTrees.get(idx);

			for (int other = 0; other < size; other++) {

				if (other != idx) {

					MACollectionElement parentToAccept = mTrees.get(other);

					processChildren(parentToAccept, parentToProcess);

				}

			}

		}

		ArrayList<MACollectionElement> consolidatedTrees = new ArrayList<MACollectionElement>();

		for (int idx = 0; idx < size; idx++) {

			MACollectionElement subtree = mTrees.get(idx);

			if (!subtree.isProcessed()) {

				consolidatedTrees.add(subtree);

			}
		}

		if (consolidatedTrees.size() > 0) {

			mTrees = new ArrayList<MACollectionElement>();

			mTrees = consolidatedTrees;

		}

		consolidatedTrees = null;

	}

	/**
	 * With two or more roots, any root whose info can lead to another root's info is flagged
	 * processed and removed, so only roots nothing else reaches remain. If all are flagged, the
	 * list stays as it was.
	 */
	private void cleanupTreeStructure() {

		if (mTrees.size() > 1) {

			ArrayList<MACollectionElement> consolidatedTrees = new ArrayList<MACollectionElement>();

			int size = mTrees.size();

			for (int idx = 0; idx < size; idx++) {

				MACollectionElement element1 = mTrees.get(idx);

				for (int j = 0; j < size; j++) {

					if (j != idx) {

						MACollectionElement element2 = mTrees.get(j);

						ArrayList<MFWInfo> outPathInfo = new ArrayList<MFWInfo>();

						if (mModel.canLeadTo(element1.getInfo(), (MFWInfoObject) (Object) element2.getInfo(),
								outPathInfo)) {

							element1.setProcessed(true);

						}

					}

				}
			}

			for (int idx = 0; idx < size; idx++) {

				MACollectionElement subtree = mTrees.get(idx);

				{

					if (!subtree.isProcessed()) {

						consolidatedTrees.add(subtree);

					}
				}
			}

			if (consolidatedTrees.size() > 0) {

				mTrees = new ArrayList<MACollectionElement>();

				mTrees = consolidatedTrees;
			}

			consolidatedTrees = null;

		}
	}

	/**
	 * True when the model lists the collection among its own parents.
	 */
	private boolean testForSelfReference(String name) {

		MFWInfoObject[] parents = getParentsFromName(name);

		for (int idx = 0; idx < parents.length; idx++) {

			MFWInfoObject parent = parents[idx];

			String parentName = parent.getName();

			if (parentName.equals(name)) {

				return true;

			}

		}

		return false;

	}

	/**
	 * Looks only at the direct children of the second argument and stops at the first ID match, so
	 * at most one child receives the first argument's children.
	 */
	private void processChildren(MACollectionElement parentToMove,
			MACollectionElement parentToAccept) {

		if (parentToAccept.hasChildren()) {

			ArrayList<MACollectionElement> children = parentToAccept
					.getChildren();

			int size = children.size();

			for (int idx = 0; idx < size; idx++) {

				MACollectionElement child = children.get(idx);

				if (child.getRid() == parentToMove.getRid()) {

					child.addChildrren(parentToMove.getChildren());

					parentToMove.setProcessed(true);

					return;
				}
			}
		}

		else
			return;

	}

	/**
	 * Maps the name to its short resource ID and looks up the model info for that ID; the result
	 * can be null, which filterCollections checks.
	 */
	private MFWInfo getInfo(String name) {

		short ridName = MFWModelRes.getInstance().getResourceID(name);

		return mModel.findInfoByRID(ridName);
	}

	/**
	 * Unlike getInfo, this calls getParents on the looked-up info directly.
	 */
	private MFWInfoObject[] getParentsFromName(String name) {

		short ridName = MFWModelRes.getInstance().getResourceID(name);

		MFWInfo anInfo = mModel.findInfoByRID(ridName);

		return anInfo.getParents();
	}

	/**
	 * Renders every tree, one line per element, indented by one space per level and suffixed with
	 * the level. A root A with child B gives " A(1)\n  B(2)\n".
	 */
	private String dumpTree() {

		StringBuilder str = new StringBuilder();

		int size = mTrees.size();

		for (int idx = 0; idx < size; idx++) {

			MACollectionElement root = mTrees.get(idx);

			dumpChildren(root, str, 1);
		}

		return str.toString();
	}

	private void dumpChildren(MACollectionElement parent, StringBuilder str,
			int level) {

		dumpTabs(str, level);

		str.append(parent.getName());

		str.append("(");

		str.append(level);

		str.append(")");

		str.append("\n");

		if (parent.hasChildren()) {

			ArrayList<MACollectionElement> children = parent.getChildren();

			int size = children.size();

			for (int idx = 0; idx < size; idx++) {

				MACollectionElement child = children.get(idx);

				dumpChildren(child, str, level + 1);
			}
		}
	}

	private void dumpTabs(StringBuilder str, int level) {

		for (int idx = 0; idx < level; idx++) {

			str.append(" ");
		}
	}

	private MFWModel mModel = null;
	private Map<String, ArrayList<String>> mCollectionsSet = new HashMap<String, ArrayList<String>>();
	private ArrayList<MACollectionElement> mTrees = new ArrayList<MACollectionElement>();
	/**
	 * Always added as a collection key by both setCollections overloads.
	 */
	private String mProject = "project";

}
