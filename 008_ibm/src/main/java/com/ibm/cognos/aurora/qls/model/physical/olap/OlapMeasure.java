/*
 * Extends a member with the data type and aggregate type of a measure whose parent is a level.
 */
package com.ibm.cognos.aurora.qls.model.physical.olap;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.physical.EPhysicalMetadataType;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapLevel;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMeasure;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapModel;
import com.ibm.cognos.aurora.api.query.provider.dim.EAggregateType;
import com.ibm.cognos.aurora.api.query.provider.dim.IMeasureRecord;

public class OlapMeasure extends OlapMember implements IOlapMeasure {

	/**
	 * Both fields start as unknown until populateFromRecord or the setters assign them.
	 */
	private IDataType mDataType = DataTypes.getUnknownType();
	private EAggregateType mAggregateType = EAggregateType.UNKNOWN;

	public OlapMeasure(IOlapModel model, IOlapLevel parent) {
		super(model, parent);
	}

	public EPhysicalMetadataType getType() {
		return EPhysicalMetadataType.OLAP_MEASURE;
	}

	public IDataType getDataType() {
		return mDataType;
	}

	public void setDataType(IDataType dataType) {
		mDataType = dataType;
	}

	public EAggregateType getAggregateType() {
		return mAggregateType;
	}

	public void setAggregateType(EAggregateType aggregateType) {
		mAggregateType = aggregateType;
	}

	/**
	 * Copies only the data type and the aggregate type from the record.
	 */
	public void populateFromRecord(IMeasureRecord record) {
		setDataType(record.getDataType());
		setAggregateType(record.getAggregateType());
	}

}
