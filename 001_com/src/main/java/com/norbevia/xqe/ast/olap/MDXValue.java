/*
 * Models VALUE(tuple), the cell value at the tuple's coordinates, as a numeric value expression
 * with a single tuple child. Text, XML trace, hierarchy info and level info all pass straight
 * through to that child. distributeCogMDXAggregate handles a plain MDXTuple whose rollup is
 * undefined or calculated in one of two ways. For a calculated measure it inlines the measure's
 * definition, with the tuple's non-measure members set into the context. Otherwise it copies
 * missing context members into the tuple. All remaining cases go to the superclass.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/* Sample Query
 * SELECT
  { [Measures].[Unit Sales]} ON COLUMNS,
   { VALUE([Gender].[All].[F]) } ON ROWS
FROM [Sales]

 * Value is getting the cell value from the data at the intersection points 
 * on the query
 */

public final class MDXValue
		extends AbstractMDXNumericValueExpression 
	{

	public int getType() 
	{
		return OLAPNodeTypeEnum.MDX_VALUE;
	}

	public boolean isOfCategory(int category) 
	{
		if (category == OLAPNodeTypeEnum.MDX_VALUE) 
		{
			return true;
		}

		return super.isOfCategory(category);
	}

	/**
	 * No VALUE wrapper is written, so VALUE(t) prints as the text of t alone.
	 */
	public void writeFormattedText(StringBuilder buffer) 
	{
		getChild(0).writeFormattedText(buffer);
	}

	public void dumpFormattedXMLQuery(XQETrace trace) 
	{
		getChild(0).dumpFormattedXMLQuery(trace);
	}

	public int[] getRequiredCategoriesForChildAtIndex(int index) 
	{
		int[] categories = null;
		if (index == 0) 
		{
			categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE};
		} 
		else 
		{
			categories = new int[] {};
		}
		return categories;
	}

	public MDXHierInfo getHierarchyInfo() 
	{
		throwOnInvalidChildCategories();
		return ((AbstractMDXNode) getChild(0)).getHierarchyInfo();
	}

	protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) 
	{
		throwOnInvalidChildCategories();
		return ((AbstractMDXNode) getChild(0)).getLevelInfo(hierarchy);
	}

	@Override
	public int getMinimumNumberChildren() 
	{
		return 1;
	}

	/**
	 * A plain MDXTuple uses the stricter check, which also rejects calculated measures; other
	 * tuple kinds only need to project explicit members.
	 */
	public boolean isNumericValueOfCubeTuple() {
        boolean status = false;
        if(getChild(0).getType() == OLAPNodeTypeEnum.MDX_TUPLE)
        {
            status = ((MDXTuple)getChild(0)).projectsOnlyNoneCalcMeasureExplicitMembers();
        }
        else
        {
            status = ((AbstractMDXTuple)getChild(0)).projectsOnlyExplicitMembers(null);
        }
        return status;
    }

	public AbstractMDXValueExpression distributeCogMDXAggregate(
			CogMDXAggregate currCogMDXAggr, int aggrSolveOrder,
			List<AbstractMDXMember> contextMembers,IXQENodeFactory nodeFactory) 
	{
		
		AbstractMDXValueExpression newValExpr = null;
		
		IXQEQueryNode abstractMDXTuple = this.getChild(0);
		// Only a plain MDXTuple with an undefined or calculated rollup is rewritten here;
		// everything else falls to the superclass call at the end.
		if(abstractMDXTuple.getType()==OLAPNodeTypeEnum.MDX_TUPLE && (this.getRollupAggregate()==V5RollupAggregateEnum.UNDEFINED ||
				this.getRollupAggregate()==V5RollupAggregateEnum.CALCULATED))
		{
			// When the tuple projects a measure, this node takes on that measure's rollup
			// aggregate before the measure is examined further.
			AbstractMDXMember measure = ((MDXTuple)abstractMDXTuple).projectsMeasure();
			if(measure!=null)
			{
				this.setRollupAggregate(measure.getRollupAggregate());
			}
			// Inlining applies only to a calculated measure reference whose definition does not
			// start with MDX_NULL and whose own rollup is calculated or undefined.
			if(measure!=null && measure.getType()==OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE && 
					((MDXCalculatedMemberReference)measure).getDefinition().getChild(0).getType()!=OLAPNodeTypeEnum.MDX_NULL &&
					(measure.getRollupAggregate()==V5RollupAggregateEnum.CALCULATED ||
					measure.getRollupAggregate()==V5RollupAggregateEnum.UNDEFINED))
			{
				IXQEQueryNode[] tupleChildren = abstractMDXTuple.getChildren();
				// The caller's contextMembers list is changed for the recursive call and then
				// restored from this snapshot, so the caller sees it unchanged afterwards.
				List<AbstractMDXMember> orgContextMembers  = new ArrayList<AbstractMDXMember>();
				orgContextMembers.addAll(contextMembers);
				for (int i = 0; i < tupleChildren.length; i++) 
				{
					AbstractMDXMember abstractMDXMember = (AbstractMDXMember)tupleChildren[i];
					// Each non-measure member replaces the first context member on the same
					// hierarchy and is then appended. Example: context [Gender.M, Store.USA] with
					// tuple (Gender.F, Measures.X) becomes [Store.USA, Gender.F] during the
					// recursion. The break right after remove ensures the iterator is never
					// advanced after the list has changed.
					if(!abstractMDXMember.getHierarchy().getDimension().isMeasuresDimension())
					{
						Iterator<AbstractMDXMember> it = contextMembers.iterator();;
						while(it.hasNext())
						{
							AbstractMDXMember currContextMember = it.next();
							if(currContextMember.getHierarchy().equals(abstractMDXMember.getHierarchy()))
							{
								contextMembers.remove(currContextMember);
								break;
							}
						}
						contextMembers.add(abstractMDXMember);
					}
				}
				MDXCalculatedMemberReference mdxCalcMemberRef = (MDXCalculatedMemberReference)measure;
				AbstractMDXValueExpression valExpr = (AbstractMDXValueExpression)mdxCalcMemberRef.getDefinition().getChild(0);
				// The calculated measure's definition is distributed in place of this VALUE, using
				// the adjusted context.
				newValExpr = valExpr.distributeCogMDXAggregate(currCogMDXAggr, aggrSolveOrder, contextMembers, nodeFactory);
				contextMembers.clear();
				contextMembers.addAll(orgContextMembers);
				
				// A FORMAT_STRING on the definition is kept by wrapping the new expression in an
				// "_AG" calculated measure at aggrSolveOrder and copying the format onto it.
				String format = (String)mdxCalcMemberRef.getDefinition().getPropertyValue("FORMAT_STRING");
				if(format != null)
				{
					MDXQuery mdxQuery =  (MDXQuery)this.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
					MDXCalculatedMemberReference ref = MDXBuilder.buildMDXCalculatedMemberReference(
							nodeFactory, mdxQuery, mdxQuery.getMeasuresHierarchy(), 
							"_AG", newValExpr, aggrSolveOrder);
					newValExpr = MDXBuilder.coerceToValueExpression(ref, nodeFactory);

					ref.getDefinition().setPropertyValue("FORMAT_STRING",format);
				}
				// Each COUNT or summary function other than AGGREGATE that holds a current member
				// reference and lies within the new expression is moved into an "_MDF_SL"
				// calculated measure at the cube calc solve order.
				if(mdxCalcMemberRef.isSlicerCalcIntersectingWithSeveralProjCalc())
				{
					MDXQuery mdxQuery =  (MDXQuery)currCogMDXAggr.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
					IXQEQueryNode[] currMemRefs = newValExpr.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CURRENTMEMBER, false);
					for (IXQEQueryNode currMemRef : currMemRefs) {
					    int[] types = {OLAPNodeTypeEnum.MDX_COUNT, OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION};
						AbstractMDXNode ancestor = (AbstractMDXNode)currMemRef.getAncestorOfTypes(types);
						if(ancestor!=null && newValExpr.isDescendantNode(ancestor, false, false, false, true, false) && 
			               !(ancestor.getType()==OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION && ((MDXSummaryFunction)ancestor).getSummaryType()==MDXSummaryFunctionTypeEnum.AGGREGATE))
						{
							IXQEQueryNode ancestorParent = ancestor.getParent();
							// The position is read before detach, so the replacement goes back
							// into the same slot under the same parent.
							int pos = ancestorParent.getPositionOfChild(ancestor);
							ancestor.detach();
							MDXCalculatedMemberReference cmAggrExpr = MDXBuilder.buildMDXCalculatedMemberReference(
									nodeFactory, mdxQuery, mdxQuery.getMeasuresHierarchy(), "_MDF_SL", ancestor,
									SolveOrderUtil.getCubeCalcSolveOrder());
							IXQEQueryNode cmAsValExpr = MDXBuilder.coerceToNumericValueExpression(cmAggrExpr, nodeFactory);
							ancestorParent.addChild(cmAsValExpr, pos);
						}
					}
					
				}
			
			}
			else
			{
				// In this branch the tuple itself is extended. Hierarchy info is recomputed on
				// each pass, so when two context members share a hierarchy only the first one is
				// copied in.
				if(contextMembers.size()>0)
				{
					// Add the context members whose hierarchies this tuple does not project yet.
					Iterator<AbstractMDXMember> it = contextMembers.iterator();
					while(it.hasNext())
					{
						AbstractMDXMember currContextMember = it.next();
						if(!((MDXTuple)abstractMDXTuple).getHierarchyInfo().projectsHierarchy(currContextMember.getHierarchy()))
						{
							abstractMDXTuple.addChild(nodeFactory.deepCopyNode(currContextMember));
						}
					}
				}
				
			}
		}
		 // newValExpr stays null after the append branch as well, so the superclass still
		 // distributes the aggregate over the extended tuple.
		 if(newValExpr == null)
		 {
		 	newValExpr = super.distributeCogMDXAggregate(currCogMDXAggr, aggrSolveOrder, 
		 			contextMembers, nodeFactory);
		 }
		return newValExpr;
	}

	public boolean isLiteral()
	{
		return false;
	}
	
	/**
	 * True only for VALUE of a single-member MDXTuple on the measures; VALUE(([Measures].[Unit
	 * Sales])) qualifies, but adding a Gender member does not.
	 */
	public boolean containsOnlyMeasure() 
	{
		if(this.getNumberChildren()==1 && this.getChild(0).getType()==OLAPNodeTypeEnum.MDX_TUPLE)
		{
			MDXTuple mdxTuple = (MDXTuple)this.getChild(0);
			if(mdxTuple.getNumberChildren()==1 && mdxTuple.getHierarchyInfo().projectsMeasures())
			{
				return true;
			}
		}
		return false;
	}
}
