package com.ibm.bi.platform.moser.common.generated.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The sort a facet applies to its members.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sortListType")
public class SortListType
{
    @XmlElement(name = "sortItem")
    protected List<SortListType.SortItem> sortItem;

    /** The live list: add to it to add an entry. */
    public List<SortListType.SortItem> getSortItem()
    {
        // Created on first call. JAXB sets the field directly (FIELD access), so an absent list
        // stays null until this getter runs.
        if (sortItem == null)
        {
            sortItem = new ArrayList<SortListType.SortItem>();
        }
        return sortItem;
    }

    /**
     * One item of the sort: what is sorted, the direction and the place of the nulls.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class SortItem
    {
        /**
         * None of the three is checked; any of them may be null.
         */
        protected String ref;
        protected SortOrder order;
        protected SortOrderNullPlacement nullPlacement;

        public String getRef()
        {
            return ref;
        }

        public void setRef(String value)
        {
            ref = value;
        }

        public SortOrder getOrder()
        {
            return order;
        }

        public void setOrder(SortOrder value)
        {
            order = value;
        }

        public SortOrderNullPlacement getNullPlacement()
        {
            return nullPlacement;
        }

        public void setNullPlacement(SortOrderNullPlacement value)
        {
            nullPlacement = value;
        }
    }
}
