/*
 * An instance holds a base cube's full set of tuning parameters at their defaults and hands out
 * only copies of them. The static methods check names and values against three tables: flags, free
 * text, and whole numbers with ranges. A name is tried against the flags, then the text table,
 * then the number table, each compared without case. validateParamValue reports a failure by
 * returning null and appending one message to the caller's buffer, so a caller tests for null
 * before reading the buffer.
 */
package com.ibm.cubeservices.mdx.common;

import java.util.Properties;

/**
 * The cube tuning parameters kept in the repository for each cube (and for each deployment of a
 * cube on a cube server). The names and defaults are the ones the cube reads back through its
 * property map (CSMetaCube, CSVirtualCube, CSQueryFactory); names compare without case, as the
 * property map lower-cases its keys.
 */
public class CubeTunables {

    /**
     * These exact spellings are the keys the constructor stores under. Properties keys compare
     * with case, so reading the copy from getCubeTunables needs this spelling even though the
     * validators ignore case.
     */
    public static final String CUBE_ENABLED = "CubeEnabled";
    public static final String MDX_QUERY_ENABLED = "MDXQueryEnabled";
    public static final String MAX_CONNECTIONS = "MaxConnections";
    public static final String MAX_CONNECTIONS_ENABLED = "MaxConnectionsEnabled";
    public static final String MAX_DS_CONNECTIONS = "MaxDSConnections";
    public static final String MAX_DS_CONNECTIONS_ENABLED = "MaxDSConnectionsEnabled";
    public static final String MAX_CACHE_SIZE = "MaxCacheSize";
    public static final String MAX_CACHE_SIZE_ENABLED = "MaxCacheSizeEnabled";
    public static final String MAX_MEMBERS_CACHE_SIZE = "MaxMembersCacheSize";
    public static final String MAX_MEMBERS_CACHE_SIZE_ENABLED = "MaxMembersCacheSizeEnabled";
    public static final String REUSE_MEMBER_CACHE_FILES = "ReuseMemberCacheFiles";
    public static final String USE_HIERARCHY_NAME = "UseHierarchyName";
    public static final String VISUAL_TOTALS_ENABLED = "VisualTotalsEnabled";
    public static final String ACL_ENABLED = "AccessControlListEnabled";
    public static final String ACL_NAME = "AccessControlListName";
    public static final String VALIDATE_GLOBAL_CALC_MEMBERS = "ValidateGlobalScopedCalcMembersEnabled";
    public static final String SCHEDULE_ENABLED = "ScheduleEnabled";
    public static final String SCHEDULE_TYPE = "ScheduleType";
    public static final String SCHEDULE_HOURS = "ScheduleHours";
    public static final String SCHEDULE_MINUTES = "ScheduleMinutes";
    public static final String SCHEDULE_DAYS = "ScheduleDays";
    public static final String DAY_HOURS = "DayHours";
    public static final String DAY_MINUTES = "DayMinutes";
    public static final String DAY_AMPM = "DayAMPM";
    public static final String SCHEDULE_WEEKS = "ScheduleWeeks";
    public static final String WEEK_DAYS = "WeekDays";
    public static final String WEEK_HOURS = "WeekHours";
    public static final String WEEK_MINUTES = "WeekMinutes";
    public static final String WEEK_AMPM = "WeekAMPM";
    public static final String SCHEDULE_MONTHS = "ScheduleMonths";
    public static final String MONTH_DAYS = "MonthDays";
    public static final String MONTH_HOURS = "MonthHours";
    public static final String MONTH_MINUTES = "MonthMinutes";
    public static final String MONTH_AMPM = "MonthAMPM";

    /**
     * For these flags, validateParamValue accepts only true or false in any case and returns the
     * trimmed text as given, so " TRUE " comes back as "TRUE".
     */
    private static final String[] BOOLEAN_PARAMS = { CUBE_ENABLED, MDX_QUERY_ENABLED,
            MAX_CONNECTIONS_ENABLED, MAX_DS_CONNECTIONS_ENABLED, MAX_CACHE_SIZE_ENABLED,
            MAX_MEMBERS_CACHE_SIZE_ENABLED, REUSE_MEMBER_CACHE_FILES, USE_HIERARCHY_NAME,
            VISUAL_TOTALS_ENABLED, ACL_ENABLED, VALIDATE_GLOBAL_CALC_MEMBERS, SCHEDULE_ENABLED };

    /**
     * Free text, where any value is accepted once it is trimmed.
     */
    private static final String[] STRING_PARAMS = { ACL_NAME };

    /**
     * Whole-number parameters with their lowest and highest accepted values; the schedule ones
     * follow the schedule kinds (0 hourly .. 3 monthly), 12-hour clock with AM (0) / PM (1).
     */
    private static final Object[][] INT_PARAMS = {
            { MAX_CONNECTIONS, 1, Integer.MAX_VALUE },
            { MAX_DS_CONNECTIONS, 1, Integer.MAX_VALUE },
            { MAX_CACHE_SIZE, 0, Integer.MAX_VALUE },
            { MAX_MEMBERS_CACHE_SIZE, 0, Integer.MAX_VALUE },
            { SCHEDULE_TYPE, 0, 3 },
            { SCHEDULE_HOURS, 1, 24 },
            { SCHEDULE_MINUTES, 0, 59 },
            { SCHEDULE_DAYS, 1, 31 },
            { DAY_HOURS, 1, 12 },
            { DAY_MINUTES, 0, 59 },
            { DAY_AMPM, 0, 1 },
            { SCHEDULE_WEEKS, 1, 52 },
            { WEEK_DAYS, 1, 7 },
            { WEEK_HOURS, 1, 12 },
            { WEEK_MINUTES, 0, 59 },
            { WEEK_AMPM, 0, 1 },
            { SCHEDULE_MONTHS, 1, 12 },
            { MONTH_DAYS, 1, 31 },
            { MONTH_HOURS, 1, 12 },
            { MONTH_MINUTES, 0, 59 },
            { MONTH_AMPM, 0, 1 } };

    /**
     * The constructor fills this and nothing changes it afterwards. It leaves the class only as a
     * clone, so callers cannot alter it.
     */
    private final Properties mProperties = new Properties();

    /**
     * A new base cube's tuning parameters, each at the value the cube uses when it is not set.
     */
    public CubeTunables() {
        // Every name in the three tables gets a value here, so a copy always holds each parameter.
        // The numbers lie inside their INT_PARAMS ranges, for example SCHEDULE_HOURS 12 within
        // 1..24 and DAY_AMPM 0 within 0..1.
        mProperties.setProperty(CUBE_ENABLED, "false");
        mProperties.setProperty(MDX_QUERY_ENABLED, "false");
        mProperties.setProperty(MAX_CONNECTIONS, "10");
        mProperties.setProperty(MAX_CONNECTIONS_ENABLED, "false");
        mProperties.setProperty(MAX_DS_CONNECTIONS, "10");
        mProperties.setProperty(MAX_DS_CONNECTIONS_ENABLED, "false");
        mProperties.setProperty(MAX_CACHE_SIZE, "10000");
        mProperties.setProperty(MAX_CACHE_SIZE_ENABLED, "false");
        mProperties.setProperty(MAX_MEMBERS_CACHE_SIZE, "100000");
        mProperties.setProperty(MAX_MEMBERS_CACHE_SIZE_ENABLED, "false");
        mProperties.setProperty(REUSE_MEMBER_CACHE_FILES, "false");
        mProperties.setProperty(USE_HIERARCHY_NAME, "false");
        mProperties.setProperty(VISUAL_TOTALS_ENABLED, "false");
        mProperties.setProperty(ACL_ENABLED, "false");
        mProperties.setProperty(ACL_NAME, "");
        mProperties.setProperty(VALIDATE_GLOBAL_CALC_MEMBERS, "true");
        mProperties.setProperty(SCHEDULE_ENABLED, "false");
        mProperties.setProperty(SCHEDULE_TYPE, "0");
        mProperties.setProperty(SCHEDULE_HOURS, "12");
        mProperties.setProperty(SCHEDULE_MINUTES, "0");
        mProperties.setProperty(SCHEDULE_DAYS, "1");
        mProperties.setProperty(DAY_HOURS, "12");
        mProperties.setProperty(DAY_MINUTES, "0");
        mProperties.setProperty(DAY_AMPM, "0");
        mProperties.setProperty(SCHEDULE_WEEKS, "1");
        mProperties.setProperty(WEEK_DAYS, "1");
        mProperties.setProperty(WEEK_HOURS, "12");
        mProperties.setProperty(WEEK_MINUTES, "0");
        mProperties.setProperty(WEEK_AMPM, "0");
        mProperties.setProperty(SCHEDULE_MONTHS, "1");
        mProperties.setProperty(MONTH_DAYS, "1");
        mProperties.setProperty(MONTH_HOURS, "12");
        mProperties.setProperty(MONTH_MINUTES, "0");
        mProperties.setProperty(MONTH_AMPM, "0");
    }

    /**
     * A copy of this cube's tuning parameters.
     */
    public Properties getCubeTunables() {
        // Properties.clone copies the table but not its entries. The keys and values are Strings,
        // so changing the copy leaves this object untouched.
        return (Properties) mProperties.clone();
    }

    /**
     * A virtual cube holds no data, cache or schedule of its own: of the tuning parameters it
     * reads only whether it is enabled and the query options.
     */
    public static Properties composeVirtualCubeTunables() {
        // A new object is built on each call and holds four entries only, with the same values as
        // the base cube defaults for those names.
        Properties properties = new Properties();
        properties.setProperty(CUBE_ENABLED, "false");
        properties.setProperty(MDX_QUERY_ENABLED, "false");
        properties.setProperty(VISUAL_TOTALS_ENABLED, "false");
        properties.setProperty(VALIDATE_GLOBAL_CALC_MEMBERS, "true");
        return properties;
    }

    /**
     * True when paramName names a cube tuning parameter, compared without case.
     */
    public static boolean validateParamName(String paramName) {
        if (paramName == null) {
            return false;
        }
        // The three tables share no name, so the order of the checks does not change the result
        // here.
        return isOneOf(paramName, BOOLEAN_PARAMS) || isOneOf(paramName, STRING_PARAMS)
                || findIntParam(paramName) != null;
    }

    /**
     * Validates the value of one tuning parameter. Returns the accepted value (a String for
     * flags and names, an Integer for numbers) or null, with the cause appended to reason.
     */
    public static Object validateParamValue(String paramName, Object paramValue, StringBuffer reason) {
        // Messages are appended, not replacing earlier text, so a buffer reused across calls
        // collects one message per failed call.
        if (paramName == null || paramValue == null) {
            reason.append("Value must not be null");
            return null;
        }
        // toString lets callers pass an Integer or a Boolean as well as a String. For example,
        // Integer 5 becomes "5" and Boolean.TRUE becomes "true".
        String value = paramValue.toString().trim();
        if (isOneOf(paramName, BOOLEAN_PARAMS)) {
            if (!(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
                reason.append("Value must be TRUE or FALSE");
                return null;
            }
            return value;
        }
        if (isOneOf(paramName, STRING_PARAMS)) {
            return value;
        }
        // Only names that matched neither string table reach this lookup.
        Object[] range = findIntParam(paramName);
        if (range == null) {
            reason.append("Unknown cube tuning parameter " + paramName);
            return null;
        }
        // The bounds come from the row's second and third cells, which are autoboxed Integers from
        // the table literal.
        int low = ((Integer) range[1]).intValue();
        int high = ((Integer) range[2]).intValue();
        try {
            // For example, MaxConnections "0" parses but falls below its low bound of 1, giving
            // "Value must be between 1 and 2147483647". "12.5" throws and gives "Value must be an
            // integer". parseInt also accepts a leading sign, so "+5" passes.
            int parsed = Integer.parseInt(value);
            if (parsed < low || parsed > high) {
                reason.append("Value must be between " + low + " and " + high);
                return null;
            }
            // The accepted number comes back as an Integer, so callers can tell it apart from the
            // String returned for flags and text.
            return Integer.valueOf(parsed);
        } catch (NumberFormatException e) {
            reason.append("Value must be an integer");
            return null;
        }
    }

    /**
     * This is a linear scan that ignores case. A null name gives false because
     * equalsIgnoreCase(null) is false.
     */
    private static boolean isOneOf(String paramName, String[] names) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(paramName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * It returns the shared row itself, not a copy. Writing into it would change the bounds for
     * every later call.
     */
    private static Object[] findIntParam(String paramName) {
        for (int i = 0; i < INT_PARAMS.length; i++) {
            if (((String) INT_PARAMS[i][0]).equalsIgnoreCase(paramName)) {
                return INT_PARAMS[i];
            }
        }
        // A null result means the name is not a numeric parameter, which validateParamValue
        // reports as unknown.
        return null;
    }
}
