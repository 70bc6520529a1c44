/*
 * Creates query-text buffers in one of two modes, fixed when the factory is constructed.
 * Formatting mode prints each stored line on its own row, indented four spaces per level and
 * joined by CRLF. Plain mode joins the non-empty lines on one row with single spaces and breaks
 * with CRLF around native-SQL lines. The shared instances ff and nf let copy and flatten return
 * buffers in the same mode as their source.
 */
package com.norbevia.xqe.ast.sql.util;

public class SQLQueryTextFactory
{
    boolean formatting = true;

    /**
     * These shared instances are used by the nested classes so that copies and flattened results
     * keep their mode. ff yields formatting buffers and nf yields plain ones.
     */
    static SQLQueryTextFactory ff = new SQLQueryTextFactory(true);

    static SQLQueryTextFactory nf = new SQLQueryTextFactory(false);

    public SQLQueryTextFactory(boolean theFormatting)
    {
        formatting = theFormatting;
    }

    /**
     * Each call returns a new, empty buffer, so callers never share line lists through the
     * factory.
     */
    public SQLQueryText getSqlQueryText()
    {
        if (formatting)
        {
            return new SQLQueryTextFormatting();
        }
        else
        {
            return new SQLQueryTextPlain();
        }
    }

    static class SQLQueryTextFormatting extends SQLQueryText
    {
        @Override
        public SQLQueryText flatten(int entriesPerLine)
        {
            // Packs up to entriesPerLine source lines into each output line and drops their indent
            // levels. For five lines a–e with entriesPerLine 2, the result is "ab", "cd", "e".
            // With entriesPerLine 0 or less, the else branch runs every time, so each source line
            // gets its own output line.
            SQLQueryText temp = ff.getSqlQueryText();

            int entryCount = 0;
            for (int i = 0; i < getNumberOfLines(); i++)
            {
                if (entryCount < entriesPerLine)
                {
                    temp.appendString(lines.get(i).getLine());
                    entryCount++;
                }
                else
                {
                    // current line is full: start a new one with this entry
                    temp.addLine();
                    temp.appendString(lines.get(i).getLine());
                    entryCount = 1;
                }
            }

            return temp;
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            int numberOfLines = getNumberOfLines();

            for (int i = 0; i < numberOfLines; i++)
            {
                // The CRLF goes only between lines, so there is no trailing break, and an empty
                // buffer renders as "".
                if (i > 0)
                {
                    builder.append("\r\n");
                }

                SQLQueryLine queryLine = getLines().get(i);

                String line = queryLine.getLine();
                int indent = queryLine.getIndentLevel();

                appendIndent(builder, indent);
                builder.append(line);
            }

            return builder.toString();
        }

        /**
         * A negative indent level adds nothing, because the loop body never runs.
         */
        protected void appendIndent(StringBuilder builder, int indentLevel)
        {
            for (int i = 0; i < indentLevel; i++)
            {
                builder.append("    ");
            }
        }

        @Override
        public SQLQueryText copy()
        {
            // Builds a new formatting buffer from ff and adds the result of SQLQueryLine.copy for
            // each line, in order.
            SQLQueryText copy = ff.getSqlQueryText();
            for (int i = 0; i < this.getNumberOfLines(); i++)
            {
                copy.addLine(lines.get(i).copy());
            }

            return copy;
        }
    }

    static class SQLQueryTextPlain extends SQLQueryText
    {
        private static final char SPACE_CHARACTER = ' ';

        @Override
        public SQLQueryText flatten(int entriesPerLine)
        {
            // Plain mode returns this same object rather than a new buffer, so changes made to the
            // result also change this buffer.
            return this;
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            int numberOfLines = getNumberOfLines();

            boolean nativeSQLStatement = false;
            for (int i = 0; i < numberOfLines; i++)
            {
                SQLQueryLine queryLine = getLines().get(i);
                String line = queryLine.getLine();

                // Empty lines are skipped entirely, so they add neither spaces nor breaks.
                if (!line.isEmpty())
                {
                    // append a single SPACE_CHARACTER if previous line didn't have a trailing
                    // space and current one does not begin with it
                    if (builder.length() > 0 && builder.charAt(builder.length() - 1) != SPACE_CHARACTER && line.charAt(0) != SPACE_CHARACTER)
                    {
                        builder.append(" ");
                    }

                    // add a newline whenever we have an entering or leaving a native SQL block
                    if (queryLine.isNativeSQL() || nativeSQLStatement)
                    {
                        // The flag holds the native state of the last non-empty line. For "SELECT
                        // x", native "abc", "FROM t", the output is "SELECT x \r\nabc \r\nFROM t".
                        // The space is added before each CRLF, and every native line gets its own
                        // break.
                        builder.append("\r\n");

                        if (nativeSQLStatement != queryLine.isNativeSQL())
                        {
                            nativeSQLStatement = queryLine.isNativeSQL();
                        }
                    }

                    builder.append(line);
                }
            }

            return builder.toString();
        }

        @Override
        public SQLQueryText copy()
        {
            // Copies go through nf so the result stays in plain mode.
            SQLQueryText copy = nf.getSqlQueryText();
            for (int i = 0; i < this.getNumberOfLines(); i++)
            {
                copy.addLine(lines.get(i).copy());
            }

            return copy;
        }
    }
}
