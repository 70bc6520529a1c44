/*
 * Rewrites, in pass 44, a comparison between a date-time property and a date-time constant or
 * date-time parameter so that both sides compare as dates. passesNodeCondition accepts only the
 * six equality and ordering operators with that operand shape and no APPLIED flag. apply picks one
 * of two rewrites from the enclosing MDX query: with local OLAP in use and remote processing not
 * forced, the property side is wrapped in a VBA format node; otherwise the value side is moved
 * under a TODATEEX node with a format string. The flag set at the end stops the comparison from
 * being rewritten twice.
 */
package com.norbevia.xqe.transformation.olap.provider.essbase;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXExternalFunction;
import com.norbevia.xqe.ast.olap.CogMDXProperties;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXDateTimeConstant;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXStringConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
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

// Resolves comparisons of date type values.
// If it's LOLAP, the property is wrapped in a VBA format function. Otherwise, the value is wrapped in a toDate call.
public class ResolveDateComparison extends EssbaseTransformation
{
    public static final String APPLIED = "isApplied"; //$NON-NLS-1$ 
    public static final String DATEFORMAT = "yyyy-mm-dd"; //$NON-NLS-1$ 

    public ResolveDateComparison()
    {
        mName = "Resolve Date Type value comparison in essbase."; //$NON-NLS-1$ 

        mPassNumbers = new int[] { 44 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR };
    }

    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        boolean isLOLAP = false;
        // The comparison must sit under an MDX query node, as the ancestor is cast and used
        // directly.
        IXQEQueryNode cogMDXQueryNode = node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
        IDataSourceCapabilities capabilities = ( (MDXQuery) cogMDXQueryNode ).getCapabilities();
        // The local OLAP path is taken only when the capability is supported and the query is not
        // forced to run remotely; if either fails, the TODATEEX path is used.
        if ( capabilities.isSupported( "v5.useLocalOLAP" ) && !( (MDXQuery) cogMDXQueryNode ).getForceRemoteQueryProcessing() )
        {
            isLOLAP = true;
        }

        IXQENodeFactory factory = environment.getNodeFactory();

        if ( isLOLAP )
        {
            // If it's LOLAP, we use VBA format function
            CogMDXExternalFunction vbaFormat = (CogMDXExternalFunction) factory.createNode( OLAPNodeTypeEnum.MDX_MS_VBA_FORMAT );

            IXQEQueryNode property = node.getChild( 0 );

            // Only the property side is wrapped here; the value child is left as it is.
            property.insertParent( vbaFormat );
        }
        else
        {
            // If it's Essbase, we use toDate to cast it to datetime type
            IXQEQueryNode value = node.getChild( 1 );
            // The value is detached so it can be re-added under TODATEEX; the format string is
            // added first, giving TODATEEX the child order format, then value.
            value.detach();

            IXQEQueryNode toDateEx = factory.createNode( OLAPNodeTypeEnum.MDX_TODATEEX );
            IXQEQueryNode format = factory.createNode( OLAPNodeTypeEnum.MDX_STRING_CONSTANT );
            ( (MDXStringConstant) format ).setConstantValue( DATEFORMAT );

            toDateEx.addChild( format );

            // Rebuild the date time value without its time part
            if ( value.getType() == OLAPNodeTypeEnum.MDX_DATETIME_CONSTANT )
            {
                Value dateString = ( (MDXDateTimeConstant) value ).getConstantValue();
                DateFormat dateFormat = new SimpleDateFormat( DATEFORMAT ); //$NON-NLS-1$ 
                Date convertedDate = null;
                try
                {
                    convertedDate = dateFormat.parse( dateString.getString() );
                }
                catch ( ParseException ex )
                {
                    XQEDebugLog.err.println( "Parsing Date Error" ); //$NON-NLS-1$
                }
                // After a parse failure convertedDate stays null, so the constant keeps its
                // original text but is still wrapped in TODATEEX.
                if ( convertedDate != null )
                {
                    String reportDate = dateFormat.format( convertedDate );
                    DateValue dtValue = DataValueFactory.createDateValue();
                    dtValue.set( reportDate );

                    ( (MDXDateTimeConstant) value ).setConstantValue( dtValue );
                }
            }

            toDateEx.addChild( value );

            // addChild appends, so in a two-operand comparison TODATEEX takes the slot the
            // detached value left, as child 1.
            node.addChild( toDateEx );
        }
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
            traceNodeCondition( status, "The date comparison has already been resolved.", trace ); //$NON-NLS-1$
            return false;
        }

        int operatorType = ( (MDXComparisonOperator) node ).getOperatorType();

        switch ( operatorType )
        {
        case MDXComparisonOperator.COMP_OP_EQ:
        case MDXComparisonOperator.COMP_OP_NEQ:
        case MDXComparisonOperator.COMP_OP_GT:
        case MDXComparisonOperator.COMP_OP_LT:
        case MDXComparisonOperator.COMP_OP_LEQ:
        case MDXComparisonOperator.COMP_OP_GEQ:
            // The operand shape is checked in order: child 0 must be a date-time property node,
            // and child 1 either a date-time constant or a date-time parameter value; any other
            // operator goes to default and status stays false.
            if ( node.getChild( 0 ).getType() == OLAPNodeTypeEnum.COGMDX_PROPERTIES )
            {
                if ( ( (CogMDXProperties) node.getChild( 0 ) ).isDateTimeProperty() )
                {
                    if ( node.getChild( 1 ).getType() == OLAPNodeTypeEnum.MDX_DATETIME_CONSTANT || node.getChild( 1 ).getType() == OLAPNodeTypeEnum.MDX_PARAMETER_DATE_TIME_VALUE )
                    {
                        status = true;
                    }
                }
            }
            break;
        default:
            break;
        }

        // The same message is traced whether status is true or false; only the status argument
        // tells them apart.
        traceNodeCondition( status, "The comparison of date type value exists.", trace ); //$NON-NLS-1$

        return status;
    }

}
