/*
 * Writes diagnostic log output for a TM1 cellset: a summary line first, then details for each
 * axis, then details for the cells. Each detail section checks its own log category. At INFO it
 * logs counts and a table header of field indices, types and names. At TRACE it also loops over
 * the tuple or cell rowset and logs every row as table lines. Rows are collected in a
 * TabularPrinter, widths are computed, and then the header and the rows are printed to separate
 * StringWriters and logged as separate INFO and TRACE messages. logCellset is the only public
 * entry point, and it handles axes before cells.
 */
package com.norbevia.xqe.data.providers.olap.tm1.data;

import com.norbevia.xqe.data.providers.olap.tm1.TM1Log;
import com.norbevia.xqe.data.providers.olap.tm1.util.TabularPrinter;
import com.norbevia.xqe.trace.LogLevel;
import com.ibm.norbevia.tm1.Axis;
import com.ibm.norbevia.tm1.Cellset;
import com.ibm.norbevia.tm1.Field;
import com.ibm.norbevia.tm1.FieldType;
import com.ibm.norbevia.tm1.Rowset;
import com.ibm.norbevia.tm1.TM1Exception;

import java.io.StringWriter;
import java.util.Arrays;

/**
 * Holds the cellset given at construction. A null cellset is accepted and is reported as an error
 * when logging is attempted.
 */
public class TM1ViewLogger {
    private final Cellset mCellset;
    /**
     * These fragments are shared by the axis and cell sections so that both messages have the same
     * layout.
     */
    private static final String NEWLINE_AXIS_COLON = "\n Axis:"; //$NON-NLS-1$
    private static final String NEWLINE = "\n"; //$NON-NLS-1$
    private static final String SPACE_FIELDS = " fields"; //$NON-NLS-1$
    private static final String COLON_NEWLINE = ":\n"; //$NON-NLS-1$
    private static final String DOT = "."; //$NON-NLS-1$

    public TM1ViewLogger(Cellset cellset) {
        mCellset = cellset;
    }
    
    /**
     * With TRACE enabled, both sections loop on getNext until it returns false, which moves the
     * cellset and tuple rowset cursors. Callers that read the cellset afterwards must take that
     * into account.
     */
    public void logCellset() throws TM1Exception {
        if (mCellset == null) {
            TM1Log.TM1LogWrapper.log(TM1Log.DATA_VIEW, LogLevel.ERROR, "The Cellset is null."); //$NON-NLS-1$
            return;
        }

        // The identity hash gives each cellset object a number that tags the summary line; it is
        // not guaranteed to be unique across cellsets.
        int viewId = System.identityHashCode(mCellset);
        TM1Log.TM1LogWrapper.log(TM1Log.DATA_VIEW, LogLevel.INFO,
            "Cellset [CELLSET_ID=%s] has %d axes and %d cells.", //$NON-NLS-1$
                viewId, mCellset.getAxisCount(), mCellset.getCount());
        // Axes are logged before cells. Each section checks its own category, so either one may be
        // skipped.
        logAxisInfo();
        logCellInfo();
    }    
    
    private void logAxisInfo() throws TM1Exception {
        // The whole axis section is skipped unless DATA_VIEW_AXES is on for INFO. TRACE is read
        // once here, so every axis uses the same setting.
        if (!TM1Log.DATA_VIEW_AXES.isOn(LogLevel.INFO)) {
            return;
        }
        
        boolean isAxesTraceLevelOn = TM1Log.DATA_VIEW_AXES.isOn(LogLevel.TRACE);
        Axis [] axes = mCellset.getAxes();
        for (int axisInx = 0; axisInx < axes.length; ++axisInx) {
            Axis axis = axes [axisInx];
            StringBuilder axisBuffer = new StringBuilder();
            axisBuffer.append(NEWLINE_AXIS_COLON).append(axisInx).append(", dimensions:"); //$NON-NLS-1$
            axisBuffer.append(Arrays.toString(axis.getDimensionNames()));
            
            Rowset tupleRowset = axis.getTupleRowset();
            long rowsetSize = tupleRowset.getCount();
            Field[] fields = tupleRowset.getFields();
            // Types are captured once per axis, so buildRow can switch on them for every tuple
            // without fetching them again.
            FieldType[] fieldTypes = getFieldTypes(fields);
            
            int numFields = fields.length;
            // For axis 1 with 4 tuples and 2 fields, the message so far reads "\n Axis:1,
            // dimensions:[...]\n4 tuples, 2 fields", and then either a period or a colon and the
            // header table follows.
            axisBuffer.append(NEWLINE).append(rowsetSize).append(" tuples, ") //$NON-NLS-1$
                .append(fields.length).append(SPACE_FIELDS);
            
            // An empty rowset, or one without fields, gets only a period and no table, and none of
            // its rows are read.
            if ((rowsetSize == 0) || (numFields == 0)) {
                axisBuffer.append(DOT);
                TM1Log.DATA_VIEW_AXES.log(LogLevel.INFO, axisBuffer.toString());
                continue;
            }
            axisBuffer.append(COLON_NEWLINE);
            
            final int NUM_SPACES = 2;
            TabularPrinter tabularPrinter = new TabularPrinter(numFields, NUM_SPACES);
            tabularPrinter.addHeader(buildFieldHeader(fields));
            // Rows are read only at TRACE. At INFO the printer holds just the header, so only the
            // header goes into the width computation.
            if (isAxesTraceLevelOn) {
                while (tupleRowset.getNext()) {
                    tabularPrinter.addRow(buildRow(tupleRowset, fieldTypes));
                }
            }
            // Called after all rows are added and before anything is printed, so the header and
            // the rows are printed with the same computed widths.
            tabularPrinter.computeColumnWidths();
            
            // The header table is written to its own writer so it can be appended to the INFO
            // message.
            StringWriter headerWriter = new StringWriter(tabularPrinter.getTotalColumnWidth());
            tabularPrinter.setOutput(headerWriter);            
            tabularPrinter.printHeaders();
            
            axisBuffer.append(headerWriter.toString());
            TM1Log.DATA_VIEW_AXES.log(LogLevel.INFO, axisBuffer.toString());
            
            // Rows go into a separate TRACE message that starts with a newline and a border line,
            // so the INFO message stays at header size.
            if (isAxesTraceLevelOn) {
                // Initial capacity is the table width times the tuple count, which reserves about
                // one line per tuple.
                StringWriter rowStream = new StringWriter((int)(tabularPrinter.getTotalColumnWidth() * rowsetSize));
                rowStream.append(NEWLINE);
                tabularPrinter.setOutput(rowStream);
                tabularPrinter.printBorder();
                tabularPrinter.printRows();
                TM1Log.DATA_VIEW_AXES.log(LogLevel.TRACE, rowStream.toString());
            }
        }        
    }
        
    /**
     * Builds one header label per field from its index, a type letter and its name. For example,
     * an Integer field named Ordinal at position 0 becomes "0I:Ordinal", and a field of any
     * unlisted type gets the letter U.
     */
    private String [] buildFieldHeader(Field[] fields) {
        int fieldInx = 0;
        String[] fieldInfoArray = new String[fields.length];
        for (Field field : fields) {
            StringBuilder fieldInfoBuilder = new StringBuilder();
            fieldInfoBuilder.append(fieldInx);
            switch (field.Type) {
            case Integer:
                fieldInfoBuilder.append("I:"); //$NON-NLS-1$
                break;
            case String:
                fieldInfoBuilder.append("S:"); //$NON-NLS-1$
                break;
            case Double:
                fieldInfoBuilder.append("D:"); //$NON-NLS-1$
                break;
            case Boolean:
                fieldInfoBuilder.append("B:"); //$NON-NLS-1$
                break;
            case Error:
                fieldInfoBuilder.append("E:"); //$NON-NLS-1$
                break;
            default: 
                fieldInfoBuilder.append("U:"); //$NON-NLS-1$
                break;
            }
            fieldInfoBuilder.append(field.Name);
            fieldInfoArray[fieldInx] = fieldInfoBuilder.toString();
            
            ++fieldInx;
        }
        return fieldInfoArray;
    }
    
    /**
     * Reads the current row by field position and turns each value into text. Error and unknown
     * fields get fixed placeholders and their values are never read. Any Rowset can be passed,
     * including the cellset itself, as logCellInfo does.
     */
    private String [] buildRow(Rowset tupleRowset, FieldType [] fieldTypes) throws TM1Exception {
        String [] row = new String [fieldTypes.length];
        for (int fieldInx = 0; fieldInx < fieldTypes.length; ++fieldInx) {
            switch (fieldTypes [fieldInx]) {
            case Integer:
                row [fieldInx] = String.valueOf(tupleRowset.getIntegerField(fieldInx));
                break;
            case String:
                row [fieldInx] = tupleRowset.getStringField(fieldInx);
                break;
            case Double:
                row [fieldInx] = String.valueOf((tupleRowset.getDoubleField(fieldInx)));
                break;
            case Boolean:
                row [fieldInx] = String.valueOf(tupleRowset.getBooleanField(fieldInx));
                break;
            case Error:
                row [fieldInx] = "Error"; //$NON-NLS-1$
                break;
            default:
                row [fieldInx] = "Unknown"; //$NON-NLS-1$
                break;
            }
        }
        return row;
    }
    
    /**
     * Copies the field types into a new array that the caller may overwrite, as logCellInfo does
     * for the VALUE column.
     */
    private FieldType [] getFieldTypes(Field [] fields) {
        FieldType [] fieldTypes = new FieldType [fields.length];
        for (int fieldInx = 0; fieldInx < fields.length; ++fieldInx) {
            fieldTypes [fieldInx] = fields [fieldInx].Type;
        }
        return fieldTypes;
    }
    
    /**
     * Follows the same steps as logAxisInfo, but for the cellset's own cells, and is gated by
     * DATA_VIEW_CELLS.
     */
    private void logCellInfo() throws TM1Exception {
        if (!TM1Log.DATA_VIEW_CELLS.isOn(LogLevel.INFO)) {
            return;
        }
        
        boolean isCellsTraceLevelOn = TM1Log.DATA_VIEW_CELLS.isOn(LogLevel.TRACE);
        StringBuilder cellBuffer = new StringBuilder();
        long numCells = mCellset.getCount();
        Field [] fields = mCellset.getFields();
        FieldType [] fieldTypes = getFieldTypes(fields);
        int numFields = fields.length;
        cellBuffer.append(NEWLINE).append(numCells).append(" cells, ") //$NON-NLS-1$
            .append(numFields).append(SPACE_FIELDS);
        
        if ((numCells == 0) || (numFields == 0)) {
            cellBuffer.append(DOT);
            TM1Log.DATA_VIEW_CELLS.log(LogLevel.INFO, cellBuffer.toString());
            return;
        }
        cellBuffer.append(COLON_NEWLINE);
        
        final int NUM_SPACES = 2;
        TabularPrinter tabularPrinter = new TabularPrinter(numFields, NUM_SPACES);
        // The header is built from the original field types before any cell is read, so the type
        // letter of the VALUE column comes from getFields and not from the per-cell types.
        tabularPrinter.addHeader(buildFieldHeader(fields));

        if (isCellsTraceLevelOn) {
            // A result of -1 means there is no VALUE field; the types then stay as they were
            // captured.
            long valueFieldInx = mCellset.getFieldIndex("VALUE"); //$NON-NLS-1$
            while (mCellset.getNext()) {
                /* The data type of the VALUE field is refreshed for each cell.
                 */
                if (valueFieldInx != -1) {
                    // Overwrites the shared types array so that buildRow reads VALUE with the
                    // current cell's type; all other columns keep the types captured up front.
                    fieldTypes [(int)valueFieldInx] = mCellset.getFieldType(valueFieldInx);
                }
                tabularPrinter.addRow(buildRow(mCellset, fieldTypes));
            }
        }
        tabularPrinter.computeColumnWidths();
        
        StringWriter headerWriter = new StringWriter(tabularPrinter.getTotalColumnWidth());
        tabularPrinter.setOutput(headerWriter);            
        tabularPrinter.printHeaders();        

        cellBuffer.append(headerWriter.toString());
        TM1Log.DATA_VIEW_CELLS.log(LogLevel.INFO, cellBuffer.toString());
        
        if (isCellsTraceLevelOn) {
            // Sized as table width times cell count; for example, a 40-character table with 10
            // cells reserves 400 characters.
            StringWriter cellWriter = new StringWriter((int)(tabularPrinter.getTotalColumnWidth() * numCells));
            cellWriter.append(NEWLINE);
            tabularPrinter.setOutput(cellWriter);
            tabularPrinter.printBorder();
            tabularPrinter.printRows();
            TM1Log.DATA_VIEW_CELLS.log(LogLevel.TRACE, cellWriter.toString());
        }
    }
}
