/*
 * Defines a fixed lookup table of five duration ranges in whole seconds, inserts them as rows in
 * populate, and maps a duration given in nanoseconds to the id of the range holding it. The same
 * BUCKETS array feeds both the rows and getBucketID, so the ids written to the table are the ones
 * lookups return.
 */
package com.ibm.norbevia.pogo.zipi.impl.tables;

import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.ZipiWallTime;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class BucketsTable extends IdTable {

    public static String TABLE_NAME = AllTableNames.BUCKETS;
    public static final String COL_BUCKET_ID      = "BUCKET_ID";
    public static final String COL_BUCKET_NAME    = "BUCKET_NAME";
    public static final int    COL_BUCKET_NAME_SIZE  = 250;
    public static final String COL_BUCKET_TYPE    = "BUCKET_TYPE";
    public static final int    COL_BUCKET_TYPE_SIZE  = 50;
    public static final String COL_FROM           = "FROM_VALUE";
    public static final String COL_TO             = "TO_VALUE";

    /**
     * The ranges are contiguous and cover every int second: Integer.MIN_VALUE to 3, 4 to 10, 11 to
     * 30, 31 to 60, and 61 to Integer.MAX_VALUE. Because contains tests both ends inclusively, a
     * value such as 10 falls only in bucket 2.
     */
    private static final Bucket[] BUCKETS = {
        new Bucket(1, "< 4 secs",     "DURATION", Integer.MIN_VALUE, 3),
        new Bucket(2, "4 to 10 secs", "DURATION", 4, 10),
        new Bucket(3, "11 to 30 secs", "DURATION", 11, 30),
        new Bucket(4, "31 to 60 secs", "DURATION", 31, 60),
        new Bucket(5, ">= 61 secs",    "DURATION", 61, Integer.MAX_VALUE),
    };

    private static class Bucket {

        private final  int  id;
        private final String   name;
        private final String   type;
        private final int      from;
        private final int      to;

        public Bucket(int id, String name, String type, int from, int to) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.from = from;
            this.to   = to;
        }

        public long getID() {
            return id;
        }

        public void setValues(PreparedStatement ps) throws SQLException {
            ps.setInt(1, id);
            ps.setString(2, name);
            ps.setString(3, type);
            // The open lower end is stored as 0, so the first row reads 0 to 3 while contains
            // still accepts negative seconds. Parameter order follows the create SQL: id, name,
            // type, from, to.
            ps.setInt(4, Math.max(from, 0));
            ps.setInt(5, to);
            ps.addBatch();

        }

        public boolean contains(long timeInNanos) {
           long timeInSecs = ZipiWallTime.nanosToSecs(timeInNanos);
           return (timeInSecs >= from) && (timeInSecs <= to);
        }
    }

    public BucketsTable() {
        super(TABLE_NAME, COL_BUCKET_ID, COL_BUCKET_NAME, COL_BUCKET_NAME_SIZE);
    }

    @Override
    protected void addMoreTableColumns() {
        dbServer.addStringColumn(COL_BUCKET_TYPE, COL_BUCKET_TYPE_SIZE);
        dbServer.addIntColumn(COL_FROM);
        dbServer.addIntColumn(COL_TO);
    }

    @Override
    public void populate(ZipiDatabase zipiDatabase, int days) throws SQLException {
        String insertClause = getInsertPreamble() + "(?,?,?,?,?)";
        PreparedStatement ps = zipiDatabase.prepareStatement(insertClause);
        for (Bucket bucket : BUCKETS) {
            bucket.setValues(ps);
        }
        zipiDatabase.executeBatchSQL(ps);
    }

    /**
     * Returns the first matching bucket, so if nanosToSecs yields 7 the id is 2. A seconds value
     * outside the int range matches no bucket and throws.
     */
    public static long getBucketID(long timeInNanos) {
        for (Bucket bucket : BUCKETS) {
            if (bucket.contains(timeInNanos)) {
                return bucket.getID();
            }
        }
        throw new RuntimeException("Bucket not found for " + timeInNanos + " ns");
    }

}
