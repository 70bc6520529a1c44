/*
 * Holds a relational table's catalog, schema, name, type and remarks as a node of a RelModel
 * created with no parent. Columns and primary keys are stored as typed children of the table.
 * Cross references live in the model and are found by filtering the model's list against this
 * instance. populateFromRecord copies a provider table record, and the encode and decode methods
 * persist the five string properties either as XML elements or as flagged binary strings.
 */
package com.ibm.cognos.aurora.qls.model.physical.rel;

import com.ibm.cognos.aurora.api.model.physical.EPhysicalMetadataType;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelColumn;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelCrossReference;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelPrimaryKey;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelTable;
import com.ibm.cognos.aurora.api.query.provider.tabular.ITableRecord;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public final class RelTable extends AbstractRelMetadata implements IRelTable {
    
    private String mCatalogName;
    private String mSchemaName;
    private String mTableName;
    private String mTableType;
    private String mRemarks;
    
    public RelTable(RelModel model) {
        super(model, null);
    }

    @Override
    public EPhysicalMetadataType getType() {
        return EPhysicalMetadataType.REL_TABLE;
    }

    @Override
    public String getCatalogName() { return mCatalogName; }
    public void setCatalogName(String catalogName) { mCatalogName = catalogName; }
    
    @Override
    public String getSchemaName() { return mSchemaName; }
    public void setSchemaName(String schemaName) { mSchemaName = schemaName; }

    @Override
    public String getTableName() { return mTableName; }
    public void setTableName(String tableName) { mTableName = tableName; }
    
    public String getTableType() { return mTableType; }
    public void setTableType(String tableType) { mTableType = tableType; }

    public String getRemarks() { return mRemarks; }
    public void setRemarks(String remarks) { mRemarks = remarks; }
    
    /**
     * Only REL_COLUMN children are returned, so primary key children added by addPrimaryKey are
     * excluded.
     */
    public List<IRelColumn> getColumns() {
        return getChildren(EPhysicalMetadataType.REL_COLUMN, IRelColumn.class);
    }
    
    /**
     * Linear scan with case-sensitive equals that returns the first column whose name matches, or
     * null when none does. A table with columns ID and Name returns null for "id".
     */
    @Override
    public IRelColumn findColumn(String columnName) {
        for (IRelColumn col : getChildren(EPhysicalMetadataType.REL_COLUMN, IRelColumn.class)) {
            if (col.getColumnName().equals(columnName)) {
                return col;
            }
        }
        return null;
    }
    
    /**
     * Columns and primary keys both go through addChild and are told apart later by their metadata
     * type.
     */
    public void addColumn(IRelColumn column) {
        addChild(column);
    }
    
    @Override
    public List<IRelPrimaryKey> getPrimaryKeys() {
        return getChildren(EPhysicalMetadataType.REL_PRIMARY_KEY, IRelPrimaryKey.class);
    }
    
    public void addPrimaryKey(IRelPrimaryKey key) {
        addChild(key);
    }
    
    /**
     * Builds a new list on each call by scanning all of the model's cross references and keeping
     * those whose primary key table is this exact instance. Identity, not equality, is compared,
     * so a separate copy of the same table never matches.
     */
    public List<IRelCrossReference> getPKCrossReferences() {
        RelModel relModel = (RelModel) getModel();
        List<IRelCrossReference> result = new ArrayList<IRelCrossReference>();
        for (IRelCrossReference xref : relModel.getCrossReferences()) {
            if (xref.getPKTable() == this) {
                result.add(xref);
            }
        }
        return result;
    }
    
    /**
     * Same scan as getPKCrossReferences, but matching on the foreign key table.
     */
    public List<IRelCrossReference> getFKCrossReferences() {
        RelModel relModel = (RelModel) getModel();
        List<IRelCrossReference> result = new ArrayList<IRelCrossReference>();
        for (IRelCrossReference xref : relModel.getCrossReferences()) {
            if (xref.getFKTable() == this) {
                result.add(xref);
            }
        }
        return result;
    }
    
    public void populateFromRecord(ITableRecord record) {
        // The internal name is the bare table name without catalog or schema, so SALES.ORDERS and
        // HR.ORDERS both get ORDERS.
        setInternalName(record.getTableName());
        setSchemaName(record.getSchemaName());
        setCatalogName(record.getCatalogName());
        setTableName(record.getTableName());
        setTableType(record.getTableType());
        setRemarks(record.getRemarks());
    }

    @Override
    protected void encodePropertiesElement(Element elem, EncoderContext ctx) {
        
        // True only when the context holds Boolean.TRUE under stableTestOutput. An absent key or
        // any other value leaves normal output.
        boolean           stableTestOut    = Boolean.TRUE.equals (ctx.get ("stableTestOutput"));

        if (null != mCatalogName) {
            elem.addElement("catalogName").setText(mCatalogName);
        }

        if (null != mSchemaName) {
            elem.addElement("schemaName").setText(mSchemaName);
        }
        
        if (null != mTableName) {
            
            // In stable test output the real table name is replaced by a fixed placeholder so the
            // XML does not depend on it. Decoding such XML yields the placeholder as the table
            // name, while binary encoding always writes the real name.
            if (stableTestOut) {
                
                elem.addElement( "tableName").setText( "suppressed-for-mastering");
            }
            else {
                
                elem.addElement ("tableName").setText (mTableName);
            }
        }
        
        if (null != mTableType) {
            elem.addElement("tableType").setText(mTableType);
        }
        
        if (null != mRemarks) {
            elem.addElement("remarks").setText(mRemarks);
        }
    }


    @Override
    protected void decodePropertiesElement(Element elem, EncoderContext ctx) {
        // Each property is overwritten, and a missing element sets its field to null, so decoding
        // into an existing table keeps none of its earlier values.
        Element propElem;
        propElem = elem.element("catalogName");
        if (null != propElem) {
            mCatalogName = propElem.getText();
        }
        else {
            mCatalogName = null;
        }
        propElem = elem.element("schemaName");
        if (null != propElem) {
            mSchemaName = propElem.getText();
        }
        else {
            mSchemaName = null;
        }
        propElem = elem.element("tableName");
        if (null != propElem) {
            mTableName = propElem.getText();
        }
        else {
            mTableName = null;
        }
        propElem = elem.element("tableType");
        if (null != propElem) {
            mTableType = propElem.getText();
        }
        else {
            mTableType = null;
        }
        propElem = elem.element("remarks");
        if (null != propElem) {
            mRemarks = propElem.getText();
        }
        else {
            mRemarks = null;
        }
    }


    @Override
    protected void encodePropertiesBinary(DataOutput out, EncoderContext ctx) throws IOException {
        // The layout is five pairs of a presence flag and an optional string, in the order
        // catalog, schema, table name, table type, remarks. decodePropertiesBinary reads in the
        // same order, so reordering either side would read strings into the wrong fields.
        if (null != mCatalogName) {
            out.writeBoolean(true);
            EncodeUtil.writeString(out, mCatalogName);
        }
        else {
            out.writeBoolean(false);
        }
        if (null != mSchemaName) {
            out.writeBoolean(true);
            EncodeUtil.writeString(out, mSchemaName);
        }
        else {
            out.writeBoolean(false);
        }
        if (null != mTableName) {
            out.writeBoolean(true);
            EncodeUtil.writeString(out, mTableName);
        }
        else {
            out.writeBoolean(false);
        }
        if (null != mTableType) {
            out.writeBoolean(true);
            EncodeUtil.writeString(out, mTableType);
        }
        else {
            out.writeBoolean(false);
        }
        if (null != mRemarks) {
            out.writeBoolean(true);
            EncodeUtil.writeString(out, mRemarks);
        }
        else {
            out.writeBoolean(false);
        }
    }


    @Override
    protected void decodePropertiesBinary(DataInput in, EncoderContext ctx) throws IOException {
        // A false flag means no string follows and the field becomes null, mirroring the encoder's
        // null handling.
        if (in.readBoolean()) {
            mCatalogName = EncodeUtil.readString(in);
        }
        else {
            mCatalogName = null;
        }
        if (in.readBoolean()) {
            mSchemaName = EncodeUtil.readString(in);
        }
        else {
            mSchemaName = null;
        }
        if (in.readBoolean()) {
            mTableName = EncodeUtil.readString(in);
        }
        else {
            mTableName = null;
        }
        if (in.readBoolean()) {
            mTableType = EncodeUtil.readString(in);
        }
        else {
            mTableType = null;
        }
        if (in.readBoolean()) {
            mRemarks = EncodeUtil.readString(in);
        }
        else {
            mRemarks = null;
        }
    }

}
