/*
 * Serves OLAP metadata requests for a TM1 connection: catalogs, cubes, dimensions, hierarchies,
 * root members, levels, measures, members, properties, aliases and a cube's default measure. Most
 * lookups run the same steps in order: put in a placeholder catalog when none is given, validate
 * the restrictions required by the operation, unescape XML entities in the cube and unique-name
 * restrictions, then open a new TM1MetadataSession with this provider's locale and the execution
 * environment and hand the restrictions to it. Any TM1Exception is turned into an unchecked
 * exception by TM1ExceptionConverter. Several operations return empty lists. The class also builds
 * cache keys from connection parameters and restrictions, and works out the security context
 * string from the user, the user groups and the security mode.
 */
package com.norbevia.xqe.data.providers.olap.tm1;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.olap.common.CAMPassportParameter;
import com.norbevia.xqe.data.providers.connection.parameters.CatalogParameter;
import com.norbevia.xqe.data.providers.connection.parameters.CubeParameter;
import com.norbevia.xqe.data.providers.connection.parameters.RunLocaleParameter;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.cache.CacheParameters;
import com.norbevia.xqe.data.providers.olap.securecache.SALContext;
import com.norbevia.xqe.data.providers.olap.tm1.connection.TM1UserNameParameter;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1MetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1ExceptionConverter;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.record.ActionRecord;
import com.norbevia.xqe.metadata.record.AliasRecord;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MacroRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.NamedSetRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.VariableRecord;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionParameter;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * provide an OLAP metadata accesss for Gen3.
 */

public class TM1MetadataProvider extends MetadataProviderEnvironmentHelper<TM1Connection> implements IOLAPMetadataProvider {

    private final IDataSource mDataSource;
    /**
     * Locale given to every TM1MetadataSession this provider creates, so all lookups through one
     * provider share it.
     */
    private final Locale mLocale;

    // restrictions that require prepare
    private static EnumSet<RestrictionType> sPrepareRestrictionSet =
    		EnumSet.of(RestrictionType.CUBE,
    				   RestrictionType.DIMENSION_UNIQUE_NAME,
                       RestrictionType.HIERARCHY_UNIQUE_NAME,
                       RestrictionType.LEVEL_UNIQUE_NAME,
                       RestrictionType.MEASURE_UNIQUE_NAME,
                       RestrictionType.MEMBER_UNIQUE_NAME);

    public TM1MetadataProvider(
            final TM1DataProvider tm1DataProvider,
            final IDataSource theDataSource,
            final Locale locale,
            final ConnectionParameters aConnectionParameters) {
        // The data provider and connection parameters go to the helper superclass;
        // getCacheParameters later reads connectionParameters from it.
        super(tm1DataProvider, aConnectionParameters);
        mDataSource = theDataSource;
        mLocale = locale;
    }

    /**
     * Builds a cache key from the connection parameters, minus catalog and cube, plus the catalog
     * and cube taken from the restrictions. For example, with catalog "Sales" and cube "Plan", the
     * result holds the other connection parameters plus named entries catalog=Sales and cube=Plan.
     * With no cube restriction, there is no "cube" entry.
     */
    public CacheParameters getCacheParameters(final IRestrictions theRestrictions) {
    	// Either value is null when its restriction is absent; the checks below add only the
    	// values that are present.
    	final String catalogName = theRestrictions.getTypedValueOf(RestrictionType.CATALOG, String.class);
        final String cubeName = theRestrictions.getTypedValueOf(RestrictionType.CUBE, String.class);
        
        // We will make the CacheParameters from the ConnectionParameters which are already
        // part of this MetadataProvider. But we have to remove from a copy of the
        // ConnectionParameters several of its members that are specific for the IRestrictions.
        final ConnectionParameters connParams = connectionParameters.duplicate();
        // Catalog and cube connection parameters are left out, so the key for these two comes only
        // from the restriction values added by name below.
        connParams.remove(CatalogParameter.class);
        connParams.remove(CubeParameter.class);
        
        CacheParameters cacheParams = new CacheParameters();
        cacheParams.put(connParams);

        // Catalog and cube from the restrictions are added as named cache parameters.
        if (null != catalogName) {
            cacheParams.put("catalog", catalogName);
        }
        if (null != cubeName) {
        	cacheParams.put("cube", cubeName);
        }
        
        // The run locale parameter is added again when the remaining connection parameters carry
        // one; when they have none, nothing more is added.
        final IConnectionParameter<?> param = connParams.get(RunLocaleParameter.class);
		if (param != null) {
		    cacheParams.put(param);
		}
        
        return cacheParams;
    }

    /**
     * Supports no action lookup, but still runs the catalog defaulting, validation and unescaping
     * steps before returning an empty list. A request that lacks a required restriction therefore
     * fails here the same way it would in the other operations.
     */
    @SuppressWarnings("unused")
    public List<ActionRecord> getActions(final IRestrictions theRestrictions) {
        // Gen3 does not implement getActions API
        if (!isRestrictionContainsCatalog(theRestrictions)) {
            // The placeholder catalog is written into the caller's restrictions object, so the
            // caller sees it after this call returns.
            theRestrictions.add(RestrictionType.CATALOG, "CATALOG");
        }

        // Validation runs before unescaping, so it checks the restriction values as the caller
        // gave them.
        validateRequiredRestrictions(MetadataOperation.ACTIONS, theRestrictions);
        prepareRestrictions(theRestrictions);
        
        return Collections.emptyList();
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper#getAliases(com.norbevia.xqe.query.engine.ExecutionEnvironment, com.norbevia.xqe.data.model.IAsyncProviderConnection, com.norbevia.xqe.data.providers.olap.IRestrictions)
     */
    @Override
    protected List<AliasRecord> getAliases(final ExecutionEnvironment executionEnvironment,
            final TM1Connection tm1Connection,
            final IRestrictions theRestrictions) {
        if (!isRestrictionContainsCatalog(theRestrictions)) {
            theRestrictions.add(RestrictionType.CATALOG, "CATALOG");
        }

        validateRequiredRestrictions(MetadataOperation.ALIASES, theRestrictions);
        // Unescaping has to happen before the session reads the restrictions. Otherwise names
        // containing XML entities such as &amp; would not match TM1 object names.
        prepareRestrictions(theRestrictions);

        try {
            // A new session is made for each call and is not kept, so no TM1 state carries over
            // from one lookup to the next.
            TM1MetadataSession handler = new TM1MetadataSession(tm1Connection, mLocale, executionEnvironment);

            return handler.getAliasRecords(theRestrictions);
        } catch(TM1Exception e) {
            // The converted exception is unchecked (this method declares no checked exceptions),
            // so callers never see a raw TM1Exception.
            throw TM1ExceptionConverter.convert(e, tm1Connection);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper#getCatalogs(com.norbevia.xqe.query.engine.ExecutionEnvironment, com.norbevia.xqe.data.model.IAsyncProviderConnection, com.norbevia.xqe.data.providers.olap.IRestrictions)
     */
    @Override
    protected List<CatalogRecord> getCatalogs(final ExecutionEnvironment executionEnvironment,
            final TM1Connection tm1Connection,
            final IRestrictions theRestrictions) {
        // Unlike the other lookups, this one adds no placeholder catalog; the restrictions go to
        // validation exactly as given.
        validateRequiredRestrictions(MetadataOperation.CATALOGS, theRestrictions);
        prepareRestrictions(theRestrictions);

        try {
            TM1MetadataSession handler = new TM1MetadataSession(tm1Connection, mLocale, executionEnvironment);

            // The session reads the restrictions after unescaping, so a catalog filter is matched
            // as the caller wrote it, because the catalog is not in the unescape set.
            return handler.getCatalogRecords(theRestrictions);
        } catch(TM1Exception e) {
            throw TM1ExceptionConverter.convert(e, tm1Connection);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper#getCubes(com.norbevia.xqe.query.engine.ExecutionEnvironment, com.norbevia.xqe.data.model.IAsyncProviderConnection, com.norbevia.xqe.data.providers.olap.IRestrictions)
     */
    @Override
    protected List<CubeRecord> getCubes(final ExecutionEnvironment executionEnvironment,
            final TM1Connection tm1Connection,
            final IRestrictions theRestrictions) {
        // A caller-supplied catalog, even one that differs from the placeholder, is kept as is;
        // only a null catalog is replaced.
        if (!isRestrictionContainsCatalog(theRestrictions)) {
            theRestrictions.add(RestrictionType.CATALOG, "CATALOG");
        }

        validateRequiredRestrictions(MetadataOperation.CUBES, theRestrictions);
        prepareRestrictions(theRestrictions);

        try {
            TM1MetadataSession handler = new TM1MetadataSession(tm1Connection, mLocale, executionEnvironment);

            // The cube restriction has already been unescaped, so a cube name sent as "A&amp;B" is
            // looked up as "A&B".
            return handler.getCubeRecords(theRestrictions);
        } catch(TM1Exception e) {
            throw TM1ExceptionConverter.convert(e, tm1Connection);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper#getCubeDefaultMeasure(com.norbevia.xqe.query.engine.ExecutionEnvironment, com.norbevia.xqe.data.model.IAsyncProviderConnection, com.norbevia.xqe.data.providers.olap.IRestrictions)
     */
    @Override
    protected String getCubeDefaultMeasure(final ExecutionEnvironment executionEnvironment,
            final TM1Connection tm1Connection,
            final IRestrictions theRestrictions) {
        // Uses the same preparation as the list lookups but returns a single measure name instead
        // of records.
        if (!isRestrictionContainsCatalog(theRestrictions)) {
            theRestrictions.add(RestrictionType.CATALOG, "CATALOG");
        }

        // The CUBEDEFAULTMEASURE operation decides which restrictions are required, separately
        // from the CUBES operation.
        validateRequiredRestrictions(MetadataOperation.CUBEDEFAULTMEASURE, theRestrictions);
        prepareRestrictions(theRestrictions);

        try {
            TM1MetadataSession handler = new TM1MetadataSession(tm1Connection, mLocale, executionEnvironment);

            return handler.getCubeDefaultMeasure(theRestrictions);
        } catch(TM1Exception e) {
            throw TM1ExceptionConverter.convert(e, tm1Connection);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper#getDimensions(com.norbevia.xqe.query.engine.ExecutionEnvironment, com.norbevia.xqe.data.model.IAsyncProviderConnection, com.norbevia.xqe.data.providers.olap.IRestrictions)
     */
    @Override
    protected List<DimensionRecord> getDimensions(final ExecutionEnvironment executionEnvironment,
            final TM1Connection tm1Connection,
            final IRestrictions theRestrictions) {
        if (!isRestrictionContainsCatalog(theRestrictions)) {
            theRestrictions.add(RestrictionType.CATALOG, "CATALOG");
        }

        // Dimension unique names are unescaped by prepareRestrictions, which runs next, so the
        // session filters on the decoded name.
        validateRequiredRestrictions(MetadataOperation.DIMENSIONS, theRestrictions);
        prepareRestrictions(theRestrictions);

        try {
            TM1MetadataSession handler = new TM1MetadataSession(tm1Connection, mLocale, executionEnvironment);

            return handler.getDimensionRecords(theRestrictions);
        } catch(TM1Exception e) {
            throw TM1ExceptionConverter.convert(e, tm1Connection);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper#getHierarchies(com.norbevia.xqe.query.engine.ExecutionEnvironment, com.norbevia.xqe.data.model.IAsyncProviderConnection, com.norbevia.xqe.data.providers.olap.IRestrictions)
     */
    @Override
    protected List<HierarchyRecord> getHierarchies(final ExecutionEnvironment executionEnvironment,
            final TM1Connection tm1Connection,
            final IRestrictions theRestrictions) {
        if (!isRestrictionContainsCatalog(theRestrictions)) {
            theRestrictions.add(RestrictionType.CATALOG, "CATALOG");
        }

        // Validation for HIERARCHIES happens before any session is opened, so a missing
        // restriction fails without calling TM1.
        validateRequiredRestrictions(MetadataOperation.HIERARCHIES, theRestrictions);
        prepareRestrictions(theRestrictions);

        try {
            TM1MetadataSession handler = new TM1MetadataSession(tm1Connection, mLocale, executionEnvironment);

            return handler.getHierarchyRecords(theRestrictions);
        } catch(TM1Exception e) {
            throw TM1ExceptionConverter.convert(e, tm1Connection);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper#getHierarchyRootMembers(com.norbevia.xqe.query.engine.ExecutionEnvironment, com.norbevia.xqe.data.model.IAsyncProviderConnection, com.norbevia.xqe.data.providers.olap.IRestrictions)
     */
    @Override
    protected List<MemberRecord> getHierarchyRootMembers(final ExecutionEnvironment executionEnvironment,
            final TM1Connection tm1Connection,
            final IRestrictions theRestrictions) {
        if (!isRestrictionContainsCatalog(theRestrictions)) {
            theRestrictions.add(RestrictionType.CATALOG, "CATALOG");
        }

        // Root members follow the same steps as the other lookups; only the session call at the
        // end differs.
        validateRequiredRestrictions(MetadataOperation.HIERARCHYROOTMEMBERS, theRestrictions);
        prepareRestrictions(theRestrictions);

        try {
            TM1MetadataSession handler = new TM1MetadataSession(tm1Connection, mLocale, executionEnvironment);

            return handler.getHierarchyRootMemberRecords(theRestrictions);
        } catch (TM1Exception e) {
            throw TM1ExceptionConverter.convert(e, tm1Connection);
        }
    }

    /**
     * Returns an empty list without touching the restrictions, unlike getActions, so no
     * placeholder catalog is added and nothing is validated.
     */
    @SuppressWarnings("unused")
    public List<MemberRecord> getHierarchyCalculatedMembers(final IRestrictions theRestrictions) {
        // TM1 does not implement getHierarchyCalculatedMembers API
        return Collections.emptyList();
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper#getLevels(com.norbevia.xqe.query.engine.ExecutionEnvironment, com.norbevia.xqe.data.model.IAsyncProviderConnection, com.norbevia.xqe.data.providers.olap.IRestrictions)
     */
    @Override
    protected List<LevelRecord> getLevels(final ExecutionEnvironment executionEnvironment,
            final TM1Connection tm1Connection,
            final IRestrictions theRestrictions) {
        if (!isRestrictionContainsCatalog(theRestrictions)) {
            theRestrictions.add(RestrictionType.CATALOG, "CATALOG");
        }

        // Level unique names are unescaped next, along with the hierarchy and dimension names in
        // the same set.
        validateRequiredRestrictions(MetadataOperation.LEVELS, theRestrictions);
        prepareRestrictions(theRestrictions);

        try {
            TM1MetadataSession handler = new TM1MetadataSession(tm1Connection, mLocale, executionEnvironment);

            return handler.getLevelRecords(theRestrictions);
        } catch(TM1Exception e) {
            throw TM1ExceptionConverter.convert(e, tm1Connection);
        }
    }

    /**
     * Returns an empty list; the restrictions are neither read nor changed.
     */
    @SuppressWarnings("unused")
    public List<MacroRecord> getMacros(final IRestrictions theRestrictions) {
        // Gen3 does not implement getMacros API
        return Collections.emptyList();
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper#getMeasures(com.norbevia.xqe.query.engine.ExecutionEnvironment, com.norbevia.xqe.data.model.IAsyncProviderConnection, com.norbevia.xqe.data.providers.olap.IRestrictions)
     */
    @Override
    protected List<MeasureRecord> getMeasures(final ExecutionEnvironment executionEnvironment,
            final TM1Connection tm1Connection,
            final IRestrictions theRestrictions) {
        if (!isRestrictionContainsCatalog(theRestrictions)) {
            theRestrictions.add(RestrictionType.CATALOG, "CATALOG");
        }

        // Measure unique names are in the unescape set, so they are decoded before the session
        // sees them.
        validateRequiredRestrictions(MetadataOperation.MEASURES, theRestrictions);
        prepareRestrictions(theRestrictions);

        try {
            TM1MetadataSession handler = new TM1MetadataSession(tm1Connection, mLocale, executionEnvironment);

            return handler.getMeasureRecords(theRestrictions);
        } catch(TM1Exception e) {
            throw TM1ExceptionConverter.convert(e, tm1Connection);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper#getMembers(com.norbevia.xqe.query.engine.ExecutionEnvironment, com.norbevia.xqe.data.model.IAsyncProviderConnection, com.norbevia.xqe.data.providers.olap.IRestrictions)
     */
    @Override
    protected List<MemberRecord> getMembers(final ExecutionEnvironment executionEnvironment,
            final TM1Connection tm1Connection,
            final IRestrictions theRestrictions) {
        if (!isRestrictionContainsCatalog(theRestrictions)) {
            theRestrictions.add(RestrictionType.CATALOG, "CATALOG");
        }

        // The member restrictions are validated and unescaped before the tree-operator check
        // below, so that check reads the decoded member unique name.
        validateRequiredRestrictions(MetadataOperation.MEMBERS, theRestrictions);
        prepareRestrictions(theRestrictions);

        // Read with a null default, so a missing member unique name shows up as null instead of an
        // error.
        final String mun =  (String) theRestrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME, null);
        // Read without a default; a missing tree-operator restriction gives null, which the check
        // below treats like an empty set.
        final EnumSet<TreeOperatorEnum> treeOps = (EnumSet<TreeOperatorEnum>) theRestrictions.getValueOf(RestrictionType.TREEOP);

        // Tree operators need a starting member. A non-empty operator set with no member unique
        // name throws MD_RestrictionMissing, naming MEMBER_UNIQUE_NAME. A null or empty operator
        // set with no member name lets the lookup go ahead.
        if (mun == null && treeOps != null && !treeOps.isEmpty()) {
            throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing,
                    RestrictionType.MEMBER_UNIQUE_NAME.toString());
        }

        try {
            TM1MetadataSession handler = new TM1MetadataSession(tm1Connection, mLocale, executionEnvironment);

            return handler.getMemberRecords(theRestrictions);
        } catch(TM1Exception e) {
            throw TM1ExceptionConverter.convert(e, tm1Connection);
        }
    }

    /**
     * Returns true when any catalog value is present, and false when the catalog restriction is
     * absent (null).
     */
    private boolean isRestrictionContainsCatalog(final IRestrictions theRestrictions) {
        // Only a null value counts as absent; any non-null catalog the caller set, whatever its
        // content, stops the placeholder from being added.
        final String catalogName = (String) theRestrictions.getValueOf(RestrictionType.CATALOG, null);

        return catalogName != null;
    }

    /**
     * Named-set lookups, this one and the two below, all return empty lists and ignore their
     * restrictions.
     */
    @SuppressWarnings("unused")
    public List<NamedSetRecord> getNamedSets(final IRestrictions theRestrictions) {
        // Gen3 does not implement getNamedSets API
        return Collections.emptyList();
    }

    @SuppressWarnings("unused")
    public List<MemberRecord> getNamedSetMembers(final IRestrictions theRestrictions) {
        // Gen3 does not implement getNamedSetMembers API
        return Collections.emptyList();
    }

    @SuppressWarnings("unused")
    public List<String> getNamedSetLevelUniqueNames(final IRestrictions theRestrictions) {
        // Gen3 does not implement getNamedSetLevelUniqueNames API
        return Collections.emptyList();
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper#getProperties(com.norbevia.xqe.query.engine.ExecutionEnvironment, com.norbevia.xqe.data.model.IAsyncProviderConnection, com.norbevia.xqe.data.providers.olap.IRestrictions)
     */
    @Override
    protected List<PropertyRecord> getProperties(final ExecutionEnvironment executionEnvironment,
            final TM1Connection tm1Connection,
            final IRestrictions theRestrictions) {
        if (!isRestrictionContainsCatalog(theRestrictions)) {
            theRestrictions.add(RestrictionType.CATALOG, "CATALOG");
        }

        validateRequiredRestrictions(MetadataOperation.PROPERTIES, theRestrictions);
        prepareRestrictions(theRestrictions);

        try {
            TM1MetadataSession handler = new TM1MetadataSession(tm1Connection, mLocale, executionEnvironment);

            return handler.getPropertyRecords(theRestrictions);
        } catch(TM1Exception e) {
            throw TM1ExceptionConverter.convert(e, tm1Connection);
        }
    }

    /**
     * Returns an empty list and leaves the restrictions unchanged.
     */
    @SuppressWarnings("unused")
    public List<VariableRecord> getVariables(final IRestrictions theRestrictions) {
        // Gen3 does not implement getVariables API
        return Collections.emptyList();
    }

    /**
     * Returns an empty list of locales whatever the restrictions are.
     */
    @SuppressWarnings("unused")
    public List<String> getDatasourceLocales(final IRestrictions theRestrictions) {
        // Gen3 does not implement getDatasourceLocales API
        return Collections.emptyList();
    }

    /**
     * Has nothing to release: sessions are local to each lookup, and this class holds no other
     * handle in a field.
     */
    @SuppressWarnings("unused")
    public void releaseImpl() {
        // do nothing.
    }

    /**
     * Get TM1-specific security context.
     */
    @Override
    public SALContext getMetadataQueryContext(ExecutionEnvironment theEexecutionEnvironment,
                                              TM1Connection tm1Connection,
                                              String theConnectionParametersString,
                                              MetadataOperation opType,
                                              short securityContextMode,
                                              IRestrictions theRestrictions) {
        // Chooses which identity goes into the security context: the user id alone, or the
        // user-group list. The choice depends on securityContextMode and, in mode 3, on whether a
        // dimension is restricted.
        String securityContext = null;
        final ConnectionParameters connParams = tm1Connection.getConnectionParameters();
        // The dimension restriction matters only in mode 3, where it decides between the user id
        // and the group list.
        String dim = (String) theRestrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
        // The TM1 user name parameter comes first; the CAM passport is used only when it is absent
        // or has a null value.
        TM1UserNameParameter userNameParam = connParams.get(TM1UserNameParameter.class);
        String uId = null;
        if (userNameParam != null) {
            uId = userNameParam.value();
        }
        if (uId == null) {
            // Fallback identity when there is no TM1 user name.
            CAMPassportParameter paramCamPassport = connParams.get(CAMPassportParameter.class);
            uId = paramCamPassport.value();
        }
        // The group list starts out equal to the user id, so when groups are not loaded the
        // group-based branches below still end up with the user id.
        String userGroupList = uId;

        // Only a security mode with user groups replaces the list with the value from
        // addUserGroups, which receives the connection parameters.
        if (tm1Connection.securityModeHasUserGroups()) {
            // The security mode uses user groups: consider the list of user groups along with the user.
            userGroupList = tm1Connection.addUserGroups(connParams).value();
        }

        final int secContexMode3 = 3; // Named security mode : if dimension is specified , we must consider user groups.
        // Mode 3 uses the group list only when a dimension is restricted. For example, with groups
        // loaded and no dimension restriction the context is just the user id; with a dimension
        // given it is the group list.
        if (securityContextMode == secContexMode3) {
            if (dim == null) {
                securityContext = uId;
            } else {
                // A null group list falls back to the user id, so the context is null only if the
                // user id is null too.
                if (userGroupList != null) {
                    securityContext = userGroupList;
                } else {
                    securityContext = uId;
                }
            }
        } else if (securityContextMode == 2) {
            // unnamed security mode and all security mode
            if (userGroupList != null) {
                securityContext = userGroupList;
            } else {
                securityContext = uId;
            }
        } else {
            // Every other mode value uses the user id alone.
            securityContext = uId;
        }

        // Only the security context string is set; the other two SALContext arguments are null.
        return new SALContext(securityContext, null, null);
    }
    
    /**
     * Reports that no replacement variables are used, whatever the restrictions hold.
     */
    public boolean isReplacementVariableUsedFor(IRestrictions restrictions) {
        return false;
    }
    
    /*
     * Unescapes the XML entities of the restrictions that require prepare.
     * @param theRestrictions
     */
    private void prepareRestrictions(final IRestrictions theRestrictions) {
        // Unescape XML entities provided in restrictions to pre-escaped strings
        for( RestrictionType restrictionType: sPrepareRestrictionSet) {
            // Unescapes only the cube and unique-name restrictions. For example, "A&amp;B" becomes
            // "A&B". The catalog is left unchanged.
            String restriction = (String)theRestrictions.getValueOf(restrictionType);
            // Absent restrictions are skipped, so nothing is added for them and unescapeXml never
            // gets a null. The cast above means each restriction type in the set must hold a
            // String.
            if( restriction != null) {
                // The unescaped value replaces the original in the same restrictions object.
                // Calling this twice would unescape twice, so "&amp;amp;" would end up as "&".
                theRestrictions.add(restrictionType, StringEscapeUtils.unescapeXml(restriction));
            }
        }
    }
}
