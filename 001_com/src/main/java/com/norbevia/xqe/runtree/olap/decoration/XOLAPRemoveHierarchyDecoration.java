/*
 * Drops the member at the parent node's tuple position from every tuple on this node's edge, so
 * each returned tuple is one member shorter. Other edges are served unchanged by the base result
 * set. The axis iterator checks the position against the tuple size and then copies the remaining
 * members, in order, into a reused output tuple.
 */
package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.exceptions_and_warnings.OLAPDecorationException;

public class XOLAPRemoveHierarchyDecoration extends XOLAPEdgeDecoration
{
	private static final long serialVersionUID=0L;
	
	public int getType() 
	{
		return XNodeTypeEnum.XOLAPREMOVEHIERARCHYDECORATION;
	}
	
	protected com.norbevia.xqe.runtree.olap.decoration.DecorationResultSet executeImpl(XDataContext dataContext, ICubeResultSet baseResultSet)
	{
		return new RemoveHierarchyResultSet(dataContext, baseResultSet, this);
	}	
	
	private final class RemoveHierarchyResultSet extends com.norbevia.xqe.runtree.olap.decoration.DecorationResultSet
	{
		private RemoveHierarchyResultSet(XDataContext dataContext, ICubeResultSet baseResultSet, XOLAPEdgeDecoration parentNode)
		{
			super(dataContext, baseResultSet, parentNode);
		}		
		
		public XIterator getAxisIterator(int nEdgeOrdinal) 
		{
			if(nEdgeOrdinal == XOLAPRemoveHierarchyDecoration.this.getEdgeOrdinal())
				return new RemoveHierarchyAxisIterator(nEdgeOrdinal, this.parentNode, this);
			else
				return this.getBaseResultSet().getAxisIterator(nEdgeOrdinal);
		}
		
		//reuse the subordinate decoration map if one exists
		protected EdgeOrdinalMapping createOrdinalMap(EdgeOrdinalMapping subordMap)
		{   
            if (subordMap != null )
                return subordMap;

            // default behavior
            return super.createOrdinalMap(subordMap);
		}
	}

	
	private final class RemoveHierarchyAxisIterator extends OLAPDecorationAxisIterator
	{
		private RemoveHierarchyAxisIterator(int edgeOrdinal, XOLAPEdgeDecoration parent, DecorationResultSet parentResultSet)
		{
			super(edgeOrdinal, parent, parentResultSet, XOLAPRemoveHierarchyDecoration.this.getId());
		}
		
		/**
		 * One Tuple and its member array are allocated on the first call and reused afterwards.
		 * Each call overwrites and returns that same object, so a caller that keeps an earlier
		 * result sees it change. The array is sized from the first tuple, so later tuples are
		 * expected to have the same length.
		 */
		private ITuple tupleToReturn = null;
		
		public Object nextImpl()
		{
			ITuple aTuple = (ITuple)this.sourceIterator.next();
			if (aTuple == null)
				return null;
			
			int decorateTuplePosition = this.parentXNode.getTuplePosition();
			if (decorateTuplePosition >= aTuple.size())
				throw new OLAPDecorationException(XQEMessageKeys.DEC_InvalidTupleArgument);
			
			// remove hierarchy
			IMember[] members = aTuple.getMembers();
			// For a 4-member tuple this is 3, which is both the output length and the index of the
			// last member.
			int membersLengthMinusOne = members.length-1; // size of new array
			IMember[] reducedHierarchyTupleMembers;
			
			if(tupleToReturn==null){
				reducedHierarchyTupleMembers =new IMember[membersLengthMinusOne];
				tupleToReturn = new Tuple(reducedHierarchyTupleMembers);
			}else
				reducedHierarchyTupleMembers = tupleToReturn.getMembers();

			// Traced with 4 members: at position 0, members 1 to 3 are copied. At position 3,
			// members 0 to 2 are copied. At position 1, copyLength becomes 1 so only member 0 is
			// copied here, and the block below adds the rest. A 1-member tuple at position 0
			// copies nothing and yields an empty tuple.
			int copyStart=0, copyLength=membersLengthMinusOne;

			if(decorateTuplePosition==0){
				copyStart=1;   // skip first hierarchy
			}else if(decorateTuplePosition==membersLengthMinusOne){
				// omit last hierarchy
			}else{
				copyLength = decorateTuplePosition;
			}
			
			System.arraycopy(members,copyStart,reducedHierarchyTupleMembers,0,copyLength);

			// Only the middle case leaves copyLength below the output length. Continuing the
			// position-1 example, 2 members (indexes 2 and 3) go into slots 1 and 2.
			if(copyLength!=membersLengthMinusOne){
				// in the middle case, copy the members after the removed hierarchy
				copyLength = membersLengthMinusOne - decorateTuplePosition;
				System.arraycopy(members, decorateTuplePosition+1,reducedHierarchyTupleMembers,decorateTuplePosition,copyLength);
			}

			return tupleToReturn;
		}
	}
    
    protected CacheHints getCacheHints()
    {
        // Cache hints cover only this node's edge ordinal, through cacheOneAxisNoCells.
        return CacheHints.cacheOneAxisNoCells(this.getEdgeOrdinal());
    }
}
