/*
 * Rewrites an MDX date-time constant in pass 41 by parsing its string with DATEFORMAT and
 * formatting it back, so any text past the pattern, such as a time part, is dropped. apply does
 * the rewrite and sets the APPLIED flag whether parsing succeeds or fails. passesNodeCondition
 * accepts any constant of the registered type that the base check allows and that does not yet
 * carry the flag, so each constant is rewritten at most once.
 */
package com.norbevia.xqe.transformation.olap.provider.essbase;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXDateTimeConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQETrace;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

// Drop time part in essbase.
public class FixEssbaseDateTimeValue extends EssbaseTransformation
{
    /**
     * Property key read and written on the node to record that the rewrite has already run on it.
     */
    public static final String APPLIED = "isApplied"; //$NON-NLS-1$ 
    public static final String DATEFORMAT = "yyyy-mm-dd"; //$NON-NLS-1$ 

    public FixEssbaseDateTimeValue()
    {
        mName = "Drop time part in essbase."; //$NON-NLS-1$ 

        mPassNumbers = new int[] { 41 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_DATETIME_CONSTANT };
    }

    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        Value dateString = ( (MDXDateTimeConstant) node ).getConstantValue();
        // parse reads only as much of the string as the pattern covers, so "2020-05-01 10:30:00"
        // yields a Date and format then gives back "2020-05-01", losing the trailing time text.
        DateFormat dateFormat = new SimpleDateFormat( DATEFORMAT ); //$NON-NLS-1$ 
        Date convertedDate = null;
        try
        {
            convertedDate = dateFormat.parse( dateString.getString() );
        }
        catch ( ParseException ex )
        {
            // After a parse failure the constant is left as it is and marked so it is not retried.
            XQEDebugLog.err.println( "Parsing Date Error" ); //$NON-NLS-1$
            node.setPropertyValue( APPLIED, true );
            return;
        }
        String reportDate = dateFormat.format( convertedDate );
        DateValue dtValue = DataValueFactory.createDateValue();
        dtValue.set( reportDate );

        ( (MDXDateTimeConstant) node ).setConstantValue( dtValue );
        node.setPropertyValue( APPLIED, true );
    }

    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;

        if ( !super.passesNodeCondition( node, environment ) )
        {
            return false;
        }

        // If APPLIED is true, this transformation has been applied before
        boolean isApplied = false;
        Boolean propValue = (Boolean) node.getPropertyValue( APPLIED );
        if ( propValue != null )
        {
            isApplied = propValue.booleanValue();
        }
        if ( isApplied )
        {
            traceNodeCondition( status, "The DateTime Constant value has already been resolved.", trace ); //$NON-NLS-1$
            return false;
        }

        // Past the base and flag checks every constant qualifies; the string's content is not
        // checked here, so a malformed value is found only when apply parses it.
        status = true;
        traceNodeCondition( status, "The datetime constant exists.", trace ); //$NON-NLS-1$

        return status;
    }
}
