package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * <p>The metadata for a macro. This consists of a set of metadata
 * properties beyond the those of the {@link MetadataRecord} base class.</p>
 * 
 * <h2>Internalization</h2>
 * 
 * The catalog, schema and cube names in this record are internalized. For each
 * record object created (i.e., {@link #MacroRecord()}), those strings set using
 * the setter methods have the equivalent of {@code String.intern()} applied to
 * them so that duplicate strings do not consume additional memory.
 * 
 * @see AttributeRecord
 * @see DimensionRecord
 * @see MeasureRecord
 */
@XMLElement
public class MacroRecord extends MetadataRecord {
	@XMLElement
	private String catalogName;
	@XMLElement
	private String schemaName;
	@XMLElement
	private String cubeName;

	/**
	 * Never null: the constructor sets the string type and the setter rejects null.
	 */
	@XMLElement
	private IDataType dataType;

	/**
	 * Optional and not interned, unlike the catalog, schema and cube names.
	 */
	@XMLElement
	private String expression;

	public MacroRecord() {
		super();
		this.catalogName = "";
		this.schemaName = "";
		this.cubeName = "";

		this.dataType = DataTypeFactory.getStringType();
		this.expression = null;
	}


	/**
	 * @return MACRO .
	 * @see com.norbevia.xqe.metadata.record.MetadataRecord#getRecordType()
	 */
	@Override
	public RecordType getRecordType() {
		return RecordType.MACRO;
	}

	/**
	 * @return A unique key in the form [MACRO, catalog name, schema name, cube name, unique name].
	 * @see com.norbevia.xqe.metadata.record.MetadataRecord#uniqueKey()
	 */
	@Override
	public MetadataKey uniqueKey() {
		// The key is built once and cached; name changes after the first call do not alter it.
		if (null == cachedUniqueKey) {
			Object[] components = { getRecordType(), getCatalogName(), getSchemaName(), getCubeName(),
				getUniqueName()
			};
			cachedUniqueKey = new MetadataKey(components);
		}
		return cachedUniqueKey;
	}

	/**
	 * @return The catalog name for this macro. Guaranteed to not be {@code null}.
	 * 
	 * @see #setCatalogName(String)
	 */
	public String getCatalogName() {
		return catalogName;
	}

	/**
	 * @return The schema name for this macro. Guaranteed to not be {@code null}.
	 * 
	 * @see #setSchemaName(String)
	 */
	public String getSchemaName() {
		return schemaName;
	}

	/**
	 * @return The cube name for this macro. Guaranteed to not be {@code null}.
	 * 
	 * @see #setCubeName(String)
	 */
	public String getCubeName() {
		return cubeName;
	}

	/** @see #setDataType(IDataType) */
	public IDataType getDataType() {
		return dataType;
	}

	/** @see #setExpression(String) */
	public String getExpression() {
		return expression;
	}

	/** @see #getCatalogName() */
	public void setCatalogName(String theCatalogName) {
		assertNotNull(theCatalogName);
		this.catalogName = internalizeString(theCatalogName);
	}

	/** @see #getSchemaName() */
	public void setSchemaName(String theSchemaName) {
		assertNotNull(theSchemaName);
		this.schemaName = internalizeString(theSchemaName);
	}

	/** @see #getCubeName() */
	public void setCubeName(String theCubeName) {
		assertNotNull(theCubeName);
		this.cubeName = internalizeString(theCubeName);
	}

	/** @see #getDataType() */
	public void setDataType(IDataType theDataType) {
		assertNotNull(theDataType);
		this.dataType = theDataType;
	}

	/** @see #getExpression() */
	public void setExpression(String theExpression) {
		// Accepts null; externalize and deexternalize carry a null expression through as is.
		this.expression = theExpression;
	}
	
	/**
	 * @see com.norbevia.xqe.metadata.record.IExternalizable#externalize(java.io.DataOutput)
	 */
	@Override
	public void externalize(DataOutput output) throws IOException {
		// The write order is the wire format: three names, the data type, then the expression.
		// deexternalize must match it.
		super.externalize(output);
		ExternalizeUtil.externalizeString(output, getCatalogName());
		ExternalizeUtil.externalizeString(output, getSchemaName());
		ExternalizeUtil.externalizeString(output, getCubeName());
		ExternalizeUtil.externalizeDataType(output, getDataType());
		ExternalizeUtil.externalizeString(output, getExpression());
	}

	/**
	 * @see com.norbevia.xqe.metadata.record.IExternalizable#deexternalize(java.io.DataInput)
	 */
	@Override
	public void deexternalize(DataInput input) throws IOException {
		super.deexternalize(input);
		setCatalogName(ExternalizeUtil.deexternalizeString(input));
		setSchemaName(ExternalizeUtil.deexternalizeString(input));
		setCubeName(ExternalizeUtil.deexternalizeString(input));
		// setDataType rejects a null data type that has been read back.
		setDataType(ExternalizeUtil.deexternalizeDataType(input));
		setExpression(ExternalizeUtil.deexternalizeString(input));
	}
	
	public void copyTo(MacroRecord theCopy) {
		super.copyTo(theCopy);
		theCopy.setCatalogName(getCatalogName());
		theCopy.setSchemaName(getSchemaName());
		theCopy.setCubeName(getCubeName());
		// The data type object is passed by reference, so the copy and the original share the same
		// instance.
		theCopy.setDataType(getDataType());
		theCopy.setExpression(getExpression());
	}
	
	@Override
	public Object copy() {
		MacroRecord clonedRecord = new MacroRecord();
		copyTo(clonedRecord);
		return clonedRecord;
	}
}
