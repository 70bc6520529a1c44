/*
 * Describes a query that collects attribute selections per target table, plus sort attributes, and
 * is then run through execute to yield a result iterator.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaObject;

import java.util.List;

public interface IROLAPQuery
{
    /**
     * Chooses which list of attribute selections an add or get call works on.
     */
    public enum QueryTarget
    {
        FACT_TABLE, AGG_TABLE, COMMON
    }

    public List<ROLAPMetaAttribute> getAttributeSelections(QueryTarget target);

    public void addAttribute(ROLAPMetaAttribute attribute, QueryTarget target);

    public int addAttributeAvoidingDuplicates(ROLAPMetaAttribute attribute, QueryTarget target);

    public void addSortAttribute(ROLAPMetaObject object);

    public String getName();

    public IROLAPQueryResultIterator execute();

    public MetadataConnection getMetadataConnection();
}
