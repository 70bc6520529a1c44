package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.metadata.IEssMember;
import com.essbase.api.metadata.IEssMemberSelection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * One cached Essbase member, filled by setCacheMember and later turned into a MemberRecord or
 * MeasureRecord; the fields are only meaningful after setCacheMember has run.
 */
public class EssbaseMemberCacheItem 
{
    //
    // The following member fields are set, modified and accessed through the methods defined below.
    //
    private String catalogName = null;
    private String cubeName = null;
    private String name = null;
    private String uniqueName = null;
    /**
     * Caption per alias table name, keyed by table name; filled by getAliasNames during
     * setCacheMember.
     */
    Map<String, String> cachedAliasNames = new HashMap<String, String>();
    private String description = null; 
    private String dimensionName = null;
    private String levelName = null;
    /**
     * Stays -1 until setCacheMember derives it from the Essbase generation number.
     */
    private int levelNumber = -1; 
    private String parentUniqueName = null;

    // 
    // Member formula exists - member based formulas
    //
    private boolean isMemberFormula = false;
    
    //
    // Which rollup operator does this member use - it is default unless set to something else 
    //
    private RollupTypeEnum rollupType = RollupTypeEnum.ROLLUP;
    
    //
    // How many children does this member have defined under it
    //
    private int cardinality = 0;
    
    /**
     * Only set for measure members; stays null for every other dimension.
     */
    private String formatString = null; 

    //
    // Aggregation types for measure members:
    // (regular)   - going through dimensions
    // (semiAggr)  - going through time (for time balance measures)
    //

    //
    // Regular aggregate for measure members
    //
    private AggregateTypeEnum regularAggregate = AggregateTypeEnum.UNKNOWN;
    
    //
    // Semi aggregate for special time measure members
    //
    private AggregateTypeEnum semiAggregate = AggregateTypeEnum.UNKNOWN;
    
    //
    // Parent connection
    //
    private final EssbaseConnection connection; 
    
    //
    // EssAPI wrapper fetched from parent connection
    //
    private final EssbaseWrappers essbaseAPI; 

    
    //
    // Constructor is only accessible from within this package
    //
    EssbaseMemberCacheItem(EssbaseConnection theConnection) 
    {
        this.connection = theConnection;
        // The wrapper is taken once here, so the connection must already hold it when the item is
        // built.
        this.essbaseAPI = this.connection.getEssAPI();
    }
    
    //
    // Interface consisting of public methods that alter or access values of member fields 
    //
    public final void setCatalogName(String theCatalogName) 
    {
        this.catalogName = theCatalogName;
    }

    public final void setCubeName(String theCubeName) 
    {
        this.cubeName = theCubeName;
    }

    public final void setName(String theName) 
    {
        this.name = theName;
    }
    
    
    public String getUniqueName() 
    {
        return this.uniqueName;
    }
    
    
    public final void setUniqueName(String theUniqueName) 
    {
        this.uniqueName = theUniqueName;
    }

    public final void setDescription(String theDescription) 
    {
        this.description = theDescription;
    }

    public final void setDimensionName(String theDimensionName) 
    {
        this.dimensionName = theDimensionName;
    }

    public final void setLevelName(String theLevelName) {
        this.levelName = theLevelName;
    }
    
    public final int getLevelNumber() 
    {
        return this.levelNumber;
    }

    public final void setLevelNumber(int theLevelNumber) 
    {
        this.levelNumber = theLevelNumber;
    }
    
    public final void setRollupType(RollupTypeEnum theRollupType) 
    {
        this.rollupType = theRollupType;
    }

    public final int getCardinality() 
    {
        return this.cardinality;
    }

    public final void setCardinality(int theCardinality) 
    {
        this.cardinality = theCardinality;
    }
    
    public final String getParentUniqueName() 
    {
        return this.parentUniqueName;
    }

    public final void setParentUniqueName(String theParentUniqueName) 
    {
        this.parentUniqueName = theParentUniqueName;
    }
    
    //
    // Modifiers for measure aggregates 
    //
    public final void setRegularAggregate (AggregateTypeEnum theRegularAggregate) 
    {
        this.regularAggregate = theRegularAggregate;
    }

    
    public final void setSemiAggregate (AggregateTypeEnum theSemiAggregate) 
    {
        this.semiAggregate = theSemiAggregate;
    }
    
    //
    //
    // The following instance methods are the ones that really create members
    //
    //
    public void setCacheMember(IEssMemberSelection essMbrSelection,
            IEssMember theEssMember,
            String theMemberName,
            String theDimensionName)
    {
        // Builds this item from an Essbase member, looking up the member by name when no handle is
        // given, and caches any missing ancestors first so the parent's unique name can be used.
        EssbaseMetadataCache metadataCache = this.connection.getMetadataCache();
        IEssCube essCube = metadataCache.getEssConnectionCube();

        IEssMember essMember = theEssMember;
        String dimName = theDimensionName;

        if (essMember == null) {
            //
            // IEssMember handle not provided as input parameter. 
            // Find it
            //
            this.essbaseAPI.executeQuery(essMbrSelection,
                    theMemberName,
                    11,
                    dimName,
                    theMemberName,
                    ""); 

            // A null iterator is taken to mean no member matched the name; only the first match is
            // used after that.
            IEssIterator essMembers = this.essbaseAPI.getMembers(essMbrSelection);
            if (essMembers == null) {
                //
                // Runtime exception to indicate member does not exist
                //
                throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_INVALID_MEMBER_NAME, theMemberName);
            }

            essMember = (IEssMember) this.essbaseAPI.getAt(essMembers, 0);
        }
        
        //
        // If dimension name not provided as the input parameter, find it.
        //
        if (dimName == null) {
            dimName = this.essbaseAPI.getDimensionName(essMember);
        }

        //
        // Find dimension type by getting dimension cache object from the metadata cache.
        //
        EssbaseDimensionCacheItem cachedDimension = metadataCache.getDimension(dimName);
        // Throws a NullPointerException if the dimension is not in the metadata cache.
        final boolean isMeasure = (cachedDimension.getType() == DimensionTypeEnum.MEASURE); 
        
        //
        // Set member name
        //
        this.setName(theMemberName.intern());
        
        //
        // Set dimension name
        //
        this.setDimensionName(dimName.intern());
        
        //
        // Set member level number from the generation number
        //
        int generationNumber = this.essbaseAPI.getGenerationNumber(essMember);
        // Measures sit one generation deeper: for a measure at generation 3 the level is 1, while
        // a non-measure at generation 3 gets level 2.
        if (isMeasure) {
            this.setLevelNumber(generationNumber - 2); // Essbase consistent with MA mapping 
        } else {
            this.setLevelNumber(generationNumber - 1); // Essbase consistent with MA mapping
        }
        
        //
        // Set member captions
        //
        this.getAliasNames(essMember);
        
        // 
        // Set member description
        //
        final String theDescription = this.essbaseAPI.getMemberDescription(essMember);
        if (theDescription != null) {
            this.setDescription(theDescription);
        }
        
        //
        // Set cube name and catalog name
        //
        this.setCatalogName(this.essbaseAPI.getCatalogName(essCube));
        this.setCubeName(this.essbaseAPI.getCubeName(essCube));
        
        //
        // Set level name of this member
        // 
        Set<LevelRecord> levelCache = metadataCache.getDimensionLevelCache(dimName);
        Iterator<LevelRecord> iter = levelCache.iterator();
        LevelRecord levelRecord = null; 
        // Advances to the generation-th entry of the level set, so generation 3 takes the third
        // record; this relies on the set's iteration order matching generation order and throws
        // NoSuchElementException if there are fewer levels than the generation.
        for (int i = 0; i < generationNumber; i++) {
             levelRecord = iter.next();
        }
        // Only reachable when generationNumber is below 1, since the loop then never runs.
        if (levelRecord == null) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Error during creating and caching cache members: levelRecord here is null");
        }
        String theLevelName = levelRecord.getName();
        this.setLevelName(theLevelName);

        
        //
        // Set member cardinality - how many children of its own
        // 
        this.setCardinality(this.essbaseAPI.getChildCount(essMember));
        
        //
        // Create type of aggregation / rollup type
        //
        this.isMemberFormula = this.essbaseAPI.isFormula(essMember);
        // A measure with a formula is computed; any other measure sums, and its time aggregate
        // comes from the time balance property.
        if (isMeasure) {
            if (this.isMemberFormula) {
                this.setRollupType(RollupTypeEnum.COMPUTED);
                this.setRegularAggregate(AggregateTypeEnum.CALC);
            }
            else  { 
                this.setRollupType(RollupTypeEnum.ROLLUP); //Measures with no formula are always ROLLUP
                this.setRegularAggregate(AggregateTypeEnum.SUM);
            }

            // regular aggregate is set above
            // semi aggregate for measures comes from the time balance property
            final AggregateTypeEnum timeBalanceOption = this.essbaseAPI.getTimeBalanceOption(essMember);
            this.setSemiAggregate(timeBalanceOption);
            
            //
            // Format string taken from the NORBEVIA_FORMAT user defined attribute
            //
            String[] memberUDAs = this.essbaseAPI.getUDAs(essMember);
            this.formatString = EssbaseUtil.getUDAvalue(memberUDAs, "NORBEVIA_FORMAT");
        }
        else {
            //
            // Create non-measure rollup type context dependent on selected properties
            //
            if (this.isRollupComputed(essMember, cachedDimension.getType())) {
                
                this.setRollupType(RollupTypeEnum.COMPUTED);
                
                // regular aggregate for non-measures; not required
                
            } 
            else { 
                this.setRollupType(RollupTypeEnum.ROLLUP);
            }
        }
        
        //
        // Finding and setting parent unique name and finally creating member unique name
        //
        String localParentUniqueName = null;
        String memberUniqueName = null;
        // Generation 1 is the dimension root, so its unique name is built from the member name
        // alone.
        if (generationNumber == 1) {
            memberUniqueName = UniqueNameGenerator.createUniqueName(theMemberName);
        }
        else {
            final String parentName = this.essbaseAPI.getParentMemberName(essMember);

            //
            // Member with a parent: unique name is built from the parent's unique name
            //
            if (parentName != null && parentName.length() > 0) { 
                EssbaseMemberCacheItem parentMember = metadataCache.findMemberCacheItem(null, parentName);
                
                // Parent not cached yet; each ancestor is cached through a recursive
                // setCacheMember, which can itself run more queries.
                if (parentMember == null) {
                    //
                    // Parent not cached yet: fetch all ancestors of this member and cache
                    // the missing ones top-down
                    //
                    StringBuilder buf = new StringBuilder();
                    // Produces @ALLANCESTORS ("Jan") for member Jan.
                    buf.append("@ALLANCESTORS (\"").append(theMemberName).append("\")");

                    //
                    // Run query from here
                    //
                    this.essbaseAPI.executeQuery(essMbrSelection,
                            " <OutputType Binary <SelectMbrInfo(MemberName,DimensionName," //
                            + "MemberGeneration,MemberLevel,Consolidation," //
                            + "MemberFormula,MemberAliasName,UDAList,Comment," //
                            + "ParentMemberName,ShareOption,ChildrenCount)",
                            buf.toString());

                    IEssIterator essMemberAncs = this.essbaseAPI.getMembers(essMbrSelection);
                    int essMembersCount = this.essbaseAPI.getCount(essMemberAncs);

                    //
                    // Create cache members
                    //
                    for (int i = essMembersCount - 1; i >= 0; i--) {
                        IEssMember essMbr  = (IEssMember) this.essbaseAPI.getAt(essMemberAncs, i);
                        final String mbrName = this.essbaseAPI.getMemberName(essMbr);

                        // The cache is keyed only by member name (parent null), so two members
                        // with the same name in different places share one entry.
                        if (metadataCache.findMemberCacheItem(null, mbrName) == null) {
                            EssbaseMemberCacheItem cacheItem = new EssbaseMemberCacheItem(this.connection); 
                            cacheItem.setCacheMember(essMbrSelection, essMbr, mbrName, dimName);
                            metadataCache.putMemberCacheItem(null, mbrName, cacheItem); 
                        }
                    }

                    //
                    // Ancestors are cached now - look the parent up again
                    //
                    parentMember = metadataCache.findMemberCacheItem(null, parentName);
                }
                
                // Throws a NullPointerException if the parent is still missing after the ancestor
                // query.
                localParentUniqueName = parentMember.getUniqueName();
                memberUniqueName = UniqueNameGenerator.appendUniqueName(localParentUniqueName, theMemberName);
            } 
            else { 
                localParentUniqueName = null; 
                memberUniqueName = UniqueNameGenerator.createUniqueName(dimName, theMemberName);
            }
        }
        
        this.setParentUniqueName(localParentUniqueName);
        this.setUniqueName(memberUniqueName);
    } // end of  setCacheMember
    
    
    /**
     * Fills cachedAliasNames: the dimension root copies its captions from the metadata cache, and
     * every other member gets one entry per alias table, falling back to its member name when no
     * alias exists.
     */
    private void getAliasNames(IEssMember essMember) 
    {
        EssbaseMetadataCache metadataCache = this.connection.getMetadataCache();

        //
        // Special handling for dimension root member
        //
        if (this.name.equals(this.dimensionName)) {
            Map<String, String> rootMemberCaptions = metadataCache.getRootMemberAliasNames(this.dimensionName);
            this.cachedAliasNames.putAll(rootMemberCaptions);
            
            //
            // Dimension root member handling finished here - all captions taken from the metadata cache
            //
            return;
        }
        
        //
        // Handling of regular members with captions - iterate over all alias table names 
        // and store the caption of each of them here
        //
        String[] aliasTableNames = metadataCache.getEssAliasTableNames();
        for (String aliasTableName : aliasTableNames) {
            String captionName = this.essbaseAPI.getAlias(essMember, aliasTableName);
            if (captionName == null) {
                //
                // If localized caption not found, simply store member name
                //
                captionName = this.essbaseAPI.getMemberName(essMember);
            }
            this.cachedAliasNames.put(aliasTableName, captionName); 
        }
    }

    
    /**
     * True only for a non-leaf Scenario member that has a formula or has at least one child whose
     * consolidation is not "+".
     */
    private boolean isRollupComputed(IEssMember essMember, DimensionTypeEnum dimensionType)
    {
        //
        // Only applicable for Scenario dimension
        //
        if (dimensionType != DimensionTypeEnum.SCENARIO) { 
            return false;
        }
        
        //
        // Level 0 members always roll up
        //
        if (this.essbaseAPI.getLevelNumber(essMember) == 0) {
            return false; 
        }
        
        //
        // Member with formula is computed
        // 
        if (this.isMemberFormula) {
            return true;
        }
        
        final String memberName = this.essbaseAPI.getMemberName(essMember);
        final String dimName = this.essbaseAPI.getDimensionName(essMember);
        boolean foundNonSumRollup = false;
        
        //
        // Expensive operation: query the children just to determine whether
        // at least one of them uses a rollup operator other than "+".
        //
        IEssMemberSelection mbrSel = this.connection.openMbrSel();
        // Fetches only the immediate children (the 1 argument) of this member.
        this.essbaseAPI.executeQuery(mbrSel, memberName, 1, dimName, "", "");
        IEssIterator essMembers = this.essbaseAPI.getMembers(mbrSel);
        int essMembersCount = this.essbaseAPI.getCount(essMembers);
        
        for (int i = 0; i < essMembersCount; i++) {
            IEssMember essChild = (IEssMember) this.essbaseAPI.getAt(essMembers, i);
            int type = this.essbaseAPI.getConsolidationType(essChild);
            // 0 is the "+" consolidation
            if (type != 0) { 
                foundNonSumRollup = true; 
                break;
            }
        }
        // Not reached if a wrapper call above throws, in which case the selection stays marked
        // busy.
        this.connection.releaseMbrSel(mbrSel);
         
        if (foundNonSumRollup) {
            return true;
        }
        
        return false;
    }
    
    
    /**
     * Throws OperationCanceledException when the request was cancelled, before any record is
     * built.
     */
    public MemberRecord createMemberRecord(IEssMember essMember, Map<String, String> aliasTableNames, EssbaseLocalizedString localizedStringHelper)
    {
        EssbaseMetadataCache metadataCache = this.connection.getMetadataCache();
        if(metadataCache.getCancelManager() != null) {
            if(metadataCache.getCancelManager().isRequestCancelled()) {
                throw new OperationCanceledException();
            }
        }

        MemberRecord memberRec = new MemberRecord();
        
        //
        // Set member unique name and member name
        //
        memberRec.setName(this.name);
        memberRec.setUniqueName(this.uniqueName);
        
        //
        // Set member captions
        //
        LocalizedString caption = getCaptions(essMember, aliasTableNames, localizedStringHelper);
        memberRec.setCaption(caption);
        
        //
        // Set member description
        //
        memberRec.setDescription(this.description);
        
        //
        // Set member level
        //
        memberRec.setLevelNumber(this.levelNumber);

        //
        // ------------------------------------------------------------
        // EssIMember here being set as MAIMember -- ESS to MA mapping 
        // ------------------------------------------------------------
        //
        // Root members have no parent
        if (this.levelNumber <= 0) {
            // Level 0 and the unset value -1 both count as root, so they get no parent.
            memberRec.setParentCount(0);
        }
        else {
            memberRec.setParentCount(1);
        }
        
        //
        // Non-root delta is always -1 
        //
        memberRec.setParentLevelNumber(this.levelNumber - 1);
        
        //
        // Set member parent unique name
        //
        memberRec.setParentUniqueName(this.parentUniqueName);
        
        //
        // Set cube name and catalog name
        //
        memberRec.setCatalogName(this.catalogName);
        memberRec.setCubeName(this.cubeName);
        
        //
        // Set member dimension unique name
        //
        String dun = EssbaseMetadataNames.createDimensionUniqueName(this.dimensionName);
        memberRec.setDimensionUniqueName(dun);
        
        //
        // Set member hierarchy unique name
        //
        String hun = EssbaseMetadataNames.createHierarchyUniqueName(this.dimensionName);
        memberRec.setHierarchyUniqueName(hun);
        
        //
        // Set member unique level name
        //
        String lun = EssbaseMetadataNames.createLevelUniqueName(this.dimensionName, this.levelName);
        memberRec.setLevelUniqueName(lun);
        
        //
        // Member type 
        //
        if (this.isMemberFormula)
        {
            memberRec.setType(MemberTypeEnum.CALCULATED);    
        }
        else 
        {
            memberRec.setType(MemberTypeEnum.REGULAR);
        }
        
        //
        // Setting Unique Id
        //
        memberRec.setUniqueId(memberRec.getName());
        
        //
        // Set cardinality (number of children) 
        //
        memberRec.setChildCardinality(this.cardinality);
        
        //
        // Set Rollup Type
        //
        memberRec.setRollupType(this.rollupType);
        
        return memberRec;
    } // end of createMemberRecord

    
    /**
     * Unlike createMemberRecord, this does not check for cancellation, and it builds its unique
     * names with UniqueNameGenerator rather than EssbaseMetadataNames.
     */
    public MeasureRecord createMeasureRecord(IEssMember essMember, Map<String, String> aliasTableNames, EssbaseLocalizedString localizedStringHelper)
    {
        MeasureRecord measureRec = new MeasureRecord();
        
        //
        // Set member unique name and member name
        //
        measureRec.setName(this.name);
        measureRec.setUniqueName(this.uniqueName);
        
        //
        // Set member description
        //
        measureRec.setDescription(this.description);
        
        //
        // Set member captions
        //
        LocalizedString caption = getCaptions(essMember, aliasTableNames, localizedStringHelper);
        measureRec.setCaption(caption);
        
        //
        // Set cube name and catalog name
        //
        measureRec.setCatalogName(this.catalogName);
        measureRec.setCubeName(this.cubeName);
        
        //
        // Set member dimension unique name
        //
        String dun = UniqueNameGenerator.createUniqueName(this.dimensionName);
        measureRec.setDimensionUniqueName(dun);
        
        //
        // Set member hierarchy unique name
        //
        String hun = UniqueNameGenerator.createUniqueName(this.dimensionName, this.dimensionName);
        measureRec.setHierarchyUniqueName(hun);
        
        //
        // Set member unique level name
        //
        String lun = UniqueNameGenerator.createUniqueName(this.dimensionName, this.levelName);
        measureRec.setLevelUniqueName(lun);
        
        //
        // Measure data type
        //
        measureRec.setDataType(DataTypeFactory.getDoubleType());
        
        //
        // Set Unique Id
        //
        measureRec.setUniqueId(measureRec.getName());
        
        //
        // Set measure aggregates
        //
        measureRec.setRegularAggregate(this.regularAggregate);
        measureRec.setSemiAggregate(this.semiAggregate);
        
        return measureRec;
    }
    
    /**
     * Passes the cached alias map so the helper can fall back to it.
     */
    public LocalizedString getCaptions(IEssMember essMember, Map<String, String> aliasTableNames, EssbaseLocalizedString localizedStringHelper) 
    {
        return localizedStringHelper.getLocalizedCaptions(this.connection, this.name, this.dimensionName, essMember, 
                aliasTableNames, this.cachedAliasNames);
    }
    
    public String getFormatString()
    {
        return this.formatString;
    }
   
}
