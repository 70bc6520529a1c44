package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.util.LocalizedString;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.metadata.IEssDimension;
import com.essbase.api.metadata.IEssMember;

import java.util.HashMap;
import java.util.Map;

/**
 * Class contains one Essbase Dimension's cached information.
 */
public class EssbaseDimensionCacheItem {
    /**
     * Never reassigned, so the null checks in the getters below always see a record, although its
     * fields may still be unset before setCacheDimension runs.
     */
    DimensionRecord    cachedDimensionRecord = new DimensionRecord();
    // is this a Balanced dimension.
    private boolean    isBalanced               = false;
    Map<String, String>     cachedAliasNames = new HashMap<String, String>();
    private boolean    isAttributeDimension     = false;

    private final EssbaseConnection   connection;
    private final EssbaseWrappers     essbaseAPI;

    public EssbaseDimensionCacheItem(EssbaseConnection theConnection) {
        this.connection = theConnection;
        essbaseAPI = connection.getEssAPI();
    }

    /**
     * @return dimension name.
     */
    public String getName() {
        if (cachedDimensionRecord != null) {
            return cachedDimensionRecord.getName();
        }
        return null;
    }

    /**
     * @return dimension unique name.
     */
    public String getUniqueName() {
        if (cachedDimensionRecord != null) {
            return cachedDimensionRecord.getUniqueName();
        }
        return null;
    }

    /**
     * @return default hierarchy unique name.
     */
    public String getDefaultHierarchyUniqueName() {
        if (cachedDimensionRecord != null) {
            return cachedDimensionRecord.getDefaultHierarchyUniqueName();
        }
        return null;
    }

    /**
     * @return the dimension description.
     */
    public String getDescription() {
        if (cachedDimensionRecord != null) {
            return cachedDimensionRecord.getDescription();
        }
        return null;
    }

    public String getCatalogName() {
        if (cachedDimensionRecord != null) {
            return cachedDimensionRecord.getCatalogName();
        }
        return null;
    }

    public String getCubeName() {
        if (cachedDimensionRecord != null) {
            return cachedDimensionRecord.getCubeName();
        }
        return null;
    }

    /**
     * @return type of this dimension.
     */
    public DimensionTypeEnum getType() {
        if (cachedDimensionRecord != null) {
            return cachedDimensionRecord.getType();
        }
        return null;
    }

    /**
     * @return cardinality of this dimension.
     */
    public final int getCardinality() {
        if (cachedDimensionRecord != null) {
            return cachedDimensionRecord.getCardinality();
        }
        return 0;
    }

    /**
     * @return true if this dimension is a member attribute.
     */
    public boolean isAttributeDimension() {
        return isAttributeDimension;
    }

    /**
     * @return true if this dimension has a balanced hierarchy.
     */
    public boolean isBalanced() {
        return isBalanced;
    }

    /**
     * Set all the attributes for this dimension cache item from the essbase dimension object.
     * 
     * @param essDimension
     *            Essbase dimension object
     */
    public void setCacheDimension(IEssDimension essDimension) {

        EssbaseMetadataCache metadataCache = connection.getMetadataCache();

        IEssCube essCube = metadataCache.getEssConnectionCube();

        String dimensionName = essbaseAPI.getDimensionName(essDimension);
        // Interned because the name is compared and used as a map key across many cached items.
        cachedDimensionRecord.setName(dimensionName.intern());
        String dun = EssbaseMetadataNames.createDimensionUniqueName(dimensionName);
        cachedDimensionRecord.setUniqueName(dun);

        String hun = EssbaseMetadataNames.createHierarchyUniqueName(dimensionName);
        cachedDimensionRecord.setDefaultHierarchyUniqueName(hun);

        // Extract aliases used for captions from the root memeber
        Map<String, IEssMember> rootMemberCache = metadataCache.getEssRootMemberMap();
        IEssMember rootMember = rootMemberCache.get(dimensionName);
        // Fills cachedAliasNames, which getCaptions uses later; calling this again adds entries to
        // the map without clearing it.
        getAliasNames(dimensionName);

        // set description for the dimension
        String description = essbaseAPI.getMemberDescription(rootMember);
        if (description != null) {
            cachedDimensionRecord.setDescription(description);
        }

        // get all udas for the dimension. if the dimension is a Balanced
        // then isBalanced will be true
        String[] dimensionUDAs = essbaseAPI.getUDAs(rootMember);
        String udaValue = EssbaseUtil.getUDAvalue(dimensionUDAs, "NORBEVIA_HIERARCHY_BALANCED");
        // The UDA value must parse as an integer; for example a value of "1" marks the dimension
        // balanced, "0" does not, and a non-numeric value throws NumberFormatException.
        if (udaValue != null && Integer.parseInt(udaValue) > 0) {
            isBalanced = true;
        } else {
            isBalanced = false;
        }

        cachedDimensionRecord.setCatalogName(essbaseAPI.getCatalogName(essCube));
        cachedDimensionRecord.setCubeName(essbaseAPI.getCubeName(essCube));

        cachedDimensionRecord.setRank(essbaseAPI.getDimensionOrdinal(essDimension));
        cachedDimensionRecord.setCardinality(essbaseAPI.getCardinality(essDimension));

        cachedDimensionRecord.setUniqueId(RecordType.DIMENSION, cachedDimensionRecord.getUniqueName());
        
        // The scenario UDA is matched by prefix and takes priority over the Essbase tag, so such a
        // dimension is never marked as an attribute dimension.
        if (isUDAset(dimensionUDAs, "NORBEVIA_SCENARIO_DIMENSION")) {
            cachedDimensionRecord.setType(DimensionTypeEnum.SCENARIO);
        } else {
            // Essbase dimension tag category
            int dimCategory = essbaseAPI.intValue(essbaseAPI.getTag(essDimension));
            switch (dimCategory) {
            case 1:
                cachedDimensionRecord.setType(DimensionTypeEnum.MEASURE);
                break;
            case 3:
                cachedDimensionRecord.setType(DimensionTypeEnum.TIME);
                break;
            default:
                cachedDimensionRecord.setType(DimensionTypeEnum.REGULAR);
                break;
            }
            // attribute dimension categories
            if (dimCategory == 6 || dimCategory == 7) {
                isAttributeDimension = true;
            }
        }

        // No branch above assigns ACCOUNT, so in practice only scenario dimensions get rollup
        // disabled here.
        if (cachedDimensionRecord.getType() == DimensionTypeEnum.ACCOUNT || cachedDimensionRecord.getType() == DimensionTypeEnum.SCENARIO) {
            cachedDimensionRecord.setMembersRollup(false);
        }
    }

    /**
     * Get the names used for captions of properties Members
     * 
     * @param dimensionName
     *            The dimension Name
     */
    private void getAliasNames(String dimensionName) {

        EssbaseMetadataCache metadataCache = connection.getMetadataCache();

        Map<String, String> rootMemberCaptions = metadataCache.getRootMemberAliasNames(dimensionName);
        cachedAliasNames.putAll(rootMemberCaptions);
    }

    /**
     * Using the passed in alias names, create the dimension record and initialize all the fields.
     * 
     * @param aliasTableNames
     *            The alias table names used for the captions
     * @param localizedStringHelper
     *            helper used to build the localized captions
     * 
     * @return the DimensionRecord for this dimension.
     */
    public DimensionRecord createDimensionRecord(Map<String, String> aliasTableNames, EssbaseLocalizedString localizedStringHelper) {
        // A new record is built on each call, so callers can change it without affecting the
        // cached one.
        DimensionRecord dimensionRec = new DimensionRecord();

        dimensionRec.setName(cachedDimensionRecord.getName());
        dimensionRec.setUniqueName(cachedDimensionRecord.getUniqueName());
        dimensionRec.setDefaultHierarchyUniqueName(cachedDimensionRecord.getDefaultHierarchyUniqueName());
        LocalizedString caption = getCaptions(null, aliasTableNames, localizedStringHelper);
        dimensionRec.setCaption(caption);
        dimensionRec.setDescription(cachedDimensionRecord.getDescription());
        dimensionRec.setCatalogName(cachedDimensionRecord.getCatalogName());
        dimensionRec.setCubeName(cachedDimensionRecord.getCubeName());
        dimensionRec.setRank(cachedDimensionRecord.getRank());
        dimensionRec.setCardinality(cachedDimensionRecord.getCardinality());
        // The unique id here is the plain name, while the cached record's id was built from the
        // unique name with the DIMENSION record type.
        dimensionRec.setUniqueId(cachedDimensionRecord.getName());
        dimensionRec.setType(cachedDimensionRecord.getType());
        dimensionRec.setIsAttributeDimension(isAttributeDimension);
        dimensionRec.setMembersRollup(cachedDimensionRecord.getMembersRollup());

        return dimensionRec;
    }

    /**
     * @param essMember
     *            Essbase member object
     * @param aliasTableNames
     *            contains the dimension's map of locale to language id
     * @param localizedStringHelper
     *            helper used to build the localized captions
     * @return the captions for this dimension.
     */
    public LocalizedString getCaptions(IEssMember essMember, Map<String, String> aliasTableNames, EssbaseLocalizedString localizedStringHelper) {
        // The dimension name serves as both name arguments, and a null essMember falls back to the
        // cached root-member aliases.
        String dimensionName = cachedDimensionRecord.getName();
        return localizedStringHelper.getLocalizedCaptions(connection, dimensionName, dimensionName, essMember, aliasTableNames, cachedAliasNames);
    }

    /**
     * @param dimensionUDAs
     *            the UDAs of the dimension
     * @param udaName
     *            the UDA name prefix to look for
     * @return true if one of the UDAs starts with the given name.
     */
    private boolean isUDAset(String[] dimensionUDAs, String udaName) {
        if (dimensionUDAs != null) {
            for (String uda : dimensionUDAs) {
                // Prefix match, so for example the name "NORBEVIA_SCENARIO_DIMENSION" also matches a
                // UDA with a suffix; a null UDA array counts as not set.
                if (uda.startsWith(udaName)) {
                    return true;
                }
            }
        }
        return false;
    }

}
