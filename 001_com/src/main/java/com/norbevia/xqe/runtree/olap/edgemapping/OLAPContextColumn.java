package com.norbevia.xqe.runtree.olap.edgemapping;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import org.dom4j.Element;

public class OLAPContextColumn extends AbstractOLAPColumn {

	public static final int PRE_LOCKED =
		0; 
	public static final int LOCKED  = 
		1;	
	
	private ITuple
		stCurrentTuple = null;
	/**
	 * -1 means the lock state has not been set; PRE_LOCKED and LOCKED are the set values.
	 */
	int stLocked = 
		-1;	

	AbstractOLAPColumn	
		owner = null;
	
	public int isLocked() {
		return stLocked;
	}

	public void setLocked(int value) {
		stLocked = value;
	}

	public ITuple getCurrentTuple() {
		return stCurrentTuple;
	}

	public void setCurrentTuple(ITuple aTuple) {
		this.stCurrentTuple = aTuple;
	}


	/**
	 * Return the column context member. If the current member already is a context 
	 * member, return it. 
	 * Otherwise create a context member for the column and return it 
	 * @return column context member, or null if there is no current member
	 */
	@Override
	public ContextMember createContextMember() {
		// A column with no current member yields no context member.
		if (getCurrentMember() == null) return null;
		// An existing context member is returned as is rather than wrapped in a second one.
		if (getCurrentMember().isContextMember())
			return (ContextMember) getCurrentMember();
		else
			return super.createContextMember();
	}

	@Override
	public boolean isContext() {
	return true;
	}
	
	@Override
	public void capture(PlanningEnvironment env, Element inputEdgeElement, int edgeOrdinal) {
		super.capture(env, inputEdgeElement, edgeOrdinal);
	}
	
	@Override
	public void dumpExtraAttibutes(XQETrace trace) {
		super.dumpExtraAttibutes(trace);	
		// the locked state is only traced when it has been set
		if (isLocked() != -1)  
			trace.attribute(EdgeMappingXMLConstants.A_IS_LOCKED, XQEIntegerPool.getInteger(isLocked()));

	}
	
	/**
	 * Copies this column, including its locked state.
	 */
	@Override
	public AbstractOLAPEdgeElement copy(
		EdgeElementFactory edgeElementFactory, 
		boolean setAbstractMDXSetProp) {
		OLAPContextColumn newOLAPContextColumn = 
			(OLAPContextColumn) super.copy(edgeElementFactory, setAbstractMDXSetProp);							
		// The base copy does not know this field, so the lock state is copied here; the owner is
		// not copied.
		newOLAPContextColumn.setLocked(isLocked());
		return newOLAPContextColumn;
	}
	
	@Override
	public AbstractOLAPEdgeElement exactCopy(EdgeElementFactory edgeElementFactory) {
		OLAPContextColumn newOLAPContextColumn = 
			(OLAPContextColumn) super.exactCopy(edgeElementFactory);							
		// Same as copy: the lock state is carried over by hand.
		newOLAPContextColumn.setLocked(isLocked());
		return newOLAPContextColumn;
	}

	public AbstractOLAPColumn getOwner() {
		return owner;
	}

	public void setOwner(AbstractOLAPColumn anOwner) {
		this.owner = anOwner;
	}
}
