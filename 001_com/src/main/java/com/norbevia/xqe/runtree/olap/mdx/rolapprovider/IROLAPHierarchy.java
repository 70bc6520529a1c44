package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.util.ILocalizedString;

import java.util.List;

/**
 * For the XQE ROLAP implementation, this is an interface which extends the regular IHierarchy
 * with additional OLAP specific methods which are O/S specific, those methods which are not
 * O/S specific are declared in the general IHierarchy interface.
 */
public interface IROLAPHierarchy extends IHierarchy
{
    /**
     * Name used for members that pad out a hierarchy under security.
     */
    public static final String SEC_PADDING_NAME = "_SECURED_";

    /**
     * A blank filler name is empty, while a blank caption is a single space, so the two constants
     * differ.
     */
    public static final String BLANK_NAME = "";
    public static final String BLANK_CAPTION = " ";
    /**
     * The types of filler captions.
     * Parent, blank and custom
     */
    public static enum FillerCaptionType
    {
        /**
         * Filler captions come from the parent member, are left blank, or use a custom text.
         */
        PARENT_CAPTION,
        BLANK_CAPTION,
        CUSTOM_CAPTION
    }
    
    @Override
    String getName();

    String getName(String locale);

    @Override
    String getUniqueName();

    IROLAPDimension getROLAPDimension();

    IROLAPLevel[] getROLAPLevels();

    IROLAPLevel getROLAPLevel(int iLevel);

    /**
     * May throw, because resolving the default member can require loading members.
     */
    IROLAPMember getDefaultROLAPMember() throws Exception;

    int getROLAPDimensionType();

    int getROLAPDeploymentType();

    long getROLAPCardinality();

    IROLAPMember getROLAPAllMember();

    boolean isMeasure();

    /**
     * Calculated members are looked up per cube name.
     */
    List<ROLAPCalculatedMember> getROLAPCalculatedMembers(String cubeName);

    List<ROLAPCalculatedMeasure> getROLAPCalculatedMeasures();

    int getDimNumber();

    /**
     * The flag controls whether security padding members are included among the roots.
     */
    IROLAPMember[] getROLAPRootMembers(boolean includeSecuredPads) throws Exception;

    /**
     * Reports whether unique names in this hierarchy use a two-part form.
     */
    boolean isTwoPartUniqueName();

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
     * Check if asymmetric hierarchy caption is set to none or custom
     * @return An enum describing the type of caption.
     */
    FillerCaptionType getFillerCaptionType();
    /**
     * Looks up the calculated measure as defined, by its unique name.
     */
    public IMember getOriginalCalculatedMeasure(String memberUniqueName);
    /**
     * Looks up the calculated member as defined in the given cube, by reference.
     */
    public CalculatedMember getOriginalCalculatedMember(IROLAPCube cube, String memberRef);
    
    /**
     * Returns the members to aggregate for a periods-to-date calculation at the given level for
     * the given member.
     */
    public List<IMember> getOptimalPeriodsToDateMembers(ILevel level, IMember member);
    
    boolean isShared();

    /**
     * Get the ordinal value for the member based on its unique name.
     *
     * @param uniqueName Unique name of the member.
     *
     * @return The member ordinal value.
     */
    int getOrdinal(String uniqueName);

    /**
     * @param locale the locale we want the name in.
     *
     * @return the V5UniqueName.
     */
    String getV5UniqueName(String locale);

    /**
     * @return Whether or not this hierarchy is recursive or not.
     */
    public boolean isRecursive();
    
    public ROLAPMetaHierarchy getMetaHierarchy();
}
