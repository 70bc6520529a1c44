package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.util.ILocalizedString;

/**
 * For the XQE ROLAP implementation, this is an interface which extends the regular INamedSet
 * with additional OLAP specific methods which are O/S specific, those methods which are not
 * O/S specific are declared in the general INamedSet interface.
 */
public interface IROLAPNamedSet extends INamedSet
{
    /**
     * Path at which the named set is shown, with a localized form below.
     */
    public String getDisplayPath();

    public ILocalizedString getLocalizedDisplayPath();

    public ICube getCube();

    public ILocalizedString getLocalizedCaption();

    /**
     * The first member is cached on the set by the caller through setFirstMember.
     */
    public IMember getFirstMember();

    public void setFirstMember(IMember firstMember);

}
