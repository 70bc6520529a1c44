/*
 * Expands the filler tag rows left in OLAP row cycles for each pending column list of a
 * Hierarchize node, in pass 49. passesNodeCondition admits a Hierarchize that still holds a column
 * list, provided no other pending Hierarchize sits under its crossjoin ancestor, either directly
 * or inside named set definitions that the crossjoin references. apply takes the column list and
 * clears it, so the node does not pass again. For each column it gathers the innermost rows of
 * that column's row cycle for the column's hierarchy and replaces every filler tag row of that
 * hierarchy with copies of them. It then records the touched row cycles on the node.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXHierarchize;
import com.norbevia.xqe.ast.olap.MDXNamedSetDefinition;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPContextColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

//This transformation fixes the AbstractOLAPEdgeElement affected by the ReplaceGenerateWithHierarchize transformation. 
public class FixOLAPEdgeElementsForHierarchize extends Transformation
{

    public FixOLAPEdgeElementsForHierarchize()
    {
        mName = "This transformation fixes the AbstractOLAPEdgeElement affected by ReplaceGenerateWithHierarchize.";
        mPassNumbers = new int[] { 49 };        
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_HIERARCHIZE };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        EdgeElementFactory elementFactory = planningEnv.getEdgeElementFactory();
        MDXHierarchize mdxHierarchize = (MDXHierarchize)node;

        // The list is copied before the node's reference is set to null. The null makes
        // passesNodeCondition reject this node from then on.
        List<AbstractOLAPColumn> abstractOLAPColumnList = new ArrayList<AbstractOLAPColumn>();
        abstractOLAPColumnList.addAll(mdxHierarchize.getAbstractOLAPColumnList());
        mdxHierarchize.setAbstractOLAPColumnList (null);
        
        List<OLAPRowCycle> rowCycleList = new ArrayList<OLAPRowCycle> ();         
        for (AbstractOLAPColumn currOLAPColumn : abstractOLAPColumnList)
        {
            // Each column in the list is treated as a context column whose parent row is a row
            // cycle; a column of another type would fail these casts.
            OLAPContextColumn currContextColumn = (OLAPContextColumn)currOLAPColumn;
            IHierarchy hierarchy = currContextColumn.getHierarchy();
            OLAPRowCycle currRowCycle = (OLAPRowCycle)currContextColumn.getParentRow();  
            // Added once per column, so two columns that share a row cycle put it in the list
            // twice.
            rowCycleList.add(currRowCycle);

            List<AbstractOLAPRow> innerMostRows =  new ArrayList<AbstractOLAPRow>(); 
            // Copies inserted for earlier columns carry a filler mark of -1, so this scan skips
            // them for later columns.
            getInnerMostRowsForHierarchy(currRowCycle, hierarchy, innerMostRows);
        
            replaceFillerTagRowsForHierarchy(elementFactory, hierarchy, currRowCycle, innerMostRows);
        }

        // Flag the row cycles that require extra rows for ragged hierarchies.
        if (!rowCycleList.isEmpty())
        {
            // Stored under this key only when at least one column was processed. The value is the
            // row cycle list itself, duplicates included.
            mdxHierarchize.setPropertyValue("requiresExtraRowsForRagged", rowCycleList);
        }           
    }


    /**
     * Replaces each filler tag row of the hierarchy under topRowCycle with fresh deep copies of
     * innerMostRows. The filler rows are collected before any change, so inserted copies are never
     * revisited in this call. If innerMostRows is empty, the inner loop never runs and the filler
     * row stays in place.
     */
    private void replaceFillerTagRowsForHierarchy(EdgeElementFactory elementFactory, IHierarchy hierarchy, OLAPRowCycle topRowCycle, List<AbstractOLAPRow> innerMostRows)
    {
        //For each of the filler tag column belonging to the hierarchy of the rows to 
        //be replaced, insert all the innerMostRows.
        List<AbstractOLAPRow> fillerTagRows =  new ArrayList<AbstractOLAPRow>(); 
        getFillerTagRowsForHierarchy(topRowCycle, hierarchy, fillerTagRows);
        for (AbstractOLAPRow fillerTagRow : fillerTagRows)
        {
            int currIndex = -1;
            OLAPRowCycle parentRowCycle = (OLAPRowCycle)fillerTagRow.getParentRow();
            boolean fixLinkSuppression = false;
            List<AbstractOLAPRow> innerMostRowsCpies = new ArrayList<AbstractOLAPRow> ();
            for (AbstractOLAPRow currInnerMostRow : innerMostRows)
            {
                // A fresh copy is made for each filler row, so no row object is shared between two
                // replacement sites.
                AbstractOLAPRow currInnerMostRowCpy = (AbstractOLAPRow)currInnerMostRow.copy(elementFactory, true);
                innerMostRowsCpies.add(currInnerMostRowCpy);
                // Each copy gets a remove action and hierarchy normalization. It is also marked
                // with filler value -1, which both scans in this class skip: one skips any
                // non-zero mark, and the other collects only 1.
                currInnerMostRowCpy.addRemoveAction(elementFactory);
                currInnerMostRowCpy.setHierarchyNormalization(true);
                // Records whether any copy brought a linked-rows list along, which decides whether
                // links are rebuilt below.
                fixLinkSuppression = fixLinkSuppression || (currInnerMostRowCpy.getRowsLinkedToThis() != null); 
                currInnerMostRowCpy.setFillerTagRow(-1);
                
                if (!currInnerMostRow.isCycle())
                {
                    // For a plain row whose first column is on the target hierarchy, a copy of the
                    // filler row's first column is inserted at the tuple position of the copy's
                    // first column.
                    if ( currInnerMostRow.getFirstColumn().getHierarchy().equals(hierarchy) )
                    {
                        //Insert a copy of the filler tag row's first column into the copied row.
                        AbstractOLAPColumn currentMemberColumnCpy = (AbstractOLAPColumn)fillerTagRow.getFirstColumn().copy(elementFactory, true);
                        currInnerMostRowCpy.insertColumn(currentMemberColumnCpy, currInnerMostRowCpy.getFirstColumn().getTuplePosition());
                    }
                }     
                
                // replaceRow returns the filler row's index, and later copies go at the indices
                // after it. For example, a filler at index 3 with three innermost rows ends as
                // copies at 3, 4 and 5, in innerMostRows order.
                if (currIndex == -1)
                {
                    //The first replacement row will take place of the filler tag row.
                    currIndex = parentRowCycle.replaceRow(fillerTagRow, currInnerMostRowCpy);    
                }
                else
                {
                    //The other replacement rows will be inserted after the filler tag row.
                    currIndex++;
                    parentRowCycle.insertRow(currInnerMostRowCpy, currIndex);
                }
            }
            
            if (fixLinkSuppression)
            {
                //If the row cycle has cells that needs to be suppressed,  links are added so that the cells in rows that are suppressed are also suppressed: 
                for (AbstractOLAPRow innerMostRowCpy : innerMostRowsCpies)
                {
                    if (innerMostRowCpy.getRowsLinkedToThis() != null)
                    {
                        // Links copied from the originals are dropped first, so each list ends up
                        // holding only copies made for this filler row.
                        innerMostRowCpy.getRowsLinkedToThis().clear();
                    }
                }
                
                for (AbstractOLAPRow actionRowCpy : innerMostRowsCpies)
                {
                    // Every copy with the link-suppression action is linked into every copy that
                    // has a list, itself included when it has one; copies whose list is null get
                    // no links. For example, with copies A (action and list), B (list) and C (no
                    // list), A and B each get A.
                    if (actionRowCpy.doesActionTypeApplies (ActionTypeEnum.LINK_SUPPRESSION_TYPE))
                    {
                        for (AbstractOLAPRow linkedRowCpy : innerMostRowsCpies)
                        {
                            if (linkedRowCpy.getRowsLinkedToThis() != null)
                            {
                                linkedRowCpy.addRowLinkedToThis(actionRowCpy);
                            }
                        }
                    }
                }
            }
        }      
    }

    
    /**
     * Fills innerMostRows depth-first in row order. Filler tag rows (any non-zero mark) are
     * skipped, and plain rows are taken. Cycles whose first column is on the hierarchy are
     * descended into, while cycles on another hierarchy are taken whole as single rows.
     */
    private void getInnerMostRowsForHierarchy(OLAPRowCycle rowCycle, IHierarchy hierarchy, List<AbstractOLAPRow> innerMostRows)
    {
        int numberOfRows = rowCycle.getNumberOfRows();        
        for (int i = 0; i < numberOfRows; i++)
        {
            AbstractOLAPRow currNestedRow = rowCycle.getRow(i);
            if (currNestedRow.isFillerTagRow() != 0)
            {
                continue;
            }
            if (!currNestedRow.isCycle())
            {
                innerMostRows.add(currNestedRow);
            }
            else if ( ((OLAPRowCycle)currNestedRow).getFirstColumn().getHierarchy().equals(hierarchy) )
            {
                getInnerMostRowsForHierarchy((OLAPRowCycle)currNestedRow, hierarchy, innerMostRows);             
            }
            else
            {
                innerMostRows.add(currNestedRow);
            }
        }               
    }    


    /**
     * Collects rows marked exactly 1 whose first column is on the hierarchy. It descends only into
     * cycles on the same hierarchy, so cycles on another hierarchy are not searched.
     */
    private void getFillerTagRowsForHierarchy(OLAPRowCycle rowCycle, IHierarchy hierarchy, List<AbstractOLAPRow> fillerTagRows)
    {
        int numberOfRows = rowCycle.getNumberOfRows();        
        for (int i = 0; i < numberOfRows; i++)
        {
            AbstractOLAPRow currNestedRow = rowCycle.getRow(i);
            if (currNestedRow.isFillerTagRow() == 1)
            {
                if (currNestedRow.getFirstColumn().getHierarchy().equals(hierarchy))
                {
                    fillerTagRows.add(currNestedRow);
                }
            }
            else if (currNestedRow.isCycle() && (((OLAPRowCycle)currNestedRow).getFirstColumn().getHierarchy().equals(hierarchy)))
            {
                getFillerTagRowsForHierarchy((OLAPRowCycle)currNestedRow, hierarchy, fillerTagRows);                 
            }
        }         
    }

    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        XQETrace trace = planningEnv.getTrace();
        MDXHierarchize mdxHierarchize = (MDXHierarchize)node;
        
        // A null list means apply already ran on this node or there is nothing to fix.
        if (mdxHierarchize.getAbstractOLAPColumnList() == null)
        {
            traceNodeCondition(false, "This transformation is not required.", trace);
            return false;
        }
        
        boolean result = checkAncestorCrossjoin(mdxHierarchize);
        
        if (result)
        {
        	traceNodeCondition(true, "The transformation is applicable.", trace);
        }
        else
        {
        	traceNodeCondition(false, "The transformation is not applicable.", trace);
        }
        
        return result;
    }

    
    /**
     * Returns true when the node has no crossjoin ancestor. Otherwise it returns false while any
     * other Hierarchize under the crossjoin ancestor that getAncestorOfType returns still holds a
     * column list; the node itself is skipped by identity. After that, the named set definitions
     * are checked.
     */
    private boolean checkAncestorCrossjoin(MDXHierarchize mdxHierarchize)
    {
        IXQEQueryNode mdxCrossjoin = mdxHierarchize.getAncestorOfType(OLAPNodeTypeEnum.MDX_CROSSJOIN);
        if (mdxCrossjoin == null)
        {
            return true;
        }

        // Crossjoin that is a hierarchize ancestor.
        IXQEQueryNode[] nestedHierarchizeList = mdxCrossjoin.getDescendantsOfType(OLAPNodeTypeEnum.MDX_HIERARCHIZE, false);
        for (IXQEQueryNode nestedHierarchize : nestedHierarchizeList)
        {
            if (nestedHierarchize != mdxHierarchize)
            {
                MDXHierarchize currHierarchize = (MDXHierarchize)nestedHierarchize;  
                if (currHierarchize.getAbstractOLAPColumnList() != null)
                {
                    return false;
                }
            }
        }

        return checkCrossjoin(mdxCrossjoin);
    }
    
   
    /**
     * Follows each named set reference under the crossjoin into its definition. It returns false
     * if that definition, or any crossjoin inside it, holds a Hierarchize with a column list.
     * Nested crossjoins are checked recursively in the same way, so chains of named sets through
     * crossjoins are covered. Returns true when nothing pending is found, including when there are
     * no references.
     */
    private boolean checkCrossjoin(IXQEQueryNode mdxCrossjoin)
    {       
        IXQEQueryNode[] nestedNamedSetList = mdxCrossjoin.getDescendantsOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE, true);
        for (IXQEQueryNode nestedNamedSet : nestedNamedSetList)
        {
            MDXNamedSetDefinition currNamedSetDef = ((MDXNamedSetReference)nestedNamedSet).getDefinition();
            IXQEQueryNode[] nestedHierarchizeList = currNamedSetDef.getDescendantsOfType(OLAPNodeTypeEnum.MDX_HIERARCHIZE, false);
            for (IXQEQueryNode nestedHierarchize : nestedHierarchizeList)
            {
                MDXHierarchize currHierarchize = (MDXHierarchize)nestedHierarchize;  
                if (currHierarchize.getAbstractOLAPColumnList() != null)
                {
                    return false;
                }
            }          
            IXQEQueryNode[] nestedCrossjoinList = currNamedSetDef.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CROSSJOIN, false);
            for (IXQEQueryNode nestedCrossjoin : nestedCrossjoinList)
            {
                nestedHierarchizeList = nestedCrossjoin.getDescendantsOfType(OLAPNodeTypeEnum.MDX_HIERARCHIZE, false);
                for (IXQEQueryNode nestedHierarchize : nestedHierarchizeList)
                {
                    MDXHierarchize currHierarchize = (MDXHierarchize)nestedHierarchize;  
                    if (currHierarchize.getAbstractOLAPColumnList() != null)
                    {
                        return false;
                    }
                } 
                if (!checkCrossjoin(nestedCrossjoin))
                {
                   return false;       
                }            
            }            
        }
        return true;
    }
}
