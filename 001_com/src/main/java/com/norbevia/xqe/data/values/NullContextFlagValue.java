package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.NullType;

import org.dom4j.Element;

/**
 * The NullContextFlagValue is a value used internally to determine if a 
 * ProjectGroupOperator is being run on a NULL stack element. 
 */

public class NullContextFlagValue extends Value {

    /**
     * The serial version id.
     */
    static final long serialVersionUID = -4231132006736867360L;

    /**
     * The singleton NullContextFlagValue instance.
     */
    public static final NullContextFlagValue NULLCONTEXTFLAGVALUE = new NullContextFlagValue();

    /**
     * Value used to get the string value from an NullContextFlagValue
     */
    private static final String NULL_CONTEXT_FLAG_STRING = "[NULL CONTEXT FLAG]";

    /**
     * Constructor for NullContextFlagValue
     */
    NullContextFlagValue() {
        super(NullType.NULLTYPE);
        // This flag is always null, yet getString still returns a marker text instead of null.
        this.setNull();
    }

    /**
     * Gets a reference to the null flag.
     * @return null.
     */
    @Override
    public Object getObject() {
        return null;
    }

    /**
     * Gets the string of the null context flag.
     * @return the null context flag string.
     */
    @Override
    public String getString() {
        return NULL_CONTEXT_FLAG_STRING;
    }

    /**
     * Method hashCode
     * @see java.lang.Object#hashCode()
     * @return the hash code of the null context flag string
     */
    @Override
    public int hashCode() {
        return NULL_CONTEXT_FLAG_STRING.hashCode();
    }

    /**
     * Method equals
     * @param obj   the object to compare.
     * @see java.lang.Object#equals(java.lang.Object)
     * @return whether the object equals the null context flag string
     */
    @Override
    public boolean equals(Object obj) {
        // This matches only the marker string itself, not another NullContextFlagValue, so it
        // disagrees with compareTo, which returns 0 for a flag.
        return NULL_CONTEXT_FLAG_STRING.equals(obj);
    }

    /**
     * Compares the current object with another one.
     * @param o Object to compare with
     * @return 0 for another NullContextFlagValue, otherwise 1.
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Object o) {
        if (o instanceof NullContextFlagValue) {
            return 0;
        }
        
        // Everything that is not a flag compares as greater, and that ordering is not symmetric
        // with the other value's own compareTo.
        return 1;
    }

    /**
     * Method copy
     * @return pointer to this context flag
     */
    @Override
    public Object copy() {
    	// The shared flag instance is returned, since it carries no state to copy.
    	return this;
    }

    /**
     * Method copyFrom
     * @see com.norbevia.xqe.data.types.IValue#copyFrom(com.norbevia.xqe.data.types.IValue)
     */
    @Override
    public void copyFrom(IValue value) throws UnsupportedOperationException {
    }
 
    @Override
    public void persistAttributes(XQEPersistContext ctx) {
        super.persistAttributes(ctx);
    }

    @Override
    public void restore(XQERestoreContext ctx, Element node) {
    }
}
