/*
 * Decorates one edge of a cube result by turning selected members into calculated members. capture
 * builds one rule for each OLAPCalculatedMemberDecorationRules child and keys it by its MDX member
 * name. executeImpl wraps the cube result in a result set that swaps in its own iterator only for
 * the decorated edge. That iterator passes each tuple through and converts every member in the
 * context chain at the decorated position that has a rule. Cache hints ask for that one axis
 * without cells.
 */
package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.rulesfactory.OLAPRuleTypeEnum;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.olap.decoration.exceptions_and_warnings.OLAPDecorationException;
import com.norbevia.xqe.runtree.olap.decoration.rulesfactory.OLAPDecorationRulesFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class XOLAPCalculatedMemberDecoration extends XOLAPEdgeDecoration {

	private static final long serialVersionUID = 0L;
	private static final String STRING_CALCULATED_MEMBER_RULE = "OLAPCalculatedMemberDecorationRules";

	/**
	 * Keyed by each rule's MDX member name and looked up by a member's unique name; a second rule
	 * with the same name replaces the first.
	 */
	private Map<String, AbstractOLAPDecorationRules> memberToRuleMap;

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.decoration.XOLAPEdgeDecoration#getType()
	 */
	@Override
	public int getType() {
		return XNodeTypeEnum.XOLAPCALCULATEDMEMBERDECORATION;
	}
	
	/**
	 * ResultSet for this decoration
	 *
	 */
	private class CalculatedMemberResultSet extends DecorationResultSet {
		public CalculatedMemberResultSet(XDataContext context, ICubeResultSet result, XOLAPEdgeDecoration owner) {
			super(context, result, owner);
		}

		@Override
    public XIterator getAxisIterator(int axisNumber) {
			// Only the decorated edge gets the converting iterator; other axes come straight from
			// the base result set.
			if (axisNumber == XOLAPCalculatedMemberDecoration.this.getEdgeOrdinal()) {
				return new CalculatedMemberDecorationAxisIterator(axisNumber, parentNode, this);
			}
			return getBaseResultSet().getAxisIterator(axisNumber);
    }
		
		@Override
    protected EdgeOrdinalMapping createOrdinalMap(EdgeOrdinalMapping childMap) {
			// reuse an ordinal mapping that was already supplied
	    if (childMap != null)
				return childMap;
	    return super.createOrdinalMap(childMap);
    }
	}
	
	/*
	 * Member expr decoration's responsible for creating the resultset.
	 */
	@Override
	protected DecorationResultSet executeImpl(XDataContext context,
																		ICubeResultSet cubeResult)
	{
		// An empty rule map is rejected with DEC_NoRulesSpecified before any result set is built.
		if (memberToRuleMap.size() < 1) {
			// OLAP_DEC_NO_RULES_SPECIFIED=No decoration rules specified.
			throw new OLAPDecorationException(XQEMessageKeys.DEC_NoRulesSpecified);
		}
				
		return new CalculatedMemberResultSet(context, cubeResult, this);
	}
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.decoration.XOLAPEdgeDecoration#capture(com.norbevia.xqe.query.engine.PlanningEnvironment, org.dom4j.Element)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {

		super.capture(env, inputNode);
		List<Element> childList = inputNode.elements();
		for (int i=0; i < childList.size(); i++) {
			Element child = childList.get(i);
			if (STRING_CALCULATED_MEMBER_RULE.equals(child.getName())) {
				OLAPDecorationRulesFactory ruleFactory = env.getRuleFactory();
				// The factory result is cast, so the created rule must be a calculated member rule
				// for addDecorationRules to key it.
				OLAPCalculatedMemberDecorationRules rules = (OLAPCalculatedMemberDecorationRules) ruleFactory.createRule(OLAPRuleTypeEnum.OLAP_CALCULATED_MEMBER);
				rules.capture(env, child, env.getModelPath(), getEdgeOrdinal());
				addDecorationRules(rules);
			}
		}
	}

	@Override
	public void addDecorationRules(AbstractOLAPDecorationRules rules) {
		if (memberToRuleMap == null) {
			memberToRuleMap = new HashMap<String, AbstractOLAPDecorationRules>();
		}		
		memberToRuleMap.put(((OLAPCalculatedMemberDecorationRules) rules).getMdxMemberName(), rules) ;
	}

	public OLAPCalculatedMemberDecorationRules getDecorationRules(IMember member) {
		return (OLAPCalculatedMemberDecorationRules) memberToRuleMap.get(member.getUniqueName());
	}
	
	private final class CalculatedMemberDecorationAxisIterator extends OLAPDecorationAxisIterator {

		private XOLAPCalculatedMemberDecoration mParent;
		
		private CalculatedMemberDecorationAxisIterator(int theEdgeOrdinal,
		    XOLAPEdgeDecoration parent, DecorationResultSet resultSet)
		{
			super(theEdgeOrdinal, parent, resultSet, XOLAPCalculatedMemberDecoration.this.getId());
			mParent = (XOLAPCalculatedMemberDecoration) parent;
		}

		@Override
		public Object nextImpl() {
			// A null tuple from the source ends iteration and is passed on as null.
			ITuple aTuple = (ITuple) sourceIterator.next();
			if (aTuple == null) {
				return null;
			}
		
			//get the tuple position
			int decorateTuplePosition = XOLAPCalculatedMemberDecoration.this.getTuplePosition();
			
			// The position must index into the tuple: with a tuple of size 2, positions 0 and 1
			// pass and 2 throws DEC_InvalidTupleArgument.
			if (decorateTuplePosition >= aTuple.size()) {
				throw new OLAPDecorationException(XQEMessageKeys.DEC_InvalidTupleArgument);
			}
			
			IMember[] members = aTuple.getMembers();

			IMember memberToDecorate = members[decorateTuplePosition];
			
			// Members that are not context members are returned unchanged.
			if (memberToDecorate.isContextMember()) {
				ContextMember contextMember = (ContextMember) memberToDecorate;
				// Walks from the tuple's member through each outer context member, converting
				// every one that has a rule and leaving the rest as they are.
				while (contextMember != null) {
					OLAPCalculatedMemberDecorationRules rule = mParent.getDecorationRules(contextMember);
					if (rule != null) {
						rule.convertMemberToCalculatedMember(contextMember);
					}
					
					contextMember = contextMember.getContextMember();
				} 
			}
			
			return aTuple;
		}
	}
	
	@Override
	public List<AbstractOLAPDecorationRules> getDecorationRules() {
		// Returns a fresh list in the map's hash order, not capture order, so changes to it do not
		// reach the map.
		return new ArrayList<AbstractOLAPDecorationRules>(memberToRuleMap.values());
	}


	@Override
	public void release() {
		// The finally block makes the superclass release run even if clearing the map throws.
		try {
			if (memberToRuleMap != null) {
				memberToRuleMap.clear();
				memberToRuleMap = null;
			}
		} finally {
			super.release();
		}
	}
	
	@Override
	protected CacheHints getCacheHints() {
		return CacheHints.cacheOneAxisNoCells(getEdgeOrdinal());
	}


}
