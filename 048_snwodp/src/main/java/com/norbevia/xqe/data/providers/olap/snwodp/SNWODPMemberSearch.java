/*
 * Filters a list of member records by comparing one property of each member with a list of search
 * strings. foundMembers reads that property either as a dynamic field or through
 * getPropertyValue's fixed set of intrinsic names. isMemberFound then decides the match from the
 * condition, values, operator and case flag captured in the constructor. The property name and
 * dynamic flag instead come from the criteria passed to foundMembers, which may be a different
 * object from the one given at construction.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.ast.maExp.MABlockConstraint.Operation;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria.SearchCondition;
import com.norbevia.xqe.util.LocalizedString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Filters members by a property value according to search criteria.
 */
public class SNWODPMemberSearch
{

    private final SearchCondition searchCondition;
    private final List<String> searchValues;
    private final Operation searchOperation;
    private final boolean searchCaseInsensitive;
    private final boolean containsSelf;

    /**
     * Copies the condition, values, operator and case flag once; later changes to the criteria
     * object are not seen.
     */
    SNWODPMemberSearch(MASearchCriteria theSearchCriteria, boolean containSelf)
    {
        searchCondition = theSearchCriteria.getSearchCondition();
        searchValues = theSearchCriteria.getSearchValues();
        searchOperation = theSearchCriteria.getOperator();
        searchCaseInsensitive = theSearchCriteria.getCaseInsensitive();
        containsSelf = containSelf;
    }

    /**
     * Returns a new ArrayList. An empty input gives an empty result, and the input list is only
     * read.
     */
    public List<MemberRecord> foundMembers(List<MemberRecord> members, MASearchCriteria searchCriteria)
    {
        Vector<MemberRecord> searchResult = new Vector<MemberRecord>();

        Iterator<MemberRecord> iter = members.iterator();

        // Always include the first member when containsSelf is true
        if (containsSelf)
        {
            // The first member is added without testing its property.
            if (iter.hasNext())
                searchResult.add(iter.next());
        }

        String propertyMUN = searchCriteria.getPropertyUniqueName();
        boolean isDynamicProperty = searchCriteria.isDynamicProperty();

        while (iter.hasNext())
        {
            MemberRecord member = iter.next();

            String propertyValue;
            if (isDynamicProperty)
                propertyValue = member.getDynamicFieldAsString(propertyMUN);
            else
            {
                // Only the intrinsic path rejects a null name; the dynamic path passes null
                // straight to getDynamicFieldAsString.
                if (propertyMUN == null)
                    throw new XQERuntimeException(XQEMessageKeys.MD_InvalidMemberPropertyName,
                        "NULL property name found.");
                propertyValue = getPropertyValue(member, propertyMUN);
            }
            if (isMemberFound(propertyValue))
                searchResult.add(member);
        }
        List<MemberRecord> result = new ArrayList<MemberRecord>(searchResult.size());
        result.addAll(searchResult);
        return result;
    }

    /**
     * Retrieve the value of the named intrinsic property from the member.
     */
    private String getPropertyValue(MemberRecord record, String pUniqueName)
    {
        String propertyValue = null;
        if (pUniqueName.equals("MEMBER_CAPTION"))
        {
            LocalizedString localizedCaption = record.getCaption();
            String defaultLocale = localizedCaption.getDefaultLocale();
            propertyValue = localizedCaption.toString(defaultLocale);
        }
        else if (pUniqueName.equals("MEMBER_UNIQUE_NAME"))
            propertyValue = record.getUniqueName();
        else if (pUniqueName.equals("MEMBER_NAME"))
            propertyValue = record.getName();
        else if (pUniqueName.equals("DIMENSION_UNIQUE_NAME"))
            propertyValue = record.getDimensionUniqueName();
        else if (pUniqueName.equals("HIERARCHY_UNIQUE_NAME"))
            propertyValue = record.getHierarchyUniqueName();
        else if (pUniqueName.equals("LEVEL_UNIQUE_NAME"))
            propertyValue = record.getLevelUniqueName();
        else if (pUniqueName.equals("LEVEL_NUMBER"))
            propertyValue = String.valueOf(record.getLevelNumber());
        else if (pUniqueName.equals("PARENT_UNIQUE_NAME"))
            propertyValue = record.getParentUniqueName();
        else if (pUniqueName.equals("PARENT_LEVEL"))
            propertyValue = String.valueOf(record.getParentLevelNumber());

        return propertyValue;
    }

    /**
     * Checks the property value against the search values using the search
     * condition and operation. A null value only matches a NOTEQUAL search.
     */
    public boolean isMemberFound(String propertyValue)
    {
        boolean patternFound = false;
        for (String value : searchValues)
        {
            String pattern = value;
            // Case folding applies to every operation when case-insensitive is set.
            if (searchCaseInsensitive)
            {
                // Upper-casing the value again on later passes changes nothing further.
                if (propertyValue != null)
                    propertyValue = propertyValue.toUpperCase();
                pattern = pattern.toUpperCase();
            }
            // A null value decides the result on the first pass, before any other value is looked
            // at.
            if (propertyValue == null)
                return searchCondition == SearchCondition.NOTEQUAL;
            patternFound = false;
            if (searchCondition == SearchCondition.EQUALS)
            {
                if (propertyValue.equals(pattern))
                    patternFound = true;
            }
            else if (searchCondition == SearchCondition.NOTEQUAL)
            {
                if (!propertyValue.equals(pattern))
                    patternFound = true;
            }
            else if (searchCondition == SearchCondition.STARTS_WITH)
            {
                if (propertyValue.startsWith(pattern))
                    patternFound = true;
            }
            else if (searchCondition == SearchCondition.ENDS_WITH)
            {
                if (propertyValue.endsWith(pattern))
                    patternFound = true;
            }
            else if (searchCondition == SearchCondition.CONTAINS)
            {
                if (propertyValue.contains(pattern))
                    patternFound = true;
            }
            // OR stops at the first match and AND at the first miss. If the loop ends, OR has
            // missed every value and AND has matched every value.
            if (patternFound)
            {
                if (searchOperation == Operation.OR)
                    return true;
            }
            else
            {
                if (searchOperation == Operation.AND)
                    return false;
            }
            // NOT_DEFINED decides from the first search value alone.
            if (searchOperation == Operation.NOT_DEFINED)
                return patternFound;
        }
        // Also the result when the condition is none of the five handled, since patternFound then
        // stays false.
        return patternFound;
    }
}
