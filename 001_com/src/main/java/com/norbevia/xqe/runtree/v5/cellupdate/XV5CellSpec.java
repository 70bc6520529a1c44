package com.norbevia.xqe.runtree.v5.cellupdate;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * A representation of the CellSpec used to identify a source and target location within a rowset.  
 * The CellSpec contains an edgeNumber, rowsetId, dataItemIndex and dataItemV5Name.  
 * From these identifiers, we should be able to find a location in a rowset.
 */
public final class XV5CellSpec
{
    private int edgeNum;
    private int rowsetId;
    private int dataItemIndex;
    private String dataItemV5Name;

    /* Wildcard string for acceptRow to accept any calculations that intersect with other dimensions */
    public static final String ANYCALC = "AnyIntersectingCalculationName";
    
    /* Wildcard string for acceptRow to accept any database calcs that intersect with another dimension */
    public static final String ANYDBCALC = "AnyIntersectingDatabaseCalculationName";
    
    public static final String EXCLUDE = "Exclude_";
    public static final String EXCLUDE_LINK = "_";
    
    /**
     * Constructor
     * 
     * @param theEdgeNum
     * @param theRowsetId
     * @param theDataItemIndex
     * @param theDataItemV5Name
     */
    public XV5CellSpec(int theEdgeNum, int theRowsetId, int theDataItemIndex, String theDataItemV5Name)
    {
        this.edgeNum = theEdgeNum;
        this.rowsetId = theRowsetId;
        this.dataItemIndex = theDataItemIndex;
        
        // An empty name is stored as null, so it acts as the bind-to-first-member wildcard in
        // acceptRow.
        if(theDataItemV5Name != null && theDataItemV5Name.length() == 0)
        {
            this.dataItemV5Name = null;
        }
        else
        {
            this.dataItemV5Name = theDataItemV5Name;
        }
    }
    
    public XV5CellSpec() 
    {
    }
    
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        edgeNum = Integer.parseInt(inputNode.attributeValue("EdgeNum"));
        rowsetId = Integer.parseInt(inputNode.attributeValue("RowsetId"));
        dataItemIndex = Integer.parseInt(inputNode.attributeValue("ColumnNum"));
        // A missing attribute leaves the name null, which acts as a wildcard. An empty string,
        // unlike in the constructor, is kept as it is.
        dataItemV5Name = inputNode.attributeValue("ColumnNam");
    }
    
    protected void dumpAdditionalAttributes(XQETrace trace)
    {
        trace.attribute("EdgeNum", Integer.toString(getEdgeNum()));
        trace.attribute("RowsetId", Integer.toString(getRowsetId()));
        trace.attribute("ColumnNum", Integer.toString(getDataItemIndex()));
        trace.attribute("ColumnNam", getDataItemV5Name());
    }

    /**
     * @return the edgeNum
     */
    public int getEdgeNum()
    {
        return edgeNum;
    }

    /**
     * @return the rowsetId
     */
    public int getRowsetId()
    {
        return rowsetId;
    }

    /**
     * @return the dataItemIndex
     */
    public int getDataItemIndex()
    {
        return dataItemIndex;
    }

    
    /**
     * @return the v5UniqueName of the dataItem, this uniquely identifies the member across
     * databases, but not across cubes.
     */
    public String getDataItemV5Name()
    {
        return dataItemV5Name;
    }
    
    /**
     * Given a collection of columns, accept the rows that contains a ContextMember/ContextValue reflecting this cellSpec.
     *  
     * @param columns
     * @return true if we accept a member in the column in the cellspec otherwise false
     */
    public boolean acceptRow(IValue[] columns)
    {
        boolean bResult = false;
        for (int i=0; i<columns.length; i++)
        {
            ContextMember aMember = null;
            IValue aColumn = columns[i];
            if(aColumn instanceof ContextValue)
            {
                aMember = ((ContextValue)aColumn).getContextMember();
            }
            else if(aColumn instanceof ContextMember)
            {
                aMember = (ContextMember)aColumn;
            }

            // A column is considered only if its member belongs to the same rowset, data item and
            // edge as this spec. Columns holding other values are skipped.
            if(aMember != null && 
               rowsetId == aMember.getRowset().getRowsetId() &&
               dataItemIndex == aMember.getDataItemIndex() &&
               edgeNum == aMember.getRowset().getEdge().getPositionalOrdinal())
            {
                if(dataItemV5Name == null)
                {
                    //Bind to the first member we find
                    bResult = true;
                    break;
                }
                else if(dataItemV5Name.equals(ANYDBCALC))
                {
                    //Bind to anything that intersects and is a database calculation
                    if(aMember.isDataBaseCalculation())
                    {
                        bResult = true;
                        break;
                    }
                }
                else if(dataItemV5Name.equals(ANYCALC))
                {
                	//Bind to anything that intersects and is a caps "calculation"
                	if (aMember.getMember().getCaption().contains("_CM"))
                	{
                		bResult = true;
                		break;
                	}
                }
                else if(dataItemV5Name.equals(aMember.getV5UniqueName()))
                {
                    //Bind to the member that exactly matches the v5 unique name of dataItemV5Name
                    bResult = true;
                    break;
                }
                else if (dataItemV5Name.startsWith(EXCLUDE))
                {
                    bResult = !dataItemV5Name.contains(EXCLUDE_LINK + aMember.getV5UniqueName() + EXCLUDE_LINK);
                    break;
                }
            }

            
        }
        // If no column qualifies, the result is false.
        return bResult;
    }
}
