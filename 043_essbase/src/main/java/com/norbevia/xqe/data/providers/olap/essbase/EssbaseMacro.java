/*
 * Wraps a substitution variable as a macro: a MacroRecord carrying the variable's name, its cube
 * and catalog, a data type and an expression text. The type and expression are derived from the
 * variable's value. They are recomputed when refreshCachedValue is called, or when
 * updateMacroIfRequired finds that updateIfRequired reports a change.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.record.MacroRecord;
import com.norbevia.xqe.metadata.record.RecordType;
import com.essbase.api.datasource.IEssCube;

public class EssbaseMacro extends EssbaseSubstitutionVariable {

    private static final String STR_SINGLEQUOTATION = "'";
    private static final String STR_DOUBLEQUOTATION = "\"";
    
    private MacroRecord macroRecord = null;

    /**
     * Constructor
     * 
     * @param connection
     *            EssbaseConnection object
     * @param substVariable
     *            identifies subsitution variable
     */
    public EssbaseMacro(EssbaseConnection connection, String substVariable[]) {
        // The superclass must hold the name and value before the record is built from them.
        super(substVariable);
        this.createMacroRecord(connection);
    }

    private void createMacroRecord(EssbaseConnection connection) {
        macroRecord = new MacroRecord();
        EssbaseWrappers essbaseAPI = connection.getEssAPI();
        IEssCube essCube = connection.getMetadataCache().getEssConnectionCube();

        macroRecord.setName(getSvName());
        macroRecord.setUniqueName(getSvName());
        macroRecord.setCaption(getSvName());
        macroRecord.setCatalogName(essbaseAPI.getCatalogName(essCube));
        macroRecord.setCubeName(essbaseAPI.getCubeName(essCube));
        // Comes after setUniqueName because the ID is built from the unique name.
        macroRecord.setUniqueId(RecordType.MACRO, macroRecord.getUniqueName());

        // The record must exist first, because deriving the type also writes the record's
        // expression.
        IDataType type = this.getMacroDataType();
        macroRecord.setDataType(type);
    }

    private IDataType getMacroDataType() {
        IDataType resultType = DataTypeFactory.getStringType();
        // Only a value wrapped in double quotes can become numeric; an unquoted 42 stays a string
        // and becomes the expression '42'.
        String expression = this.getSvValue().trim();

        // start with " and end with "
        if (expression.startsWith(STR_DOUBLEQUOTATION)
                && expression.endsWith(STR_DOUBLEQUOTATION)) {
            // remove quotation
            expression = expression.substring(1, expression.length() - 1);
            // An inner double quote keeps the whole value as a string, and the expression then
            // quotes the original, untrimmed stored value.
            if (expression.contains(STR_DOUBLEQUOTATION)) { //  "s1"s2" or "s1""s2" -> string
                expression = getSvValue();
            } 
            else {
                // The stripped text replaces the stored value, so "42" becomes 42 with integer
                // type, "4.2" becomes a float, and "abc" becomes the string expression 'abc'.
                this.setSvValue(expression);
                resultType = checkForNumericType(expression);
            }
        }

        if (resultType.equals(DataTypeFactory.getStringType())) {
            StringBuilder buf = new StringBuilder(STR_SINGLEQUOTATION);
            buf.append(this.getSvValue()).append(STR_SINGLEQUOTATION); // '...' mark for string
            macroRecord.setExpression(buf.toString());
        } 
        else {
            macroRecord.setExpression(expression);
        }
        
        return resultType;
    }

    private IDataType checkForNumericType(String expression) {
        try {
            // Long is tried first so that whole numbers become integers; Double also accepts forms
            // such as 1e3, which become floats.
            Long.parseLong(expression);
            return DataTypeFactory.getIntegerType();
        } 
        catch (NumberFormatException eInteger) {
            try {
                Double.parseDouble(expression);
                return DataTypeFactory.getFloatType();
            } catch (NumberFormatException eFloat) {
                return DataTypeFactory.getStringType();
            }
        }
    }
    
    /**
     * Updates the macro if required check based on the correct sub var
     * 
     * @param substitionVariable
     */
    public void updateMacroIfRequired(String[] substitionVariable) {
        // the data type is re-read only when updateIfRequired reports a change
        if (this.updateIfRequired(substitionVariable)) {
            IDataType type = this.getMacroDataType();
            macroRecord.setDataType(type);
        }
    }

    /**
     * refresh sv cache and update macro
     * 
     */
    public void refreshCachedValue(EssbaseConnection connection) {
        // Reloads the value through the connection before the type and expression are derived
        // again.
        this.refreshSVValue(connection);
        IDataType type = this.getMacroDataType();
        macroRecord.setDataType(type);
    }

    /**
     * get macro record
     * 
     */
    public MacroRecord getMacroRecord() {
        return macroRecord;
    }
}
