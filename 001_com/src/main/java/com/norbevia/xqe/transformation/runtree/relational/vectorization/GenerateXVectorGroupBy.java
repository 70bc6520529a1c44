package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.qep.QEPGroupBy;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorColumn;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorGroupBy;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Turns a group-by plan node into a vectorized group-by whose output columns are laid out as
 * grouping columns, then non-grouping columns, then set function results.
 */
public class GenerateXVectorGroupBy extends RQEVectorTransformation
{
    /** Constructs this query transformation. */
    public GenerateXVectorGroupBy()
    {
        mName = "Generate XVectorGroupBy node.";
        mTypes = new int[]{QEPNodeTypeEnum.QEPGROUPBY};
    }

    /**
     * @param node IXQEQueryNode
     * @param environment 
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQENodeFactory factory = environment.getNodeFactory();
        XVectorGroupBy xNode = (XVectorGroupBy)factory.createXNode(XNodeTypeEnum.XVECTORGROUPBY);
        apply(node, xNode, factory);
    }
    
    /**
     * Common routine for the group by and hash group by transformations.
     * 
     * @param node The group by query plan node to convert.
     * @param xNode The vectorized group by node.
     * @param factory The node factory.
     */
    static void apply(IXQEQueryNode node, XVectorGroupBy xNode, XQENodeFactory factory)
    {
        QEPGroupBy groupBy = (QEPGroupBy)node;

        // The output value list is expected as the second child of the plan node.
        SQLValueList vList = (SQLValueList)groupBy.getChild(1);
        SQLGroupByList gList =  groupBy.getGroupByList();
        IXQEQueryNode[] origOutputList = vList.getChildren();

        int nGroupCols = 0;
        if (gList != null) {
            nGroupCols = gList.getNumberChildren();
        }
        
        // Handle grouping columns -- get the original column numbers.
        int[] groupCols = new int[nGroupCols];
        
        for (int i = 0; i < nGroupCols; i++) {
            // Blob grouping keys are rejected at plan time.
            if (((SQLQueryNode)gList.getChild(i)).getDataType().isBlob()) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_GroupByNotAllowed);
            }
            // Only column references give a column number; other grouping expressions leave their
            // slot at 0.
            if( gList.getChild(i).getType() == SQLNodeTypeEnum.SQLFID ) {
                SQLFid fid = (SQLFid) gList.getChild(i);
                groupCols[i] = fid.getVirtualColumnNo();
            }
        }


        // Collect the columns in the output list that:
        //     a. are not grouping columns
        //     b. aren't in the set function list
        List<IXQEQueryNode> list = vList.getDescendantsOfTypeOrdered(XNodeTypeEnum.XVECTORCOLUMN, new int[]{XNodeTypeEnum.XSETFUNCTION, XNodeTypeEnum.XSEARCH});
        
        ArrayList<Integer> nonGroupingColumns = new ArrayList<Integer>();
        
        Iterator<IXQEQueryNode> iter = list.iterator();
        while (iter.hasNext()) {
            XVectorColumn column = (XVectorColumn)iter.next();

            int columnNo = column.getColumnNo();

            // Check grouping columns.
            boolean add = true;
            for (int j = 0; j < groupCols.length; j++) {
                if (columnNo == groupCols[j]) {
                    add = false;
                    break;
                }
            }
            
            // If not a grouping column and not already added, add to list.
            if (add) {
                // Duplicates are removed so each source column gets a single output position.
                Iterator<Integer> iterator = nonGroupingColumns.iterator();
                
                while (iterator.hasNext()) {
                    Integer integer = iterator.next();
                    
                    if (integer.intValue() == columnNo) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    nonGroupingColumns.add(new Integer(columnNo));
                }
            }
        }
        
        // Set non-grouping columns.
        int[] nonGroupCols = new int[nonGroupingColumns.size()];
        if (nonGroupingColumns.size() > 0) {
            for (int i = 0; i < nonGroupCols.length; i++) {
                nonGroupCols[i] = nonGroupingColumns.get(i).intValue();
            }
        }
        
        // Update column numbers based on natural order of group by operator
        for (int i = 0; i < list.size(); i++) { // Reset column nos from vList so they match output order.

            boolean found = false;
            XVectorColumn xColumn = (XVectorColumn)list.get(i);

            // Check grouping columns
            for (int j = 0; j < groupCols.length; j++) {
                // A matched column is renumbered at once; the found flag stops the non-grouping
                // check from remapping the new number.
                if (xColumn.getColumnNo() == groupCols[j]) {
                    xColumn.setColumnNo(j);
                    found = true;
                    break;
                }
            }
            
            // Check non-grouping columns
            for (int j = 0; j < nonGroupCols.length && !found; j++) {
                if (xColumn.getColumnNo() == nonGroupCols[j]) {
                    xColumn.setColumnNo(groupCols.length + j);
                    break;
                }
            }
        }
        
        // Collect the set functions in the output list.
        List<IXQEQueryNode> setFunctionList = vList.getDescendantsOfTypeOrdered(XNodeTypeEnum.XSETFUNCTION, false);
        XVectorSetFunction[] functionList = new XVectorSetFunction[setFunctionList.size()];
        setFunctionList.toArray(functionList);

        // Replace set functions in the output list with a column reference (i.e., reset columns numbers).
        for (int i = 0; i < functionList.length; i++) {
            XVectorColumn xColumn = (XVectorColumn)factory.createXNode(XNodeTypeEnum.XVECTORCOLUMN);
            xColumn.setContextNo(0);
            // Set function results follow all grouping and non-grouping columns, in the order they
            // appear in the output list.
            xColumn.setColumnNo(groupCols.length + nonGroupCols.length + i);
            xColumn.setDataType(functionList[i].getDataType());
            functionList[i].exchange(xColumn);

            // Since we are removing the setfunction node from the output list, reset its parent to the column parent.
            IXQEQueryNode parent = xColumn.getParent();
            // The detached set function keeps a parent link so it still resolves within the output
            // list.
            functionList[i].setParent(parent);
        }

        // Move the lists from the plan node to the vectorized node
        if(gList!=null)
            groupBy.detachChild(gList);
        groupBy.detachChild(vList);
        // The output list is captured after the set functions were replaced, so it holds only
        // column references and expressions.
        XVectorExpression[] outputList=new XVectorExpression[vList.getNumberChildren()];
        System.arraycopy(vList.getChildren(), 0, outputList, 0, vList.getNumberChildren());
        for(int i=0;i<origOutputList.length;i++)
        {
            origOutputList[i].setParent(xNode);
        }
        
        xNode.setOutputList(outputList);
        xNode.setGroupByList(groupCols);
        xNode.setNonGroupByList(nonGroupCols);
        xNode.setFunctionList(functionList);
        // The context has one output column per output list entry.
        xNode.setVectorizationContext(new XVectorContext(outputList.length));
        node.exchange(xNode, true);
    }
    
    
    /**
     * Checks that the group by has grouping columns or non-grouping columns.
     *
     * @param node IXQEQueryNode
     * @param environment
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        SQLValueList vList = (SQLValueList)node.getChild(1);
        List<IXQEQueryNode> nonGroupingColumnList = vList.getDescendantsOfTypeOrdered(XNodeTypeEnum.XVECTORCOLUMN, new int[]{XNodeTypeEnum.XSETFUNCTION, XNodeTypeEnum.XSEARCH});
        
        // A group by with neither grouping columns nor plain output columns cannot be vectorized.
        boolean status = ((QEPGroupBy)node).getGroupByList() != null || nonGroupingColumnList.size() != 0;

        if(status) {
            traceQueryCondition(status, "Vectorized group by operator can be generated.", trace);
        }
        else {
            traceQueryCondition(status, "Vectorized group by operator cannot be generated.", trace);
        }

        return status;
    }


}
