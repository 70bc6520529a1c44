/*
 * Combines value constraints with a logical AND: a value is valid only if every listed constraint
 * accepts it, and checking stops at the first rejection. An empty list accepts every value.
 */
package com.norbevia.xqe.data.providers.connection.properties;

import java.util.List;

public class ValueConstraintIntersection implements IValueConstraint
{
    private final List<IValueConstraint> constraints;

    public ValueConstraintIntersection(final List<IValueConstraint> theConstraints)
    {
        constraints = theConstraints;
    }

    public boolean isValid(final String value)
    {
        for (final IValueConstraint constraint : constraints)
        {
            if (!constraint.isValid(value))
            {
                return false;
            }
        }
        return true;
    }
}
