/*
 * Serves OLAP metadata for an SAP NW ODP source by turning each metadata request (catalogs, cubes,
 * dimensions, hierarchies, levels, measures, members, properties, variables, locales) into a call
 * through a short-lived SNWODPMetadataHandler bound to a named BAPI function. Most of these
 * methods check their required restrictions, sync the server key date through
 * resolveEffectiveDate, register the handler with the execution environment's cancel manager, run
 * it, and then unregister and release it in a finally block. getMembers is the complex path: it
 * may build and run an MDX member query instead, rewrite the restrictions, retry a failed call
 * once, fill in level unique names and filter search hits. getMetadataQueryContext derives the
 * security context and key-date range that scope cached metadata, request types the source lacks
 * return empty lists, and SNWODPConfig settings steer the MDX, fast-member and
 * replacement-variable choices.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.ast.ma.MARequestedPropertiesEnum;
import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;
import com.norbevia.xqe.conn.bapi.JBapiException;
import com.norbevia.xqe.data.providers.connection.parameters.CatalogParameter;
import com.norbevia.xqe.data.providers.connection.parameters.CubeParameter;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.cache.CacheParameters;
import com.norbevia.xqe.data.providers.olap.securecache.SALContext;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.VariableEntryTypeEnum;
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
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.olap.querytemplates.CustomQueryFactory;
import com.norbevia.xqe.runtree.olap.querytemplates.MemberQuery;
import com.norbevia.xqe.runtree.olap.querytemplates.MemberQueryBasedOnLevel;
import com.norbevia.xqe.runtree.olap.querytemplates.MemberQueryBasedOnMUN;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;
import com.norbevia.xqe.transformation.olap.provider.sapbw.MemberFilterCriteria;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the main class which provides Metadata for NW ODP data source. It
 * implements the IOLAPMetadataProvider interface, and for each of the data
 * access methods implements queries, converts and returns the Metadata results.
 */
public class SNWODPMetadataProvider extends MetadataProviderEnvironmentHelper<SNWODPConnection>
        implements IOLAPMetadataProvider, ICancelable {

    /**
     * Flipped from false to true by the first releaseImpl call, so the release trace line is
     * written at most once per provider.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);

    /**
     * Locale handed in at construction and only exposed through getRunLocale; no method in this
     * class reads it otherwise.
     */
    private final Locale runLocale;

    /**
     * getHierarchyRootMembers compares the requested hierarchy unique name with this text and
     * returns an empty list on a match, without any server call.
     */
    private static final String MEASURES_STRING = "[Measures]";

    /**
     * Security context mode value checked in getMetadataQueryContext; when it matches, the user
     * profile hash becomes the security context.
     */
    private static final int SEC_MODE_PROF = 2;

    /**
     * Mode value under which getMetadataQueryContext decides per request: the user ID when no
     * dimension is restricted, the profile hash when one is.
     */
    private static final int SEC_MODE_MIXED = 3;

    /**
     * Set as the additional retrieval context for member requests that isMDXQuery routes to MDX
     * and that carry no variable values; requests with variable values use the variable string
     * instead.
     */
    private static final String MDX_NON_EMPTY_RETRIEVAL_CONTEXT = "MDX NON EMPTY";

    /**
     * The provider constructor.
     *
     * @param provider
     *            The owning data provider.
     * @param connectionParameters
     *            The parameters of the connection to the SAP NW ODP server.
     * @param locale
     *            The run locale.
     */
    public SNWODPMetadataProvider(SNWODPDataProvider provider, ConnectionParameters connectionParameters,
            Locale locale) {
        // The superclass takes the owning provider and the connection parameters;
        // getCacheParameters later reads connectionParameters, which is not declared in this class
        // and so comes from the superclass.
        super(provider, connectionParameters);
        runLocale = locale;
        if (SNWODPLog.isOn("Metadata", LogLevel.TRACE)) {
            SNWODPLog.getLogger("Metadata").log(LogLevel.TRACE,
                    "Constructing SNWODPMetadataProvider");
        }
    }

    /**
     * {@inheritDoc}
     */
    public CacheParameters getCacheParameters(IRestrictions restrictions) {
        // Builds the key for sharing cached metadata from the connection parameters minus their
        // catalog and cube entries, plus the catalog and cube names found in the restrictions. For
        // example, two requests on the same connection for cubes A and B differ only in the "cube"
        // entry, while a request with no cube restriction has no "cube" entry at all.
        String catalogName = restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class);
        String cubeName = restrictions.getTypedValueOf(RestrictionType.CUBE, String.class);

        // removing known parameters that shouldn't break sharing of the cache
        // if changed
        ConnectionParameters connParams = connectionParameters.duplicate();
        connParams.remove(CatalogParameter.class);
        connParams.remove(CubeParameter.class);

        // Catalog and cube come back in below only as plain string entries taken from the
        // restrictions, so the key follows the request rather than any catalog or cube set on the
        // connection.
        CacheParameters cacheParams = new CacheParameters();
        cacheParams.put(connParams);
        // A missing restriction leaves its key out entirely instead of storing null, so "no
        // catalog" and "some catalog" give different keys.
        if (null != catalogName) {
            cacheParams.put("catalog", catalogName);
        }
        if (null != cubeName) {
            cacheParams.put("cube", cubeName);
        }
        return cacheParams;
    }

    @Override
    public SALContext getMetadataQueryContext(ExecutionEnvironment executionEnvironment,
            SNWODPConnection connection, String userId, MetadataOperation opType, short securityContextMode,
            IRestrictions restrictions) {

        if (SNWODPLog.isOn("Metadata", LogLevel.TRACE)) {
            SNWODPLog.getLogger("Metadata").log(LogLevel.TRACE,
                    "Entering getMetadataQueryContext");
        }

        String securityContext = null;
        boolean secContextAssigned = false;

        // A null dimension means the request is not scoped to one dimension; the same value steers
        // both the unsecured-dimension check and the mixed-mode choice below.
        String dim = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);

        // determine securityContext

        if (dim != null) {

            // A dimension named in the configured unsecured list sets secContextAssigned, which
            // skips the whole mode decision and leaves securityContext null. For example, with
            // "[Region]" listed and requested, the context built at the end carries a null
            // security context whatever the mode is.
            List<String> unSecDims = SNWODPConfig.instance().getUnsecuredDimensions();

            if (unSecDims != null) {
                if (unSecDims.contains(dim)) {
                    secContextAssigned = true;
                }
            }

        }

        // Decision table: mode 3 without a dimension gives the user ID, mode 3 with a dimension
        // gives the profile hash, mode 2 gives the profile hash, and any other mode value gives
        // the user ID.
        if (secContextAssigned == false) {

            // We support mixed mode.
            if (securityContextMode == SEC_MODE_MIXED) {

                if (dim == null) {
                    // metadata call where dimension is not specified
                    securityContext = connection.getUserID();
                } else {
                    securityContext = connection.getUserProfileHashCode();
                }

            } else if (securityContextMode == SEC_MODE_PROF) {
                securityContext = connection.getUserProfileHashCode();

            } else {
                securityContext = connection.getUserID();
            }
        }

        // Logging only: the message tells a non-empty context apart from an empty one with a known
        // user and an empty one with no user ID; it logs the connection handle, never the context
        // value.
        if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
            if ((securityContext != null) && (securityContext.length() > 0)) {
                SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        "Got Security Context for connection: " + connection.getSAPConnectionHandle());
            } else {
                String uid = connection.getUserID();
                if ((uid != null) && (uid.length() > 0)) {
                    SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                            "Got EMPTY Security Context for connection: " + connection.getSAPConnectionHandle());
                } else {
                    SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                            "Got EMPTY Security Context for unknown user on connection: " + connection.getSAPConnectionHandle());
                }
            }
        }

        String effectiveKeyDateRange = null;
        String effectiveDate = (String) restrictions.getValueOf(RestrictionType.KEY_DATE, null);

        String additionalMetadataRetrievalContext = null;
        // Only member requests that carry a cube object get a computed key-date range and a
        // possible extra retrieval context; every other operation, and member requests without a
        // cube object, pass the raw KEY_DATE restriction through, which may be null.
        if (opType == MetadataOperation.MEMBERS) {
            ICube cube = (ICube) restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
            if (cube != null) {
                // Without a KEY_DATE restriction the range stays null, because
                // getEffectiveKeyDateRange would have nothing to compare against the hierarchy's
                // validity dates.
                if (effectiveDate != null) {
                    effectiveKeyDateRange = getEffectiveKeyDateRange(restrictions);
                }

                // The extra retrieval context depends on isMDXQuery alone; replacement-variable
                // and descendants routing, which getMembers also uses to pick MDX, do not affect
                // it.
                boolean isMDXQuery = isMDXQuery(restrictions, connection, executionEnvironment);

                String variables = (String) restrictions.getValueOf(RestrictionType.VARIABLES_VALUE, null);

                if (isMDXQuery) {
                    // With MDX chosen, the variable value string itself becomes the retrieval
                    // context; without one the fixed MDX NON EMPTY marker is used. When MDX is not
                    // chosen the extra context stays null.
                    if (variables != null) {
                        additionalMetadataRetrievalContext = variables;
                    } else {
                        additionalMetadataRetrievalContext = MDX_NON_EMPTY_RETRIEVAL_CONTEXT;
                    }
                }

            } else {
                effectiveKeyDateRange = effectiveDate;
            }

        } else {
            effectiveKeyDateRange = effectiveDate;
        }

        return new SALContext(securityContext, effectiveKeyDateRange, additionalMetadataRetrievalContext);
    }

    /**
     * Synchronized on the provider; the listener is added to the cancel manager of the given
     * environment, and every handler-based method here pairs this with removeCancelListener once
     * its call completes.
     */
    public synchronized void addCancelListener(ICancelable listener, ExecutionEnvironment executionEnvironment) {
        executionEnvironment.getCancelManager().addCancelHandler(listener);
    }

    /**
     * Counterpart of addCancelListener; the handler-based methods call it from a finally block or
     * right after the call, before releasing the handler.
     */
    public synchronized void removeCancelListener(ICancelable listener, ExecutionEnvironment executionEnvironment) {
        executionEnvironment.getCancelManager().removeCancelHandler(listener);
    }

    /**
     * Does nothing and returns normally, so a plain cancel request on the provider has no effect.
     */
    public void cancel() throws CancelUnsuccessfulException {
        // must provide the implementation of this method whenever this
        // interface is being called.
        return;
    }

    /**
     * Always throws CancelUnsuccessfulException, so a source-aware cancel on the provider never
     * succeeds; the only objects this class gives to the cancel manager are the metadata handlers
     * registered through addCancelListener.
     */
    public synchronized void cancel(CancelRequestSourceEnum cancelSource) throws CancelUnsuccessfulException {
        throw new CancelUnsuccessfulException();
    }

    @Override
    public void releaseImpl() {

        // compareAndSet runs before the log-level check, so the flag flips on the first call
        // whatever the log level, and later calls never log again.
        if (released.compareAndSet(false, true) && SNWODPLog.isOn("Metadata", LogLevel.TRACE)) {
            SNWODPLog.getLogger("Metadata").log(LogLevel.TRACE,
                    "Releasing SNWODPMetadataProvider");
        }
    }

    public Locale getRunLocale() {
        return runLocale;
    }

    /**
     * Returns the immutable shared empty list from Collections, so callers cannot add to the
     * result; a WARN line is logged when that level is on.
     */
    @Override
    public List<ActionRecord> getActions(IRestrictions restrictions) {
        // ODP does not support getAction queries, so return an empty list.

        if (SNWODPLog.isOn("Metadata", LogLevel.WARN)) {
            SNWODPLog.getLogger("Metadata").log(LogLevel.WARN,
                    "SNWODPMetadataProvider does not support getActions");
        }
        return Collections.emptyList();
    }

    @Override
    public List<AliasRecord> getAliases(IRestrictions restrictions) {
        // ODP does not support getAliases queries, so return an empty list.
        if (SNWODPLog.isOn("Metadata", LogLevel.WARN)) {
            SNWODPLog.getLogger("Metadata").log(LogLevel.WARN,
                    "SNWODPMetadataProvider does not support getAliases");
        }
        return Collections.emptyList();
    }

    /**
     * Lists the server's installed languages through a handler bound to the
     * RS_UNI_INSTALLED_LANGU_GET function. Unlike the other handler-based methods, it needs no
     * restriction and does not sync the key date first.
     */
    @Override
    public List<String> getDatasourceLocales(ExecutionEnvironment executionEnvironment,
            SNWODPConnection connection, IRestrictions restrictions) {

        SNWODPMetadataHandler metadataHandler = null;
        try {
            // The handler is created inside the try so that, if its constructor throws, the
            // finally block sees null and skips unregistering and releasing.
            metadataHandler = new SNWODPMetadataHandler(this, connection, "RS_UNI_INSTALLED_LANGU_GET");

            addCancelListener(metadataHandler, executionEnvironment);

            if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
                SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        "SNWODPMetadataProvider.getLocales restrictions: " + restrictions.toString());
            }

            return metadataHandler.getLocales(restrictions);

        } catch (SNWODPException ex) {

            SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
                    "SNWODPMetadataProvider.getDatasourceLocales failed: ", ex);
            throw ex;

        } finally {
            if (metadataHandler != null) {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    @Override
    public List<CatalogRecord> getCatalogs(ExecutionEnvironment executionEnvironment,
            SNWODPConnection connection, IRestrictions restrictions) {

        SNWODPMetadataHandler metadataHandler = null;
        try {
            // The key date is synced before the handler exists, so the server's key date matches
            // the request's KEY_DATE before the catalog call. This step can itself make up to two
            // key-date calls on the connection.
            resolveEffectiveDate(restrictions, connection, executionEnvironment);
            metadataHandler = new SNWODPMetadataHandler(this, connection, "BAPI_MDPROVIDER_GET_CATALOGS");

            addCancelListener(metadataHandler, executionEnvironment);

            if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
                SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        "SNWODPMetadataProvider.getCatalogs restrictions: " + restrictions.toString());
            }

            return metadataHandler.getCatalogs(restrictions);

        } catch (SNWODPException ex) {

            SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
                    "SNWODPMetadataProvider.getCatalogs failed: ", ex);
            throw ex;

        } finally {
            if (metadataHandler != null) {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    @Override
    public List<CubeRecord> getCubes(ExecutionEnvironment executionEnvironment,
            SNWODPConnection connection, IRestrictions restrictions) {

        SNWODPMetadataHandler metadataHandler = null;
        try {

            // A catalog name is required; null and empty both count as missing.
            // throwRestrictionMissing always throws, so the handler is never built for such a
            // request.
            String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
            if (null == catalogName || catalogName.length() == 0) {
                throwRestrictionMissing(RestrictionType.CATALOG);
            }

            resolveEffectiveDate(restrictions, connection, executionEnvironment);
            metadataHandler = new SNWODPMetadataHandler(this, connection, "BAPI_MDPROVIDER_GET_CUBES");

            addCancelListener(metadataHandler, executionEnvironment);

            if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
                SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        "SNWODPMetadataProvider.getCubes restrictions: " + restrictions.toString());
            }

            return metadataHandler.getCubes(restrictions, executionEnvironment);

        } catch (SNWODPException ex) {

            SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
                    "SNWODPMetadataProvider.getCubes failed: ", ex);
            throw ex;

        } finally {
            if (metadataHandler != null) {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    @Override
    public String getCubeDefaultMeasure(ExecutionEnvironment executionEnvironment,
            SNWODPConnection connection, IRestrictions restrictions) {

        SNWODPMetadataHandler metadataHandler = null;
        try {

            // Both catalog and cube names are required here, and the two are handed straight to
            // the handler instead of the restriction set.
            String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
            if (null == catalogName || catalogName.length() == 0) {
                throwRestrictionMissing(RestrictionType.CATALOG);
            }

            String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
            if (null == cubeName || cubeName.length() == 0) {
                throwRestrictionMissing(RestrictionType.CUBE);
            }

            resolveEffectiveDate(restrictions, connection, executionEnvironment);
            // The default measure is read through a handler bound to the hierarchy BAPI function,
            // the same function name getHierarchies uses.
            metadataHandler = new SNWODPMetadataHandler(this, connection, "BAPI_MDPROVIDER_GET_HIERARCHYS");

            addCancelListener(metadataHandler, executionEnvironment);

            if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
                SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        "SNWODPMetadataProvider.getCubeDefaultMeasure restrictions: "
                                + restrictions.toString());
            }

            return metadataHandler.getDefaultMeasureExternal(cubeName, catalogName, executionEnvironment);

        } catch (SNWODPException ex) {

            SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
                    "SNWODPMetadataProvider.getCubeDefaultMeasure failed: ", ex);
            throw ex;

        } finally {
            if (metadataHandler != null) {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    @Override
    public List<DimensionRecord> getDimensions(ExecutionEnvironment executionEnvironment,
            SNWODPConnection connection, IRestrictions restrictions) {

        SNWODPMetadataHandler metadataHandler = null;
        try {

            // Only the cube name is required; any other restrictions reach the handler unchecked.
            String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
            if (null == cubeName || cubeName.length() == 0) {
                throwRestrictionMissing(RestrictionType.CUBE);
            }

            resolveEffectiveDate(restrictions, connection, executionEnvironment);
            metadataHandler = new SNWODPMetadataHandler(this, connection, "BAPI_MDPROVIDER_GET_DIMENSIONS");

            addCancelListener(metadataHandler, executionEnvironment);

            if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
                SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        "SNWODPMetadataProvider.getDimensions restrictions: " + restrictions.toString());
            }

            return metadataHandler.getDimensions(restrictions, executionEnvironment);

        } catch (SNWODPException ex) {

            SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
                    "SNWODPMetadataProvider.getDimensions failed: ", ex);
            throw ex;

        } finally {
            if (metadataHandler != null) {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    @Override
    public List<HierarchyRecord> getHierarchies(ExecutionEnvironment executionEnvironment,
            SNWODPConnection connection, IRestrictions restrictions) {

        SNWODPMetadataHandler metadataHandler = null;
        try {

            String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
            if (null == cubeName || cubeName.length() == 0) {
                throwRestrictionMissing(RestrictionType.CUBE);
            }

            // Besides the cube, hierarchies need a non-empty dimension unique name, since they are
            // listed per dimension.
            String dimName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
            if (null == dimName || dimName.length() == 0) {
                throwRestrictionMissing(RestrictionType.DIMENSION_UNIQUE_NAME);
            }

            resolveEffectiveDate(restrictions, connection, executionEnvironment);
            metadataHandler = new SNWODPMetadataHandler(this, connection, "BAPI_MDPROVIDER_GET_HIERARCHYS");

            addCancelListener(metadataHandler, executionEnvironment);

            if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
                SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        "SNWODPMetadataProvider.getHierarchies restrictions: " + restrictions.toString());
            }

            return metadataHandler.getHierarchy(restrictions, executionEnvironment);

        } catch (SNWODPException ex) {

            SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
                    "SNWODPMetadataProvider.getHierarchies failed: ", ex);
            throw ex;

        } finally {
            if (metadataHandler != null) {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    @Override
    public List<LevelRecord> getLevels(ExecutionEnvironment executionEnvironment, SNWODPConnection connection,
            IRestrictions restrictions) {

        SNWODPMetadataHandler metadataHandler = null;
        try {

            String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
            if (null == cubeName || cubeName.length() == 0) {
                throwRestrictionMissing(RestrictionType.CUBE);
            }

            // Levels need both cube and dimension unique name, in that order of checking, so a
            // request lacking both reports the cube as missing.
            String dimName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
            if (null == dimName || dimName.length() == 0) {
                throwRestrictionMissing(RestrictionType.DIMENSION_UNIQUE_NAME);
            }

            resolveEffectiveDate(restrictions, connection, executionEnvironment);
            metadataHandler = new SNWODPMetadataHandler(this, connection, "BAPI_MDPROVIDER_GET_LEVELS");

            addCancelListener(metadataHandler, executionEnvironment);

            if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
                SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        "SNWODPMetadataProvider.getLevels restrictions: " + restrictions.toString());
            }

            return metadataHandler.getLevels(restrictions);

        } catch (SNWODPException ex) {

            SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
                    "SNWODPMetadataProvider.getLevels failed: ", ex);
            throw ex;

        } finally {
            if (metadataHandler != null) {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    /**
     * Unlike the other unsupported request types, this one returns its empty list without logging
     * a warning.
     */
    @Override
    public List<MacroRecord> getMacros(IRestrictions restrictions) {
        // ODP does not support getMacros queries, so always return an empty
        // list.
        return Collections.emptyList();
    }

    @Override
    public List<MeasureRecord> getMeasures(ExecutionEnvironment executionEnvironment, SNWODPConnection connection,
            IRestrictions restrictions) {

        SNWODPMetadataHandler metadataHandler = null;
        try {

            // Measures need only the cube name; the execution environment is passed on to the
            // handler as well.
            String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
            if (null == cubeName || cubeName.length() == 0) {
                throwRestrictionMissing(RestrictionType.CUBE);
            }

            resolveEffectiveDate(restrictions, connection, executionEnvironment);
            metadataHandler = new SNWODPMetadataHandler(this, connection, "BAPI_MDPROVIDER_GET_MEASURES");

            addCancelListener(metadataHandler, executionEnvironment);

            if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
                SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        "SNWODPMetadataProvider.getMeasures restrictions: " + restrictions.toString());
            }

            return metadataHandler.getMeasures(restrictions, executionEnvironment);

        } catch (SNWODPException ex) {

            SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
                    "SNWODPMetadataProvider.getMeasures failed: ", ex);
            throw ex;

        } finally {
            if (metadataHandler != null) {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    @Override
    public List<MemberRecord> getMembers(ExecutionEnvironment executionEnvironment, SNWODPConnection connection,
            IRestrictions restrictions) {

        // The names are declared outside the try so the JBapiException handler at the end can
        // build its error messages from them. dimUName and hierUName may be overwritten later by
        // values read from returned members.
        SNWODPMetadataHandler metadataHandler = null;
        String memUName = null;
        String hierUName = null;
        String dimUName = null;
        String levelUName = null;

        ICube cube = null;
        try {

            // A cube name is required for every member request, whichever of the MDX and BAPI
            // paths is used below.
            String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
            if (null == cubeName || cubeName.length() == 0) {
                throwRestrictionMissing(RestrictionType.CUBE);
            }
            hierUName = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
            dimUName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
            levelUName = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME, null);

            memUName = (String) restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME, null);

            EnumSet<TreeOperatorEnum> treeOpSet = (EnumSet<TreeOperatorEnum>) restrictions.getValueOf(
                    RestrictionType.TREEOP, null);
            // An empty member unique name counts as missing just like null, so a tree operation
            // with "" also fails here.
            if ((null == memUName || memUName.length() == 0) && (treeOpSet != null)) {
                // a tree operation needs a member to start from
                throwRestrictionMissing(RestrictionType.MEMBER_UNIQUE_NAME);
            }

            // Every MDX route needs this cube object: isMDXQuery and isReplacementVariableUsedFor
            // both return false without it, and the descendants check below requires it, so
            // requests without a cube always take the BAPI path.
            cube = (ICube) restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
            MASearchCriteria searchCriteria = null;
            boolean containsSelf = false;
            String effectiveDate = (String) restrictions.getValueOf(RestrictionType.KEY_DATE, null);

            // Three independent reasons can send the request to an MDX query: isMDXQuery's routing
            // rules, a configured replacement-variable entry for this cube or dimension, or a
            // descendants request on a deep hierarchy.
            boolean isMDXQuery = isMDXQuery(restrictions, connection, executionEnvironment);
            boolean isReplacementVariableUsedFor = isReplacementVariableUsedFor(restrictions);
            boolean useMDXForDescendantsFunc = false;

            if (cube != null && treeOpSet != null) {
                useMDXForDescendantsFunc = treeOpSet.contains(TreeOperatorEnum.DESCENDANTS);

                if (useMDXForDescendantsFunc) {
                    // Don't use MDX for descendants unless the hierarchy has more than two levels
                    Boolean useMetadatCallOnly = restrictions.getValueOf(
                            RestrictionType.USE_METADATA_CALL_ONLY, Boolean.FALSE);

                    IHierarchy hierarchy = cube.getHierarchy(hierUName);

                    // For example, a DESCENDANTS request on a hierarchy whose getLevelCount is 3
                    // uses MDX, while one with a count of 2, or a hierarchy name the cube does not
                    // know, falls through to the BAPI call.
                    useMDXForDescendantsFunc = (useMetadatCallOnly == Boolean.FALSE)
                            && (hierarchy != null) && hierarchy.getLevelCount() > 2;
                }
            }

            // The MDX path always ends inside this block, either by returning the converted
            // members or by throwing, so nothing after it runs for such a request.
            if (isMDXQuery || isReplacementVariableUsedFor || useMDXForDescendantsFunc) {

                MemberQuery query;
                // A non-empty member name selects a query anchored on that member, carrying a
                // clone of the tree operations so the query never shares the restriction's
                // EnumSet.
                if (memUName != null && memUName.length() != 0) {
                    // member specified, so use memberQueryBasedOnMUN to query

                    query = (MemberQueryBasedOnMUN) CustomQueryFactory.createCustomQuery(
                            "MemberQueryBasedOnMUN", cube);
                    ((MemberQueryBasedOnMUN) query).setMemberUName(memUName);
                    if (treeOpSet != null) {
                        ((MemberQueryBasedOnMUN) query).setOperations(treeOpSet.clone());
                    }

                    // The descendants options are only set when the descendants route chose MDX;
                    // either value may be null when the restriction is absent.
                    if (useMDXForDescendantsFunc) {
                        Integer descRangeFlag = (Integer) restrictions.getValueOf(
                                RestrictionType.DESCENDANTSOPT, null);

                        Integer levelDistance = (Integer) restrictions.getValueOf(
                                RestrictionType.DESCENDANTSLEVELDISTANCE, null);

                        // Handle descendants function
                        ((MemberQueryBasedOnMUN) query).setDescendantsFunctionOptionParameter(descRangeFlag,
                                levelDistance);
                    }
                } else {
                    query = (MemberQueryBasedOnLevel) CustomQueryFactory.createCustomQuery(
                            "MemberQueryBasedOnLevel", cube);
                    // Without a member, the level-based query is given the level unique name, or
                    // the hierarchy unique name when no level name was restricted.
                    if (levelUName != null && levelUName.length() != 0) {
                        ((MemberQueryBasedOnLevel) query).setLevelName(levelUName);
                    } else {
                        ((MemberQueryBasedOnLevel) query).setLevelName(hierUName);
                    }
                }

                Boolean supressNulls = restrictions.getValueOf(RestrictionType.SUPRESS_NULLS,
                        Boolean.TRUE);

                // all VarNonEmpty* restriction types are supported in queries
                // not in metadata calls
                if (supressNulls == Boolean.TRUE && (isMDXQuery || isReplacementVariableUsedFor)) {
                    query.setNonEmpty(true);
                } else {
                    query.setNonEmpty(false);
                }

                // The dimension properties are used twice: as printed text for the query, and as a
                // set of names that getMemberRecords adds to each member record when the result
                // lacks them.
                SNWODPDimensionProperties dimensionProperties = new SNWODPDimensionProperties(restrictions);
                String theDimensionProperties = dimensionProperties.printProperties();
                String variables = (String) restrictions.getValueOf(RestrictionType.VARIABLES_VALUE, null);

                query.setDimensionProperties(theDimensionProperties);

                // Non-empty variable values get the "SAP VARIABLES " prefix; null or empty values
                // are passed to the query unchanged.
                if (variables != null && variables.length() != 0) {
                    variables = "SAP VARIABLES " + variables;
                }

                query.setVariables(variables);

                query.setKeyDate(effectiveDate);

                IHybridResultSet queryResult = null;
                // Execution runs in a freshly pushed data context. On the way out the iterator is
                // released first, then the data context is popped, and the result set is released
                // last.
                XDataContext dataContext = executionEnvironment.pushDataContext();
                try {
                    queryResult = query.execute(dataContext);

                    XIterator membersIterator = null;
                    try {
                        // Members come back on axis 0, and getMemberRecords reads member 0 of each
                        // tuple on it.
                        final int axis = 0;
                        membersIterator = queryResult.getAxisIterator(axis);

                        return getMemberRecords(membersIterator, cube.getName(),
                                dimensionProperties.getDimensionProperties());

                    } finally {
                        if (null != membersIterator) {
                            membersIterator.release();
                        }
                    }

                } finally {
                    executionEnvironment.popDataContext(dataContext);
                    if (null != queryResult) {
                        queryResult.release();
                    }
                }
            }

            // BAPI path: the key date is synced and a members handler created only here, so MDX
            // requests never touch the server's key date.
            resolveEffectiveDate(restrictions, connection, executionEnvironment);
            metadataHandler = new SNWODPMetadataHandler(this, connection, "BAPI_MDPROVIDER_GET_MEMBERS");

            addCancelListener(metadataHandler, executionEnvironment);

            if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
                SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        "SNWODPMetadataProvider.getMembers restrictions: " + restrictions.toString());
            }

            List<MemberRecord> members;
            // Requested PPDS codes are removed from the caller's restriction set and passed to the
            // handler separately, so the same restrictions no longer carry them afterwards.
            Collection<String> resPPDSCodes = (Collection<String>) restrictions
                    .getValueOf(RestrictionType.PPDS_CODES);
            if (resPPDSCodes != null && !resPPDSCodes.isEmpty()) {
                restrictions.remove(RestrictionType.PPDS_CODES);
                members = metadataHandler.getMembersFromPPDSCodes(restrictions, resPPDSCodes,
                        executionEnvironment);
            } else {
                List<SAPNWGenerateRestriction> memberRestrictions = null;

                // 'levelUName == null' condition is used to check whether the
                // request is for root member.
                // if the request is for root members then we don't want to
                // modify restriction.
                if (hasVariableRestriction(restrictions)) {
                    modifyRestrictionForVariable(restrictions, connection);
                } else if (levelUName == null && !hasSearchRestriction(restrictions)) {
                    modifyRestrictionForMARequest(restrictions, connection);
                }

                // Each search value becomes one server-side restriction; whether SELF was among
                // the tree operations is noted for the in-memory search filter near the end.
                if (hasSearchRestriction(restrictions)) {
                    searchCriteria = (MASearchCriteria) restrictions.getValueOf(RestrictionType.MEMBERSEARCH,
                            null);

                    if (treeOpSet != null) {
                        containsSelf = treeOpSet.contains(TreeOperatorEnum.SELF);
                    }

                    memberRestrictions = createRestrictionForValues(searchCriteria);
                }

                if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
                    if (memberRestrictions != null) {
                        SNWODPLog.getLogger("Metadata").log(
                                LogLevel.INFO,
                                "SNWODPMetadataProvider.getMembers search restrictions: "
                                        + memberRestrictions.toString());
                    }
                }

                // The fast path returns straight away and skips the level-name fill and the search
                // filter below. It is checked after the rewrites, so their output counts: with
                // dimension equal to hierarchy and no level or member, the rewrite sets level
                // number 1 and removes TREEOP, which can then qualify if FROM and SIZE are 0.
                if (canUseFastGetMemberMetadata(restrictions)) {
                    return metadataHandler.fastGetMemberMetadata(restrictions, executionEnvironment);
                }

                try {
                    // The false argument marks the first attempt; only the retry below passes
                    // true.
                    members = metadataHandler.getMembers(restrictions, memberRestrictions, false,
                            executionEnvironment);
                } catch (JBapiException e) {
                    // Error "012" is retried only when the cube name contains '/' and no member
                    // unique name was given. For example, cube "A/B" with no member is retried
                    // once, while cube "AB", or any request naming a member, rethrows to the outer
                    // handler, which maps "012" to ERR_CANNOT_FIND_DIMENSION.
                    if (e.getErrorKey().equals("012")) {
                        // The dimension could not be found. For a cube name
                        // containing '/' and no member requested, retry once.
                        int index = cubeName.indexOf("/");
                        if (index == -1) {
                            throw e;
                        } else {
                            if (memUName != null) {
                                // A valid member should have been found, so the
                                // error was different.
                                throw e;
                            } else {
                                if (SNWODPLog.isOn("Metadata",
                                        LogLevel.WARN)) {
                                    SNWODPLog.getLogger("Metadata").log(
                                            LogLevel.WARN,
                                            "SNWODPMetadataHandler.getMembers: Dimension not found, retrying");
                                }

                                // The retry runs on a fresh handler with the same restrictions and
                                // search restrictions; the first handler stays registered until
                                // the outer finally block releases it.
                                SNWODPMetadataHandler retryMetadataHandler = new SNWODPMetadataHandler(this,
                                        connection, "BAPI_MDPROVIDER_GET_MEMBERS");
                                addCancelListener(retryMetadataHandler, executionEnvironment);
                                members = retryMetadataHandler.getMembers(restrictions, memberRestrictions,
                                        true, executionEnvironment);
                                removeCancelListener(retryMetadataHandler, executionEnvironment);
                                retryMetadataHandler.release();
                            }
                        }
                    } else {
                        throw e;
                    }
                }
            }

            // With a cube object, each member's level is resolved from the cube metadata, using
            // the member's own dimension and level number and the key date held on the connection.
            if (cube != null && !isMDXQuery) {
                for (MemberRecord memberRecord : members) {
                    int levelNumber = memberRecord.getLevelNumber();
                    dimUName = memberRecord.getDimensionUniqueName();
                    String memberUName = memberRecord.getUniqueName();
                    ILevel level = determineLevel(cube, levelNumber, dimUName, memberUName,
                            connection.getEffectiveDate());
                    memberRecord.setLevelUniqueName(level.getUniqueName());
                }
            } else if (!isMDXQuery) {

                // Without a cube object, one loadLevels call uses the first member's dimension and
                // hierarchy, and that level list is indexed by every member's level number. For
                // example, a member at level number 2 with only two levels loaded throws
                // ERR_INVALID_LEVEL_NO with "2"; an empty level list leaves all level names unset.
                if (!members.isEmpty()) {
                    SNWODPMetadataHandler levelsMetadataHandler = null;

                    // The key date is synced again before this level lookup, which uses its own
                    // handler, released right after loadLevels returns.
                    resolveEffectiveDate(restrictions, connection, executionEnvironment);
                    dimUName = members.get(0).getDimensionUniqueName();
                    hierUName = members.get(0).getHierarchyUniqueName();
                    levelsMetadataHandler = new SNWODPMetadataHandler(this, connection,
                            "BAPI_MDPROVIDER_GET_MEMBERS");
                    addCancelListener(levelsMetadataHandler, executionEnvironment);

                    List<LevelRecord> levels = levelsMetadataHandler.loadLevels(cubeName, dimUName, hierUName,
                            executionEnvironment);

                    removeCancelListener(levelsMetadataHandler, executionEnvironment);
                    levelsMetadataHandler.release();

                    for (MemberRecord memberRecord : members) {
                        if (!levels.isEmpty()) {
                            try {
                                LevelRecord level = levels.get(memberRecord.getLevelNumber());
                                memberRecord.setLevelUniqueName(level.getUniqueName());
                            } catch (IndexOutOfBoundsException e) {
                                throw new SNWODPException(SNWODPMessageKeys.ERR_INVALID_LEVEL_NO,
                                        String.valueOf(memberRecord.getLevelNumber()));
                            }
                        }
                    }
                }
            }

            // The in-memory search filter runs only for case-sensitive searches or AND-combined
            // conditions; case-insensitive OR searches return the handler's members unfiltered.
            if ((searchCriteria != null)
                    && ((!searchCriteria.getCaseInsensitive()) || (searchCriteria.getOperator() == MABlockConstraint.Operation.AND))) {
                SNWODPMemberSearch memberSearchHelper = new SNWODPMemberSearch(searchCriteria, containsSelf);
                members = memberSearchHelper.foundMembers(members, searchCriteria);
            }

            return members;

        } catch (JBapiException be) {
            // JBapiException error keys map as follows: "520" becomes ERR_INVALID_MEMBER_NAME,
            // "012" becomes ERR_CANNOT_FIND_DIMENSION, "RFC_ERROR_SYSTEM_FAILURE" and "037" become
            // ERR_BAPI_GET_MEMBERS, and any other key yields an empty member list rather than an
            // error.
            if (be.getErrorKey().equals("520")) {
                if (cube != null) {
                    // When a cube object is known, the member name is rewritten into the V5
                    // unique-name form for its hierarchy before being put into the message, using
                    // dimUName and hierUName as they stood when the call failed.
                    IHierarchy hierarchy = cube.getDimension(dimUName).getHierarchy(hierUName);
                    if (hierarchy != null) {
                        memUName = UniqueNameGenerator.createMemberV5UniqueName(hierarchy, memUName);
                    }
                }
                throw new SNWODPException(SNWODPMessageKeys.ERR_INVALID_MEMBER_NAME, memUName);
            } else if (be.getErrorKey().equals("012")) {
                throw new SNWODPException(SNWODPMessageKeys.ERR_CANNOT_FIND_DIMENSION, dimUName);
            } else if (be.getErrorKey().equals("RFC_ERROR_SYSTEM_FAILURE")) {
                throw new SNWODPException(SNWODPMessageKeys.ERR_BAPI_GET_MEMBERS);

            } else if (be.getErrorKey().equals("037")) {
                throw new SNWODPException(SNWODPMessageKeys.ERR_BAPI_GET_MEMBERS);
            } else {
                return Collections.emptyList();
            }

        } catch (SNWODPException ex) {

            // The SNWODPExceptions thrown in the JBapiException branch above are not caught here,
            // because a catch clause does not see exceptions thrown by a sibling catch; they
            // propagate without this ERROR log.
            SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
                    "SNWODPMetadataProvider.getMembers failed: ", ex);
            throw ex;

        } finally {
            // Only the main members handler is cleaned up here; the retry and level-lookup
            // handlers are released where they are used.
            if (metadataHandler != null) {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    /**
     * Named sets are unsupported: a WARN line when enabled, then the shared immutable empty list.
     */
    @Override
    public List<NamedSetRecord> getNamedSets(IRestrictions restrictions) {
        if (SNWODPLog.isOn("Metadata", LogLevel.WARN)) {
            SNWODPLog.getLogger("Metadata").log(LogLevel.WARN,
                    "SNWODPMetadataProvider does not support getNamedSets");
        }
        return Collections.emptyList();
    }

    @Override
    public List<MemberRecord> getNamedSetMembers(IRestrictions restrictions) {
        if (SNWODPLog.isOn("Metadata", LogLevel.WARN)) {
            SNWODPLog.getLogger("Metadata").log(LogLevel.WARN,
                    "SNWODPMetadataProvider does not support getNamedSetMembers");
        }
        return Collections.emptyList();
    }

    @Override
    public List<String> getNamedSetLevelUniqueNames(IRestrictions restrictions) {
        if (SNWODPLog.isOn("Metadata", LogLevel.WARN)) {
            SNWODPLog.getLogger("Metadata").log(LogLevel.WARN,
                    "SNWODPMetadataProvider does not support getNamedSetLevelUniqueNames");
        }
        return Collections.emptyList();
    }

    /**
     * Properties need only a cube name; the handler reads the remaining restrictions itself.
     */
    @Override
    public List<PropertyRecord> getProperties(ExecutionEnvironment executionEnvironment, SNWODPConnection connection,
            IRestrictions restrictions) {
        SNWODPMetadataHandler metadataHandler = null;
        try {
            String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
            if (null == cubeName || cubeName.length() == 0) {
                throwRestrictionMissing(RestrictionType.CUBE);
            }

            resolveEffectiveDate(restrictions, connection, executionEnvironment);
            metadataHandler = new SNWODPMetadataHandler(this, connection, "BAPI_MDPROVIDER_GET_PROPERTIES");

            addCancelListener(metadataHandler, executionEnvironment);

            if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
                SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        "SNWODPMetadataProvider.getProperties restrictions: " + restrictions.toString());
            }

            return metadataHandler.getProperties(restrictions);

        } catch (SNWODPException ex) {

            SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
                    "SNWODPMetadataProvider.getProperties failed: ", ex);
            throw ex;

        } finally {
            if (metadataHandler != null) {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    @Override
    public List<VariableRecord> getVariables(ExecutionEnvironment executionEnvironment,
            SNWODPConnection connection, IRestrictions restrictions) {
        SNWODPMetadataHandler metadataHandler = null;
        try {
            // Variables need the cube name; the handler also gets the execution environment.
            String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
            if (null == cubeName || cubeName.length() == 0) {
                throwRestrictionMissing(RestrictionType.CUBE);
            }

            resolveEffectiveDate(restrictions, connection, executionEnvironment);
            metadataHandler = new SNWODPMetadataHandler(this, connection, "BAPI_MDPROVIDER_GET_VARIABLES");

            addCancelListener(metadataHandler, executionEnvironment);

            if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
                SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                        "SNWODPMetadataProvider.getVariables restrictions: " + restrictions.toString());
            }

            return metadataHandler.getVariables(restrictions, executionEnvironment);

        } catch (SNWODPException ex) {

            SNWODPLog.getLogger("Metadata").log(LogLevel.ERROR,
                    "SNWODPMetadataProvider.getVariables failed: ", ex);
            throw ex;

        } finally {
            if (metadataHandler != null) {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    /**
     * If restriction for effective date is found compare it with date that was
     * sent on sap server in previous execution.
     *
     * @param restrictions
     *            This is filled by the QE with restriction type and value .
     * @param connection
     *            A SNWODP connection.
     * @throws SNWODPException
     */
    public void resolveEffectiveDate(IRestrictions restrictions, SNWODPConnection connection,
            ExecutionEnvironment executionEnvironment) throws SNWODPException {
        // For example, with no KEY_DATE the request targets today's date in SAP format. On the
        // connection's first use its date is read from the server and stored, and if today differs
        // a new key date is pushed, so one call can cost two extra BAPI calls. Later calls with
        // the same date do nothing.
        String effectiveDate = (String) restrictions.getValueOf(RestrictionType.KEY_DATE, null);

        String cDate = connection.getEffectiveDate();
        String currentDate = SNWODPUtility.DateUtils.getLocalDateInSAPFormat();
        String date;
        if (effectiveDate != null) {
            date = SNWODPUtility.DateUtils.convertDateToSAPDateFormat(effectiveDate);
        } else {
            date = currentDate;
        }

        // The server's current key date is fetched only once per connection; afterwards the
        // connection's stored date stands in for it and is updated with every date pushed below.
        if (cDate == null) {
            cDate = getKeyDate(connection, executionEnvironment);
            connection.setEffectiveDate(cDate);
        }

        // Push a new key date whenever the requested date, or today's date when none was
        // requested, differs from the one the connection already holds. The compare is on
        // SAP-format date strings.
        if (date.compareTo(cDate) != 0) {
            connection.setEffectiveDate(date);
            setKeyDate(connection, date, executionEnvironment);
        }
    }

    /**
     * Sets key date on sap server.
     *
     * @param keyDate
     * @throws SNWODPException
     */
    protected void setKeyDate(SNWODPConnection connection, String keyDate,
            ExecutionEnvironment executionEnvironment) throws SNWODPException {
        // Runs one key-date set call on its own handler, registered with the cancel manager for
        // the duration of the call and released afterwards.
        SNWODPMetadataHandler metadataHandler = new SNWODPMetadataHandler(this, connection,
                "BAPI_MDPROVIDER_SET_KEY_DATE");

        addCancelListener(metadataHandler, executionEnvironment);

        metadataHandler.setKeyDate(keyDate);

        removeCancelListener(metadataHandler, executionEnvironment);
        metadataHandler.release();
    }

    /**
     * Synchronized on the provider and not registered for cancellation; reads the server's key
     * date through a handler released right after the call.
     */
    private synchronized String getKeyDate(SNWODPConnection connection,
            ExecutionEnvironment executionEnvironment) throws SNWODPException {
        SNWODPMetadataHandler metadataHandler = new SNWODPMetadataHandler(this, connection,
                "BAPI_MDPROVIDER_GET_KEY_DATE");
        String ret = metadataHandler.getKeyDate();
        metadataHandler.release();
        return ret;
    }

    private boolean hasVariableRestriction(IRestrictions restrictions) {
        // Only presence counts; any non-null value, including an empty string, makes the request a
        // variable request.
        String strVal = (String) restrictions.getValueOf(RestrictionType.VARIABLE, null);
        if (strVal != null) {
            return true;
        }
        return false;
    }

    private boolean hasSearchRestriction(IRestrictions restrictions) {
        // Presence of a MEMBERSEARCH value decides; its contents are not checked here.
        MASearchCriteria strVal = (MASearchCriteria) restrictions.getValueOf(RestrictionType.MEMBERSEARCH,
                null);
        if (strVal != null) {
            return true;
        }
        return false;
    }

    private void modifyRestrictionForVariable(IRestrictions restrictions, SNWODPConnection connection)
            throws SNWODPException {
        String dimUName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
        String hierUName = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);

        // The variable rewrite needs both dimension and hierarchy unique names and throws
        // ERR_RESTRICTION when either is absent.
        if ((dimUName == null) || (hierUName == null)) {
            throw new SNWODPException(SNWODPMessageKeys.ERR_RESTRICTION);
        }

        // When dimension and hierarchy names are equal, the request is pinned to level number 1
        // with paging and tree operations cleared. Tracing the call below, the MA rewrite then
        // sees level number 1, not -1, and changes nothing; when the names differ, it may still
        // set the level number.
        if (dimUName.equals(hierUName)) {
            restrictions.replace(RestrictionType.LEVEL_NUMBER, 1);
            int from = restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
            int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(0));

            if (from != 0) {
                restrictions.replace(RestrictionType.FROM, 0);
            }

            if (size != 0) {
                restrictions.replace(RestrictionType.SIZE, 0);
            }

            EnumSet<TreeOperatorEnum> treeOp = (EnumSet<TreeOperatorEnum>) restrictions.getValueOf(
                    RestrictionType.TREEOP, null);

            if (treeOp != null) {

                restrictions.remove(RestrictionType.TREEOP);

            }
        }
        modifyRestrictionForMARequest(restrictions, connection);
    }

    private void modifyRestrictionForMARequest(IRestrictions restrictions, SNWODPConnection connection)
            throws SNWODPException {
        String dimUName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
        String hierUName = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
        String memUName = (String) restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME, null);
        // A level number of -1 stands for "not restricted", since the default supplied here is -1.
        int levelNumber = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, Integer.valueOf(-1));

        // no level number and no member given: request the top level
        if ((levelNumber == -1) && (dimUName != null) && (hierUName != null) && (memUName == null)) {
            // For example, with dimension "[Cust]" and hierarchy "[Cust]" the top level is number
            // 1, while with hierarchy "[Cust.Geo]" it is number 0. TREEOP is dropped in both
            // cases.
            if (dimUName.equals(hierUName)) {
                restrictions.replace(RestrictionType.LEVEL_NUMBER, 1);
            } else {
                restrictions.replace(RestrictionType.LEVEL_NUMBER, 0);
            }

            restrictions.remove(RestrictionType.TREEOP);

        }
    }

    private List<SAPNWGenerateRestriction> createRestrictionForValues(MASearchCriteria searchCriteria)
            throws SNWODPException {
        List<SAPNWGenerateRestriction> searchRestrictions;

        // Only member filter criteria or caption searches are turned into server restrictions; any
        // other property throws ERR_SEARCH_RESTRICTION.
        MARequestedPropertiesEnum property = searchCriteria.getProperty();
        // only member filters and caption searches are supported
        if ((searchCriteria instanceof MemberFilterCriteria)
                || (property == MARequestedPropertiesEnum.CAPTION)) {
            List<String> searchValues = searchCriteria.getSearchValues();
            searchRestrictions = new ArrayList<SAPNWGenerateRestriction>(searchValues.size());

            MASearchCriteria.SearchCondition condition = searchCriteria.getSearchCondition();
            String pUniqueName;
            // Dynamic properties are matched by plain property name, the others by property unique
            // name.
            if (searchCriteria.isDynamicProperty()) {
                pUniqueName = searchCriteria.getPropertyName();
            } else {
                pUniqueName = searchCriteria.getPropertyUniqueName();
            }

            // One restriction per search value, all sharing the same condition and property, so
            // three values give three restrictions.
            for (String value : searchValues) {

                SAPNWGenerateRestriction sapRestriction = new SAPNWGenerateRestriction(value, condition,
                        pUniqueName);

                searchRestrictions.add(sapRestriction);
            }
        } else {
            throw new SNWODPException(SNWODPMessageKeys.ERR_SEARCH_RESTRICTION);
        }

        return searchRestrictions;
    }

    /**
     * Throws an exception in case of missing restrictions.
     *
     * @param restrictionType
     *            The type of restriction to be thrown back.
     * @throws XQERuntimeException
     *             Thrown when a restriction is missing.
     */
    protected static void throwRestrictionMissing(RestrictionType restrictionType) throws XQERuntimeException {
        // Declared void but always throws, so no code after a call to it in a caller ever runs.
        throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing, restrictionType.toString());
    }

    /**
     * Every check must pass: a non-empty dimension enabled for fast members, FROM and SIZE both 0,
     * hierarchy equal to dimension, either level number 1 or exactly one tree operation CHILDREN
     * with a member, and non-empty cube and catalog names. An absent SIZE defaults to
     * Integer.MAX_VALUE - 1, which is not 0, so a request without SIZE never qualifies.
     */
    private boolean canUseFastGetMemberMetadata(IRestrictions restrictions) {
        boolean result = false;
        String dimUname = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        if (null == dimUname || dimUname.length() == 0) {
            return result;
        }

        if (!getUseFastGetMembers(dimUname)) {
            return result;
        }

        int from = restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
        int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE - 1));
        if (from != 0 || size != 0) {
            return result;
        }

        String hirUname = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
        if (!dimUname.equals(hirUname)) {
            return result;
        }

        int levelNumber = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, Integer.valueOf(-1));
        String memUname = (String) restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME);
        EnumSet<TreeOperatorEnum> treeOpSet = (EnumSet<TreeOperatorEnum>) restrictions.getValueOf(
                RestrictionType.TREEOP, null);

        // An explicit level number must be 1; only when no level number is set does the
        // single-CHILDREN-with-member case apply.
        if (levelNumber != -1) {
            if (levelNumber != 1) {
                return result;
            }
        } else {
            if (treeOpSet == null || treeOpSet.size() != 1 || null == memUname || memUname.length() == 0) {
                return result;
            }

            if (!treeOpSet.contains(TreeOperatorEnum.CHILDREN)) {
                return result;
            }
        }

        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
        if (null == cubeName || cubeName.length() == 0) {
            return result;
        }

        String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        if (null == catalogName || catalogName.length() == 0) {
            return result;
        }

        result = true;
        return result;
    }

    /**
     * For example, with the flag on and an empty or absent list every dimension qualifies; with
     * the flag on and the list holding "[Cust]" only "[Cust]" does; with the flag off none do.
     */
    public boolean getUseFastGetMembers(String dimName) {
        SNWODPConfig config = SNWODPConfig.instance();
        boolean fastGetMembers = config.getUseFastGetMembers();
        List<String> dimList = config.getUseFastGetMembersFor();

        if (fastGetMembers && (dimList == null || dimList.isEmpty())) {
            return true;
        }

        if (fastGetMembers && dimList.contains(dimName)) {
            return true;
        }

        return false;
    }

    @Override
    public List<MemberRecord> getHierarchyRootMembers(ExecutionEnvironment executionEnvironment,
            SNWODPConnection connection, IRestrictions restrictions) {

        String resCube = (String) restrictions.getValueOf(RestrictionType.CUBE);
        String resDUN = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        String resHUN = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);

        if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
            SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
                    "SNWODPMetadataProvider.getHierarchyRootMembers restrictions: " + restrictions.toString());
        }

        // The requested hierarchy name is compared directly, so this method expects
        // HIERARCHY_UNIQUE_NAME to be present.
        if (resHUN.equals(MEASURES_STRING)) {
            return Collections.emptyList();
        }

        // The key date is synced before the level lookup so the levels match the requested date.
        resolveEffectiveDate(restrictions, connection, executionEnvironment);

        // Restrict getMembers() to the first level of the hierarchy
        SNWODPMetadataHandler metadataHandler = new SNWODPMetadataHandler(this, connection,
                "BAPI_MDPROVIDER_GET_MEMBERS");

        addCancelListener(metadataHandler, executionEnvironment);

        // The level list is loaded on a handler released before the member request, which then
        // goes through a separate call.
        List<LevelRecord> levels = metadataHandler.loadLevels(resCube, resDUN, resHUN, executionEnvironment);

        removeCancelListener(metadataHandler, executionEnvironment);
        metadataHandler.release();

        // The first loaded level's unique name is added to the caller's restrictions; with no
        // levels loaded nothing is added and the member request is not narrowed.
        if (!levels.isEmpty()) {
            restrictions.add(RestrictionType.LEVEL_UNIQUE_NAME, levels.get(0).getUniqueName());
        }

        // The narrowed restrictions go to the single-argument getMembers, not to the
        // three-argument getMembers of this class.
        return getMembers(restrictions);

    }

    /*
     * Returns true if the hierarchy is the default hierarchy of a dimension with
     * at most two levels and a single root, and the dimension has more members
     * than the configured MDX limit.
     */
    private boolean isMembersExceedLimit(IHierarchy hierarchy) {
        IDimension dim = hierarchy.getDimension();
        IHierarchy defaultHierarchy = dim.getDefaultHierarchy();

        int cardinality = dim.getCardinality();

        // The size and root checks look at the dimension's default hierarchy, whichever hierarchy
        // was asked for.
        if (defaultHierarchy.getLevels().size() > 2 || defaultHierarchy.isMultiRoot()) {
            return false;
        }

        // For example, a default hierarchy with two levels and a single root, a cardinality of
        // 5000 and a configured limit of 1000 gives true when the requested hierarchy is that
        // default, and false for any other hierarchy of the dimension.
        return ((hierarchy.getUniqueName().equals(defaultHierarchy.getUniqueName()))
                && (SNWODPConfig.instance().getMDXToRetrieveMembersLimit() < cardinality));

    }

    private boolean isMDXQuery(IRestrictions restrictions, SNWODPConnection connection,
            ExecutionEnvironment executionEnvironment) {
        boolean answer = false;
        ICube cube = (ICube) restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
        Boolean useMetadatCallOnly = restrictions.getValueOf(RestrictionType.USE_METADATA_CALL_ONLY,
                Boolean.FALSE);
        Boolean supressNulls = restrictions.getValueOf(RestrictionType.SUPRESS_NULLS, Boolean.TRUE);

        // MDX is considered only with a cube object, without the metadata-only flag and with null
        // suppression on; otherwise the answer is false straight away.
        if (cube != null && (!useMetadatCallOnly) && (supressNulls)) {
            String dimUName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);

            IDimension dimension = cube.getDimension(dimUName);

            // A dimension the cube does not know, or the measures dimension, always uses the
            // metadata call.
            if (dimension == null || dimension.isMeasuresDimension()) {
                return false;
            }

            EnumSet<TreeOperatorEnum> treeOpSet = (EnumSet<TreeOperatorEnum>) restrictions.getValueOf(
                    RestrictionType.TREEOP, null);

            if (treeOpSet != null) {
                boolean containsSelf = treeOpSet.contains(TreeOperatorEnum.SELF);
                boolean containsAncestors = treeOpSet.contains(TreeOperatorEnum.ANCESTORS);

                // A request for SELF alone, or any request that includes ANCESTORS, keeps the
                // metadata call.
                if ((containsSelf && treeOpSet.size() == 1) || containsAncestors) {
                    return answer;
                }
            }

            String variables = (String) restrictions.getValueOf(RestrictionType.VARIABLES_VALUE, null);
            String hierUName = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
            boolean hasMandatoryVariables = hasMandatoryVariables(cube.getVariables());

            IHierarchy hierarchy = dimension.getHierarchy(hierUName);

            // Mandatory cube variables without supplied values rule out MDX.
            if (hasMandatoryVariables && (variables == null || variables.length() == 0)) {
                return answer;
            }

            SNWODPInfoObjectCache iObjCache = SNWODPInfoObjectCache.getInstance(this);
            String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE, null);
            boolean isDateType = false;

            String dName = SNWODPUtility.SNWODPNameUtils.removeBrackets(dimUName);

            // Whether the dimension is date-typed comes from the info-object cache, looked up by
            // system key, cube and the dimension name without brackets; with no details found it
            // counts as not date-typed.
            SNWODPInfoObjDetails details = iObjCache.getDimensionDetails(connection,
                    connection.getSystemKey(), cubeName, dName, executionEnvironment);
            if (details != null) {
                isDateType = details.isDateType();
            }

            String memUName = (String) restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME, null);

            int levNumber = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, Integer.valueOf(-1));

            // Non-date dimension without a member: root level requests use the
            // metadata call
            if (!isDateType && (memUName == null)) {
                if (levNumber == 0) {
                    return answer;
                } else if (levNumber == -1) {
                    String levelUName = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME,
                            null);
                    String effectiveDate = (String) restrictions.getValueOf(RestrictionType.KEY_DATE, null);

                    if (isRootLevel(cube, dimUName, hierUName, levelUName, effectiveDate)) {
                        return answer;
                    }
                }
            }

            // A date-typed dimension, or a default hierarchy over the configured member limit,
            // chooses MDX; failing both, an MDX list entry matching the dimension, hierarchy or
            // member unique name also chooses it.
            answer = (isDateType || isMembersExceedLimit(hierarchy));

            if (!answer) { // else If answer is already true, no need to check
                // further.
                if (isInfoObjectIncludedInUseMDX(dimUName) || isInfoObjectIncludedInUseMDX(hierUName)
                        || isInfoObjectIncludedInUseMDX(memUName)) {
                    answer = true;
                }
            }
        }
        return answer;
    }

    /*
     * Returns true if the cube, or the cube dimension given in the
     * restrictions, is listed in the useReplacementVariablesFor configuration.
     */
    public boolean isReplacementVariableUsedFor(IRestrictions restrictions) {
        // The lookup key is the cube name alone, or, when a dimension is restricted, the name
        // built by makeCubeDimensionName from cube and dimension. Without a cube object the answer
        // is always false.
        boolean answer = false;

        if (isReplacementVariableSpecified()) {
            ICube cube = (ICube) restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
            if (cube != null) {
                String cubeDimName = cube.getName();
                String dimUName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
                if (dimUName != null) {
                    cubeDimName = SNWODPUtility.SNWODPNameUtils.makeCubeDimensionName(cubeDimName, dimUName);
                }

                if (SNWODPConfig.instance().getUseReplacementVariablesFor().contains(cubeDimName)) {
                    answer = true;
                }
            }
        }
        return answer;
    }

    public boolean isReplacementVariableSpecified() {
        // True only when the configured list exists and has at least one entry;
        // isReplacementVariableUsedFor checks this first, so the list is read only when present.
        List<String> useReplacementVariablesFor = SNWODPConfig.instance().getUseReplacementVariablesFor();

        if (useReplacementVariablesFor == null || useReplacementVariablesFor.isEmpty()) {
            return false;
        }

        return true;
    }

    /*
     * Returns true if the name passed is listed in the
     * MDXToRetrieveMembersFor configuration.
     */
    private boolean isInfoObjectIncludedInUseMDX(String name) {
        // Null or empty names, and an absent or empty configured list, all give false; otherwise
        // exact string membership decides.
        List<String> mdxList;
        if (name == null || name.length() == 0) {
            return false;
        }

        mdxList = SNWODPConfig.instance().getMDXToRetrieveMembersFor();
        if (mdxList == null || mdxList.isEmpty()) {
            return false;
        }

        if (mdxList.contains(name)) {
            return true;
        }

        return false;
    }

    private List<MemberRecord> getMemberRecords(XIterator membersIterator, String cubeName,
            Set<String> dimProperties) {
        // The first tuple is read before the loop and a null tuple ends it, so an empty axis gives
        // an empty list.
        ITuple aTuple = (ITuple) membersIterator.next();

        List<MemberRecord> result = new ArrayList<MemberRecord>();

        Set<String> propsMissingInMDXResult = new HashSet<String>();
        // The flag is passed as null for every member, so convertMetadatMember takes its null
        // branch each time, while the shared set collects every requested property missing from
        // any member seen so far.
        Boolean hasMissingPropsInMDXResult = null;

        while (aTuple != null) {
            IMember member = aTuple.getMember(0);

            result.add(convertMetadatMember(member, cubeName, dimProperties, propsMissingInMDXResult,
                    hasMissingPropsInMDXResult));

            aTuple = (ITuple) membersIterator.next();
        }

        return result;
    }

    private MemberRecord convertMetadatMember(IMember member, String cubeName, Set<String> dimProperties,
            Set<String> propsMissingInMDXResult, Boolean hasMissingPropsInMDXResult) {
        MemberRecord memberRecord = new MemberRecord();
        // Parent unique name and parent level number are set twice in this block; the second pair
        // of calls writes the same values again.
        memberRecord.setName(member.getName());
        memberRecord.setCubeName(cubeName);
        memberRecord.setUniqueName(member.getUniqueName());
        // Unique ID is filled from the member unique name, and the caption is the string form of
        // the member's caption value.
        memberRecord.setCaption(member.getCaptionValue().toString());
        memberRecord.setChildCardinality(member.getChildrenCardinality());
        memberRecord.setDescription(member.getDescription());
        memberRecord.setParentUniqueName(member.getParentUniqueName());
        memberRecord.setParentLevelNumber(member.getParentLevelNumber());
        memberRecord.setUniqueId(member.getUniqueName());
        memberRecord.setRollupType(member.getRollupType());
        memberRecord.setParentUniqueName(member.getParentUniqueName());
        memberRecord.setParentLevelNumber(member.getParentLevelNumber());

        ILevel level = member.getLevel();
        memberRecord.setLevelNumber(level.getIndex());
        memberRecord.setLevelUniqueName(level.getUniqueName());

        // this is needed to be compatible with metadata API
        if (memberRecord.getLevelNumber() == 0) {
            memberRecord.setParentLevelNumber(-1);
            memberRecord.setParentCount(0);
        } else {
            memberRecord.setParentCount(1);
        }

        String dimName = member.getDimension().getUniqueName();
        memberRecord.setHierarchyUniqueName(member.getHierarchy().getUniqueName());
        memberRecord.setDimensionUniqueName(dimName);
        // The cube name is written a second time here with the same value as at the start.
        memberRecord.setCubeName(cubeName);

        Set<String> propertyNames = member.getAvailableProperties();

        // Need to return all requested properties
        if (hasMissingPropsInMDXResult == Boolean.TRUE) {
            for (String propertyName : propsMissingInMDXResult) {
                propertyNames.add(propertyName);
            }
        } else if (hasMissingPropsInMDXResult == null) {
            for (String propertyName : dimProperties) {
                if (!(propertyNames.contains(propertyName))
                        && !(propertyName.equals(RoleTypeEnum.PARENT_UNIQUE_NAME.toMDXKeyword()))
                        && !(propertyName.equals(RoleTypeEnum.PARENT_LEVEL_NUMBER.toMDXKeyword()))) {
                    propsMissingInMDXResult.add(propertyName);
                    propertyNames.add(propertyName);
                }
            }
        }

        // Every collected property name becomes a dynamic field holding whatever getProperty
        // returns for it, possibly null for names the member did not report.
        Iterator<String> propertyIt = propertyNames.iterator();
        while (propertyIt.hasNext()) {
            String field = propertyIt.next();
            memberRecord.setDynamicField(field, member.getProperty(field));
        }

        return memberRecord;
    }

    /*
     * Returns the level to which the member belongs.
     */
    private ILevel determineLevel(ICube cube, int levelNumber, String dimUName, String memberUName,
            String keyDate) {
        // The hierarchy name is cut from the member unique name. For example,
        // "[Cust].[Region].[North]" finds "].[" at index 5 and keeps the first 6 characters,
        // "[Cust]"; a name without "].[" gives index -1 and an empty hierarchy name.
        IDimension aDimension = cube.getDimension(dimUName);
        String hierUName = memberUName.substring(0, memberUName.indexOf("].[") + 1);
        IHierarchy aHierarchy = aDimension.getHierarchy(hierUName, keyDate, null, null);
        // The level number indexes the hierarchy fetched for the connection's key date.
        ILevel level = aHierarchy.getLevel(levelNumber);

        if (SNWODPLog.isOn("Function", LogLevel.TRACE)) {
            SNWODPLog.getLogger("Function").log(
                    LogLevel.TRACE,
                    "Level " + level.getUniqueName() + " found in dimension " + aDimension.getUniqueName()
                            + " at level number " + levelNumber);
        }

        return level;
    }

    private boolean isRootLevel(ICube cube, String dimUName, String hierUName, String levelUName,
            String keyDate) {

        // Without a level name or a hierarchy name the answer is false, so isMDXQuery then goes on
        // to its MDX checks.
        if (levelUName == null || levelUName.length() == 0) {
            return false;
        }

        IDimension aDimension = cube.getDimension(dimUName);
        if (hierUName == null || hierUName.length() == 0) {
            return false;
        }

        IHierarchy aHierarchy = aDimension.getHierarchy(hierUName, keyDate, null, null);

        // When the keyed lookup finds nothing and the default hierarchy is not in the model, that
        // default hierarchy is used if its unique name equals the requested one; otherwise the
        // answer is false.
        if (aHierarchy == null && !aDimension.isDefaultHierarchyExistInModel()) {
            IHierarchy hier = aDimension.getDefaultHierarchy();

            if (hier.getUniqueName().equals(hierUName)) {
                aHierarchy = hier;
            }
        }

        if (aHierarchy == null) {
            return false;
        }

        ILevel level = aHierarchy.getLevel(levelUName);
        return level.isRootLevel();
    }

    /**
     * The first MANDATORY entry found returns true; a null or empty list gives false.
     */
    public boolean hasMandatoryVariables(List<IVariable> variables) {
        if (variables != null) {
            for (IVariable variable : variables) {
                if (variable.getEntryType() == VariableEntryTypeEnum.MANDATORY) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This function generates the key date range used for metadata retrieval
     * context, based on the key date and the validity dates of the hierarchy.
     * For other cases the retrieval context is the passed key date.
     *
     * @param restrictions
     * @return the key date range or the key date
     */
    private String getEffectiveKeyDateRange(IRestrictions restrictions) {
        String space = " ";
        ICube cube = (ICube) restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
        String dimUname = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
        String hierUName = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
        String effectiveDate = (String) restrictions.getValueOf(RestrictionType.KEY_DATE, null);
        String result = effectiveDate;

        // Only reached with both cube and key date; otherwise the raw key date, possibly null,
        // comes back unchanged.
        if (cube != null && effectiveDate != null) {
            IDimension dim = cube.getDimension(dimUname);
            IHierarchy hierarchy = dim.getHierarchy(hierUName, effectiveDate, null, null);
            // Matches a final caption word of "v" followed by digits, such as "v2" in "Sales v2";
            // the pattern is only tried when the hierarchy has no validity dates.
            String rx = "[v]([0-9]++)";
            Pattern pattern = Pattern.compile(rx); // current version
            String validFrom = (String) hierarchy.getProperty("Valid_From");
            String validTo = (String) hierarchy.getProperty("Valid_To");

            // Validity values are cut to their first 10 characters; an absent value becomes the
            // empty string, which the checks below read as an open bound.
            if (validFrom != null) {
                validFrom = validFrom.substring(0, 10);
            } else {
                validFrom = "";
            }

            if (validTo != null) {
                validTo = validTo.substring(0, 10);
            } else {
                validTo = "";
            }

            String caption = hierarchy.getCaption();
            int index = caption.lastIndexOf(space);
            // When the hierarchy has no validity dates and the last word of its caption matches
            // the pattern, the range is the key date alone on both ends. A caption ending in a
            // space, or with no space at all, skips this check.
            if ((index != -1) && (index < (caption.length() - 1))
                    && (validFrom.length() == 0 && validTo.length() == 0)) {
                caption = caption.substring(index + 1);
                Matcher m = pattern.matcher(caption);
                if (m.matches()) {
                    return SNWODPUtility.makeEffectiveKeyDateRange(effectiveDate, effectiveDate);
                }
            }

            /*
             * Hierarchy does not provide Valid_From/To properties: search the
             * captions of all hierarchies to detect the presence of a current
             * version
             */
            if ((validFrom.length() == 0 && validTo.length() == 0)) {
                // Still without validity dates, any hierarchy of the dimension whose last caption
                // word matches the pattern also yields the single-date range.
                List<IHierarchy> hierarchySet = dim.getHierarchies();

                for (IHierarchy hier : hierarchySet) {
                    caption = hier.getCaption();
                    index = caption.lastIndexOf(space);
                    if (index != -1 && (index < caption.length() - 1)) {
                        caption = caption.substring(index + 1);
                        Matcher m = pattern.matcher(caption);
                        if (m.matches()) {
                            return SNWODPUtility.makeEffectiveKeyDateRange(effectiveDate, effectiveDate);
                        }
                    }
                }
            }

            // no start date: the range starts from the beginning of time
            if (validFrom.length() == 0
                    && SNWODPUtility.DateUtils.compareDates(effectiveDate, validTo) <= 0) {
                return SNWODPUtility.makeEffectiveKeyDateRange("10000101", validTo);
            }

            if (validTo.length() == 0
                    && SNWODPUtility.DateUtils.compareDates(effectiveDate, validFrom) >= 0) {
                return SNWODPUtility.makeEffectiveKeyDateRange(validFrom, "99991231");
            }

            // With both bounds present, a key date inside them gives exactly that range; a key
            // date outside them, or both bounds empty with no caption match, falls back to the raw
            // key date.
            if (SNWODPUtility.DateUtils.compareDates(effectiveDate, validFrom) >= 0
                    && SNWODPUtility.DateUtils.compareDates(effectiveDate, validTo) <= 0) {
                return SNWODPUtility.makeEffectiveKeyDateRange(validFrom, validTo);
            }
        }

        return result;
    }

    /**
     * Calculated hierarchy members are never listed; the shared immutable empty list is returned
     * without a warning.
     */
    @Override
    public List<MemberRecord> getHierarchyCalculatedMembers(IRestrictions restrictions) {
        return Collections.emptyList();
    }

}
