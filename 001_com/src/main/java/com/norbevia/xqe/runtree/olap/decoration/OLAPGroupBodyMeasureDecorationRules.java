/*
 * Rules for decorating a group-body measure cell. apply is called with a tuple, a cell and a
 * position, and wraps the tuple member at that position in a ContextMember that carries the cell
 * value and this rule's rowset. If the member is missing or the rowset is unset, apply throws
 * instead of returning null. accept decides whether the rule fits a tuple position and sets the
 * iterator's projection flag as a side effect. Capture adds nothing to the inherited member rule
 * capture.
 */
package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.decoration.exceptions_and_warnings.OLAPDecorationException;

import org.dom4j.Element;

/**
 * Decoration Rules are used to eliminate ambiguity in the member key, thereby
 * allowing QP to work on unique members. This places rules for the
 * GroupBodyMeasure Decoration. Contains help method to check if the input
 * decoration rule set belongs to a GroupBodyMeasureDecoration.
 * 
 */
public class OLAPGroupBodyMeasureDecorationRules extends OLAPMemberDecorationRules {

	public ContextMember apply(ITuple tuple, ICell cell, int index, int tuplePosition) {
		ContextMember result = null;
		IMember member = tuple.getMember(index);
		// The member must exist and lie before tuplePosition. For example, index 1 with
		// tuplePosition 3 proceeds, while index 3 with tuplePosition 3 throws.
		if (member!=null && tuplePosition > index ) {
			result = new ContextMember();
			result.setMember(member);
			result.setRuleId(this.getId());
			ContextValue value = new ContextValue(cell.getValue());
			value.setDataItemIndex(this.getDataItemIndex());
			RSAPIEdgeRowset rowset = this.getRowset();
			if (rowset != null) {
				value.setRowset(rowset);
				// The edge ordinal is taken from the rowset's edge, so both the value and the
				// ContextMember point at the same rowset.
				value.setEdgeOrdinal(rowset.getEdge().getOrdinal());
				
				result.addValueOfGroupBodyMeasure(value);
				result.setRowset(rowset);
				
			} else {
				// A rule without a rowset cannot decorate, so this case is reported with the
				// member's unique name and the tuple.
				String memberUniqueName = member.getUniqueName();
				String tupleStr = tuple.toString();
				throw new OLAPDecorationException(XQEMessageKeys.DEC_InvalidGroupBodyMeasureDecoration, memberUniqueName, tupleStr);

			}
		}else{
			// No member is available here, so the literal "empty" goes into the message in its
			// place.
			String memberUniqueName = "empty";
			String tupleStr = tuple.toString();
			throw new OLAPDecorationException(XQEMessageKeys.DEC_InvalidGroupBodyMeasureDecoration, memberUniqueName, tupleStr);
		}
		
		return result;
	}


	@SuppressWarnings("unchecked")
	public void capture(PlanningEnvironment env, Element inputNode, int edgeOrdinal) {
		super.capture(env, inputNode, edgeOrdinal);
	}
	
	public boolean accept(XOLAPGroupBodyMeasureDecoration.OLAPGroupBodyMeasureDecorationAxisIterator it, ITuple tuple, int index) {
		
		// A direct match projects the member, and the iterator flag is set before returning.
		if (super.applies(tuple,  index)){
			it.setProjectMember(true);
			return true;
		}
		
		IMember member = tuple.getMember(index);
		String name = this.getPrecedingMemberName();
		// A null or empty preceding name never matches. A match on the preceding member is
		// accepted without projecting it.
		if (name!=null && !"".equals(name) && name.equals(member.getUniqueName())){
			it.setProjectMember(false);
			return true;
		}
		return false;
	}
	 
	     
	public int getType() {
	    return 5;
	}
}
