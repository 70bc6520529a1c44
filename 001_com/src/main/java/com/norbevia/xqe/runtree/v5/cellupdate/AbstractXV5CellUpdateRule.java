package com.norbevia.xqe.runtree.v5.cellupdate;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

/**
 * A rule is a primary cell spec plus intersecting cell specs; rows accepted by them decide where
 * it applies.
 */
public abstract class AbstractXV5CellUpdateRule
{
    private XV5CellSpec primaryCellSpec = null;
    private List<XV5CellSpec> intersectingCellSpecList = new ArrayList<XV5CellSpec>();
    
    AbstractXV5CellUpdateRule()
    {
        
    }
    
    public AbstractXV5CellUpdateRule(XV5CellSpec cellSpec)
    {
        primaryCellSpec = cellSpec;
    }  
    
    public XV5CellSpec getPrimaryCellSpec()
    {
        return primaryCellSpec;
    }

    void setPrimaryCellSpec(XV5CellSpec cellSpec)
    {
        primaryCellSpec = cellSpec;
    }
    
    public List<XV5CellSpec> getIntersectingCellSpecList()
    {
        return intersectingCellSpecList;
    }    
    
    public void addIntersectingCellSpec(XV5CellSpec cellSpec)
    {
       intersectingCellSpecList.add(cellSpec);
    }
    
    public void addIntersectingCellSpec(List<XV5CellSpec> cellSpecs)
    {
        intersectingCellSpecList.addAll(cellSpecs);
    }
    
    /**
     * Add the current row to the map cellSpecToRowIndexMap if one of the cell spec of the rule
     * is satisfied by the row.
     * @param aRow
     * @param rowIndex
     */
    public void acceptRow(RowValue aRow, long rowIndex, HashMap<XV5CellSpec,ArrayList<Long>> cellSpecToRowIndexMap)
    {
        // The primary spec and each intersecting spec are tested separately, so one row may be
        // recorded under several specs.
        if(getPrimaryCellSpec().acceptRow(aRow.getColumns()))
        {
            mapAcceptedCellSpec(getPrimaryCellSpec(), rowIndex, cellSpecToRowIndexMap);
        }
        
        List<XV5CellSpec> intersectingCellSepcList = getIntersectingCellSpecList();
        for(Iterator<XV5CellSpec> it = intersectingCellSepcList.iterator(); it.hasNext();)
        {
            XV5CellSpec anIntersectingSpec = it.next();
            if(anIntersectingSpec.acceptRow(aRow.getColumns()))
            {
                mapAcceptedCellSpec(anIntersectingSpec, rowIndex, cellSpecToRowIndexMap);
            }
        }
    }
    
    private void mapAcceptedCellSpec(XV5CellSpec acceptedCellSpec, long rowIndex, HashMap<XV5CellSpec,ArrayList<Long>> cellSpecToRowIndexMap)
    {
        // Lists are created on first acceptance, so a spec with no accepted row has no map entry,
        // which callers read as no intersection.
        ArrayList<Long> rowIndexList = cellSpecToRowIndexMap.get(acceptedCellSpec);
        if(rowIndexList == null)
        {
            rowIndexList = new ArrayList<Long>();
            cellSpecToRowIndexMap.put(acceptedCellSpec, rowIndexList);
        }
        
        // Row indexes are appended in call order; the same index is added twice if acceptRow is
        // called twice for it.
        rowIndexList.add(new Long(rowIndex));
    }
    
    public String getRuleName()
    {
        return CellUpdateConstants.XCELLUPDATERULE;
    }
    
    /**
     * @return true if rule is applicable to rowIndex; otherwise returns false. A rule
     *         is applicable if, for each edge with a set of row ordinals, that set
     *         contains rowIndex[i].
     */
    public boolean isMatchingRule(long[] rowIndex, List<Long>[] rowIndexSetOnEdge)
    {
       // A missing array or one whose length differs from the number of edges never matches.
       if((rowIndexSetOnEdge == null) || (rowIndexSetOnEdge.length != rowIndex.length))
       {
           return false;
       }
      
       for(int i = 0; i < rowIndex.length; i++)
       {
           long anOrdinal = rowIndex[i];
           // A null entry puts no constraint on that edge.
           if((rowIndexSetOnEdge[i]!= null) && (!rowIndexSetOnEdge[i].contains(anOrdinal)))
           {
               return false;
           }
       }
       
       return true;
    }
     
    /**
     * Evaluates whether column matches the primary cell spec.
     * @param column
     */
    public boolean isMatchingRule(IValue column)
    {
        // The column is wrapped as a one-column row for the primary spec test.
        return getPrimaryCellSpec().acceptRow(new IValue[]{column});
    }

    /**
     * Implemented by derived classes to let other resultsets apply the rule on
     * a cell.
     * 
     * @param cell
     * @return true if the rule was applied, false otherwise.
     */
    public boolean apply(ICell cell)
    {
        return false;
    }

    /**
     * Implemented by derived classes to let other resultsets apply the rule on
     * a column.
     * 
     * @param column
     * @return true if the rule was applied, false otherwise.
     */
    public boolean apply(IValue column)
    {
        return false;
    }
    
    /**
     * Only the last primary cell spec element found is kept; intersecting specs are appended in
     * document order.
     */
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        List<Element> xcellSpecList = inputNode.elements();
        for (ListIterator<Element> itSpec = xcellSpecList.listIterator(); itSpec.hasNext();)
        {
            Element anElement = itSpec.next();
            if (CellUpdateConstants.XPRIMARYCELLSPEC.equals(anElement.getName()))
            {
                XV5CellSpec newPrimaryCellSpec = new XV5CellSpec();
                newPrimaryCellSpec.capture(env, anElement);
                this.setPrimaryCellSpec(newPrimaryCellSpec);
            }
            else if (CellUpdateConstants.XINTERSECTINGCELLSPECS.equals(anElement.getName()))
            {
                List<Element> xintersectingCellSpecList = anElement
                        .elements(CellUpdateConstants.XCELLSPEC);
                for (ListIterator<Element> itIntersectingSpec = xintersectingCellSpecList
                        .listIterator(); itIntersectingSpec.hasNext();)
                {
                    Element intersectingSpec = itIntersectingSpec.next();
                    XV5CellSpec intersectingCellSpec = new XV5CellSpec();
                    intersectingCellSpec.capture(env, intersectingSpec);
                    addIntersectingCellSpec(intersectingCellSpec);
                }
            }
        }
    }


    public void dump(XQETrace trace)
    {
        // Written shape: rule element holding the primary spec, the intersecting spec list, then
        // any subclass elements.
        trace.beginElement(getRuleName(), -1);

        XV5CellSpec aCellSpec = getPrimaryCellSpec();
        trace.beginElement(CellUpdateConstants.XPRIMARYCELLSPEC, -1);
        aCellSpec.dumpAdditionalAttributes(trace);
        trace.endElement(-1);

        trace.beginElement(CellUpdateConstants.XINTERSECTINGCELLSPECS, -1);
        for (Iterator<XV5CellSpec> itCellSpec = getIntersectingCellSpecList().iterator(); itCellSpec.hasNext();)
        {
            aCellSpec = itCellSpec.next();
            trace.beginElement(CellUpdateConstants.XCELLSPEC, -1);
            aCellSpec.dumpAdditionalAttributes(trace);
            trace.endElement(-1);
        }
        trace.endElement(-1);
        dumpAdditionalElements(trace);
        trace.endElement(-1);
    }

    /**
     * Dump additional elements if needed by a derived class.
     * @param trace
     */
    protected void dumpAdditionalElements(XQETrace trace)
    {
    }

}
