package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.util.ILocalizedString;

import java.util.List;

/**
 * For the XQE ROLAP implementation, this is an interface which extends the regular ILevel
 * with additional OLAP specific methods which are O/S specific, those methods which are not
 * O/S specific are declared in the general ILevel interface.
 */
public interface IROLAPLevel extends ILevel
{
    @Override
    String getName();

    String getName(String locale);

    @Override
    String getUniqueName();

    /**
     * The flag controls whether security padding members are included.
     */
    IROLAPMember[] getROLAPMembers(boolean includeSecuredPads);

    int getType();

    IROLAPHierarchy getROLAPHierarchy();

    IROLAPDimension getROLAPDimension();

    int getROLAPLevelNumber();

    int getROLAPCardinality();

    /**
     * The flag has the same meaning as in getROLAPMembers, so counts agree with member lists.
     */
    int getROLAPCardinality(boolean includeSecuredPads);

    String getMemberKeyPropertyName();

    int getROLAPGeneration();

    /**
     * True for the level that holds the all member.
     */
    boolean isAllLevel();

    /**
     * The flag controls whether the all level is treated as a regular level when collecting
     * members.
     */
    List<ROLAPCalculatedMember> getROLAPCalculatedMembers(boolean allAsLevel);

    IROLAPProperty[] getProperties();

    ROLAPMetaLevel getMetaLevel();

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
     * Format of a calculated measure, found by member name.
     */
    FormatId getCalculatedMeasureFormatId(String memberName);

    /**
     * Properties of the member with the given unique name.
     */
    List<IProperty> getMemberProperties(String pMemberUniqueName);

    /**
     * @param locale the locale we want the name in.
     *
     * @return the V5UniqueName.
     */
    String getV5UniqueName(String locale);
}
