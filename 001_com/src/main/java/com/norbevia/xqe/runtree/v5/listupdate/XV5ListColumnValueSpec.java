package com.norbevia.xqe.runtree.v5.listupdate;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public final class XV5ListColumnValueSpec 
{
    private int edgeNum;
    private int rowsetId;
    private int dataItemIndex;
    private String dataItemDecoName;
    
    static final String EDGENUM = "EdgeNum";
    static final String ROWSETID = "RowsetId";
    static final String COLUMNNUM = "ColumnNum";
    static final String COLUMNNAM = "ColumnNam";
    
    public static final String XPRIMARYCOLVALUESPEC = "XPrimaryColValueSpec";
    
    public static final String XV5ERRORCELLUPDATERULE = "XV5ErrorCellUpdateRule";
    
	/** Name used for a projected summary with rollup aggregate none. */
	public static final String PROJECTED_SUMMARY_ROLLUP_NONE = "ProjectedSummaryWithRollupAggregateNone";
	/** Name used for a unknown aggregate summary. */
	public static final String UNKNOWN_AGGREGATE = "UnknownAggregate";
	
    public XV5ListColumnValueSpec(int theEdgeNum,
                                 int theRowsetId,
                                 int theDataItemIndex,
                                 String theDataItemV5Name)
    
    {
        edgeNum = theEdgeNum;
        rowsetId = theRowsetId;
        dataItemIndex = theDataItemIndex;
        // An empty name is stored as null, which means match on edge, rowset and column alone.
        if ((theDataItemV5Name != null) && 
            (theDataItemV5Name.length() == 0))
        {
            dataItemDecoName = null;
        }
        else 
        {
            dataItemDecoName = theDataItemV5Name;
        }
    }
    
    public XV5ListColumnValueSpec() 
    {
    }
    
   /**
     * 
     * @param env PlanningEnvironment
     * @param inputNode Element   
     */
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        //read the properties defined here
        edgeNum = Integer.parseInt(inputNode.attributeValue(EDGENUM));
        rowsetId = Integer.parseInt(inputNode.attributeValue(ROWSETID));
        dataItemIndex = Integer.parseInt(inputNode.attributeValue(COLUMNNUM));
        // Here a missing or empty attribute gives null, as in the constructor.
        String theName = inputNode.attributeValue(COLUMNNAM);
        dataItemDecoName = ((theName != null) && (theName.length() == 0)) ? null : theName;
    }
 

    public void dumpAdditionalAttributes(XQETrace trace)
    {
        trace.attribute(EDGENUM, Integer.toString(getEdgeNum()));
        trace.attribute(ROWSETID, Integer.toString(getRowsetId()));
        trace.attribute(COLUMNNUM, Integer.toString(getDataItemIndex()));
        trace.attribute(COLUMNNAM, getDataItemDecoName());
    }  

    
     public int getEdgeNum()
    {
        return edgeNum;
    }
    
    public int getRowsetId()
    {
        return rowsetId;
    }
    
    public int getDataItemIndex()
    {
        return dataItemIndex;
    }
    
    public String getDataItemDecoName()
    {
        return dataItemDecoName;
    }
    
    /**
     * accepts a row if it contains this object
     *
     * @param columns the column values
     * @return true if this columnValue is part of the row
     * @return false otherwise
     */
    public boolean acceptRow(IValue[] columns)
    {
        boolean bResult = false;
        
        for (int i = 0; i < columns.length; i++)
        {
            IValue aColumn = columns[i];
             // Every column must be a ContextBase or the cast throws; null columns are skipped.
             ContextBase aContextBase = (ContextBase)aColumn;
             
             // All three must match: rowset ID, data-item index, and the edge's positional
             // ordinal.
             if ((aContextBase != null) && 
                  (!aContextBase.isNullContext()) &&
                    (rowsetId == aContextBase.getRowset().getRowsetId()) && 
                        (dataItemIndex == aContextBase.getDataItemIndex()) &&
                        (edgeNum == aContextBase.getRowset().getEdge().getPositionalOrdinal()))
              {          
                  // Once the location matches, the row is accepted only with no name or one of the
                  // two special names; any other name is rejected.
                  if(dataItemDecoName == null)
                  {
                      bResult = true;
                      break;
                  }
                  else if(dataItemDecoName.equals(PROJECTED_SUMMARY_ROLLUP_NONE)) 
                  {
                      // we are done, there is no dataitemdeconame and this is a projected
                      // rollup case
                      bResult = true;
                      break;
                  }
                  else if (dataItemDecoName.equals(UNKNOWN_AGGREGATE))
                  {
                      // we are done, found an unknown aggregate
                      bResult = true;
                      break;
                  }
              } 
        }
        return bResult; 
    }
}
