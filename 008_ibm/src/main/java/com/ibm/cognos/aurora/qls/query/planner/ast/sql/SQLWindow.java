/*
 * Window specification for an analytic function. Frame units and integer bounds are stored as
 * properties. The PARTITION BY and ORDER BY parts are children, found by scanning for the first
 * child whose node type is SQLPARTITION or SQLSORTKEYLIST. The keyword constants are the text
 * pieces of a frame clause. isReportAggregate reads the stored bounds to decide whether the frame
 * spans the whole partition.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SQLWindow extends SQLExpression
{
    public static final String PROP_STRING_NAME = "name";
    
    public static final String PROP_STRING_REFERENCE_NAME = "referenceName";

    public static final String PROP_STRING_WINDOW_FRAME_UNITS = "units";
    
    public static final String PROP_INTEGER_WINDOW_FRAME_LOWER_BOUND = "lowerBound";
    
    public static final String PROP_BOOLEAN_PREFILTER = "prefilter";

    public static final String PROP_INTEGER_WINDOW_FRAME_UPPER_BOUND = "upperBound";

    public static final String KEYWORD_PRECEDING = " PRECEDING";
    
    public static final String KEYWORD_FOLLOWING = " FOLLOWING";
    
    public static final String KEYWORD_AND = "AND";

    public static final String KEYWORD_UNBOUNDED=" UNBOUNDED";
    
    public static final String KEYWORD_CURRENT_ROW=" CURRENT ROW";
    
    public int getType()
    {
        return QueryNodeTypeEnum.SQLWINDOW;
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        sqlEmitter.visit(this);
    }
    
    public void setWindowFrameUnits(String units){
        setPropertyValue(PROP_STRING_WINDOW_FRAME_UNITS, units);
    }
    
    public String getWindowFrameUnits(){
        return (String) getPropertyValue(PROP_STRING_WINDOW_FRAME_UNITS);
    }
    
    /**
     * The bound is boxed when stored, so the getters return null for a bound that was never set,
     * and isReportAggregate relies on that.
     */
    public void setWindowFrameLowerBound(int lowerBound){
        setPropertyValue(PROP_INTEGER_WINDOW_FRAME_LOWER_BOUND, lowerBound);
    }
    
    public Integer getWindowFrameLowerBound(){
        return (Integer) getPropertyValue(PROP_INTEGER_WINDOW_FRAME_LOWER_BOUND);
    }
    
    public void setWindowFrameUpperBound(int upperBound){
        setPropertyValue(PROP_INTEGER_WINDOW_FRAME_UPPER_BOUND, upperBound);
    }
    
    public Integer getWindowFrameUpperBound(){
        return (Integer) getPropertyValue(PROP_INTEGER_WINDOW_FRAME_UPPER_BOUND);
    }
    
    /**
     * Returns the first child of partition type, or null when there is none; any later child of
     * the same type is ignored.
     */
    public IXQEQueryNode getPartitionBy(){
        IXQEQueryNode[] children = getChildren();
        
        for(IXQEQueryNode child: children){
            if(child.getNodeType() == QueryNodeTypeEnum.SQLPARTITION){
                return child;
            }
        }
        
        return null;
    }
    
    /**
     * Returns the first child of sort-key-list type, or null when there is none, with the same
     * first-match rule as getPartitionBy.
     */
    public IXQEQueryNode getOrderBy(){
        IXQEQueryNode[] children = getChildren();
        
        for(IXQEQueryNode child: children){
            if(child.getNodeType() == QueryNodeTypeEnum.SQLSORTKEYLIST){
                return child;
            }
        }
        
        return null;
    }
    
    /**
     * Bounds of (Integer.MIN_VALUE, Integer.MAX_VALUE), or no bounds at all, give true. Bounds of
     * (MIN_VALUE, 0), or only one bound set, give false.
     */
    public boolean isReportAggregate(){
        Integer lowerBound = getWindowFrameLowerBound();
        Integer upperBound = getWindowFrameUpperBound();
        
        // No frame, or a frame from unbounded preceding to unbounded following
        if((lowerBound==null && upperBound==null) || 
            (lowerBound!=null && upperBound!=null &&
             lowerBound.intValue()==Integer.MIN_VALUE && upperBound.intValue()==Integer.MAX_VALUE)){
            return true;
        }
            
        return false;
    }
}
