package com.ibm.cognos.aurora.core.util.collection;

/**
 * Filters that hold for every item or none, and filters combined with and, or and not. The
 * filter classes of each item type extend this one.
 */
public class Filters
{
    /**
     * Protected so the filter classes of item types can extend this one; it holds only static
     * methods.
     */
    protected Filters()
    {
    }

    public static <T> IFilter<T> allTrue(Class<T> clazz)
    {
        return new IFilter<T>()
        {
            public boolean passes(T item)
            {
                return true;
            }
        };
    }

    public static <T> IFilter<T> allFalse(Class<T> clazz)
    {
        return new IFilter<T>()
        {
            public boolean passes(T item)
            {
                return false;
            }
        };
    }

    /**
     * @return a filter an item passes when it passes all the filters (checked in order).
     */
    @SafeVarargs
    public static <T> IFilter<T> and(final IFilter<T>... filters)
    {
        return new IFilter<T>()
        {
            public boolean passes(T item)
            {
                // Stops at the first failing filter, so later ones aren't called; with no filters
                // every item passes.
                for (IFilter<T> f : filters)
                {
                    if (!f.passes(item))
                    {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /**
     * @return a filter an item passes when it passes any of the filters (checked in order).
     */
    @SafeVarargs
    public static <T> IFilter<T> or(final IFilter<T>... filters)
    {
        return new IFilter<T>()
        {
            public boolean passes(T item)
            {
                // Stops at the first passing filter; with no filters no item passes.
                for (IFilter<T> f : filters)
                {
                    if (f.passes(item))
                    {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    public static <T> IFilter<T> not(final IFilter<T> filter)
    {
        return new IFilter<T>()
        {
            public boolean passes(T item)
            {
                return !filter.passes(item);
            }
        };
    }
}
