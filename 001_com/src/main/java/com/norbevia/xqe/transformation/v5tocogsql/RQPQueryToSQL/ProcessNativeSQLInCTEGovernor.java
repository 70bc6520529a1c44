package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNativeSql;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This transformation processes the nativeSQLInCTE governor during query planning.
 *
 * If the nativeSQLInCTE governor is set to AUTOMATIC:
 * then the SQLWithClause governor is forced to be false,
 * a warning is issued if there is any native SQL present in the query with WITH clause.
 * 
 * If the nativeSQLInCTE governor is set to DT, then the SQLWithClause GOV
 * is forced to be false.
 * 
 * If the nativeSQLInCTE governor is set to PT, then all native SQL present in the
 * query is marked as passThrough.
 * 
 *      
 * else leave it alone.
 *
 */
public class ProcessNativeSQLInCTEGovernor extends RQPTransformation
{
    /**
     * Runs top-down in pass 64, before RemoveRQPSqlNode removes the same node type in pass 69.
     */
    public ProcessNativeSQLInCTEGovernor()
    {
        mName = "Process NativeSQLInCTE governor";

        mPassNumbers = new int[]
                        {
                            64
                        };

        mTypes = new int[]
                        {
                            RQPNodeTypeEnum.RQPSQL,
                        };

        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;

    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        Governors governors = node.getGovernors();
        
        // if AUTOMATIC:
        if (governors.getNativeSQLInCTE() == Governors.NativeSQLInCTE.AUTOMATIC)
        {
            governors.setSqlWithClause(Boolean.FALSE.toString());
            IXQEQueryNode[] natives = node.getDescendantsOfType(SQLNodeTypeEnum.SQLNATIVESQL, false);
            SQLNativeSql nativeSQL = null;
            // If no native SQL matches the condition, nativeSQL ends up as the last node visited,
            // so the warning names that node's text. passesNodeCondition only lets this run when
            // at least one match exists.
            for (IXQEQueryNode n : natives)
            {
                nativeSQL = ((SQLNativeSql) n);
                if (!nativeSQL.isPassThrough() && nativeSQL.hasWithClause())
                {
                    break;
                }
            }
            String nagMsg = XQEMessages.getMessage(XQEMessageKeys.WRN_WithClauseDetectedInNativeSQL,
                XQEMessages.getCurrProductLocale(), nativeSQL.getSqlString());
            environment.getExecutionEnvironment().addNag(nagMsg);
        }
        else
            //if dt, then force false
            if (governors.getNativeSQLInCTE() == Governors.NativeSQLInCTE.DT)
            {
                governors.setSqlWithClause(Boolean.FALSE.toString());
            }
            else 
                //if pt then mark native sql as passThrough
                if (governors.getNativeSQLInCTE() == Governors.NativeSQLInCTE.PT)
                {
                    IXQEQueryNode[] natives = node.getDescendantsOfType(SQLNodeTypeEnum.SQLNATIVESQL, false);
                    for (IXQEQueryNode n : natives)
                    {
                        ((SQLNativeSql) n).setIsPassThrough(true);
                    }
                }       
        // Marked as modified on every path, including when the governor value matches none of the
        // branches.
        environment.setTreeHasBeenModified();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        //check to see if apply to the queryTree.
        Governors governors = node.getGovernors();
        if (governors != null)
        {
            // if nativeSQLInCTE is keep, then don't do anything
            if (governors.getSqlWithClause())
            {
                if (governors.getNativeSQLInCTE() == Governors.NativeSQLInCTE.KEEP)
                {
                    return false;
                }
                else
                {
                    //only if with clause is present in the native sql and not passThrough.
                    IXQEQueryNode[] natives = node.getDescendantsOfType(SQLNodeTypeEnum.SQLNATIVESQL, false);
                    // Passes only when some native SQL still has its own WITH clause and is not
                    // already passThrough. Once PT marks every node passThrough, this check is
                    // false.
                    for (IXQEQueryNode n : natives)
                    {
                        SQLNativeSql nativeSQL = (SQLNativeSql) n;
                        if (!nativeSQL.isPassThrough() && nativeSQL.hasWithClause())
                        {
                            return true;
                        }
                    }
                }
            }
        }       
        return false;
    }
}
