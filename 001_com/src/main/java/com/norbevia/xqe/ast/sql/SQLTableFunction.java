/*
 * Represents a table-valued function in the SQL syntax tree, and keeps its state in the node's
 * property store: sub-type, row type, query items, data source, projection list, identifier chain,
 * on-error policy and nesting flag. The sub-type drives the rest. setSubType also sets the
 * function name, getKey builds the capability key from it, and both the support and vectorization
 * checks branch on it. The support check accepts database-defined functions first, then applies
 * the base function checks and a configuration switch for OData UNNEST. The sub-type is written
 * and read back by its enum constant name during persist and restore.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.function.IFunction;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.util.IQueryReuseManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class SQLTableFunction extends SQLAbstractFunction {
    public static final String PROP_OBJECT_QUERYITEMS = "queryItems";
    public static final String PROP_OBJECT_DATASOURCE = "dataSource";
    public static final String PROP_ENUM_SUBTYPE = "subType";
    public static final String PROP_OBJECT_DATATYPE = "dataType";
    public static final String PROP_BOOLEAN_ISNESTED = "isNested";
    public static final String PROP_PROJECTION_LIST = "projectionList";
    public static final String PROP_IDENTIFIER_CHAIN = "identifierChain";
    public static final String PROP_ON_ERROR_POLICY = "onErrorPolicy";

    /**
     * Each constant's key becomes both the function name and the suffix of the capability key. UDF
     * has no key, so setSubType(UDF) passes null to setFunctionName.
     */
    public static enum SubType {
        UDF(null), XMLTABLE("XMLTable"), XMLEXTERNALDATA("XMLExternalData"), CURSOR("Cursor"), UNNEST("Unnest"), EMPTY("Empty"), JSON_TABLE("JSONTable"), DATASET(
                "Dataset");

        private String key;

        private SubType(String theKey) {
            this.key = theKey;
        }

        String key() {
            return this.key;
        }
    };

    public static Node jjtCreate(SQLParser p, int jjtid) {
        return create(p, jjtid, SQLNodeTypeEnum.SQLTABLEFUNCTION);
    }

    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities dsCaps) {
        visitor.visit(this, dsCaps);
    }

    public int getType() {
        return SQLNodeTypeEnum.SQLTABLEFUNCTION;
    }

    public SubType getSubType() {
        return (SubType) getPropertyValue(PROP_ENUM_SUBTYPE);
    }

    /**
     * Stores the sub-type and sets the function name from its key in one step; for example,
     * JSON_TABLE gives the name JSONTable.
     */
    public void setSubType(SubType subType) {
        setPropertyValue(PROP_ENUM_SUBTYPE, subType);
        setFunctionName(subType.key());
    }

    @Override
    public IDataType getDataType() {
        return (IDataType) getPropertyValue(PROP_OBJECT_DATATYPE);
    }

    public void setDataType(IDataType dataType) {
        setPropertyValue(PROP_OBJECT_DATATYPE, dataType);
    }

    /**
     * An unset flag reads as false, so a node never marked as nested behaves as not nested.
     */
    public boolean isNested() {
        Boolean isNested = (Boolean) getPropertyValue(PROP_BOOLEAN_ISNESTED);
        return isNested != null && isNested.booleanValue();
    }

    public void setIsNested(boolean value) {
        setPropertyValue(PROP_BOOLEAN_ISNESTED, Boolean.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    public List<String> getProjectionList() {
        return (List<String>) getPropertyValue(PROP_PROJECTION_LIST);
    }

    /**
     * The first call creates and stores the list. Later calls append to the stored list in place,
     * keeping insertion order and allowing duplicates.
     */
    public void addToProjectionList(String identifierChain) {
        ArrayList<String> projectionList = (ArrayList<String>) getProjectionList();

        if (projectionList == null) {
            projectionList = new ArrayList<String>();
            projectionList.add(identifierChain);
            setPropertyValue(PROP_PROJECTION_LIST, projectionList);
        } else {
            projectionList.add(identifierChain);
        }
    }

    public void setIdentifierChain1(String idChain) {
        setPropertyValue(PROP_IDENTIFIER_CHAIN, idChain);
    }

    public String getIdentifierChain1() {
        return (String) getPropertyValue(PROP_IDENTIFIER_CHAIN);

    }

    /**
     * Uses the stored row type when one has been set. Before setDataType is called, it falls back
     * to the base function's column count. A stored data type is cast to RowType.
     */
    public int getNumberColumns() {
        RowType rowType = (RowType) getDataType();
        if (rowType == null) {
            return super.getNumberColumns();
        }

        return rowType.getNumberColumns();
    }

    /**
     * Example: XMLTABLE gives functions.XMLTable. A sub-type must be set before this is called.
     */
    protected String getKey() {
        return "functions." + getSubType().key();
    }

    @Override
    public void setQueryItemList(SQLQueryItemList qItems) {
        setPropertyValue(PROP_OBJECT_QUERYITEMS, qItems);
    }

    @Override
    public SQLQueryItemList getQueryItemList() {
        return (SQLQueryItemList) getPropertyValue(PROP_OBJECT_QUERYITEMS);
    }

    /**
     * Merges rather than replaces. A null argument is ignored, the first non-null list is stored
     * as given, and the items of later lists are appended to the stored one. setQueryItemList, by
     * contrast, overwrites the stored list.
     */
    public void addQueryItems(SQLQueryItemList qItems) {
        if (qItems == null) {
            return;
        }

        Object qiList = getPropertyValue(PROP_OBJECT_QUERYITEMS);
        if (qiList == null) {
            setPropertyValue(PROP_OBJECT_QUERYITEMS, qItems);
            return;
        }

        SQLQueryItemList existingList = (SQLQueryItemList) qiList;
        existingList.addAll(qItems);
    }

    public void setDataSource(IDataSource dataSource) {
        setPropertyValue(PROP_OBJECT_DATASOURCE, dataSource);
    }

    @Override
    public IDataSource getDataSource() {
        return (IDataSource) getPropertyValue(PROP_OBJECT_DATASOURCE);
    }

    @Override
    public boolean isUdf() {
        return getSubType() == SubType.UDF;
    }

    @Override
    public boolean isXMLFunction() {
        return getSubType() == SubType.XMLTABLE;
    }

    /**
     * Database-defined functions are accepted before any other check, so neither the base checks
     * nor the OData rule apply to them. Every other table function must pass the base checks
     * first.
     */
    @Override
    protected boolean isSupportedImpl(IDataSource dataSource, List<String> ul) {
        // Pass tables that are defined by database functions
        IFunction function = getFunction();
        if (function != null && function.isDbFunction()) {
            return true;
        }

        if (!super.isSupportedImpl(dataSource, ul)) {
            return false;
        }

        // For OData, UNNEST is only supported when lazy loading is enabled.
        if (DataSourceTypeEnum.isOData(dataSource.getType())) {
            // On an OData source, UNNEST follows the engine's lazy-loading setting, which counts
            // as enabled when it is absent. Other sub-types pass.
            if (getSubType() == SQLTableFunction.SubType.UNNEST) {
                XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
                return configuration.getBooleanProperty("queryExecution.OData.lazyLoading[@value]", true);
            }
        }

        return true;
    }

    /**
     * A fixed row estimate that does not depend on the arguments or the data source.
     */
    public double getCardinality() {
        return 1000;
    }

    public boolean isExecutable() {
        return false;
    }

    /**
     * Only UDF, XMLEXTERNALDATA, CURSOR and JSON_TABLE table functions are vectorizable.
     * A cursor argument additionally needs a vectorization context on its execution plan.
     */
    @Override
    public boolean isVectorizable(List<String> ul) {
        boolean vectorizable = true;

        SubType subType = getSubType();

        // Only these four sub-types start as vectorizable. XMLTABLE, UNNEST, EMPTY and DATASET get
        // an unsupported reason below.
        vectorizable = (subType == SubType.UDF || subType == SubType.XMLEXTERNALDATA || subType == SubType.CURSOR || subType == SubType.JSON_TABLE);

        if (subType == SubType.JSON_TABLE) {
            // JSON_TABLE with path predicate children is not vectorized.
            int childCount = getChildrenOfType(SQLNodeTypeEnum.SQLFUNCTION).length;
            if (childCount != 0) {
                vectorizable = false;
            }
        }

        // Table function for which vectorized execution is not supported.
        if (!vectorizable) {
            addUnsupportedReasonForVQE(ul, "Unsupported table function: " + subType.key());

        }

        // We do have a cursor as argument for the table function.
        else if (vectorizable && getChildren().length > 0 && null != getChild(0) && getChild(0).getType() == SQLNodeTypeEnum.SQLLITERAL) {
            SQLLiteral sqlLiteral = (SQLLiteral) getChild(0);

            // A cursor literal stays vectorizable unless its execution plan exists and lacks a
            // vectorization context. Example: a CURSOR function over a cursor whose plan has no
            // context returns false and records a message naming the cursor. A cursor with no plan
            // at all passes.
            if (sqlLiteral.getValue().getObject() instanceof IQueryReuseManager.CursorInfo) {

                IQueryReuseManager.CursorInfo ci = ((IQueryReuseManager.CursorInfo) sqlLiteral.getValue().getObject());
                XNode ep = ci.getExecutionPlan();
                if (null != ep && null == ep.getVectorizationContext()) {
                    vectorizable = false;
                    String msg = "Table function based on " + ci.getName() + " has no vectorization context set for execution plan.";
                    addUnsupportedReasonForVQE(ul, msg);
                }
            }
        }

        return vectorizable;
    }

    /**
     * Every getter in this class reads through here, straight from the node's property store.
     */
    public Object getPropertyValue(String key) {
        return mProperties.get(key);
    }

    // Persist/Restore
    @Override
    protected boolean isSimpleType(XQEPersistContext ctx, Object value) {
        return super.isSimpleType(ctx, value) || value instanceof SubType;
    }

    /**
     * Writes the sub-type by its enum constant name with the sub: prefix, for example CURSOR
     * rather than the key Cursor. restoreAttributeProperty matches on that same name.
     */
    @Override
    protected void persistAttributeProperty(XQEPersistContext ctx, String key, Object value) {
        if (value instanceof SubType) {
            ctx.property(key, ((SubType) value).name(), "sub:");
        } else {
            super.persistAttributeProperty(ctx, key, value);
        }
    }

    /**
     * Attributes in the SubType types namespace are matched against the constant names and stored
     * under the attribute's name. A value that matches no constant leaves the property unset.
     * Attributes in other namespaces go to the base class.
     */
    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
        Namespace ns = att.getNamespace();
        if (ns.getURI().equals("http://developer.norbevia.com/Types/SubType")) {
            for (SubType val : SubType.values()) {
                if (val.name().equals(att.getValue())) {
                    setPropertyValue(att.getName(), val);
                    return;
                }
            }
        } else {
            super.restoreAttributeProperty(ctx, att, inputNode);
        }

    }

    /**
     * Never returns null, because an unset policy reads as OnErrorPolicy.NULL. Use
     * hasOnErrorPolicyBeenSet to tell an explicit NULL apart from no setting.
     */
    public SQLAbstractFunction.OnErrorPolicy getOnErrorPolicy() {
        // Get the stored OnErrorPolicy object.
        Object oep = getPropertyValue(PROP_ON_ERROR_POLICY);

        // If nothing stored, then return a NULL default instance of OnErrorPolicy
        if (oep != null) {
            return (SQLAbstractFunction.OnErrorPolicy) oep;
        }

        return SQLAbstractFunction.OnErrorPolicy.NULL;
    }

    public void setOnErrorPolicy(SQLAbstractFunction.OnErrorPolicy oep) {
        // Store oep in this node
        setPropertyValue(PROP_ON_ERROR_POLICY, oep);
    }

    public boolean hasOnErrorPolicyBeenSet() {
        return (getPropertyValue(PROP_ON_ERROR_POLICY) != null);
    }

    /*
     * Add the datasource of this node to dataSources.
     * 
     * @param dataSourcesFromContext is not used.
     */
    @Override
    public void getDataSourceList(Collection<IDataSource> dataSourcesFromContext, ArrayList<IDataSource> dataSources) {
        IDataSource dataSource = getDataSource();
        // A node without a data source leaves the list unchanged.
        if (dataSource != null) {
            addDatasource(dataSources, dataSource);
        }
    }
}
