package com.norbevia.xqe.ast.sql.util;

import java.util.TreeMap;

/**
 * This class is container/formatter for multiple cursor names and their SQL
 * statements. Each SQL statement is stored with its unique name.
 */
public class SQLCursorCollectionFormatter {

    /**
     * NEWLINE String.
     */
    private static final String NEWLINE = "\r\n";

    /**
     * TreeMap to store cursor SQLs. Here key is the unique name of cursor and
     * value is SQL statements.
     */
    private TreeMap<String, String> cursorSQLs;

    /**
     * Constructor.
     */
    public SQLCursorCollectionFormatter() {
        // A TreeMap keeps the cursors sorted by name, which fixes the output order in
        // getFormattedString.
        this.cursorSQLs = new TreeMap<String, String>();
    }

    /**
     * This method returns TreeMap which contains cursor SQLs.
     * 
     * @return TreeMap
     */
    public TreeMap<String, String> getCursors() {
        return cursorSQLs;
    }

    /**
     * This method stores the SQL text with cursor name. If a SQL text is
     * already stored for the cursor name, the call is ignored.
     * 
     * @param cursorName
     *            String
     * @param cursorSQLText
     *            String
     */
    public void addSQLCursorText(String cursorName, String cursorSQLText) {
        // The first text stored for a name wins; later calls with the same name do not overwrite
        // it.
        if (cursorSQLs.containsKey(cursorName)) {
            // SQL Text with this cursor Name is already stored.
            return;
        }
        cursorSQLs.put(cursorName, cursorSQLText);
    }

    /**
     * Adds all the SQLs stored in the TreeMap to a single String
     * and returns it. Each SQL along with its name is formatted
     * properly and added in result.
     * 
     * @return String
     */
    public String getFormattedString() {
        StringBuilder result = new StringBuilder();
        int i = 0;
        for (String cursorName : cursorSQLs.keySet()) {
            // Separators go only between entries, so the result has no leading or trailing blank
            // lines and is empty when no cursor is stored.
            if (i > 0) {
                // add newlines before appending a new cursor name and its SQL
                result.append(NEWLINE);
                result.append(NEWLINE);
            }
            String sqlText = cursorSQLs.get(cursorName);
            result.append(cursorName);
            result.append(":");
            result.append(NEWLINE);
            result.append(NEWLINE);
            result.append(sqlText);
            i++;
        }
        return result.toString();
    }
}
