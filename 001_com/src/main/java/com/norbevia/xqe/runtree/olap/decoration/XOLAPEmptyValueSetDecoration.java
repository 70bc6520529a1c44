package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.exceptions_and_warnings.OLAPDecorationException;
import com.norbevia.xqe.runtree.olap.decoration.rulesfactory.OLAPRuleTypeEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

public class XOLAPEmptyValueSetDecoration extends XOLAPEdgeDecoration 
{
	private static final long serialVersionUID = 6755321249372568371L;

	//
	// public interface
	// 
	
	public int getType() 
	{
		return XNodeTypeEnum.XOLAPEMPTYVALUESETDECORATION;
	}
	
	/**
	 * Create a result set that will decorate the rowset
	 * 
	 * @param context
	 * @param cubeResult
	 * @return the decorating result set
	 */
	protected DecorationResultSet executeImpl(
	        XDataContext context,
	        ICubeResultSet cubeResult)
	{
	    return new EmptyValueSetResult(context, cubeResult, this);
	}
	
	
	/**
	 * Capture the node and its empty row decoration rules
	 * 
	 * @param env
	 * @param inputNode
	 */
	public void capture(PlanningEnvironment env, Element inputNode)
	{	
		super.capture(env, inputNode);

		List<Element> childList = inputNode.elements();
		ListIterator<Element> listIterator = childList.listIterator();
		while (listIterator.hasNext())
		{
			final Element anElement = listIterator.next();
			String elementName = anElement.getName();
			
			if("OLAPEmptyRowDecorationRules".equals(elementName))
			{
			    // empty row rules
			    final OLAPEmptyRowDecorationRules aRule = (OLAPEmptyRowDecorationRules) 
			        env.getRuleFactory().createRule(OLAPRuleTypeEnum.OLAP_EMPTY_ROW);
			    aRule.capture(env, anElement, getEdgeOrdinal());
			    
			    addDecorationRules(aRule);
			}
		}
	}

	
	private final class EmptyValueSetResult extends DecorationResultSet
	{
	    private EmptyValueSetResult(
	            XDataContext context, 
	            ICubeResultSet result, 
	            XOLAPEdgeDecoration owner)
	    {
	        super(context, result, owner);
	    }
	    
	    /**
	     * Returns a decorating iterator for the decorated axis,
	     * otherwise the base result set's iterator
	     * 
	     * @return axis iterator
	     */
	    public XIterator getAxisIterator(int axisNumber)
	    {
	        if (axisNumber == XOLAPEmptyValueSetDecoration.this.getEdgeOrdinal())
	        {
	            return new EmptyValueSetAxisIterator(axisNumber, parentNode, this);
	        }
	        else
	        {
	        	return getBaseResultSet().getAxisIterator(axisNumber);
	        }    
	    }
	}
	
	private final class EmptyValueSetAxisIterator extends OLAPDecorationAxisIterator
	{
	    // buffer of tuples waiting to be returned
		private List<ITuple> tupleBuffer = new ArrayList<ITuple>();
		
        private EmptyValueSetAxisIterator(int axisOrdinal,
                XOLAPEdgeDecoration parent, DecorationResultSet resultSet)
        {
            super(axisOrdinal, parent , resultSet, XOLAPEmptyValueSetDecoration.this.getId());
        }
        
        int idRowsetTriggerLastCreation = -1;
		
		/**
         * Patch the tuples as they come back from children
         * 
         * @return patched tuple
         */
		public Object nextImpl()
		{
		    // Each call maps at most one output coordinate to the current source coordinate, so
		    // buffered rows share the source coordinate of the tuple that produced them.
		    openIteratorTrace(parentXNode, parentXNode.getEdgeOrdinal(), parentXNode.getEdgeName(), true);
		    openNextImplTrace(++callId);
		 
		    final int decorateTuplePosition = parentXNode.getTuplePosition();

	        // if there is a tuple remaining on the tuple buffer then return it
	        if (tupleBuffer.isEmpty() ==  false)
	        {
	            ITuple aTuple = tupleBuffer.remove(0);
	            coordinateMap.map(++newCoordinate, oldCoordinate);
	            
	            traceOutTuple(aTuple, oldCoordinate, newCoordinate);
	            closeNextImplTrace();
	            return aTuple;
	        }
	        
		    ITuple aTuple = (ITuple)sourceIterator.next();
            traceInTuple(aTuple, oldCoordinate);

            oldCoordinate ++;
             
		    
		    // A null tuple marks the end of the source; the incremented count is the number of
		    // tuples read, plus one for the null read.
		    if (aTuple == null) {
		        XOLAPEmptyValueSetDecoration.this.setSourceTupleCount(oldCoordinate);
		        traceOutTuple(null, oldCoordinate, newCoordinate);
		        closeNextImplTrace();
		        closeIteratorTrace();
                return null;
		    }
		    else{
	            //check to see if the member is correct
	            if (decorateTuplePosition >= aTuple.size()) {
	                throw new OLAPDecorationException(XQEMessageKeys.DEC_InvalidTupleArgument);
	            }
		    }
		    int dataItemIndex;
		    RSAPIEdgeRowset aRowset=null;
		    // patch with rowset object
		    
		    if (aTuple.getMember(parentXNode.getTuplePosition()).isContextMember()==true)
		    {
		        final ContextMember aMember =  (ContextMember)aTuple.getMember(parentXNode.getTuplePosition());
		        aRowset = (RSAPIEdgeRowset)aMember.getRowset(); 
		        // A context member with no rowset passes through with its coordinate mapped and
		        // no rules applied.
		        if (aRowset==null)
		        {
                    coordinateMap.map(++newCoordinate, oldCoordinate);
                    traceOutTuple(aTuple, oldCoordinate, newCoordinate);
                    closeNextImplTrace();
		            return aTuple;
		        }
		        if (aRowset.isHeaderRowset())
		        {
		            //check to see if this is the last position
		            //of the hierarchy in the header. If not, bail.
		            dataItemIndex = aMember.getDataItemIndex();
		            // In a header rowset only the last data item triggers empty rows; earlier
		            // items pass through unchanged. For example, with 3 data items only index 2
		            // goes on to the rules.
		            if(dataItemIndex != aRowset.getNumDataItems() - 1) {
	                    coordinateMap.map(++newCoordinate, oldCoordinate);
	                    traceOutTuple(aTuple, oldCoordinate, newCoordinate);
	                    closeNextImplTrace();
		                return aTuple;
		            }
		        }
		        if (aRowset.isFooterRowset())
		        {
		            //check to see if this is the first position
		            //of the hierarchy in the footer. If not, bail.
		            dataItemIndex = aMember.getDataItemIndex();
		            // In a footer rowset only the first data item, index 0, triggers empty rows.
		            if (dataItemIndex != 0) { 
	                    coordinateMap.map(++newCoordinate, oldCoordinate);
	                    traceOutTuple(aTuple, oldCoordinate, newCoordinate);
	                    closeNextImplTrace();
		                return aTuple;
		            }
		        }
		    }
	        
	        boolean getTupleFromBuffer = false;
	        final List<AbstractOLAPDecorationRules> rules =
	                XOLAPEmptyValueSetDecoration.this.getDecorationRules(aTuple, decorateTuplePosition);
	        
	        for (AbstractOLAPDecorationRules rule : rules) {
	            
	            // Have we already created member
	            if (aRowset != null && hasRowBeenCreatedAlready(
                        (OLAPEmptyRowDecorationRules) rule, aRowset)) {
	                continue;
	            }
	                        
                ITuple newTuple = createEmptyRow(aTuple, (OLAPEmptyRowDecorationRules) rule);
                if(aRowset != null) {
                    // Remembered so later tuples can tell, through hasRowBeenCreatedAlready, which
                    // rowset last caused a creation.
                    idRowsetTriggerLastCreation = aRowset.getRowsetId();
                }
                tupleBuffer.add(newTuple);
	                
                RSAPIEdgeRowset newRowset = 
                    (RSAPIEdgeRowset)((OLAPEmptyRowDecorationRules)rule).getEmptyRowset();
	            // When the current tuple is the footer of the empty rowset, it is queued after the
	            // empty row so the empty row is returned first and the footer follows on the next
	            // call.
	            if (aRowset != null && aRowset.isFooterRowset() &&
	                        newRowset.getFooterRowset() != null &&
	                        newRowset.getFooterRowset().equals(aRowset)) {
	                tupleBuffer.add(aTuple);
	                getTupleFromBuffer = true;
	            }
	        }

	        if(getTupleFromBuffer) {
	            // Returns the first buffered empty row now; the rest, including the queued source
	            // tuple, are drained by later calls.
	            aTuple = tupleBuffer.remove(0);
	        }
	       
            // Without a footer match the source tuple is returned now and any empty rows created
            // for it come out on the following calls.
            coordinateMap.map(++newCoordinate, oldCoordinate);
            
            traceOutTuple(aTuple, oldCoordinate, newCoordinate);
            closeNextImplTrace();
			return aTuple;
		}
		

		/**
		 * checks to see if a row has been generated based on the last encountered
		 * member in the standard data tree.
		 * @param rule
		 * @param aRowset
		 * @return true if the row has already been created
		 */
        private boolean hasRowBeenCreatedAlready(
                OLAPEmptyRowDecorationRules rule, RSAPIEdgeRowset aRowset) {
            //check to see if condition 1 matches a headerset/footerset in rule
            //and condition 2 does not match headerset/footerset in rule
            if(idRowsetTriggerLastCreation == -1)
                return false;
            // Only rules whose empty rowset has both a header and a footer can be suppressed; a
            // rule missing either is always applied.
            RSAPIEdgeRowset newRowset = 
                (RSAPIEdgeRowset)rule.getEmptyRowset();
            if(newRowset.getFooterRowset() == null) return false;
            if(null == newRowset.getHeaderRowset()) return false;
            if((newRowset.getFooterRowset().getRowsetId() == idRowsetTriggerLastCreation) ||
                    (newRowset.getHeaderRowset().getRowsetId() == idRowsetTriggerLastCreation)) {
                    // A repeat from the same rowset that triggered the last creation is not
                    // suppressed.
                    if(aRowset.getRowsetId() == idRowsetTriggerLastCreation) {
                        return false;
                    }
                    // else the last creation resulted in the creation of a header or a footer
                    // of the current rowset, so we should not create new rows.
                    return true;
            }
            return false;
        }

        /**
		 * Creates an empty row based on the rowset and the empty value rule
		 * @param currentTuple
		 * @param rule
         * @return new tuple object
		 */
        private ITuple createEmptyRow(ITuple currentTuple,
                                      OLAPEmptyRowDecorationRules rule)
        {
            // Works on a copy, so the source tuple, which may still be returned or buffered, keeps
            // its original member.
            ITuple aTuple = (ITuple)currentTuple.copy();
            final int tuplePosition = parentXNode.getTuplePosition();
            ContextMember aMember = null;
            RSAPIEdgeRowset emptyRowset = (RSAPIEdgeRowset)rule.getEmptyRowset();
            
            //patch the input tuple
            //If the member at tuplePosition is a ContextMember, and if emptyRowset's 
            //parent rowset is the member's rowset, then the caller wants us to drill into the rowset.
            final IMember tupleMember = aTuple.getMember(tuplePosition);
            if (tupleMember.isContextMember()) {
                final ContextMember ancestorMember = (ContextMember)tupleMember;
                aMember = ancestorMember;
                // Compared by reference: only when the empty rowset is a child of this member's
                // rowset is a new context member nested under it; otherwise the existing context
                // member is reused and patched in place.
                if(emptyRowset.getParentRowset() == 
                    (RSAPIEdgeRowset)(ancestorMember.getRowset())) {
                    aMember = new ContextMember();
                    aMember.setMember(ancestorMember.getMember());
                    aMember.setContextMember(ancestorMember);
                }
            }
            else {
                //if the DM is a standard member then create a contextMember around it 
                //so we can specify the rowset
                aMember = new ContextMember();
                aMember.setMember(tupleMember);
            }
            
            aMember.setRowset(emptyRowset);
            // Index -2 is set on every created member; it never equals the header test (count - 1
            // when the count is at least 2) or the footer test (0).
            aMember.setDataItemIndex(-2);
            aTuple.getMembers()[tuplePosition] = aMember;
            return aTuple;
        }

		
	}
	
	/**
	 * Gets the cache hints of a node
	 *  
	 * @return cache hints for the decorated axis
	 */
	protected CacheHints getCacheHints ()
	{
	    return CacheHints.cacheOneAxisNoCells(this.getEdgeOrdinal());
	}

    
    /**
     * Selects the rules whose empty rowset's parent matches the member's rowset. A header or
     * footer rowset is matched through its own parent, -1 if it has none. Every rule applies to a
     * member that is not a context member; a context member with no rowset gets none.
     */
    public List<AbstractOLAPDecorationRules> getDecorationRules(
            ITuple aTuple, int tuplePosition) {
        List<AbstractOLAPDecorationRules> decoRules = getDecorationRules();
        List<AbstractOLAPDecorationRules> rowsetDecoRules = new ArrayList<AbstractOLAPDecorationRules>();
        IMember aMember = aTuple.getMember(tuplePosition);
        if (aMember.isContextMember() == true)
        {
            ContextMember aContextMember = (ContextMember) aMember;
            if(aContextMember.getRowset() != null) {
                RSAPIEdgeRowset parentRowset = (RSAPIEdgeRowset)aContextMember.getRowset();
                int parentRowsetId = parentRowset.getRowsetId();
                if( parentRowset.isHeaderRowset() ||
                    parentRowset.isFooterRowset() ) {              
                    if( parentRowset.getParentRowset() == null ) parentRowsetId = -1;
                    else parentRowsetId = parentRowset.getParentRowset().getRowsetId();
                }
                RSAPIEdgeRowset emptyRowset;
                OLAPEmptyRowDecorationRules decoRule;
                Iterator<AbstractOLAPDecorationRules> decoIt = decoRules.iterator();
                while(decoIt.hasNext()) {
                    decoRule = (OLAPEmptyRowDecorationRules)decoIt.next();
                    emptyRowset = (RSAPIEdgeRowset)decoRule.getEmptyRowset();
                    // Assumes every rule's empty rowset has a parent rowset.
                    if(emptyRowset.getParentRowset().getRowsetId() == parentRowsetId) {
                        rowsetDecoRules.add(decoRule);
                    }
                }
            }
        }
        else {
            rowsetDecoRules.addAll(decoRules);
        }
        return rowsetDecoRules;
    }

}
