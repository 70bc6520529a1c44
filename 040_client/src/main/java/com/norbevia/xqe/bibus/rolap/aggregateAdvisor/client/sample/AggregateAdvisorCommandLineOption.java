/*
 * Describes each command-line option of the sample client: the name typed on the command line, its
 * help text, whether it must be given and whether it takes an argument. Several names come from
 * AggregateAdvisorOptionName constants. The help texts are built while the enum initializes, from
 * AggregateAdvisorCommand's value list, this class's log level list and the date and time patterns
 * of AggregateAdvisorClientApplication. getValue maps a typed name back to its constant, and
 * getUsageIndex exposes declaration order.
 */
package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.sample;

import java.util.logging.Level;

public enum AggregateAdvisorCommandLineOption
{
    /**
     * The help text embeds the full command list from getValuesString, so adding a command to
     * AggregateAdvisorCommand changes this text with no edit here.
     */
    COMMAND(
        "command",
        String.format("The command that should be sent to the server: %s.", AggregateAdvisorCommand.getValuesString()),
        true,
        true),
    /**
     * HOST and PORT, together with COMMAND, are the only options marked required; every other
     * constant passes false.
     */
    HOST(
        "host",
        "The machine that the Norbevia dispatcher is running on.",
        true,
        true),
    PORT(
        "port",
        "The port that the Norbevia dispatcher is listening to.",
        true,
        true),
    CUBE(
        "cube",
        "The cube that should be optimized.",
        false,
        true),
    OUTPUT_DIRECTORY(
        "outputDirectory",
        "The directory where the aggregate recommendations should be output.",
        false,
        true),
    INPUT_FILE(
        "inputFile",
        "The file containing the input to the command.",
        false,
        true),
    RECOMMENDATION_ID(
        "recommendationID",
        "The recommendation ID.",
        false,
        true),
    RECOMMENDATION_NAME(
        "recommendationName",
        "The recommendation name.",
        false,
        true),
    RECOMMENDATION_IDS(
        "recommendationIDs",
        "The recommendation IDs, separated by semicolons.",
        false,
        true),
    SESSION_ID(
        "sessionID",
        "The session ID.",
        false,
        true),
    WAIT_TIME(
        "waitTime",
        "The time to wait before sending a request to the server, in ms.",
        false,
        true),
    NAMESPACE(
        "namespace",
        "The namespace to use while logging into Norbevia.",
        false,
        true),
    USER(
        "user",
        "The user to use while logging into Norbevia.",
        false,
        true),
    PASSWORD(
        "password",
        "The password to use while logging into Norbevia.",
        false,
        true),
    LOCALE(
        "locale",
        "The locale to be used for messages. If missing, the VM default locale will be used. Usage: -locale fr",
        false,
        true),
    /**
     * The help text calls the private static getLogLevelValuesString while the constants are being
     * created; this works because that method reads only Level constants and a local array, not
     * any field of this enum.
     */
    LOGLEVEL(
        "logLevel",
        String.format("The level to use for logging: %s.", getLogLevelValuesString()),
        false,
        true),
    LOGFILE(
        "logFile",
        "The file to use for logging.",
        false,
        true),
    /**
     * INCLUDE_WORKLOAD_INFO, USE_WORKLOAD_ONLY and USER_DEFINED_AGGREGATES_ONLY are the only
     * options with hasArg false, so they are bare flags; their typed names are whatever the
     * matching AggregateAdvisorOptionName constants return from toString.
     */
    INCLUDE_WORKLOAD_INFO(
        com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName.INCLUDE_WORKLOAD_INFO.toString(),
        "The flag that indicates that the advisor should include workload info in its analysis of the cube.",
        false,
        false),
    USE_WORKLOAD_ONLY(
        com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName.USE_WORKLOAD_ONLY.toString(),
        "The flag that indicates that the advisor should use only workload info in its analysis of the cube.",
        false,
        false),
    USER_DEFINED_AGGREGATES_ONLY(
        com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName.USER_DEFINED_AGGREGATES_ONLY.toString(),
        "The flag that indicates that the advisor should use only user defined in-memory aggregates in its analysis.",
        false,
        false),
    /**
     * Both memory limits are given in bytes, while RUN_TIME_LIMIT below is in minutes and the
     * wait-time options are in milliseconds.
     */
    IN_MEMORY_AGGREGATES_LIMIT(
        com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName.IN_MEMORY_AGGREGATES_LIMIT.toString(),
        "The maximum amount of memory that in-memory aggregates should consume, in bytes.",
        false,
        true),
    IN_DATABASE_AGGREGATES_LIMIT(
        com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName.IN_DATABASE_AGGREGATES_LIMIT.toString(),
        "The maximum amount of memory that in-database aggregates should consume, in bytes.",
        false,
        true),
    RUN_TIME_LIMIT(
        com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName.RUN_TIME_LIMIT.toString(),
        "The maximum amount of time that the advisor should run, in minutes.",
        false,
        true),    
    /**
     * START_TIME and END_TIME accept two formats: the date-and-time pattern in general, or the
     * time-only pattern when the days-of-the-week option is also given. Both patterns are read
     * from AggregateAdvisorClientApplication while this enum initializes.
     */
    START_TIME(
        com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName.START_TIME.toString(),
        String.format("The starting time of entries in the workload logs that the advisor should analyze, in the format \"%s\" for start date and time. Or, in the format \"%s\" for start time if \"%s\" option is specified.", 
        AggregateAdvisorClientApplication.DATE_TIME_FORMAT.toPattern(),
        AggregateAdvisorClientApplication.TIME_FORMAT.toPattern(),
        com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName.DAYS_OF_THE_WEEK.toString()),
        false,
        true),
    END_TIME(
        com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName.END_TIME.toString(),
        String.format("The ending time of entries in the workload logs that the advisor should analyze, in the format \"%s\" for end date and time. Or, in the format \"%s\" for end time if \"%s\" option is specified.", 
        AggregateAdvisorClientApplication.DATE_TIME_FORMAT.toPattern(),
        AggregateAdvisorClientApplication.TIME_FORMAT.toPattern(),
        com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName.DAYS_OF_THE_WEEK.toString()),
        false,
        true),
    /**
     * Days are separated by semicolons, as are the package, report and user name lists that
     * follow.
     */
    DAYS_OF_THE_WEEK(
        com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName.DAYS_OF_THE_WEEK.toString(),
        "The days of the week of entries in the workload logs that the advisor should analyze, separated by semi-colons. For example: Monday;Tuesday;Wednesday;Thursday;Friday;Saturday;Sunday.",
        false,
        true),
    PACKAGE_NAMES(
        com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName.PACKAGE_NAMES.toString(),
        "The names of the packages that the advisor should analyze, separated by semi-colons.",
        false,
        true),
    REPORT_NAMES(
        com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName.REPORT_NAMES.toString(),
        "The names of the reports that the advisor should analyze, separated by semi-colons.",
        false,
        true),
    USER_NAMES(
        com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName.USER_NAMES.toString(),
        "The names of the users whose reports should be analyzed by the advisor, separated by semi-colons.",
        false,
        true),
    REPORT_USAGE(
        com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName.REPORT_USAGE.toString(),
        "The top number of reports in the workload sorted by number of times run, in descending order, that the advisor should analyze.",
        false,
        true),
    STOP_ADVISOR_WAIT_TIME(
        "stopAdvisorWaitTime",
        "The time to wait after starting advisor to send a Stop request to the server, in ms.",
        false,
        true),
    CANCEL_ADVISOR_WAIT_TIME(
        "cancelAdvisorWaitTime",
        "The time to wait after starting advisor to send a Cancel request to the server, in ms.",
        false,
        true);
        
    /**
     * The separate argumentName lets an option show a label that differs from its name, but every
     * constant goes through the four-argument constructor, so the two are always equal here.
     */
    private AggregateAdvisorCommandLineOption(String theName, String theDescription, boolean required, boolean hasArg, String theArgumentName)
    {
        this.name = theName;
        this.description = theDescription;
        this.isRequired = required;
        this.hasArgument = hasArg;
        this.argumentName = theArgumentName;
    }

    /**
     * Uses the option name as the argument label too, so HOST has the name "host" and the argument
     * label "host".
     */
    private AggregateAdvisorCommandLineOption(String theName, String theDescription, boolean required, boolean hasArg)
    {
        this(theName, theDescription, required, hasArg, theName);
    }
    
    public String getName()
    {
        return this.name;
    }
    
    public String getDescription()
    {
        return this.description;
    }
    
    public boolean isRequired()
    {
        return this.isRequired;
    }
    
    public boolean hasArgument()
    {
        return this.hasArgument;
    }
    
    public String getArgumentName()
    {
        return this.argumentName;
    }
    
    /**
     * The index is the ordinal, so COMMAND is 0, HOST 1 and PORT 2. Callers that order by it
     * follow declaration order, and reordering the constants changes their output.
     */
    public int getUsageIndex()
    {
        return this.ordinal();
    }
    
    /**
     * Scans all constants and returns the first whose name equals optionName, compared
     * case-sensitively. An unknown name, or null, matches nothing and gives null, so callers must
     * check the result.
     */
    public static AggregateAdvisorCommandLineOption getValue(String optionName)
    {
        for (AggregateAdvisorCommandLineOption value : AggregateAdvisorCommandLineOption.values()) {
            if (value.getName().equals(optionName))
                return value;
        }
        
        return null;
    }
    
    /**
     * Lists the eight standard java.util.logging levels from OFF down to ALL, joined by ", " with
     * no trailing separator. Level's toString gives each level's name, such as "SEVERE".
     */
    private static String getLogLevelValuesString()
    {
        StringBuilder stringBuilder = new StringBuilder();
        Level[] levels = new Level[] {
            Level.OFF,
            Level.SEVERE,
            Level.WARNING,
            Level.INFO,
            Level.FINE,
            Level.FINER,
            Level.FINEST,
            Level.ALL};
            
            for (int index = 0; index < levels.length; ++index) {
                Level level = levels[index];
                
                stringBuilder.append(level);
                
                //if there are more enum values left to print, print a comma and a space after printing the current value
                if (index + 1 < levels.length)
                    stringBuilder.append(", ");
            }
            
            return stringBuilder.toString();
    }
    
    /**
     * Set only by the constructor and only read after that.
     */
    private String name;
    
    private String description;
    
    private boolean isRequired;
    
    private boolean hasArgument;
    
    private String argumentName;
}
