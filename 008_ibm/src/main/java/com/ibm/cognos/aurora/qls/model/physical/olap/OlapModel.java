/*
 * Builds the metadata objects of a dimensional model by type and keeps the cubes as its roots. For
 * a measure dimension, createMetadata makes the measure variants of hierarchy and level, so the
 * measures stay reachable as root members. The parent passed in is cast to the type each kind
 * needs. The watcher it creates is tied to this model.
 */
package com.ibm.cognos.aurora.qls.model.physical.olap;

import com.ibm.cognos.aurora.api.model.physical.EPhysicalMetadataType;
import com.ibm.cognos.aurora.api.model.physical.EPhysicalModelType;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalMetadata;
import com.ibm.cognos.aurora.api.model.physical.event.IPhysicalModelWatcher;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapCube;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapDimension;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapLevel;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapModel;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.qls.model.physical.AbstractPhysicalModel;

import java.util.List;

/**
 * The cubes of a dimensional data source; its roots are the cubes. The hierarchies and levels of
 * the measure dimension hold the measures.
 */
public final class OlapModel extends AbstractPhysicalModel implements IOlapModel
{
	public EPhysicalModelType getType()
	{
		return EPhysicalModelType.OLAP;
	}

	public IPhysicalMetadata createMetadata(EPhysicalMetadataType type, IPhysicalMetadata parent)
	{
		switch (type)
		{
			// A cube is a root, so the parent argument is ignored.
			case OLAP_CUBE:
				return new OlapCube(this);
			case OLAP_DIMENSION:
				return new OlapDimension(this, (IOlapCube) parent);
			case OLAP_HIERARCHY:
			{
				IOlapDimension dim = (IOlapDimension) parent;
				// A hierarchy of the measure dimension becomes an OlapMeasureHierarchy, whose root
				// members are taken from the measures of its first level.
				return dim.isMeasureDimension() ? new OlapMeasureHierarchy(this, dim) : new OlapHierarchy(this, dim);
			}
			case OLAP_LEVEL:
			{
				IOlapHierarchy hier = (IOlapHierarchy) parent;
				// The choice is made from the hierarchy's dimension, so each level of the measure
				// dimension is an OlapMeasureLevel that can hold measures.
				return hier.getDimension().isMeasureDimension() ? new OlapMeasureLevel(this, hier) : new OlapLevel(this, hier);
			}
			case OLAP_MEMBER_PROPERTY:
				return new OlapMemberProperty(this, (IOlapLevel) parent);
			default:
				// OLAP_MEMBER has no case here and ends up in this branch, as does any other
				// unlisted type. A parent of the wrong kind fails earlier, in its cast, with
				// ClassCastException.
				throw new IllegalArgumentException("Unsupported metadata type: " + String.valueOf(type));
		}
	}

	public List<IOlapCube> getCubes()
	{
		return getRoots(EPhysicalMetadataType.OLAP_CUBE, IOlapCube.class);
	}

	public void addCube(IOlapCube cube)
	{
		addRoot(cube);
	}

	public IPhysicalModelWatcher createWatcher(
		IQueryLogicalStorage qls,
		boolean isAsynchronous,
		long updateInterval)
	{
		return new OlapModelWatcher(qls, this, isAsynchronous, updateInterval);
	}
}
