package com.norbevia.xqe.ast.sql.util;

/**
 * This class represents one line in the Formatter process. 
 * This class includes the indent level for that line and 
 * additionally if this is a line is related to the an
 * existing NativeSQL user SQL expression source.
 * This is all represented by a String Buffer.
 * <BR><BR>
 * This is a helper class to simplify the Formatter process
 * in complicated use cases.
 *
 */
public class SQLQueryLine {

    // Variables to store indent level
    // and if this is part of a set of Native SQL lines.
    private int iLevel;
    private boolean isNativeSQL;
    private StringBuilder line;

    /**
     * Default constructor.
     */
    public SQLQueryLine() {
        iLevel = 0;
        isNativeSQL = false;
        line = new StringBuilder();
    }

    /**
     * Alternate Constructor.
     * 
     * @param indentLevel int
     * @param isPartOfNativeSQL boolean
     * @param string String
     */
    public SQLQueryLine(int indentLevel,
            boolean isPartOfNativeSQL,
            String string) {
        this.iLevel = indentLevel;
        this.isNativeSQL = isPartOfNativeSQL;
        // The given string is copied into a new builder, so later appends do not affect the
        // caller's string.
        this.line = new StringBuilder(string);
    }

    /**
     * String representation of the Class, good for debugging.
     * 
     * @return String
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("Indent Level ");
        s.append(iLevel);
        s.append(" Is Native SQL ");
        s.append(isNativeSQL);
        s.append(" String ");
        s.append(line.toString());
        return s.toString();
    }

    /**
     * Get the Indent Level for the line. All the indentation
     * will be used when this line is later converted to String.
     * 
     * @return int
     */
    public int getIndentLevel() {
        return iLevel;
    }

    /**
     * Set the Indentation level.
     * 
     * @param indentLevel int
     */
    public void setIndentLevelLine(int indentLevel) {
        this.iLevel = indentLevel;
    }
    /**
     * Get flag which indicates if this line is part of a set of lines
     * which are part of a complex native SQL expression.
     * 
     * @return boolean
     */
    public boolean isNativeSQL() {
        return isNativeSQL;
    }

    /**
     * Set the flag to indicate that is part of an Native SQL expression.
     * 
     * @param isPartOfNativeSQL boolean
     */
    public void setIsNativeSQL(boolean isPartOfNativeSQL) {
        this.isNativeSQL = isPartOfNativeSQL;
    }

    /**
     * Get the current String for this line.
     * 
     * @return String
     */
    public String getLine() {
        return line.toString();
    }

    /**
     * Append a String to the current line.
     * 
     * @param string String
     */
    public void appendLine(String string) {
        this.line.append(string);
    }

    /**
     * Insert the content of the String at the begining of the line.
     * 
     * @param string String
     */
    public void prependLine(String string) {
        // Replaces the builder rather than inserting, which builds the combined text in one pass.
        StringBuilder newLine = new StringBuilder(string);
        newLine.append(this.line.toString());
        this.line = newLine;
    }

    /**
     * Return a copy of the current object with a copy of the internal
     * StringBuilder.
     * 
     * @return SQLQueryLine
     */
    public SQLQueryLine copy() {
        // The copy gets its own builder, so appends to either line do not show in the other.
        return new SQLQueryLine(iLevel, isNativeSQL, line.toString());
    }
}
