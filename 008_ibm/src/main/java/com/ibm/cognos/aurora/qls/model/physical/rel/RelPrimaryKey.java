/*
 * Represents one primary key entry of a relational table, attached as a child of its RelTable. The
 * column is referenced by its internal unique name, and the resolved column is cached; the setters
 * and all decoders keep the name and cache consistent, so getColumn resolves lazily through the
 * model. populateFromRecord fills the entry from a provider record. The encode and decode methods
 * persist the column name, sequence number and key name as XML elements or as binary.
 */
package com.ibm.cognos.aurora.qls.model.physical.rel;

import com.ibm.cognos.aurora.api.model.physical.EPhysicalMetadataType;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelColumn;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelModel;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelPrimaryKey;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelTable;
import com.ibm.cognos.aurora.api.query.provider.tabular.IPrimaryKeyRecord;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import org.dom4j.Element;

public final class RelPrimaryKey extends AbstractRelMetadata implements IRelPrimaryKey {
    
    private String mColumnInternalUN;
    /**
     * Resolved form of mColumnInternalUN. Null means it has not been looked up yet, and it is
     * cleared whenever the name changes.
     */
    private IRelColumn mCachedColumn;
    private short mKeySequenceNumber = 0;
    private String mPKName;
    
    public RelPrimaryKey(RelModel model, RelTable table) {
        super(model, table);
    }

    @Override
    public EPhysicalMetadataType getType() {
        return EPhysicalMetadataType.REL_PRIMARY_KEY;
    }

    public IRelTable getTable() { return (IRelTable) getParent(); }
    
    /**
     * On the first call, looks the column up in the model by internal unique name and caches it.
     * If the lookup fails, MOD_ColumnNotFound is thrown and the cache stays empty, so the next
     * call tries again.
     */
    public IRelColumn getColumn() {
        if (null == mCachedColumn) {
            mCachedColumn =
                    getModel().lookupMetadata(mColumnInternalUN, IRelColumn.class);
            if (null == mCachedColumn) {
                throw new QLSRuntimeException(
                        QLSMessageKeys.MOD_ColumnNotFound, mColumnInternalUN);
            }
        }
        return mCachedColumn;
    }
    
    public void setColumnInternalUN(String columnInternalUN) {
        mCachedColumn = null;
        mColumnInternalUN = columnInternalUN;
    }
    
    /**
     * Sets both the cache and the name from the given column, so no model lookup is needed later.
     * A null column throws NullPointerException.
     */
    public void setColumn(IRelColumn column) {
        mCachedColumn = column;
        mColumnInternalUN = column.getInternalUniqueName();
    }

    public short getKeySequenceNumber() {
        return mKeySequenceNumber;
    }
    
    public void setKeySequenceNumber(short keySequenceNumber) {
        mKeySequenceNumber = keySequenceNumber;
    }
    
    public String getPKName() {
        return mPKName;
    }
    
    public void setPKName(String pkName) {
        mPKName = pkName;
    }

    public void populateFromRecord(IPrimaryKeyRecord record) {
        // The internal name is the key name with a fixed prefix: a key named ORDERS_PK becomes "pk
        // ORDERS_PK".
        setInternalName("pk " + record.getPKName());
        setPKName(record.getPKName());
        setKeySequenceNumber(record.getKeySequenceNumber());
        List<IRelTable> tables = ((IRelModel) getModel()).findTables(
                record.getSchemaName(), record.getCatalogName(), record.getTableName());
        // Only the first table found is searched. MOD_PKColumnNotFound is thrown with the table
        // name when no table matches, and with the column name when the column is missing.
        if (tables.size() > 0) {
            IRelColumn pkColumn = tables.get(0).findColumn(record.getColumnName());
            if (null != pkColumn) {
                setColumn(pkColumn);
            }
            else {
                throw new QLSRuntimeException(
                        QLSMessageKeys.MOD_PKColumnNotFound, record.getColumnName());
            }
        }
        else {
            throw new QLSRuntimeException(
                    QLSMessageKeys.MOD_PKColumnNotFound, record.getTableName());
        }
    }


    @Override
    protected void encodePropertiesElement(Element elem, EncoderContext ctx) {
        // Null strings produce no element, while the sequence number is always written.
        // decodePropertiesElement turns a missing element back into null or 0.
        if (null != mColumnInternalUN) {
            elem.addElement("columnInternalUN").setText(mColumnInternalUN);
        }
        elem.addElement("keySequenceNumber").setText(Short.toString(mKeySequenceNumber));
        if (null != mPKName) {
            elem.addElement("pkName").setText(mPKName);
        }
    }


    @Override
    protected void decodePropertiesElement(Element elem, EncoderContext ctx) {
        mCachedColumn = null;
        Element propElem;
        propElem = elem.element("columnInternalUN");
        if (null != propElem) {
            mColumnInternalUN = propElem.getText();
        }
        else {
            mColumnInternalUN = null;
        }
        propElem = elem.element("keySequenceNumber");
        if (null != propElem) {
            // Short.parseShort throws NumberFormatException for text that is not a number in the
            // short range.
            mKeySequenceNumber = Short.parseShort(propElem.getText());
        }
        else {
            mKeySequenceNumber = 0;
        }
        propElem = elem.element("pkName");
        if (null != propElem) {
            mPKName = propElem.getText();
        }
        else {
            mPKName = null;
        }
    }


    @Override
    protected void encodePropertiesBinary(DataOutput out, EncoderContext ctx) throws IOException {
        // Each nullable string is preceded by a presence flag. The layout is flag, optional column
        // name, short sequence number, flag, optional key name, and decodePropertiesBinary must
        // read in exactly that order.
        if (null != mColumnInternalUN) {
            out.writeBoolean(true);
            EncodeUtil.writeString(out, mColumnInternalUN);
        }
        else {
            out.writeBoolean(false);
        }
        out.writeShort(mKeySequenceNumber);
        if (null != mPKName) {
            out.writeBoolean(true);
            EncodeUtil.writeString(out, mPKName);
        }
        else {
            out.writeBoolean(false);
        }
    }


    @Override
    protected void decodePropertiesBinary(DataInput in, EncoderContext ctx) throws IOException {
        mCachedColumn = null;
        if (in.readBoolean()) {
            mColumnInternalUN = EncodeUtil.readString(in);
        }
        else {
            mColumnInternalUN = null;
        }
        mKeySequenceNumber = in.readShort();
        if (in.readBoolean()) {
            mPKName = EncodeUtil.readString(in);
        }
        else {
            mPKName = null;
        }
    }

}
