package com.norbevia.xqe.data.providers.olap.tm1.util;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class to make formatting content of a rowset in tabular form easier.
 *
 */
public class TabularPrinter {
    private static final String NULL_PLACEHOLDER = "-";
    private static final String BORDER = "=";
    private static final String SPACE = " ";

    private final int mNumCol;
    private final int mGap;
    private final int[] mColumnWidths;
    private final List<String[]> mHeaders = new ArrayList<String[]>();
    private final List<String[]> mRows = new ArrayList<String[]>();

    private PrintWriter mPrinter = null;

    /**
     * Construct a printer with the number of columns and additional spacing to add between
     * columns.
     *
     * @param numCol Number of columns in the table
     * @param gap Number of spaces between fields
     */
    public TabularPrinter(int numCol, int gap) {
        // numCol is expected to match the length of every header and row; shorter arrays throw,
        // and extra entries are ignored.
        mNumCol = numCol;
        mGap = gap;
        mColumnWidths = new int[numCol];
    }

    /**
     * Sets the output stream.
     *
     * @param printWriter The stream where output will be written.
     */
    public void setOutput(PrintWriter printWriter) {
        mPrinter = printWriter;
    }

    /**
     * Sets the output stream.
     *
     * @param writer The stream where output will be written.
     */
    public void setOutput(Writer writer) {
        // Auto-flush is on, so each println reaches the underlying writer straight away.
        mPrinter = new PrintWriter(writer, true);
    }

    /**
     * Sets the output stream.
     *
     * @param os The stream where output will be written.
     */
    public void setOutput(OutputStream os) {
        setOutput(new OutputStreamWriter(os));
    }

    /**
     * Add table headers to the document. This can be useful in cases where the headers wrap
     * on multiple lines rather than prepend a column name to each row. Rows that graphically
     * appear as Lbl1: Lbl2: Lbl3 could be represented as three distinct rows.
     *
     * @param header Headers to add
     */
    public void addHeader(String[] header) {
        // A copy is stored so that the caller can reuse its array, but computeColumnWidths
        // replaces nulls in this copy.
        mHeaders.add(Arrays.copyOf(header, header.length));
    }

    /**
     * Add a row to the table
     *
     * @param row Row data
     */
    public void addRow(String[] row) {
        mRows.add(Arrays.copyOf(row, row.length));
    }

    /**
     * Prepares the printer to represent the contents of a different rowset.
     */
    public void clearHeaders() {
        mHeaders.clear();
    }

    /**
     * Prepares the printer to represent the contents of a different rowset.
     */
    public void clearRows() {
        mRows.clear();
        // Widths are reset with the rows even when headers are kept, so they must be recomputed
        // before printing.
        for (int i = 0; i < mColumnWidths.length; i++) {
            mColumnWidths[i] = 0;
        }
    }

    /**
     * The column widths must be computed before writing output.
     */
    public void computeColumnWidths() {
        for (String[] row : mHeaders) {
            for (int i=0; i<mNumCol; i++) {
                // Nulls are replaced with "-" in place, so the print methods can assume non-null
                // cells.
                if (row[i] == null) row[i] = NULL_PLACEHOLDER;
                final int len = row[i].length();
                if (mColumnWidths[i] < len) {
                    mColumnWidths[i] = len;
                }
            }
        }

        for (String[] row : mRows) {
            for (int i=0; i<mNumCol; i++) {
                if (row[i] == null) row[i] = NULL_PLACEHOLDER;
                if (mColumnWidths[i] < row[i].length()) {
                    mColumnWidths[i] = row[i].length();
                }
            }
        }
    }

    /**
     * Get the size of the table, including separator spacing.
     *
     * @return Total width of document.
     */
    public int getTotalColumnWidth() {
        int total = 0;
        for (int colWidth : mColumnWidths) {
            // Counts a gap after every column, one more than printBorder draws between columns.
            total  += colWidth + mGap;
        }
        return total;
    }

    /**
     * Write the headers to the output stream.
     */
    public void printHeaders() {
        for (String[] row : mHeaders) {
            for (int i = 0; i<mNumCol; i++) {
                final int availableSpace = mColumnWidths[i];
                mPrinter.print(row[i]);
                // The last column gets no padding, so lines carry no trailing spaces.
                if (i < mNumCol - 1) {
                    // Pads to the column width plus the gap; e.g. width 5, cell "ab", gap 2 gives
                    // 5 spaces.
                    printSpaces(availableSpace - row[i].length() + mGap);
                }
            }
            mPrinter.println();
        }
    }

    /**
     * Write the rows to the output stream.
     */
    public void printRows() {
        for (String[] row : mRows) {
            for (int i = 0; i<mNumCol; i++) {
                mPrinter.print(row[i]);
                if (i < mNumCol - 1) {
                    printSpaces(mColumnWidths[i] - row[i].length() + mGap);
                }
            }
            mPrinter.println();
        }
    }

    /**
     * Writes the specified number of spaces to the output stream.
     *
     * @param count Number of spaces to write
     */
    private void printSpaces(int count) {
        for(int i = 0; i < count; i++) {
            mPrinter.print(SPACE);
        }
    }

    /**
     * Writes the border to the output stream.
     */
    public void printBorder() {
        for (int i = 0; i < mNumCol; i++) {
            for (int j = 0; j < mColumnWidths[i]; j++) {
                mPrinter.print(BORDER);
            }
        }
        // Only numCol - 1 gaps are drawn, so the border matches the width of a printed line.
        for (int i = 0; i < mNumCol - 1; i++) {
            for (int j = 0; j < mGap; j++) {
                mPrinter.print(BORDER);
            }
        }
        mPrinter.println();
    }
}
