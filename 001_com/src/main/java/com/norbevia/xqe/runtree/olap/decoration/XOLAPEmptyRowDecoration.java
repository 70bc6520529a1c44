/*
 * Decorates one edge of a cube result by inserting synthetic empty header and footer rows around
 * the groups found in the source tuples. capture turns OLAPEmptyRowDecorationRules child elements
 * into rules. At run time EmptyRowResultSet returns an EmptyRowAxisIterator for this node's edge
 * and the base iterator for every other axis. The iterator walks the context-member chain of the
 * member at the tuple position and builds one empty row for each rule whose rowset it finds there.
 * Headers are emitted at once, while footers are held by empty rowset id until a later tuple
 * leaves their group or the source runs out. Rows waiting to be returned sit in a buffer that is
 * drained before the next source tuple is read.
 */
package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNodeTypeEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Element;

public class XOLAPEmptyRowDecoration extends XOLAPEdgeDecoration {
	private static final long serialVersionUID = 0;
	
	public int getType() {
		return XNodeTypeEnum.XOLAPEMPTYROWDECORATION;
	}
	
	private final class EmptyRowResultSet extends DecorationResultSet
	{
        private EmptyRowResultSet(XDataContext context, ICubeResultSet result, XOLAPEdgeDecoration owner)
        {
            super(context, result, owner);
        }
        
        public XIterator getAxisIterator(int axisNumber)
        {
            // Each call on the decorated edge creates a new iterator with empty buffers and maps.
            if (axisNumber == XOLAPEmptyRowDecoration.this.getEdgeOrdinal()) {
                return new EmptyRowAxisIterator(axisNumber, parentNode, this);
            } 
            else {
                return getBaseResultSet().getAxisIterator(axisNumber);
            }
        }

	}
	
	protected DecorationResultSet executeImpl(XDataContext context, ICubeResultSet cubeResult) {
		return new EmptyRowResultSet(context, cubeResult, this);
	}
	
	public void capture(PlanningEnvironment env, Element inputNode) {
	    
		super.capture(env, inputNode);
		List<org.dom4j.Element> childList = inputNode.elements();
		ListIterator<org.dom4j.Element> listIterator = childList.listIterator();
		
		while (listIterator.hasNext()) {
			org.dom4j.Element anElement = listIterator.next();
			String elementName = anElement.getName();

			if ("OLAPEmptyRowDecorationRules".equals(elementName)) {
				// Each matching child becomes one rule, captured against this edge's ordinal and
				// appended in document order. The factory result must be an
				// OLAPEmptyRowDecorationRules or the cast fails.
				OLAPEmptyRowDecorationRules aRule = (OLAPEmptyRowDecorationRules) env.getRuleFactory().createRule(3);

				aRule.capture(env, anElement, this.getEdgeOrdinal());

				this.addDecorationRules(aRule);
			}
		}
	}
	
	private class EmptyRowAxisIterator extends OLAPDecorationAxisIterator {
	    
	    // Note: rowsets are sorted by their RowsetId. Empty footers are retrieved from the end. 
	    private SortedMap<Integer, ITuple> rowsetIdToEmptyRowMap;
		// Ancestor context members of the current tuple, keyed by rowset id.
	    private HashMap<Integer, ContextMember> ancestorMembersMap;
		/**
		 * Rows already decided but not yet returned, in return order: footers of closed groups,
		 * then new headers, then the source tuple they precede.
		 */
		private List<ITuple> tupleBuffer;
	    /**
	     * Index of the decorated member within each tuple; it is reread from getTuplePosition on
	     * every nextImpl call.
	     */
	    private int decoratePosition;
	    	    
	    protected EmptyRowAxisIterator(int axisOrdinal, XOLAPEdgeDecoration parent, DecorationResultSet resultSet ) {
	    	super( axisOrdinal, parent, resultSet, XOLAPEmptyRowDecoration.this.getId() );
	    	this.tupleBuffer = new ArrayList<ITuple>();
	    	this.rowsetIdToEmptyRowMap = new TreeMap<Integer, ITuple>();
	    	this.ancestorMembersMap = new HashMap<Integer, ContextMember>();	    		    	
		}

		/**
		 * Buffered rows are returned first without reading the source. Their new coordinates are
		 * mapped to the current source coordinate, which is not advanced for them.
		 */
		public Object nextImpl() {		                
            decoratePosition = XOLAPEmptyRowDecoration.this.getTuplePosition();

            openIteratorTrace(parentXNode, parentXNode.getEdgeOrdinal(), parentXNode.getEdgeName(), true);
            openNextImplTrace(++callId);
            
            ITuple retTuple = null;
            ITuple aTuple = null;
            
            if (!tupleBuffer.isEmpty() ) {
                retTuple = tupleBuffer.remove(0);
            }
            else {
		        aTuple = (ITuple)sourceIterator.next();
		        traceInTuple(aTuple, oldCoordinate);
    		    
		        if (aTuple == null) {
		            // renderRemainingEmptyFooters may not be invoked if there is any row in the tuple buffer			
		            retTuple = renderRemainingEmptyFooters();
		        }
            }
		        
	        if (retTuple != null) {
                coordinateMap.map(++newCoordinate, oldCoordinate);
	        	traceOutTuple(retTuple, oldCoordinate, newCoordinate);
	            closeNextImplTrace();
	        	return retTuple;
	        }

	        if (aTuple == null) {
	            // Records oldCoordinate+1 as the source tuple count for getSourceTupleCount, once
	            // the source and all pending rows are used up.
	            XOLAPEmptyRowDecoration.this.setSourceTupleCount(oldCoordinate+1);
	        	traceOutTuple(null, oldCoordinate, newCoordinate);
	            closeNextImplTrace();
	            closeIteratorTrace();
	        	return null;
	        }
	        
        	// Order matters here. The ancestor map must reflect this tuple before stale footers
        	// are judged against it, and footers are buffered before new headers, so a closing
        	// group's footer precedes the next group's header.
        	buildAncestorMembersMap( aTuple );        	

        	if (!rowsetIdToEmptyRowMap.isEmpty()) {
        		// Release the empty rows from the map that no longer apply to the current tuple
            	consumeEmptyRowsBeforeTuple( aTuple ); 
        	}

        	generateEmptyRowsFromTuple( aTuple );
            
        	// The source tuple takes the next source coordinate even when a buffered row is
        	// returned in its place; the tuple itself is appended behind the buffered rows and
        	// comes out on a later call.
        	coordinateMap.map(++newCoordinate, ++oldCoordinate);
        	
            if (!tupleBuffer.isEmpty()) {
            	tupleBuffer.add( aTuple );
            	retTuple = tupleBuffer.remove(0);
            	traceOutTuple(retTuple, oldCoordinate, newCoordinate);
        		return retTuple;
            }

        	traceOutTuple(aTuple, oldCoordinate, newCoordinate);
            return aTuple;
		}

        /**
         * Builds the row from a copy of the tuple's member array in which the decorated member is
         * replaced by its copy. From that copy the context chain is walked to the member with the
         * same member and rowset as matchedMember (compared by identity), or to the end of the
         * chain. That member becomes a summary query calculation on the empty rowset with data
         * item index -2.
         */
        private void generateEmptyRow(ContextMember matchedMember, ITuple aTuple, RSAPIRowset emptyRowset) {

        	IMember [] srcMembers = aTuple.getMembers();
        	ContextMember aContextMember = (ContextMember)srcMembers[decoratePosition].copy();
        	IMember [] ctxMembers = new IMember[srcMembers.length];
        	System.arraycopy( srcMembers, 0, ctxMembers, 0, srcMembers.length );
        	ctxMembers[decoratePosition] = aContextMember;  // Note: this is the first in the chain of context members
        	
            while (aContextMember.getContextMember() != null && 
                   ( aContextMember.getMember() != matchedMember.getMember() || 
                      aContextMember.getRowset() != matchedMember.getRowset()  ) ) {
            	aContextMember.setDataItemIndex( -3 ); // its default dataRef is not consistent with the tuple
            	aContextMember = aContextMember.getContextMember(); // get the ancestor if we still need to
            }
        	        	
        	aContextMember.setQueryCalculation( true );
            aContextMember.setSummary( true );
        	aContextMember.setRowset( emptyRowset );        	        	        	        	
        	aContextMember.setDataItemIndex( -2 );
            	        	        	
            ITuple emptyRow = new Tuple(ctxMembers);
        	
        	// At most one row is pending per empty rowset id. A header is also buffered now, while
        	// a footer waits in the map until consumeEmptyRowsBeforeTuple or
        	// renderRemainingEmptyFooters releases it.
        	rowsetIdToEmptyRowMap.put( new Integer( emptyRowset.getRowsetId() ), emptyRow );
        	
        	if ( ((RSAPIEdgeRowset)emptyRowset).isHeaderRowset() ) {
        		tupleBuffer.add( emptyRow );
        	}
        }

        /**
         * Only rules with no pending row for their empty rowset are considered. The group member
         * is the tuple's ancestor in the rule's rowset, or the decorated member itself when its
         * own rowset matches and no ancestor does. Example: rule rowset 5, decorated member in
         * rowset 7 with an ancestor in rowset 5, so that ancestor is matched and a row is built;
         * with neither, nothing is built.
         */
        private void generateEmptyRowsFromTuple(ITuple aTuple) {
        	
        	ContextMember aContextMember = (ContextMember)aTuple.getMember(decoratePosition);
        	
        	// Stays -1 when the decorated member has no rowset.
        	int rowsetId = -1;
        	
        	if ( aContextMember.getRowset() != null ) {					
        		rowsetId = aContextMember.getRowset().getRowsetId();
        	}
        	
        	Iterator<AbstractOLAPDecorationRules> itRule = XOLAPEmptyRowDecoration.this.getDecorationRules().iterator();
        	while (itRule.hasNext()) {
        		OLAPEmptyRowDecorationRules emptyRowRule = (OLAPEmptyRowDecorationRules)itRule.next();
        		RSAPIRowset emptyRowset = emptyRowRule.getEmptyRowset();

        		if (rowsetIdToEmptyRowMap.get( emptyRowset.getRowsetId() ) == null ) { // Haven't yet generated any empty row for emptyRowset

        			ContextMember matchedMember = null;
        			int matchRowsetId = emptyRowRule.getRowset().getRowsetId();
        			
        			if ( aContextMember.getContextMember() != null ) {
        				matchedMember = ancestorMembersMap.get( new Integer( matchRowsetId ) );
        			}
        			
        			if ( matchedMember == null ) {
        				if ( rowsetId == matchRowsetId ) {
            				matchedMember = aContextMember; // if no ancestor is found, it must me the current member
            			}
            		}

	            	if ( matchedMember != null ) {
	            		generateEmptyRow( matchedMember, aTuple, emptyRowset );
	            	}
            	
        		}
        	} // for all rules
        }

        /**
         * At end of source every pending row is dropped from the map, and those whose matched
         * member lies in a footer rowset are pushed to the front of the buffer. Keys are visited
         * in ascending order, so higher ids come out first: pending footers for rowsets 2 and 4
         * are returned as 4 then 2. Returns the buffer head, or null when nothing was pending.
         */
        public ITuple renderRemainingEmptyFooters() {

        	ITuple ret = null;
        	Iterator<Integer> it = rowsetIdToEmptyRowMap.keySet().iterator();
        	
        	while ( it.hasNext() ) {
        		
            	Integer rowsetId = it.next();
            	
        		ITuple emptyTuple = rowsetIdToEmptyRowMap.get( rowsetId );
        		ContextMember matchedMember = findMatchedMember( (ContextMember)emptyTuple.getMember(decoratePosition), 
        														  rowsetId.intValue() );

				if (matchedMember != null && matchedMember.getRowset() != null) {
					
            		RSAPIEdgeRowset rowset = (RSAPIEdgeRowset)matchedMember.getRowset();

            		if ( rowset.isFooterRowset() ) {
            			tupleBuffer.add( 0, emptyTuple );
            		}
            	}

        	}
        	
        	rowsetIdToEmptyRowMap.clear();
        	
        	if ( !tupleBuffer.isEmpty() ) {
        		ret = tupleBuffer.remove(0); 
        	}
        	
			return ret;
		}
        
        /**
         * Follows the chain outward to the first member whose rowset has the given id, passing
         * over members without a rowset; returns null if the chain ends first.
         */
        public ContextMember findMatchedMember(ContextMember aMember, int rowsetId) {
        	
        	while (aMember != null && ( aMember.getRowset() == null || 
        							   aMember.getRowset().getRowsetId() != rowsetId ) ) {
        		aMember = aMember.getContextMember();
        	}
        	
			return aMember;
		}
        
        /**
         * Maps rowset id to each ancestor of the decorated member, leaving out the member itself
         * and null-context ancestors. It is rebuilt for every source tuple; if two ancestors share
         * a rowset id, the outer one wins because it is put later.
         */
        private void buildAncestorMembersMap(ITuple aTuple) {
        	
        	ContextMember aContextMember = (ContextMember)aTuple.getMember(decoratePosition);
        	ContextMember currentMember = aContextMember;
        	ancestorMembersMap.clear();
        	
        	if ( ( currentMember = currentMember.getContextMember() ) != null ) {
        		
        		while ( currentMember != null ) {
        			
            		if ( !currentMember.isNullContext() ) {
            			ancestorMembersMap.put( new Integer( currentMember.getRowset().getRowsetId() ), currentMember );
            		}

            		currentMember = currentMember.getContextMember();
        		}
        	}
        }
        
        /**
         * Decides which pending rows the current tuple closes. Keys are scanned in ascending
         * order, and a row stays while its group's outer member still matches the tuple. The first
         * row that fails stops the scan; it and every pending row with a higher id are released
         * from highest down, with footers buffered and headers discarded.
         */
        private void consumeEmptyRowsBeforeTuple(ITuple aTuple) {
        	
        	int i = 0;			// loop index
			Object [] listEmptyRowsetId = rowsetIdToEmptyRowMap.keySet().toArray();

			
			while (i < listEmptyRowsetId.length) {
        		
				// i is advanced here, so each early stop steps it back by one to point at the row
				// that failed.
				Object o = listEmptyRowsetId[i++];
				Integer emptyRowsetId = (Integer)o;

        		ITuple emptyRow = rowsetIdToEmptyRowMap.get( emptyRowsetId );
        		ContextMember emptyMember = (ContextMember)emptyRow.getMember( decoratePosition );
        		// The emptyRowsetId matches the rowset in emptyMember
        		ContextMember matchedMember = findMatchedMember( emptyMember, emptyRowsetId.intValue() );
        		
    			if (matchedMember == null) {
					// matchedMember must not be null.
			    	// it wouldn't have been in the map if
			    	// it was invalid
					continue;
				}
				
				// Get the member whose rowset contains the level associated with matchedMember (that is, the least nested member in matchedMembers associated with level)
				ContextMember outerMemberForEmptyRow = matchedMember.getContextMember();
				
				if (outerMemberForEmptyRow == null)
                {
                    // This is the case where this empty footer has no parent
                    // This could be for example, the membersonly breakup as it is not a leaf
                    // cell member, it might not have a parent
                    
                    // So let's check if the other members of this empty footer tuple
                    // are the same as the members of the current tuple
                    // If that is the case, then we can keep this empty footer.
                    // Otherwise, we discard it.
                    
                    if (decoratePosition > 0) 
                    {
                        // Only positions before decoratePosition are compared, from nearest down
                        // to the first; the first mismatch ends the comparison.
                        boolean differentOuterDimMember = false;
                        for (int j=decoratePosition-1; j>=0; j--)
                        {
                            ContextMember currentRowMember = (ContextMember)aTuple.getMember(j);
                            ContextMember emptyRowMember   = (ContextMember)emptyRow.getMember(j);
                            
                            if (!emptyRowMember.getMember().equals(currentRowMember.getMember()))
                            {
                                differentOuterDimMember = true;
                                break;
                            }
                        }
                        if (differentOuterDimMember)
                        {
                            i--;
                            break;
                        }
                    }
                    continue;
                }

				RSAPIRowset outerRowsetForEmptyRow = outerMemberForEmptyRow.getRowset();

				if (outerRowsetForEmptyRow == null) {
                    // This is a case similar to "outerMemberForEmptyRow == null" but this time, the outerMemberForEmptyRow
                    // is a null context
                    i--;
                    break;
				}
				
				// ancestor is the member whose rowset is the same as 
				// outerMemberForEmptyRow.rowset

				ContextMember currentMemberAncestor = ancestorMembersMap.get(new Integer(outerRowsetForEmptyRow.getRowsetId()));
				
				// The row is kept only when the tuple's ancestor in the same rowset as the row's
				// outer member is that same member; a missing or different ancestor closes the
				// group.
				if (currentMemberAncestor != null) {
					
					if (currentMemberAncestor.getMember().equals(outerMemberForEmptyRow.getMember()))
                    {
						// The empty footer is valid for current tuple.
						continue;
					}
				}
                i--;
                break;
        	}
			
			
			// Releases keys from index i to the end, highest first; after a full scan i equals the
			// length and nothing is released. Example: keys 2, 5, 8 with key 5 failing leave i at
			// 1, so 8 then 5 are released and 2 stays pending.
			for (int j=listEmptyRowsetId.length-1; j>=i; j--)
			{
				Integer rowsetId = (Integer)listEmptyRowsetId[j];
				ITuple emptyRow = rowsetIdToEmptyRowMap.remove(rowsetId);
	    		ContextMember matchedMember = findMatchedMember( (ContextMember)emptyRow.getMember(decoratePosition), 
	    				rowsetId.intValue() );
                if (!matchedMember.isNullContext() && 
                        ((RSAPIEdgeRowset)matchedMember.getRowset()).isFooterRowset()) {
                    tupleBuffer.add(emptyRow);
                }
			}
		}

        /**
         * Clears pending rows so that a released iterator holds no tuples.
         */
        public void release() {
        	super.release();
        	tupleBuffer.clear();
        	rowsetIdToEmptyRowMap.clear();
        }
	}

	/**
	 * Hints are built from this edge's ordinal alone; getEdgeOrdinal throws if it was never set.
	 */
	protected CacheHints getCacheHints() {
		return CacheHints.cacheOneAxisNoCells(this.getEdgeOrdinal());
	}

}
