/*
 * Gives cursor-style access to a list of Commons Configuration sub-trees for one service type.
 * hasNext and next walk the list in order, and index jumps to a position; the typed getters and
 * setters act on whichever sub-tree is current. Each of them runs under the read or write lock of
 * the service's registered configuration, so sub-tree access is coordinated with that
 * configuration's other users. getChildren goes one level down by wrapping the matching nodes in a
 * new instance.
 */
package com.ibm.norbevia.aurora.core.expert.config;
import com.ibm.cognos.aurora.core.expert.config.ServiceEnumeration;
import com.ibm.cognos.aurora.core.expert.config.XQEConfiguration;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;

public class XQESubConfiguration
{
    protected List<?> mSubTrees;
    protected Iterator<?> mIterator;
    HierarchicalConfiguration mConfiguration;
    XQEConfiguration mParentConfiguration;
    private final ServiceEnumeration mServiceType;

    /**
     * @param type Service type of the configuration
     * @param subTrees An HierarchicalConfiguration (from the Commons Configuration API) sub-tree list.
     */
    public XQESubConfiguration(ServiceEnumeration type, List<?> subTrees)
    {
        mServiceType = type;
        mSubTrees = subTrees;
        mIterator = mSubTrees.iterator();
        // Fetched once from the manager; it is null if no configuration is registered for the
        // type, and then every getter and setter throws NullPointerException at the lock call.
        mParentConfiguration = XQEConfigurationManager.getInstance().getConfiguration(type);
    }

    public boolean hasNext()
    {
        return mIterator.hasNext();
    }

    public void next()
    {
        // mConfiguration stays null until next or index is called, so a getter used before either
        // one fails. Each list element must be a HierarchicalConfiguration, or the cast throws
        // ClassCastException.
        mConfiguration = (HierarchicalConfiguration) mIterator.next();
    }

    public String getString(String key, String defaultValue)
    {
        // The shared read lock lets concurrent readers proceed but waits for any setter holding
        // the write lock; the finally block releases it even if the lookup throws.
        mParentConfiguration.lockRead();
        try
        {
            return mConfiguration.getString(key, defaultValue);
        } finally
        {
            mParentConfiguration.releaseRead();
        }
    }

    public String[] getStringArray(java.lang.String key)
    {
        mParentConfiguration.lockRead();
        try
        {
            return mConfiguration.getStringArray(key);
        } finally
        {
            mParentConfiguration.releaseRead();
        }
    }

    public Boolean getBoolean(String key, Boolean defaultValue)
    {
        mParentConfiguration.lockRead();
        try
        {
            return mConfiguration.getBoolean(key, defaultValue);
        } finally
        {
            mParentConfiguration.releaseRead();
        }
    }

    public Integer getInteger(String key, Integer defaultValue)
    {
        mParentConfiguration.lockRead();
        try
        {
            return mConfiguration.getInteger(key, defaultValue);
        } finally
        {
            mParentConfiguration.releaseRead();
        }
    }

    public Long getLong(String key, Long defaultValue)
    {
        mParentConfiguration.lockRead();
        try
        {
            return mConfiguration.getLong(key, defaultValue);
        } finally
        {
            mParentConfiguration.releaseRead();
        }
    }

    public Double getDouble(String key, Double defaultValue)
    {
        mParentConfiguration.lockRead();
        try
        {
            return mConfiguration.getDouble(key, defaultValue);
        } finally
        {
            mParentConfiguration.releaseRead();
        }
    }

    // if subTree is non-null, return a new XQESubConfiguration with the subTree as parameter
    public XQESubConfiguration getChildren(String key)
    {
        XQESubConfiguration subConfiguration = null;
        mParentConfiguration.lockRead();
        try
        {
            // Returns one sub-configuration per node matching the key. For example, a key matching
            // three nodes yields a child with getSize 3. The child keeps the same service type, so
            // it locks on the same parent configuration.
            List<?> children = mConfiguration.configurationsAt(key);
            if (children != null)
            {
                subConfiguration = new XQESubConfiguration(mServiceType, children);
            }
        } finally
        {
            mParentConfiguration.releaseRead();
        }
        return subConfiguration;
    }

    // selects the sub-tree at the given position as the current configuration
    public void index(int index)
    {
        // The iterator does not move, so hasNext and next carry on from where they were; an index
        // outside zero to getSize minus one throws IndexOutOfBoundsException.
        mConfiguration = (HierarchicalConfiguration) mSubTrees.get(index);
    }

    public int getSize()
    {
        return mSubTrees.size();
    }

    public void setString(String key, String value)
    {
        mParentConfiguration.lockWrite();
        try
        {
            // setProperty replaces any existing values for the key; the exclusive write lock keeps
            // readers from seeing the change midway.
            mConfiguration.setProperty(key, value);
        } finally
        {
            mParentConfiguration.releaseWrite();
        }
    }

    public void setInteger(String key, Integer value)
    {
        mParentConfiguration.lockWrite();
        try
        {
            mConfiguration.setProperty(key, value);
        } finally
        {
            mParentConfiguration.releaseWrite();
        }
    }

    public void setDouble(String key, Double value)
    {
        mParentConfiguration.lockWrite();
        try
        {
            mConfiguration.setProperty(key, value);
        } finally
        {
            mParentConfiguration.releaseWrite();
        }
    }
}
