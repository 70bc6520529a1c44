package com.ibm.cognos.aurora.qls.model;

import com.ibm.cognos.aurora.api.model.EDataSourceType;
import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.storage.data.ILocalDataRepository;
import com.ibm.cognos.aurora.api.storage.data.ILocalDataStorage;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.dom4j.Element;

/**
 * Holds metadata for locally stored query exposed data item. It includes a
 * callback to the QLS, so that the information about the local data repository
 * can be retrieved, which is stored within the QLS.
 * 
 * Furthermore, an instance of this class can be serialized into a DOM Element
 * or a DataOutput and deserialized later.
 * An instance can be created, either by creating an empty instance and decoding
 * (deserializing) its contents from a DOM Element or a DataInput by invoking
 * one of the decode methods or by explicitly parameterizing a new instance that
 * is created through one of the constructors.
 */
public class LocalDataSource implements IDataSource {

    /**
     * The storage UUID is resolved through the QLS on each call to getConnectionSpec, so this
     * object holds no connection details itself.
     */
    private final IQueryLogicalStorage mQLS;
    private EDataSourceType mType;
    private String mName;
    private String mStorageUUID;

    
    /**
     * Creates a new instance and initializes its fields with the provided
     * parameter values.
     * 
     * @param qls The QLS holding this object
     * @param type The type of this data source
     * @param name The name of this data source
     * @param storageUUID The UUID of the corresponding storage
     */
    public LocalDataSource(IQueryLogicalStorage qls, EDataSourceType type, String name, String storageUUID) {
        mQLS = qls;
        mType = type;
        mName = name;
        mStorageUUID = storageUUID;
    }
    
    /**
     * Creates an empty instance that must be filled by decodeElement or decodeBinary before use.
     * Until then, toString prints nulls and the encode methods throw.
     */
    public LocalDataSource(IQueryLogicalStorage qls) {
        mQLS = qls;
    }
    
    /**
     * Gets the query logical storage object 
     * @return the mQLS
     */
    public IQueryLogicalStorage getQLS() {
        return mQLS;
    }

    /**
     * Returns the UUID of the storage of the data held in the corresponding 
     * local data repository
     * 
     * @return The UUID of the local data storage
     */
    public String getStorageUUID() {
        return mStorageUUID;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.cognos.aurora.api.model.IDataSource#getName()
     */
    public String getName() {
        return mName;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.cognos.aurora.api.model.IDataSource#getType()
     */
    public EDataSourceType getType() {
        return mType;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.cognos.aurora.api.model.IDataSource#getConnectionSpec()
     */
    public IConnectionSpec getConnectionSpec() {    
        // Throws NullPointerException if the repository has no storage for mStorageUUID. No lookup
        // result is cached.
        ILocalDataRepository repo = mQLS.getLocalDataRepository();
        ILocalDataStorage storage = repo.getStorage(mStorageUUID);
        return storage.getConnectionSpec();
    }
    
    @Override
    public void encodeElement(Element elem, EncoderContext ctx) {
        elem.addElement("type").setText(this.mType.name());
        // In stable test output mode, the name and UUID are replaced by fixed text so that the
        // output stays the same across runs. The type is always written as it is.
        if (Boolean.TRUE.equals(ctx.get("stableTestOutput"))) {
        	elem.addElement("name").setText("suppressed-for-testing");
        	elem.addElement("storageUUID").setText("suppressed-for-testing");
        } else {
             elem.addElement("name").setText(this.mName);
             elem.addElement("storageUUID").setText(this.mStorageUUID);       	
        }
    }

    @Override
    public void decodeElement(Element elem, EncoderContext ctx) {
        this.mName = elem.elementText("name");
        // valueOf throws IllegalArgumentException if the type element is missing or names an
        // unknown constant.
        this.mType = EDataSourceType.valueOf(elem.elementText("type"));
        this.mStorageUUID = elem.elementText("storageUUID");
    }

    @Override
    public void encodeBinary(DataOutput out, EncoderContext ctx) throws IOException {
        EncodeUtil.writeString(out, this.mName);
        // The type is stored as its enum ordinal. Reordering or inserting EDataSourceType
        // constants changes the meaning of data that was already encoded.
        out.writeShort(this.mType.ordinal());
        EncodeUtil.writeString(out, this.mStorageUUID);
    }

    @Override
    public void decodeBinary(DataInput in, EncoderContext ctx) throws IOException {
        this.mName = EncodeUtil.readString(in);
        // The read order must match encodeBinary: name, then the type ordinal, then the UUID. An
        // out-of-range ordinal throws ArrayIndexOutOfBoundsException.
        this.mType = EDataSourceType.values()[in.readShort()];
        this.mStorageUUID = EncodeUtil.readString(in);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("name=").append(this.mName).append(';');
        sb.append("type=").append(this.mType).append(';');
        sb.append("storageUUID=").append(this.mStorageUUID);
        return sb.toString();
    }

}
