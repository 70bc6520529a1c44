/*
 * A long type that overrides LongType's createValue so each new value is a DynamicMapKeyValue
 * bound to this type.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DynamicMapKeyValue;
import com.norbevia.xqe.data.values.IValue;

public class DynamicMapKeyType extends LongType {

    private static final long serialVersionUID = 1L;

    @Override
    public IValue createValue() {
        return new DynamicMapKeyValue(this);
    }
}
