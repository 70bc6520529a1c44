/*
 * Holds an item's member list settings as a JAXB bean with field access: the enabled state, one of
 * automatic, false or true in FacetTypeEnabled, and a SortListType; both start null and the
 * accessors only read and assign.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The member list (facet) definition of an item.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "facetType")
public class FacetType
{
    protected FacetTypeEnabled enabled;
    protected SortListType sortList;

    public FacetTypeEnabled getEnabled()
    {
        return enabled;
    }

    public void setEnabled(FacetTypeEnabled value)
    {
        enabled = value;
    }

    public SortListType getSortList()
    {
        return sortList;
    }

    public void setSortList(SortListType value)
    {
        sortList = value;
    }
}
