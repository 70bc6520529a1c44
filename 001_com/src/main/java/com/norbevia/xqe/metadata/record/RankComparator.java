package com.norbevia.xqe.metadata.record;

import java.util.Comparator;

/*
 *  A class used to compare two MetadataRecord Objects
 *  Sort MetadataRecord Objects based on rank, lower rank objects
 *  are sorted before higher rank objects.
 *
 */
public class  RankComparator implements Comparator<MetadataRecord>
{
    public RankComparator()
    {
        super();
    }

    /**
     * A negative result puts lhs first, so records with a lower rank come out ahead of records
     * with a higher rank.
     */
    public int compare(MetadataRecord lhs, MetadataRecord rhs)
    {
        return ( lhs.getRank() - rhs.getRank() );
    }
}
