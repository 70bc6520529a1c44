/*
 * Immutable pair naming the positional edge number that receives show-all rows and the data item
 * whose column gets missing members.
 */
package com.norbevia.xqe.runtree.v5.edgeupdate;

public class XV5ShowAllSpec
{
    private int mEdgeNum;
    private String mDataItemName;

    XV5ShowAllSpec(int theEdgeNum, String theDataItemName)
    {
        mEdgeNum = theEdgeNum;
        mDataItemName = theDataItemName;
    }

    public int getEdgeNum()
    {
        return mEdgeNum;
    }

    public String getDataItemName()
    {
        return mDataItemName;
    }
}
