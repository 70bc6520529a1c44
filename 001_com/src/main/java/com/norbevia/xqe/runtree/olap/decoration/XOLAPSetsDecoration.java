/*
 * Decorates one OLAP edge of a query run tree so that its axis is produced by a rule-driven
 * context builder and not read straight from the cube result. capture fills the hierarchy, the
 * ragged, unbalanced and nonEmpty flags and a list of nestings from a plan element. executeImpl
 * then wraps the cube result in a SetsDecorationResultSet, which hands out an
 * OLAPSetsDecorationIterator for the decorated edge and passes every other axis through to the
 * base result. The iterator registers the top nesting's rules into a ContextBuilder and pushes
 * each source tuple into it, returning the tuples the builder yields and mapping each new
 * coordinate to its source coordinate. When the environment allows it, the iterator also writes an
 * XML trace file of its own.
 */
package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.runtree.olap.decoration.exceptions_and_warnings.OLAPDecorationException;
import com.norbevia.xqe.runtree.olap.querytemplates.AncestorQuery;
import com.norbevia.xqe.runtree.olap.querytemplates.MissingMemberValidateQuery;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Holds the captured plan state that the inner result set and iterator read through the enclosing
 * instance, above all nestingList, the hierarchy and the edge ordinal and tuple position.
 */
public class XOLAPSetsDecoration extends XOLAPEdgeDecoration
{
	private static final long serialVersionUID = 0L;
	/**
	 * Attribute names read from the plan element in capture, and reused as keys in dumpExtraInfo
	 * and getCheckSumPropertiesMap.
	 */
	private static final String ISRAGGED = "isRagged";
    private static final String ISUNBALANCED = "isUnbalanced";
    /**
     * These two flags can be set only through their setters; capture raises an internal error if
     * the plan element carries either one as true.
     */
    public static final String ANCESTORSQUERYREQUIRED = "ancestorsQueryRequired";
    public static final String MISSINGMEMBERVALIDATEQUERYREQUIRED = "missingMemberValidateQueryRequired";
    private static final String TRUE = "true";
    private static final String NONEMPTY = "nonEmpty";
    
	/**
	 * Fallback values, read only when hierarchy is null; see isRagged and isUnbalanced.
	 */
	private boolean isRagged = false;
	private boolean isUnbalanced = false;
	private boolean ancestorsQueryRequired = false;
	private boolean missingMemberValidateQueryRequired = false;
	protected IHierarchy hierarchy;
	/**
	 * Stays -1 until an iterator's constructor copies the nesting count from its ContextBuilder.
	 */
	private int numOfOLAPSetNestings = -1;
	protected boolean nonEmpty;
    /**
     * Filled by addNesting during capture; registerRules accepts at most one entry, and release
     * sets the field to null.
     */
    private List<Nesting> nestingList = new ArrayList<Nesting>();
    private Set<RSAPIEdgeRowset> rowSets;


    @Override
    public int getType() {
        return XNodeTypeEnum.XOLAPSETSDECORATION;
    }

    /**
     * Measures hierarchies are never reported as ragged. Without a hierarchy the
     * explicitly set value is used.
     * 
     * @return true if the hierarchy is ragged. i.e. has nulls at some levels.
     */
    public boolean isRagged() {
        if (hierarchy != null) {
            // A hierarchy in the measures dimension gives false even when the hierarchy itself
            // reports ragged, and the isRagged field is then ignored.
            return !hierarchy.getDimension().isMeasuresDimension() && hierarchy.isRagged();
        }
        else {
            return isRagged;
        }
    }

    public boolean isAncestorsQueryRequired() {
        return ancestorsQueryRequired;
    }

    public void setAncestorsQueryRequired(boolean isRequired) {
        this.ancestorsQueryRequired = isRequired;
    }

    public boolean isMissingMemberValidateQueryRequired() {
        return missingMemberValidateQueryRequired;
    }

    public void setMissingMemberValidateQueryRequired(boolean isRequired) {
        this.missingMemberValidateQueryRequired = isRequired;
    }

    /**
     * Measures hierarchies are never reported as unbalanced. Without a hierarchy the
     * explicitly set value is used.
     * 
     * @return true if the hierarchy is unbalanced.
     */
    public boolean isUnbalanced() {
        if (hierarchy != null) {
            // Same precedence as isRagged: with a hierarchy set, the isUnbalanced field has no
            // effect.
            return !hierarchy.getDimension().isMeasuresDimension() && hierarchy.isUnbalanced();
        }
        else {
            return isUnbalanced;
        }
    }

	/**
	 * @return Returns the numOfSetNestings.
	 */
	protected int getNumOfOLAPSetNestings() {
		return numOfOLAPSetNestings;
	}
	/**
	 * @param numOfSetNestings The numOfSetNestings to set.
	 */
	protected void setNumOfOLAPSetNestings(int numOfSetNestings) {
		this.numOfOLAPSetNestings = numOfSetNestings;
	}
	/**
	 * Set this when the hierarchy is not present.
	 * @param ragged
	 */
	public void setRagged ( boolean ragged ) {
		this.isRagged = ragged; 
	}
	
	/**
	 * Set this when the hierarchy is not present.
	 * @param unbalanced
	 */
	public void setUnbalanced ( boolean unbalanced ) {
		this.isUnbalanced = unbalanced; 
	}
	
    public Set<RSAPIEdgeRowset> getRowSets()
    {
        return rowSets;
    }

    public void setRowSets(Set<RSAPIEdgeRowset> aRowSets)
    {
        this.rowSets = aRowSets;
    }

	@Override
	protected DecorationResultSet executeImpl(XDataContext context, ICubeResultSet cubeResult) {
		// A new result set per execution, so the cached tabular measure count and the ancestor map
		// belong to that one execution.
		return new SetsDecorationResultSet ( context, cubeResult, this );
	}
	
	/**
	 * Wraps the cube result. Only the decorated edge gets the custom iterator, and the counts of
	 * tabular measures and summary data items are raised by the items the nestings contribute.
	 */
	final class SetsDecorationResultSet extends DecorationResultSet
	{
	    private Map<String,IMember> ancestorMembersMap;
        /**
         * -1 means not yet computed; getNumTabularMeasures computes the value once and then
         * returns the cached value.
         */
        private int numberOfTabularMeasures = -1;
        
		private SetsDecorationResultSet(
			XDataContext   context,
			ICubeResultSet result,
			XOLAPEdgeDecoration owner
			) {
			super ( context, result, owner );
		}
	
		@Override
		public XIterator getAxisIterator(int axisNumber) {
			// The match is on the decoration's edge ordinal, so each call for that axis builds a
			// new iterator with its own ContextBuilder.
			if ( axisNumber == XOLAPSetsDecoration.this.getEdgeOrdinal() ) {
				return new OLAPSetsDecorationIterator ( axisNumber, parentNode, this);
			}
			else {
				return getBaseResultSet().getAxisIterator(axisNumber);
			}
		}
        @Override
        public int getNumTabularMeasures()
        {
            // The first call adds the distinct nested-set data items to the base count. For
            // example, a base of 3 with nestings that report {a, b} and {b} gives 3 + 2 = 5.
            if ( numberOfTabularMeasures == -1 ) {
                 numberOfTabularMeasures = super.getNumTabularMeasures();
                 Set<RSAPIDataItem> dataItems = new HashSet<RSAPIDataItem>();
                // need to add nested set DataItems to the measure DataItems.
                    for ( Nesting aNesting : nestingList ) {                        
                        aNesting.getTabularMeasures(dataItems);                        
                    }
                 numberOfTabularMeasures += dataItems.size();
            }
            return numberOfTabularMeasures;
        }
        
        
        @Override
        public int getNumDataItemForSummary(int rowsetId)
        {     
            // Not cached, unlike getNumTabularMeasures, so it is recomputed on every call for the
            // given rowset id.
            int numDataItems = mOlapResultSet.getNumDataItemForSummary(rowsetId);
            
            // get the set indexes for the rowset
            List<Integer> dataItemIdexes = new ArrayList<Integer>();
            for (Nesting aNesting : nestingList)
            {
                aNesting.getDataItemIdexesForSummary(rowsetId, dataItemIdexes);
            }
            numDataItems += dataItemIdexes.size();

            return numDataItems;
        }
		/**
		 * @return Returns the ancestorMembersMap.
		 */
		protected Map<String,IMember> getAncestorMembersMap() {
			return this.ancestorMembersMap;
		}
		/**
		 * @param ancestorMap The ancestorMembersMap to set.
		 */
		protected void setAncestorMembersMap(Map<String,IMember> ancestorMap) {
			this.ancestorMembersMap = ancestorMap;
		}
		protected XIterator getSourceIterator()
		{
			// The undecorated iterator of the base result on the decorated edge, which is what the
			// decoration iterator reads from.
			return getBaseResultSet().getAxisIterator(XOLAPSetsDecoration.this.getEdgeOrdinal());
		}
		protected int getHierarchyPosition()
		{
			// Position of the decorated hierarchy's member inside each tuple of the axis.
			return XOLAPSetsDecoration.this.getTuplePosition();
		}
	    @Override
	    public void release()
	    {
	        // The map is set only by setAncestorMembersMap and may still be null here.
	        if ( this.ancestorMembersMap != null ) {
	            this.ancestorMembersMap.clear();
	        }
	        super.release();
	    }
	}
	
	@Override
    public void capture ( 
			PlanningEnvironment env, 
			Element inputNode
			) {
		super.capture(env, inputNode);
		// The iterator is taken before the attributes are read, but it is used only by the child
		// loop at the end.
		List<Element> childList = inputNode.elements();
		ListIterator<Element> listIterator = childList.listIterator();
		// The hierarchy is captured first, so isRagged and isUnbalanced report its values from
		// here on whatever the attributes below say.
		hierarchy = OLAPSetDecorationRules.captureHierarchy(env, inputNode);
    	Attribute attribute = inputNode.attribute(ISRAGGED);
    	if (attribute != null){
    		String name = attribute.getStringValue();
    		// An empty attribute leaves the flag unchanged. Any other value sets the flag to
    		// whether it equals "true" exactly, so "TRUE" gives false because equals is case
    		// sensitive.
    		if (name.length() > 0) {
    			setRagged(name.equals(TRUE));
    		}
    	}
        attribute = inputNode.attribute(ISUNBALANCED);
        if (attribute != null) {
            String name = attribute.getStringValue();
            if (name.length() > 0) {
                setUnbalanced(name.equals(TRUE));
            }
        }
        // Reading ANCESTORSQUERYREQUIRED and MISSINGMEMBERVALIDATEQUERYREQUIRED should only be true on Runtime request.
        // Throw internal error if value in the document is true.        
        attribute = inputNode.attribute(ANCESTORSQUERYREQUIRED);
        if (attribute != null) {
            String name = attribute.getStringValue();
            // A value of "false" passes silently and leaves the flag as it was. Only an exact
            // "true" is rejected, because these flags may be set only at runtime.
            if (name.length() > 0 && name.equals(TRUE)) {
                throwInternalError("inputNode.attribute(ANCESTORSQUERYREQUIRED)");
            }
        }

        attribute = inputNode.attribute(MISSINGMEMBERVALIDATEQUERYREQUIRED);
        if (attribute != null) {
            String name = attribute.getStringValue();
            if (name.length() > 0 && name.equals(TRUE)) {
                throwInternalError("inputNode.attribute(MISSINGMEMBERVALIDATEQUERYREQUIRED)");
            }
        }

        attribute = inputNode.attribute(NONEMPTY);
        if (attribute != null) {
            String name = attribute.getStringValue();
            if (name.length() > 0) {
                // Same rule as the ragged flag: an empty value is ignored and anything but "true"
                // sets nonEmpty to false.
                setNonEmpty(name.equals(TRUE));
            }
        }
        while ( listIterator.hasNext() ) {
        	Element anElement = listIterator.next();
        	String elementName = anElement.getName();
        	if ("nesting".equals(elementName)) {
        		// Only children named "nesting" are used; other elements are skipped. The nesting
        		// is appended to nestingList before it captures its own element with this edge
        		// ordinal.
        		Nesting aNesting = addNesting();
        		aNesting.capture(env, anElement, getEdgeOrdinal());
        		// Each rule of the new nesting gets this decoration as its owner once the nesting
        		// has been captured.
        		for (AbstractOLAPDecorationRules rule : aNesting.getRules()) {
        			rule.setOwner(this);
        		}
        	}
        }
	}

	/**
	 * Writes the state of this decoration to the trace.
	 * @param trace
	 */
	
	@Override
	public void dumpExtraInfo(XQETrace trace)
	{
		super.dumpExtraInfo(trace);
		// The hierarchy is written only when one is set.
		if ( hierarchy != null ) {
			trace.attribute("hierarchy",hierarchy.getV5UniqueName());
		}
		// The getters are traced and not the fields, so with a hierarchy present these show the
		// hierarchy's ragged and unbalanced values.
		trace.attribute(ISRAGGED,isRagged());
		trace.attribute(ISUNBALANCED, isUnbalanced());
		trace.attribute(NONEMPTY, isNonEmpty());
		// The two runtime-only flags appear in the trace only when true, unlike the three
		// attributes above, which are always written.
		if ( isAncestorsQueryRequired() ) {
			trace.attribute(ANCESTORSQUERYREQUIRED,isAncestorsQueryRequired());
		}
		if ( isMissingMemberValidateQueryRequired() ) {
			trace.attribute(MISSINGMEMBERVALIDATEQUERYREQUIRED,isMissingMemberValidateQueryRequired());
		}
		
		int nestingSize = nestingList.size();
		// Each nesting dumps itself in list order, after the decoration's own attributes.
		for(int i=0;i<nestingSize;i++)
		{
			Nesting aNesting = nestingList.get(i);
			aNesting.dump(trace);
		}
	}	

	/**
	 * @return nestingList
	 */
	public List<Nesting> getNestingList() {
		return this.nestingList;
	}
	
	/**
	 * @return added nesting
	 */
	public Nesting addNesting() {
		// Each call appends a fresh nesting. The caller fills it through the returned reference,
		// as capture does.
		Nesting aNesting = new Nesting ( this, null );
		this.nestingList.add(aNesting);
		return aNesting;
	}
	@Override
    public void release() {
		// After release, nestingList is null, so getNestingList returns null. The finally block
		// makes super.release run even if clearing throws.
		try {
			if ( nestingList != null ) {
				nestingList.clear();
				nestingList = null;
			}
		}
		finally {
			super.release();
		}
	}
	/**
	 * Produces the decorated axis. It pulls tuples from the base axis, pushes them into a
	 * ContextBuilder, returns the tuples the builder yields, and records each new coordinate
	 * against its source coordinate in coordinateMap.
	 */
	public final class OLAPSetsDecorationIterator extends OLAPDecorationAxisIterator {
		static final long serialVersionUID = 0L;

        public static final String ITERATOR_TRACE_ATTRIBUTE_ENABLED = "OLAPSetsDecorationIterator[@traceEnabled]";
	    /**
	     * The builder holds the registered rules and the ancestor and missing-member queries. It
	     * decides on each push whether a tuple is emitted, held back or ends the axis.
	     */
	    private SetsDecorationResultSet result;	    ContextBuilder contextBuilder;
	    private boolean traceEnabled = false;
	    private boolean traceOpen = false;
	    private XQETrace iteratorTrace = null;
	    private static final String NEXT_IMPL = "nextImpl";
	    private static final String TUPLE_IN = "tupleIn";
	    private static final String CONTEXTBUILDER_STATE = "contextBuilderState";
	    private static final String TUPLE_OUT = "tupleOut";
	    private static final String OLD_COORD = "oldCoordinate";
	    private static final String NEW_COORD = "newCoordinate";
	    private static final String APPLIED_RULES = "appliedRules";
	    /**
	     * nextImpl passes callId++ to openNextImplTrace, so the first call's trace element uses -1
	     * and the second uses 0.
	     */
	    private long callId = -1;
	    /**
	     * The source coordinate of the last non-null tuple read. At the end of the axis it is the
	     * basis of the decoration's source tuple count.
	     */
	    private long sourceTupleCount = 0;
	    /**
	     * A tuple the builder asked to see again (WAIT). nextFromSourceIterator returns it in
	     * place of reading the source.
	     */
	    private ITuple pendingTuple = null;
	    
		private OLAPSetsDecorationIterator(
			int ordinal,
			XOLAPEdgeDecoration parent, 
			DecorationResultSet resultSet
			) {
			
			super ( ordinal, parent, resultSet, XOLAPSetsDecoration.this.getId());
			result = (SetsDecorationResultSet) resultSet;
			// Both MDX node kinds are searched among the parent's descendants. Finding none at all
			// is an internal error.
			int types[] = { XNodeTypeEnum.XMDX, XNodeTypeEnum.XMDXLOCAL };
			IXQEQueryNode[] xMdxNodes = parent.getDescendantsOfTypes (types, true);
			XMdx aAncestorXMdx = null;
			XMdx aMissingMemberXMdx = null;
			if ( xMdxNodes.length == 0 ) {
				parent.throwInternalError( "xMdxNodes.length == 0");
			}
			// When several nodes match, the last one found is kept for each query kind. An
			// ancestor query counts only as a direct child of the decoration, while a
			// missing-member query counts at any depth.
			for ( IXQEQueryNode xMdxNode : xMdxNodes ) {
				XMdx tmpXMdx = (XMdx)xMdxNode;
				// only an ancestor query that is a direct child of the decoration is used
				if ( tmpXMdx.getMDXQuery() instanceof AncestorQuery ) {
					if (xMdxNode.getParent() == parent) {
						aAncestorXMdx = tmpXMdx;
					}
				}
				if ( tmpXMdx.getMDXQuery() instanceof MissingMemberValidateQuery ) {
    	            aMissingMemberXMdx = tmpXMdx;
                }
			}
			// A TreeMap keeps the registered nesting rules ordered by their integer key.
			// registerRules fills it from the top-level nesting.
			Map<Integer,NestingRules> setRules = new TreeMap<Integer, NestingRules> ();
			XOLAPSetsDecoration.this.registerRules ( setRules );
			// The builder's nesting count is written back to the decoration, so
			// getNumOfOLAPSetNestings reflects the last iterator built.
			contextBuilder = new ContextBuilder ( setRules, getEdgeNumber(), this, result, aAncestorXMdx, aMissingMemberXMdx, parentResultSet.getDataContext());
			((XOLAPSetsDecoration)parentXNode).setNumOfOLAPSetNestings ( contextBuilder.getNumOfOLAPSetNestings());
		}

		/**
		 * Returns the next decorated tuple, or null once the axis ends. A result is final when the
		 * builder says STOP or hands back a tuple; otherwise nextTuple is called again until one
		 * of these holds.
		 */
		@Override
		public Object nextImpl() {
		    
            openIteratorTrace(); // This method will only do something if the traces have been enabled

            openNextImplTrace(callId++);
            
		    ContextBuilder.PushResult nextLeafResult = nextTuple();
		    // nextAction 4: end of the axis
		    if (nextLeafResult.nextAction == ContextBuilder.PushResult.STOP
	            || nextLeafResult.tuple != null) {
		        long tupleCount = sourceTupleCount;
		        if (nextLeafResult.tuple != null) {
		            // newCoordinate is incremented first and then mapped. For example, if it was 4
		            // and the tuple came from source coordinate 9, new coordinate 5 maps to 9.
		            coordinateMap.map(++newCoordinate, nextLeafResult.sourceCoordinate);
		        }
		        else {
		            // At STOP with no tuple, the decoration's source tuple count becomes the last
		            // recorded source coordinate plus one. For example, a last non-null tuple at 6
		            // gives 7.
		            tupleCount++;
		            XOLAPSetsDecoration.this.setSourceTupleCount(tupleCount);
		        }
                traceTupleOut(nextLeafResult.tuple, nextLeafResult.sourceCoordinate);
                closeNextImplTrace();

                // Only STOP closes the root trace element. A returned tuple leaves the trace open
                // for the next call.
                if (nextLeafResult.nextAction == ContextBuilder.PushResult.STOP) {
                    traceSourceTupleCount(tupleCount);
                    closeIteratorTrace();
                }
                return nextLeafResult.tuple;
		    }
		    else  {
		        boolean stop = false;
		        // Repeats pushes the builder did not resolve, which includes replaying a pending
		        // tuple after WAIT, until a tuple appears or the axis ends.
		        while (stop == false) {
                    nextLeafResult = nextTuple();
                    stop = nextLeafResult.nextAction == ContextBuilder.PushResult.STOP
                          || nextLeafResult.tuple != null;
                }
                if (nextLeafResult.tuple != null) {
                    coordinateMap.map(++newCoordinate, nextLeafResult.sourceCoordinate);
                }
                else {
                    // Same end-of-axis count as the first branch: the last recorded source
                    // coordinate plus one.
                    XOLAPSetsDecoration.this.setSourceTupleCount(sourceTupleCount + 1);
                }
                traceTupleOut(nextLeafResult.tuple, nextLeafResult.sourceCoordinate);
                closeNextImplTrace();

                if (nextLeafResult.nextAction == ContextBuilder.PushResult.STOP) {
                    traceSourceTupleCount(sourceTupleCount);
                    closeIteratorTrace();
                }
                return nextLeafResult.tuple;

            }
		}
		
		/** 
		 * 
		 * This method will be called by nextImpl() to get the next available tuple - either directly 
		 * (typical case) from the source or constructed by the context builder.
		 * 
		 * @return the result of pushing the next tuple into the context builder
		 */
		protected ContextBuilder.PushResult nextTuple() {
			ITuple currTuple = nextFromSourceIterator(); // will update oldCoordinate
			traceTupleIn(currTuple);
			
			ContextBuilder.PushResult leafResult = null;
            // The source is exhausted and the builder is empty or has no leaf. A final null push
            // lets the builder emit a last tuple; if it emits none, STOP is returned with the
            // current old coordinate.
            if (currTuple == null && (contextBuilder.isEmpty() || !contextBuilder.hasLeaf())) {
                leafResult = buildContextMember(currTuple);
                if (leafResult.tuple != null) {
                    return leafResult;
                }
                else {
                    // PushResult is an inner class of ContextBuilder, so it is created through the
                    // builder instance.
                    return contextBuilder.new PushResult(ContextBuilder.PushResult.STOP, currTuple, oldCoordinate);
                }
            }
            else  {
                if (currTuple != null) {
                    // Only real tuples update the count, so the end-of-axis null does not change
                    // the last recorded coordinate.
                    sourceTupleCount = oldCoordinate;   // will remember the most recent value on this axis
                }
                leafResult  = buildContextMember (currTuple);
                // nextAction 5: the same tuple has to be pushed again
                if (leafResult.nextAction == ContextBuilder.PushResult.WAIT) {
                    // Keeping the tuple makes the next nextFromSourceIterator call return it
                    // without reading the source or advancing oldCoordinate.
                    pendingTuple = currTuple;
                }
                else {
                    pendingTuple = null;
                }
            }
			return leafResult;
		}
		
		/**
		 * Reads from the source only when no tuple is pending. With the trace open, a read failure
		 * first closes the open trace elements and records the count, then rethrows the failure
		 * wrapped in an XQERuntimeException.
		 */
		private ITuple nextFromSourceIterator() {
            
            ITuple currTuple;
		    if (pendingTuple == null) {
                if (traceOpen) {
                    try {
                        currTuple = (ITuple) sourceIterator.next();
                    }
                    catch (Throwable t) {
                        closeNextImplTrace();
                        traceSourceTupleCount(sourceTupleCount);
                        closeIteratorTrace();
                        throw new XQERuntimeException(t);
                    }
                }
                else {
                    currTuple = (ITuple) sourceIterator.next();
                }
		        // Incremented on every source read, including the final read that returns null. A
		        // replayed pending tuple keeps its original coordinate.
		        oldCoordinate++;
		    }
		    else {
		        currTuple = pendingTuple;
		    }
		    
		    return currTuple;
		}
		
		/**
		 * Pushes one tuple, or null at the end of the source, into the builder together with its
		 * source coordinate. The builder's state is traced after the push when the trace is open.
		 */
		private ContextBuilder.PushResult buildContextMember(ITuple aTuple) {
		    ContextBuilder.PushResult leafResult = null;
		    
            if (traceOpen) {
                try {
                    leafResult  = contextBuilder.pushMember (aTuple, oldCoordinate);
                    traceContextBuilderState();
                }
                catch (Throwable t) {
                    closeNextImplTrace();
                    traceSourceTupleCount(sourceTupleCount);
                    closeIteratorTrace();
                    // Clearing traceEnabled lets a later openIteratorTrace call check the trace
                    // settings again.
                    traceEnabled = false;                    
                    throw new XQERuntimeException(t);
                }
            }
            else {
                leafResult  = contextBuilder.pushMember(aTuple, oldCoordinate);
            }
            
            // DMR doesn't support fixing the matching OLAP member rules
            // so if the query is DMR, we can't do the following
            if (leafResult != null && leafResult.nextAction == ContextBuilder.PushResult.RULE_MATCH_FAILURE) {
                if (!contextBuilder.areMemberRulesValidated()) {
                    if (!DMRUtilities.isQueryDMR(parentXNode) &&
                        parentXNode.getPlanningEnvironment().getUseLocalQueryProcessing() == Boolean.FALSE.booleanValue()) {
                        contextBuilder.throwAttemptToFixOLAPMemberRules(
                                            aTuple.getMember(XOLAPSetsDecoration.this.getTuplePosition()),
                                            context.getEnvironment().getRequestEnvironment());
                    }
                }
                else {
                    contextBuilder.throwRuleMatchFailure();
                }
            }
            
		    return leafResult;
		}
		
        /**
         * Called at the start of every nextImpl, but does its work only while traceEnabled is
         * false. Iterator tracing is skipped if either checked bit is set in the main trace level,
         * and otherwise the environment decides whether this iterator class may log.
         */
        private void openIteratorTrace() {
            if (traceEnabled) {
                return;         // trace's already been started, if it's going to be.
            }
            
            XQETrace trace = context.getEnvironment().getTrace();
            if ((trace != null && (trace.getTraceLevel() & 0x80) != 0)
            	|| (trace != null && (trace.getTraceLevel() & 0x800) != 0)){
               return;         // don't allow iterator tracing; trace's going somewhere else
            }
            
            traceEnabled = context.getEnvironment().getXIteratorLogging(this.getClass().getSimpleName());
            if (!traceEnabled) {
                return;         // iterator level tracing disallowed by config.  Won't ask again.
            }
            
            // traceOpen is set before the file is opened. If the file cannot be created, the error
            // is logged and the trace carries on without this stream.
            traceOpen = true;

            XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            String iteratorName = this.getClass().getSimpleName();		
            iteratorTrace = new XQETrace();
            
            OutputStream outputStream = null;
            
            final String xqeLogsFolder = configuration.getXqeLogsDirectory();

        	File logFile = null;	
            
        	StringBuffer strBuf = new StringBuffer();
        	// The name is the logs directory, a separator, this class's simple name, the
        	// decoration id and ".xml". For example, id 12 gives OLAPSetsDecorationIterator12.xml
        	// in that directory; FileOutputStream truncates an existing file.
        	strBuf.append(xqeLogsFolder).append(File.separator).append(iteratorName);
        	strBuf.append(XOLAPSetsDecoration.this.getId());
        	strBuf.append(".xml");
        	final String fileName = strBuf.toString();
            
            logFile = new File(fileName);
            
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(logFile));
            }
            catch (FileNotFoundException e) {
            	mErrorLogger.log(e);
            }
            
            Writer logWriter = null;
            
            if (outputStream != null) {
            	try {
            		// The file is written as UTF-8 through a buffered writer attached to the
            		// iterator's own trace.
            		logWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            		iteratorTrace.addStream(logWriter);
            	}
            	catch (UnsupportedEncodingException uee) {
            		throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, uee);
            	}
			}
            
            // open the root iterator element
            StringBuffer tagName = new StringBuffer(iteratorName);
            tagName.append(XOLAPSetsDecoration.this.getId());
            
            // The root element opened here is ended only by closeIteratorTrace, which nextImpl
            // calls at STOP.
            iteratorTrace.beginElement(tagName.toString(), -1);

            XOLAPSetsDecoration xolapSetsDecoration = (XOLAPSetsDecoration)parentXNode;
            
            // write out a node for the hierarchy from which this set originated.
            if (xolapSetsDecoration.getHierarchy() != null) {
                iteratorTrace.beginElement("hierarchy", -1);
                iteratorTrace.attribute("name", xolapSetsDecoration.getHierarchy().getName());
                iteratorTrace.endElement();
            }

            
        }
        
        /**
         * Ends the root element and flushes. The result is always false afterwards, since both the
         * success and the failure paths clear traceOpen.
         */
        protected boolean closeIteratorTrace() {
            if (traceOpen) {
                try {
                    iteratorTrace.endElement();
                    iteratorTrace.flush();
                    traceOpen = false;
                }
                catch (Throwable t) {
                	mErrorLogger.log(t);
                    traceOpen = false;
                }
            }
            return traceOpen;
        }
        
        /**
         * The tag is "nextImpl" followed by the decoration id and the call id, so id 12 and call 3
         * give "nextImpl123". Like every trace helper here, a failure is logged and turns
         * traceOpen off, which makes the later helpers do nothing.
         */
        private void openNextImplTrace(long aCallId) {
            if (traceOpen) {
                try {
                    StringBuffer tagName = new StringBuffer(NEXT_IMPL);
                    tagName.append(XOLAPSetsDecoration.this.getId()).append(aCallId);
                	iteratorTrace.beginElement(tagName.toString(), -1);
                    iteratorTrace.flush();
                }
                catch (Throwable t) {
                	mErrorLogger.log(t);
                    traceOpen = false;
                }
            }
        }

        /**
         * Ends the per-call element and flushes. Returns whether the trace is still open after
         * that.
         */
        protected boolean closeNextImplTrace() {
            if (traceOpen) {
                try {
                    iteratorTrace.endElement();
                    iteratorTrace.flush();
                }
                catch (Throwable t) {
                	mErrorLogger.log(t);
                    traceOpen = false;
                }
            }
            return traceOpen;
        }
        
        /**
         * Records each tuple read together with the old coordinate at that moment; for the
         * end-of-source null only the coordinate is written.
         */
        private void traceTupleIn(ITuple inTuple) {
            if (traceOpen) {
                try {
                    iteratorTrace.beginElement(TUPLE_IN, -1);
                    iteratorTrace.attribute(OLD_COORD, oldCoordinate);
                    if (inTuple != null) {
                        inTuple.toXML(iteratorTrace);
                    }
                    iteratorTrace.endElement();
                    iteratorTrace.flush();
                }
                catch (Throwable t) {
                	mErrorLogger.log(t);
                    traceOpen = false;
                }
            }
        }
        
        /**
         * Writes the builder's toString output as character data, once after each push made while
         * the trace is open.
         */
        private void traceContextBuilderState() {
            if (traceOpen) {
                try {
                    iteratorTrace.beginElement(CONTEXTBUILDER_STATE, -1);
                    iteratorTrace.data(contextBuilder.toString());
                    iteratorTrace.endElement();
                    iteratorTrace.flush();
                }
                catch (Throwable t) {
                	mErrorLogger.log(t);
                    traceOpen = false;
                }
            }
        }
        
        /**
         * For an emitted tuple, the rule ids of its context members are listed. For example,
         * context members with rule ids 3 and 7 as the only two members give "(3, 7)"; the tuple's
         * XML follows.
         */
        private void traceTupleOut(ITuple outTuple, long outTupleOldCoord) {
            if (traceOpen) {
                try {
                    iteratorTrace.beginElement(TUPLE_OUT, -1);
                    iteratorTrace.attribute(OLD_COORD, outTupleOldCoord);
                    iteratorTrace.attribute(NEW_COORD, newCoordinate);
                    if (outTuple != null) {
                        StringBuffer sRuleIds = new StringBuffer ( "(");
                        IMember[] members = outTuple.getMembers();
                        for ( int i = 0; i < members.length; i++ ) {
                            if ( members[i].isContextMember() ) {
                                sRuleIds.append(Integer.valueOf(((ContextMember)members[i]).getRuleId())).toString();
                                if ( i != members.length - 1 ) {
                                    sRuleIds.append(", ");
                                }
                            }
                        }
                        sRuleIds.append(")");
                        iteratorTrace.attribute(APPLIED_RULES, sRuleIds);
                        outTuple.toXML(iteratorTrace);
                    }
                    iteratorTrace.endElement();
                    iteratorTrace.flush();
                }
                catch (Throwable t) {
                	mErrorLogger.log(t);
                    traceOpen = false;
                }
            }
        }
        
        /**
         * Written once at the end of the axis, or when a failure closes the trace.
         */
        private void traceSourceTupleCount(long aSourceTupleCount) {
            if (traceOpen) {
                try {
                    iteratorTrace.beginElement("sourceTupleCount", -1);
                    iteratorTrace.attribute("value",aSourceTupleCount);
                    iteratorTrace.endElement();
                    iteratorTrace.flush();
                }
                catch (Throwable t) {
                	mErrorLogger.log(t);
                    traceOpen = false;
                }
            }
        }

	    /**
	     * Resets the builder and the replay state so the axis can be read again. callId is not
	     * reset here.
	     */
	    @Override
	    public void release()
	    {
	        super.release();
	        contextBuilder.reset();
	        sourceTupleCount = 0;
	        pendingTuple = null;
	    }
		
		/**
		 * @return Returns the result.
		 */
		public SetsDecorationResultSet getResultSet() {
			return result;
		}

	}
	/**
	 * Registers the rules of the top level nesting in the rule register.
	 * @return Returns true
	 */
	public boolean registerRules ( Map<Integer,NestingRules> ruleRegister ) {
	    
		// With no nestings nothing is registered. Exactly one nesting registers its rules starting
		// at level 0, and more than one raises an internal decoration exception.
		if ( nestingList.size() == 1 ) {
			// The top level in the nesting list represents the axis.
			Nesting currNesting = nestingList.get(0);
			currNesting.registerRules ( 0, ruleRegister );
		}
		else if ( nestingList.size() > 1 ) {
			throw new OLAPDecorationException( XQEMessageKeys.DEC_InternalError_INTERNAL, "nestingList.size() > 1");
		}
		return true;
	}

	/*
	 * The hierarchy normalization rule for a memberUniqueName
	 */
	protected AbstractOLAPDecorationRules getHierarchynormalizationRuleByName ( String mUniqueName ) {
		// Checks only the direct nestables of each nesting and does not descend into nested
		// nestings. Returns the first hierarchy normalization rule whose member unique name equals
		// the argument, skips rules with a null name, and returns null when nothing matches.
		List<Nesting> nestings = getNestingList();
		for ( Nesting aNesting: nestings ) {
			List<INestable> rules = aNesting.getNestables();
			for ( INestable currNestable : rules ) {
				if (! currNestable.isNesting ()) {
					AbstractOLAPDecorationRules rule = (AbstractOLAPDecorationRules) currNestable;
					if ( rule.isHierarchyNormalizationRules() ) {
						if ( ((OLAPHierarchyNormalizationRules)rule).getMemberUniqueName() != null ) {
							if ( ((OLAPHierarchyNormalizationRules)rule).getMemberUniqueName().equals(mUniqueName )) {
								return rule;
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/*
	 * The context provider rules of the top level nesting
	 */
	public List<AbstractOLAPDecorationRules> getContextProviderRules() {
		// Returns an empty list, never null, when there are no nestings.
		List<AbstractOLAPDecorationRules> contextProviderRules = new ArrayList<AbstractOLAPDecorationRules>();
		List<Nesting> nestings = getNestingList();
		if ( nestings.isEmpty() ) {
			return contextProviderRules;
		}
		//only the top level nesting is needed
		List<AbstractOLAPDecorationRules> ruleList = nestings.get(0).getRules();
		// List order follows the top nesting's rule order, with only the context provider rules
		// kept.
		for ( AbstractOLAPDecorationRules rule : ruleList  ) {
			if ( rule.isContextProviderRule() ) {
				contextProviderRules.add(rule);
			}
		}
		return contextProviderRules;
	}
	

    public IHierarchy getHierarchy() {
        return hierarchy;
    }

    public void setHierarchy(IHierarchy aHierarchy) {
        hierarchy = aHierarchy;
    }

    /*
     * Flag to determine whether nesting and rules have been associated.
     */
    boolean areRulesAssociated = false;
    
    
    public boolean areRulesAssociated() {
        return areRulesAssociated;
    }

    public void setAreRulesAssociated(boolean flag) {
        areRulesAssociated = flag;
    }

    @Override
    public SortedMap<String, String> getCheckSumPropertiesMap() {
        // Only true flags are added, so with every flag false the map equals the superclass map.
        // Ragged and unbalanced go through the getters and so use the hierarchy's values when one
        // is set.
        SortedMap<String, String> propertiesMap = super.getCheckSumPropertiesMap();
        if (isRagged()) {
            propertiesMap.put(ISRAGGED, Boolean.toString(isRagged()));
        }
        if (isUnbalanced()) {
            propertiesMap.put(ISUNBALANCED, Boolean.toString(isUnbalanced()));
        }
        if (isAncestorsQueryRequired()) {
            propertiesMap.put(ANCESTORSQUERYREQUIRED, Boolean.toString(isAncestorsQueryRequired()));
        }
        if (isMissingMemberValidateQueryRequired()) {
            propertiesMap.put(MISSINGMEMBERVALIDATEQUERYREQUIRED, Boolean.toString(isMissingMemberValidateQueryRequired()));
        }
        return propertiesMap;
    }
    
   
    @Override
    protected CacheHints getCacheHints()
    {
        return CacheHints.cacheOneAxisNoCells(getEdgeOrdinal());
    }

    public ICube getCube() {
        // Null when no hierarchy is set. getDataSource and getInterface pass that null on instead
        // of failing.
        if (getHierarchy() == null)
            return null;
        return getHierarchy().getDimension().getCube();
    }
    
    public IModelDataSource getDataSource(){
        ICube cube = getCube();
        if (cube == null)
        	return null;
    	return cube.getModelDataSource();
    }
    
    public String getInterface(){
    	// getDataSource is evaluated twice, and each evaluation walks hierarchy, dimension and
    	// cube again.
    	if(getDataSource() == null)
    		return null;
        return getDataSource().getInterface();
    }

    public boolean isNonEmpty() {
        return nonEmpty;
    }

    public void setNonEmpty(boolean aNonEmpty) {
        this.nonEmpty = aNonEmpty;
    }
    /**
     * inititialize allows a setsDecoration to be built from an edge decoration.
     * @param edgeDeco
     */
    public void inititialize(OLAPEdgeDecoration edgeDeco) {
        // Copies the edge ordinal, tuple position, hierarchy and nonEmpty from the edge
        // decoration. The ragged, unbalanced and query flags and the nesting list are left as they
        // are.
        this.setEdgeOrdinal(edgeDeco.getEdgeOrdinalProperty());
        this.setTuplePosition(edgeDeco.getTupleOrdinalProperty()); 
        IHierarchy aHierarchy = edgeDeco.getHierarchy();
        this.setHierarchy(aHierarchy);
        this.setNonEmpty(edgeDeco.getNonEmptyProperty());
    }
}
