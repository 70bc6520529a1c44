package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * Time and Timestamp literals normalization transformation. 
 * This transformation performs the following optimizations:   
 *     - SQPortal symbol "23:59:59.999000000" may not be supported by a data source. As a
 *       replacement, we use the end time defined by the data source for all Time and
 *       Timestamp literals.
 * 
 */

public class NormalizeSQLLiteral extends RQETransformation
{
    // SQPortal end time symbol which may not be supported by a data source.
	private static final String SPACE = " ";
	/**
	 * The literal must match this string exactly, including all nine fraction digits, to be
	 * rewritten.
	 */
	private static final String UNSUPPORTED_END_TIME = "23:59:59.999000000";
    // The exception key which is mapped to the desired end time which is supported by a data source.
	private static final String LITERALEXCEPTION = "literals.exception.End_Time_Literal";
	
    /**
     * Default constructor.
     */
    public NormalizeSQLLiteral()
    {
        mName = "Normalize SQLLiteral node.";
        mPassNumbers = new int[] {1};
        mTypes = new int[] {SQLNodeTypeEnum.SQLFILTER};
        // Bottom-up mode visits the filter's descendants before the filter itself.
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }
    
    /**
     * Apply the normalization of the SQL literals.
     * @param node Node to be transformed
     * @param environment Planning environment
     */
    public void apply(IXQEQueryNode node, 
                       IPlanningEnvironment environment)
    {
    	SQLQueryBlock qBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSourceCapabilities capabilities = qBlock.getDataSource().getCapabilities();
        SQLQueryNode predicate = ((SQLFilter)node).getPredicate();
		// passesNodeCondition returns true only when this is non-null, so replace never gets a
		// null target here.
		String targetTime = getEndDayOfTimeStr(capabilities);
		// Correct the end time for all Time and Timestamp literals.
		List<IXQEQueryNode> litList =
				predicate.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLLITERAL, false);
		for (int i = 0; i < litList.size(); i++) {
			SQLLiteral litNode = (SQLLiteral)litList.get(i);
			if (litNode.getDataType().isTime() || litNode.getDataType().isTimestamp()) {
				// A timestamp prints as "date time" and a time as "time" alone; only the part
				// after the first space is compared. For example "2000-01-01 23:59:59.999000000"
				// becomes the date, a space, and the data source's end time.
				String valueArray[] = litNode.getValue().toString().split(SPACE);
				if (valueArray.length == 1
						&& valueArray[0].compareTo(UNSUPPORTED_END_TIME) == 0) {
					String newStr = valueArray[0].replace(
							UNSUPPORTED_END_TIME, targetTime);
					// The literal is set to a String value here, not to a typed data value.
					litNode.setValue(newStr);
				} else
				if (valueArray.length > 1
						&& valueArray[1].compareTo(UNSUPPORTED_END_TIME) == 0) {
					String newStr = valueArray[1].replace(
							UNSUPPORTED_END_TIME, targetTime);
					String finalStr = valueArray[0] + SPACE + newStr;
					litNode.setValue(finalStr);
				}
			}
		}
    }

    
    /**
     * Applies when XQE has to perform the normalization of Time/Timestamp 
     * literal in a foreign query block.
     * @param node Node to be checked
     * @param environment Planning environment
     * @return True if the node passes all optimization conditions.
     */
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
       
        SQLQueryBlock qBlock = 
        	(SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        
        // The rule runs only in foreign blocks, the reverse of the other Normalize rules, because
        // the end-time replacement comes from the target data source.
        boolean status = qBlock != null 
            && qBlock.isForeign();
        
        if (status)
        {
            // Check the literals for Time and Timestamp literals which have the 
            // unsupported symbol - UNSUPPORTED_END_TIME. If not 
            // being found, the transformation could be skipped safely.
        	SQLQueryNode predicate = ((SQLFilter)node).getPredicate();
			List<IXQEQueryNode> litList =
				predicate.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLLITERAL, false);
			// A predicate with no literals cannot need a rewrite.
			if (litList.size() == 0)
       			status = false;
			else {
				IDataSourceCapabilities capabilities = qBlock.getDataSource().getCapabilities();
                String getStr = getEndDayOfTimeStr(capabilities);
                // With no end-time key in the capabilities, nothing can be substituted, so the
                // rule is skipped.
                if (getStr != null) {
                	status = false;
                	for (int i = 0; i < litList.size(); i++) {
                        SQLLiteral litNode = (SQLLiteral)litList.get(i);
                        if (litNode.getDataType().isTime() || litNode.getDataType().isTimestamp()) {
                    		// This uses getString() while apply uses toString(); both must give
                    		// the same text for the check to match the rewrite.
                    		String litValue[] = litNode.getValue().getString().split(SPACE);
                            if (litValue.length == 1) {
                            	status = litValue[0].compareTo(UNSUPPORTED_END_TIME) == 0;
                            } else{
                            	status = litValue[1].compareTo(UNSUPPORTED_END_TIME) == 0;
                            }
                            if (status) {
                            	// One matching literal is enough; apply then rewrites every match
                            	// in the predicate.
                            	break;
                            }
                        }
                    }
                } else {
               		status = false;
                }
			}
        }
        
        if (status)
        {
            traceQueryCondition(status, "Time or Timestamp literal can be normalized.", trace);
        }
        else
            traceQueryCondition(status, "Time or Timestamp literal can't be normalized.", trace);
        return status;
    }

   /**
    * Get the desired end day of time literal String defined in the data source
    * capabilities. It will be mapped to the SQPortal unsupported symbol - "23:59:59.999000000". 
    * Otherwise, return null. 
    */
   private String getEndDayOfTimeStr(IDataSourceCapabilities capabilities) {
	   // The default is null, and a null result disables the rule.
	   String pattern = capabilities.getStringValue(LITERALEXCEPTION, null);
	   return pattern;
   }
}
