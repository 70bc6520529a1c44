/*
 * Describes a stored content item by name, store id, search path, type, modification time and live
 * flag, with the store id as its identity. Subclass constructors call this constructor and then
 * set type, which fixes the category through the SourceType table. Equality, hashing and ordering
 * all look only at storeId, and toJSON builds the form that toString prints.
 */
package com.norbevia.xqe.source;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.json.java.JSONObject;

/*
 * This class is immutable.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractSource implements ISource
{

    private static final long serialVersionUID = -4002041831171501379L;

    /**
     * Coarse grouping of source types; getName gives the label written to JSON.
     */
    public enum SourceCategory
    {
        DATA("data"), METADATA("metadata");

        private final String name;

        private SourceCategory(final String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }

    /**
     * Each type carries its JSON label and a fixed category: the first three entries map to DATA,
     * the five others to METADATA.
     */
    public enum SourceType
    {
        DATASOURCE("dataSource", SourceCategory.DATA),
        UPLOADEDFILE("uploadedFile", SourceCategory.DATA),
        DATASET2("dataSet2", SourceCategory.DATA),
        MODULE("module", SourceCategory.METADATA),
        BASEMODULE("baseModule", SourceCategory.METADATA),
        MODEL("model", SourceCategory.METADATA),
        LW_OLAP("lwOLAP", SourceCategory.METADATA),
        REPORT("report", SourceCategory.METADATA);

        private final String name;
        private final SourceCategory category;

        private SourceType(final String name, final SourceCategory category)
        {
            this.name = name;
            this.category = category;
        }

        public String getName()
        {
            return name;
        }

        public SourceCategory getCategory()
        {
            return category;
        }
    }

    protected String name;
    protected String storeId;
    protected String searchPath;
    /**
     * Left null by this class and assigned by each subclass constructor after the super call.
     */
    protected SourceType type;
    protected long lastModified;
    protected boolean live;

    public AbstractSource(final String name, final String storeId, final String searchPath,
        final long lastModified, final boolean live)
    {
        // A null or empty storeId is refused because equals, hashCode and compareTo use it as the
        // identity.
        if (storeId == null || storeId.isEmpty())
        {
            // AbstractSource's must store a storeId
            throw new XQERuntimeException();
        }

        this.name = name;
        this.storeId = storeId;
        this.searchPath = searchPath;
        this.lastModified = lastModified;
        this.live = live;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getStoreId()
    {
        return storeId;
    }

    @Override
    public String getSearchPath()
    {
        return searchPath;
    }

    @Override
    public SourceType getType()
    {
        return type;
    }

    @Override
    public long getLastModified()
    {
        return lastModified;
    }

    @Override
    public SourceCategory getCategory()
    {
        // type is null until a subclass sets it, and then the category is null too, so isData and
        // isMetadata both return false.
        if (type != null)
        {
            return type.getCategory();
        }

        return null;
    }

    @Override
    public boolean isData()
    {
        return SourceCategory.DATA.equals(getCategory());
    }

    @Override
    public boolean isMetadata()
    {
        return SourceCategory.METADATA.equals(getCategory());
    }

    @Override
    public boolean isLive()
    {
        return live;
    }

    @Override
    public String toString()
    {
        return toJSON().toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public JSONObject toJSON()
    {
        final JSONObject result = new JSONObject();

        result.put("name", name);
        // The JSON key is spelled storeID, unlike the field name.
        result.put("storeID", storeId);
        result.put("searchPath", searchPath);

        String categoryName = null;
        String typeName = null;

        // Without a type, category and type are still passed to put, with null values.
        if (type != null)
        {
            typeName = type.getName();
            if (type.category != null)
            {
                categoryName = type.category.getName();
            }
        }

        result.put("category", categoryName);
        result.put("type", typeName);
        result.put("lastModified", lastModified);
        result.put("live", live);

        return result;
    }

    @Override
    public int hashCode()
    {
        // Hashes only storeId, matching equals, so sources of different types with the same store
        // id hash alike.
        if (storeId == null)
        {
            return 0;
        }
        return storeId.hashCode();
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (!(obj instanceof AbstractSource))
        {
            return false;
        }

        final AbstractSource other = (AbstractSource) obj;

        // Only storeId decides equality; a ModelSource and a ReportSource sharing a store id are
        // equal.
        if (storeId == null)
        {
            if (other.storeId != null)
            {
                return false;
            }
        }
        else if (!storeId.equals(other.storeId))
        {
            return false;
        }

        return true;
    }

    @Override
    public int compareTo(final Object obj)
    {
        // Orders by storeId: equal sources give 0, any object that is not an AbstractSource gives
        // 1, otherwise String.compareTo decides, so store id "a" against "b" gives a negative
        // result.
        if (equals(obj))
        {
            return 0;
        }
        if (!(obj instanceof AbstractSource))
        {
            return 1;
        }

        final AbstractSource other = (AbstractSource) obj;

        // A null storeId sorts before a non-null one; two null ids were already caught by equals.
        if (storeId == null)
        {
            if (other.storeId != null)
            {
                return -1;
            }
        }
        else
        {
            return storeId.compareTo(other.storeId);
        }

        return 0;
    }

}
