package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Adapter class for SAP table data.
 * 
 */
public class SAPTable implements SAPQueryTable, SAPConstants
{
    /**
     * Reads RFC_READ_TABLE style output: each DATA row is one fixed-width string, and FIELDS gives
     * each column's offset and length within it.
     */
    private static final SAPLogger logger = SAPLoggerFactory.getLogger(SAPTable.class);
    
    /**
     * data table
     */
    private final JCoTable data;
    
    /**
     * Fields table
     */
    private final JCoTable fields;
    
    /**
     * Server character encoding.
     */
    private final String serverCharSet;
    
    /**
     * Maximum field length of the Data result.
     */
    private final int fieldLen;

    /**
     * field name to index map.
     */
    private Map<String, Integer> fieldIndex;
    
    /**
     * Field meta data array.
     */
    private SAPFieldMetadata[] tableFields;
    
    /**
     * whether to use server character encoding or not.
     */
    private boolean useServerEncoding = false;
    
    private boolean moveToFirstRow = true;

    /**
     * Public constructor.
     * 
     * @param tabledata
     *            parameter list holding the DATA and FIELDS tables
     * @param client
     *            SAP client
     */
    public SAPTable(JCoParameterList tabledata, SAPClient client)
    {
        JCoTable datatable = null;
        JCoTable fieldstable = null;
        if (tabledata != null)
        {
            datatable = tabledata.getTable("DATA");
            fieldstable = tabledata.getTable("FIELDS");
        }
        this.data = datatable;
        this.fields = fieldstable;
        this.fieldLen = client.getTableReadFunDataFieldMaxLength();
        if (data != null && !data.isEmpty())
        {
            // Places the JCo cursor on row 0, so the first next() only reports whether rows exist
            // and does not advance.
            data.firstRow();
        }
        parseFields();
        serverCharSet = client.getServerCharSet();
        if (serverCharSet != null)
        {
            useServerEncoding = true;
        }
    }

    /**
     * move to next row of data if available.
     * 
     * @return true if data available for next row.
     */
    @Override
    public boolean next()
    {
        // next() assumes DATA is present; with a null parameter list, data is null and this call
        // throws.
        if(moveToFirstRow)
        {
            moveToFirstRow = false;
            return !data.isEmpty();
        }
        return data.nextRow();
    }

    /**
     * Returns field value in string format.
     * 
     * @param obj
     *            field metadata
     * @return trimmed field value, or null if the field lies beyond the row
     */
    protected String getFieldValue(SAPFieldMetadata obj)
    {
        int offset = obj.getOffset();
        int len = obj.getLength();
        int rowdatalen = -1;
        String fieldValue = null;
        if (useServerEncoding)
        {
            try
            {
                // Offsets are counted in bytes of the server charset, so the row is encoded before
                // slicing; counting in chars would shift fields after any multi-byte character.
                byte[] byteArray = data.getString(0).getBytes(serverCharSet);
                rowdatalen = byteArray.length;
                // A field cut short by trailing-space truncation is read only up to the end of the
                // row; a field that starts past the end yields null. For example, offset 10,
                // length 5 on an 12-byte row gives 2 bytes.
                if ((offset + len) <= rowdatalen)
                {
                    fieldValue = new String(byteArray, offset, len, serverCharSet);
                }
                else if (offset < rowdatalen)
                {
                    fieldValue = new String(byteArray, offset, rowdatalen - offset, serverCharSet);
                }
            }
            catch (UnsupportedEncodingException e)
            {
                throw new ERPException(e);
            }
        }
        else
        {
            String row = data.getString(0);
            rowdatalen = row.length();
            if ((offset + len) <= rowdatalen)
            {
                fieldValue = row.substring(offset, offset + len);
            }
            else if (offset < rowdatalen)
            {
                fieldValue = row.substring(offset);
            }
            
            if (fieldValue != null)
            {
                // Makes a fresh String from the substring's characters.
                fieldValue = new String(fieldValue.toCharArray());
            }
        }
        
        if (fieldValue != null)
        {
            // Fixed-width padding is removed, so a field that is entirely blank comes back as an
            // empty string.
            fieldValue = fieldValue.trim();
        }
        return fieldValue;
    }

    /**
     * Parse the field data from field table to identify field names, field
     * types, field lengths and offsets.
     */
    private void parseFields()
    {
        if (fields != null)
        {
            fieldIndex = new HashMap<String, Integer>();
            List<SAPFieldMetadata> fieldList = new ArrayList<SAPFieldMetadata>();
            // The do/while reads the current row before checking for more, so an empty FIELDS
            // table would still be read once at row 0.
            fields.firstRow(); // Reset to start

            int index = 0;
            String fieldName = null;
            do
            {
                final int fieldLength = fields.getInt(2);
                fieldName = fields.getString(0);
                
                /*
                 * Ignore the field if it is longer than fieldLen - length of
                 * field returned by DATA parameter in the RFC invocation.
                 */
                if (fieldLength <= fieldLen)
                {
                    final char fieldType = fields.getChar(3);
                    final int fieldOffset = fields.getInt(1);
                    final String fieldDesc = fields.getString(4);
                    
                    SAPFieldMetadata fieldmeta = SAPFieldMetadata.getSAPFieldMetadata(fieldName, fieldDesc, fieldType,
                        fieldOffset, fieldLength, 0);
                    fieldList.add(fieldmeta);
                    fieldIndex.put(fieldName, index++);
                }
                else
                {
                    logger.info("FIELD_IGNORED " + fieldName
                        + " is ignored as its length exceeds maximum table row length.");
                }
            }
            while (fields.nextRow());
            tableFields = fieldList.toArray(new SAPFieldMetadata[index]);
        }
    }

    /**
     * returns field at given index.
     * 
     * @param index
     *            field index
     * @return field metadata
     */
    protected SAPFieldMetadata getField(int index)
    {
        return tableFields[index];
    }

    /**
     * return field value as string on given field name.
     * 
     * @param name
     *            field name
     * @return field value
     */
    @Override
    public String getFieldValue(String name)
    {
        // An unknown or skipped field name has no entry, and unboxing it throws
        // NullPointerException.
        int index = fieldIndex.get(name).intValue();
        SAPFieldMetadata field = tableFields[index];
        return getFieldValue(field);
    }

    /**
     * Returns the field metadata array.
     * 
     * @return field metadata array
     */
    protected SAPFieldMetadata[] getFields()
    {
        return tableFields;
    }

    /**
     * Returns number of rows for the table.
     * 
     * @return number of rows, 0 if there is no data table
     */
    protected int getRowCount()
    {
        int count = 0;
        if (data != null)
        {
            count = data.getNumRows();
        }
        return count;
    }
}
