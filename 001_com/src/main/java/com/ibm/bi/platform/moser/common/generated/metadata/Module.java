package com.ibm.bi.platform.moser.common.generated.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

/**
 * A module definition: its identity, what it uses, its data sources, query subjects, calculations, named sets and the tree view it shows.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "module")
public class Module
{
    protected String identifier;
    protected String label;
    protected String description;
    protected String container;
    /**
     * Kept as given. toJSON doesn't write it.
     */
    protected String fmModel;
    @XmlElement(name = "use")
    protected List<String> use;
    @XmlElement(name = "useSpec")
    protected List<Module.UseSpec> useSpec;
    @XmlElement(name = "dataSource")
    protected List<DataSource> dataSource;
    @XmlElement(name = "querySubject")
    protected List<QuerySubject> querySubject;
    @XmlElement(name = "calculation")
    protected List<Calculation> calculation;
    @XmlElement(name = "namedSet")
    protected List<NamedSet> namedSet;
    @XmlElement(name = "metadataTreeView")
    protected List<FolderType> metadataTreeView;

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String value)
    {
        identifier = value;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String value)
    {
        label = value;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String value)
    {
        description = value;
    }

    public String getContainer()
    {
        return container;
    }

    public void setContainer(String value)
    {
        container = value;
    }

    public String getFmModel()
    {
        return fmModel;
    }

    public void setFmModel(String value)
    {
        fmModel = value;
    }

    /** The live list: add to it to add an entry. */
    public List<String> getUse()
    {
        // Each list getter creates its list on first access, so callers never get null. As a
        // result, a getter call alone leaves an empty list in place.
        if (use == null)
        {
            use = new ArrayList<String>();
        }
        return use;
    }

    /** The live list: add to it to add an entry. */
    public List<Module.UseSpec> getUseSpec()
    {
        if (useSpec == null)
        {
            useSpec = new ArrayList<Module.UseSpec>();
        }
        return useSpec;
    }

    /** The live list: add to it to add an entry. */
    public List<DataSource> getDataSource()
    {
        if (dataSource == null)
        {
            dataSource = new ArrayList<DataSource>();
        }
        return dataSource;
    }

    /** The live list: add to it to add an entry. */
    public List<QuerySubject> getQuerySubject()
    {
        if (querySubject == null)
        {
            querySubject = new ArrayList<QuerySubject>();
        }
        return querySubject;
    }

    /** The live list: add to it to add an entry. */
    public List<Calculation> getCalculation()
    {
        if (calculation == null)
        {
            calculation = new ArrayList<Calculation>();
        }
        return calculation;
    }

    /** The live list: add to it to add an entry. */
    public List<NamedSet> getNamedSet()
    {
        if (namedSet == null)
        {
            namedSet = new ArrayList<NamedSet>();
        }
        return namedSet;
    }

    /** The live list: add to it to add an entry. */
    public List<FolderType> getMetadataTreeView()
    {
        if (metadataTreeView == null)
        {
            metadataTreeView = new ArrayList<FolderType>();
        }
        return metadataTreeView;
    }

    /**
     * A use spec: a module, package, data source or report the module reads, under an alias (identifier).
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class UseSpec
    {
        protected String identifier;
        protected String type;
        /**
         * storeID and searchPath are both kept as given. Nothing here checks that either one is
         * set or that they agree.
         */
        protected String storeID;
        protected String searchPath;
        /**
         * A string, not parsed or checked here.
         */
        protected String dataCacheExpiry;

        public String getIdentifier()
        {
            return identifier;
        }

        public void setIdentifier(String value)
        {
            identifier = value;
        }

        public String getType()
        {
            return type;
        }

        public void setType(String value)
        {
            type = value;
        }

        public String getStoreID()
        {
            return storeID;
        }

        public void setStoreID(String value)
        {
            storeID = value;
        }

        public String getSearchPath()
        {
            return searchPath;
        }

        public void setSearchPath(String value)
        {
            searchPath = value;
        }

        public String getDataCacheExpiry()
        {
            return dataCacheExpiry;
        }

        public void setDataCacheExpiry(String value)
        {
            dataCacheExpiry = value;
        }
    }

    /**
     * The module in the JSON form the modelling service reads: its identity and its data sources
     * with their tables.
     */
    public JSONObject toJSON()
    {
        // Only the identity fields and the data sources go into the JSON. The fields fmModel, use,
        // useSpec, querySubject, calculation, namedSet and metadataTreeView are left out.
        JSONObject module = new OrderedJSONObject();
        Table.putIfSet(module, "identifier", identifier); //$NON-NLS-1$
        Table.putIfSet(module, "label", label); //$NON-NLS-1$
        Table.putIfSet(module, "description", description); //$NON-NLS-1$
        Table.putIfSet(module, "container", container); //$NON-NLS-1$
        // An absent or empty list adds no "dataSource" key.
        if (dataSource != null && !dataSource.isEmpty())
        {
            JSONArray arr = new JSONArray();
            for (DataSource ds : dataSource)
            {
                arr.add(ds.toJSON());
            }
            module.put("dataSource", arr); //$NON-NLS-1$
        }
        // The output is wrapped as {"module": {...}}, so readers look under the "module" key.
        JSONObject root = new OrderedJSONObject();
        root.put("module", module); //$NON-NLS-1$
        return root;
    }
}
