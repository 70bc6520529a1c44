/*
 * Extends BitSet with a copy constructor, in-place replacement, and AND/OR operations that build
 * new masks instead of modifying the receiver.
 */
package com.norbevia.xqe.transformation.relational.optimization.util;

import java.util.BitSet;

public class BitMask extends BitSet {
    public BitMask() {
        super();
    }

    public BitMask(int bitcount) {
        super(bitcount);
    }

    public BitMask(BitSet bitSet) {
        super();
        this.or(bitSet);
    }

    public BitMask set(BitSet bitSet) {
        // Clearing first leaves an exact copy of the argument.
        this.clear();
        this.or(bitSet);
        return this;
    }

    public BitMask land(BitSet bitSet) {
        // Copying first keeps this mask unchanged.
        BitMask result = new BitMask(this);

        result.and(bitSet);
        return result;
    }

    public BitMask lor(BitSet bitSet) {
        BitMask result = new BitMask(this);

        result.or(bitSet);
        return result;
    }
}
