/*
 * Provides a cube named "virtual_cube" over a model data source held in the inherited datasource
 * field. Catalog, variables and the text form are all read from that source. The created, updated
 * and schema-updated dates are all the one timestamp taken at construction. The default measure is
 * looked up once from the measures hierarchy and then cached.
 */
package com.norbevia.xqe.metadata.virtual;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.provider.Cube;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.List;

public class VirtualCube extends Cube implements com.norbevia.xqe.metadata.ICube{
	
    protected MetadataConnection connection;

    public VirtualCube(MetadataConnection theConnection){
        this.connection = theConnection;
        // A single timestamp taken now is returned by all three date getters, so they never
        // differ.
        this.createdDate = DataValueFactory.createTimestampValue();
        this.name = "virtual_cube";
    }

	@Override
	public DateTimeValue getCreatedDate() {
		return this.createdDate;
	}

	@Override
	public DateTimeValue getUpdatedDate() {
		return this.createdDate;
	}

	@Override
	public ICatalog getCatalog() {
		return getModelDataSource().getCatalog();
	}

	@Override
	public DateTimeValue getSchemaUpdatedDate() {
		return this.createdDate;
	}

	@Override
	public IMeasure getDefaultMeasure() {
		// Lookup is lazy; if there is no measures hierarchy the field stays null, and the lookup
		// runs again on the next call. The cast throws ClassCastException if the default member is
		// not an IMeasure.
		if(null == this.defaultMeasure) {
			IHierarchy measuresHierarchy = getMeasuresHierarchy();
			if (measuresHierarchy != null) {
				this.defaultMeasure = (IMeasure) measuresHierarchy.getDefaultMember();
			} 
		}
		return this.defaultMeasure;
	}

	@Override
	public CubeSuppressionTypeEnum getSuppressionType() {
		return ICube.CubeSuppressionTypeEnum.NULL;
	}

	@Override
	public IModelDataSource getModelDataSource() {
		// Both accessors return the inherited datasource field, which this class never assigns;
		// until it is set, getCatalog, getVariables and toString throw NullPointerException.
		return getMfwDatasource();
	}
	
	public IModelDataSource getMfwDatasource() {
		return this.datasource;
	}

	@Override
	public List<IVariable> getVariables() {
		return getMfwDatasource().getVariables();
	}

	@Override
	public String getUniqueName() {
		// Rebuilt from the name on every call rather than cached.
		return UniqueNameGenerator.createUniqueName(getName());
	}
	
    public String toString() {
        // Joins the data source text and the unique name with "/".
        return getModelDataSource().toString() + "/" + getUniqueName();
    }

	@Override
	public String getCaption() {
		return this.name;
	}

	@Override
	public MetadataConnection getConnection() {
		return this.connection;
	}

}
