/*
 * Holds the metadata of one relational column, fills it from a provider's column record, fetches
 * the column's values through the data provider named by the data source, and saves or restores
 * its properties as XML elements or as a binary stream. populateFromRecord is the usual way a
 * column gets its values; the encode and decode methods then carry them in and out. Each encode
 * method must stay in step with its matching decode method. The column's parent must be an
 * IRelTable, since getTable and fetchValues depend on it.
 */
package com.ibm.cognos.aurora.qls.model.physical.rel;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.physical.EPhysicalMetadataType;
import com.ibm.cognos.aurora.api.model.physical.rel.ENullable;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelColumn;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelTable;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.data.IValueIterator;
import com.ibm.cognos.aurora.api.query.provider.IProviderManager;
import com.ibm.cognos.aurora.api.query.provider.tabular.IColumnRecord;
import com.ibm.cognos.aurora.api.query.provider.tabular.ITabularDataProvider;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;
import com.ibm.cognos.aurora.qls.model.physical.AbstractPhysicalModel;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.Types;

import org.dom4j.Element;

/**
 * Instances of this class represent physical relational column metadata objects /items.
 */
public final class RelColumn extends AbstractRelMetadata implements IRelColumn
{
	private String mColumnName;
	/**
	 * Starts as the unknown type rather than null, so a new column always has a data type until a
	 * decoder or setter replaces it.
	 */
	private IDataType mDataType = DataTypes.getUnknownType();
	private int mDecimalDigits = 0;
	private ENullable mNullable = ENullable.UNKNOWN;
	private String mRemarks;
	/**
	 * Kept by populateFromRecord and the encoders as a plain int.
	 */
	private int mSQLType = Types.VARCHAR; // probably not a great default
	private String mTypeName;

	public RelColumn(RelModel model, RelTable table)
	{
		super(model, table); 
	}
	
	public EPhysicalMetadataType getType()
	{
		return EPhysicalMetadataType.REL_COLUMN;
	}

	public IRelTable getTable()
	{
		// The constructor only accepts a RelTable as parent, so this cast holds for columns built
		// through it.
		return (IRelTable) getParent();
	}

	public String getColumnName()
	{
		return mColumnName;
	}
	
	public void setColumnName(String columnName)
	{
		mColumnName = columnName;
	}
	
	public IDataType getDataType()
	{
		return mDataType;
	}
	
	public void setDataType(IDataType dataType)
	{
		mDataType = dataType;
	}

	public int getSQLType()
	{
		return mSQLType;
	}
	
	public void setSQLType(int sqlType)
	{
		mSQLType = sqlType;
	}
	
	public String getTypeName()
	{
		return mTypeName;
	}
	
	public void setTypeName(String typeName)
	{
		mTypeName = typeName;
	}

	public int getDecimalDigits()
	{
		return mDecimalDigits;
	}
	
	public void setDecimalDigits(int decimalDigits)
	{
		mDecimalDigits = decimalDigits;
	}

	public ENullable getNullable()
	{
		return mNullable;
	}
	
	public void setNullable(ENullable nullable)
	{
		mNullable = nullable;
	}

	public String getRemarks()
	{
		return mRemarks;
	}
	
	public void setRemarks(String remarks)
	{
		mRemarks = remarks;
	}

	/**
	 * Finds the provider by the "providerType" parameter of the model's data source connection,
	 * casts it to a tabular provider, and asks it for this column's values by schema, table and
	 * column name. It needs a parent table and a provider that implements ITabularDataProvider;
	 * otherwise the getTable() call or the cast fails. The distinct and limit arguments are passed
	 * through unchanged.
	 */
	public IValueIterator fetchValues(boolean distinct, long limit) 
	{
		IQueryLogicalStorage qls = ((AbstractPhysicalModel) getModel()).getQLS();
		IProviderManager providerMan = qls.getProviderManager();
		IDataSource dataSource = getModel().getDataSource();		
		IConnectionSpec connSpec = dataSource.getConnectionSpec();
		String providerType = connSpec.getParameterStringValue("providerType");		
		ITabularDataProvider provider = (ITabularDataProvider)providerMan.getDataProvider(providerType);		
		
		return provider.queryColumnValues(
			dataSource,
			getTable().getSchemaName(),
			getTable().getTableName(),
			getColumnName(),
			distinct, 
			limit);
	}
	
	public void populateFromRecord(IColumnRecord record)
	{
		// The column name doubles as the internal name.
		setInternalName(record.getColumnName());
		setColumnName(record.getColumnName());
		setDataType(record.getDataType());
		setDecimalDigits(record.getDecimalDigits());
		
		// The record's nullable code maps 0 to NO_NULLS and 1 to NULLABLE; any other code, for
		// example 2, becomes UNKNOWN.
		switch (record.getNullable())
		{
			case 0:
				setNullable(ENullable.NO_NULLS);
				break;
			case 1:
				setNullable(ENullable.NULLABLE);
				break;
			default:
				setNullable(ENullable.UNKNOWN);
				break;
		}
		setRemarks(record.getRemarks());
		setSQLType(record.getSQLDataType());
		setTypeName(record.getTypeName());
	}

	/**
	 * Adds a child element for each non-null property. sqlType and decimalDigits are ints, so they
	 * are always written, as decimal text.
	 */
	protected void encodePropertiesElement(Element elem, EncoderContext ctx)
	{
		if (null != mColumnName)
		{
			elem.addElement("columnName").setText(mColumnName);
		}
		if (null != mDataType)
		{
			DataTypes.encodeElement(elem.addElement("dataType"), ctx, mDataType);
		}
		if (null != mNullable)
		{
			elem.addElement("nullable").setText(mNullable.name());
		}
		if (null != mTypeName)
		{
			elem.addElement("typeName").setText(mTypeName);
		}
		if (null != mRemarks)
		{
			elem.addElement("remarks").setText(mRemarks);
		}
		elem.addElement("sqlType").setText(Integer.toString(mSQLType));
		elem.addElement("decimalDigits").setText(Integer.toString(mDecimalDigits));
	}

	/**
	 * Each property missing from the element is reset rather than left as it was: the data type
	 * becomes the unknown type, decimalDigits and sqlType become 0, nullable becomes UNKNOWN, and
	 * the strings become null. Non-numeric text in decimalDigits or sqlType makes parseInt throw
	 * NumberFormatException. Nullable text that names no ENullable constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	protected void decodePropertiesElement(Element elem, EncoderContext ctx)
	{
		Element propElem = elem.element("columnName");
		if (null != propElem)
		{
			mColumnName = propElem.getText();
		}
		propElem = elem.element("dataType");
		if (null != propElem)
		{
			mDataType = DataTypes.decodeElement(propElem, ctx);
		}
		else
		{
			mDataType = DataTypes.getUnknownType();
		}
		propElem = elem.element("decimalDigits");
		if (null != propElem)
		{
			mDecimalDigits = Integer.parseInt(propElem.getText());
		}
		else
		{
			mDecimalDigits = 0;
		}
		propElem = elem.element("nullable");
		if (null != propElem)
		{
			// The text must be an enum constant name, as written by name() in the encoder.
			mNullable = ENullable.valueOf(propElem.getText());
		}
		else
		{
			mNullable = ENullable.UNKNOWN;
		}
		propElem = elem.element("remarks");
		if (null != propElem)
		{
			mRemarks = propElem.getText();
		}
		else
		{
			mRemarks = null;
		}
		propElem = elem.element("sqlType");
		if (null != propElem)
		{
			mSQLType = Integer.parseInt(propElem.getText());
		}
		else
		{
			mSQLType = 0;
		}
		propElem = elem.element("typeName");
		if (null != propElem)
		{
			mTypeName = propElem.getText();
		}
		else
		{
			mTypeName = null;
		}
	}

	/**
	 * The layout is: a presence flag and the column name, a presence flag and the data type,
	 * decimalDigits as an int, nullable as one ordinal byte, a flag and the remarks, sqlType as an
	 * int, and a flag and the type name. decodePropertiesBinary reads these fields in exactly this
	 * order.
	 */
	protected void encodePropertiesBinary(DataOutput out, EncoderContext ctx) throws IOException
	{
		if (null != mColumnName)
		{
			out.writeBoolean(true);
			EncodeUtil.writeString(out, mColumnName);
		}
		else
		{
			out.writeBoolean(false);
		}
		if (null != mDataType)
		{
			out.writeBoolean(true);
			DataTypes.encodeBinary(out, ctx, mDataType);
		}
		else
		{
			out.writeBoolean(false);
		}
		out.writeInt(mDecimalDigits);
		if (null != mNullable)
		{
			out.writeByte(mNullable.ordinal());
		}
		else
		{
			// A null nullable is stored as UNKNOWN, so the decoder always finds a valid ordinal.
			out.writeByte(ENullable.UNKNOWN.ordinal());
		}
		if (null != mRemarks)
		{
			out.writeBoolean(true);
			EncodeUtil.writeString(out, mRemarks);
		}
		else
		{
			out.writeBoolean(false);
		}
		out.writeInt(mSQLType);		
		if (null != mTypeName)
		{
			out.writeBoolean(true);
			EncodeUtil.writeString(out, mTypeName);
		}
		else
		{
			out.writeBoolean(false);
		}
	}

	protected void decodePropertiesBinary(DataInput in, EncoderContext ctx) throws IOException
	{
		if (in.readBoolean())
		{
			mColumnName = EncodeUtil.readString(in);
		}
		else
		{
			mColumnName = null;
		}
		if (in.readBoolean())
		{
			mDataType = DataTypes.decodeBinary(in, ctx);
		}
		else
		{
			mDataType = null;
		}
		mDecimalDigits = in.readInt();
		// The byte indexes ENullable.values(), so the enum's constant order must be the same when
		// writing and reading. An out-of-range byte throws ArrayIndexOutOfBoundsException.
		mNullable = ENullable.values()[in.readByte()];
		if (in.readBoolean())
		{
			mRemarks = EncodeUtil.readString(in);
		}
		else
		{
			mRemarks = null;
		}
		mSQLType = in.readInt();
		if (in.readBoolean())
		{
			mTypeName = EncodeUtil.readString(in);
		}
		else
		{
			mTypeName = null;
		}
	}
}
