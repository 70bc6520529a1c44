/*
 * Combines use conditions with a logical OR: a property is required as soon as any listed
 * condition requires it, checked in list order. An empty list never requires it.
 */
package com.norbevia.xqe.data.providers.connection.properties;

import java.util.List;

public class UseConditionUnion implements IUseCondition
{
    private final List<IUseCondition> conditions;

    public UseConditionUnion(final List<IUseCondition> theConditions)
    {
        conditions = theConditions;
    }

    public boolean isRequired(final String propertyName, final ConnectionProperties properties)
    {
        for (final IUseCondition condition : conditions)
        {
            if (condition.isRequired(propertyName, properties))
            {
                return true;
            }
        }

        return false;
    }
}
