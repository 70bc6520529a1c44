/*
 * Bundles the inputs for preloading a cross-joined set into cube storage. The cube, member
 * selections, storage manager, measure position and cube hierarchies are fixed at construction.
 * The list of V5 query groups starts empty and can be read, filled through the returned reference,
 * or replaced.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryGroup;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.AdaptiveCubeletStorageManager;

import java.util.ArrayList;
import java.util.List;

public class CJSPreloader{
	private IMember[][] mSelections;
	private AdaptiveCubeletStorageManager mStorageManager;
	private int mMeasurePos;
	private IHierarchy[] mCubeHiers;
	private DMRCube mCube;
	/**
	 * Created empty by the constructor. getV5QueryGroups hands out this same list, so anything
	 * added through it is seen by later readers until setV5QueryGroups swaps in another list.
	 */
	private List<V5QueryGroup> v5QueryGroups;
	
	public CJSPreloader(final DMRCube cube, final IMember[][] selections, AdaptiveCubeletStorageManager storageManager, final int measurePos, final IHierarchy[] cubeHiers, CrossJoinedSet cjs) {
		mCube = cube;
		mSelections = selections;
		mStorageManager = storageManager;
		mMeasurePos = measurePos;
		mCubeHiers = cubeHiers;
		v5QueryGroups = new ArrayList<V5QueryGroup>();
	}
	
	public DMRCube getCube() {
		return mCube;
	}

	public IMember[][] getSelection() {
		return mSelections;
	}

	public AdaptiveCubeletStorageManager getStorageManager() {
		return mStorageManager;
	}

	public int getMeasurePosition() {
		return mMeasurePos;
	}

	public IHierarchy[] getCubeHierarchies() {
		return mCubeHiers;
	}
	
	public List<V5QueryGroup> getV5QueryGroups() {
		return this.v5QueryGroups;
	}

	public void setV5QueryGroups(List<V5QueryGroup> collectionOfV5QueryGroups) {
		this.v5QueryGroups = collectionOfV5QueryGroups;
	}

}
