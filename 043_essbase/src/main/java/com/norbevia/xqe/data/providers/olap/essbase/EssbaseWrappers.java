/*
 * Wraps single Essbase Java API calls on servers, applications, cubes, dimensions, outline
 * members, query-result members, axes, data sets, member selections and iterators, so that callers
 * never deal with the checked EssException. Every wrapper follows one of two patterns: a single
 * attempt that logs the failure at error level and throws EssbaseRuntimeException carrying the API
 * method label, or a loop that hands each failure to the shared EssbaseExceptionHandler and
 * repeats the call whenever that handler returns normally. In the loop form updateExceptionHandler
 * runs after every attempt, whether it succeeded or failed. Info traces, built by the logInfo
 * overloads, are only produced when the logger is on. The member selection opened by
 * openMemberSelection is what the executeQuery overloads, getMembers, isDuplicateMembersAllowed,
 * getGenerations and closeMbrSel operate on, and the iterators returned here are read through
 * getCount and getAt.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.base.IEssValueAny;
import com.essbase.api.dataquery.IEssMdAxis;
import com.essbase.api.dataquery.IEssMdDataSet;
import com.essbase.api.dataquery.IEssMdMember;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.metadata.EssGenOrLevel;
import com.essbase.api.metadata.IEssDimension;
import com.essbase.api.metadata.IEssMember;
import com.essbase.api.metadata.IEssMemberSelection;

/**
 * Holds only the logger and the exception handler as instance state, so one instance can wrap
 * calls on any number of Essbase objects. Every public wrapper method is final.
 */
public class EssbaseWrappers {
    final static String STR_EXECUTE_QUERY = "executeQuery";
    final static String STR_FLD_SELECTION = "field selection=";
    final static String STR_MBR_SELECTION = "member selection=";
    /**
     * Closes a quoted value and separates it from the next key; the executeQuery trace builders
     * use it between parameters.
     */
    final static String STR_SEMICOLON = "\"; ";
    final static String STR_SERVER = "server";
    final static String STR_CATALOG = "catalog";
    final static String STR_CUBE = "cube";
    final static String STR_DIMENSION = "dimension";
    final static String STR_MEMBER = "member";
    final static String STR_PROPERTYVALUE = "propertyValue";
    /**
     * Derived from STR_MEMBER, giving the prefix member= used in the executeQuery traces;
     * STR_DIM_NAME below likewise gives dimension=.
     */
    final static String STR_MBR_NAME = STR_MEMBER + "=";
    final static String STR_DIM_NAME = STR_DIMENSION + "=";
    final static String STR_ASSIGN = "=\"";
    final static String STR_QUOTE = "\"";
    /**
     * Prefix shared by every info trace and every error message; it ends with an opening quote,
     * and the method label that follows is closed by STR_QUOTE or a literal quote.
     */
    final static String STR_API_CALL = "Essbase API call: " + STR_QUOTE;

    /**
     * Single logger for all traces in this class; the isOn() checks in the wrappers ask this
     * logger before any trace string is built.
     */
    private final XQELogger logger = XQELog.getLogger(
        ServiceEnumeration.XQEODP, "Essbase", "3rdParty", LogLevel.INFO);

    /**
     * Used by every retrying wrapper, and not only on failure: their finally blocks call
     * updateExceptionHandler after successful attempts too, so a null handler would fail even when
     * the API call works.
     */
    private EssbaseExceptionHandler mEssbaseExceptionHandler = null;

    public EssbaseWrappers(EssbaseExceptionHandler essbaseExceptionHandler) {
        mEssbaseExceptionHandler = essbaseExceptionHandler;
    }

    /**
     * Produces a trace with no parameters, for example Essbase API call:
     * "IEssValueAny.getString()"; used where the wrapped object has no name worth logging.
     */
    private void logInfo(String method) {
        StringBuilder buf = new StringBuilder();
        buf.append(STR_API_CALL).append(method).append(STR_QUOTE);
        logger.log(buf.toString());
    }

    /**
     * Adds one quoted key/value pair after the method, for example getCatalogs on a server named
     * S1 gives Essbase API call: "IEssOlapServer.getApplications()"; server="S1".
     */
    private void logInfo(String method, String key, String value) {
        StringBuilder buf = new StringBuilder();
        buf.append(STR_API_CALL).append(method).append("\"; ")
            .append(key).append("=\"").append(value).append("\"");
        logger.log(buf.toString());
    }

    /**
     * Adds two quoted pairs separated by a semicolon; getCube uses it to trace both the catalog
     * and the cube name in one line.
     */
    private void logInfo(String method, String key1, String value1, String key2, String value2) {
        StringBuilder buf = new StringBuilder();
        buf.append(STR_API_CALL).append(method).append("\"; ")
            .append(key1).append("=\"").append(value1).append("\"; ")
            .append(key2).append("=\"").append(value2).append("\"");
        logger.log(buf.toString());
    }

    /**
     * Called only by the single-attempt wrappers; the retrying wrappers leave failure reporting to
     * the exception handler. The message is built only when error logging is enabled, and the
     * EssException itself is passed to the logger alongside it.
     */
    private void logError(String method, EssException e) {
        if (logger.isOn(LogLevel.ERROR)) {
            StringBuilder buf = new StringBuilder();
            buf.append("Error in ")
                .append(STR_API_CALL).append(method).append("\": ");
            logger.log(LogLevel.ERROR, buf.toString(), e);
        }
    }

    /**
     * Single attempt, but unlike the other single-attempt wrappers it also traces the server name;
     * a failure of getName inside the trace is caught and rethrown the same way as a failure of
     * the version call.
     */
    public final String getOlapServerVersion(IEssOlapServer serverConnection) {
        String method = "IEssOlapServer.getOlapServerVersion()";

        try {
            if (logger.isOn()) {
                logInfo(method, STR_SERVER, serverConnection.getName());
            }
            return serverConnection.getOlapServerVersion();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Returns the server's applications, which the rest of this class calls catalogs. The loop
     * leaves only through the return or through an exception escaping the catch block, so every
     * pass logs and calls the API again from the start.
     */
    public final IEssIterator getCatalogs(IEssOlapServer serverConnection) {
        String method = "IEssOlapServer.getApplications()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method, STR_SERVER, serverConnection.getName());
                }
                return serverConnection.getApplications();
            }
            catch (EssException e) {
                // The final argument is always null in this class. If the handler returns instead
                // of throwing, control falls out of the catch and the while loop makes another
                // attempt.
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                // Runs on every way out of the try, including the successful return, so the
                // handler is updated after each attempt whatever its outcome.
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Server-level lookup; the application and cube levels have their own wrappers below, and none
     * of the three falls back to another. Only the server name is traced, not svName.
     */
    public final String getServerSubstitutionVariableValue(IEssOlapServer serverConnection, String svName) {
        String method = "IEssOlapServer.getSubstitutionVariableValue()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method, STR_SERVER, serverConnection.getName());
                }
                return serverConnection.getSubstitutionVariableValue(svName);
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Single attempt with no info trace; getCatalogName reuses it to turn a cube's application
     * into a name.
     */
    public final String getApplicationName(IEssOlapApplication app) {
        String method = "IEssOlapApplication.getName()";

        try {
            return app.getName();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    public final String getApplicationDescription(IEssOlapApplication app) {
        String method = "IEssOlapApplication.getDescription()";

        try {
            String description = app.getDescription();
            // Empty descriptions, as judged by EssbaseUtil.isEmpty, are turned into null, so
            // callers test for a single absent value; the cube and member description wrappers
            // apply the same rule.
            if (!EssbaseUtil.isEmpty(description)) {
                return description;
            }
            return null;
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Retried like getCatalogs; the application name is traced under the key catalog, matching how
     * this class names applications.
     */
    public final IEssIterator getCubes(IEssOlapApplication app) {
        String method = "IEssOlapApplication.getCubes()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method, STR_CATALOG, app.getName());
                }
                return app.getCubes();
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Both the application and the requested cube name go into the trace, so a failing lookup of a
     * misspelt cube shows which name was asked for.
     */
    public final IEssCube getCube(IEssOlapApplication app, String cubeName) {
        String method = "IEssOlapApplication.getCube()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method, STR_CATALOG, app.getName(), STR_CUBE, cubeName);
                }
                return app.getCube(cubeName);
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Application-level counterpart of the server and cube substitution variable lookups; svName
     * is not part of the trace.
     */
    public final String getApplicationSubstitutionVariableValue(IEssOlapApplication app, String svName) {
        String method = "IEssOlapApplication.getSubstitutionVariableValue()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method, STR_CATALOG, app.getName());
                }
                return app.getSubstitutionVariableValue(svName);
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Single attempt without tracing, like the other plain name getters in this class.
     */
    public final String getCubeName(IEssCube cube) {
        String method = "IEssCube.getName()";

        try {
            return cube.getName();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Same empty-to-null rule as getApplicationDescription, applied to the cube.
     */
    public final String getCubeDescription(IEssCube cube) {
        String method = "IEssCube.getDescription()";

        try {
            String description = cube.getDescription();
            if (!EssbaseUtil.isEmpty(description)) {
                return description;
            }
            return null;
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Single attempt; a failure is logged at error level and rethrown as EssbaseRuntimeException
     * with this method label.
     */
    public final IEssOlapApplication getApplication(IEssCube cube) {
        String method = "IEssCube.getApplication()";

        try {
            return cube.getApplication();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Combines getApplication and getApplicationName; a failure in either surfaces as
     * EssbaseRuntimeException with that wrapper's own method label.
     */
    public final String getCatalogName(IEssCube cube) {
        IEssOlapApplication appl = getApplication(cube);

        // A null application yields a null catalog name instead of calling getApplicationName on
        // null.
        return (appl != null) ? getApplicationName(appl) : null;
    }

    /**
     * Returns every substitution variable visible at the cube as a two-dimensional array, retried
     * on failure; getCubeSubstitutionVariableValue below fetches a single value by name instead.
     */
    public final String[][] getSubstitutionVariables(IEssCube cube) {
        String method = "IEssCube.getSubstitutionVariables()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method, STR_CUBE, cube.getName());
                }
                return cube.getSubstitutionVariables();
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Cube-level single value lookup; only the cube name is traced.
     */
    public final String getCubeSubstitutionVariableValue(IEssCube cube, String svName) {
        String method = "IEssCube.getSubstitutionVariableValue()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method, STR_CUBE, cube.getName());
                }
                return cube.getSubstitutionVariableValue(svName);
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Opens a member selection on the cube, retrying on failure; this is the object the
     * executeQuery overloads fill and closeMbrSel closes.
     */
    public final IEssMemberSelection openMemberSelection(IEssCube cube) {
        String method = "IEssCube.openMemberSelection()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method, STR_CUBE, cube.getName());
                }
                // The selection is always opened under the same fixed label, whichever caller asks
                // for it.
                return cube.openMemberSelection("Member selection");
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    // This method is used to get the alias table names
    public final String[] getAliasTableNames(IEssCube cube) {
        String method = "IEssCube.getAliasTableNames()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method, STR_CUBE, cube.getName());
                }
                // Retried like the other cube lookups; only the cube name appears in the trace.
                return cube.getAliasTableNames();
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    // This method is used to get the attributes associated with a member
    public final String[][] getAssociatedAttributes(IEssCube cube, String memberName) {
        String method = "IEssCube.getAssociatedAttributes()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method, STR_CUBE, cube.getName(), STR_MEMBER, memberName);
                }
                // Both the cube and the member name are traced before the call, so a failing
                // attribute lookup names the member involved.
                return cube.getAssociatedAttributes(memberName, "");
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Overloaded with getDimensionName(IEssMember) further down, which returns the dimension a
     * member belongs to rather than a dimension's own name.
     */
    public final String getDimensionName(IEssDimension dimension) {
        String method = "IEssDimension.getName()";

        try {
            return dimension.getName();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * The cardinality comes from getActualSize, and that is the name reported in the error
     * message, not getCardinality.
     */
    public final int getCardinality(IEssDimension dimension) {
        String method = "IEssDimension.getActualSize()";

        try {
            return dimension.getActualSize();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Returns the tag object; intValue below turns it into an int, each step being a separate
     * single attempt.
     */
    public final IEssDimension.EEssDimensionTag getTag(IEssDimension dimension) {
        String method = "IEssDimension.getTag()";

        try {
            return dimension.getTag();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Wrapped only because intValue on the tag declares EssException; a failure is logged and
     * rethrown like any other single-attempt call.
     */
    public final int intValue(IEssDimension.EEssDimensionTag tag) {
        String method = "IEssDimension.EEssDimensionTag.intValue()";

        try {
            return tag.intValue();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * The ordinal is whatever getDimensionNumber reports; no adjustment is applied here.
     */
    public final int getDimensionOrdinal(IEssDimension dimension) {
        String method = "IEssDimension.getDimensionNumber()";

        try {
            return dimension.getDimensionNumber();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * getLevelName and getActualName below read two different names of the same generation or
     * level object; neither is traced and both fail with EssbaseRuntimeException.
     */
    public final String getLevelName(EssGenOrLevel level) {
        String method = "EssGenOrLevel.getName()";

        try {
            return level.getName();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    public final String getActualName(EssGenOrLevel level) {
        String method = "EssGenOrLevel.getActualName()";

        try {
            return level.getActualName();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Outline member name, single attempt with no trace; the retrying member wrappers call
     * member.getName() directly for their traces instead of this method.
     */
    public final String getMemberName(IEssMember member) {
        String method = "IEssMember.getName()";

        try {

            return member.getName();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    public final String getMemberDescription(IEssMember member) {
        String method = "IEssMember.getDescription()";

        try {
            String description = member.getDescription();
            if (!EssbaseUtil.isEmpty(description)) {
                return description;
            }
            return null;
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Retried on failure; the member's own name is traced before asking for its parent's name.
     */
    public final String getParentMemberName(IEssMember member) {
        String method = "IEssMember.getParentMemberName()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method, STR_MEMBER, member.getName());
                }
                return member.getParentMemberName();
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    public final int getChildCount(IEssMember member) {
        // A null member returns -1 without touching the API, which keeps it apart from a real
        // member with 0 children.
        if (member == null) {
            return -1;
        }

        String method = "IEssMember.getChildCount()";

        try {
            return member.getChildCount();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Generation and level numbers are returned as the API reports them; getLevelNumber below
     * follows the same single-attempt pattern.
     */
    public final int getGenerationNumber(IEssMember member) {
        String method = "IEssMember.getGenerationNumber()";

        try {
            return member.getGenerationNumber();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    public final int getLevelNumber(IEssMember member) {
        String method = "IEssMember.getLevelNumber()";

        try {
            return member.getLevelNumber();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Name of the dimension the member belongs to, as a plain string, unlike
     * getDimension(IEssMdMember) which returns a member object.
     */
    public final String getDimensionName(IEssMember member) {
        String method = "IEssMember.getDimensionName()";

        try {
            return member.getDimensionName();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    public final AggregateTypeEnum getTimeBalanceOption(IEssMember member) {
        String method = "IEssMember.getTimeBalanceOption()";

        try {
            // Maps the numeric time balance option to the aggregate type used by the metadata
            // layer: 1 gives FIRST, 2 gives LAST, 3 gives AVG, and 0 or any other value, say 7,
            // gives NONE.
            switch (member.getTimeBalanceOption().intValue()) {
                case 1:
                    return AggregateTypeEnum.FIRST;
                case 2:
                    return AggregateTypeEnum.LAST;
                case 3:
                    return AggregateTypeEnum.AVG;
                case 0:
                default:
                    return AggregateTypeEnum.NONE;
            }
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Reports only whether a formula exists; the formula text itself is never returned to the
     * caller.
     */
    public final boolean isFormula(IEssMember member) {
        String method = "IEssMember.getFormula()";

        try {
            String formula = member.getFormula();
            // A null formula and an empty one both count as no formula, so a member whose formula
            // is "" reports false.
            if (formula != null && formula.length() > 0) {
                return true;
            }
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }

        return false;
    }

    public final String getAlias(IEssMember member, String aliasTableName) {
        String method = "IEssMember.getAlias()";

        try {
            // The alias is read from the alias table the caller names; an empty result is
            // normalised to null like the descriptions.
            String alias = member.getAlias(aliasTableName);
            if (!EssbaseUtil.isEmpty(alias)) {
                return alias;
            }
            return null;
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Retried on failure; the returned array is passed through unchanged.
     */
    public final String[] getUDAs(IEssMember member) {
        String method = "IEssMember.getUDAs()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method, STR_MEMBER, member.getName());
                }
                return member.getUDAs();
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Unlike getTimeBalanceOption, the consolidation type is returned as the raw int with no
     * mapping, and the call is retried instead of failing at once.
     */
    public final int getConsolidationType(IEssMember member) {
        String method = "IEssMember.getConsolidationType()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method, STR_MEMBER, member.getName());
                }
                return member.getConsolidationType().intValue();
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Single attempt; any share option other than 3 yields false.
     */
    public final boolean isSharedMember(IEssMember member) {
        String method = "IEssMember.getShareOption()";

        try {
            // share option value 3 marks a shared member
            return (member.getShareOption().intValue() == 3);
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /*
     * IEssMdMember
     */

    public final String getMdMemberName(IEssMdMember member) {
        String method = "IEssMdMember.getName()";

        // IEssMdMember comes from the dataquery package, so this and the following wrappers serve
        // members returned with query results, while the IEssMember wrappers above serve outline
        // metadata.
        try {
            return member.getName();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Returns the dimension as another IEssMdMember, retried on failure; isDimension below tells
     * whether a given result member is itself a dimension.
     */
    public final IEssMdMember getDimension(IEssMdMember member) {
        String method = "IEssMdMember.getDimension()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method, STR_MEMBER, member.getName());
                }
                return member.getDimension();
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Retried; the names returned here can be used with the string overload of
     * getPropertyValueAny.
     */
    public final String[] getPropertyNames(IEssMdMember member) {
        String method = "IEssMdMember.getPropertyNames()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method, STR_MEMBER, member.getName());
                }
                return member.getPropertyNames();
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Lookup by numeric property id, retried through the exception handler like the other
     * IEssMdMember lookups.
     */
    public final IEssValueAny getPropertyValueAny(IEssMdMember member, int propertyId) {
        String method = "IEssMdMember.getPropertyValueAny(Id)";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method, STR_MEMBER, member.getName());
                }
                return member.getPropertyValueAny(propertyId);
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Unlike the id overload, this lookup is tried once, the exception handler is neither
     * consulted nor updated, and nothing is logged on failure; the method label is used only for
     * the info trace.
     */
    public final IEssValueAny getPropertyValueAny(IEssMdMember member, String propertyName) {
        String method = "IEssMdMember.getPropertyValueAny(propName)";

        try {
            if (logger.isOn()) {
                logInfo(method, STR_MEMBER, member.getName());
            }
            return member.getPropertyValueAny(propertyName);
        }
        catch (EssException e) {
            // Errors are not rethrown here; the caller gets null instead.
            return null;
        }
    }

    /**
     * Returns the data type for a property id; intValue(IEssValueAny.EEssDataType) below converts
     * it to an int.
     */
    public final IEssValueAny.EEssDataType getPropertyDataType(IEssMdMember member, int propertyId) {
        String method = "IEssMdMember.getPropertyDataType()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method, STR_MEMBER, member.getName());
                }
                return member.getPropertyDataType(propertyId);
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Single attempt; failures are logged at error level and rethrown rather than retried.
     */
    public final boolean isCalced(IEssMdMember member) {
        String method = "IEssMdMember.isCalced()";

        try {
            return member.isCalced();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Single attempt returning whether the result member is a dimension itself.
     */
    public final boolean isDimension(IEssMdMember member) {
        String method = "IEssMdMember.isDimension()";

        try {
            return member.isDimension();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /*
     * IEssValueAny
     */

    public final String getString(IEssValueAny propertyValue) {
        String method = "IEssValueAny.getString()";

        // Retried; the trace carries only the method label because the value object has no name to
        // log.
        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method);
                }
                return propertyValue.getString();
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Same retry pattern as getString, returning the value as a string array.
     */
    public final String[] getStringArr(IEssValueAny propertyValue) {
        String method = "IEssValueAny.getStringArr()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method);
                }
                return propertyValue.getStringArr();
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Single attempt that still writes an info trace; getDataType and its conversion to int happen
     * inside the same try, so a failure in either is caught.
     */
    public final int getDataTypeIntValue(IEssValueAny propertyValue) {
        String method = "IEssValueAny.getDataType()";

        try {
            if (logger.isOn()) {
                logInfo(method);
            }
            return propertyValue.getDataType().intValue();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Retried like getString; the long is returned as the API gives it.
     */
    public final long getLong(IEssValueAny propertyValue) {
        String method = "IEssValueAny.getLong()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method);
                }
                return propertyValue.getLong();
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Converts a data type obtained from getPropertyDataType to its int; a failure is logged and
     * rethrown, not retried.
     */
    public final int intValue(IEssValueAny.EEssDataType type) {
        String method = "IEssValueAny.intValue()";

        try {
            return type.intValue();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /*
     * IEssMdAxis
     */

    public final IEssMdMember[] getAllDimensions(IEssMdAxis essAxis) {
        // Returns every dimension laid out on the axis; retried through the exception handler on
        // failure.
        String method = "IEssMdAxis.getAllDimensions()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method);
                }
                return essAxis.getAllDimensions();
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * tupleIndex is passed through unchecked and is not part of the trace; getTupleCount below
     * gives the number of tuples on the axis.
     */
    public final IEssMdMember[] getAllTupleMembers(IEssMdAxis essAxis, int tupleIndex) {
        String method = "IEssMdAxis.getAllTupleMembers()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method);
                }
                return essAxis.getAllTupleMembers(tupleIndex);
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Retried; the count comes straight from the axis.
     */
    public final int getTupleCount(IEssMdAxis essAxis) {
        String method = "IEssMdAxis.getTupleCount()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method);
                }
                return essAxis.getTupleCount();
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Retried; tells whether this axis is the slicer axis rather than a row or column axis.
     */
    public final boolean isSlicerAxis(IEssMdAxis essAxis) {
        String method = "IEssMdAxis.isSlicerAxis()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method);
                }
                return essAxis.isSlicerAxis();
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /*
     * IEssMdDataSet
     */

    public final int getCellCount(IEssMdDataSet dataset) {
        // Retried; returns the number of cells in the data set, which callers can use to bound the
        // cellOrdinal passed to the cell wrappers below.
        String method = "IEssMdDataSet.getCellCount()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method);
                }
                return dataset.getCellCount();
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Retried; returns the axes of the data set, each of which can be read with the IEssMdAxis
     * wrappers above.
     */
    public final IEssMdAxis[] getAllAxes(IEssMdDataSet dataset) {
        String method = "IEssMdDataSet.getAllAxes()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method);
                }
                return dataset.getAllAxes();
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Single attempt, unlike getCellValue, which is retried; the same cellOrdinal is used across
     * all three cell wrappers.
     */
    public final boolean isMissingCell(IEssMdDataSet dataset, int cellOrdinal) {
        String method = "IEssMdDataSet.isMissingCell()";

        try {
            return dataset.isMissingCell(cellOrdinal);
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Single attempt; a failure is logged and rethrown rather than retried.
     */
    public final boolean isNoAccessCell(IEssMdDataSet dataset, int cellOrdinal) {
        String method = "IEssMdDataSet.isNoAccessCell()";

        try {
            return dataset.isNoAccessCell(cellOrdinal);
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Retried through the exception handler; the double is returned exactly as the data set
     * reports it.
     */
    public final double getCellValue(IEssMdDataSet dataset, int cellOrdinal) {
        String method = "IEssMdDataSet.getCellValue()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method);
                }
                return dataset.getCellValue(cellOrdinal);
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /*
     * IEssMemberSelection
     */

    public final void executeQuery (IEssMemberSelection mbrSel, String memberName, int queryType, String dimName, String input1, String input2) {

        String method = "IEssMemberSelection.executeQuery_1()"; // Unique method name for executeQuery

        // The void overloads cannot leave the loop by returning, so they use continue after a
        // handled failure and break after a successful call; the finally block runs before either
        // jump.
        while (true) {
            try {
                if (logger.isOn()) {
                    StringBuilder buf = new StringBuilder();
                    // The trace labels this call (1), while the method string handed to the
                    // exception handler is executeQuery_1(); both identify the same overload.
                    buf.append(STR_API_CALL). append("IEssMemberSelection.executeQuery()(1), parameters: {")
                        .append(STR_MBR_NAME + memberName). append(STR_SEMICOLON)
                        .append(STR_DIM_NAME + dimName). append(STR_SEMICOLON)
                        .append("input1=" + input1). append(STR_SEMICOLON)
                        .append("input2=" + input2).append('}');
                    logger.log(buf.toString());
                }

                // The third argument is the fixed value 4 in both positional overloads; only
                // memberName, queryType, dimName and the two inputs vary between calls.
                mbrSel.executeQuery(memberName, queryType, 4, dimName, input1, input2);
            } catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
                // Reached only when the handler returns normally, so the query is issued again.
                continue;
            } finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
            // Reached only after executeQuery returned without an exception, ending the loop.
            break;
        }
    }

   /**
    * Variant that adds an alias table name and a from and size window taken from essQueryParams;
    * essQueryParams must not be null, since its fields are read on every attempt and its toString
    * when tracing.
    */
   public final void executeQuery(IEssMemberSelection mbrSel,
                                      String memberName,
                                      int queryType,
                                      String dimName,
                                      String input,
                                      EssbaseMetadataProvider.QueryParameters essQueryParams) {

        String method = "IEssMemberSelection.executeQuery_2()";    // Unique method name for executeQuery


        while (true) {
            try {
                if (logger.isOn()) {
                    StringBuilder buf = new StringBuilder();
                    buf.append(STR_API_CALL). append("IEssMemberSelection.executeQuery()(2), parameters: {")
                        .append(STR_MBR_NAME + memberName). append(STR_SEMICOLON)
                        .append(STR_DIM_NAME + dimName). append(STR_SEMICOLON)
                        .append(essQueryParams.toString()).append('}');
                    logger.log(buf.toString());
                }

                // Passes essQueryParams.currentAliasTableName, from and size through unchanged,
                // together with the same fixed 4 as the first overload.
                mbrSel.executeQuery(memberName, queryType, 4, dimName, input,
                                    essQueryParams.currentAliasTableName, essQueryParams.from, essQueryParams.size);
            } catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
                // Retries the whole call, rebuilding the trace from the same parameters, after the
                // handler returns normally.
                continue;
            } finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
            break;
        }
    }

    /**
     * Variant taking a field selection and a member selection string instead of positional
     * arguments; both strings are traced as given.
     */
    public final void executeQuery(IEssMemberSelection mbrSel, String fldSelection, String mbrSelection) {

        String method = "IEssMemberSelection.executeQuery_3()";

        while (true) {
            try {
                if (logger.isOn()) {
                    StringBuilder buf = new StringBuilder();
                    buf.append(STR_API_CALL). append("IEssMemberSelection.executeQuery()(3), parameters: {")
                        .append(STR_FLD_SELECTION + fldSelection). append(STR_SEMICOLON)
                        .append(STR_MBR_SELECTION + mbrSelection).append('}');
                    logger.log(buf.toString());
                }

                // The selection strings go to the API untouched; any syntax error surfaces as
                // EssException and goes through the handler like any other failure.
                mbrSel.executeQuery(fldSelection, mbrSelection);
            } catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
                continue;
            } finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
            break;
        }
    }

    /**
     * Same as the previous overload with an added size limit, which is traced and passed through
     * unchanged.
     */
    public final void executeQuery(IEssMemberSelection mbrSel, String fldSelection, String mbrSelection, int size) {

        String method = "IEssMemberSelection.executeQuery_4()"; // Unique method name for executeQuery

        while (true) {
            try {
                if (logger.isOn()) {
                    StringBuilder buf = new StringBuilder();
                    buf.append(STR_API_CALL). append("IEssMemberSelection.executeQuery()(4), parameters: {")
                        .append(STR_FLD_SELECTION + fldSelection). append(STR_SEMICOLON)
                        .append(STR_MBR_SELECTION + mbrSelection). append(STR_SEMICOLON)
                        .append("size=").append(size).append('}');
                    logger.log(buf.toString());
                }

                mbrSel.executeQuery(fldSelection, mbrSelection, size);
            } catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
                continue;
            } finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
            // As in the other overloads, break is reached only when the query returned normally.
            break;
        }
    }


    /**
     * IEssMemberSelection
     */

    public final IEssIterator getGenerations(IEssMemberSelection mbrSel, String dimensionName) {
        // The iterator comes from getDimensionGenerations on the member selection; its elements
        // can be read with getCount and getAt and named with getLevelName or getActualName.
        String method = "IEssMemberSelection.getDimensionGenerations()";

        while (true) {
            try {
                if (logger.isOn()) {
                    logInfo(method, STR_DIMENSION, dimensionName);
                }
                return mbrSel.getDimensionGenerations(dimensionName);
            }
            catch (EssException e) {
                mEssbaseExceptionHandler.exceptionHandler(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method, null);
            }
            finally {
                mEssbaseExceptionHandler.updateExceptionHandler();
            }
        }
    }

    /**
     * Single attempt; returns the members produced by the last executeQuery on this selection as
     * an iterator for getCount and getAt.
     */
    public final IEssIterator getMembers(IEssMemberSelection mbrSel) {
        String method = "IEssMemberSelection.getMembers()";

        try {
            return mbrSel.getMembers();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Reports whether the outline allows non-unique member names, read through
     * isNonUniqueMemberNameEnabled on the selection.
     */
    public final boolean isDuplicateMembersAllowed(IEssMemberSelection mbrSel) {
        String method = "IEssMemberSelection.isNonUniqueMemberNameEnabled()";

        try {
            return mbrSel.isNonUniqueMemberNameEnabled();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /**
     * Single attempt; a failure to close is logged and rethrown as EssbaseRuntimeException, so
     * callers see it like any other API error.
     */
    public final void closeMbrSel(IEssMemberSelection mbrSel) {
        String method = "IEssMemberSelection.close()";

        try {
            mbrSel.close() ;
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    /*
     * IEssIterator
     */
    public final IEssBaseObject getAt(IEssIterator list, int pos) {
        // pos is passed through unchecked; an out-of-range position surfaces as whatever the API
        // throws, and an EssException is logged and rethrown.
        String method = "IEssIterator.getAt()";

        try {
            return list.getAt(pos);
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }

    public final int getCount(IEssIterator list) {
        // A null iterator returns -1 without calling the API, so a caller bounding a loop with i <
        // getCount(list) runs no iterations for it.
        if (list == null) {
            return -1;
        }

        String method = "IEssIterator.getCount()";

        try {
            return list.getCount();
        }
        catch (EssException e) {
            logError(method, e);
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_API_CALL_ERROR, e, method);
        }
    }
}
