/*
 * Turns the tabular result of the first child into a multiset value that can be read through a
 * JDBC-style row cursor. open runs the child and keeps its result set as this node's state in the
 * data context, executeImpl wraps that stored result set in a new cursor each time it is called,
 * and close releases it. The call order must therefore be open, then any number of executeImpl
 * calls, then close. The inner cursor walks rows through its own iterator and turns the 1-based
 * JDBC column numbers into the 0-based indexes the row values use.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MultisetType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.MultisetValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.udf.sdk.Metadata;
import com.norbevia.xqe.function.udf.sdk.Table;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;

import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class XMultisetValueConstructor extends XExpression
{
    private static final long serialVersionUID = 1L;

    @Override
    protected IValue executeImpl(XDataContext context)
    {
        // The result set is the one stored by open; calling this before open leaves nothing to
        // cast.
        ITabularResultSet resultSet = (ITabularResultSet) context.getStateObject(this);
        // The multiset value is typed with the result set's own type, so its element type matches
        // the rows the cursor returns.
        MultisetValue msValue = DataValueFactory.createMultisetValue(resultSet.getDataType());
        // Every call builds a new cursor with its own iterator, so several multiset values made
        // from one open read the same result set independently.
        msValue.set(new ResultSet(resultSet));
        return msValue;
    }

    @Override
    public int getType()
    {
        return XNodeTypeEnum.XMULTISETVALUECONSTRUCTOR;
    }
    
    public void open(XDataContext context, IRowsetInfo argumentRowSetInfos)
    {
        // The child is executed once per open; later executeImpl calls reuse this result set
        // rather than running the child again.
        ITabularResultSet resultSet = (ITabularResultSet)((IExecutable)getChild(0)).execute(context);
        context.setStateObject(this, resultSet);
    }
    
    public void close(XDataContext context)
    {
        ((ITabularResultSet)context.getStateObject(this)).release();
    }
    
    /**
     * Presents the rows of one result set through the Table cursor interface, one current row at a
     * time.
     */
    private class ResultSet extends Table {

        /**
         * Message carried by the SQLException thrown from the typed getObject overloads.
         */
        public final static String METHOD_NOT_SUPPORTED = "Method not supported";

        private ITabularResultSet iResultSet;

        /**
         * Current row; it stays null until next is first called and becomes null again when the
         * iterator runs out.
         */
        private IRow row;
        
        private ITabularIterator iterator;

        ResultSet(ITabularResultSet aIResultSet) {
            iResultSet = aIResultSet;
            // The iterator is taken at construction, so the cursor starts before the first row and
            // next must be called before any getter.
            iterator = iResultSet.getTabularIterator();
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.norbevia.xqe.function.udf.sdk.Table#next()
         */
        public boolean next() throws SQLException {

            // A null from the iterator marks the end of the rows and is kept in row, which
            // isAfterLast reads.
            row = (IRow) iterator.next();

            if (row == null) {
                return false;
            }

            return true;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.norbevia.xqe.function.udf.sdk.Table#close()
         */
        public void close() throws SQLException {
            // Releases only the iterator; the result set belongs to the node and is released by
            // its close(context).
            iterator.release();
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.sql.ResultSet#isAfterLast()
         */
        public boolean isAfterLast() throws SQLException {
            // This is also true before the first call to next, because row starts out null.
            return (row == null);
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.sql.ResultSet#wasNull()
         */
        public boolean wasNull() throws SQLException {
            // Always false, whatever the current column holds.
            return false;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.sql.ResultSet#getDate(int)
         */
        public Date getDate(int columnIndex) throws SQLException {

            // The 1-based JDBC index becomes 0-based here, so getDate(1) reads column 0; the
            // column must hold a DateTimeValue or the cast fails.
            DateTimeValue nxqValue = (DateTimeValue) row.getColumn(columnIndex - 1);

            return nxqValue.getJdbcDate();
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.sql.ResultSet#getDouble(int)
         */
        public double getDouble(int columnIndex) throws SQLException {

            // As in every getter below, column n of the JDBC call is column n - 1 of the row, so
            // getDouble(2) reads column 1.
            double ret = ((Value) row.getColumn(columnIndex - 1)).getDouble();

            return ret;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.sql.ResultSet#getFloat(int)
         */
        public float getFloat(int columnIndex) throws SQLException {

            float ret = ((Value) row.getColumn(columnIndex - 1)).getFloat();

            return ret;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.sql.ResultSet#getInt(int)
         */
        public int getInt(int columnIndex) throws SQLException {

            int ret = ((Value) row.getColumn(columnIndex - 1)).getInteger();

            return ret;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.sql.ResultSet#getObject(int)
         */
        public Object getObject(int columnIndex) throws SQLException {

            Object ret = ((Value) row.getColumn(columnIndex - 1)).getObject();

            return ret;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.sql.ResultSet#getShort(int)
         */
        public short getShort(int columnIndex) throws SQLException {

            short ret = ((Value) row.getColumn(columnIndex - 1)).getShort();

            return ret;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.sql.ResultSet#getString(int)
         */
        public String getString(int columnIndex) throws SQLException {

            String ret = ((Value) row.getColumn(columnIndex - 1)).getString();

            return ret;

        }

        /*
         * (non-Javadoc)
         * 
         * @see java.sql.ResultSet#getMetaData()
         */
        public ResultSetMetaData getMetaData() throws SQLException {

            // A new metadata object is built on every call from the result set's type, which must
            // be a multiset type.
            return new MetaData(iResultSet.getDataType());

        }

        /**
         * Answers column questions from the row type that is the multiset's element type.
         */
        private class MetaData extends Metadata {

            private RowType dataType;

            MetaData(IDataType aDType) {
                // Both casts assume the multiset's elements are rows; the row type is the one
                // source for every later answer.
                dataType = (RowType) (((MultisetType) aDType).getElementType());
            }

            /*
             * (non-Javadoc)
             * 
             * @see java.sql.ResultSetMetaData#getColumnCount()
             */
            public int getColumnCount() throws SQLException {
                return dataType.getNumberColumns();
            }

            /*
             * (non-Javadoc)
             * 
             * @see
             * java.sql.ResultSetMetaData#getColumnName(int)
             */
            public String getColumnName(int index) throws SQLException {
                // Metadata indexes are also 1-based: getColumnName(1) returns field 0's name.
                return dataType.getFieldName(index - 1);
            }

            /*
             * (non-Javadoc)
             * 
             * @see
             * java.sql.ResultSetMetaData#getColumnType(int)
             */
            public int getColumnType(int index) throws SQLException {
                // The JDBC type code comes from the field's own data type rather than from the
                // current row.
                return dataType.getFieldDataType(index - 1).getJDBCType();
            }

            /*
             * (non-Javadoc)
             * 
             * @see
             * java.sql.ResultSetMetaData#getColumnTypeName(int)
             */
            public String getColumnTypeName(int index) throws SQLException {
                return dataType.getFieldDataType(index - 1).getSQLTypeName();
            }

            /*
             * (non-Javadoc)
             * 
             * @see
             * java.sql.ResultSetMetaData#getPrecision(int)
             */
            public int getPrecision(int index) throws SQLException {
                return dataType.getFieldDataType(index - 1).getPrecision();
            }

            /*
             * (non-Javadoc)
             * 
             * @see java.sql.ResultSetMetaData#getScale(int)
             */
            public int getScale(int index) throws SQLException {
                return dataType.getFieldDataType(index - 1).getScale();
            }

        }

        /**
         * @see java.sql.ResultSet#getObject(int, java.lang.Class)
         */
        public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {            
            // Typed conversion is not offered; callers must use the untyped getObject or a typed
            // getter.
            throw new SQLException(METHOD_NOT_SUPPORTED);            
        }

        /**
         * @see java.sql.ResultSet#getObject(String, java.lang.Class)
         */    
        public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
            throw new SQLException(METHOD_NOT_SUPPORTED);        
        }
    }

}
