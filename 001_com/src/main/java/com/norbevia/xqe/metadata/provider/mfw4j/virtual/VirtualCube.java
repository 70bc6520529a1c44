/*
 * VirtualCube is a cube named "virtual_cube" that takes its catalog, variables and string form
 * from an MFWDataSource installed through setDatasource, so setDatasource must run before
 * getCatalog, getVariables or toString, each of which dereferences it. Its three dates all return
 * one timestamp captured at construction. The default measure is looked up lazily from the
 * measures hierarchy and cached.
 */
package com.norbevia.xqe.metadata.provider.mfw4j.virtual;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDatasource;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.provider.Cube;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.mfw4j.MFWDataSource;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.List;

public class VirtualCube extends Cube implements com.norbevia.xqe.metadata.ICube {
	protected MetadataConnection connection;

	/**
	 * Constructor
	 * @param theConnection
	 */
	public VirtualCube(MetadataConnection theConnection) {
		this.connection =theConnection;
		// This single timestamp also serves as the updated and schema-updated date, so all three
		// dates stay equal for the cube's lifetime.
		this.createdDate = DataValueFactory.createTimestampValue();
		this.name = "virtual_cube";
	}
	
	@Override
	public DateTimeValue getCreatedDate() {
		return createdDate;
	}

	@Override
	public DateTimeValue getUpdatedDate() {
		return createdDate;
	}

	@Override
	public ICatalog getCatalog() {
		return getDatasource().getCatalog();
	}

	@Override
	public DateTimeValue getSchemaUpdatedDate() {
		return createdDate;
	}

	@Override
	public IMeasure getDefaultMeasure() {
		// Only a non-null result is cached; with no measures hierarchy, null is returned and the
		// lookup repeats on the next call.
		if(null == defaultMeasure){
			IHierarchy measuresHierarchy = getMeasuresHierarchy();
			if(measuresHierarchy != null){
				defaultMeasure = (IMeasure)measuresHierarchy.getDefaultMember();
			}
		}
		return defaultMeasure;
	}

	@Override
	public CubeSuppressionTypeEnum getSuppressionType() {
		return CubeSuppressionTypeEnum.NULL;
	}

	@Override
	public IDatasource getDatasource() {
		return getMfwDatasource();
	}
	
	protected void setDatasource(MFWDataSource mfwDatasource){
		this.datasource = mfwDatasource;
	}

    public MFWDataSource getMfwDatasource() {
        // The cast throws ClassCastException if the inherited datasource field holds some other
        // IDatasource type.
        return (MFWDataSource)datasource;
    }

	/**
	 * Returns the list of variables that has been set in this data source.
	 * 
	 * @return list of @link{IVariable}
	 */
	public List<IVariable> getVariables() {
		return getMfwDatasource().getVariables();
	}
	
	@Override
	public String getUniqueName() {
		// Recomputed from the name on every call rather than cached.
		return UniqueNameGenerator.createUniqueName(getName());
	}

	@Override
	public String toString() {
		return getDatasource().toString() + "/" + getUniqueName();
	}

	/**
	 * Unlike getUniqueName, the caption is the raw name, without UniqueNameGenerator.
	 */
	public String getCaption(){		
		return name;
	}

	public MetadataConnection getConnection() {
		return connection;
	}
}
