package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria.SearchCondition;

import java.util.ArrayList;
import java.util.List;

public class SAPBWGenerateRestriction
{
	private String value;
	private SearchCondition condition;
	private String propertyName;
	private List<String> sapRestriction;
	private static final int FIVE = 5;
	
	public SAPBWGenerateRestriction(String theValue, SearchCondition theCondition, String thePropertyName) {
		propertyName = null;
		value = theValue;
		condition = theCondition;
		propertyName = thePropertyName;
		// The restriction is built once here, so later changes to the inputs are not reflected in
		// it.
		sapRestriction = createRestrictionForValue();
	}
	
	/*
	 * Builds the restriction as: property, sign, option, pattern, empty high value.
	 */
	private List<String> createRestrictionForValue() {
		List<String> restriction = new ArrayList<String>(FIVE);
		
		restriction.add(propertyName);
		
		//Add a single operator depending on NOT or basic condition value
		//'I' is include; 'NP' is Not Pattern; 'CP' is normal Contains Pattern...
		restriction.add("I");
		// Only NOTEQUAL gets the negated option; every other condition, unknown ones included,
		// uses CP.
		if (condition == SearchCondition.NOTEQUAL) {
			restriction.add("NP");
		}
		else {
			restriction.add("CP");
		}
		
		//Build the search pattern
		if (condition == SearchCondition.EQUALS || condition == SearchCondition.NOTEQUAL) {
			restriction.add(value);
		}
		else if(condition == SearchCondition.STARTS_WITH){
			restriction.add(value + "*");
		}
		else if(condition == SearchCondition.ENDS_WITH){
			restriction.add("*" + value);
		}
		else {
			// Any condition not handled above falls back to a contains pattern, so a value "ab"
			// becomes "*ab*".
			restriction.add("*" + value + "*");
		}
		// The fifth entry is an empty high value, which keeps the list at five entries.
		restriction.add("");
		return restriction;
	}
	
	public String printRestriction() {
		StringBuilder restriction = new StringBuilder();
		for (String res: sapRestriction) {
			restriction.append(res);
			restriction.append(";");
		}
		// The extra separator ends the restriction, so a value "ab" with EQUALS prints
		// "prop;I;CP;ab;;;".
		restriction.append(";");
		return restriction.toString();
	}
	
	public List<String> getSapRestriction() {
		return sapRestriction;
	}
}
