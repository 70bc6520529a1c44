package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * For the XQE ROLAP implementation, this is an interface which extends the regular IMember
 * with additional OLAP specific methods which are O/S specific, those methods which are not
 * O/S specific are declared in the general IMember interface.
 */
public interface IROLAPMember extends IMemberCubics
{
    @Override
    String getName();

    @Override
    String getUniqueName();

    /**
     * Locale used when a name is requested without one.
     */
    String getDefaultLocale();

    IROLAPDimension getROLAPDimension();

    IROLAPHierarchy getROLAPHierarchy();

    IROLAPLevel getROLAPLevel();

    int getROLAPOrdinal();

    int getROLAPType();

    IROLAPMember getROLAPParent();

    /**
     * Number of parents; can be more than one when a member has several parents.
     */
    int getROLAPParentCount();

    /** returns the property value of a member */
    @Override
    Object getProperty(String propertyName);

    /** Collects the related members of this member into the supplied list. */
    void getRelationsOf(int keyColumns, boolean invertOrdering, ArrayList<IMember> result) throws Exception;

    @Override
    boolean isMeasure();

    @Override
    boolean isCalculatedMember();

    int getROLAPChildrenCount();

    List<ROLAPCalculatedMember> getROLAPCalculatedMembers(boolean gettingAllCalculatedMembers);

    /**
     * Pairs describing the members this member is derived from.
     */
    Pair[] getSourceMembers();

    /** Returns true if this member is a padding member, false otherwise */
    boolean isPaddingMember();

    /**
     * Gets the captions of all locales.
     *
     * @return the collection of captions of all locales.
     */
    ILocalizedString getLocalizedCaption();

    /**
     * Gets the names of all locales.
     *
     * @return the collection of names of all locales.
     */
    ILocalizedString getLocalizedName();

    /**
     * Gets the descriptions of all locales.
     *
     * @return the collection of descriptions of all locales.
     */
    ILocalizedString getLocalizedDescription();

    /**
     * Children of the member with the given unique name.
     */
    List<IMember> getAllChildren(String pMemberUniqueName);

    /**
     * @param locale the locale we want the name in.
     *
     * @return the V5UniqueName.
     */
    String getV5UniqueName(String locale);

    /**
     * Security padding members fill gaps left when members are hidden by security.
     */
    boolean isSecurityPaddingMember();

    void setSecurityPaddingMember(boolean aSecurityPaddingMember);
}
