package com.norbevia.xqe.util;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

/**
 * An interface which defines methods which register queries, so that if the
 * same query is received again results can be retrieved efficiently.
 * 
 */
public interface IQueryReuseManager {
    /**
     * Some tests will need to check whether the cursor reuse is enabled
     */
    public boolean isQueryReuseEnabled();

    /**
     * This is checked before returning spooled results for a query.
     */
    public boolean isReuseOfParameterizedQueriesAllowed();

    /**
     * This is to replay query, instead of making a query from database.
     * 
     * @param info
     *            the cursor information of the query.
     * @param context
     *            the data context.
     */
    public ITabularResultSet getResultSet(CursorInfo info, XDataContext context);

    /**
     * This method will purge the cached result set from memory or disk if
     * present
     * 
     * @param name
     *            the query name
     */
    public void removeQueryByName(String name);

    /**
     * This is the information that is passed from the various cursor
     * implementations to the factory.
     */
    public static class CursorInfo {
        /**
         * Name, query item list and execution plan are set only by the constructor and have no
         * setters.
         */
        private XNode executionPlan;
        private SQLQueryItemList queryItemList;
        /**
         * Stays null until setCollation is called.
         */
        private String collation = null;
        private IDataSource dataSource = null;
        private String name = null;

        public CursorInfo(String theName, SQLQueryItemList qil, XNode ep,
                IDataSource aDataSource) {
            queryItemList = qil;
            executionPlan = ep;
            dataSource = aDataSource;
            name = theName;
        }

        public SQLQueryItemList getQueryItemList() {
            return queryItemList;
        }

        public XNode getExecutionPlan() {
            return executionPlan;
        }

        /**
         * This sets the collation before the cursor is invoked.
         * 
         * @param theCollation
         */
        public void setCollation(String theCollation) {
            collation = theCollation;
        }

        public String getCollation() {
            return collation;
        }

        public IDataSource getDataSource() {
            return dataSource;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns null if the cursor was built with a null name.
         */
        public String toString() {
            return getName();
        }
    }
}
