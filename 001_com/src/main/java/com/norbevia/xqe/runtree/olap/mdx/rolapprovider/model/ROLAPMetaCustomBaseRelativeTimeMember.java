/*
 * Describes a relative time member defined by a target period and a context period, each a level,
 * plus integer offsets for both. The levels are resolved lazily from their child elements, and the
 * offsets are read from attributes and default to 0 when absent.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPMetaCustomBaseRelativeTimeMember extends ROLAPMetaObject
{

    private boolean capturedTargetPeriod = false;
    private ROLAPMetaLevel targetPeriod;

    private boolean capturedContextPeriod = false;
    private ROLAPMetaLevel contextPeriod;

    private boolean capturedTargetPeriodOffset = false;
    private int targetPeriodOffset;

    private boolean capturedContextPeriodOffset = false;
    private int contextPeriodOffset;

    public ROLAPMetaCustomBaseRelativeTimeMember()
    {
        super();
    }

    public ROLAPMetaLevel getTargetPeriod()
    {
        if( !capturedTargetPeriod )
        {
            ROLAPMetaTargetPeriod obj = (ROLAPMetaTargetPeriod) getFirstChildByType( ROLAPMetaTargetPeriod.class );
            if( obj != null )
            {
                // The level is looked up with the grandparent as scope; when the target-period
                // child is missing, the result stays null.
                targetPeriod = obj.getLevel( getParent().getParent() );
            }
        }
        return targetPeriod;
    }

    public ROLAPMetaLevel getContextPeriod()
    {
        if( !capturedContextPeriod )
        {
            ROLAPMetaContextPeriod obj = (ROLAPMetaContextPeriod) getFirstChildByType( ROLAPMetaContextPeriod.class );
            if( obj != null )
            {
                // Resolved against the same grandparent scope as the target period.
                contextPeriod = obj.getLevel( getParent().getParent() );
            }
        }
        return contextPeriod;
    }

    public int getTargetPeriodOffset()
    {
        if( !capturedTargetPeriodOffset )
        {
            String str = captureAttribute( "targetPeriodOffset" ); //$NON-NLS-1$
            if( str != null )
            {
                // Attribute text that is not an integer makes Integer.parseInt throw
                // NumberFormatException.
                targetPeriodOffset = Integer.parseInt( str );
            }
            capturedTargetPeriodOffset = true;
        }
        return targetPeriodOffset;
    }

    /**
     * the attribute is optional (its default value is 0)
     */
    public int getContextPeriodOffset()
    {
        if( !capturedContextPeriodOffset )
        {
            String str = captureAttribute( "contextPeriodOffset" ); //$NON-NLS-1$
            if( str != null )
            {
                contextPeriodOffset = Integer.parseInt( str );
            }
            capturedContextPeriodOffset = true;
        }
        return contextPeriodOffset;
    }

    @Override
    public void captureContents()
    {
        super.captureContents();
        // Apart from the base capture, only captions and the two offsets are read here; the period
        // levels are resolved when their getters are first called.
        collectCaptions();
        getTargetPeriodOffset();
        getContextPeriodOffset();
    }
}
