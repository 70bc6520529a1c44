/*
 * Models a window specification in the SQL node tree. Frame units, frame bounds, name, reference
 * name and two flags are kept as node properties, while the partition, ordering and compute-break
 * parts are child nodes found by type. The support check builds a short signature from the parts
 * that are present and asks the data source capabilities whether that signature is allowed. It
 * then checks, where the frame bounds call for it, that moving frames are allowed, and applies a
 * capability-driven rule that depends on the subtype of the parent aggregate. Each failure records
 * a reason.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

import java.util.List;

public class SQLWindow extends SQLExpression
{
   public static final String PROP_STRING_NAME = "name";
    public static final String PROP_STRING_REFERENCE_NAME = "referenceName";

    public static final String PROP_STRING_WINDOW_FRAME_UNITS = "units";
    public static final String PROP_INTEGER_WINDOW_FRAME_LOWER_BOUND = "lowerBound";
    public static final String PROP_BOOLEAN_PREFILTER = "prefilter";

    public static final String PROP_INTEGER_WINDOW_FRAME_UPPER_BOUND = "upperBound";
    public static final String PROP_SAMPLING_SCOPE = "samplingScope";

    public static final String KEYWORD_PRECEDING = " PRECEDING";
    public static final String KEYWORD_FOLLOWING = " FOLLOWING";
    public static final String KEYWORD_AND = "AND";
    public static final String KEYWORD_UNBOUNDED = " UNBOUNDED";
    public static final String KEYWORD_CURRENT_ROW = " CURRENT ROW";
    
    /**
     * The %1$s slot takes the signature from getWindowSpec, so a window with partition and
     * ordering looks up "olap.Window.Specification[PO]".
     */
    private static final String WINDOW_SPEC_FORMAT = "olap.Window.Specification[%1$s]";
    private static final String WINDOW_MOVING_FRAME = "olap.Window.Frame.Moving";
    /* Special behaviour for sqlserver, partial order by will be ignored for some aggregates. 
     * SUM,MAX,MIN,AVG,COUNT,STDDEV_POP,STDDEV_SAMP,VAR_POP,VAR_SAMP : The terms "Partition ordering" and "Partition frame" 
     * are not applicable for these window functions. The statement is ignored if it is applied.
        FIRST_VALUE, LAST_VALUE: "Partition frame" is not applicable and a missing "Partition ordering" 
        is automatically filled out using the predicate that is used to select the correct report aggregates.
     */
    private static final String SQLSERVER_WINDOW_BEHAVIOUR = "supports.sqlserverWindowBehaviour";
    
    public static final String CONSTANTS_IN_WINDOWS = "supports.constantsInWindows";
    /**
     * Signature letters are appended in the fixed order P, O, F, so a signature is always a
     * subsequence of "POF", and it is empty when no part is present.
     */
    private static final String PARTITION_BY_KEY = "P";
    private static final String ORDER_BY_KEY = "O";
    private static final String FRAME_KEY = "F";
    
   
    /**
     * Parser hook that creates this node tagged with the SQLWINDOW type.
     */
    public static Node jjtCreate( SQLParser p, int id )
    {
        return create( p, id, SQLNodeTypeEnum.SQLWINDOW );
    }
    public void accept( SQLQueryNodeVisitor v, IDataSourceCapabilities datasourceSpecificCapabilities )
    {
        v.visit( this, datasourceSpecificCapabilities );
    }

    public void setName( String name )
    {
        setPropertyValue( PROP_STRING_NAME, name );
    }

    public String getName()
    {
        return (String)getPropertyValue( PROP_STRING_NAME );
    }

    public void setReferenceName( String name )
    {
        setPropertyValue( PROP_STRING_REFERENCE_NAME, name );
    }

    public String getReferenceName()
    {
        return (String)getPropertyValue( PROP_STRING_REFERENCE_NAME );
    }

    public void setWindowFrameUnits( String units )
    {
        setPropertyValue( PROP_STRING_WINDOW_FRAME_UNITS, units );
    }

    public String getWindowFrameUnits()
    {
        return (String)getPropertyValue( PROP_STRING_WINDOW_FRAME_UNITS );
    }

    /**
     * The int is stored boxed; once this property is set, getWindowSpec adds the frame letter and
     * the frame-bound checks in isSupportedImpl apply.
     */
    public void setWindowFrameLowerBound( int lowerBound )
    {
        setPropertyValue( PROP_INTEGER_WINDOW_FRAME_LOWER_BOUND, lowerBound );
    }

    /**
     * Returns null when no lower bound was ever set, which callers treat as "no frame".
     */
    public Integer getWindowFrameLowerBound()
    {
        return (Integer)getPropertyValue( PROP_INTEGER_WINDOW_FRAME_LOWER_BOUND );
    }

    public void setWindowFrameUpperBound( int upperBound )
    {
        setPropertyValue( PROP_INTEGER_WINDOW_FRAME_UPPER_BOUND, upperBound );
    }

    public Integer getWindowFrameUpperBound()
    {
        return (Integer)getPropertyValue( PROP_INTEGER_WINDOW_FRAME_UPPER_BOUND );
    }

    public void setPrefilter( boolean prefilter )
    {
        setPropertyValue( PROP_BOOLEAN_PREFILTER, prefilter );
    }
    
    public boolean isPrefilter()
    {
        // An unset property yields false instead of failing on unboxing null.
        Boolean temp = (Boolean) getPropertyValue( PROP_BOOLEAN_PREFILTER );
        if (temp == null) {
            return false;
        }
        return temp.booleanValue();
    }
    
    /**
     * Is partition used for samplingScope
     */
    public void setSamplingScope( boolean value )
    {
        setPropertyValue( PROP_SAMPLING_SCOPE, value );
    }

    public boolean isSamplingScope()
    {
        // Unset means false, same as isPrefilter.
        Boolean isSamplingScope = (Boolean)getPropertyValue( PROP_SAMPLING_SCOPE );
        if ( null == isSamplingScope )
        {
            return false;
        }

        return isSamplingScope.booleanValue();
    }
    
    @Override
    protected boolean isSupportedImpl( IDataSource dataSource, List<String> unsupportedReasons )
    {
        // The base checks run first; the window checks below only run if they passed.
        boolean isSupported = super.isSupportedImpl( dataSource, unsupportedReasons );
        
        // Ranking-style parents (see isSpecialWindowSpecAgregate) skip both the signature lookup
        // and the moving-frame check.
        if(isSupported && !isSpecialWindowSpecAgregate()){
            isSupported = dataSource.getCapabilities().getBooleanValue( String.format(WINDOW_SPEC_FORMAT,getWindowSpec()));
            if (!isSupported){
                addUnsupportedReason( unsupportedReasons, "Unsupported window specification format", this );
            }else if (getWindowFrameLowerBound() != null && (getWindowFrameLowerBound() != Integer.MIN_VALUE ||
                    (getWindowFrameUpperBound() != null &&
                    (getWindowFrameUpperBound() != Integer.MAX_VALUE && getWindowFrameUpperBound() != 0)))){
                // Reached when a lower bound is set and either it is not Integer.MIN_VALUE, or an
                // upper bound is set that is neither Integer.MAX_VALUE nor 0. For example, lower
                // MIN_VALUE with upper MAX_VALUE skips this lookup, and lower MIN_VALUE with upper
                // 5 requires it. An upper bound with no lower bound never triggers it.
                isSupported = dataSource.getCapabilities().getBooleanValue(WINDOW_MOVING_FRAME);
                if (!isSupported){
                    addUnsupportedReason( unsupportedReasons, "Unsupported window frame moving format", this );
                }
            }
        }
        
        // This runs only if every earlier check passed, so at most one reason is added for a
        // failed window here.
        if (isSupported){
            boolean supportsSQLServerWindowBehaviour = dataSource.getCapabilities().getBooleanValue( SQLSERVER_WINDOW_BEHAVIOUR );
            if(supportsSQLServerWindowBehaviour){
                isSupported = checkSQLServerWindowBehaviour();
                if (!isSupported){
                    addUnsupportedReason( unsupportedReasons, "Special window ordering.", this );
                }
            }
        }
        return isSupported;
    }
    
    @Override
    public boolean isSameExpression( IXQEQueryNode node, boolean compareCalcDefiniton )
    {
        // Frame units and both frame bounds are compared with null-aware equality, then the
        // children pairwise. Name, reference name, prefilter and sampling scope do not take part.
        if( this == node )
        {
            return true;
        }

        // The type test guards the cast below.
        if( node.getType() != SQLNodeTypeEnum.SQLWINDOW )
        {
            return false;
        }

        SQLWindow window = (SQLWindow)node;
        boolean result = true;

        // compare the window frame properties
        if (getWindowFrameLowerBound() == null)
        {
            result = (window.getWindowFrameLowerBound() == null);
        } else {
            result = getWindowFrameLowerBound().equals(window.getWindowFrameLowerBound());
        }
        if (getWindowFrameUnits() == null)
        {
            result &= (window.getWindowFrameUnits() == null);
        } else 
        {
            result &= (getWindowFrameUnits().equals(window.getWindowFrameUnits()));
        }
        if (getWindowFrameUpperBound() == null)
        {
            result &= (window.getWindowFrameUpperBound() == null);
        } else
        {
            result &= getWindowFrameUpperBound().equals(window.getWindowFrameUpperBound());
        }
        
        // compare the children
        result &= getNumberChildren() == window.getNumberChildren();
        // The loop condition stops at the first differing child, so assigning result instead of
        // and-ing it cannot hide an earlier mismatch.
        for( int i = 0; i < getNumberChildren() && result; i++ )
        {
            result = getChild( i ).isSameExpression( window.getChild( i ), compareCalcDefiniton );
        }

        return result;
    }
    
    /**
     * True only when the parent is an aggregate whose subtype is RANK, DENSE_RANK, LAG, LEAD,
     * PERCENT_RANK, NTILE or ROW_NUMBER.
     */
    private boolean isSpecialWindowSpecAgregate(){
        IXQEQueryNode node =  getParent();
        if (node.getType() != SQLNodeTypeEnum.SQLAGGREGATE){
            return false;
        }
        SQLAggregate aggr = ((SQLAggregate)node);
        if (aggr.getSubType() == SQLAggregate.SubType.RANK || aggr.getSubType() == SQLAggregate.SubType.DENSE_RANK || aggr.getSubType() == SQLAggregate.SubType.LAG || 
                aggr.getSubType() == SQLAggregate.SubType.LEAD || aggr.getSubType() == SQLAggregate.SubType.PERCENT_RANK || aggr.getSubType() == SQLAggregate.SubType.NTILE ||
                aggr.getSubType() == SQLAggregate.SubType.ROW_NUMBER){
            return true;
        }
        
        return false;
        
    }
    
    /**
     * A non-aggregate parent always passes. For SUM, MAX, MIN, AVG, COUNT, COUNT_STAR and the four
     * STDDEV/VAR subtypes, any ordering or frame fails: SUM with signature "PO" returns false.
     * FIRST_VALUE and LAST_VALUE fail without an ordering: "P" returns false, "PO" returns true.
     * Every other subtype passes.
     */
    private boolean checkSQLServerWindowBehaviour(){
        boolean result = true;
        IXQEQueryNode node =  getParent();
        if (node.getType() != SQLNodeTypeEnum.SQLAGGREGATE){
            return true;
        }
        SQLAggregate aggr = ((SQLAggregate)node);
        if( aggr.getSubType() == SQLAggregate.SubType.SUM || aggr.getSubType() == SQLAggregate.SubType.MAX || 
           aggr.getSubType() == SQLAggregate.SubType.MIN || aggr.getSubType() == SQLAggregate.SubType.AVG || 
           aggr.getSubType() == SQLAggregate.SubType.COUNT || aggr.getSubType() == SQLAggregate.SubType.COUNT_STAR ||
           aggr.getSubType() == SQLAggregate.SubType.STDDEV_POP || aggr.getSubType() == SQLAggregate.SubType.STDDEV_SAMP ||
           aggr.getSubType() == SQLAggregate.SubType.VAR_POP || aggr.getSubType() == SQLAggregate.SubType.VAR_SAMP  ){
                if (getWindowSpec().contains(ORDER_BY_KEY) || getWindowSpec().contains(FRAME_KEY)){
                    result = false;
                }
        } else if (aggr.getSubType() == SQLAggregate.SubType.FIRST_VALUE || aggr.getSubType() == SQLAggregate.SubType.LAST_VALUE){
           if (!getWindowSpec().contains(ORDER_BY_KEY)){
               result = false;
           }
        }
        
        return result;
    }
    
    /**
     * The signature is derived from child presence and the lower bound only. With a partition
     * child and a lower bound but no sort key list, the result is "PF". An upper bound alone adds
     * nothing.
     */
    private String getWindowSpec(){
        String spec = "";

        if (getPartitionBy()!= null){
            spec = PARTITION_BY_KEY;
        }
       
        if (getOrderBy() != null){
            spec += ORDER_BY_KEY;
        }
        
       if (getWindowFrameLowerBound() != null){
            spec += FRAME_KEY;
        }
        return spec;
    }
    
    public int getType(){
        return SQLNodeTypeEnum.SQLWINDOW;
    }
    
    public SQLPartition createOrGetPartition( IXQENodeFactory nodeFactory )
    {
        // Reuses the first existing partition child, so repeated calls return the same node
        // instead of adding duplicates.
        IXQEQueryNode partition = getFirstChildByType( SQLNodeTypeEnum.SQLPARTITION );
        if( partition != null )
        {
            return (SQLPartition)partition;
        }

        partition = (SQLPartition)nodeFactory.createNode( SQLNodeTypeEnum.SQLPARTITION );
        // The new partition is appended as the last child, which makes getPartitionBy and the "P"
        // signature letter see it from now on.
        addChild( partition );
        return (SQLPartition)partition;
    }

    public SQLSortKeyList createOrGetSortKeyList( IXQENodeFactory nodeFactory )
    {
        // Works like createOrGetPartition, but for the sort key list that backs getOrderBy and the
        // "O" signature letter.
        IXQEQueryNode sqlSortKeyList = getFirstChildByType( SQLNodeTypeEnum.SQLSORTKEYLIST );
        if( sqlSortKeyList != null )
        {
            return (SQLSortKeyList)sqlSortKeyList;
        }

        sqlSortKeyList = nodeFactory.createNode( SQLNodeTypeEnum.SQLSORTKEYLIST );
        addChild( sqlSortKeyList );
        return (SQLSortKeyList)sqlSortKeyList;
    }

    /**
     * Returns the first partition child, or null when there is none; getWindowSpec relies on this
     * null.
     */
    public IXQEQueryNode getPartitionBy()
    {
        IXQEQueryNode[] children = getChildren();
        for( IXQEQueryNode child : children )
        {
            if( child.getType() == SQLNodeTypeEnum.SQLPARTITION )
            {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns the first sort key list child, or null when there is none.
     */
    public IXQEQueryNode getOrderBy()
    {
        IXQEQueryNode[] children = getChildren();
        for( IXQEQueryNode child : children )
        {
            if( child.getType() == SQLNodeTypeEnum.SQLSORTKEYLIST )
            {
                return child;
            }
        }
        return null;
    }

    public IXQEQueryNode getComputeBreak()
    {
        IXQEQueryNode[] children = getChildren();
        for( IXQEQueryNode child : children )
        {
            if( child.getType() == SQLNodeTypeEnum.SQLCOMPUTEBREAK )
            {
                return child;
            }
        }
        return null;
    }
    
    /**
     * True when neither bound is set, or when the bounds span MIN_VALUE to MAX_VALUE, meaning the
     * whole partition. A lower bound with no upper bound gives false, and so do lower MIN_VALUE
     * with upper 0.
     */
    public boolean isReportAggregate(){
        Integer lowerBound = getWindowFrameLowerBound();
        Integer upperBound =  getWindowFrameUpperBound();
        if ( (lowerBound == null && upperBound == null) ||
                (lowerBound != null && upperBound != null &&
                 lowerBound == Integer.MIN_VALUE && upperBound == Integer.MAX_VALUE) ){
            return true;
            
        }
        return false;
    }
}
