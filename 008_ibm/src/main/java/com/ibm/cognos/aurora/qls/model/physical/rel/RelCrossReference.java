/*
 * Links one foreign-key column to one primary-key column, with the key names and the position of
 * the pair within the key. The columns are stored by their internal unique names and are resolved
 * lazily through the model's lookupMetadata, with each result cached until the name changes or the
 * object is decoded again. populateFromRecord resolves both columns from a provider record, using
 * table lookups in the owning model, so the tables and their columns must be loaded first. The XML
 * and binary encoders persist only the names, never the cached columns.
 */
package com.ibm.cognos.aurora.qls.model.physical.rel;

import com.ibm.cognos.aurora.api.model.physical.EPhysicalMetadataType;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelColumn;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelCrossReference;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelModel;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelTable;
import com.ibm.cognos.aurora.api.query.provider.tabular.ICrossReferenceRecord;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.dom4j.Element;

/**
 * Instances of this class represent physical cross reference (foreign key to primary key linkage) items.
 */
public final class RelCrossReference extends AbstractRelMetadata implements IRelCrossReference
{
	private String mPKName;
	private String mPKColumnInternalUN;
	/**
	 * Cache for getPKColumn; it is cleared whenever mPKColumnInternalUN is replaced by name or
	 * decoded.
	 */
	private IRelColumn mCachedPKColumn;
	private String mFKName;
	private String mFKColumnInternalUN;
	private IRelColumn mCachedFKColumn;
	/**
	 * Position of this column pair within a multi-column key, as taken from the record.
	 */
	private short mKeySequenceNumber;

	public RelCrossReference(RelModel model)
	{
		// A cross reference has no parent; RelModel keeps it as a root through addCrossReference.
		super(model, null);
	}
	
	public EPhysicalMetadataType getType()
	{
		return EPhysicalMetadataType.REL_CROSS_REFERENCE;
	}

	public IRelTable getPKTable()
	{
		// Calls getTable() directly on getPKColumn(), so a PK column must be set.
		return getPKColumn().getTable();
	}

	/**
	 * Returns null while no name is set. When a name is set and nothing is cached, it looks the
	 * column up once and keeps the result. If the lookup finds no column, it throws
	 * MOD_PKColumnNotFound instead of caching null.
	 */
	public IRelColumn getPKColumn()
	{
		if (null == mCachedPKColumn && null != mPKColumnInternalUN)
		{
			mCachedPKColumn = getModel().lookupMetadata(mPKColumnInternalUN, IRelColumn.class);
			if (null == mCachedPKColumn)
			{
				throw new QLSRuntimeException(QLSMessageKeys.MOD_PKColumnNotFound, mPKColumnInternalUN);
			}
		}
		return mCachedPKColumn;
	}
	
	/**
	 * Clearing the cache makes the next getPKColumn resolve the new name.
	 */
	public void setPKColumnInternalUN(String pkColumnInternalUN)
	{
		mPKColumnInternalUN = pkColumnInternalUN;
		mCachedPKColumn = null;
	}

	/**
	 * Stores both the name and the column, so no lookup is needed afterwards.
	 */
	public void setPKColumn(IRelColumn pkColumn)
	{
		mPKColumnInternalUN = pkColumn.getInternalUniqueName();
		mCachedPKColumn = pkColumn;
	}

	public IRelTable getFKTable()
	{
		return getFKColumn().getTable();
	}

	/**
	 * Works like getPKColumn, for the foreign-key side and MOD_FKColumnNotFound.
	 */
	public IRelColumn getFKColumn()
	{
		if (null == mCachedFKColumn && null != mFKColumnInternalUN)
		{
			mCachedFKColumn = getModel().lookupMetadata(mFKColumnInternalUN, IRelColumn.class);
			if (null == mCachedFKColumn)
			{
				throw new QLSRuntimeException(QLSMessageKeys.MOD_FKColumnNotFound, mFKColumnInternalUN);
			}
		}
		return mCachedFKColumn;
	}
	
	public void setFKColumnInternalUN(String fkColumnInternalUN)
	{
		mFKColumnInternalUN = fkColumnInternalUN;
		mCachedFKColumn = null;
	}

	public void setFKColumn(IRelColumn fkColumn)
	{
		mFKColumnInternalUN = fkColumn.getInternalUniqueName();
		mCachedFKColumn = fkColumn;
	}

	public short getKeySequenceNumber()
	{
		return mKeySequenceNumber;
	}
	
	public void setKeySequenceNumber(short keySequenceNumber)
	{
		mKeySequenceNumber = keySequenceNumber;
	}
	
	public String getFKName()
	{
		return mFKName;
	}
	
	public void setFKName(String fkName)
	{
		mFKName = fkName;
	}
	
	public String getPKName()
	{
		return mPKName;
	}

	public void setPKName(String pkName)
	{
		mPKName = pkName;
	}
	
	/**
	 * Builds the internal name from both key names. For example, PK name "PK_DEPT" and FK name
	 * "FK_EMP_DEPT" give "xref PK_DEPT => FK_EMP_DEPT". Table lookup uses RelModel.findTable,
	 * where null parts match any table and the first match wins. The PK column is set before the
	 * FK side is looked up. If the FK table or column is missing, the exception leaves the names,
	 * sequence number and PK column already assigned. A missing table is reported under the
	 * column-not-found key, with the table name.
	 */
	public void populateFromRecord(ICrossReferenceRecord record)
	{
		setInternalName("xref " + record.getPKName() + " => " + record.getFKName());
		setPKName(record.getPKName());
		setFKName(record.getFKName());
		setKeySequenceNumber(record.getKeySequenceNumber());
		IRelTable pkTable = ((IRelModel) getModel()).findTable(
			record.getPKSchemaName(),
			record.getPKCatalogName(),
			record.getPKTableName());
		if (null != pkTable)
		{
			IRelColumn pkColumn = pkTable.findColumn(record.getPKColumnName());
			if (null != pkColumn)
			{
				setPKColumn(pkColumn);
				IRelTable fkTable = ((IRelModel) getModel()).findTable(
					record.getFKSchemaName(),
					record.getFKCatalogName(),
					record.getFKTableName());
				if (null != fkTable)
				{
					IRelColumn fkColumn = fkTable.findColumn(record.getFKColumnName());
					if (null != fkColumn)
					{
						setFKColumn(fkColumn);
					}
					else
					{
						throw new QLSRuntimeException(QLSMessageKeys.MOD_FKColumnNotFound, record.getFKColumnName());						
					}	
				}
				else
				{
					throw new QLSRuntimeException(QLSMessageKeys.MOD_FKColumnNotFound, record.getFKTableName());
				}
			}
			else
			{
				throw new QLSRuntimeException(QLSMessageKeys.MOD_PKColumnNotFound, record.getPKColumnName());
			}
		}
		else
		{
			throw new QLSRuntimeException(QLSMessageKeys.MOD_PKColumnNotFound, record.getPKTableName());				
		}
	}
	
	/**
	 * The key sequence number is a short, so it is always written. Absent names and internal names
	 * are omitted.
	 */
	protected void encodePropertiesElement(Element elem, EncoderContext ctx)
	{
		if (null != mPKName)
		{
			elem.addElement("pkName").setText(mPKName);
		}
		if (null != mPKColumnInternalUN)
		{
			elem.addElement("pkColumnInternalUN").setText(mPKColumnInternalUN);
		}
		if (null != mFKName)
		{
			elem.addElement("fkName").setText(mFKName);
		}
		if (null != mFKColumnInternalUN)
		{
			elem.addElement("fkColumnInternalUN").setText(mFKColumnInternalUN);
		}
		elem.addElement("keySequenceNumber").setText(Short.toString(mKeySequenceNumber));
	}

	protected void decodePropertiesElement(Element elem, EncoderContext ctx)
	{
		Element propElem = elem.element("pkName");
		if (null != propElem)
		{
			mPKName = propElem.getText();
		}
		else
		{
			mPKName = null;
		}
		// Decoding may change the name, so the cached column is dropped and resolved again on next
		// use.
		mCachedPKColumn = null;
		propElem = elem.element("pkColumnInternalUN");
		if (null != propElem)
		{
			mPKColumnInternalUN = propElem.getText();
		}
		else
		{
			mPKColumnInternalUN = null;
		}
		propElem = elem.element("fkName");
		if (null != propElem)
		{
			mFKName = propElem.getText();
		}
		else
		{
			mFKName = null;
		}
		mCachedFKColumn = null;
		propElem = elem.element("fkColumnInternalUN");
		if (null != propElem)
		{
			mFKColumnInternalUN = propElem.getText();
		}
		else
		{
			mFKColumnInternalUN = null;
		}
		// A missing element gives 0, and non-numeric text throws NumberFormatException.
		propElem = elem.element("keySequenceNumber");
		if (null != propElem)
		{
			mKeySequenceNumber = Short.parseShort(propElem.getText());
		}
		else
		{
			mKeySequenceNumber = 0;
		}
	}

	/**
	 * Each string is written as a presence flag followed by the string, in the order PK name, PK
	 * column name, FK name, FK column name, and then the sequence number as a short. The decoder
	 * relies on this order.
	 */
	protected void encodePropertiesBinary(DataOutput out, EncoderContext ctx) throws IOException
	{
		if (null != mPKName)
		{
			out.writeBoolean(true);
			EncodeUtil.writeString(out, mPKName);
		}
		else
		{
			out.writeBoolean(false);
		}
		if (null != mPKColumnInternalUN)
		{
			out.writeBoolean(true);
			EncodeUtil.writeString(out, mPKColumnInternalUN);
		}
		else
		{
			out.writeBoolean(false);
		}
		if (null != mFKName)
		{
			out.writeBoolean(true);
			EncodeUtil.writeString(out, mFKName);
		}
		else
		{
			out.writeBoolean(false);
		}
		if (null != mFKColumnInternalUN)
		{
			out.writeBoolean(true);
			EncodeUtil.writeString(out, mFKColumnInternalUN);
		}
		else
		{
			out.writeBoolean(false);
		}
		out.writeShort(mKeySequenceNumber);
	}

	protected void decodePropertiesBinary(DataInput in, EncoderContext ctx) throws IOException
	{
		if (in.readBoolean())
		{
			mPKName = EncodeUtil.readString(in);
		}
		else
		{
			mPKName = null;
		}
		// Both caches are cleared during decoding, since both internal names are read again below.
		mCachedFKColumn = null;
		if (in.readBoolean())
		{
			mPKColumnInternalUN = EncodeUtil.readString(in);
		}
		else
		{
			mPKColumnInternalUN = null;
		}
		if (in.readBoolean())
		{
			mFKName = EncodeUtil.readString(in);
		}
		else
		{
			mFKName = null;
		}
		mCachedPKColumn = null;
		if (in.readBoolean())
		{
			mFKColumnInternalUN = EncodeUtil.readString(in);
		}
		else
		{
			mFKColumnInternalUN = null;
		}
		mKeySequenceNumber = in.readShort();
	}
}
