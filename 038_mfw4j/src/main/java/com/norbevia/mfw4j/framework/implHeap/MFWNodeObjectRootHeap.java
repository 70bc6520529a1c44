/*
 * A parentless heap object node built from the model's root object info, which keeps a reference
 * to its owning cluster until it is destroyed.
 */
package com.norbevia.mfw4j.framework.implHeap;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWModel;
import com.norbevia.mfw4j.framework.MFWNodeObjectRoot;

public final class MFWNodeObjectRootHeap extends MFWNodeObjectHeap implements MFWNodeObjectRoot{
	
	MFWCluster 	mOwnerCluster = null;

	public MFWNodeObjectRootHeap(MFWCluster ownerCluster){
		super(null, MFWModel.getInstance().getRootObjInfo());

		mOwnerCluster = ownerCluster;
	}

	@Override
	public MFWCluster	getOwnerCluster(){
		return mOwnerCluster;
	}

	@Override
	public void		destroy(){
		// Cleared before the base destroy runs.
		mOwnerCluster = null;
		super.destroy();
	}
}
