/*
 * Query node describing one list summary: the rowset and data item it writes, the rowset and data
 * item being summarized, the detail rowset and data item, a summary function name, a tuple ordinal
 * and a distinct flag. Every value lives in the inherited property store under a string key, so
 * each getter reads back what its setter stored under the same key. The ordinal and the distinct
 * flag are optional and read as -1 and false when unset.
 */
package com.norbevia.xqe.ast.localprocessing.v5;

import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIRowset;

/**
 * A summary rule for a list report summary.
 * A rule consists of a rowset and data item, the rowset and data item it
 * summarizes, the detail rowset and data item, the summary function to apply,
 * a tuple ordinal and a distinct flag.
 */
public final class V5ListReportSummaryRule extends XQEQueryNode
{
    /**
     * RSAPI Rowset 
     */
    private static final String PROPERTY_DETAILROWSET = "detailRowset";
    
    /**
     * RSAPI DataItem
     */
    private static final String PROPERTY_DETAILDATAITEM = "detailDataItem";
    
    /**
     * RSAPI Rowset
     */
    private static final String PROPERTY_ROWSET = "rowset";
    
    /**
     * RSAPI Rowset
     */
    private static final String PROPERTY_SUMMARYFOR_ROWSET = "summaryForRowset";
    
    /**
     * RSAPI DataItem
     */
    private static final String PROPERTY_SUMMARYFOR_DATAITEM = "summaryForDataItem";
    
    /**
     * RSAPI DataItem
     */
    private static final String PROPERTY_DATAITEM = "dataItem";
    
    /**
     * String
     */
    private static final String PROPERTY_SUMMARYFUNCTION = "summaryFunction";
    
    /**
     * Tuple ordinal; -1 when not set
     */
    public static final String PROPERTY_TUPLE_ORDINAL = "tupleOrdinal";
    
    /**
     * Distinct support flag
     */
    public static final String PROPERTY_DISTINCT = "distinct";
    
    /**
     * Possible types of summary operations
     */
    public static final String SUMMARY_SUM = "sum";
    public static final String SUMMARY_MIN = "min";
    public static final String SUMMARY_MAX = "max";
    public static final String SUMMARY_AVG = "avg";
    public static final String SUMMARY_COUNT = "count";
    
    /**
     * Creates an empty rule with no defaults written, so the ordinal and distinct getters rely on
     * their fallback values until their setters are called.
     */
    public V5ListReportSummaryRule()
    {
        super();
    }

	@Override
	public int getType() 
	{
		return LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE;
	}
	
	@Override
	public boolean isOfCategory(int category) 
	{
		if (category == LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE)
			return true;
		return super.isOfCategory(category);
	}
	
	public RSAPIRowset getRSAPIRowset()
	{
		return (RSAPIRowset)getPropertyValue(PROPERTY_ROWSET);
	}

	public void setRSAPIRowset(RSAPIEdgeRowset rowset)
	{
		setPropertyValue(PROPERTY_ROWSET, rowset);
	}
	
	public RSAPIEdgeRowset getSummaryForRSAPIRowset()
	{
		return (RSAPIEdgeRowset)getPropertyValue(PROPERTY_SUMMARYFOR_ROWSET);
	}

	public void setSummaryForRSAPIRowset(RSAPIRowset rowset)
	{
		setPropertyValue(PROPERTY_SUMMARYFOR_ROWSET, rowset);
	}
		
	public RSAPIDataItem getSummaryForDataItem()
	{
		return (RSAPIDataItem)getPropertyValue(PROPERTY_SUMMARYFOR_DATAITEM);
	}

	public void setSummaryForDataItem(RSAPIDataItem dataItem)
	{
		setPropertyValue(PROPERTY_SUMMARYFOR_DATAITEM, dataItem);
	}
	
	public RSAPIDataItem getDataItem()
	{
		return (RSAPIDataItem)getPropertyValue(PROPERTY_DATAITEM);
	}

	public void setDataItem(RSAPIDataItem dataItem)
	{
		setPropertyValue(PROPERTY_DATAITEM, dataItem);
	}

	public String getSummaryFunction()
	{
		return (String)getPropertyValue(PROPERTY_SUMMARYFUNCTION);
	}

	/**
	 * The name is stored as given and is not checked against the SUMMARY_ constants, so any string
	 * is accepted.
	 */
	public void setSummaryFunction(String summaryFunctionName)
	{
		setPropertyValue(PROPERTY_SUMMARYFUNCTION, summaryFunctionName);
	}
	
	/**
	 * Returns -1 when no ordinal was stored. For example, a rule whose setTupleOrdinal was never
	 * called yields -1, while setTupleOrdinal(3) makes this return 3.
	 */
	public int getTupleOrdinalProperty() 
	{
        Integer tupleOrdinal = (Integer)getPropertyValue(PROPERTY_TUPLE_ORDINAL);
        if (tupleOrdinal == null) {
            return -1;
        }
		return tupleOrdinal;
	}
	
	public void setTupleOrdinal(int tupleOrdinal)
	{
        // The ordinal is boxed because the property store holds objects; getTupleOrdinalProperty
        // unboxes it again.
        setPropertyValue(PROPERTY_TUPLE_ORDINAL, new Integer(tupleOrdinal));
	}

    /**
     * An unset flag reads as false, so the rule counts as distinct only after
     * setDistinctProperty(true).
     */
    public boolean getDistinctProperty() 
    {
        Boolean bDistinct = getBooleanPropertyValue(PROPERTY_DISTINCT);
        if (bDistinct == null) {
            return false;
        }
        return bDistinct;
    }
    
    /**
     * Stored as a boxed Boolean and read back through getBooleanPropertyValue.
     */
    public void setDistinctProperty(boolean bDistinct)
    {
        setPropertyValue(PROPERTY_DISTINCT, new Boolean(bDistinct));
    }
    
    /**
     * The detail rowset and the detail data item are separate properties; setting one leaves the
     * other unchanged.
     */
    public void setDetailRSAPIRowset(RSAPIRowset rowset)
    {
        setPropertyValue(PROPERTY_DETAILROWSET, rowset);
    }
    
	public RSAPIDataItem getDetailDataItem()
	{
		return (RSAPIDataItem)getPropertyValue(PROPERTY_DETAILDATAITEM);
	}
	
	public RSAPIRowset getDetailRSAPIRowset()
	{
		return (RSAPIRowset)getPropertyValue(PROPERTY_DETAILROWSET);
	}
	
	public void setDetailDataItem(RSAPIDataItem dataItem)
	{
		setPropertyValue(PROPERTY_DETAILDATAITEM, dataItem);
	}
}
