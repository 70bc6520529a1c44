/*
 * Describes a fixed-point decimal column type by its precision and scale. The constructor checks
 * both once, so every instance keeps precision at least 1 and scale between 0 and precision.
 * Equality, hashing and the DECIMAL(p,s) text all come from those two numbers, on top of the base
 * type's own comparison.
 */
package com.ibm.bi.platform.datasetutils.metadata.types;

/**
 * Exact numeric type with a precision (number of digits) and a scale (digits after the point).
 */
public class DecimalType extends Type
{
    private final int precision;
    private final int scale;

    public DecimalType(int precision, int scale)
    {
        super(EIntrinsicType.DECIMAL);
        // This rejects, for example, precision 5 with scale 6, and also precision 0 with any
        // scale.
        if (precision <= 0 || scale < 0 || scale > precision)
        {
            throw new IllegalArgumentException("Invalid decimal type: precision " + precision + ", scale " + scale);
        }
        this.precision = precision;
        this.scale = scale;
    }

    public int getPrecision()
    {
        return precision;
    }

    public int getScale()
    {
        return scale;
    }

    @Override
    public boolean equals(Object other)
    {
        // The && stops before the casts whenever super.equals returns false.
        return super.equals(other) && ((DecimalType) other).precision == precision && ((DecimalType) other).scale == scale;
    }

    @Override
    public int hashCode()
    {
        // Folds precision and scale into the base hash with the usual 31 multiplier. For example,
        // base 7, precision 10 and scale 2 give 31*(31*7+10)+2 = 31*227+2 = 7039.
        return 31 * (31 * super.hashCode() + precision) + scale;
    }

    @Override
    public String toString()
    {
        return "DECIMAL(" + precision + "," + scale + ")";
    }
}
