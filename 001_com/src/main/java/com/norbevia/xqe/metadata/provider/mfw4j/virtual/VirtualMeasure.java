package com.norbevia.xqe.metadata.provider.mfw4j.virtual;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.provider.Measure;
import com.norbevia.xqe.util.UniqueNameGenerator;

/**
 * A relational Measure in a Hierarchy.
 */
public class VirtualMeasure extends Measure implements IMeasure {

	/**
	 * Constructor
	 * 
	 * @param memberName
	 *            name of measure
	 * @param aLevel
	 *            level of the measure
	 */
	public VirtualMeasure(String memberName, ILevel aLevel) {
		this.name = memberName;
		this.level = aLevel;
	}

	/**
	 * @return always true
	 */
	public boolean isRelational() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getUniqueName() {
		// The name has the form hierarchy.measure with no level part, and it is cached once built.
		if (uniqueName == null) {
			StringBuffer sb = new StringBuffer();
			sb.append(UniqueNameGenerator.createUniqueName(getHierarchy()
					.getName()));
			sb.append(".");
			sb.append(UniqueNameGenerator.createUniqueName(getName()));
			uniqueName = sb.toString();
		}
		return uniqueName;
	}

}
