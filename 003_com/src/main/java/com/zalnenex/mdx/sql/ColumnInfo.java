/*
 * Describes a result column by its java.sql.Types code plus precision and scale, which are set
 * only at construction and exposed through getters. Eighteen common type codes each have a shared
 * instance whose precision and scale are -1, and getColumnInfo hands back that instance for its
 * code. Other codes get a new instance with the same -1 defaults. Callers that know precision and
 * scale, such as the DECIMAL, NUMERIC and BIGINT mapping in JDBCResultSet, use the public
 * three-argument constructor instead.
 */
package com.zalnenex.mdx.sql;

import java.sql.Types;

public class ColumnInfo {
    /**
     * Shared instances built through the private constructor, so each carries precision and scale
     * of -1.
     */
    final public static ColumnInfo VARCHAR = new ColumnInfo(Types.VARCHAR);
    final public static ColumnInfo TINYINT = new ColumnInfo(Types.TINYINT);
    final public static ColumnInfo SMALLINT = new ColumnInfo(Types.SMALLINT);
    final public static ColumnInfo INTEGER = new ColumnInfo(Types.INTEGER);
    final public static ColumnInfo BIT = new ColumnInfo(Types.BIT);
    final public static ColumnInfo BIGINT = new ColumnInfo(Types.BIGINT);
    final public static ColumnInfo REAL = new ColumnInfo(Types.REAL);
    final public static ColumnInfo FLOAT = new ColumnInfo(Types.FLOAT);
    final public static ColumnInfo DOUBLE = new ColumnInfo(Types.DOUBLE);
    final public static ColumnInfo NUMERIC = new ColumnInfo(Types.NUMERIC);
    final public static ColumnInfo DECIMAL = new ColumnInfo(Types.DECIMAL);
    final public static ColumnInfo CHAR = new ColumnInfo(Types.CHAR);
    final public static ColumnInfo LONGVARCHAR = new ColumnInfo(Types.LONGVARCHAR);
    final public static ColumnInfo DATE = new ColumnInfo(Types.DATE);
    final public static ColumnInfo TIME = new ColumnInfo(Types.TIME);
    final public static ColumnInfo TIMESTAMP = new ColumnInfo(Types.TIMESTAMP);
    final public static ColumnInfo CLOB = new ColumnInfo(Types.CLOB);
    final public static ColumnInfo BLOB = new ColumnInfo(Types.BLOB);

    /**
     * Maps a type code to its shared constant through a switch, e.g. Types.INTEGER returns the
     * INTEGER object itself, so repeated calls give the same instance.
     */
    public static ColumnInfo getColumnInfo(int javaSqlType){

        switch (javaSqlType){
            case Types.VARCHAR:
                return VARCHAR;
            case Types.TINYINT:
                return TINYINT;
            case Types.SMALLINT:
                return SMALLINT;
            case Types.INTEGER:
                return INTEGER;
            case Types.BIT:
                return BIT;
            case Types.BIGINT:
                return BIGINT;
            case Types.REAL:
                return REAL;
            case Types.FLOAT:
                return FLOAT;
            case Types.DOUBLE:
                return DOUBLE;
            case Types.NUMERIC:
                return NUMERIC;
            case Types.DECIMAL:
                return DECIMAL;
            case Types.CHAR:
                return CHAR;
            case Types.LONGVARCHAR:
                return LONGVARCHAR;
            case Types.DATE:
                return DATE;
            case Types.TIME:
                return TIME;
            case Types.TIMESTAMP:
                return TIMESTAMP;
            case Types.CLOB:
                return CLOB;
            case Types.BLOB:
                return BLOB;
        }
        // Codes with no constant, such as Types.BINARY or Types.OTHER passed in from the metadata
        // mapping, get a fresh instance on every call, still with precision and scale of -1.
        return new ColumnInfo(javaSqlType);

    }
    private int columnType;
    private int precision;
    private int scale;


    /**
     * Used when database metadata supplies precision and scale, e.g. a DECIMAL column with
     * precision 12 and scale 0 becomes (BIGINT, 12, 0) because 12 digits exceed the nine-digit int
     * limit.
     */
    public ColumnInfo(int theType, int thePrecision, int theScale) {
        columnType = theType;
        precision = thePrecision;
        scale = theScale;
    }

    /**
     * -1 marks precision and scale as unknown; being private, only the shared constants and the
     * getColumnInfo fallback use it.
     */
    private ColumnInfo(int javaSqlType) {
        columnType = javaSqlType;
        precision = -1;
        scale = -1;
    }

    public int getColumnType() {
        return columnType;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }
}
