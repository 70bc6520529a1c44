package com.ibm.cognos.aurora.qls.model.physical.olap;

import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMeasure;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMember;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A level of the measure dimension. Its measures are read when the model is built and kept, so
 * fetching its members needs no provider request once they are known.
 */
public class OlapMeasureLevel extends OlapLevel {

	private final List<IOlapMeasure> mMeasures = new ArrayList<IOlapMeasure>();

	public OlapMeasureLevel(IOlapModel model, IOlapHierarchy parent) {
		super(model, parent);
	}

	public synchronized void addMeasure(IOlapMeasure measure) {
		mMeasures.add(measure);
	}

	public synchronized List<IOlapMeasure> getMeasures() {
		// Returns a copy, so callers can iterate it while addMeasure runs on another thread.
		return new ArrayList<IOlapMeasure>(mMeasures);
	}

	@Override
	public List<IOlapMember> fetchMembers() {
		// The lock covers only the check and copy, so the provider fallback below runs without
		// holding this level. An empty list means no measures were added, and the members come
		// from the provider instead.
		synchronized (this) {
			if (!mMeasures.isEmpty()) {
				return new ArrayList<IOlapMember>(mMeasures);
			}
		}
		return super.fetchMembers();
	}
}
