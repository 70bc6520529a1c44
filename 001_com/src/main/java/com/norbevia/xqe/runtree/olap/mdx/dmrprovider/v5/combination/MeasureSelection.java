/*
 * Holds the measure members of one combination and decides how they are split into subquery
 * selections. decomposeSelection keeps them together only when all scopes, model dimensions and
 * table sets agree and one-measure-per-subquery is off. Otherwise groupMeasures groups them by
 * MeasureGroupingKey values built from tables, scope and filtered dimension, or every measure goes
 * into a selection of its own. laodMeasureWithThisSelection uses the same key to decide whether
 * another measure can be loaded with this one, and addExtraMeasure records such measures.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.wrapper.IMeasureWrapper;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMeasure;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.SetOfTables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeasureSelection extends Selection {
	private Map<IMeasure, MeasureScope> measureToscope = null;
	private boolean oneMeasurePerSubquery = false;
	private List<IMember> extraMeasures = null;

	MeasureSelection(List<IMember> mems, 
						Map<IMeasure, MeasureScope> measureScope, 
						boolean oneMeasurePerSub) {
		super(mems);
		measureToscope = measureScope;
		oneMeasurePerSubquery = oneMeasurePerSub;
	}
	
	@Override
	protected List<Selection> decomposeSelection(AggregateCombinationRule rule) {
		List<Selection> selection = new ArrayList<Selection>(size());
		for (IMember m : getMembersList()) {
			if (rule.getMeasure() != m )
				continue;
			selection.add(new Selection(m));
		}
		
		return selection;
	}

	@Override
	protected List<Selection> decomposeSelection() {
		if (allSameScope() && allFromSameModelDimension() && !oneMeasurePerSubquery && allFromSameTable())
			return super.decomposeSelection();
		else if (!oneMeasurePerSubquery)
			return groupMeasures();
		else
			return splitMeasuresOneByOne();
	}

	protected List<Selection> splitMeasuresOneByOne(){
		List<Selection> selections = new ArrayList<Selection>(size());
		for (IMember m : getMembersList()) {
			List<IMember> list = new ArrayList<IMember>();
			list.add(m);
			Selection s = new MeasureSelection(list, measureToscope, oneMeasurePerSubquery);
			selections.add(s);
		}
		
		return selections;
	}
	
	/**
	 * check if all measures are from same DimensionInfo
	 */
	private boolean allFromSameModelDimension() {
		// Any member that is not an IMeasureWrapper makes the result false; an empty list gives
		// true.
		IDimension dim = null;
		for (IMember m : getMembersList()) {
			if (!(m instanceof IMeasureWrapper))
				return false;
			if (dim == null){
				dim = ((IMeasureWrapper)m).getModelDimension();
				continue;
			}
			if (((IMeasureWrapper)m).getModelDimension() != dim)
				return false;
		}
		return true;
	}
	
	
	/**
	 * check if all known measure scopes are equal
	 */
	private boolean allSameScope() {
		MeasureScope previousScope = null;
		// Compares every scope in the shared map, not only the scopes of this selection's members.
		for (MeasureScope scope : measureToscope.values()) {
			if (previousScope == null) {
				previousScope = scope;
				continue;
			}
			if (!scope.equals(previousScope))
				return false;
		}
		return true;
	}

	private boolean allFromSameTable() {
		SetOfTables previousSetOfTables = null;
		for (IMember m : getMembersList()){
			// Returns true at the first member that is not a DMRMeasure, so only the members
			// before it are compared.
			if (!(m instanceof DMRMeasure))
				return true;
			DMRMeasure measure = (DMRMeasure)m;
			SetOfTables currentSetOfTables = measure.getInvolvedTables();
			if (previousSetOfTables == null){
				previousSetOfTables = currentSetOfTables;
				continue;
			}
			if (!previousSetOfTables.equals(currentSetOfTables))
				return false;
		}
		return true;
	}
	
	protected List<Selection> groupMeasures(){
		HashMap<MeasureGroupingKey, ArrayList<IMember>> groupedMeasures = new HashMap<MeasureGroupingKey, ArrayList<IMember>>();
		ArrayList<MeasureGroupingKey> addedKeys = new ArrayList<MeasureGroupingKey>();
		List<IMember> measures = getMembersList();

		// Keys keep first-seen order through addedKeys. For A, B, C where A and C share tables,
		// scope and dimension and B has a binary expression, the result is [A, C] followed by [B].
		for (int i = 0; i<measures.size(); i++){
			MeasureGroupingKey key = new MeasureGroupingKey();
			IMember m = measures.get(i);
			// A member that is not a wrapper gets its own position-based id, so it never groups
			// with another member.
			if (!(m instanceof IMeasureWrapper))
				key.mId = i + 1;
			else 
				setKey(key, i + 1, (DMRMeasure) m, measureToscope.get(m));

			ArrayList<IMember> l = null;
			if (groupedMeasures.containsKey(key)) {
				l = groupedMeasures.get(key);
			} else {
				l = new ArrayList<IMember>();
				groupedMeasures.put(key, l);
				addedKeys.add(key);
			}
			l.add(m);
		}
		
		// If every measure has its own key, nothing is grouped; split them one by one.
		if (addedKeys.size() == measures.size())
			return splitMeasuresOneByOne();

		List<Selection> selections = new ArrayList<Selection>();
		for (MeasureGroupingKey k : addedKeys) {
			List<IMember> list = new ArrayList<IMember>();
			list.addAll(groupedMeasures.get(k));
			Selection s = new MeasureSelection(list, measureToscope, oneMeasurePerSubquery);
			selections.add(s);
		}
		
		return selections;
	}

	protected void setKey(MeasureGroupingKey key,
			int id, DMRMeasure measure,
			MeasureScope measureScope){
		SetOfTables currentSetOfTables = measure.getInvolvedTables();
		IDimension dim = measure.getModelDimension();
		// A measure gets the unique id and stays alone if it has no tables, scope or model
		// dimension, is not reusable, or carries a binary expression. All other measures keep mId
		// 0 and group by tables, scope and dimension.
		if (currentSetOfTables.size() == 0 || measureScope == null ||
			dim == null || !(dim instanceof IDimension) || 
			!measure.isReUseable() || measure.getBinaryExpression() != null) {
			key.mId = id;						
		}
		else { 
			// A dimension with no filters, preview filters or security filters is left out of the
			// key, so such measures can share a group across model dimensions.
			if (dim.getFilters().isEmpty() && dim.getPreviewFilters().isEmpty() && dim.getSecurityFilters().isEmpty())
				dim = null;
			key.mInvolvedTables = currentSetOfTables;
			key.mScope = measureScope;
			key.mDimension = dim;
		}
	}

	public boolean laodMeasureWithThisSelection(DMRMeasure aM, MeasureScope measureScope) {
		// check if we can query the aM together with this measureSel
		// Only check the first measure.
		List<IMember> mems = getMembersList();
		// Only the first member's key is compared with the candidate's key; if either key has an
		// id, the answer is false.
		if( mems.isEmpty())
			return false;
		IMember m = mems.get(0);
		if (!(m instanceof IMeasureWrapper)){
			return false;
		}
		MeasureGroupingKey key1 = new MeasureGroupingKey();
		setKey( key1, 1, (DMRMeasure)m, measureToscope.get(m));
		if( key1.mId > 0) {
			return false;
		}
		MeasureGroupingKey key2 = new MeasureGroupingKey();
		setKey( key2, 1, aM, measureScope);
		if( key2.mId > 0) {
			return false;
		}
		return key1.equals( key2);
	}

	public void addExtraMeasure(DMRMeasure aM) {
		// getExtraMeasures returns null until the first measure is added.
		if( extraMeasures == null) {
			extraMeasures = new ArrayList<IMember>();
		}
		extraMeasures.add(aM); 
	}

	public List<IMember> getExtraMeasures() {
		return extraMeasures;
	}
	
	private final class MeasureGroupingKey{
		private int 				mId = 0;
		private SetOfTables 		mInvolvedTables = null;
		private MeasureScope 		mScope = null;
		private IDimension			mDimension = null;
		
		/**
		 * In groupMeasures, ids are position plus one, so two id keys never match. Shared keys
		 * have mId 0; they compare tables and scope with equals, but the dimension by identity.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof MeasureGroupingKey))
				return false;
			MeasureGroupingKey other = (MeasureGroupingKey)obj;			
			if (this.mId != other.mId)
				return false;
			return 
				this.mInvolvedTables.equals(other.mInvolvedTables) &&
				this.mScope.equals(other.mScope) &&
				this.mDimension == other.mDimension;
		}
		
		@Override
		public int hashCode() {
			// Null parts are skipped, so a key with only an id hashes to that id.
			int r = mId;
			if (mInvolvedTables != null)
				r += mInvolvedTables.hashCode();
			if (mScope != null)
				r += mScope.hashCode();
			if (mDimension != null)
				r += mDimension.hashCode();
			return r;
		}
	}
}
