/*
 * Filters member records by testing one property value of each member against a list of search
 * values. The test uses a condition (equals, not equal, starts with, ends with, contains),
 * optional case folding, and an operator that combines the results per value. The condition,
 * values, operator and case flag come from the criteria given to the constructor, while
 * foundMembers reads the property name and the dynamic-property flag from its own criteria
 * argument. foundMembers walks the list once, can keep the first member without testing it, reads
 * each member's property value and keeps the members for which isMemberFound returns true.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;
import com.norbevia.xqe.util.LocalizedString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SBWODPMemberSearch {
    
    private final MASearchCriteria.SearchCondition         searchCondition;
    private final List< String >                           searchValues;
    private final MABlockConstraint.Operation              searchOperation;
    private final boolean                                  searchCaseInsensitive;
    /**
     * When true, the first member of the list is kept without being tested.
     */
    private final boolean containsSelf;
    
    
    /**
     * Takes the condition, values, operator and case sensitivity of the search
     * from the given search criteria.
     * 
     * @param theSearchCriteria - contains what to search for
     * @param containSelf - whether the first member is always kept in the result
     */
    SBWODPMemberSearch( MASearchCriteria theSearchCriteria, boolean containSelf)
    {
        this.searchCondition = theSearchCriteria.getSearchCondition();
        this.searchValues    = theSearchCriteria.getSearchValues();
        this.searchOperation = theSearchCriteria.getOperator();
        this.searchCaseInsensitive = theSearchCriteria.getCaseInsensitive();
        this.containsSelf = containSelf;
    }

    public List< MemberRecord > foundMembers( 
    		List< MemberRecord > members, 
    		MASearchCriteria searchCriteria ){
        
    	Vector< MemberRecord > searchResult = new Vector< MemberRecord >();
        Iterator< MemberRecord > iter = members.iterator();
        // The first member is taken off the iterator here, so the loop below never tests it; an
        // empty list adds nothing.
        if( containsSelf && iter.hasNext() )
        {
            searchResult.add( iter.next() );
        }
        String propertyValue = null;
        MemberRecord member = null;
        // property whose value is matched against the search values
        String propertyMUN = searchCriteria.getPropertyUniqueName();
        
        boolean isDynamicProperty = searchCriteria.isDynamicProperty();
        
        while ( iter.hasNext() ) {
            
            member = iter.next();

            if ( isDynamicProperty ) {
               
                propertyValue = member.getDynamicFieldAsString( propertyMUN );
            }
            else {

                // This check runs only for non-dynamic properties and only inside the loop, so a
                // list with no members to test never raises it.
                if ( propertyMUN == null ) {
                    throw new XQERuntimeException(XQEMessageKeys.MD_InvalidMemberPropertyName, "NULL property name found.");
                }
                
                // An unrecognised property name yields null, which isMemberFound treats as a match
                // only under NOTEQUAL.
                propertyValue = getPropertyValue( member, propertyMUN );
            }
             
            if ( isMemberFound( propertyValue ) ) {
                searchResult.add( member );
            }
        }
        
        // Copied into an ArrayList sized exactly to the result, keeping the input order.
        List<MemberRecord> result = new ArrayList<MemberRecord>( searchResult.size() );
        result.addAll( searchResult );
        
        return result;
    }
    
    private String getPropertyValue( MemberRecord record, String pUniqueName ) {

        String propertyValue = null;
        if ( pUniqueName.equals( "MEMBER_CAPTION" ) ) {

            LocalizedString localizedCaption = record.getCaption();
            // The caption is compared in its own default locale.
            String defaultLocale = localizedCaption.getDefaultLocale();
            propertyValue = localizedCaption.toString(defaultLocale);
        }
        else if ( pUniqueName.equals( "MEMBER_UNIQUE_NAME" ) ) {
            propertyValue = record.getUniqueName();
        }
        else if ( pUniqueName.equals( "MEMBER_NAME" ) ) {
            propertyValue = record.getName();
        }
        else if ( pUniqueName.equals( "DIMENSION_UNIQUE_NAME" ) ) {
            propertyValue = record.getDimensionUniqueName();
        }
        else if ( pUniqueName.equals( "HIERARCHY_UNIQUE_NAME" ) ) {
            propertyValue = record.getHierarchyUniqueName();
        }
        else if ( pUniqueName.equals( "LEVEL_UNIQUE_NAME" ) ) {
            propertyValue = record.getLevelUniqueName();
        }
        else if ( pUniqueName.equals( "LEVEL_NUMBER" ) ) {
            // Numbers are compared as text, so LEVEL_NUMBER 20 matches STARTS_WITH "2" in the same
            // way as LEVEL_NUMBER 2.
            propertyValue = String.valueOf( record.getLevelNumber() );
        }
        else if ( pUniqueName.equals( "PARENT_UNIQUE_NAME" ) ) {
            propertyValue = record.getParentUniqueName();
        }
        else if ( pUniqueName.equals( "PARENT_LEVEL" ) ) {
            propertyValue = String.valueOf( record.getParentLevelNumber() );    
        }
        
        return propertyValue;
    }

    /**
     * Example: with values "AB" and "CD", CONTAINS and property "XABX", OR returns true on "AB";
     * AND passes "AB", then fails on "CD" and returns false. With no search values the loop is
     * skipped and the result is false.
     */
    public boolean isMemberFound( String propertyValue ) {
        
        boolean patternFound  = false;
        
        for( String value : searchValues ) {
            String pattern = value;

            // Case folding applies under every operator.
            if (searchCaseInsensitive) {

                if (propertyValue != null) {
                    // Folding reassigns the parameter, so the value is uppercased once per search
                    // value; repeated uppercasing leaves it unchanged.
                    propertyValue = propertyValue.toUpperCase();
                }

                pattern = pattern.toUpperCase();
            }

            // A null value settles the result on the first search value, true only under NOTEQUAL,
            // whatever the operator.
            if (propertyValue == null) {
                return (searchCondition
                        == MASearchCriteria.SearchCondition.NOTEQUAL);
            }

            // Reset for each value; a condition not listed below leaves it false.
            patternFound = false;
            if (searchCondition == MASearchCriteria.SearchCondition.EQUALS) {
                if (propertyValue.equals(pattern)) {
                    patternFound = true;
                }
            } 
            else if (searchCondition == MASearchCriteria.SearchCondition.NOTEQUAL) {
                if (!propertyValue.equals(pattern)) {
                    patternFound = true;
                }
            } 
            else if (searchCondition == MASearchCriteria.SearchCondition.STARTS_WITH) {
                if (propertyValue.startsWith(pattern)) {
                    patternFound = true;
                }
            } 
            else if (searchCondition == MASearchCriteria.SearchCondition.ENDS_WITH) {
                if (propertyValue.endsWith(pattern)) {
                    patternFound = true;
                }
            } 
            else if (searchCondition == MASearchCriteria.SearchCondition.CONTAINS) {
                if (propertyValue.contains(pattern)) {
                    patternFound = true;
                }
            } 

            if (patternFound && searchOperation == MABlockConstraint.Operation.OR) {
                return true;
            }

            if (!patternFound && searchOperation == MABlockConstraint.Operation.AND) {
                return false;
            }

            // With no operator defined, only the first search value decides.
            if (searchOperation == MABlockConstraint.Operation.NOT_DEFINED) {
                return patternFound;
            }
        }
        
        // Reaching here means, for AND, that every value matched and, for OR, that none did; any
        // other operator value ends here with the last value's result.
        return patternFound;
    }
}
