/*
 * Models the DESCENDANTS set function. It keeps the range as an integer property (SELF through
 * SELF_BEFORE_AFTER), plus a flag saying whether the before part keeps the starting members.
 * writeFormattedText joins all children inside DESCENDANTS(...), adds the range keyword unless it
 * is SELF, and wraps the call in EXCEPT against child 0 when the flag is false.
 * dumpFormattedXMLQuery lists the children, then spells the range out as one string constant per
 * part. setRangeFlag must be called before either output method, since getRangeFlag raises an
 * internal error when the range is unset.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.pool.XQEIntegerPool;

import java.util.Iterator;

/**
 * A descendants operator MDX Query Node.
 * 
 */
public class MDXDescendants extends AbstractMDXSetOperator {
	/**
	 * Property key holding the range code passed to setRangeFlag.
	 */
	protected static final String NODE_CUSTOM_PROPERTY_RANGE_ID = "rangeId";

	/**
	 * Property key for the with-members flag; in the XML dump it turns each "before" part into
	 * "beforeWithMember".
	 */
	private static final String BEFORE_FLAG_WITH_MEMBERS = "beforeFlagWithMembers";
	public static final int SELF = 0;
	public static final int BEFORE = 1;
	public static final int AFTER = 2;
	public static final int BEFORE_AND_AFTER = 3;
	public static final int SELF_AND_AFTER = 4;
	public static final int SELF_AND_BEFORE = 5;
	public static final int SELF_BEFORE_AFTER = 6;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getType() {
		return QueryNodeTypeEnum.MDX_DESCENDANTS;
	}

	public void setRangeFlag(int range) {
		// The range is stored as a pooled Integer, which getRangeFlag unboxes again.
		setPropertyValue(NODE_CUSTOM_PROPERTY_RANGE_ID, XQEIntegerPool.getInteger(range));
	}

	public int getRangeFlag() {
		Integer range = getIntegerPropertyValue(NODE_CUSTOM_PROPERTY_RANGE_ID);
		if (range == null) {
			throwInternalError("Range flag not set.");
		}
		return range.intValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public void dumpExtraInfo(XQETrace trace) {
		trace.attribute("rangeString", getMDXRangeFlagString());
	}

	/**
	 * Gets the MDX range as a string. This is used to help debug.
	 * 
	 * @return The range flag string.
	 */
	private String getMDXRangeFlagString() {
		switch (getRangeFlag()) {
		case SELF:
			return "SELF";
		case BEFORE:
			return "BEFORE";
		case AFTER:
			return "AFTER";
		case BEFORE_AND_AFTER:
			return "BEFORE_AND_AFTER";
		case SELF_AND_AFTER:
			return "SELF_AND_AFTER";
		case SELF_AND_BEFORE:
			return "SELF_AND_BEFORE";
		case SELF_BEFORE_AFTER:
			return "SELF_BEFORE_AFTER";
		}
		// Codes outside 0..6 have no keyword and yield null.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeFormattedText(StringBuilder buffer) {
		boolean includeMember = getBooleanPropertyValue(BEFORE_FLAG_WITH_MEMBERS);
		// Fails early when the range flag is missing.
		getRangeFlag();
		// Example: with children m and L, range AFTER and the flag false, the text is
		// "EXCEPT(DESCENDANTS(m, L, AFTER), {m})"; with the flag true, the EXCEPT wrapper is left
		// out.
		if (!includeMember) {
			buffer.append("EXCEPT");
			buffer.append("(");
		}
		buffer.append("DESCENDANTS");
		buffer.append("(");
		boolean isFirst = true;
		Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
		while (childIterator.hasNext()) {
			if (isFirst) {
				isFirst = false;
			} else {
				buffer.append(", ");
			}
			IXQEQueryNode child = childIterator.next();
			child.writeFormattedText(buffer);
		}
		// SELF writes no keyword, so a SELF call reads "DESCENDANTS(m, L)".
		if (getRangeFlag() != SELF) {
			buffer.append(", ");
			buffer.append(getMDXRangeFlagString());
		}
		buffer.append(")");

		if (!includeMember) {
			buffer.append(", ");
			buffer.append("{");
			this.getChild(0).writeFormattedText(buffer);
			buffer.append("}");
			buffer.append(")");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {

		// Set operator tag.
		trace.beginElement("apply", -1);

		// Begin set.
		trace.beginElement("descendantSet", -1);
		trace.endElement();

		// The operands.
		Iterator<IXQEQueryNode> childIterator = this.getChildrenIterator();
		while (childIterator.hasNext()) {
			IXQEQueryNode queryTreeNode = childIterator.next();
			queryTreeNode.dumpFormattedXMLQuery(trace);
		}

		String beforeFlag = "before";
		// The null check keeps a never-set flag at "before" instead of reaching the cast.
		if (getPropertyValue(BEFORE_FLAG_WITH_MEMBERS) != null && (Boolean) getPropertyValue(BEFORE_FLAG_WITH_MEMBERS)) {
			beforeFlag = "beforeWithMember";
		}

		int range = getRangeFlag();

		// Each range is written as its parts in self, before, after order. For example,
		// SELF_AND_BEFORE with members gives "self" then "beforeWithMember", while SELF and
		// unknown codes add nothing.
		switch (range) {
		case BEFORE:
			addMDQueryRangeFlag(trace, beforeFlag);
			break;
		case AFTER:
			addMDQueryRangeFlag(trace, "after");
			break;
		case BEFORE_AND_AFTER:
			addMDQueryRangeFlag(trace, beforeFlag);
			addMDQueryRangeFlag(trace, "after");
			break;
		case SELF_AND_AFTER:
			addMDQueryRangeFlag(trace, "self");
			addMDQueryRangeFlag(trace, "after");
			break;
		case SELF_AND_BEFORE:
			addMDQueryRangeFlag(trace, "self");
			addMDQueryRangeFlag(trace, beforeFlag);
			break;
		case SELF_BEFORE_AFTER:
			addMDQueryRangeFlag(trace, "self");
			addMDQueryRangeFlag(trace, beforeFlag);
			addMDQueryRangeFlag(trace, "after");
			break;
		case SELF:
			break;
		default:
			break;
		}

		// Finish this off.
		trace.endElement(); // "apply"
	}

	public void setWithMembersInBeforeFlag(boolean withMembers) {
		setPropertyValue(BEFORE_FLAG_WITH_MEMBERS, withMembers);
	}

	/**
	 * Each part is a cn element typed xsd:string, with the part name as its text.
	 */
	private void addMDQueryRangeFlag(XQETrace trace, String option) {
		trace.beginElement("cn", -1);
		trace.attribute("type", "xsd:string");
		trace.data(option);
		trace.endElement(); // "cn"
	}
}
