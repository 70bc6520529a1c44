package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Removes casts marked optional inside foreign query blocks whose data source lacks integer
 * division.
 */
public final class RemoveOptionalCastFromNativeSQL extends RQETransformation
{
   public static final String FALSE = "false";
   public static final String TRUE = "true";
   
   /**
     * Constructor
     */
    public RemoveOptionalCastFromNativeSQL()
    {
       mName = "Remove Optional Cast from Native SQL.";
       mPassNumbers = new int []{ 0 };
       mTypes = new int []{ SQLNodeTypeEnum.SQLCAST };
    }

    /**
     * Remove the Cast node
     * @param node : SQL Cast node.
     * @param environment : Planning environment parameters
     */
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
       // Remove the cast's second child, then the cast node itself.
       node.getChild(1).extract();
       node.extract();
    }

  /**
    * This method determines if an SQL CAST node is "optional", belongs to a
    * foreign query block, and the data source does not support integer division.
    * 
    * @return true if the CAST can be removed.
    */

    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
   {
      XQETrace trace = environment.getTrace();
      boolean status = false;

      SQLCast castNode = (SQLCast)node;

      // and it is "optional"
      if(castNode.isOptional())
      {
         IDataSource dataSource = null;
         SQLQueryBlock qBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
         // Casts outside any query block are never removed.
         if ( null != qBlock)
         {
            if (qBlock.isForeign())
            {
               dataSource = qBlock.getDataSource();

               //If with cast the division result will be integer,
               //then cast couldn't be pruned.
               IDataSourceCapabilities capabilities = dataSource.getCapabilities();
               // A missing capability defaults to "false", so the cast is removable unless integer
               // division is declared supported.
               status = (capabilities.getStringValue("supports.integerDivision", FALSE).equals(FALSE));
            }
         }
      }

      if (status)
      {
         traceQueryCondition(status, "Optional CAST can be removed.", trace);
      }
      else
      {
         traceQueryCondition(status, "Optional Cast can not be removed.", trace);
      }

      return status;
   }
}
