package com.norbevia.xqe.runtree.olap.mdx.lolapprovider;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorage;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IAlias;
import com.norbevia.xqe.metadata.IAliasEntry;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class LOLAPEssbaseCube extends LOLAPCube {

    private static final String OPEN_BRACKET_STR = "[";
    private static final String CLOSE_BRACKET_STR = "]";
    private static final String COMMA_OPEN_BRACKET_STR = ", [";
    private static final String DOT_OPEN_BRACKET_STR = ".[";
    private static final String STRING_SPACE = " ";
    private static final String STRING_COMMA = ",";
    private static final String FROM_OPEN_BRACKET_STR = "FROM [";
    private static final String RUN_LOCALE = "runLocale";
    private static final String VALUE = "value";
    private Map<String, String> mDimensionProperties = null;
    private String mdxDefaultDimensionPropsClause = null;
    private boolean cubeContainsAttributeDim = false;

    /**
     * A constructor for use within the XQE query engine during execution
     *
     * @param catalog
     *            The catalog that this cube belongs to
     * @param cube
     *            ICube instance
     * @param dataSource
     *            IDataSource instance
     * @param memberStore
     *            MemberStorage instance
     * @param mdxQueryReferencedMeasures
     *            the measures referenced by the MDX query
     * @throws ProviderException
     *             if an error occurs when populating this cube.
     */
    public LOLAPEssbaseCube(ICatalog catalog, ICube cube, IDataSource dataSource, MemberStorage memberStore,
            List<IMeasure> mdxQueryReferencedMeasures) throws ProviderException {
        super(catalog, cube, dataSource, null, memberStore);

        // The property list must be built before any axis clause or property check runs, because
        // both read mDimensionProperties and the default clause.
        setDimensionPropList();
        // check whether cube have attribute dimensions or not...
        for (int ii = 0; ii < getDimensionCount(); ii++) {
            if (isAttributeDimensionMember(getDimension(ii))) {
                setCubeContainsAttributeDimensions(true);
                break; // No need to continue with rest of dimension
            }
        }
    }

    /**
     * Builds the set of property names this provider treats as its own, plus the default DIMENSION
     * PROPERTIES clause, e.g. "[ANCESTOR_NAMES], [LEVEL_NUMBER], [GEN_NUMBER], [MEMBER_ALIAS]".
     */
    private void setDimensionPropList() {
        IAlias alias = modelCube.getModelDataSource().getAlias();
        IAliasEntry entry = null;
        mDimensionProperties = new HashMap<String, String>();
        String[] propsToAdd = { "ANCESTOR_NAMES", "LEVEL_NUMBER", "GEN_NUMBER", "MEMBER_ALIAS" };
        mdxDefaultDimensionPropsClause = OPEN_BRACKET_STR + propsToAdd[0] + CLOSE_BRACKET_STR;
        for (int i = 0; i < propsToAdd.length; i++) {
            mDimensionProperties.put(propsToAdd[i], propsToAdd[i]);
            // The first name is already in the clause, so only later names get a ", [" prefix.
            if (i > 0) {
                mdxDefaultDimensionPropsClause = mdxDefaultDimensionPropsClause + COMMA_OPEN_BRACKET_STR + propsToAdd[i]
                        + CLOSE_BRACKET_STR;
            }
        }

        if (alias != null) {
            List<IAliasEntry> aliasentries = alias.getAliasEntries();

            Iterator<IAliasEntry> it = aliasentries.iterator();
            Map<String, String> aliasTableMap = new HashMap<String, String>();
            while (it.hasNext()) {
                entry = it.next();
                aliasTableMap.put(entry.getKey(), entry.getValue());
                // Alias table names are stored under their upper-case form and never replace a
                // fixed property, so a lookup must use the upper-case name to match.
                if (!(mDimensionProperties.containsKey(((entry.getValue()).toUpperCase())))) {
                    mDimensionProperties.put(((entry.getValue()).toUpperCase()), entry.getValue());
                }
            }
            // Initialize memberstorage with supported locales...
            if (getSAL().getMemberStorage().getSupportedLocales() == null) {
                getSAL().getMemberStorage().initSupportedLocales(aliasTableMap);
            }

        }
    }

    /**
     * Sets information about the measures referenced in an MDX query that runs
     * over this cube. Nothing is needed for Essbase.
     *
     * @param measures
     *            List of IMeasure objects
     */
    @Override
    public void setMeasureInfo(List<IMeasure> measures) {
        // no-op
    }

    @Override
    public String getMDXMemberUniqueName(IMember member) {
        String uniqueName = member.getUniqueName();

        // keep only the last two name parts
        try {
            // Only the last two parts are kept; e.g. "[Year].[Qtr1].[Jan]" becomes the name built
            // from "Qtr1" and "Jan". Names of one or two parts are returned unchanged, and a parse
            // failure becomes an unchecked XQERuntimeException.
            String[] parts = UniqueNameParser.parse(uniqueName);
            if (parts.length <= 2) {
                return uniqueName;
            } else {
                String name = null;
                // Square brackets inside the kept parts are escaped before the name is rebuilt, so
                // a bracket in a member name cannot close a name part early.
                String secondNamePart = UniqueNameParser.escapeSquareBrackets(parts[parts.length - 2]);
                String thirdNamePart = UniqueNameParser.escapeSquareBrackets(parts[parts.length - 1]);
                name = UniqueNameGenerator.createUniqueName(secondNamePart, thirdNamePart);
                return name;
            }
        } catch (UniqueNameParserException e) {
            throw new XQERuntimeException(e);
        }
    }

    /**
     * getMDXAxisAttributes
     *
     * Provide MDX string which will come after the 'on' portion for each axis
     * in the MDX query. The string returned from this method will subsequently
     * be appended to the MDX string 'on <axis_number>' to form the
     * <attributes> portion of the select axis statement
     *
     * {properties_spec} // 'on' clause is omitted [,<axis_number = 'measures'>]
     *
     * <properties_spec> is of the form: dimension properties property_name_1
     * [,…] where property_name_1 is the X-Query name for the property. The
     * names are bracketed.
     *
     * Example: from an essbase provider
     *
     * {DIMENSION PROPERTIES [ANCESTOR_NAMES]} [ON 0]
     *
     * @param axisNum
     *            the axis number
     * @return MDX query string
     */
    @Override
    public String getMDXAxisAttributes(int axisNum) {
        StringBuilder axisName = new StringBuilder();
        axisName.append(" DIMENSION PROPERTIES ");
        axisName.append(mdxDefaultDimensionPropsClause);

        // The alias table that matches the run locale is added as one more bracketed property, so
        // member aliases come back in the language of the run.
        IAliasEntry aliasTableEntry = getAliasTableEntry();
        if (aliasTableEntry != null) {
            axisName.append(COMMA_OPEN_BRACKET_STR).append(aliasTableEntry.getValue()).append(CLOSE_BRACKET_STR);
        }
        axisName.append(" ON Axis(").append(axisNum).append(")");
        return axisName.toString();
    }

    /**
     * Provide MDX string which is the root string portion of a FROM clause
     * (i.e. "FROM [catalog].[cube]"). The <attributes> portion will subsequently be
     * appended (e.g. FROM [cube] CELL PROPERTIES <attributes>)
     *
     * @return MDX Query Fragment
     */
    @Override
    public String getMDXFromClause() {
        StringBuilder fromClause = new StringBuilder();
        fromClause.append(FROM_OPEN_BRACKET_STR).append(getCatalogName()).append(DOT_OPEN_BRACKET_STR).append(getName())
                .append(CLOSE_BRACKET_STR);
        return fromClause.toString();
    }

    @Override
    public String getMDXQueryAttributes() {
        return STRING_SPACE;
    }

    /**
     * Loads the member properties of a level from the secured metadata
     * provider.
     *
     * @param level
     *            the corresponding level with the properties
     */
    @Override
    public void loadMemberProperties(LOLAPLevel level) {
        MetadataRestriction restrictions = new MetadataRestriction();
        LOLAPDimension dim = (LOLAPDimension) level.getDimension();
        LOLAPCube cube = (LOLAPCube) dim.getCube();

        restrictions.add(RestrictionType.CATALOG, cube.getCatalogName());
        restrictions.add(RestrictionType.CUBE, cube.getName());
        String dimName = dim.getExternalName();
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dim.getExternalName());

        LOLAPHierarchy hier = (LOLAPHierarchy) level.getHierarchy();
        // Nothing is loaded when the cube contains attribute dimensions
        // or for the measures dimension
        if (cubeContainsAttributeDim || dim.getType() == DimensionTypeEnum.MEASURE) {
            // nothing to load
        } else {
            String hierName = hier.getExternalName();
            // An empty hierarchy name falls back to the dimension name, and an empty level name
            // adds no level restriction, so properties for the whole hierarchy are requested.
            if (hierName.equals("")) {
                hierName = dimName;
            }
            restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hierName);

            String levelName = level.getExternalName();
            if (!levelName.equals("")) {
                restrictions.add(RestrictionType.LEVEL_UNIQUE_NAME, levelName);
            }
            List<PropertyRecord> propertyRecords = cube.getSecuredMetadataProvider().getProperties(restrictions);
            int rowCount = propertyRecords.size();
            for (int inx = 0; inx < rowCount; inx++) {
                PropertyRecord propertyRecord = propertyRecords.get(inx);
                String name = propertyRecord.getName();
                // A name in brackets has its first and last characters removed; e.g.
                // "[Caffeinated]" becomes "Caffeinated".
                if ((name.length() > 0) && (name.charAt(0) == '[')) {
                    name = name.substring(1, name.length() - 1);
                }

                Property property = new Property(name, level);
                property.setDataType(propertyRecord.getDataType());
                level.addMemberProperty(property);
            }
        }
    }

    /**
     * If this dimension is a Measures dimension, then the name must be parsed
     * out of the unique name, and the two correspond.
     *
     * @param level
     *            The level that may or may not be from the measures dimension
     */
    @Override
    public void updateMeasuresLevelInfo(LOLAPLevel level) {
        if (level.getDimension().getType() == DimensionTypeEnum.MEASURE) {
            String uniqueName = level.getUniqueName();
            // A bracketed two-part name such as "[Measures].[Sales]" sets the level name to
            // "Sales"; other part counts leave the name unchanged, and a name with no "[" is used
            // as it is.
            if (uniqueName != null) {
                if (uniqueName.contains(OPEN_BRACKET_STR)) {
                    try {
                        String[] parts = UniqueNameParser.parse(uniqueName);
                        if (parts.length == 2) {
                            level.setName(parts[1]);
                        }
                    } catch (UniqueNameParserException e) {
                        throw new XQERuntimeException(e);
                    }
                } else {
                    level.setName(uniqueName);
                }
            }
        }
    }

    /**
     * @param hierarchy
     *            The hierarchy to which this level belongs.
     * @param providerLevelIndex
     *            The index of the level in the provider's metadata.
     *
     *            This method returns the corresponding index of the
     *            LOLAPMDXLevel.
     */
    @Override
    public int getCorrespondingLOLAPLevelIndex(IHierarchy hierarchy, int providerLevelIndex) {
        int levelIndex;

        // Provider levels of the measures dimension are one index ahead of the local ones, so
        // provider index 1 maps to level 0; other dimensions map one to one.
        if (hierarchy.getDimension().isMeasuresDimension()) {
            levelIndex = providerLevelIndex - 1;
        } else {
            levelIndex = providerLevelIndex;
        }
        return levelIndex;
    }

    /**
     * Adds provider-specific restrictions.
     *
     * @param restrictions
     *            Collection of restrictions provider-specific restrictions will
     *            be added to
     */
    @Override
    public void addProviderSpecificRestrictions(IRestrictions restrictions) {
        restrictions.add(RestrictionType.CUBE_OBJECT, modelCube);

        // USE_METADATA_CALL_ONLY defaults to false when not set
        Boolean useMetadataCall = getUseMetadataCallOnly();
        // A null setting is sent as an explicit FALSE, so the restriction always carries a value.
        if (useMetadataCall == null) {
            useMetadataCall = Boolean.FALSE;
        }
        restrictions.add(RestrictionType.USE_METADATA_CALL_ONLY, useMetadataCall);
    }

    /**
     * Retrieve the member's name.
     *
     * @param memberKey
     *            The member key.
     * @return the member's name
     */
    @Override
    public String getMemberName(ICacheKey memberKey) {
        String name = null;
        try {
            name = getSAL().getMemberNameFromCache(memberKey, getCubeRestrictionsReference());

            // This throws on a null name from the cache, and the catch turns it into an
            // XQERuntimeException after logging member storage timestamp details when there are
            // any.
            if ((name.length() != 0) && (name.charAt(0) == '[')) {
                name = name.substring(1, name.length() - 1);
            }

        }

        catch (Exception e) {
            String msTsInfo = LOLAPMemberProxy.gatherMemberStorageTimestampInfo(this);
            if (msTsInfo != null) {
                StringBuilder strBldr = new StringBuilder("SAL exception encountered during member name retrieval");
                strBldr.append(msTsInfo);
                mMSErrorLogger.log(strBldr.toString());
            }
            throw XQERuntimeException.wrap(e);
        }
        return name;
    }

    /**
     * Essbase Does not have inconsistent measure values
     *
     * This indicates whether the provider values are consistent, or not.
     *
     * @return boolean
     *
     */
    @Override
    protected boolean hasInconsistentMeasureValues() {
        return false;
    }

    /**
     * Resolve the provider-specific members for mdx function. This will be
     * called only if the dimension of the hierarchy is a provider-specific
     * dimension.
     *
     * Otherwise defer to base class.
     *
     * @param dim
     *            The dimension, only if it is provider-specific
     * @param memberNamePart
     *            The member namepart
     * @return the dimension root member, or null.
     * @throws MetadataException
     */
    @Override
    public IMember resolveProviderSpecificRootMember(Dimension dim, String memberNamePart) throws MetadataException {
        // Essbase does not have specific members.
        if (dim.isMeasuresDimension())
            return null;

        int hCount = dim.getHierarchyCount();

        // If a hierarchy contains the above level by Name,
        // then it may be a reference to a level. Do not treat
        // the name like a member, and defer to the baseclass.
        for (int j = 0; j < hCount; j++) {
            // A name that matches a level in any hierarchy is treated as a level reference and
            // left to the base class by returning null.
            IHierarchy h = dim.getHierarchy(j);
            ILevel l = h.getLevel(memberNamePart);
            if (l != null)
                return null;
        }

        // If it does not have the format of a namepart, create one
        if (!memberNamePart.startsWith(OPEN_BRACKET_STR))
            memberNamePart = UniqueNameGenerator.createUniqueName(memberNamePart);

        return dim.findMember(memberNamePart);
    }

    /**
     * Essbase has provider-specific member properties such as
     * ANCESTOR_NAMES, LEVEL_NUMBER, GEN_NUMBER, MEMBER_ALIAS and the alias
     * table names.
     *
     * @param propertyName
     * @return boolean indicating whether this is supported by the provider.
     */
    @Override
    public boolean isProviderSpecificProperty(String propertyName) {
        if (propertyName != null) {
            // The match is exact and case-sensitive, while alias table names are stored
            // upper-cased.
            return mDimensionProperties.containsKey(propertyName);
        } else {
            return false;
        }
    }

    @Override
    public boolean isMemberAnAttribute(String propertyName, ILevel level) {
        LOLAPLevel levelLOLAP = (LOLAPLevel) level;
        String propName = propertyName;
        // Only the text after the last "[" and before the final character is kept, so
        // "[Market].[Size]" is checked as "Size"; the name is assumed to end with "]".
        if (propertyName.contains(OPEN_BRACKET_STR)) {
            propName = propName.substring(propName.lastIndexOf("[") + 1, propName.length() - 1);
        }

        if (levelLOLAP.isValidPropertyName(propName)) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public String getAttributeUniqueName(String propertyName, ILevel level) {
        // A bare property name is qualified with the level's dimension, e.g. "Size" in "[Market]"
        // becomes "[Market].[Size]".
        if (!propertyName.startsWith(OPEN_BRACKET_STR)) {
            return level.getDimension().getUniqueName() + DOT_OPEN_BRACKET_STR + propertyName + CLOSE_BRACKET_STR;
        } else {
            return propertyName;
        }
    }

    @Override
    public HashMap<String, Object> getAttributeValuesForMembers(String propertyName, IMember[] mArray) {
        // The level is taken from the first member only, so the array must be non-empty and every
        // member is treated as sharing that level for the property name.
        LOLAPLevel level = (LOLAPLevel) mArray[0].getLevel();
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        HashMap<String, IMember> memberMap = new HashMap<String, IMember>();
        boolean bCompensateForEssbaseAttrBug = true;
        String propUniqueName = getAttributeUniqueName(propertyName, level);

        StringBuilder mdx = new StringBuilder();
        mdx.append("SELECT {} ON Axis(0), {");
        int len = mArray.length;
        // The flag is always true here, so only the position-keyed branch runs.
        if (bCompensateForEssbaseAttrBug) {
            for (int i = 0; i < len; i++) {
                // WORKAROUND FOR ESSBASE ATTRIBUTE
                // members are keyed by their position in the request
                String name = null;
                // Both branches build the same name, dimension unique name plus ".[" plus member
                // name plus "]"; e.g. dimension "[Market]" and member "East" give
                // "[Market].[East]".
                if (mArray[i].getDimension().isMeasuresDimension()) {
                    name = mArray[i].getDimension().getUniqueName() + DOT_OPEN_BRACKET_STR + mArray[i].getName()
                            + CLOSE_BRACKET_STR;
                } else {
                    name = mArray[i].getDimension().getUniqueName() + DOT_OPEN_BRACKET_STR + mArray[i].getName()
                            + CLOSE_BRACKET_STR;
                }

                // Members are keyed by their index as a string ("0", "1", ...), so the results
                // loop can look them up by tuple count instead of by the name returned.
                memberMap.put(Integer.toString(i), mArray[i]);
                if (i != 0) {
                    mdx.append(STRING_COMMA);
                }
                mdx.append(name);
                mdx.append(STRING_SPACE);
            }
        } else {
            for (int i = 0; i < len; i++) {
                String name = null;
                if (mArray[i].getDimension().isMeasuresDimension()) {
                    name = mArray[i].getDimension().getUniqueName() + DOT_OPEN_BRACKET_STR + mArray[i].getName()
                            + CLOSE_BRACKET_STR;
                } else {
                    name = mArray[i].getDimension().getUniqueName() + DOT_OPEN_BRACKET_STR + mArray[i].getName()
                            + CLOSE_BRACKET_STR;
                }

                memberMap.put(name, mArray[i]);
                if (i != 0) {
                    mdx.append(STRING_COMMA);
                }
                mdx.append(name);
                mdx.append(STRING_SPACE);
            }
        }

        mdx.append("} DIMENSION PROPERTIES  ");
        mdx.append(propUniqueName);
        // ANCESTOR_NAMES is always requested next to the attribute property on the row axis.
        mdx.append(", [ANCESTOR_NAMES]");
        mdx.append(" ON Axis(1)");
        mdx.append(" FROM [");

        mdx.append(getCatalog().getName());
        mdx.append(".");
        mdx.append(getName());
        mdx.append("]");

        OrderedMap<String> properties = new OrderedMap<String>();
        properties.put("Format", "Multidimensional");
        properties.put("AxisFormat", "TupleFormat");
        properties.put("Content", "Data");

        XQEDebugLog.out.println("MDX: " + mdx.toString());
        ArrayList<IHierarchy> hierarchyList = new ArrayList<IHierarchy>();
        MDXQuery mdxQuery = new LOLAPMDXQuery(mdx.toString(), this, hierarchyList);

        // Both the axis iterator and the result set are released in the finally block, even when
        // parsing a unique name throws.
        ICubeResultSet cubeResult = performExecuteRequest(mdxQuery, properties, this);

        // Now get Results...
        int tupCnt = 0;
        XIterator it = cubeResult.getAxisIterator(1);
        try {
            ITuple tuple = null;
            String name = null;
            // The loop stops at the first null from the axis iterator; tupCnt counts tuples so
            // each one can be matched to the request position it was keyed under.
            while ((tuple = (ITuple) it.next()) != null) {
                {
                    IMember member = tuple.getMember(0);
                    Object val = member.getProperty(propUniqueName);
                    String memberUniqueName = null;
                    // A member whose unique name equals its dimension's unique name, ignoring
                    // case, is the dimension root and is keyed by its own name instead of by
                    // position.
                    if (tuple.getMember(0).getUniqueName()
                            .equalsIgnoreCase(tuple.getMember(0).getDimension().getUniqueName())) {
                        memberUniqueName = tuple.getMember(0).getUniqueName();
                    } else {
                        try {
                            String[] parts = UniqueNameParser.parse(tuple.getMember(0).getUniqueName());
                            if (parts.length > 2) {
                                name = UniqueNameGenerator.createUniqueName(parts[1], parts[parts.length - 1]);
                            } else {
                                name = UniqueNameGenerator.createUniqueName(parts[0], parts[parts.length - 1]);
                            }
                        } catch (UniqueNameParserException e) {
                            throw new XQERuntimeException(e);
                        }
                        // The tuple's own unique name is not used as the key: the result is keyed
                        // by the requested member at the same position, so the answer relies on
                        // rows coming back in request order and one row per requested member. The
                        // name built above is not used for the key.
                        memberUniqueName = memberMap.get(Integer.toString(tupCnt)).getUniqueName();

                    }
                    resultMap.put(memberUniqueName, val);
                }
                tupCnt++;
            }
        } finally {
            if (it != null) {
                it.release();
            }
            if (cubeResult!= null){
            cubeResult.release();
            }
        }

        return resultMap;
    }

    @Override
    public boolean isAttributeDimensionMember(IDimension dim) throws MetadataException {
        return ((LOLAPDimension) dim).isAttributeDimension();
    }

    @Override
    public boolean cubeContainAttributeDimensions() {
        return cubeContainsAttributeDim;
    }

    @Override
    public void setCubeContainsAttributeDimensions(boolean isAttribDimension) {
        // The flag only moves from false to true; passing false after it is set has no effect.
        if (!cubeContainsAttributeDim) {
            cubeContainsAttributeDim = isAttribDimension;
        }
    }

    @Override
    public IMember getDummyMember(IHierarchy hierarchy) {
        // Only attribute dimensions get a dummy member
        LOLAPDimension dim = (LOLAPDimension) hierarchy.getDimension();
        // Non-attribute dimensions return null; callers must handle a missing dummy member.
        if (dim.isAttributeDimension()) {
            IMember member = hierarchy.getDefaultMember();
            LOLAPMemberProxy member1 = new LOLAPMemberProxy(member);
            return member1;
        }
        return null;
    }

    @Override
    public boolean isDummyMember(IMember mem) {
        // The cast fails for any member that is not an LOLAPMemberProxy.
        return ((LOLAPMemberProxy) mem).isDummyMember();
    }

    @Override
    public boolean isMemberNameSupported(String propName) {
        return ((propName).equalsIgnoreCase("MEMBER_NAME")) ? true : false;
    }

    @Override
    public boolean supportAttributeDimensionProperties() {
        if (!cubeContainsAttributeDim) {
            return true;
        }

        return false;
    }

    @Override
    public IHierarchy pushSingleMemberDimensionOnToRow(IHierarchy hier) {
        // hierarchy returned is always not pushed on to row.
        return hier;
    }

    @Override
    public boolean addToWhereCondition(IDimension dim, IMember member) {
        return true;
    }

    @Override
    public boolean isProviderEssbase() {
        return true;
    }

    /**
     * Returns whether the member aggregate type is unknown.
     */
    @Override
    public boolean isOfTypeAggregateUnknown(AggregateTypeEnum memberAggrType) {
        if (AggregateTypeEnum.UNKNOWN == memberAggrType) {
            return true;
        }
        return false;
    }

    /**
     * Returns IAliasEntry corresponding to RunLocale from Alias Table.
     *
     * @return the matching alias table entry, or null if none matches
     */
    public IAliasEntry getAliasTableEntry() {
        String runLocaleString = null;
        IAliasEntry entry = null;
        Element runLocaleElement = null;
        String runLocaleLanguage = null;
        Element connectionElement = null;

        // get the alias table entries
        IAlias alias = modelCube.getModelDataSource().getAlias();

        if (alias != null) {

            List<IAliasEntry> aliasentries = alias.getAliasEntries();

            // If there is no Alias Table entry in the model, return null
            if (aliasentries.isEmpty()) {
                return null;
            }
            Iterator<IAliasEntry> it = aliasentries.iterator();

            // Get Execution Environment object
            ExecutionEnvironment environment = getExecutionEnvironment();
            // A run locale in the connection element wins over the one from the request
            // environment.
            connectionElement = environment.getConnectionElement();

            // get run locale from the connection element i.e.
            // <runLocale value="en-us"/>
            // present in <connection></connection>
            if (connectionElement != null) {
                runLocaleElement = connectionElement.element(LOLAPEssbaseCube.RUN_LOCALE);
                if (runLocaleElement != null) {
                    runLocaleString = runLocaleElement.attributeValue(LOLAPEssbaseCube.VALUE);

                }
            }
            // No locale in the connection, get it from the request environment.
            if (runLocaleString == null) {
                runLocaleString = LocaleConverter.getLanguage(environment.getRequestEnvironment().getRunLocale());
            }
            // Get the runLocaleString prefix upto the - character, otherwise
            // entire sting
            int r = runLocaleString.indexOf('-');
            if (r >= 0) {
                runLocaleLanguage = runLocaleString.substring(0, r);
            } else {
                runLocaleLanguage = runLocaleString;
            }
            if (runLocaleLanguage != null) {
                entry = null;
                while (it.hasNext()) {
                    entry = it.next();
                    // Check if Prefix up to - matches with the key of the alias
                    // table entry,
                    // the match is ignore case, for example en-us will match
                    // with en.
                    if ((entry.getKey()).equalsIgnoreCase(runLocaleLanguage))
                        return entry;

                }
            }
        }

        return null;
    }

    @Override
    public boolean isCubeExistOnDataSource() {
        return true;
    }

    @Override
    protected IHierarchy getDefaultHierarchy(IDimension dimension) {
        List<IHierarchy> hierarchies = dimension.getHierarchies();
        // The first hierarchy is the default; a dimension with no hierarchies gives null.
        if (hierarchies.size() > 0) {
            return hierarchies.get(0);
        }

        return null;
    }

    @Override
    public ICube.CubeTypeEnum getType() {
        return ICube.CubeTypeEnum.ESSBASE;
    }

    @Override
    public String getCubeCurrentPeriod() {
        // Essbase has no current period member; return null.
        return null;
    }
}
