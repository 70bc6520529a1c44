package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria.SearchCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * {@code SAPNWGenerateRestriction} generates the 'FILTER' restriction searches on
 * a SAP NetWeaver cube metadata search functions.
 * 
 * 
 *         Creates the SAP representation of search strings for type SET_RANGE.
 * 
 *         Due to the cryptic search options SAP uses to search for string find
 *         methods the following SAP restrictions are created. <br>
 *         <br>
 *         - ShortName StartsWith "value" then "value*" <br>
 *         - ShortName EndsWith "value" then "*value" <br>
 *         - ShortName Equals "value" then "value" <br>
 *         - ShortName NotEqual "value" then "value" with option "NP" <br>
 *         - ShortName Contains "value" then "*value*" <br>
 */
public class SAPNWGenerateRestriction {

	private String value;
	private SearchCondition condition;
	private List<String> sapRestriction;
	/**
	 * Initial capacity of the restriction list, which always holds exactly five entries.
	 */
	private static final int FIVE = 5;
	private String propertyName = null;

	public SAPNWGenerateRestriction(String theValue, SearchCondition theCondition, String thePropertyName) {
		this.value = theValue;
		this.condition = theCondition;
		this.propertyName = thePropertyName;
		// The restriction is built once here, so later changes to the fields are not reflected in
		// it.
		sapRestriction = createRestrictionForValue();
		
	}

	private List<String> createRestrictionForValue() {
		// Entry order is property name, sign, option, pattern, then an empty end value; callers
		// read entries by position.
		List<String> restriction = new ArrayList<String>(FIVE);

		restriction.add(propertyName);
		restriction.add("I"); // Include
		// Only NOTEQUAL gets the negated pattern option; every other condition, including EQUALS,
		// uses CP.
		if (condition == SearchCondition.NOTEQUAL) {
			restriction.add("NP"); // Not Pattern
		} else {
			restriction.add("CP"); // CP for Contains Pattern
		}
		// the special cases first
		if (condition == SearchCondition.EQUALS || condition == SearchCondition.NOTEQUAL) {
			// there is no equals pattern. Implement as start and end?
			restriction.add(value);
		} else if (condition == SearchCondition.STARTS_WITH) {
			// For example, "abc" gives "abc*". A null value becomes the text "null" through string
			// concatenation.
			restriction.add(value + "*");
		} else if (condition == SearchCondition.ENDS_WITH) {
			// For example, "abc" gives "*abc".
			restriction.add("*" + value);
		} else {
			// a contain search 'CP'
			restriction.add("*" + value + "*");
		}

		// the Hiever selection end point as last parameter
		restriction.add("");

		// Example: property "NAME" with CONTAINS and value "ab" gives [NAME, I, CP, *ab*, ""].
		return restriction;
	}

	/**
	 * Prints the restriction as a string for test and traceing purpose.
	 * @return the SAP restriction as string.
	 */
	public String printRestriction() {
		StringBuilder restriction = new StringBuilder();
		for (String res : sapRestriction) {
			restriction.append(res).append(";");
		}
		// With the trailing empty entry this yields a double ";;" ending, e.g.
		// "NAME;I;CP;*ab*;;;".
		restriction.append(";");
		return restriction.toString();
	}
	
	/**
	 * Returns the SAP Dimension search restriction.
	 * @return the list representation of the SAP Dimension search.
	 */
	public List<String> getSapRestriction() {
		// Returns the internal list itself, so changes by the caller alter this restriction.
		return sapRestriction;
	}

}
