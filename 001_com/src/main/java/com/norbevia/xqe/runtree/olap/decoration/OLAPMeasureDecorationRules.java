/*
 * Tag-based rules that match measure members by unique name. Capture collects the measureName of
 * each Measure child into a list. Dump writes the list back as Measure elements, and applies, the
 * once-per-round test and the checksum all read that same list.
 */
package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

import org.dom4j.Element;

public class OLAPMeasureDecorationRules extends AbstractTagBasedDecorationRule {

	public static final String ELEMENT_NAME = "OLAPMeasureDecorationRules";
	private static final String MEASURE = "Measure";
	private static final String MEASURE_NAME = "measureName";
	
	/**
	 * Filled by capture and by addMeasureMemberUniqueNames and never cleared here, so calling
	 * capture twice appends duplicates.
	 */
	private List<String> measureList = new ArrayList<String>();
	
	@SuppressWarnings("unchecked")
	public void capture(PlanningEnvironment env, Element inputNode,
			int edgeOrdinal) {
		super.capture(env, inputNode, edgeOrdinal);
		//get member unique names of measures
		List<Element> measures = inputNode.elements(MEASURE);
		Iterator<Element> it = measures.iterator();
		while (it.hasNext()) {
			Element measuresElement = it.next();
			// dom4j returns null for a missing attribute, so a Measure element without measureName
			// adds null to the list.
			measureList.add(measuresElement.attributeValue(MEASURE_NAME));
		}
	}

	protected void dumpAdditionalElements(XQETrace trace) {
		Iterator<String> it = measureList.iterator();
		while (it.hasNext()) {
			String measureElement = it.next();
			trace.beginElement(MEASURE, -1);
			trace.attribute(MEASURE_NAME, measureElement);
			trace.endElement();
		}

	}

	public boolean applies(IMember aMember) {
		// A rule with neither a preceding member name nor measures matches every member.
		if (getPrecedingMemberName() == null && measureList.isEmpty()) {
			return true;
		}
		String memberUniqueName = aMember.getUniqueName();

		if (measureList.contains(memberUniqueName)) {
			return true;
		}
		
		// A member not in the list is still accepted when the rule is tag-based.
		if(this.isTagBasedDecorationRules()){
			return true;
		}else {
			return false;
		}

	}
	
	public boolean isMeasureDecorationRules() {
		return true;
	}
	
	public void reset(INestingVisitor nestingVisitor, boolean b) {
	}

	public void addMeasureMemberUniqueNames(List<String> measureNames) {
		measureList.addAll(measureNames);
	}

	public List<String> getMeasureMemberNames() {
		// Returns a copy, so callers cannot change the rule's list through it.
		return new ArrayList<String> (measureList);
	}
	
	public boolean isOncePerRoundRule() {
		// True only for exactly one measure. Zero or two or more measures give false.
		return getMeasureMemberNames().size() == 1;
	}
	
	public int getType() {
		return 8;
	}
	
	 @Override
	public SortedMap<String, String> getCheckSumPropertiesMap() {
			final SortedMap<String, String> propertiesMap = super
					.getCheckSumPropertiesMap();
			// Every measure is written under the same key, so only the last one in the list
			// remains in the map.
			for (String measureName : measureList) {
				// Any name containing XQE is replaced by the fixed value XQE_CM, so such names do
				// not change the checksum.
				if (!measureName.contains("XQE")){
					propertiesMap.put(MEASURE_NAME, measureName);
				}else{
					StringBuffer sb = new StringBuffer("XQE");
					sb.append("_CM");
					propertiesMap.put(MEASURE_NAME, sb.toString());
				}
			}
			return propertiesMap;
		}
}
