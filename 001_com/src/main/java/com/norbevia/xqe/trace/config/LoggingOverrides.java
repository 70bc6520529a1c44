package com.norbevia.xqe.trace.config;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class is immutable and parses and holds the logging overrides for a request.
 */
public final class LoggingOverrides
{
    // The full format of this regex looks thus:
    //   <component-type> : <event-group> = <log-level>
    // Some examples:
    //   xqe:AGAPI=none
    //   cir:Output.AnyDataItem=trace
    private static final Pattern OVERRIDE_PAT =
            Pattern.compile("(\\w+):((?:\\w|\\.)+)=(none|critical|error|warn|info|trace)");
    /**
     * Commas split items and may carry any run of spaces or newlines around them, so "a:b=info ,
     * c:d=none" yields two items.
     */
    private static final String OVERRIDE_SPLIT = "(\\s|\\n)*\\,(\\s|\\n)*"; // a , possibly surrounded by whitespace

    /**
     * Event groups are matched segment by segment, so "Output.AnyDataItem" becomes the parts
     * ["Output", "AnyDataItem"].
     */
    private static final String EVENT_GROUP_SPLIT = "\\."; // just a .

    private static final String HDR_SESSION = "hdrSession";
    private static final String FORM_FIELD_VARS = "formFieldVars";
    private static final String COOKIE_VARS = "cookieVars";
    private static final String ITEM = "item";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    private static final String QUERIES = "queries";
    private static final String QUERY = "query";
    private static final String SELECTION = "selection";
    private static final String DATA_ITEM = "dataItem";
    private static final String EXPRESSION = "expression";
    private static final String UI_SPEC = "ui.spec";

    private static final String XQE_ENABLE_LOG_OVERRIDES_COOKIE = "xqeEnableLogOverrides";
    private static final String XQE_LOG_LEVELS_COOKIE = "xqeLogLevels";
    private static final String XQE_LOG_APPENDER_COOKIE = "xqeLogAppender";
    private static final String XQE_INHERIT_LOG_LEVELS_COOKIE = "xqeInheritLogLevels";

    private static final String XQE_LOG_LEVELS = "__XQE_LOG_LEVELS__";

    /**
     * Anything other than a space, word character, dot or hyphen is replaced with "_", so slashes
     * and colons cannot reach the filename.
     */
    private static final String ILLEGAL_FILENAME_CHARS = "[^ \\w\\.\\-]";

    private final OverrideItem[] mItems;
    private final String mCustomAppenderFilename;
    private final boolean mInheritsDefaultLevels;

    /**
     * One parsed override: a component type, its event group split on dots, and the level to
     * apply.
     */
    private static final class OverrideItem
    {
        private final String mComponentType;
        private final String[] mEventGroupParts;
        private final LogLevel mLevel;

        OverrideItem(String componentType, String[] eventGroupParts, LogLevel level)
        {
            mComponentType = componentType;
            mEventGroupParts = eventGroupParts;
            mLevel = level;
        }

        String getComponentType()
        {
            return mComponentType;
        }

        String[] getEventGroupParts()
        {
            return mEventGroupParts;
        }

        LogLevel getLevel()
        {
            return mLevel;
        }

        @Override
        public String toString()
        {
            return String.format("OverrideItem[componentType=%s, eventGroup=%s, level=%s]",
                                 mComponentType, Arrays.toString(mEventGroupParts), mLevel);
        }
    }

    private LoggingOverrides(OverrideItem[] items, String customAppenderFilename, boolean inheritsDefaultLevels)
    {
        mItems = items;
        mCustomAppenderFilename = customAppenderFilename;
        mInheritsDefaultLevels = inheritsDefaultLevels;
    }

    /**
     * Get the log level override for an exact match for the specified componentType and eventGroup, or
     * if none, get the most specific match for the specified componentType and eventGroup, or
     * return null for no matching override.
     *
     * For example, consider the specified componentType and eventGroup:
     *    xqe:`BSFSManager.fixDates`
     *
     * Consider these possible overrides, and their return values for the above request:
     *    xqe:BSFSManager which returns LogLevel level
     *    xqe:BSFSManager.fixDates which returns this LogLevel level
     *    xqe:BSFSManager.fixDates.startup which returns null (no match)
     *
     * Note that if no matching override is found and the overrides do not inherit the default
     * log levels, then NONE will be returned.
     *
     * @param componentType componentType to match
     * @param eventGroup eventGroup to match
     *
     * @return the exact or most specific matching override if one is found, {@link LogLevel#NONE} if
     *     one is not found and inheritsDefaultLevels is false, or null if one is not found and
     *     inheritsDefaultLevels is true, or null if there are no overrides at all
     */
    public LogLevel getLogLevel(String componentType, String eventGroup)
    {
        // With no parsed items the inherit flag is ignored and null is returned, so a header that
        // only names an appender leaves default levels in force.
        if (mItems == null || mItems.length == 0) {
            return null;
        }

        String[] eventGroupParts = eventGroup.split(EVENT_GROUP_SPLIT);
        LogLevel lvl = null;
        int mostMatches = 0;

        for (OverrideItem item : mItems) {
            if (item.getComponentType().equals(componentType)) {
                String[] overrideParts = item.getEventGroupParts();
                // An override can only match as a prefix; one with more parts than the requested
                // group can never match.
                if (eventGroupParts.length >= overrideParts.length) {
                    int matches = 0;
                    for (int i = 0; i < overrideParts.length; ++i) {
                        if (overrideParts[i].equals(eventGroupParts[i])) {
                            ++matches;
                        } else {
                            break;
                        }
                    }
                    // Only a full prefix match counts, and ties keep the earlier item, because the
                    // count must strictly exceed the best so far. For "BSFSManager.fixDates",
                    // "BSFSManager" scores 1 and "BSFSManager.fixDates" scores 2, so the latter
                    // wins.
                    if (matches == overrideParts.length && matches > mostMatches) {
                        mostMatches = matches;
                        lvl = item.getLevel();
                    }
                }
            }
        }

        // When the request does not inherit defaults, anything not named by an override is turned
        // off rather than left to the normal levels.
        if (lvl == null && !mInheritsDefaultLevels) {
            lvl = LogLevel.NONE;
        }

        return lvl;
    }

    /**
     * Returns whether or not custom appenders have been defined by these overrides.
     * If true, then a valid filename for a logging override appender has been specified.
     *
     * @return true if overrides have defined custom appenders, false otherwise
     */
    public boolean hasCustomAppenders()
    {
        return null != mCustomAppenderFilename;
    }

    /**
     * Get the filename for the custom appender. The name must be valid.
     * @return the filename for the custom appender.
     */
    public String getCustomAppenderFilename()
    {
        return mCustomAppenderFilename;
    }

    @Override
    public String toString()
    {
        return Arrays.toString(mItems);
    }

    /**
     * Extracts and parses the logging overrides specified in the specified norbevia BiBus header,
     * if present. This will return null if:
     *     -there is no specification for logging overrides
     *     -overrides are disabled via config
     *     -there is a specification for logging overrides which defines an empty set of overrides
     *
     * @param bibusHeader the norbevia BiBus header (or null)
     * @param sessionId id for this session - will be used as a base for logging overrides appender file name (or null)
     *
     * @return parsed logging overrides (or null)
     */
    public static LoggingOverrides extractFromBiBusHeader(Element bibusHeader, String sessionId)
    {
        if (bibusHeader == null) {
            return null; // no BiBus header
        }

        // The cookie must say "true" (in any case); a missing value or any other value disables
        // overrides.
        String isEnabledStr = extractCookieVar(bibusHeader, XQE_ENABLE_LOG_OVERRIDES_COOKIE);
        if (!Boolean.parseBoolean(isEnabledStr)) {
            return null; // XQE logging overrides are disabled
        }

        // A missing configuration does not block overrides; only an explicit false, or an absent
        // property defaulting to false, does.
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        if (config != null) {
            boolean loggingOverridesEnabledInConfig = config.getBooleanProperty("general.loggingOverrides[@enabled]",
                                                                                false);
            if (!loggingOverridesEnabledInConfig) {
                return null; // XQE logging overrides are disabled in config
            }
        }

        String overridesStr = extractCookieVar(bibusHeader, XQE_LOG_LEVELS_COOKIE);
        String customAppenderStr = extractCookieVar(bibusHeader, XQE_LOG_APPENDER_COOKIE);
        // This is checked on the raw value before sanitizing, so a ".." anywhere fails the request
        // with an exception instead of being dropped silently.
        if (customAppenderStr != null && customAppenderStr.contains("..")) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                String.format("The relative path for the custom XQE log appender (%s) cannot contain a \"..\".",
                              customAppenderStr));
        }
        String inheritDefaultLevelsStr = extractCookieVar(bibusHeader, XQE_INHERIT_LOG_LEVELS_COOKIE);
        boolean inheritLogLevels = Boolean.parseBoolean(inheritDefaultLevelsStr);

        // Overrides are produced only if at least one of the three cookies asks for something.
        if (overridesStr == null && customAppenderStr == null && !inheritLogLevels) {
            return null;
        }

        // An appender filename is always set from here on, so hasCustomAppenders is true for every
        // instance built by this method. Without an explicit name, one is derived from the
        // session, e.g. "xqelog-session-noSessionId".
        if (customAppenderStr != null) {
            customAppenderStr = String.format("xqelog-%s", sanitizeForFilename(customAppenderStr));
        } else {
            if (sessionId == null) {
                sessionId = "noSessionId";
            }
            customAppenderStr = String.format("xqelog-session-%s", sanitizeForFilename(sessionId));
        }

        LoggingOverrides overrides = build(overridesStr, customAppenderStr, inheritLogLevels);
        return overrides;
    }

    /**
     * Returns the report spec stored in the ui.spec form field as a parsed document, or null if it
     * is absent or not well-formed XML.
     */
    private static Document extractReportSpec(Element bibusHeader)
    {
        // The session element hierarchy begins like this:
        //    <BiBusHeader>
        //        <hdrSession>
        //    ....<formFieldVars>
        //            <item>....
        if (null == bibusHeader) {
            return null;
        }

        Element hdrSessionElem = bibusHeader.element(HDR_SESSION);
        if (hdrSessionElem == null) {
            return null;
        }

        Element formFieldVarsElem = hdrSessionElem.element(FORM_FIELD_VARS);
        if (formFieldVarsElem == null) {
            return null;
        }

        String reportSpec = null;

        for (Element itemElem : (List<Element>) formFieldVarsElem.elements(ITEM)) {
            // This throws if an item has no name child, because elementText then returns null.
            if (itemElem.elementText(NAME).equals(UI_SPEC)) {
                reportSpec = itemElem.elementText(VALUE);
                break;
            }
        }

        if (null == reportSpec) {
            return null;
        }

        // The spec arrives XML-escaped inside the header, so it is unescaped before parsing.
        reportSpec = StringEscapeUtils.unescapeXml(reportSpec);

        try {
            return DocumentHelper.parseText(reportSpec);
        } catch(DocumentException ex) {
            return null;
        }
    }

//        <queries>
//            <query name="Summary">
//                <iterateOver instance="1"/>
//                <selection>
//                    <dataItem name="Total Revenue" ref="[no query name].[Total Revenue]">
//                        <expression>[Sample].[OperationalDataWarehouse].[Order Method].[Order Method].[Order method].[Retailer site]</expression>
//                    </dataItem>
//                </selection>
//                <aggregationOptions>
//                    <autoAggregation/>
//                </aggregationOptions>
//                <sorting/>
//                <cellOrdination/>
//                <filters/>
//                <shadowOperations/>
//                <items style="Vertical">
//                    <data selection="1"/>
//                </items>
//            </query>
//        </queries>
    private static String extractDataItemExpression(Document reportSpecDoc, String dataItemName)
    {
        // Returns the expression text of the first data item named dataItemName in any query's
        // selection, or null if none matches.
        Element queriesElem = reportSpecDoc.getRootElement().element(QUERIES);
        if (null == queriesElem) {
            return null;
        }

        for (Element queryElem : (List<Element>) queriesElem.elements(QUERY)) {
            Element selectionElem = queryElem.element(SELECTION);
            if (null == selectionElem) {
                continue;
            }

            for (Element dataItemElem : (List<Element>) selectionElem.elements(DATA_ITEM)) {
                // This throws if a dataItem has no name attribute.
                if (dataItemElem.attributeValue(NAME).equals(dataItemName)) {
                    return dataItemElem.elementText(EXPRESSION);
                }
            }
        }

        return null;
    }

    /**
     * Returns the URL-decoded value of the first cookie item with this name. An empty value or the
     * literal "null" counts as absent and gives null.
     */
    private static String extractCookieVar(Element bibusHeader, String cookieName)
    {
        // The session element hierarchy begins like this:
        //    <BiBusHeader>
        //        <hdrSession>
        //    ....<cookieVars>
        //            <item>....
        if (null == bibusHeader) {
            return null;
        }

        Element hdrSessionElem = bibusHeader.element(HDR_SESSION);
        if (hdrSessionElem == null) {
            return null;
        }

        Element cookieVarsElem = hdrSessionElem.element(COOKIE_VARS);
        if (cookieVarsElem == null) {
            return null;
        }

        String cookieValue = null;

        for (Element itemElem : (List<Element>) cookieVarsElem.elements(ITEM)) {
            if (!itemElem.elementText(NAME).equals(cookieName)) {
                continue;
            }
            cookieValue = itemElem.elementText(VALUE);
            if (cookieValue.length() == 0 || cookieValue.equals("null")) {
                cookieValue = null;
            }
            break;
        }
        if (cookieValue != null) {
            try {
                // Values are URL-encoded in the cookie, so "xqe%3AAGAPI%3Dtrace" decodes to
                // "xqe:AGAPI=trace".
                cookieValue = URLDecoder.decode(cookieValue,"UTF-8");
            } catch (UnsupportedEncodingException ex) {
                return null;
            }

        }
        return cookieValue;
    }

    private static String sanitizeForFilename(String string)
    {
        if (string == null) {
            return null;
        }
        return string.replaceAll(ILLEGAL_FILENAME_CHARS, "_");
    }

    /*
     * Creates an instance of this class based on the provided log override config values
     *
     * @param overridesStr the logging overrides specification, or null/empty to specify no overrides
     * @param customAppenderStr the name of the filename for the logging overrides appender
     *
     * @param inheritsDefaultLevels whether log-level overrides should be considered as a subset of the default
     *     log levels. If true, components and event groups which do not match specific overrides will continue
     *     to use the default log levels, broadened/filtered by the override levels. If false, components and
     *     event groups which do not match specific overrides will not have any logging generated for them.
     *
     * @return the newly built LoggingOverrides instance
     */
    private static LoggingOverrides build(String overridesStr, String customAppenderStr, boolean inheritsDefaultLevels)
    {
        // A string of fewer than 2 characters cannot hold a valid item and is treated as no
        // overrides, but the appender and inherit flag are kept.
        if (null == overridesStr || overridesStr.length() < 2) {
            return new LoggingOverrides(null, customAppenderStr, inheritsDefaultLevels);
        }

        overridesStr = overridesStr.trim();

        // strip surrounding single quotes, if any
        if (!overridesStr.isEmpty() && overridesStr.charAt(0) == '\'') {
            overridesStr = overridesStr.substring(1);
        }
        if (!overridesStr.isEmpty() && overridesStr.charAt(overridesStr.length() - 1) == '\'') {
            overridesStr = overridesStr.substring(0, overridesStr.length() - 1);
        }

        ArrayList<OverrideItem> items = new ArrayList<OverrideItem>(2);

        String[] overridesArr = overridesStr.split(OVERRIDE_SPLIT);

        for (String s : overridesArr)
        {
            Matcher m = OVERRIDE_PAT.matcher(s);
            // Items that do not fully match the pattern are skipped without any error, so one typo
            // drops only that item. If every item fails, the result has an empty array, which
            // getLogLevel treats as no overrides.
            if (m.matches()) {
                OverrideItem item = new OverrideItem(m.group(1),
                                                     m.group(2).split(EVENT_GROUP_SPLIT),
                                                     LogLevel.valueOf(m.group(3).toUpperCase()));
                items.add(item);
            }
        }

        return new LoggingOverrides(items.toArray(new OverrideItem[items.size()]),
                                    customAppenderStr, inheritsDefaultLevels);
    }
}
