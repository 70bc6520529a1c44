/*
 * Writes a Parquet file with one row per day, from a start date up to but not including an end
 * date. The first column holds the day itself. Each other column holds the start date of the
 * period containing that day for one requested grouping, such as its year, quarter or week.
 * createGregorianTimeTable builds the schema and the rows from the same sorted group list, so
 * columns and values stay in the same order. getLocalDateByGroup computes each period start.
 */
package com.norbevia.xqemoser.time;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.datasets.FlintUtils;
import com.ibm.bi.platform.datasetutils.metadata.Column;
import com.ibm.bi.platform.datasetutils.metadata.TabularRowSchema;
import com.ibm.bi.platform.datasetutils.metadata.types.TypeFactory;
import com.ibm.bi.platform.datasetutils.parquet.DatasetParquetWriterBuilder;
import com.ibm.bi.platform.datasetutils.parquet.ParquetVersionEnum;
import com.ibm.bi.platform.datasetutils.utils.ArrayRecord;
import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.Collections;
import java.util.List;

import org.apache.parquet.hadoop.ParquetWriter;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

// hard coded Gregorian time dataset generator
public class MoserGregorianTimeTableGenerator
{
    public static final String COLUMN_PREFIX = "c";
    public static final String PK_DATE = "TheDate";
    private static final ZoneOffset WRITER_ZONE_OFFSET = ZoneOffset.ofHours(-3);
    private static final ZoneId WRITER_ZONE_ID = ZoneId.ofOffset("UTC", WRITER_ZONE_OFFSET);

    private static final int MONTH_JULY = 7;
    private static final int MONTH_MAY = 5;
    private static final int MONTH_SEPTEMBER = 9;
    private static final int DAY_ELEVEN = 11;
    private static final int DAY_TWEENTY_FIRST = 21;

    public static void createGregorianTimeTable(String fileName, ParquetVersionEnum version,
        LocalDate st, LocalDate end, List<TimeGroupType> groups)
    {
        Configuration conf = FlintUtils.getHadoopConfiguration();
        // Sorts the caller's list in place by enum declaration order, YEAR first and DAY last,
        // which fixes the column order; the list must be modifiable.
        Collections.sort(groups);

        // create the table schema
        int sz = 1; // at least one column
        TabularRowSchema recordSchema = new TabularRowSchema();
        recordSchema.appendColumn(new Column(PK_DATE, false, TypeFactory.DATE_TYPE));
        // DAY gets no column of its own because the first column already holds the day. Every
        // other group adds one column named by the prefix plus its value, for example cYear or
        // cHalf_Year, and raises sz so the record width matches the schema.
        for (TimeGroupType grp : groups)
        {
            if (grp == TimeGroupType.DAY)
                continue;
            String cName = COLUMN_PREFIX + grp.value();
            recordSchema.appendColumn(new Column(cName, false, TypeFactory.DATE_TYPE));
            sz++;
        }
        // One record is reused for every row and fully overwritten before each write.
        ArrayRecord record = new ArrayRecord(sz);

        Path file = new Path(fileName);
        ParquetWriter<ReadableRecord> writer = null;
        try
        {
            DatasetParquetWriterBuilder builder = new DatasetParquetWriterBuilder(file, recordSchema);
            writer = builder.withConf(conf).withTimeZoneId(WRITER_ZONE_ID).withParquetVersion(version).build();

            // The end date is exclusive. If the start is not before the end, the file is written
            // with its schema and no rows.
            while (st.isBefore(end))
            {
                record.setDate(0, st);
                // pos skips DAY in the same way as the schema loop, so each group's value lands in
                // its own column.
                int pos = 1;
                for (TimeGroupType grp : groups)
                {
                    if (grp == TimeGroupType.DAY)
                        continue;

                    LocalDate dt = getLocalDateByGroup(st, grp);
                    record.setDate(pos, dt);
                    pos++;
                }
                writer.write(record);

                st = st.plusDays(1);
            }
            writer.close();
            // Clearing the reference after a successful close keeps the finally block from closing
            // the writer a second time.
            writer = null;
        }
        catch (Exception e)
        {
            // Any write or close failure surfaces as an XQERuntimeException; after a write failure
            // the writer is still closed below and its close errors are ignored.
            throw XQERuntimeException.wrap(e);
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Returns the first day of the period containing st for the given group, or null for DAY,
     * which callers skip.
     */
    protected static LocalDate getLocalDateByGroup(LocalDate st, TimeGroupType grp)
    {
        switch (grp)
        {
            case YEAR:
                return st.with(TemporalAdjusters.firstDayOfYear());
            case MONTH:
                return st.with(TemporalAdjusters.firstDayOfMonth());
            case QUARTER:
            {
                int y = st.getYear();
                Month theMonth = st.getMonth();
                // For a day in August, firstMonthOfQuarter gives July, so the result is the first
                // of July in the same year.
                Month firstMonthOfQuarter = theMonth.firstMonthOfQuarter();
                return LocalDate.of(y, firstMonthOfQuarter, 1);

            }
            case WEEK:
            {
                // the sunday starting the week
                DayOfWeek d = st.getDayOfWeek();
                // getValue runs from 1 for Monday to 7 for Sunday, so subtracting it from any
                // other day lands on the preceding Sunday; a Wednesday (3) steps back three days.
                if (d == DayOfWeek.SUNDAY)
                    return st;

                return st.plusDays(-d.getValue());
            }
            case HALF_YEAR:
            {
                int y = st.getYear();
                Month theMonth = st.getMonth();
                // Months 1 to 6 map to the first of January, and months 7 to 12 map to the first
                // of July.
                if (theMonth.getValue() < MONTH_JULY)
                    return LocalDate.of(y, Month.JANUARY, 1);
                else
                    return LocalDate.of(y, Month.JULY, 1);
            }
            case TRIMESTER:
            {
                int y = st.getYear();
                Month theMonth = st.getMonth();
                int monthV = theMonth.getValue();
                // The year splits into three four-month blocks starting in January, May and
                // September; month 8 falls in the May block.
                if (monthV < MONTH_MAY) // Jan to April
                    return LocalDate.of(y, Month.JANUARY, 1);
                else if (monthV >= MONTH_SEPTEMBER) // Sept to Dec
                    return LocalDate.of(y, Month.SEPTEMBER, 1);
                else
                    return LocalDate.of(y, Month.MAY, 1);
            }
            case TEN_DAYS:
            {
                // 1-10, 11-20, 21-
                int day = st.getDayOfMonth();
                int y = st.getYear();
                Month theMonth = st.getMonth();
                // A 15th maps to the 11th and a 25th maps to the 21st. The last block runs to the
                // end of the month, so it spans 8 to 11 days.
                if (day < DAY_ELEVEN)
                    return LocalDate.of(y, theMonth, 1);
                else if (day >= DAY_TWEENTY_FIRST)
                    return LocalDate.of(y, theMonth, DAY_TWEENTY_FIRST);
                else
                    return LocalDate.of(y, theMonth, DAY_ELEVEN);
            }
            default:
                return null;
        }

    }
}
