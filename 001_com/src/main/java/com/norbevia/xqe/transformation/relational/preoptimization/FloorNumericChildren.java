/*
 * Wraps numeric arguments of date-add functions (ADD_YEARS through ADD_MINUTES) and of SUBSTRING
 * and SUBSTRINGR in a FLOOR function. An argument is wrapped when its data type is decimal or
 * approximate numeric and it is not already a FLOOR call. passesNodeCondition and apply both use
 * childNeedsFlooring, so the arguments that made a node qualify are exactly the ones that get
 * wrapped. Runs in pass 0 on SQLFUNCTION nodes.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

public class FloorNumericChildren 
extends RQETransformation 
{

    public FloorNumericChildren()
    {
        mName = "convert datetime plus numeric to Standard SQL";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLFUNCTION };
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    { 
        XQETrace trace = environment.getTrace();
        SQLFunction.SubType subType = ((SQLFunction)node).getSubType();
        
        // Any other subtype fails at once and its arguments are never examined.
        boolean status =  subType == SQLFunction.SubType.ADD_YEARS
                || subType == SQLFunction.SubType.ADD_QUARTERS
                || subType == SQLFunction.SubType.ADD_MONTHS
                || subType == SQLFunction.SubType.ADD_WEEKS
                || subType == SQLFunction.SubType.ADD_DAYS
                || subType == SQLFunction.SubType.ADD_HOURS
                || subType == SQLFunction.SubType.ADD_MINUTES
                || subType == SQLFunction.SubType.SUBSTRING
                || subType == SQLFunction.SubType.SUBSTRINGR;

        if (status){
            boolean childrenStatus = false;
            // One qualifying argument is enough, so the loop stops at the first; a function with
            // no children ends with childrenStatus false.
            for (IXQEQueryNode child : node.getChildren()){
                childrenStatus |= childNeedsFlooring( child);  
                if (childrenStatus) {
                    break;
                }
            }
            status = status && childrenStatus;
        }
                   
        if (status)
        {
            traceQueryCondition(status, "Expression needs to be converted.", trace);
        }
        else
        {
            traceQueryCondition(status, "Expression does not need to be converted.", trace);
        }

        return status;
    }


    private boolean childNeedsFlooring(IXQEQueryNode node){
        // For example, a DECIMAL argument gives true, an INTEGER argument gives false, and FLOOR
        // over a DECIMAL gives false, which keeps a second visit from wrapping the same argument
        // again.
        return !isFloorFunction(node) && (((SQLQueryNode)node).getDataType().isDecimal()  || ((SQLQueryNode)node).getDataType().isApproximateNumeric());   
    }

    private boolean isFloorFunction(IXQEQueryNode node){
        if (node instanceof SQLFunction){
            return ((SQLFunction) node).getSubType() == SQLFunction.SubType.FLOOR;
        }else {
            return false;
        }
    }
    
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();

        for (IXQEQueryNode child : node.getChildren()){
            if (childNeedsFlooring( child)) {
                // A fresh FLOOR node is built for each qualifying argument, and insertParent puts
                // it above that argument.
                SQLFunction floorNode = (SQLFunction) factory.createNode(SQLNodeTypeEnum.SQLFUNCTION);
                    floorNode.setSubType(SQLFunction.SubType.FLOOR);
                    child.insertParent(floorNode);
            }
        }     
    }
}
