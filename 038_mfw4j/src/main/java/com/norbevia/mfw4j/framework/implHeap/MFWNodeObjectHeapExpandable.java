/*
 * Makes a heap object node expand its children lazily through the owning cluster before they are
 * queried. One byte per child records its expansion state, and only the value 1 counts as
 * expanded. Every query path first checks that state under the read lock. When expansion is
 * needed, it releases that lock, takes the write lock, checks again, asks the cluster to expand
 * and then queries while still holding the write lock. The lock and the status array are shared by
 * all threads that query this node, and destroy drops both.
 */
package com.norbevia.mfw4j.framework.implHeap;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoObjectImpl;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

final class MFWNodeObjectHeapExpandable extends MFWNodeObjectHeap{

	/**
	 * One slot per child of the info object, sized at construction; reads and writes turn a child
	 * RID into a slot through mInfo.getChildIndex.
	 */
	private byte[] mChildExpandStats = null;
	private ReadWriteLock mExpandLock = new ReentrantReadWriteLock();

	MFWNodeObjectHeapExpandable(MFWNodeObjectHeap objParent, MFWInfoObjectImpl objInfo){
		super(objParent, objInfo);
		mChildExpandStats = new byte[objInfo.getChildrenSize()];
		// Every slot starts at 2, which is not 1, so the first query of any child goes through the
		// expansion path.
		Arrays.fill(mChildExpandStats, (byte)2);
	}

	@Override
	public void destroy() {
		// Both fields are nulled before the base destroy runs, so any later query or status call
		// on this node throws a NullPointerException.
		mChildExpandStats = null;
		mExpandLock = null;

		super.destroy();
	}

	@Override
	public byte getExpandStatus(short ridChild)
	{
		int ridIdx = mInfo.getChildIndex(ridChild);
		return mChildExpandStats[ridIdx];
	}


	@Override
	public void setExpandStatus(short ridChild, byte expandStat)
	{
		int ridIdx = mInfo.getChildIndex(ridChild);
		mChildExpandStats[ridIdx] = expandStat;
	}


	@Override
	public Object getExpandLock(){
		return mExpandLock;
	}

	@Override
	protected void  queryChild(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, List<MFWNode> outResults)
	{
		// The child to look for comes from the query's current step, and the spec is passed on so
		// the cluster can expand with it.
		short ridChildName = aQuerySpec.getCurrentStepPatternRID();

		doQueryChild(aContext, ridChildName, aQuerySpec, outResults);
	}

	@Override 
	protected void  queryChild (MFWRequestContextUser aContext, short ridChildName, List<MFWNode> outResults){
		// Without a spec, doQueryChild builds one from the child's name if expansion turns out to
		// be needed.
		doQueryChild(aContext, ridChildName, null, outResults);
	}

	private void  doQueryChild (MFWRequestContextUser aContext, short ridChildName, MFWQuerySpec aQuerySpec, List<MFWNode> outResults){
		MFWInfoObjectImpl.ChildInfo childInfo = validateChild(ridChildName, (short)0);

		// Fast path: while the child is already expanded, only the shared read lock is held, so
		// concurrent readers do not block each other.
		mExpandLock.readLock().lock();
		try{
			if ( getExpandStatus(childInfo.getInfo().getRID()) == 1){
				queryChildInstances(aContext, childInfo, aQuerySpec, outResults);
				return;
			}
		}finally{
			// The read lock must be released before the write lock is requested, because a
			// ReentrantReadWriteLock cannot upgrade and the thread would block on itself.
			mExpandLock.readLock().unlock();
		}

		//need to expand the node
		mExpandLock.writeLock().lock();
		try{
			// Checked again because another thread may have expanded the child between the read
			// unlock and getting the write lock.
			if ( getExpandStatus(childInfo.getInfo().getRID()) != 1){
				MFWCluster ownerCluster = getCluster();
				if ( aQuerySpec == null){
					// With no caller spec, expansion uses a spec built only from the child's name.
					MFWQuerySpec newQuerySpec = MFWQuerySpec.create( childInfo.getInfo().getName());
					ownerCluster.expand(this, aContext, newQuerySpec);
				}else{
					ownerCluster.expand(this, aContext, aQuerySpec);
				}
			}

			// Runs under the write lock whether or not this thread did the expansion, so no other
			// thread can expand this node during the query.
			queryChildInstances(aContext, childInfo, aQuerySpec, outResults);
		}finally{
			mExpandLock.writeLock().unlock();
		}
	}

	@Override
	protected MFWNode  querySingleChild(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec){
		short ridChildName = aQuerySpec.getCurrentStepPatternRID();

		return doQuerySingleChild(aContext, ridChildName, aQuerySpec);
	}


	@Override
	protected MFWNode querySingleChild(MFWRequestContextUser aContext, short ridChildName){
		return doQuerySingleChild(aContext, ridChildName, null);
	}


	/**
	 * Uses the same read check, write recheck and expand sequence as doQueryChild, but returns one
	 * instance instead of filling a list.
	 */
	private MFWNode doQuerySingleChild(MFWRequestContextUser aContext, short ridChildName, MFWQuerySpec aQuerySpec){
		MFWNode outNode = null;

		MFWInfoObjectImpl.ChildInfo childInfo = validateChild(ridChildName, (short)0);

		mExpandLock.readLock().lock();
		try{
			if ( getExpandStatus(childInfo.getInfo().getRID()) == 1){
				outNode = querySingleChildInstance(aContext, childInfo);
				return outNode;
			}
		}finally{
			mExpandLock.readLock().unlock();
		}

		//need to expand the node
		mExpandLock.writeLock().lock();
		try{
			if ( getExpandStatus(childInfo.getInfo().getRID()) != 1){
				MFWCluster ownerCluster = getCluster();

				if ( aQuerySpec == null){
					MFWQuerySpec newQuerySpec = MFWQuerySpec.create( childInfo.getInfo().getName());
					ownerCluster.expand(this, aContext, newQuerySpec);
				}else{
					ownerCluster.expand(this, aContext, aQuerySpec);
				}
			}

			outNode = querySingleChildInstance(aContext, childInfo);
		}finally{
			mExpandLock.writeLock().unlock();
		}

		return outNode;
	}


	@Override
	protected void  queryAllChildren(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, List<MFWNode> outResults){
		doQueryAllChildren(aContext, aQuerySpec, outResults);
	}

	@Override
	protected void queryAllChildren(MFWRequestContextUser aContext, List<MFWNode> outResults){
		doQueryAllChildren(aContext, null, outResults);
	}

	/**
	 * Treats the node as expanded only when every non-dynamic child is; otherwise a single
	 * expansion call covers all children.
	 */
	private void doQueryAllChildren(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, List<MFWNode> outResults){
		List<MFWInfoObjectImpl.ChildInfo> vChildrenInfo = mInfo.getDetailedChildrenInfo();
		mExpandLock.readLock().lock();
		try{
			if (isAllExpanded(vChildrenInfo)){
				super.queryAllChildren(aContext, outResults);
				return;
			}
		}finally{
			mExpandLock.readLock().unlock();
		}

		//need to expand the node
		mExpandLock.writeLock().lock();
		try{
			if (!isAllExpanded(vChildrenInfo)){
				MFWCluster ownerCluster = getCluster();

				if ( aQuerySpec == null){
					// With no caller spec, "*" asks the cluster to expand every child.
					MFWQuerySpec newQuerySpec = MFWQuerySpec.create( "*");
					ownerCluster.expand(this, aContext, newQuerySpec);
				}else{
					ownerCluster.expand(this, aContext, aQuerySpec);
				}
			}

			// The base implementation does the actual listing once expansion is settled.
			super.queryAllChildren(aContext, outResults);
		}finally{
			mExpandLock.writeLock().unlock();
		}
	}


	/**
	 * Returns true for an empty list or for one holding only dynamic properties; the loop stops at
	 * the first child whose status is not 1.
	 */
	private boolean isAllExpanded(List<MFWInfoObjectImpl.ChildInfo> vChildrenInfo){
		boolean bAllExpanded = true;

		for(int idx = 0; idx < vChildrenInfo.size() && bAllExpanded; idx++){
			MFWInfoObjectImpl.ChildInfo aDetailedInfo = vChildrenInfo.get(idx);

			// dynamic properties are not expanded
			if (aDetailedInfo.getInfo().getNodeType() == MFWInfo.NODE_TYPE_PROPERTY && ((MFWInfoProperty)aDetailedInfo.getInfo()).isDynamic())
				continue;

			// Example: statuses 1, 2, 1 give false after the second child, and the third is never
			// read.
			short eExpStat = (short)getExpandStatus(aDetailedInfo.getInfo().getRID());
			bAllExpanded = (eExpStat == 1);
		}

		return bAllExpanded;
	}

}
