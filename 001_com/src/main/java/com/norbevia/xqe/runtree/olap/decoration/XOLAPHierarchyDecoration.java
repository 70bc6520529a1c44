/*
 * Replaces one member of every tuple on this node's edge with a context member produced by a
 * decoration rule, while the other edges come straight from the base result set. capture reads
 * query calculation elements and a hierarchy rules element from XML and registers them through
 * addQueryCalculation and addDecorationRules. executeImpl then wraps the base result set, and its
 * axis iterator for this edge tries the query calculations in list order before falling back to
 * the hierarchy rule. When the produced member's rowset carries group body measures, the value is
 * pushed into the group body measure result set underneath. Query calculations also raise the
 * tabular measure count when they are non-summary and V5.
 */
package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.CubeHybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.exceptions_and_warnings.OLAPDecorationException;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

public class XOLAPHierarchyDecoration extends XOLAPEdgeDecoration
{
	private static final long serialVersionUID=0L;
	
	/**
	 * Holds the one non-calculation rule; each later non-calculation rule passed to
	 * addDecorationRules overwrites it here, although every such rule is also handed to super.
	 */
	private AbstractOLAPDecorationRules rule;
	/**
	 * Stays null until the first calculation is added, so every reader checks for null before
	 * iterating.
	 */
	private List<OLAPQueryCalculationRules> queryCalculations;	

	public int getType() 
	{
		return XNodeTypeEnum.XOLAPHIERARCHYDECORATE;
	}
	
	public void addDecorationRules(AbstractOLAPDecorationRules rules) 
	{
		//query calculations are kept apart from the actual member decoration rules
		if (rules.isQueryCalculationRules())
			addQueryCalculation((OLAPQueryCalculationRules)rules);
		else
		{
			rule = rules;
			super.addDecorationRules(rules);
		}
	}

	public void addQueryCalculation(OLAPQueryCalculationRules queryCalculation) 
	{
		if (null == queryCalculations)
			queryCalculations = new ArrayList<OLAPQueryCalculationRules>();
		
		queryCalculations.add(queryCalculation);
	}
	
    public List<OLAPQueryCalculationRules> getQueryCalculations()
    {
		return this.queryCalculations;
    }
	
	protected com.norbevia.xqe.runtree.olap.decoration.DecorationResultSet executeImpl(XDataContext dataContext, ICubeResultSet baseResultSet)
	{
		// Execution needs either a hierarchy rule or at least one query calculation; with neither,
		// it fails before any tuple is read.
		if (this.rule == null && (this.getQueryCalculations() == null || this.getQueryCalculations().size() == 0))
			throw new OLAPDecorationException(XQEMessageKeys.DEC_NoRulesSpecified);
		
		return new HierarchyDecorationResultSet(dataContext, baseResultSet, this);
	}	
	
	private final class HierarchyDecorationResultSet extends com.norbevia.xqe.runtree.olap.decoration.DecorationResultSet
	{
		private HierarchyDecorationResultSet(XDataContext dataContext, ICubeResultSet baseResultSet, XOLAPEdgeDecoration parentNode)
		{
			super(dataContext, baseResultSet, parentNode);
		}		
		
		public XIterator getAxisIterator(int nEdgeOrdinal) 
		{
			if(nEdgeOrdinal == XOLAPHierarchyDecoration.this.getEdgeOrdinal())
				return new HierarchyDecorationAxisIterator(nEdgeOrdinal, this.parentNode, this);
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

		public int getNumTabularMeasures() 
		{
			// Adds one for each calculation that is both non-summary and V5. For example, a base
			// of 3 with calculations [non-summary V5, summary V5, non-summary non-V5] gives 4.
			int result = super.getNumTabularMeasures();
			List<OLAPQueryCalculationRules> localQueryCalcs = XOLAPHierarchyDecoration.this.getQueryCalculations();

			if (localQueryCalcs == null)
				return result;

			int nRuleIndex = 0;
			OLAPQueryCalculationRules calc;
			while (nRuleIndex < localQueryCalcs.size())
			{
				calc = localQueryCalcs.get(nRuleIndex);

				if (!calc.isSummary())
				{
					 if (calc.isV5QueryCalculation())
						 result++;
				}
				nRuleIndex++;
			}

			return result;
		}
	}

	public void capture(PlanningEnvironment planningEnvironment, Element e)
	{
		super.capture(planningEnvironment, e);

		// read the query calculations and the hierarchy rules from the input element
		Element curElement;
		List<Element> myXd0Children = e.elements();
		ListIterator<Element> it = myXd0Children.listIterator();
		while (it.hasNext())
		{
			curElement = it.next();
			String elementName = curElement.getName();
			// Only children with this exact name are captured, and they are added in document
			// order, which matters because the iterator uses the first calculation that applies.
			if ("OLAPQueryCalculationRules".equals(elementName)) 
			{
				OLAPQueryCalculationRules calc = (OLAPQueryCalculationRules)planningEnvironment.getRuleFactory().createRule(11);
				calc.capture(planningEnvironment, curElement, this.getEdgeOrdinal());
				addQueryCalculation(calc);
			}
		}	

		// The hierarchy rules object is always created, but it is registered only if a child
		// element carrying its name exists; otherwise rule stays null and execution relies on the
		// query calculations.
		OLAPHierarchyDecorationRules hierarchyRules =(OLAPHierarchyDecorationRules)planningEnvironment.getRuleFactory().createRule(6);
		Element hierarchyRulesElement = e.element(hierarchyRules.getName()); 
		if (null != hierarchyRulesElement)
		{
			// Capturing with this node's edge ordinal ties the rule to the same edge that the axis
			// iterator decorates.
			hierarchyRules.capture(planningEnvironment, hierarchyRulesElement, this.getEdgeOrdinal());
			this.addDecorationRules(hierarchyRules);
		}
	}
	
	private final class HierarchyDecorationAxisIterator extends OLAPDecorationAxisIterator
	{
		private HierarchyDecorationAxisIterator(int edgeOrdinal, XOLAPEdgeDecoration parent, DecorationResultSet parentResultSet)
		{
			super(edgeOrdinal, parent, parentResultSet, XOLAPHierarchyDecoration.this.getId());
		}
		
		/**
		 * The first query calculation that applies to the decorated member of the tuple, or null.
		 */
		private AbstractOLAPDecorationRules matchQueryCalculation(ITuple aTuple)
		{
			List<OLAPQueryCalculationRules> calculations = XOLAPHierarchyDecoration.this.getQueryCalculations();
			if (calculations != null)
			{
				// The member is checked at the same tuple position that nextImpl later replaces.
				int decorateTuplePosition = this.parentXNode.getTuplePosition();
				for (OLAPQueryCalculationRules calculation : calculations)
				{
					if (calculation.applies(aTuple, decorateTuplePosition))
						return calculation;
				}
			}
			return null;
		}

		public Object nextImpl()
		{
			ITuple aTuple = (ITuple)this.sourceIterator.next();
			// A null from the source iterator ends the axis, so the iterator passes it through.
			if (aTuple == null)
				return null;
			
			int decorateTuplePosition = this.parentXNode.getTuplePosition();
			// A decorate position past the end of the tuple is a planning mismatch and is reported
			// rather than indexed.
			if (decorateTuplePosition >= aTuple.size())
				throw new OLAPDecorationException(XQEMessageKeys.DEC_InvalidTupleArgument);
			
			// get hierarchy member
			IMember[] members = aTuple.getMembers();
			IMember aMember = members[decorateTuplePosition];
			// A member that is already a context member is returned as is, without consulting any
			// rule.
			if (aMember.isContextMember() == true) // no decoration necessary
				return aTuple;
			
			// Query calculations take precedence, and the hierarchy rule is only the fallback; if
			// neither applies, the tuple cannot be decorated and an error naming it is thrown.
			AbstractOLAPDecorationRules decoRule = this.matchQueryCalculation(aTuple);
			if (decoRule == null)
			{
				decoRule = XOLAPHierarchyDecoration.this.getDecorationRule();
				if(null==decoRule)
				    throw new OLAPDecorationException(XQEMessageKeys.DEC_NoDecorationRule, aTuple.toString());
			}
			
			ContextMember aContextMember = decoRule.apply(aTuple, decorateTuplePosition, XOLAPHierarchyDecoration.this.getEdgeOrdinal()); 
			RSAPIEdgeRowset rowset = (RSAPIEdgeRowset)aContextMember.getRowset();
			// Group body measures require the base result set to be a CubeHybridResultSet whose
			// dimensional result is a group body measure result set. Any other shape fails the
			// casts, and that failure is rethrown with the member's unique name and the tuple
			// text.
			if(rowset!=null && rowset.getNumberOfGroupBodyMeasures()>0) {
				
				CubeHybridResultSet baseResultSet=null;
				XOLAPGroupBodyMeasureDecoration.GroupBodyMeasureDecorationResultSet gbmResultSet=null;

				try {
					baseResultSet = (CubeHybridResultSet)parentResultSet.getBaseResultSet();
					gbmResultSet =  (XOLAPGroupBodyMeasureDecoration.GroupBodyMeasureDecorationResultSet)baseResultSet.getDimensionalResult();
				}
				catch(ClassCastException cce) {
					String memberMUN=aContextMember.getUniqueName();
					String tupleStr=aTuple.toString();
					throw new OLAPDecorationException(XQEMessageKeys.DEC_InvalidGroupBodyMeasureDecoration, cce, memberMUN, tupleStr);
				}

				
				gbmResultSet.applyGroupBodyMeasureValue(aContextMember);
			}
			

			//replace the hierarchy owner with the decoration
			members[decorateTuplePosition] = aContextMember;

			// The context member is written into the array from getMembers at the decorated
			// position, and the same tuple object is returned.
			return aTuple;
		}
	}
	
	public void dumpExtraInfo(XQETrace xqeTrace)
	{
		super.dumpExtraInfo(xqeTrace);
		
		// Calculations are traced after the base node's information, in list order.
		if (null != queryCalculations)
		{
			OLAPQueryCalculationRules olapDecoRules; 
			for (int i = 0; i < queryCalculations.size(); i++)
			{
				olapDecoRules = queryCalculations.get(i);
				olapDecoRules.dump(xqeTrace);
			}
		}
	}

	
	public AbstractOLAPDecorationRules getDecorationRule()
	{
		return rule;
	}
	
    /**
     * This node does not provide per-tuple rule lists; calling this reports an internal error.
     */
    public List<AbstractOLAPDecorationRules> getDecorationRules(ITuple tuple, int edgePosition) 
    {
    	throwInternalError("Unsupported method");
    	return null;
    }
    
    protected CacheHints getCacheHints()
    {
        // Cache hints cover only this node's edge ordinal, through cacheOneAxisNoCells.
        return CacheHints.cacheOneAxisNoCells(this.getEdgeOrdinal());
    }
}
