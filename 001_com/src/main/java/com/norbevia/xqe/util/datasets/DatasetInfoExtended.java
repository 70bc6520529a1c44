/*
 * Collects extended metadata for one named query and writes it as XML through XQENodeSerializer.
 * Callers fill it with addColumn and addColumnDependency, which append in call order and return
 * the new entry so further values such as the aggregate can be set on it. serializeToXML then
 * writes a property element wrapping rowsetInfoEx, containing every column entry, then every
 * dependency entry, then the report version if one is given.
 */
package com.norbevia.xqe.util.datasets;

import com.norbevia.xqe.util.StringSubstitutionEngine;
import com.norbevia.xqe.bibushandler.XQENodeSerializer;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Extended dataset info of a query: per-column info, column dependencies and an
 * optional report version, serialized as a "datasetInfoExtended" property element.
 */
public class DatasetInfoExtended {
    public static final String CURRENT_VERSION = "v1";

    public static final String ATTR_VERSION = "version";
    public static final String ELE_ROWSETINFO_EX = "rowsetInfoEx";

    private static final String ELE_REPORT_VERSION_ID ="reportVersionID";


    public static final String ELE_COLUMNINFO_EX = "columnInfoEx";
    public static final String ELE_COLUMNDEPENDENCY = "columnDependency";
    public static final String ELE_KEYREF = "keyRef";

    public static final String ATTR_AGGREGATE = "aggregate";
    public static final String ATTR_FORMAT = "format";
    public static final String ATTR_REF = "ref";

    private final String queryName;

    public DatasetInfoExtended(String query)
    {
        this.queryName = query;
    }
    /**
     * Kept in insertion order, which is the order they are serialized; duplicate names are
     * allowed.
     */
    private List<ColumnInfoExtended> columns = new ArrayList<ColumnInfoExtended>();

    private List<ColumnDependencyInfo> columnDependencys = new ArrayList<ColumnDependencyInfo>();

    public ColumnInfoExtended addColumn(String name)
    {
        ColumnInfoExtended c = new ColumnInfoExtended(name);
        columns.add(c);
        return c;
    }
    /**
     * Linear scan returning the first column added under that name, or null when none matches.
     */
    public ColumnInfoExtended getColumnInfoExtendedByName(String name){
    	for(ColumnInfoExtended c:this.columns){
    		if (c.columnName.equals(name))
    			return c;
    	}
    	return null;
    }
    /**
     * The key list is copied by the entry's constructor, so later changes to the caller's list do
     * not reach the stored dependency.
     */
    public ColumnDependencyInfo addColumnDependency(String ref, List<String> keyRef)
    {
        ColumnDependencyInfo c = new ColumnDependencyInfo(ref, keyRef);
        columnDependencys.add(c);
        return c;
    }    
    /**
     * Returns the live internal list, so changes to it also change what serializeToXML writes.
     */
    public List<ColumnDependencyInfo> getColumnDependencies(){
    	return columnDependencys;
    }
    public void serializeToXML(Writer writer, String reportVersion) throws IOException {
        Map<String, Object> attributeMap = new TreeMap<String, Object>();
        attributeMap.put("name", "datasetInfoExtended");
        attributeMap.put("queryName", StringSubstitutionEngine.escapeString(queryName));
        attributeMap.put(ATTR_VERSION, CURRENT_VERSION);
        XQENodeSerializer.openTag(writer, "property", attributeMap);
        XQENodeSerializer.openTag(writer, ELE_ROWSETINFO_EX, Collections.EMPTY_MAP);
        for(ColumnInfoExtended c: columns) {
        	c.serializeToXML(writer);
        }
        for(ColumnDependencyInfo d: columnDependencys) {
        	d.serializeToXML(writer);
        }
        // A null or empty report version leaves out the reportVersionID element entirely.
        if (null!=reportVersion && !reportVersion.isEmpty()){
        XQENodeSerializer.openTag(writer, ELE_REPORT_VERSION_ID, Collections.EMPTY_MAP);
        writer.write(reportVersion);
        XQENodeSerializer.closeTag(writer, ELE_REPORT_VERSION_ID);
        }
        XQENodeSerializer.closeTag(writer, ELE_ROWSETINFO_EX);
        XQENodeSerializer.closeTag(writer, "property");
    }

    /**
     * Name and optional aggregate of one result column; the name is fixed, the aggregate may be
     * set or replaced at any time.
     */
    public static class ColumnInfoExtended {
        private final String columnName;
        private String aggregate;
        
        public ColumnInfoExtended(String name){
        	this.columnName = name;
        }

        public void setAggregate(String aggr) {
            this.aggregate = aggr;
        }
        public String getAggregate(){
        	return aggregate;
        }
         
        /**
         * No closeTag call follows, unlike the property and dependency elements; the element is
         * opened with the extra true flag and no child content is written.
         */
        public void serializeToXML(Writer writer) throws IOException {
            Map<String, Object> attributeMap = new TreeMap<String, Object>();
            attributeMap.put("name", StringSubstitutionEngine.escapeString(columnName));
            // The aggregate attribute appears only after setAggregate was called with a non-null
            // value.
            if (aggregate != null) attributeMap.put(ATTR_AGGREGATE, aggregate);
            XQENodeSerializer.openTag(writer, ELE_COLUMNINFO_EX, attributeMap, true);
        }
    }

    /**
     * A column reference and the key column references it depends on, serialized as one
     * columnDependency element with a keyRef child per key.
     */
    public static class ColumnDependencyInfo {
        private final String columnRef;
        private final List<String> keyColumnRefs;
        public ColumnDependencyInfo(String ref, List<String> keyRefs){
        	this.columnRef = ref;
        	keyColumnRefs = new ArrayList<String>(keyRefs);
        }
        public String getColumnRef(){
        	return columnRef;
        }
        public List<String> getKeyColumnRefs(){
        	return keyColumnRefs;
        }
        public void serializeToXML(Writer writer) throws IOException {
            Map<String, Object> attributeMap = new TreeMap<String, Object>();
            attributeMap.put(ATTR_REF, StringSubstitutionEngine.escapeString(columnRef));
            XQENodeSerializer.openTag(writer, ELE_COLUMNDEPENDENCY, attributeMap);
            // The map is reused only after the parent tag was opened and holds just the ref key,
            // so each put replaces it; ref "A" with keys ["B","C"] writes columnDependency A
            // containing keyRef B, then keyRef C.
            for(String k : keyColumnRefs) {
            	attributeMap.put(ATTR_REF, StringSubstitutionEngine.escapeString(k));
            	XQENodeSerializer.openTag(writer, ELE_KEYREF, attributeMap, true);
            }
            XQENodeSerializer.closeTag(writer, ELE_COLUMNDEPENDENCY);
        }
    	
    }
    
}
