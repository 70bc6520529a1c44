package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.data.model.IDataSourceCapabilities;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 
 * This represents the provider capabilities for
 * given xmla provider
 */
class XMLACapabilities
{
    /// Property names ////////////////////////////////////////////////////

    private static final String FAKE_MEMBER_KEY =
        "olap.metadata.fakeMemberKey";
    private static final String SKIP_DOT_MEMBER_KEY =
        "olap.metadata.skipDotMemberKey";
    private static final String FORCE_PARENT_CHILD_TO_UNBALANCED =
        "olap.metadata.forceParentChildToUnbalanced";
    private static final String FORCE_RAGGED_TO_UNBALANCED =
        "olap.metadata.forceRaggedToUnbalanced";
    private static final String RETURN_HIERARCHIES_AS_DIMENSIONS =
        "olap.metadata.returnHierarchiesAsDimensions";
    private static final String DETERMINE_PARENT_CHILD_BY_LEVEL_NAMES =
        "olap.metadata.determineParentChildByLevelNames";
    private static final String USE_MUNS_FOR_ACTION_RESTRICTIONS =
        "olap.metadata.useMUNsForActionRestrictions";
    private static final String APPLY_NEW_RANK_TO_HIERARCHIES =
        "olap.metadata.applyNewRankToHierarchies";
    private static final String SORT_HIERARCHIES_BY_ORDINAL =
        "olap.metadata.sortHierarchiesByOrdinal";
    private static final String SUPPORT_UNIQUE_NAME_STYLE =
       "olap.metadata.supportUniqueNameStyle";
    private static final String SUPPORT_DISABLE_PREFETCH_FACTS =
        "olap.metadata.supportDisablePrefetchFacts";
    /**
     * The key string orders its words differently from the constant and field names. Lookups use
     * the string exactly as written.
     */
    private static final String FAKE_EXTRA_LEVEL_FOR_PC_HIERARCHY =
        "olap.metadata.fakeLevelExtraForParentChildHierarchy";
    private static final String SUPPORT_CLUSTER_FORMAT =
        "olap.data.supportClusterFormat";
    private static final String SUPPORT_TIMEOUT =
        "olap.metadata.supportTimeout";
    private static final String SUPPORT_APPLICATION_NAME =
        "olap.metadata.supportApplicationName";
    private static final String SUPPORT_MDX_MISSING_MEMBER_MODE =
        "olap.data.supportMDXMissingMemberMode";
    /**
     * The key string differs from the constant's name. It feeds setUseMEMBERKEYRestriction, not a
     * "support" flag.
     */
    private static final String SUPPORT_MEMBER_KEY_RESTRICTION =
        "olap.metadata.canUseMEMBERKEYRestriction";
    private static final String SUPPORT_CURRENCY_UNITS =
        "olap.data.supportCurrencyUnits";
    /**
     * Unlike most keys, this one and SUPPORT_CAM_PASSPORTS use the "xmla." prefix rather than
     * "olap.". The strings must match what the data source capabilities define.
     */
    private static final String SUPPORT_SESSIONS =
        "xmla.supportSessions";
    public static final String SUPPORT_CAM_PASSPORTS =
        "xmla.supportCAMPassports";
    /**
     * The field behind this key is caseInsensitiveCatalog. The getter and setter carry the
     * "Support" prefix.
     */
    public static final String SUPPORT_CASE_INSENSITIVE_CATALOG =
        "olap.metadata.caseInsensitiveCatalog";    
    public static final String SUPPORT_LAST_SCHEMA_UPDATE =
        "olap.metadata.supportLastSchemaUpdate";

    /// Defaults ////////////////////////////////////////////////////////

    /**
     * Indicates whether all providers can fake member
keys.  Default is false.
     */
    private boolean fakeMemberKey = false;
    /*
     * Some OLAP providers have a member key that ends with a '.'
which breaks execution code which walks by tuples.  This will
add a capability to skip these member keys for member queries.
    */
    private boolean skipDotMemberKey = true;
    /*
     * Indicates whether SSAS providers should convert parent/child
hierarchies to be unbalanced.  Default is false.
    */
    private boolean forceParentChildToUnbalanced = false;
    /*
     * Indicates whether SSAS providers should convert ragged
hierarchies to be unbalanced.
    */
    private boolean forceRaggedToUnbalanced = false;
    /*
     * Indicates whether SSAS providers should treat hierarchies
as individual dimensions.
     */
    private boolean returnHierarchiesAsDimensions = false;
    /**
     * Indicates that we should determine if hierarchies are parent child
     * by examining if the level names contain the string 'parent'.  This can
     * be set to false for providers which expose the same level name for every
     * level
     */
    private boolean determineParentChildByLevelNames = true;
    /**
     * Indicates that we should use the member unique names when
     * we execute data or member queries that include drill through and report
     * actions
     */
    private boolean useMUNsForActionRestrictions = true;
    /**
     * Indicates that we should set a rank in tabular templates by taking the 
     * minimum rank of each descending this hierarchy.  This would give order
     * to separate hierarchies and values generated from a new metadata hierarchy.
     */
    private boolean applyNewRankToHierarchies = false;
    /**
     * Indicates that we should set ranks on hierarchies and then use the ordinal
     * of the first child to sort them before we set new ranks.
     */
    private boolean sortHierarchiesByOrdinal = false;
    /**
     * Determines that provider supports currency units
     */
    private boolean supportCurrencyUnits = false;
    /**
     * Determines that provider supports a special case for
unique names where we do not add extra square brackets if the name
contains spaces.
    */
    private boolean supportUniqueNameStyle = false;
    /**
     * Some OLAP providers will not properly prefetch facts.  Default is false.
     */
    private boolean supportDisablePrefetchFacts = false;
    /**
     * Indicates that cluster format can be applied to data coming from this provider.
     */
    private boolean supportClusterFormat = false;
    /**
     * indicates that we should send cancel query connection property.
     */
    private boolean supportTimeout = false;
    /**
     * indicates that we should send application name connection properties.
     */
    private boolean supportApplicationName = false;
    /**
     * indicates that we should send MDXMissingMemberMode connection properties.
     */
    private boolean supportMDXMissingMemberMode = false;
    /**
     * indicates that we should use MEMBER_KEY restriction
     */
    private boolean useMEMBERKEYRestriction = false;
    /**
     * Indicates that SSAS provider needs sessions per connections
     */
    private boolean supportSessions = false;
    /**
     * Indicates that CAM passport can be marshalled into this provider
     */
    private boolean supportCAMPassports = false;
    /**
     * Indicates that catalog names are NOT case sensitive for this 
     * provider
     */
    private boolean caseInsensitiveCatalog = false;

    /**
     * Indicates to use the LAST_SCHEMA_UPDATE to determine the cache key
     * for a connection
     */
    private boolean supportLastSchemaUpdate = true;
    
    /**
     * Indicates whether SSAS providers should add an extra level for
     * parent-child balanced hierarchies.
     */
    private boolean fakeExtraLevelForPCHierarchy = false;

    public final boolean canFakeMemberKey()
    {
        return fakeMemberKey;
    }

    public final boolean canSkipDotMemberKey()
    {
        return skipDotMemberKey;
    }

    public final boolean canForceParentChildToUnbalanced()
    {
        return forceParentChildToUnbalanced;
    }

    public final boolean canForceRaggedToUnbalanced()
    {
        return forceRaggedToUnbalanced;
    }

    public final boolean canReturnHierarchiesAsDimensions()
    {
        return returnHierarchiesAsDimensions;
    }

    public final boolean canDetermineParentChildByLevelNames()
    {
        return determineParentChildByLevelNames;
    }

    public final boolean canUseMUNsForActionRestrictions()
    {
        return useMUNsForActionRestrictions;
    }

    public final boolean canApplyNewRankToHierarchies()
    {
        return applyNewRankToHierarchies;
    }

    public final boolean canSortHierarchiesByOrdinal()
    {
        return sortHierarchiesByOrdinal;
    }

    public final boolean canSupportCurrencyUnits()
    {
        return supportCurrencyUnits;
    }

    public final boolean canSupportUniqueNameStyle()
    {
        return supportUniqueNameStyle;
    }

    public final boolean canSupportDisablePrefetchFacts()
    {
        return supportDisablePrefetchFacts;
    }

    public final boolean canSupportClusterFormat()
    {
        return supportClusterFormat;
    }

    public final boolean canSupportTimeout()
    {
        return supportTimeout;
    }

    public final boolean canSupportApplicationName()
    {
        return supportApplicationName;
    }

    public final boolean canSupportMDXMissingMemberMode()
    {
        return supportMDXMissingMemberMode;
    }

    public final boolean canUseMEMBERKEYRestriction()
    {
        return useMEMBERKEYRestriction;
    }

    public final boolean canSupportSessions()
    {
        return supportSessions;
    }

    public final boolean canSupportCAMPassports()
    {
        return supportCAMPassports;
    }

    public final boolean canSupportCaseInsensitiveCatalog()
    {
        return caseInsensitiveCatalog;
    }

    public final boolean canSupportLastSchemaUpdate()
    {
        return supportLastSchemaUpdate;
    }

    /**
     * Unlike the other getters this one is not final, so a subclass may override it.
     */
    public boolean canFakeExtraLevelForParentChildHierarchy()
    {
        return fakeExtraLevelForPCHierarchy;
    }

    ////// Setters /////////////////////////////////////////////////////////

    public final void setFakeMemberKey(boolean canFakeMemberKey)
    {
        fakeMemberKey = canFakeMemberKey;
    }

    public final void setSkipDotMemberKey(boolean canSkipDotMemberKey)
    {
        skipDotMemberKey = canSkipDotMemberKey;
    }

    public final void setForceParentChildToUnbalanced(
        boolean canForceParentChildToUnbalanced)
    {
        forceParentChildToUnbalanced = canForceParentChildToUnbalanced;
    }

    public final void setForceRaggedToUnbalanced(boolean canForceRaggedToUnbalanced)
    {
        forceRaggedToUnbalanced = canForceRaggedToUnbalanced;
    }

    public final void setReturnHierarchiesAsDimensions(
        boolean canReturnHierarchiesAsDimensions)
    {
        returnHierarchiesAsDimensions = canReturnHierarchiesAsDimensions;
    }

    public final void setDetermineParentChildByLevelNames(
        boolean canDetermineParentChildByLevelNames)
    {
        determineParentChildByLevelNames = canDetermineParentChildByLevelNames;
    }

    public final void setUseMUNsForActionRestrictions(
        boolean canUseMUNsForActionRestrictions)
    {
        useMUNsForActionRestrictions = canUseMUNsForActionRestrictions;
    }

    public final void setApplyNewRankToHierarchies(final boolean canApplyNewRankToHierarchies)
    {
        applyNewRankToHierarchies = canApplyNewRankToHierarchies;
    }

    public final void setSortHierarchiesByOrdinal(final boolean canSortHierarchiesByOrdinal)
    {
        sortHierarchiesByOrdinal = canSortHierarchiesByOrdinal;
    }

    public final void setSupportUniqueNameStyle(boolean setUniqueNameStyle)
    {
        supportUniqueNameStyle = setUniqueNameStyle;
    }

    public final void setSupportDisablePrefetchFacts(boolean setDisablePrefetchFacts)
    {
        supportDisablePrefetchFacts = setDisablePrefetchFacts;
    }
    
    public final void setSupportClusterFormat(final boolean setClusterFormat)
    {
        supportClusterFormat = setClusterFormat;
    }

    public final void setSupportTimeout(final boolean setSupportTimeout)
    {
        supportTimeout = setSupportTimeout;
    }

    public final void setSupportApplicationName(final boolean setSupportApplicationName)
    {
        supportApplicationName = setSupportApplicationName;
    }

    public final void setSupportMDXMissingMemberMode(final boolean setSupportMDXMissingMemberMode)
    {
        supportMDXMissingMemberMode = setSupportMDXMissingMemberMode;
    }

    public final void setUseMEMBERKEYRestriction(final boolean setUseMEMBERKEYRestriction)
    {
        useMEMBERKEYRestriction = setUseMEMBERKEYRestriction;
    }

    public final void setSupportCurrencyUnits(final boolean canSupportCurrencyUnits)
    {
        supportCurrencyUnits = canSupportCurrencyUnits;
    }

    public final void setSupportSessions(final boolean canSupportSessions)
    {
        supportSessions = canSupportSessions;
    }

    public final void setSupportCAMPassports(final boolean canSupportCAMPassports)
    {
        supportCAMPassports = canSupportCAMPassports;
    }

    public final void setSupportCaseInsensitiveCatalog(final boolean canSupportCaseInsensitiveCatalog)
    {
        caseInsensitiveCatalog = canSupportCaseInsensitiveCatalog;
    }

    public final void setSupportLastSchemaUpdate(final boolean canSupportLastSchemaUpdate)
    {
        supportLastSchemaUpdate = canSupportLastSchemaUpdate;
    }

    public final void setFakeExtraLevelForParentChildHierarchy(
        final boolean canFakeExtraLevelForPCHierarchy)
    {
        fakeExtraLevelForPCHierarchy = canFakeExtraLevelForPCHierarchy;
    }

    /**
     * Every flag is overwritten from the data source's answer for its key, so the field defaults
     * only hold for an instance that is never initialized. For example, skipDotMemberKey starts
     * true but takes whatever isSupported(SKIP_DOT_MEMBER_KEY) returns.
     */
    public void initializeFrom(IDataSourceCapabilities dataSourceCapabilities)
    {
        // Each setter call pairs one key constant with one field. A new capability needs a
        // constant, a field, a getter, a setter and a line here, or it silently keeps its default.
        setFakeMemberKey(dataSourceCapabilities.isSupported(FAKE_MEMBER_KEY));
        setSkipDotMemberKey(dataSourceCapabilities.isSupported(SKIP_DOT_MEMBER_KEY));
        setForceParentChildToUnbalanced(dataSourceCapabilities.isSupported(FORCE_PARENT_CHILD_TO_UNBALANCED));
        setForceRaggedToUnbalanced(dataSourceCapabilities.isSupported(FORCE_RAGGED_TO_UNBALANCED));
        setReturnHierarchiesAsDimensions(dataSourceCapabilities.isSupported(RETURN_HIERARCHIES_AS_DIMENSIONS));
        setDetermineParentChildByLevelNames(dataSourceCapabilities.isSupported(DETERMINE_PARENT_CHILD_BY_LEVEL_NAMES));
        setUseMUNsForActionRestrictions(dataSourceCapabilities.isSupported(USE_MUNS_FOR_ACTION_RESTRICTIONS));
        setApplyNewRankToHierarchies(dataSourceCapabilities.isSupported(APPLY_NEW_RANK_TO_HIERARCHIES));
        setSortHierarchiesByOrdinal(dataSourceCapabilities.isSupported(SORT_HIERARCHIES_BY_ORDINAL));
        setSupportUniqueNameStyle(dataSourceCapabilities.isSupported(SUPPORT_UNIQUE_NAME_STYLE));
        setSupportDisablePrefetchFacts(dataSourceCapabilities.isSupported(SUPPORT_DISABLE_PREFETCH_FACTS));
        setSupportClusterFormat(dataSourceCapabilities.isSupported(SUPPORT_CLUSTER_FORMAT));
        setSupportTimeout(dataSourceCapabilities.isSupported(SUPPORT_TIMEOUT));
        setSupportApplicationName(dataSourceCapabilities.isSupported(SUPPORT_APPLICATION_NAME));
        setSupportMDXMissingMemberMode(dataSourceCapabilities.isSupported(SUPPORT_MDX_MISSING_MEMBER_MODE));
        setUseMEMBERKEYRestriction(dataSourceCapabilities.isSupported(SUPPORT_MEMBER_KEY_RESTRICTION));
        setSupportCurrencyUnits(dataSourceCapabilities.isSupported(SUPPORT_CURRENCY_UNITS));
        setSupportSessions(dataSourceCapabilities.isSupported(SUPPORT_SESSIONS));
        setSupportCAMPassports(dataSourceCapabilities.isSupported(SUPPORT_CAM_PASSPORTS));
        setSupportCaseInsensitiveCatalog(dataSourceCapabilities.isSupported(SUPPORT_CASE_INSENSITIVE_CATALOG));
        setSupportLastSchemaUpdate(dataSourceCapabilities.isSupported(SUPPORT_LAST_SCHEMA_UPDATE));
        setFakeExtraLevelForParentChildHierarchy(dataSourceCapabilities.isSupported(FAKE_EXTRA_LEVEL_FOR_PC_HIERARCHY));
    }
    
    @Override
    public String toString()
    {
        // Reflection lists every field with its current value, so a new flag appears in the output
        // without further changes.
        return ToStringBuilder.reflectionToString(this);
    }
}
