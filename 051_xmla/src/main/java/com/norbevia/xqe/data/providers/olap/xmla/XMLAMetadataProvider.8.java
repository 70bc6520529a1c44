package com.norbevia.xqe.data.providers.olap.xmla;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.ITupleSet;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLADataset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAMember;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAPropertyInfo;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLATuple;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

final class XMLAMetadataProvider extends MetadataProviderEnvironmentHelper<XMLAConnection> implements
        IOLAPMetadataProvider {

    @Override
    protected List<MemberRecord> getNamedSetMembers(ExecutionEnvironment executionEnvironment, XMLAConnection connection,
            IRestrictions restrictions) {
        validateNamedSetMembersRestrictions(restrictions);
        // Use a duplicated copy so that the values are not modified
        // by fixCatalogNameCase.
        restrictions = restrictions.duplicate();
        fixCatalogNameCase(restrictions);
        XMLACapabilities capabilities = connection.getCapabilities();
        KeyValueList xmlaProperties = new KeyValueList();

        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        String namedSetName = (String) restrictions.getValueOf(RestrictionType.SET);
        // These casts unbox the restriction values, so FROM and SIZE must be Integers when
        // present; they default to 0 and unlimited.
        int from = (Integer) restrictions.getValueOf(RestrictionType.FROM, 0);
        int size = (Integer) restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

        StringBuilder mdxString = new StringBuilder();
        // The calculated NULL measure keeps axis 1 to a single cell per tuple, so only axis 0 (the
        // set's members and their dimension properties) carries useful data. SOLVE_ORDER 65535
        // makes it evaluate after any other calculated members.
        mdxString
                .append("WITH MEMBER [Measures].[XQE_NULL_CM2] AS 'NULL', SOLVE_ORDER = 65535 SELECT ");
        // The set name is inserted verbatim, so it must already be valid MDX set syntax. The cube
        // name below is wrapped in brackets and must not contain them.
        mdxString.append(namedSetName);
        mdxString.append(
                " DIMENSION PROPERTIES DIMENSION_UNIQUE_NAME, HIERARCHY_UNIQUE_NAME, ");
        mdxString
                .append("PARENT_UNIQUE_NAME, PARENT_LEVEL ON AXIS(0), ");
        mdxString.append("{[Measures].[XQE_NULL_CM2]} ON AXIS(1) FROM [");
        mdxString.append(cubeName);
        mdxString.append("] CELL PROPERTIES VALUE ");

        XMLALogContext logCtx = XMLALogContext.enter();
        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.NAMEDSETMEMBERS);
        try {
            XMLADataset cellset = connection.performExecuteRequest(executionEnvironment, mdxString
                    .toString(), 1, xmlaProperties);
            XMLADataset.Axis res = cellset.getAxis(0);
            ITupleSet tuples = res.getTupleSet();
            // we know that we have one tuple on axis 1 of the result , since we
            // have only one measure in the list.
            XMLAPropertyInfo dunProp = null;
            XMLAPropertyInfo hunProp = null;
            XMLAPropertyInfo lunProp = null;
            XMLAPropertyInfo lnumProp = null;
            XMLAPropertyInfo capProp = null;
            XMLAPropertyInfo munProp = null;
            XMLAPropertyInfo plnumProp = null;
            XMLAPropertyInfo punProp = null;

            if (tuples.size() > 0) {
                XMLATuple tuple0 = tuples.get(0);
                // we do not know how many hierarchies we have in each dimension
                // so we will look into all the axis hierarchies to see if they
                // are the one that we are looking for.
                for (int hierIdx = 0; hierIdx < tuple0.size(); hierIdx++) {
                    XMLAPropertyInfo[] properties = res.getAxisInfo().getHierarchy(hierIdx).getProperties();
                    for (XMLAPropertyInfo prop : properties) {
                        if (prop.getUnqualifiedName().equals("DIMENSION_UNIQUE_NAME")) {
                            dunProp = prop;
                        } else if (prop.getUnqualifiedName().equals("HIERARCHY_UNIQUE_NAME")) {
                            hunProp = prop;
                        } else if (prop.getUnqualifiedName().equals("LEVEL_UNIQUE_NAME")) {
                            lunProp = prop;
                        } else if (prop.getUnqualifiedName().equals("LEVEL_NUMBER")) {
                            lnumProp = prop;
                        } else if (prop.getUnqualifiedName().equals("MEMBER_CAPTION")) {
                            capProp = prop;
                        } else if (prop.getUnqualifiedName().equals("MEMBER_UNIQUE_NAME")) {
                            munProp = prop;
                        } else if (prop.getUnqualifiedName().equals("PARENT_LEVEL")) {
                            plnumProp = prop;
                        } else if (prop.getUnqualifiedName().equals("PARENT_UNIQUE_NAME")) {
                            punProp = prop;
                        }
                    }
                }
            }
            // Clamp the page to what the server returned: with 10 tuples, from=8 and size=MAX
            // gives size 2; from=12 gives -2, which the next line raises to 0, so the loop below
            // adds nothing.
            size = Math.min(size, tuples.size() - from);
            size = Math.max(size, 0); // ensure non-negative size

            List<MemberRecord> result = new ArrayList<MemberRecord>();
            XMLAValue value = null;
            MemberRecord memRec = null;
            // The indexes run from "from" up to "from + size", and after the clamp that end never
            // exceeds tuples.size(). A null or empty set yields an empty list, not an error.
            for (int i = from; i < from + size; i++) {
                XMLATuple tuple = tuples.get(i);
                XMLAMember member = tuple.getMember(0);
                memRec = new MemberRecord();

                memRec.setCatalogName(getCatalogNameFromConnection(connection));
                memRec.setCubeName((String) restrictions.getTypedValueOf(RestrictionType.CUBE,
                        String.class));

                // If the axis had no tuples, every property handle is still null at this point,
                // but the loop body is reached only when there are tuples. A required property
                // that comes back null stops the whole call through throwMissingColumnException.
                value = member.getProperty(dunProp);
                String dun = null;
                if (!value.isNull()) {
                    dun = value.getString();
                    // When the provider reports hierarchies as dimensions, the dimension name is
                    // taken from the hierarchy unique name further down instead. The
                    // DIMENSION_UNIQUE_NAME value is still required here.
                    if (!capabilities.canReturnHierarchiesAsDimensions()) {
                        memRec.setDimensionUniqueName(dun);
                    }
                } else {
                    throwMissingColumnException("DIMENSION_UNIQUE_NAME");
                }

                value = member.getProperty(hunProp);
                String hun = null;
                if (!value.isNull()) {
                    hun = value.getString();
                    memRec.setHierarchyUniqueName(hun);
                    // This overwrites the dimension with the hierarchy name, so each hierarchy
                    // appears to callers as its own dimension.
                    if (capabilities.canReturnHierarchiesAsDimensions())
                        memRec.setDimensionUniqueName(hun);
                } else {
                    throwMissingColumnException("HIERARCHY_UNIQUE_NAME");
                }

                value = member.getProperty(lunProp);
                String lun = null;
                if (!value.isNull()) {
                    lun = value.getString();
                    memRec.setLevelUniqueName(lun);
                } else {
                    throwMissingColumnException("LEVEL_UNIQUE_NAME");
                }

                value = member.getProperty(lnumProp);
                int lnum = 0;
				if (!value.isNull()) {
					lnum = value.getInteger();
					memRec.setLevelNumber(lnum);
				} else {
					throwMissingColumnException("LEVEL_NUMBER");
				}

                value = member.getProperty(capProp);
                String caption = null;
                if (!value.isNull()) {
                    caption = value.getString();
                    memRec.setCaption(caption);
                    memRec.setName(caption);
                } else {
                    throwMissingColumnException("MEMBER_CAPTION");
                }

                value = member.getProperty(munProp);
                String mun = null;
                if (!value.isNull()) {
                    mun = value.getString();
                    memRec.setUniqueName(mun);
                    memRec.setUniqueId(RecordType.MEMBER, mun);
                } else {
                    throwMissingColumnException("MEMBER_UNIQUE_NAME");
                }

                // Parent level and parent name are optional, unlike the columns above. A root
                // member gets parent level -1 and a null parent name.
                value = member.getProperty(plnumProp);
                if (!value.isNull()) {
                    memRec.setParentLevelNumber(value.getInteger());
                } else {
                    memRec.setParentLevelNumber(-1);
                }

                value = member.getProperty(punProp);
                String pmun = null;
                if (!value.isNull()) {
                    pmun = value.getString();
                    memRec.setParentUniqueName(pmun);
                } else {
                    memRec.setParentUniqueName(null);
                }

                result.add(memRec);
            }
            return result;
        } finally {
            logCtx.exit();
        }
    }

    @Override
    protected List<String> getNamedSetLevelUniqueNames(ExecutionEnvironment executionEnvironment,
            XMLAConnection connection, IRestrictions restrictions) {
        validateNamedSetMembersRestrictions(restrictions);
        // Use a duplicated copy so that the values are not modified
        // by fixCatalogNameCase.
        restrictions = restrictions.duplicate();
        fixCatalogNameCase(restrictions);
        KeyValueList xmlaProperties = new KeyValueList();

        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        String namedSetName = (String) restrictions.getValueOf(RestrictionType.SET);

        StringBuilder mdxString = new StringBuilder();
        // put a measure on the second axis
        mdxString
                .append("WITH MEMBER [Measures].[XQE_NULL_CM3] AS 'NULL', SOLVE_ORDER = 65535 SELECT ");
        mdxString.append(namedSetName);
        mdxString.append(" ON AXIS(0), {[Measures].[XQE_NULL_CM3]} ON AXIS(1) FROM [");
        mdxString.append(cubeName);
        // Unlike getNamedSetMembers, no paging restrictions are applied here; every tuple is
        // scanned.
        mdxString.append("] CELL PROPERTIES VALUE");

        XMLALogContext logCtx = XMLALogContext.enter();
        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.NAMEDSETLEVELUNIQUENAMES);
        try {
            XMLADataset cellset = connection.performExecuteRequest(executionEnvironment, mdxString
                    .toString(), 1, xmlaProperties);
            XMLADataset.Axis res = cellset.getAxis(0);
            ITupleSet tuples = res.getTupleSet();
            // we know that we have one tuple on axis 1 of the result , since we
            // have only one measure in the list.
            XMLAPropertyInfo lunProp = null;
            if (tuples.size() > 0) {
                XMLATuple tuple0 = tuples.get(0);
                // we do not know how many hierarchies we have in each dimension
                // so we will look into all the axis hierarchies to see if they
                // are the one that we are looking for.
                for (int hierIdx = 0; hierIdx < tuple0.size(); hierIdx++) {
                    XMLAPropertyInfo[] properties = res.getAxisInfo().getHierarchy(hierIdx).getProperties();
                    for (XMLAPropertyInfo prop : properties) {
                        if (prop.getUnqualifiedName().equals("LEVEL_UNIQUE_NAME")) {
                            lunProp = prop;
                            // The break leaves only this hierarchy's property list; the outer loop
                            // keeps going, so a later hierarchy's LEVEL_UNIQUE_NAME replaces this
                            // one.
                            break;
                        }
                    }
                }
            }

            // The set is used only for membership. The list keeps the first-seen order of the
            // level names while dropping duplicates, e.g. levels A,B,A,C give [A,B,C].
            HashSet<String> result = new HashSet<String>();
            List<String> returnedList = new ArrayList<String>();
            XMLAValue value = null;
            String tempValue = null;
            for (int i = 0; i < tuples.size(); i++) {
                XMLATuple tuple = tuples.get(i);
                XMLAMember member = tuple.getMember(0);

                value = member.getProperty(lunProp);
                if (!value.isNull()) {
                    tempValue = value.getString();
                    if (!result.contains(tempValue)) {
                        result.add(tempValue);
                        returnedList.add(tempValue);
                    }
                } else {
                    throwMissingColumnException("LEVEL_UNIQUE_NAME");
                }

            }

            return returnedList;
        } finally {
            logCtx.exit();
        }
    }

    /**
     * Wraps a bare name in brackets, e.g. Top10 becomes [Top10]. Any "[" anywhere in the name
     * counts as already bracketed, so the name is returned as is.
     */
    private String massageNamedSetName(String originalName) {
        int firstBracket = originalName.indexOf("[");
        if (firstBracket < 0) {
            StringBuilder newName = new StringBuilder();
            newName.append("[");
            newName.append(originalName);
            newName.append("]");
            return newName.toString();
        } else
            return originalName; // the name is assumed to be bracketed
                                 // already
    }

    @Override
    protected List<PropertyRecord> getProperties(ExecutionEnvironment executionEnvironment,
            XMLAConnection connection, IRestrictions restrictions) {
        validatePropertiesRestrictions(restrictions);
        String sHUNRes = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
        String sDUNRes = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        // Measures have no member properties, so a measures restriction on either hierarchy or
        // dimension answers empty without a server round trip.
        if (null != sHUNRes && sHUNRes.equals("[Measures]")) {
            return Collections.emptyList();
        }

        if (null != sDUNRes && sDUNRes.equals("[Measures]")) {
            return Collections.emptyList();
        }

        boolean useCache = canUseCache();
        XMLACapabilities capabilities = connection.getCapabilities();
        String propertyRestriction = (String) restrictions.getValueOf(RestrictionType.PROPERTY);

        // The cache is used only when no single property is asked for; a named property always
        // takes the live path below.
        if (useCache && (null == propertyRestriction || 0 == propertyRestriction.length())) {
            return getAndReturnCachedProperties(executionEnvironment, connection, restrictions);
        }

        XMLALogContext logCtx = XMLALogContext.enter();
        logCtx.setEnvironment(executionEnvironment);
        logCtx.setMetadataOp(MetadataOperation.PROPERTIES);
        try {
            String sLUNRes = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);

            if (capabilities.canReturnHierarchiesAsDimensions()) {
                // if we can return the hierarchies as a dimension, then in case
                // one restriction is null and the other not, the two should be
                // set to the same value.
                if (null == sHUNRes || 0 == sHUNRes.length()) {
                    sHUNRes = (String) restrictions
                            .getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
                    if (null != sHUNRes) {
                        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, sHUNRes);
                    }
                } else if (null == sDUNRes || 0 == sDUNRes.length()) {
                    sDUNRes = (String) restrictions
                            .getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
                    if (null != sDUNRes) {
                        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, sDUNRes);
                    }
                }
            }

            // The case fix runs after the dimension/hierarchy copying above, on the caller's
            // restrictions object itself; this method does not duplicate it first.
            fixCatalogNameCase(restrictions);
            List<PropertyRecord> propertyRecords = new ArrayList<PropertyRecord>();
            HierarchyRecord hierRec = getHierarchyRecordFromPropRestrictions(executionEnvironment,
                    connection, restrictions);
            // getHierarchyRecordFromPropRestrictions may have added or changed the hierarchy
            // restriction, so the local copy is reread.
            if (null != hierRec){
                // keep sHUNRes consistent with the hierarchy unique name restriction
                sHUNRes = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
            }
            LevelRecord levelRec = getLevelRecordFromPropRestrictions(executionEnvironment,
                    connection, restrictions, hierRec, propertyRestriction);
            if (null != levelRec) {

                // We have no properties for the measures
                if (levelRec.getHierarchyUniqueName().equals("[Measures]")) {
                    return propertyRecords;
                }

                String levelHUN = levelRec.getHierarchyUniqueName();
                // A resolved level overrides any level restriction given, and supplies the
                // hierarchy when none was given.
                sLUNRes = levelRec.getUniqueName();

                if (null == sHUNRes || 0 == sHUNRes.length()) {
                    restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, levelHUN);
                    sHUNRes = levelHUN;
                }
            }
            // Reaching this point with a hierarchy name but no record means the name does not
            // resolve in this cube and catalog.
            if (null == hierRec && null != sHUNRes) {
                hierRec = getHierarchyRecord(executionEnvironment, connection, restrictions, sHUNRes);
                if (null == hierRec) {
                    throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_HIERARCHY, sHUNRes,
							restrictions.getTypedValueOf(RestrictionType.CUBE, String.class),
							restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class));
                }
            }

            if (null != propertyRestriction) {
                if (null == hierRec) {
					throw new XMLAException(XMLAMessageKeys.MET_CANNOT_FIND_HIERARCHY, sHUNRes,
							restrictions.getTypedValueOf(RestrictionType.CUBE, String.class),
							restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class));
                }

                // For parent-child hierarchies, properties are gathered at hierarchy scope, so
                // levelRec is passed as null.
                if (hierRec.isParentChild()) {
                    // In case of parent/child, we want to have the properties for the hierarchy.
                    getPropertiesInternal(executionEnvironment, connection, restrictions,
                            propertyRecords, hierRec, null);
                } else {
                    getPropertiesInternal(executionEnvironment, connection, restrictions,
                            propertyRecords, hierRec, levelRec);
                }
                addFakePropertyForOneProperty(executionEnvironment, connection, 
                        restrictions, propertyRecords, hierRec, levelRec);
            } else if (null != sLUNRes) {
                // Add all properties for this level
                if (!hierRec.isParentChild()) { //Not a Parent/Child hierarchy
                    getPropertiesInternal(executionEnvironment, connection, restrictions,
                            propertyRecords, hierRec, levelRec);
                }
                addFakeIntrinsicHierProperties(executionEnvironment, connection, propertyRecords,
                        restrictions, hierRec);
            } else if (null != sHUNRes) {
                getPropertiesForHierarchy(executionEnvironment, connection,
                        restrictions, propertyRecords, hierRec);
            } else if (null != sDUNRes) {
                // get all the properties of the cube and keep only those
                // matching the dimension restriction
                propertyRecords = getAllProperties(executionEnvironment, connection, restrictions);
                propertyRecords = filterPropertyRecords(propertyRecords, sDUNRes, sHUNRes, sLUNRes);
            } else {
                propertyRecords = getAllProperties(executionEnvironment, connection, restrictions);
            }

            int from = (Integer) restrictions.getValueOf(RestrictionType.FROM, 0);
            int size = (Integer) restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

            if (null != propertyRecords) {
                // Paging with an offset: size 0 means "no limit", e.g. 7 records with from=5 and
                // size=10 give toIndex 7 and records 5..6; from=7 gives an empty list.
                if (0 != from) {
                    int toIndex = propertyRecords.size();
                    if (0 != size) {
                        size = Math.min(size, propertyRecords.size());
                        toIndex = Math.min(from + size, propertyRecords.size());
                    }
                    if (from >= toIndex) {
                        return Collections.emptyList();
                    }
                    return propertyRecords.subList(from, toIndex);
                }

                // With from at 0, only the size cap applies; size 3 over 7 records gives records
                // 0..2. The result is a view of propertyRecords, not a copy.
                if (0 != size) {
                    int toIndex = propertyRecords.size();
                    toIndex = Math.min(size, propertyRecords.size());
                    return propertyRecords.subList(from, toIndex);
                }

                return propertyRecords;
            }

            return Collections.emptyList();
        } finally {
            logCtx.exit();
        }
    }

    private void addFakePropertyForOneProperty(ExecutionEnvironment executionEnvironment,
            XMLAConnection connection, IRestrictions restrictions, List<PropertyRecord> propertyRecords, 
            HierarchyRecord hierRec, LevelRecord levelRec) {
        // Missing hierarchy: a non-empty hierarchy restriction is reported as an unknown
        // hierarchy, and otherwise the property name itself is reported as invalid. Either way
        // this throws.
        if( hierRec == null ){
            if (XMLALog.isOn("Metadata", LogLevel.ERROR)) {
                XMLALog.getLogger("Metadata").log(LogLevel.ERROR,
                        "Missing hierarchy record in addFakePropertyForOneProperty, res=" +
                        restrictions.toString());
            }
            String sHUNRes = (String)restrictions.getTypedValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, String.class);
            if( sHUNRes != null && sHUNRes.length() > 0 ){
                throw new XMLAException( XMLAMessageKeys.MET_CANNOT_FIND_HIERARCHY, sHUNRes, 
                                restrictions.getTypedValueOf(RestrictionType.CUBE, String.class), 
                                restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class) );
            }
            String propertyRes = (String)restrictions.getTypedValueOf(RestrictionType.PROPERTY, String.class);
            throw new XMLAException( XMLAMessageKeys.MET_INVALID_PROPERTY_NAME, propertyRes );
        }
        XMLACapabilities capabilities = connection.getCapabilities();
        String propertyRes = (String)restrictions.getTypedValueOf(RestrictionType.PROPERTY, String.class);
        // Only these three names get a synthesized intrinsic property; any other name adds nothing
        // here. MEMBER_KEY is added only when the provider can fake member keys.
        if( propertyRes.equals("MEMBER_KEY") ){
            if( capabilities.canFakeMemberKey() ){
                // Parent-child hierarchies attach the fake property at hierarchy scope; otherwise
                // it attaches to levelRec, which may be null if no level was resolved.
                if (hierRec.isParentChild()) {
                    // We try to return a fake intrinsic property at the 
                    // hierarchy level.
                    addFakeIntrinsicPropertyForHierarchy(connection, restrictions, propertyRecords, 
                            hierRec, RoleTypeEnum.BUSINESS_KEY);
                } else {
                    addFakeIntrinsicPropertyForLevel(connection, restrictions, propertyRecords, levelRec, RoleTypeEnum.BUSINESS_KEY);
                }
            }
        } else if( propertyRes.equals("_rollupType") ){
            if (hierRec.isParentChild()) {
                addFakeIntrinsicPropertyForHierarchy(connection, restrictions, propertyRecords, 
                        hierRec, RoleTypeEnum.MEMBER_ROLLUP);
            } else {
                addFakeIntrinsicPropertyForLevel(connection, restrictions, propertyRecords, levelRec, RoleTypeEnum.MEMBER_ROLLUP);
            }
        } else if( propertyRes.equals("PPDS_CODE") ){
            if (hierRec.isParentChild()) {
                addFakeIntrinsicPropertyForHierarchy(connection, restrictions, propertyRecords, 
                        hierRec, RoleTypeEnum.PPDS_CODE);
            } else {
                addFakeIntrinsicPropertyForLevel(connection, restrictions, propertyRecords, levelRec, RoleTypeEnum.PPDS_CODE);
            }
        }
    }
}
