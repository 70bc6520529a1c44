package com.norbevia.xqe.format;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.formatter.Library;
import com.norbevia.xqe.format.formatter.ResultFormatter;
import com.norbevia.xqe.format.formatter.ResultFormattingException;
import com.norbevia.xqe.format.string.FormatParserType;
import com.norbevia.xqe.format.string.IFormatInfo;
import com.norbevia.xqe.format.string.IFormatParser;
import com.norbevia.xqe.format.string.V5FormatInfo;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This abstract class implements the central interface responsible for
 * registering, creating, and accessing properties for V5 (and future) formats. This
 * implementation uses a value object pattern to represent formatting
 * properties and values.
 *
 * This class will be implemented for each host environment in which the engine
 * will be running.
 */
public abstract class FormatServiceImpl extends FormatService {

    protected final static String DIVIDER = "|";
    protected final static String DOT = ".";
    protected final static String EMPTY_STR = "";
    protected final static String NULL_STR = "null";
    protected final static String SPACE = " ";

    protected final static String LOGMSG_REGISTER_FORMAT_OBJECT = "Register %s format [%s] with id %s and locale %s.";
    /**
     * Used when attempting to register the same
     * {@code FormatPropertySet} with a new {@code FormatId}.
     */
    private final static String LOGMSG_EXISTING_SET_NEW_FORMAT_ID = "Attempting to register an existing" 
            + " FormatPropertySet with a new FormatId.";

    /**
     * Used when a static string is registered against a {@code FormatId}.
     */
    private final static String LOGMSG_REGISTER_DEFAULT_FORMAT = "Register %s default format [%s] with id %s.";

    /**
     * The definitions for all formatting properties known by the engine. This
     * map is initialized using the initializeFormatsUsingLoader() method.
     */
    private Map<String, FormatPropertyDefinition> formatPropertyDefinitions = null;

    /**
     * The set of formatting types known to this service. This map is
     * initialized using the initializeFormatsUsingLoader() method.
     */
    private Map<String, FormatType> formatTypes = null;

    /**
     * The set of function library containers known to this service. This map is
     * initialized using the initializeFormatsUsingLoader() method.
     */
    private Map<String, Library> formatLibraries;

    /**
     * The collection of all format property sets created through this service.
     * Each format property set is identified by an FormatId that is passed to
     * clients of this service.
     */
    private Map<FormatId, FormatPropertySet> formatPropertySets = 
            new ConcurrentHashMap<FormatId, FormatPropertySet>();

    /**
     * A collection of all formatting objects passed to the IFormatParser
     * registerFormatInfo method mapped to the FormatId to which that format
     * object was translated. The IFormatParser interface specifies the return
     * from the getFormatCacheKey(
     * com.norbevia.xqe.format.string.IFormatInfo, java.util.Locale) function as
     * the key to this collection. If that function returns null, and thereby
     * instructs this service not to cache the parsed object, the resulting
     * FormatId will not be added to the cache. When this is the case, calling
     * getFormatPropertySet(FormatId) with the resulting FormatId could result
     * in a different set of formatting properties than the original call.
     *
     */
    private Map<Object, FormatId> parsedFormatObjects = 
            new ConcurrentHashMap<Object, FormatId>();

    /**
     * Saves the optimized V5 formatting string associated with a FormatId. A
     * V5 format string may be based on more than one
     * {@code FormatPropertySet}; that is, when the FormatPropertySet has been
     * resolved from multiple operands of a function. In these cases, a V5
     * format string is created using the properties of the FormatPropertySet
     * common to it's operands.
     */
    private Map<FormatId, String> propertySetFormatStrings = 
            new ConcurrentHashMap<FormatId, String>();

    /**
     * Sometimes the resolve operation can be very expensive (resolving the
     * operands is not) so each "expensive" resolve operation has it's resulting
     * FormatId stored in this cache in order to bypass the overhead of
     * reevaluating identical result format operations.
     */
    private Map<ResultFormatCacheKey, FormatId> resultFormatCache = 
            new ConcurrentHashMap<ResultFormatCacheKey, FormatId>();

    // One formatter per thread, in case we're processing multiple functions in parallel.
    private ThreadLocal<ResultFormatter> currentFormatter = 
            new ThreadLocal<ResultFormatter>();

    /**
     * Performs the necessary initialization of the external resources using the
     * {@link FormatServiceLoader}. This method must be called before any other
     * methods of this service are called.
     *
     * @param libraryDir
     *            The format file passed to the loader.
     * @param propertyDefDir
     *            The property definition file passed to the loader.
     * @return {@code true} if there were problems loading the service's
     *         resources; {@code false} otherwise.
     */
    protected boolean initializeFormatsUsingLoader(String libraryDir, String propertyDefDir) {
        boolean problemsLoadingService = false;
        FormatServiceLoader loader = new FormatServiceLoader(this, libraryDir, propertyDefDir);
        if (loader.loadExternalResources()) {
            formatPropertyDefinitions = loader.getFormatPropertyDefinitions();
            formatTypes = loader.getFormatTypes();
            formatLibraries = loader.getLibraries();
            FSLOGGER_FORMAT_SERVICE.log(LogLevel.INFO, "Loaded the external resources.");
        } else {
            FSLOGGER_FORMAT_SERVICE
                    .log(LogLevel.ERROR, "Error loading the external resources." 
                            + "  The service is not fully operational.");
            problemsLoadingService = true;
        }
        return problemsLoadingService;
    }

    protected abstract IFormatParser getFormatParser(FormatParserType providerType);

    @Override
    public abstract String formatValue(IValue value, FormatId id, Locale locale);

    /*
     * (non-Javadoc)
     *
     * @see
     * com.norbevia.xqe.format.FormatService#formatResult(java.lang.String,
     * java.util.List)
     */
    @Override
    public FormatId formatResult(String expressionKeyword, List<FormatId> operandFormatIds) {
        return formatResult(expressionKeyword, operandFormatIds, new Properties());
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.norbevia.xqe.format.FormatService#formatResult(java.lang.String,
     * java.util.List, java.util.Properties)
     */
    @Override
    public FormatId formatResult(String expressionKeyword, List<FormatId> operandFormatIds, 
                                    Properties externalParameters) {

        // The key holds the caller's operand list and Properties by reference, so mutating either
        // after this call changes the cached entry's equality and hash and can strand it in the
        // map.
        ResultFormatCacheKey resultCacheKey = 
                new ResultFormatCacheKey(expressionKeyword, operandFormatIds, externalParameters);
        // A cache hit returns the earlier FormatId without building a ResultFormatter, so the
        // thread's current formatter is left as it was from the previous call.
        FormatId previousResult = resultFormatCache.get(resultCacheKey);
        if (null != previousResult) {
            if (loggerIsOn(LogLevel.INFO)) {
                FSLOGGER_FORMAT_SERVICE
                        .log(LogLevel.INFO, resultCacheKey.toString() + " already cached." 
                                + " Returning result " + previousResult.toString() + ".");
            }
            return previousResult;
        } else if (loggerIsOn(LogLevel.INFO)) {
            FSLOGGER_FORMAT_SERVICE.log(LogLevel.INFO, resultCacheKey.toString() 
                    + " not cached. Invoking a new ResultFormatter.");
        }

        List<FormatPropertySet> operandFormatSets = new ArrayList<FormatPropertySet>(
                                                        operandFormatIds.size());
        // Operand order is kept: the formatter receives sets in the same positions as
        // operandFormatIds. A null FormatId in the list throws NullPointerException here.
        for (FormatId formatId : operandFormatIds) {

            // An invalid operand is sent to the result formatter as the
            // EMPTY_FORMAT_FID set.
            if (formatId.equals(FormatId.INVALID_FORMAT_FID)) {
                // A FormatId with no registered set yields a null entry in the list rather than an
                // error; only INVALID_FORMAT_FID is replaced by the empty set.
                operandFormatSets.add(getFormatPropertySet(FormatId.EMPTY_FORMAT_FID));
            } else {
                operandFormatSets.add(getFormatPropertySet(formatId));
            }
        }

        // The formatter must be stored in the thread-local before resolve runs, since
        // getCurrentFormatter is expected to find it on this thread during resolution. It stays
        // set after this method returns.
        currentFormatter.set(new ResultFormatter(
                this, expressionKeyword, operandFormatSets, externalParameters));
        currentFormatter.get().setLibraries(getLibrariesForContext());

        FormatPropertySet resultPropertySet;
        try {
            resultPropertySet = currentFormatter.get().resolve();
        } catch (ResultFormattingException e) {
            FSLOGGER_FORMATTER.log("Encountered a ResultFormattingException: ", e);
            // A failed resolve is not cached, so the same keyword and operands are resolved again
            // on the next call.
            return FormatId.EMPTY_FORMAT_FID;
        }

        // Committing may return a different but equal existing set, so the FormatId must be read
        // from the returned set, not from the one the formatter produced.
        resultPropertySet = commitSetToCollection(resultPropertySet);
        FormatId resultFormatId = resultPropertySet.getFormatId();
        // Two threads missing the cache at once both resolve and put; commitSetToCollection maps
        // equal sets to one id, so the later put normally stores the same id.
        resultFormatCache.put(resultCacheKey, resultFormatId);
        if (loggerIsOn(LogLevel.INFO)) {
            FSLOGGER_FORMAT_SERVICE.log(LogLevel.INFO, "Caching new result as " 
                    + resultCacheKey.toString() + " with result " + resultFormatId.toString() + ".");
        }
        return resultFormatId;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.norbevia.xqe.format.FormatService#getFormatPropertyDefinition(java.lang
     * .String)
     */
    @Override
    public FormatPropertyDefinition getFormatPropertyDefinition(String propertyName) {
        // Throws NullPointerException if the loader did not succeed, since the definition map is
        // only assigned on a successful load.
        return formatPropertyDefinitions.get(propertyName);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.norbevia.xqe.format.FormatService#getFormatPropertySet(com.norbevia.xqe
     * .format.FormatId)
     */
    @Override
    public FormatPropertySet getFormatPropertySet(FormatId id) {
        return formatPropertySets.get(id);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.norbevia.xqe.format.FormatService#getCurrentFormatter()
     */
    @Override
    public ResultFormatter getCurrentFormatter() throws IllegalStateException {
        if (null == currentFormatter.get()) {
            throw new IllegalStateException();
        }
        return currentFormatter.get();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.norbevia.xqe.format.FormatService#getFormatType(java.lang.String)
     */
    @Override
    public FormatType getFormatType(String formatType) {
        return formatTypes.get(formatType);
    }

    /**
     * A bean class for holding the key to the result format cache. This
     * class includes the <tt>expressionName</tt>, all of it's operand
     * {@code FormatId}, and all of the optional external parameters specified
     * for the call to the {@code formatResult} method.
     */
    private final class ResultFormatCacheKey implements Comparable<ResultFormatCacheKey> {
        private final String expressionName;
        private final List<FormatId> operandIds;
        private final Properties externalParameters;

        /**
         * -1 marks "not yet computed"; a real hash of -1 is stored as 0 so the marker never hides
         * a computed value.
         */
        private int cachedHashCode = -1;

        private ResultFormatCacheKey(String expressionName, List<FormatId> operandIds, 
                                        Properties externalParameters) {
            super();
            this.expressionName = expressionName;
            this.operandIds = operandIds;
            this.externalParameters = externalParameters;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (!(object instanceof ResultFormatCacheKey)) {
                return false;
            }
            ResultFormatCacheKey resultFormatCacheKey = (ResultFormatCacheKey) object;

            EqualsBuilder eb = new EqualsBuilder();
            eb.append(this.expressionName, resultFormatCacheKey.expressionName);
            if (!eb.isEquals()) {
                return false;
            }
            eb.append(this.operandIds, resultFormatCacheKey.operandIds);
            if (!eb.isEquals()) {
                return false;
            }
            eb.append(this.externalParameters, resultFormatCacheKey.externalParameters);
            return eb.isEquals();
        }

        @Override
        public int hashCode() {
            // The cached hash relies on the key fields not changing after first use.
            if (-1 != this.cachedHashCode) {
                return this.cachedHashCode;
            }

            HashCodeBuilder hcb = new HashCodeBuilder();
            hcb.append(expressionName);
            // Hashes operands one by one in list order, consistent with equals comparing the lists
            // element by element in order.
            for (FormatId formatId : operandIds) {
                hcb.append(formatId);
            }
            this.cachedHashCode = hcb.append(this.externalParameters).toHashCode();
            if (-1 == this.cachedHashCode) {
                this.cachedHashCode = 0;
            }
            return this.cachedHashCode;
        }

        @Override
        public int compareTo(ResultFormatCacheKey resultFormatCacheKey) {
            // Sorts null keys after every non-null key.
            if (null == resultFormatCacheKey) {
                return -1;
            } else if (this == resultFormatCacheKey) {
                return 0;
            }
            CompareToBuilder ctb = new CompareToBuilder();
            ctb.append(this.expressionName, resultFormatCacheKey.expressionName);
            if (ctb.toComparison() != 0) {
                return ctb.toComparison();
            }
            // CompareToBuilder compares the lists and Properties via their own compareTo, which
            // neither implements, so this step fails with ClassCastException unless the operand
            // lists are the same object or both null.
            ctb.append(this.operandIds, resultFormatCacheKey.operandIds);
            if (ctb.toComparison() != 0) {
                return ctb.toComparison();
            }
            ctb.append(this.externalParameters, resultFormatCacheKey.externalParameters);
            return ctb.toComparison();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ResultFormatCacheKey expression=");
            sb.append(expressionName);
            sb.append(" with operand FormatIds {");
            Iterator<FormatId> idIter = operandIds.iterator();
            while (idIter.hasNext()) {
                sb.append(idIter.next().toString());
                if (idIter.hasNext()) {
                    sb.append(DIVIDER);
                }
            }
            sb.append("}");
            // externalParameters is left out, so two keys that differ only by parameters print the
            // same.
            return sb.toString();
        }
    }

    /**
     * Returns an existing {@code FormatPropertySet} that is "equal" to the one passed in
     * as an argument. If the set does not exist, this method creates a new
     * FormatId, assigns it to the formatting properties and registers the set
     * in the collection of known formatting properties. This method is
     * called by formatting providers, including
     * <code>FormatService.formatResult</code> methods.
     */
    protected FormatPropertySet commitSetToCollection(FormatPropertySet formatterResultSet) {
        return commitSetToCollection(formatterResultSet, null);
    }

    /**
     * Returns an existing {@code FormatPropertySet} that is "equal" to the one passed in
     * as an argument. If the set does not exist, this method creates a new
     * FormatId, assigns it to the formatting properties and registers the set
     * in the collection of known formatting properties.
     * <p>
     * A {@code FormatPropertySet} could be re-committed to this collection if it was
     * previously resolved against one of the static formatting properties
     * sources. As a result, it is possible that the {@code FormatId} of the set would
     * conflict with an existing {@code FormatId}, in which case the conflicting {@code FormatId}
     * is discarded and a new {@code FormatId} assigned to the set.
     * </p>
     *
     * @param formatterResultSet
     *            The set of properties that is eligible for inclusion in the
     *            FormatId to FormatPropertySets collection.
     * @param possibleConflictFormatId
     *            A {@code FormatId} that is assigned to the {@code FormatPropertySet} only
     *            when that {@code FormatId} is not already assigned to an existing
     *            {@code FormatPropertySet}.
     * @return The committed (existing or created) {@code FormatPropertySet} or
     *         null if the given set is null.
     */
    private FormatPropertySet commitSetToCollection(FormatPropertySet formatterResultSet, 
                                                    FormatId possibleConflictFormatId) {

        XQELogger fmtLogger = FSLOGGER_STRING_PARSING;

        // Null input is passed through so callers can commit an unparsed result without checking
        // first.
        if (null == formatterResultSet) {
            return null;
        } else if (!formatterResultSet.getFormatId().isInvalid()) {
            FormatPropertySet existingSet = 
                    formatPropertySets.get(formatterResultSet.getFormatId());
            if (null == existingSet) {
                fmtLogger.log(LogLevel.WARN, "Format id " 
                        + formatterResultSet.getFormatId().toString() + " is not assigned to a set.");
            } else if (formatterResultSet.equals(existingSet)) {
                return existingSet;
            }
            formatterResultSet.setFormatId(FormatId.INVALID_FORMAT_FID);
        }

        // Linear scan over every registered set, so commit cost grows with the number of distinct
        // sets. The scan and the later put are not atomic, so concurrent commits of equal sets can
        // register two ids.
        for (FormatPropertySet existingSet : formatPropertySets.values()) {
            if (existingSet.equals(formatterResultSet)) {
                // A static id may only be bound to a set not already registered under another id;
                // otherwise the call throws.
                if (null != possibleConflictFormatId 
                        && !possibleConflictFormatId.equals(existingSet.getFormatId())) {
                    FSLOGGER_FORMAT_SERVICE
                            .log(LogLevel.ERROR, LOGMSG_EXISTING_SET_NEW_FORMAT_ID);
                    throw new XQERuntimeException(
                            XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                            LOGMSG_EXISTING_SET_NEW_FORMAT_ID);
                }
                return existingSet;
            }
        }
        // A static id may replace an id already in the map, because put overwrites the entry for
        // an equal key.
        if (null != possibleConflictFormatId) {
            formatterResultSet.setFormatId(possibleConflictFormatId);
        } else {
            formatterResultSet.setFormatId(FormatId.newInstance());
        }

        formatPropertySets.put(formatterResultSet.getFormatId(), formatterResultSet);
        if (FSLOGGER_FORMAT_SERVICE.isOn(LogLevel.INFO)) {
            FSLOGGER_FORMAT_SERVICE.log(LogLevel.INFO, formatterResultSet.toString());
        }
        return formatterResultSet;
    }

    /**
     * Registers a formatting string affiliated with a
     * particular IFormatParser (Excel...) and Locale. This method would be
     * the implementation of the registerFormatInfo method.
     *
     * @param info
     *            The formatting definition.
     * @param providerType
     *            The format parser capable of parsing the formatting
     *            definition.
     * @param locale
     *            An optional Locale to be passed to the format parser. If a
     *            null locale is passed in, this method defaults the locale to
     *            Locale.US.
     *
     * @return The FormatId representing the set of formatting properties for the
     *         formatting string. Norbevia proprietary format information can be
     *         accessed using the returned FormatId only.
     */
    protected FormatId registerFormatInfoImpl(IFormatInfo info, FormatParserType providerType, 
                                                    Locale locale) {

        XQELogger spLogger = FSLOGGER_STRING_PARSING;
        if (null == info || null == providerType) {
            spLogger.log(LogLevel.ERROR, "Invalid parameters for registerFormatInfo: " 
                    + providerFormatParamsToString(info, providerType));
            return FormatId.EMPTY_FORMAT_FID;
        }
        // Defaulting before the cache lookup makes a null locale and Locale.US share one cache
        // entry.
        if (null == locale) {
            locale = Locale.US;
        }
        try {
            IFormatParser parser = getFormatParser(providerType);
            if (null == parser) {
                return FormatId.EMPTY_FORMAT_FID;
            }

            FormatId returnId = null;
            
            Object parsedFormatObjectsKey = 
                    parser.getFormatCacheKey(info, locale);
            // A null cache key means "do not cache": the format is parsed on every call and may
            // get a different id each time.
            if (null != parsedFormatObjectsKey) {
                returnId = parsedFormatObjects.get(parsedFormatObjectsKey);
                if (null != returnId) {
                    return returnId;
                }
            }
            FormatPropertySet propertySet = parser.parseFormat(info, locale);
            if (null == propertySet) {
                spLogger.log(LogLevel.WARN, "Could not parse the format object: " 
                        + providerFormatParamsToString(info, providerType));
                if (null != parsedFormatObjectsKey) {
                    // Failures are cached too, as EMPTY_FORMAT_FID, so an unparseable format is
                    // not parsed again.
                    parsedFormatObjects
                            .put(parsedFormatObjectsKey, FormatId.EMPTY_FORMAT_FID);
                }
                return FormatId.EMPTY_FORMAT_FID;
            }

            propertySet = commitSetToCollection(propertySet);
            returnId = propertySet.getFormatId();
            if (null != parsedFormatObjectsKey) {
                parsedFormatObjects.put(parsedFormatObjectsKey, returnId);
            }
            return returnId;
        } catch (Exception ex) {
            spLogger.log(LogLevel.ERROR, "Encountered exception while parsing " 
                    + providerType + " format object:\n" 
                    + providerFormatParamsToString(info, providerType) + "\nException: ", ex);
            return FormatId.EMPTY_FORMAT_FID;
        }
    }

    /**
     * Register a static V5 format string using the V5 format parser with a
     * specific FormatId.
     *
     * @param v5FormatString
     *            The V5 format string to parse to a FormatPropertySet.
     * @param id
     *            The FormatId to associate with the resulting
     *            FormatPropertySet.
     */
    protected void registerStaticFormatString(String v5FormatString, FormatId id) {

        IFormatParser parser = getFormatParser(FormatParserType.V5);
        V5FormatInfo info = new V5FormatInfo(v5FormatString);
        FormatPropertySet set = null;
        try {
            // Static strings are always parsed with Locale.US, whatever the run locale is.
            set = parser.parseFormat(info, Locale.US);
        } catch (Exception ex) {
            throw XQERuntimeException.wrap(
                    XQEMessageKeys.GEN_UnexpectedException, ex);
        }

        if (FSLOGGER_FORMAT_SERVICE.isOn(LogLevel.INFO)) {
            Formatter format = new Formatter();
            FSLOGGER_FORMAT_SERVICE.log(
                    LogLevel.INFO,
                    format.format(LOGMSG_REGISTER_DEFAULT_FORMAT, 
                                    FormatParserType.V5.toString(), v5FormatString, id)
                            .toString());
        }

        // If parsing returned null, commit returns null and nothing is registered under id.
        commitSetToCollection(set, id);
    }

    /**
     * Create a human readable string from the parameters of a
     * registerFormatInfo call. This is used only for logging and tracing
     * purposes.
     *
     * @param info
     *            The format string according to the specification identified by
     *            providerType.
     * @param providerType
     *            The format parser capable of parsing the format object.
     * @return A string representing the parameters of a registerFormatInfo
     *         call.
     */
    private String providerFormatParamsToString(IFormatInfo info, FormatParserType providerType) {
        StringBuilder providerFormatStr = new StringBuilder();
        if (null == info) {
            providerFormatStr.append(NULL_STR);
        } else {
            providerFormatStr.append(info.toString());
        }
        providerFormatStr.append(SPACE);
        providerFormatStr.append(providerType);
        providerFormatStr.append(DOT);
        return providerFormatStr.toString();
    }

    public Collection<Library> getLibrariesForContext() {
        return Collections.unmodifiableCollection(formatLibraries.values());
    }

    /**
     * Replaces only the calling thread's formatter; other threads are unaffected.
     */
    public void setTestResultFormatter(ResultFormatter formatter) {
        this.currentFormatter.set(formatter);
    }

    @Override
    public FormatPropertyValue createFormatPropertyValue(String propName, String propValue) {
        FormatPropertyDefinition fpDef = getFormatPropertyDefinition(propName);
        if (null == fpDef) {
            return null;
        }
        return fpDef.createPropertyValue(propValue);
    }

    @Override
    public String formatValue(IValue data, FormatId formatId) {
        IExecutionEnvironment env = ExecutionEnvironmentContext.getExecutionEnvironment();
        // Needs an execution environment bound to the current thread, otherwise env is null and
        // this throws.
        return formatValue(data, formatId, env.getRequestEnvironment().getRunLocale());
    }

    /**
     * @param id The formatId that contains the property from which to extract the currency code
     * @return The currency code from the specified format property, or null if there is none.
     */
    @Override
    public String getCurrencyCode(FormatId id) {
        FormatPropertyValue propVal = getFormatPropertyValue(id, "currencyCode");
        if (null != propVal) {
            return propVal.getStringValue();
        }
        return null;
    }

    @Override
    public FormatPropertyValue getFormatPropertyValue(FormatId id, String propName) {
        // Throws NullPointerException for a null id, unlike getFormatStringId.
        if (id.isInvalid()) {
            return null;
        }
        FormatPropertySet formatPropSet = getFormatPropertySet(id);

        if (null == formatPropSet) {
            FSLOGGER_FORMAT_SERVICE
                    .log(LogLevel.ERROR, "Unrecognized FormatId " + id.toString() + ".");
            return null;
        }
        FormatPropertyValue propVal = formatPropSet.getPropertyValue(propName);

        return propVal;
    }

    @Override
    public String getFormatStringId(FormatId id) {
        if (null == id) {
            return null;
        }
        return id.getFormatStringId();
    }

    @Override
    public String getFormatTypeName(FormatId id) {
        FormatPropertySet set = getFormatPropertySet(id);
        if (null == set) {
            return EMPTY_STR;
        }
        String formatType = getFormatPropertySet(id).getFormatTypeName();
        if (null == formatType) {
            return EMPTY_STR;
        }
        return formatType;
    }

    @Override
    public String getUnitOfMeasure(FormatId id) {
        FormatPropertyValue propVal = getFormatPropertyValue(id, "unitOfMeasure");
        if (null != propVal) {
            return propVal.getStringValue();
        }

        return null;
    }

    @Override
    public String retrieveFormatString(FormatId id) {
        return retrieveFormatString(id, false);
    }

    @Override
    public String retrieveFormatString(FormatId id, boolean includeHidden) {
        // Only INVALID_FORMAT_FID is rejected here; a null set for any other id is logged below.
        if (null == id || id.equals(FormatId.INVALID_FORMAT_FID)) {
            return null;
        }
        // Only the string without hidden properties is cached, so includeHidden always rebuilds
        // the string and never overwrites the cached one.
        if (!includeHidden && propertySetFormatStrings.containsKey(id)) {
            return propertySetFormatStrings.get(id);
        }

        FormatPropertySet set = getFormatPropertySet(id);
        if (null == set) {
            FSLOGGER_FORMAT_SERVICE.log(LogLevel.ERROR, 
                    "Cannot generate V5 format string for unknown FormatId " + id.toString());
            return null;
        }
        String v5FormatString = EMPTY_STR;
        String formatType = set.getFormatTypeName();
        // A set with no format type name yields an empty string, which is cached like any other
        // result.
        if (null != formatType && 0 < formatType.length()) {
            StringBuilder sb = new StringBuilder();
            // The markup is written already entity-escaped (&lt; etc.). Property values are
            // appended unescaped, so a value containing a quote or angle bracket is copied as is.
            sb.append("&lt;formatGroup&gt;&lt;");
            sb.append(formatType);
            for (FormatPropertyValue property : set.getPropertyValues()) {
                FormatPropertyDefinition def = getFormatPropertyDefinition(property.getPropertyName());
                // A property with no definition is treated as visible and always written.
                if (null != def && !includeHidden && def.isHidden()) {
                    continue;
                }
                sb.append(SPACE);
                sb.append(property.getPropertyName());
                sb.append("=&quot;");
                sb.append(property.getStringValue());
                sb.append("&quot;");
            }
            sb.append("/&gt;&lt;/formatGroup&gt;");
            v5FormatString = sb.toString();
        }
        if (!includeHidden) {
            propertySetFormatStrings.put(id, v5FormatString);
        }
        return v5FormatString;
    }

}
