package com.norbevia.xqe.transformation.olap.provider.msas;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXDateTimeConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

import java.sql.Timestamp;

/**
 * On msas, the dateTime value used in comparison cannot have the milliseconds part. So we have
 * to get rid of it.
 */
public final class FixMSASDateTimeValue extends ProviderTransformation
{
    private static final String[] PROVIDER_TYPES = new String[] {
            "YK",
            "M8",
            "M12",
            "M14",
            "M16",
            "M17",
            "M19",
            "MAZ", 
            "XO", 
            "X5",
            "X8"
    };

    /**
     * Node property marking a constant already trimmed.
     */
    final static String TRIMMING_DONE = "dateTimeValueTrimmed";

    public FixMSASDateTimeValue()
    {
        super(PROVIDER_TYPES);
        mName = "Fix msas dateTime value";
        mPassNumbers  = new int [] { 46 };
        mTypes        = new int [] { OLAPNodeTypeEnum.MDX_DATETIME_CONSTANT } ;
    }

    /**
     * On msas, the dateTime value used in comparison cannot have the milliseconds part. So we
     * have to get rid of it.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
    {
        MDXDateTimeConstant dateTimeConst = (MDXDateTimeConstant) node;

        Value dateTimeValue = dateTimeConst.getConstantValue();
        // The Timestamp is changed in place and set back into the Value, then into the constant.
        Timestamp tsValue = dateTimeValue.getTimestamp();
        // Clears every fraction of a second, not just milliseconds; for example 10:15:30.250
        // becomes 10:15:30.000.
        tsValue.setNanos(0); // removes all fraction of seconds.
        dateTimeValue.set(tsValue);
        ((MDXDateTimeConstant) node).setConstantValue(dateTimeValue);
        node.setPropertyValue(TRIMMING_DONE, Boolean.TRUE);

    }

    /**
     * 1) make sure the parent of this dateTime constant is a comparison operator
     * 2) make sure the trimming has not been done already
     * 3) make sure the value has a fraction of seconds to trim
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
    {
        XQETrace trace = planningEnvironment.getTrace();

        boolean passed = false;

        if (!super.passesNodeCondition(node, planningEnvironment))
        {
            return passed;
        }

       // Child categories are checked before the parent is read.
       node.throwOnInvalidChildCategories();
       
       // Only constants that are direct operands of a comparison are trimmed.
       if (!node.getParent().isOfCategory(OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR)) {
           traceNodeCondition(passed, "Transformation only needed for comparison on dateTime constant.", trace);
           return passed;
       }
       
       //double check that it is not already done.
       String trimmingMsasDone = TRIMMING_DONE;
		// Guards against trimming twice even though a trimmed value already has zero nanos.
		if (node.getPropertyValue(TRIMMING_DONE) != null) {
			traceNodeCondition(passed, "Trimming of millisecond for msas dateTime already applied.",
					trace);
			return passed;
		}
       
       // make sure there is a fraction of seconds
       boolean timePresent = true;
       MDXDateTimeConstant dateTimeConst = (MDXDateTimeConstant) node;
       Value dateTimeValue = dateTimeConst.getConstantValue();
       Timestamp tsValue = dateTimeValue.getTimestamp();
       // A whole-second value needs no change, so the node is left unmarked.
       if (tsValue.getNanos() == 0) {
           timePresent = false;
       }
       
       if (!timePresent) {
           traceNodeCondition(passed, "No nanos, no need to trim.", trace);
           return passed;
       }
       
       passed = true;
       traceNodeCondition(passed, "MSAS dateTime value can't have millisecond part.", trace);

       return passed;
   }

}
