/*
 * Fills a calendar table with one row per day starting 2014-01-01. Each row holds a yyyymmdd
 * string id, the SQL date, and year, month, day, quarter, week, day-of-year and day-of-week
 * numbers, plus day and month captions. getCreateTableSql and populate must list the eleven
 * columns in the same order, because populate binds by position. Month values come from Calendar
 * and are zero-based, so each id, lookup and stored month adjusts for that.
 */
package com.ibm.norbevia.pogo.zipi.impl.tables;

import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CogDatesTable extends ZipiTable {

    public static String TABLE_NAME = AllTableNames.COGDATES;
    public static final String COL_DATES_ID = "ID";
    public static final String COL_DATE     = "COGDATE";
    public static final String COL_YEAR     = "YEAR";
    public static final String COL_MONTH    = "MONTH";
    public static final String COL_DAY      = "DAY";

    public static final String COL_ORD_QUARTER = "CALENDARQUARTER";
    public static final String COL_ORD_WEEK    = "CALENDARWEEK";
    public static final String COL_ORD_DAY     = "CALENDARDAY";

    public static final String COL_DAY_OF_WEEK = "DAYOFTHEWEEK";

    public static final String COL_DAY_CAPTION   = "DAYCAPTION";
    public static final String COL_MONTH_CAPTION = "MONTHCAPTION";

    public static final int COL_DAY_CAPTION_LENGTH   = 25;
    public static final int COL_MONTH_CAPTION_LENGTH = 25;

    /**
     * Indexed by zero-based Calendar month, so index 4 (May) gives quarter 2.
     */
    private static final int[] quarters = {1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4};

    private static final String[] daysOfWeek = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static final String[] months     = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

    public CogDatesTable() {
        super(TABLE_NAME);
    }

    @Override
    public String[] getCreateTableSql() {
        dbServer.startCreateTableCommand(TABLE_NAME);
        dbServer.addPrimaryKey(COL_DATES_ID);
        dbServer.addDateColumn(COL_DATE, " NOT NULL");
        dbServer.addIntColumn(COL_YEAR, " NOT NULL");
        dbServer.addIntColumn(COL_MONTH, " NOT NULL");
        dbServer.addIntColumn(COL_DAY, " NOT NULL");
        dbServer.addIntColumn(COL_ORD_QUARTER, " NOT NULL");
        dbServer.addIntColumn(COL_ORD_WEEK, " NOT NULL");
        dbServer.addIntColumn(COL_ORD_DAY, " NOT NULL");

        dbServer.addIntColumn(COL_DAY_OF_WEEK, " NOT NULL");
        dbServer.addStringColumn(COL_DAY_CAPTION, COL_DAY_CAPTION_LENGTH, " NOT NULL");
        dbServer.addStringColumn(COL_MONTH_CAPTION, COL_MONTH_CAPTION_LENGTH, " NOT NULL");

        return dbServer.getSqlForCreatingTable();
    }

    @Override
    public void populate(ZipiDatabase zipiDatabase, int years) throws SQLException {
        int startYear = 2014;
        int endYear   = 2014 + years;
        int year      = 2014;
        int month     = Calendar.JANUARY;
        int day       = 1;
        GregorianCalendar cal = new GregorianCalendar(year, month, day);
        String insertClause = getInsertPreamble();
        PreparedStatement pStatement = zipiDatabase.prepareStatement(insertClause + "(?,?,?,?,?,?,?,?,?,?,?)");
        // The test uses the year of the row written last, so the loop also writes January 1 of
        // endYear. With years = 1 that is 366 rows, 2014-01-01 through 2015-01-01; with years = 0
        // no rows are written.
        while (year < endYear) {
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

            pStatement.setString(1, getDateID(year, month, day));
            pStatement.setDate(2, getSqlDate(year, month, day));
            pStatement.setInt(3, year );
            pStatement.setInt(4, month + 1);      //0->January
            pStatement.setInt(5, day);
            pStatement.setInt(6, quarters[month]);
            // WEEK_OF_YEAR follows the default locale's first-day-of-week and minimal-days rules,
            // so week numbers can differ between machines.
            pStatement.setInt(7, cal.get(Calendar.WEEK_OF_YEAR));
            pStatement.setInt(8, cal.get(Calendar.DAY_OF_YEAR));
            pStatement.setInt(9, dayOfWeek);
            // Calendar.SUNDAY is 1, so subtracting 1 maps Sunday to index 0 and Saturday, 7, to
            // index 6.
            pStatement.setString(10, daysOfWeek[dayOfWeek - 1]);    //0->Sunday
            pStatement.setString(11, months[month]);
            pStatement.addBatch();
            // Adding to DAY_OF_YEAR carries into the next month and year, which is what lets the
            // loop cross year boundaries.
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        zipiDatabase.executeBatchSQL(pStatement);
    }

    /**
     * Converts the zero-based month, so (2014, 0, 5) gives "20140105"; the fixed widths keep ids
     * in date order when sorted as text.
     */
    protected String getDateID(int year,  int month, int day) {
        return String.format("%04d%02d%02d", year, month + 1, day);
    }

    /**
     * Builds the yyyy-mm-dd text that Date.valueOf requires, so (2014, 0, 5) becomes 2014-01-05.
     */
    protected Date getSqlDate(int year, int month, int day) {
        String dateInSqlFormat = String.format("%04d-%02d-%02d", year, month + 1, day);
        return Date.valueOf(dateInSqlFormat);
    }

}
