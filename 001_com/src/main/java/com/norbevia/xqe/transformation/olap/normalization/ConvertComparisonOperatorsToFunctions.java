package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Changes the MDX syntax of the Contains, StartsWith and EndsWith comparison operators so that
 * they are generated as functions.
 */
public class ConvertComparisonOperatorsToFunctions extends Transformation
{

   /**
    * Constructor. Setup the name, transformation pass, and trigger type.
    */
   public ConvertComparisonOperatorsToFunctions()
   {
      mName = "Convert Contains, StartsWith, EndsWith operators into functions for SAP LOLAP";
      // Runs late, in pass 46, on comparison nodes of type 1070.
      mPassNumbers = new int[] { 46 };
      mTypes = new int[] { OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR };
   }

   private static final String COMP_OPERATOR_TO_FUNCTION_NOT_NEEDED = "This comparison operator does not " +
   		"need to be transformed.";

   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace = environment.getTrace();
      if (!super.passesNodeCondition(node, environment))
         return false;

      MDXComparisonOperator compNode = (MDXComparisonOperator) node;
      
      // Only the Contains, StartsWith and EndsWith operators are transformed.
      int fnType = compNode.getOperatorType();
      // Operator types 7, 8 and 9 are the three that are turned into functions.
      if (   fnType != MDXComparisonOperator.COMP_OP_CONTAINS  &&
             fnType != MDXComparisonOperator.COMP_OP_STARTSWITH  &&
             fnType != MDXComparisonOperator.COMP_OP_ENDSWITH)
      {
         traceNodeCondition(false,COMP_OPERATOR_TO_FUNCTION_NOT_NEEDED, trace);
         return false;
      }

      // Syntax 0 means not yet transformed; apply sets 2, so a second run is refused.
      if (compNode.getMDXSyntax() != 0)
      {
         // Ignore if the we've already done the transformation
         traceNodeCondition(false,"This comparison operator has already been transformed.", trace);
         return false;
      }

      // Get the query node.
      MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
      if(mdxQuery == null)
      {
         traceNodeCondition(false,"The comparison is not a descendant of an MDXQuery node.", trace);
         return false;
      }

      // Local OLAP always needs the function syntax, whatever the data source type.
      if (mdxQuery.getCapabilities().isSupported("v5.useLocalOLAP"))
      {
         traceNodeCondition(true,
            "The query will be executed by local OLAP and needs transformation.",
            trace);
         return true;
      }

      // TM1 queries in database only mode also need the transformation.
      if (DataSourceTypeEnum.isTM1(mdxQuery.getDataSourceType()) && MultiRequestContext.RequestProcessing.DATABASEONLY == mdxQuery.getRequestProcessing())
      {
         traceNodeCondition(true,
            "The query will be executed by TM1 in database only mode and needs transformation.",
            trace);
         return true;
      }

      String datasourceType = mdxQuery.getDataSourceType();
      IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();
      // Defaults to false when the capability is not set.
      String useLolapForFunctions =
         capabilities.getStringValue("v5.useLOLAPForFunctions", Boolean.FALSE.toString());

      // Exact lower-case match; any other value, such as "False", leads to the transformation.
      if (!DataSourceTypeEnum.isRelational(datasourceType) && useLolapForFunctions.equals("false"))
      {
         traceNodeCondition(false,COMP_OPERATOR_TO_FUNCTION_NOT_NEEDED, trace);
         return false;
      }

      traceNodeCondition(true,"This comparison operator function must be transformed.", trace);
      return true;
   }

   @Override
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      MDXComparisonOperator fn = (MDXComparisonOperator) node;

      // Change the MDX syntax the operator is generated in.
      fn.setMDXSyntax(2);
   }

}
