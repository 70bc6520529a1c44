package com.ibm.cognos.aurora.qls.model.physical.olap;

import com.ibm.cognos.aurora.api.model.physical.olap.IOlapDimension;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapLevel;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMember;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapModel;

import java.util.List;

/**
 * The hierarchy of the measure dimension: its root members are the measures of its first level.
 */
public class OlapMeasureHierarchy extends OlapHierarchy {

	public OlapMeasureHierarchy(IOlapModel model, IOlapDimension parent) {
		super(model, parent);
	}

	@Override
	public List<IOlapMember> getRootMembers() {
		List<IOlapLevel> levels = getLevels();
		// Only a first level built as an OlapMeasureLevel can list its measures directly; a
		// hierarchy with no levels, or with another kind of first level, falls back to the general
		// lookup.
		if (!levels.isEmpty() && levels.get(0) instanceof OlapMeasureLevel) {
			return levels.get(0).fetchMembers();
		}
		return super.getRootMembers();
	}
}
