package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holder for the ( MDX ) Cell Properties of a Query.
 * 
 */
public class MDXCellProperties {
	// ----------------------------------------------------------------------
	// ? Instance Members
	// ----------------------------------------------------------------------

	/**
	 * Designated name - String - of the MDXCellProperties property of a Query.
	 */
	public static final String MDX_CELL_PROPERTIES_NAME = "cellProperties";

	/**
	 * The list of default Cell Property - String - included in generated MDX
	 * Cell Property lists - Set<String>.
	 */
	private Set<String> defaultCellProperties = new HashSet<String>();

	/**
	 * The list of String representing Measure Property Keys - Set<String> - to
	 * include in the Cell Property clause of a MDX Query.
	 */
	private Set<String> mCellProperties = new TreeSet<String>();

	/**
	 * Ctor of MDXCellProperties - initialize fields.
	 */
	public MDXCellProperties() {
		// populate ordered default list
		mCellProperties.add("VALUE");
		// TreeSet keeps these in natural string order, so the written list is alphabetical
		// whatever the insertion order: CELL_ORDINAL, FORMAT_STRING, TM1FORMAT_STRING, VALUE.
		mCellProperties.add("CELL_ORDINAL");
		mCellProperties.add("FORMAT_STRING");
		mCellProperties.add("TM1FORMAT_STRING");
	}

	// ----------------------------------------------------------------------
	// ?? Public Method
	// ----------------------------------------------------------------------

	/**
	 * Adds a cell property to the edge.
	 * 
	 * @param cellProperty
	 *            The String name of the cell property.
	 */
	public void addCellProperty(String cellProperty) {
		// Duplicates are ignored by the set; a null argument makes the TreeSet throw, because it
		// compares elements.
		mCellProperties.add(cellProperty);
	}

	/**
	 * Removes a cell property to the edge.
	 * 
	 * @param cellProperty
	 *            The String name of the cell property.
	 */
	public void removeCellProperty(String cellProperty) {
		mCellProperties.remove(cellProperty);
	}

	/**
	 * Removes all of the cell properties in the edge.
	 */
	public void clearCellProperties() {
		// Clearing also drops the four defaults, after which writeFormattedText emits no clause at
		// all.
		mCellProperties.clear();
	}

	/**
	 * Checks if the edge contains the specified cell properties.
	 * 
	 * @param cellProperty
	 *            The cell property key to check.
	 * @return true if the cell properties contains the specified cell property.
	 */
	public boolean containsCellProperty(String cellProperty) {
		return mCellProperties.contains(cellProperty);
	}

	/**
	 * Returns all cells properties associated with the edge.
	 * 
	 * @return A - Set<String> - of cell properties associated with the edge.
	 */
	public Set<String> getCellProperties() {
		// Returns the live set, so changes made by the caller alter this holder directly.
		return mCellProperties;
	}

	/**
	 * Returns the number of cell properties in the edge.
	 * 
	 * @return The number of properties contained in the edge.
	 */
	public int getCellPropertyCount() {
		return mCellProperties.size();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();

		// The properties.
		Iterator<String> it = mCellProperties.iterator();
		// Separator is a comma plus two spaces, e.g. "A,  B"; the extra append adds the second
		// space.
		while (it.hasNext()) {
			buffer.append(it.next());
			if (it.hasNext()) {
				buffer.append(", ");
				buffer.append(" ");
			}
		}

		return buffer.toString();
	}

	/**
	 * Writes the Query formatted text.
	 * 
	 * @param buffer
	 *            The String buffer used to append the formatted text.
	 */
	public void writeFormattedText(StringBuilder buffer) {
		// With an empty set nothing is written, not even the keyword, so the query carries no
		// cell-properties clause.
		if (getCellPropertyCount() > 0) {
			buffer.append(" ");
			buffer.append("CELL PROPERTIES");
			buffer.append(" ");
			buffer.append(toString());
		}
	}

	/**
	 * Dumps an XML Query.
	 * 
	 * @param trace
	 *            The XQETrace appender.
	 */
	public void dumpFormattedXMLQuery(XQETrace trace) {
		// If there is more than just the default properties, write out the extra properties.
		if (mCellProperties.containsAll(defaultCellProperties) && (mCellProperties.size() > defaultCellProperties.size())) {

			// The properties.
			Iterator<String> it = mCellProperties.iterator();
			// defaultCellProperties is never filled here, so the guard reduces to a non-empty set
			// and every property, defaults included, is dumped.
			while (it.hasNext()) {
				String propertyNameOrg = it.next();
				trace.beginElement("cellProperty", -1);
				trace.attribute("name", propertyNameOrg);
				trace.endElement(); // "cellProperty"
			}
		}
	}

}
