/*
 * Value holder for one column's definition, filled entirely by its constructor and read back
 * through the IColumnDescriptor getters; it has no setters.
 */
package com.ibm.cognos.aurora.qls.storage.data.tabular;

import com.ibm.cognos.aurora.api.storage.data.tabular.ColumnConstraint;
import com.ibm.cognos.aurora.api.storage.data.tabular.ColumnType;
import com.ibm.cognos.aurora.api.storage.data.tabular.IColumnDescriptor;
import com.ibm.cognos.aurora.api.storage.data.tabular.SequenceParameters;

import java.util.EnumSet;

public class ColumnDescriptor  implements IColumnDescriptor
	{
	 private final String mName;

	 private final String mIdentifier;

	 private final ColumnType mType;

	 /**
	  * The constructor always overwrites this empty-set initializer. The field is therefore null
	  * whenever a caller passes null, as the two-argument TableDescriptor.addColumn does.
	  */
	 private EnumSet<ColumnConstraint> mConstraints = EnumSet.noneOf (ColumnConstraint.class);

	 private Object mDefaultValue = null;

	 private boolean mAutoIncrement = false;

	 private boolean mGenerateAsIdentity = false;

	 private SequenceParameters mIdentityParameters = null;


	public ColumnDescriptor(String name, String identifier, ColumnType type, EnumSet<ColumnConstraint> constraints, Object defaultValue,
										boolean isAutoIncrement, boolean isGenerateAsIdentity, SequenceParameters identityParameters)
		{
		mName = name;
		mIdentifier = identifier;
		mType = type;
		mConstraints = constraints;
		mDefaultValue = defaultValue;
		mAutoIncrement = isAutoIncrement;
		mGenerateAsIdentity = isGenerateAsIdentity;
		mIdentityParameters = identityParameters;
		}

	@Override
	public String getName ()
	{
	return mName;
	}

	@Override
	public String getIdentifier ()
	{
	return mIdentifier;
	}
	
	@Override
	public ColumnType getType() {
		return mType;
	}

	
	@Override
	public EnumSet<ColumnConstraint> getConstraints(){
		// Returns the same set instance this descriptor was given, not a copy, and the result may
		// be null.
		return mConstraints;
	}

	@Override
	public Object getDefaultValue() {
		return mDefaultValue;
	}

	@Override
	public boolean isAutoIncrement() {
		return mAutoIncrement;
	}

	@Override
	public boolean isGenerateAsIdentity() {
		return mGenerateAsIdentity;
	}

	@Override
	public SequenceParameters getIdentityParameters() {
		// Null unless the creator supplied sequence parameters.
		return mIdentityParameters;
	}


	/**
	 * Name and identifier only; for example, name ORDERS_ID and identifier C1 give
	 * "ORDERS_ID(C1)".
	 */
	@Override
	public String toString ()
	{
	final StringBuilder sb = new StringBuilder();
	sb.append (mName).append ('(').append (mIdentifier).append (')');
	return sb.toString();
	}
	}
