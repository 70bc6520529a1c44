/*
 * Tests string-to-date and string-to-time casts by LOCALCastFormatter. The formatter turns an
 * SQL-style pattern into a Java pattern, then converts the input into ISO text. Before all tests,
 * the shipped sql.properties is copied into a temporary configuration folder, extended with
 * formatter entries, and the XQE configuration is registered on that folder. After all tests it is
 * removed. Each cast passes a new ChronoField list to both the pattern conversion and the value
 * conversion.
 */
package com.norbevia.xqe.data.providers.relational;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.data.types.DataTypeFactory;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cast of a string to a date or time with a format: the formats are the ones the SQL capabilities
 * (sql.properties in the configuration directory, here the shipped copy with a time and a date
 * format added) accept.
 */
class LOCALCastFormatterTest
{
    @TempDir
    static Path config;

    @BeforeAll
    static void configure() throws Exception
    {
        // Recreates the xqe subfolder of the shipped resource path, so the copy sits at the same
        // relative place under the configuration directory.
        Files.createDirectories(config.resolve("xqe"));
        try (InputStream shipped = LOCALCastFormatterTest.class.getResourceAsStream("/META-INF/xqe/configuration/xqe/sql.properties")) {
            Files.write(config.resolve("xqe/sql.properties"), shipped.readAllBytes());
        }
        // Appended after the shipped content, starting with a newline so the first entry begins on
        // its own line. It adds the tokens YYYY, DDD, HH12, MI and AM, plus string_to_date and
        // string_to_time patterns built from the token names in parentheses. The Java literal
        // \\\\s writes \\s to the file, which Properties loading reads back as \s, a whitespace
        // pattern between the minutes and AM/PM.
        Files.writeString(config.resolve("xqe/sql.properties"), "\nformatters.year=YYYY\nformatters.day_number_of_year=DDD\n"
            + "formatters.twelve_hour_clock=HH12\nformatters.minutes_of_hour=MI\nformatters.am_pm=AM\n"
            + "formatters.string_to_date=(year)-(day_number_of_year)\nformatters.string_to_time=(twelve_hour_clock):(minutes_of_hour)\\\\s(am_pm)\n",
            java.nio.file.StandardOpenOption.APPEND);
        Properties props = new Properties();
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory" }) {
            props.setProperty(key, config.toString());
        }
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE,
            CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
    }

    @AfterAll
    static void unconfigure()
    {
        XQEConfigurationManager.getInstance().remove(ServiceEnumeration.XQE);
    }

    private static String cast(String input, String format, boolean date)
    {
        LOCALCastFormatter formatter = LOCALCastFormatter.getInstance();
        List<ChronoField> accessors = new ArrayList<ChronoField>();
        // A true date flag selects the date type and false selects the time type. The same
        // accessors list goes to both calls.
        return formatter.convertToISOStandardFormat(input, date ? DataTypeFactory.getDateType() : DataTypeFactory.getTimeType(),
            accessors, formatter.getJavaPatternFromSQLPattern(format, accessors));
    }

    /** Noon on the 12-hour clock. */
    @Test
    void castsTwelveOClock()
    {
        // On a 12-hour clock, 12 PM is the hour after 11 AM, so 12:30 PM must become 12:30 and not
        // 00:30 or 24:30.
        assertEquals("12:30:00.000000000", cast("12:30 PM", "HH12:MI AM", false));
    }

    /** A day of the year is taken in the year the input gives. */
    @Test
    void castsADayOfYearInItsYear()
    {
        // Day 060 of leap year 2020: January's 31 days plus February's 29 makes 60, so the result
        // is 29 February. In a non-leap year, day 60 would be 1 March.
        assertEquals("2020-02-29", cast("2020-060", "YYYY-DDD", true));
    }
}
