package com.norbevia.xqe.data;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.values.IValue;

import java.util.Comparator;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * A ValueComparator instance compares two IValue instances in order to determine their natural
 * ordering.
 */
public class ValueComparator implements Comparator<IValue>, IXQEPersist
{
    
    public static final String ATTRIBUTE_DIRECTION = "direction";
    
    private int direction;
    
    public ValueComparator()
    {
        direction = 1;
    }
    
    public ValueComparator(int theDirection)
    {
        direction = theDirection;
    }
    
    @Override
    public int compare(IValue v1, IValue v2) 
    {
        // Ordering is delegated entirely to the first value's compareTo. A null v1 therefore
        // throws, and how a null v2 is handled depends on that compareTo.
        int result = v1.compareTo(v2);
        
        if (direction < 0)
        {
            // Any negative direction reverses the order; zero and positive values keep the natural
            // order. Negating Integer.MIN_VALUE would overflow and leave it unchanged, so
            // compareTo results of that size would not be reversed.
            result = -result;
        }
        return result;
    }

    /**
     * Gets the direction which determines whether comparisons yield the opposite order.
     * @return the direction; a negative value means reverse order.
     */
    public int getDirection()
    {
        return direction;
    }
    
    /**
     * Sets the direction of the comparator.
     * @param theDirection Negative value means reverse order, otherwise natural order.
     */
    public void setDirection(int theDirection)
    {
        direction = theDirection;
    }


    /**
     *  {@inheritDoc}
     */
    @Override
    public void persist(XQEPersistContext ctx, String optionalName) 
    {
        // Properties are written, and the element closed, only when beginElement accepts this
        // object.
        if (ctx.beginElement(this, optionalName, -1))
        {
            persistAttributeProperties(ctx);
            ctx.endElement();
        }
    }

    public void persistAttributeProperties(XQEPersistContext ctx)
    {
        ctx.property(ATTRIBUTE_DIRECTION, direction);
    }
    
    @Override
    public void restore(XQERestoreContext ctx, Element node) 
    {
        restoreAttributes(ctx, node);
    }

    public void restoreAttributes(XQERestoreContext ctx, Element node) 
    {
        Attribute att;
        int size = node.attributeCount();
        for (int i=0; i<size; i++)
        {
            att = node.attribute(i);
            // Unrecognised attributes are passed on without error, and a subclass can override
            // restoreAttributeProperty to handle its own.
            restoreAttributeProperty(ctx, att, node);
        }
    }
    
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node) 
    {
        String attName = att.getName();
        if (attName.equals(ATTRIBUTE_DIRECTION))
        {
            Object val = ctx.attributeValue(att);
            // The restore context must produce an Integer here; any other type causes a
            // ClassCastException.
            direction = ((Integer)val);
        }
    }    
}
