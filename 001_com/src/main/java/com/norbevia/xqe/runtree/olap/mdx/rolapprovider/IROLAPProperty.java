package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.util.ILocalizedString;

/**
 * For the XQE ROLAP implementation, this is an interface which extends the regular IProperty
 * with additional OLAP specific methods which are O/S specific, those methods which are not
 * O/S specific are declared in the general IProperty interface.
 */
public interface IROLAPProperty extends IProperty
{
    /**
     * Hierarchy and level this property belongs to.
     */
    IROLAPHierarchy getROLAPHierarchy();

    IROLAPLevel getROLAPLevel();

    /**
     * Gets the captions of all locales.
     *
     * @return the collection of captions of all locales.
     */
    ILocalizedString getLocalizedCaption();
}
