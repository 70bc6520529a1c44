package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * An MDX Query Node for the Dimension Properties Edges within an MDX Query.
 * 
 */
public class MDXDimensionProperties extends OLAPQueryNode {

	// ----------------------------------------------------------------------
	// ? Member Fields
	// ----------------------------------------------------------------------

	/**
	 * MDX dimension property string.
	 */
	public static final String MDX_EDGE_DIMENSION_PROPERTIES = "dimensionProperties";

	/**
	 * The list of String representing Member Property Keys to include in the
	 * Dimension Property clause of a MDX Query.
	 */
	final Set<String> mDimensionProperties = new HashSet<String>();

	// ----------------------------------------------------------------------
	// ?? Public Methods
	// ----------------------------------------------------------------------

	/**
	 * Adds a member property to the edge.
	 * 
	 * @param memberProperty
	 *            The name of the property.
	 */
	public void addMemberProperty(String memberProperty) {
		// Held in a HashSet, so duplicates are ignored and output order is not stable.
		mDimensionProperties.add(memberProperty);
	}

	/**
	 * Removes a member property from the edge.
	 * 
	 * @param memberProperty
	 *            The name of the property.
	 */
	public void removeMemberProperty(String memberProperty) {
		mDimensionProperties.remove(memberProperty);
	}

	/**
	 * Checks if the edge contains the specified mmeber property.
	 * 
	 * @param memberProperty
	 *            The name of the property.
	 * @return true if the member properties contains the specified property.
	 */
	public boolean containsMemberProperty(String memberProperty) {
		return mDimensionProperties.contains(memberProperty);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getType() {
		// Node type code for dimension properties.
		return QueryNodeTypeEnum.MDX_DIMENSIONPROPERTIES;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeFormattedText(StringBuilder buffer) {

		// Patch the expected dimension properties.
		mDimensionProperties.add("PARENT_UNIQUE_NAME");
		// Writing the text adds these two properties to the set permanently, so later dumps and
		// toString include them too.
		mDimensionProperties.add("PARENT_LEVEL");
		buffer.append(" ");
		buffer.append("DIMENSION PROPERTIES");
		buffer.append(" ");

		// The properties.
		Iterator<String> it = mDimensionProperties.iterator();
		while (it.hasNext()) {
			String currentProperty = it.next();
			buffer.append(currentProperty);
			// Separator is a comma plus two spaces.
			if (it.hasNext()) {
				buffer.append(", ");
				buffer.append(" ");
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {

		// Patch the expected dimension properties.
		mDimensionProperties.add("MEMBER_NAME");
		// Dumping adds these to the set permanently, so a later writeFormattedText also lists
		// them.
		mDimensionProperties.add("MEMBER_CAPTION");
		mDimensionProperties.add("MEMBER_UNIQUE_NAME");
		mDimensionProperties.add("LEVEL_NUMBER");
		mDimensionProperties.add("LEVEL_UNIQUE_NAME");
		mDimensionProperties.add("PARENT_UNIQUE_NAME");
		mDimensionProperties.add("CHILDREN_CARDINALITY");

		trace.beginElement("dimensionProperties", -1);

		// The properties.
		Iterator<String> it = mDimensionProperties.iterator();
		while (it.hasNext()) {
			String propertyName = it.next();
			trace.beginElement("ci", -1);
			trace.attribute("type", "qs:property");
			trace.data(propertyName);
			trace.endElement(); // "ci"
		}
		trace.endElement(); // "dimensionProperties"
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();

		// The properties.
		Iterator<String> it = mDimensionProperties.iterator();
		while (it.hasNext()) {
			String currentProperty = it.next();
			buffer.append(currentProperty);
			if (it.hasNext()) {
				buffer.append(", ");
				buffer.append(" ");
			}
		}
		return buffer.toString();
	}

}
