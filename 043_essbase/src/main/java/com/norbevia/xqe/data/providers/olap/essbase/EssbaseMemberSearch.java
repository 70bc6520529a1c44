/*
 * Tests Essbase members against the values and options in an MASearchCriteria. The constructor
 * copies the criteria and, for case-insensitive searches, upper-cases every search value once.
 * isMemberFound picks the text to test: the member name, or its alias in the given alias table,
 * falling back to the name when there is no alias. It then passes that text to findIn. findIn
 * checks the text against each search value with the chosen condition and combines the results
 * with AND, OR or a single-value rule.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;
import com.essbase.api.metadata.IEssMember;

import java.util.ArrayList;
import java.util.List;

public class EssbaseMemberSearch 
{
    private final MASearchCriteria.SearchCondition searchCondition;
    private List<String> searchValues;
    private MABlockConstraint.Operation searchOperation;
    private final boolean searchCaseInsensitive;
    private final EssbaseWrappers essbaseAPI;
    String runLocaleAiasTable = null;

    EssbaseMemberSearch(EssbaseWrappers theAPI, String aiasTableName, MASearchCriteria theSearchCriteria) 
    {
        this.essbaseAPI = theAPI;
        this.runLocaleAiasTable = aiasTableName;
        this.searchCondition = theSearchCriteria.getSearchCondition();
        this.searchValues = theSearchCriteria.getSearchValues();
        this.searchOperation = theSearchCriteria.getOperator();
        this.searchCaseInsensitive = theSearchCriteria.getCaseInsensitive();
        
        //
        // Create internal set of upper case values to search
        //
        if (this.searchCaseInsensitive) {
            // Upper-casing the values here lets findIn upper-case only the caption on each call.
            List<String> newValues = new ArrayList<String>(this.searchValues.size());
            for (String searchValue : this.searchValues) {
                String newValue = searchValue.toUpperCase();
                newValues.add(newValue);
            }
            this.searchValues = newValues;
        }
    }
    
    
    public boolean isMemberFound(IEssMember essMember) 
    {
        String name = null;
        // A null alias table means the search runs on member names only.
        if (this.runLocaleAiasTable == null) {
            name = this.essbaseAPI.getMemberName(essMember);
        }
        else {
            // search caption of user run time language instead
            name = this.essbaseAPI.getAlias(essMember, this.runLocaleAiasTable);
            // if caption not found; use member name	
            if (name == null) {
                name = this.essbaseAPI.getMemberName(essMember);
            }
        }
        
        return findIn(name);
    }
    
    public boolean findIn (String inputString) 
    {     
        String caption = inputString;
        if (this.searchCaseInsensitive) {
            // Both sides are now upper case, so "abc" matches the value "ABC".
            caption = caption.toUpperCase();
        }
        
        boolean patternFound = false;
        // Go through all search values
        for (String pattern : this.searchValues) {
            // The flag is reset for each value. A condition other than the four below leaves it
            // false.
            patternFound = false;

            // Need to use all search conditions
            if (this.searchCondition == MASearchCriteria.SearchCondition.EQUALS) {
                if (caption.equals(pattern)) {
                    patternFound = true;
                } 
            }
            else if (this.searchCondition == MASearchCriteria.SearchCondition.STARTS_WITH) {
                if (caption.startsWith(pattern)) {
                    patternFound = true;
                } 
            }
            else if (this.searchCondition == MASearchCriteria.SearchCondition.ENDS_WITH) {
                if (caption.endsWith(pattern)) {
                    patternFound = true;
                } 
            }
            else if (this.searchCondition == MASearchCriteria.SearchCondition.CONTAINS) {
                if (caption.contains(pattern)) {
                    patternFound = true;
                } 
            }

            // OR op ends search as soon as found first matching pattern
            if (patternFound && this.searchOperation == MABlockConstraint.Operation.OR) {
                // For example, values ["AB","CD"] with STARTS_WITH and OR on caption "CDX": "AB"
                // misses and the loop goes on, then "CD" matches and true is returned.
                return true;
            }
            // AND ends search as soon as first mismatch comes
            else if (!patternFound && this.searchOperation == MABlockConstraint.Operation.AND) {
                // Every value must match, so the first miss decides the result.
                return false;
            }
            // One value only - return immediately
            else if (this.searchOperation == MABlockConstraint.Operation.NOT_DEFINED) {
                // Only the first value is checked.
                return patternFound;
            }
        }
        
        // Reached after all search values have been checked; result of the last one.
        return patternFound;
    }
}
