package com.norbevia.xqe.ast.localprocessing.v5;

import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.rsapi.RSAPIRowset;

/**
 * This node is used to produce summary values for lists.
 * It holds the detail rowset the summaries are computed from.
 * 
 */
public final class V5ListReportSummary extends XQEQueryNode
{
    /**
     * Detail Rowset
     */
    private static final String PROPERTY_DETAILROWSET = "detailRowset";
    
    /**
     * Detail rowset is kept as a node property, so it stays null until setDetailRSAPIRowset is
     * called.
     */
    public V5ListReportSummary()
    {
        super();
    }

	@Override
	public int getType() 
	{
		return LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY;
	}
	
	@Override
	public boolean isOfCategory(int category) 
	{
		if (category == LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY)
			return true;
		return super.isOfCategory(category);
	}
	
    public void setDetailRSAPIRowset(RSAPIRowset rowset)
    {
        setPropertyValue(PROPERTY_DETAILROWSET, rowset );
    }	

    public RSAPIRowset getDetailRSAPIRowset()
    {
        // Returns null when no detail rowset has been set.
        return (RSAPIRowset)getPropertyValue(PROPERTY_DETAILROWSET);
    }
}
