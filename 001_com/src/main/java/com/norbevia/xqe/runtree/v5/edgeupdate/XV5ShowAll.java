package com.norbevia.xqe.runtree.v5.edgeupdate;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.v5.V5HybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.List;

/**
 * XV5ShowAll
 * 
 * This is the update runtree object for the dataset. This node cannot be used during planning, it is used as a
 * placeholder to apply updated data during execution.
 * 
 */
public class XV5ShowAll extends AbstractXV5EdgeUpdate
{
    private static final long           serialVersionUID = 0;

    XV5ShowAllSpec mShowAllSpec;
    
    List<IMember> showAllMemberList;
    
    RSAPIDataItem[] originalRSAPIDataItemArray;
    
    /**
     * Returns the node type identifier.
     */
    @Override
    public int getType()
    {
        return XNodeTypeEnum.XV5SHOWALL;
    }

    /**
     * Each call replaces the previous spec; only one show-all spec is kept.
     */
    public void addShowAllSpec(int theEdgeNum, String theDataItemName)
    {
        mShowAllSpec = new XV5ShowAllSpec(theEdgeNum, theDataItemName);
    }
    
    /**
     * @return the showAllMemberList
     */
    public List<IMember> geShowAllMemberList()
    {
        return showAllMemberList;
    }

    /**
     * @param memberList the showAllMemberList to set
     */
    public void setShowAllMemberList(List<IMember> memberList)
    {
        showAllMemberList = memberList;
    }

    /**
     * @return the originalRSAPIDataItemArray
     */
    public RSAPIDataItem[] getOriginalRSAPIDataItemArray()
    {
        return originalRSAPIDataItemArray;
    }

    /**
     * @param aRSAPIDataItemArray the originalRSAPIDataItemArray to set
     */
    public void setOriginalRSAPIDataItemArray(RSAPIDataItem[] aRSAPIDataItemArray)
    {
        originalRSAPIDataItemArray = aRSAPIDataItemArray;
    }

    /**
     * executeImpl 
     * This method is called at execution time and is responsible for creating the V5EdgeUpdateResultSet base
     * class as well as the necessary wrapper classes to encapsulate the underlying in-flight result set data.
     * 
     * @param context
     * @return
     */
    @Override
    protected IValue executeImpl(final XDataContext context)
    {
        // The timer is stopped in the finally block so it ends even when execution throws.
        ZipiTimer zipiTimer = ZipiBridge.startTimer( "DQExecuteRuntree", getNodeTypeName(), ZipiContext.getQRDName() ); //$NON-NLS-1$
        try
        {
            IV5ResultSet sourceResultSet = (IV5ResultSet) ((IExecutable) getChild(0)).execute(context);
    
            // The member list may be null if it was never set; it is passed through as is.
            XV5ShowAllResultSet v5ResultSet = new XV5ShowAllResultSet(context, this, sourceResultSet, mShowAllSpec, showAllMemberList);
        
            // wrap that in a hybrid result set so later updates in the dataset are not optimized away.
            return new V5HybridResultSet(context, v5ResultSet, getId());
        }
        finally
        {
            if( zipiTimer != null )
            {
                zipiTimer.stop();
            }
        }
    }
    
}
