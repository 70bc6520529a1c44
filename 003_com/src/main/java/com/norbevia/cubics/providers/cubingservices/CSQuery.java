/*
 * Builds and runs one SQL select over a cube's tables from selected attributes, measures and value
 * filters. Callers fill the selection, sort and filter collections and set a datasource.
 * getSQLStatement then resets the table alias state and gives every referenced table an alias: f0
 * for fact and degenerate-dimension tables, t plus a running number for other dimension tables. It
 * asks the schema for the joins between those tables and maps the join tables too. Every clause
 * writer reads the alias map to render columns, so mapping must finish before select, from, where,
 * group by and order by are written, in that order.
 */
package com.norbevia.cubics.providers.cubingservices;

import com.zalnenex.mdx.CubeException;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaAttribute;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaAttributeJoin;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaCube;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaDimension;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaFacts;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaHierarchy;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaJoin;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaMdSchema;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaMeasure;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaObject;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaOrderAttributeRef;
import com.norbevia.cubics.providers.cubingservices.model.ISQLExpression;
import com.norbevia.cubics.providers.cubingservices.util.StringReplacer;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * An instance keeps its selections and filters across calls; only the alias state is rebuilt for
 * each statement.
 */
public class CSQuery {

    /**
     * Shared singleton supplying the log used by execute and the trace switch checked by
     * createINExpressionForMembers.
     */
    private static final Common common = Common.getInstance();

    /**
     * Ends every alias identifier, so a prefixed table name such as t1%PRODUCT splits at its first
     * % into alias t1 and table PRODUCT in addTables and getFullTableNames.
     */
    private static final String TAB_SEPARATOR = "%";
    /**
     * Alias identifier shared by all fact tables and degenerate-dimension tables, which therefore
     * all appear under alias f0.
     */
    public static final String FACT_PREFIX = "f0" + TAB_SEPARATOR;
    /**
     * Dimension tables get this letter plus the running mTabId and the separator, e.g. t1% then
     * t2%.
     */
    private static final String TAB_PREFIX = "t";

    private CSDatasource datasource = null;
    private String name = null;
    /**
     * Selected attributes in select-list order; entry i is result column i, ahead of all measure
     * columns.
     */
    protected ArrayList<CSMetaAttribute> attributeSelections = null;
    /**
     * Sort expressions; addOrderBy writes only those whose aliased expression equals a selected
     * attribute's.
     */
    protected ArrayList orderBy = null;
    /**
     * Selected measures, written after the attributes.
     */
    protected ArrayList measureSelections = null;
    /**
     * The values each attribute must take; one entry per attribute, so a later addFilter for the
     * same attribute replaces the earlier one.
     */
    protected HashMap<CSMetaAttribute, Collection<Object>> attributeFilters = null;
    private CSMetaMdSchema schema = null;
    /**
     * Joins from addDimJoins and, for source type 1, from the cube's dimensions;
     * getReferencedTables maps their operand tables, and getSQLStatement does not empty this list.
     */
    private ArrayList<CSMetaJoin> dimJoins = null;
    /**
     * When set, the where clause selects root members through the parent and member keys instead
     * of applying attributeFilters and extraFilterList.
     */
    private boolean mGetRecursiveRootMbr = false;
    private CSMetaAttribute mParentKey = null;
    private CSMetaAttribute mMemberKey = null;
    /**
     * Per dimension name, a list of predicate maps from attribute to value collection; maps in one
     * list are or-ed, dimensions are and-ed.
     */
    protected HashMap<String, ArrayList<HashMap>> extraFilterList = null;

    /**
     * Key prefix plus table name to alias identifier, e.g. Prod2PRODUCT to t1%; tables reached
     * through measures are stored under the bare table name.
     */
    HashMap<String, String> mTabAliasMap = null;
    /**
     * Reverse of mTabAliasMap, from alias identifier to key, read by getFullTableNames.
     */
    HashMap<String, String> mAliasTabMap = null;
    /**
     * Next dimension alias number; getSQLStatement resets it to 1.
     */
    private int mTabId = 1;

    protected int measuresOffset = -1;
    protected ArrayList measuresSelections = null;
    protected ArrayList columnsToMemberMap = null;
    protected ArrayList selections = null;
    protected IMember[] outputTuple = null;
    protected ArrayList<CSCompoundKeyMapping> compoundKeyMappings = null;
    /**
     * Supplies the hierarchies whose dimensions are mapped for source type 1, and the name written
     * to the log.
     */
    protected CSMetaCube cube = null;

    /**
     * Matches the number of expressions addProjection writes: attributes, then measures.
     */
    public int getColumnCount() {
        return attributeSelections.size() + measureSelections.size();
    }

    /**
     * Index of the first measure column, since addProjection writes all attributes first; 3
     * attributes and 2 measures give offset 3 and column count 5.
     */
    public int getMeasureOffset() {
        return attributeSelections.size();
    }

    /**
     * All collections start empty and the datasource stays null; setDatasource must come before
     * getSQLStatement or execute, which read its source type and run SQL through it.
     */
    public CSQuery(CSMetaMdSchema aSchema, CSMetaCube aCube) {
        attributeSelections = new ArrayList<CSMetaAttribute>();
        orderBy = new ArrayList();
        measureSelections = new ArrayList();
        attributeFilters = new HashMap<CSMetaAttribute, Collection<Object>>();
        extraFilterList = new HashMap<String, ArrayList<HashMap>>();
        schema = aSchema;
        dimJoins = new ArrayList<CSMetaJoin>();
        cube = aCube;
        mTabAliasMap = new HashMap<String, String>();
        mAliasTabMap = new HashMap<String, String>();
    }

    /**
     * Returns the datasource.
     * 
     * @return CSDatasource
     */
    public CSDatasource getDatasource() {
        return datasource;
    }

    /**
     * Sets the datasource.
     * 
     * @param datasource The datasource to set
     */
    public void setDatasource(CSDatasource datasource) {
        this.datasource = datasource;
    }

    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     * 
     * @param name The name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Allows duplicates, unlike addAttribute_avoidDupes; each copy adds its own select and group
     * by column.
     */
    public void addAttribute(CSMetaAttribute attrib) {
        attributeSelections.add(attrib);
    }

    /**
     * Compares with equals through indexOf; with selections [A, B], adding B returns 1 and changes
     * nothing, adding C appends it and returns 2.
     */
    public int addAttribute_avoidDupes(CSMetaAttribute attrib) {
        int idx = attributeSelections.indexOf(attrib);
        if (idx == -1) {
            idx = attributeSelections.size();
            attributeSelections.add(attrib);
        }
        return idx;
    }

    /**
     * Each measure becomes one column after all attribute columns.
     */
    public void addMeasure(CSMetaMeasure measure) {
        measureSelections.add(measure);
    }

    /**
     * A sort key takes effect only when it renders to the same aliased expression as a selected
     * attribute; see addOrderBy.
     */
    public void addSortAttribute(ISQLExpression attrib) {
        orderBy.add(attrib);
    }

    /**
     * A null element among the values adds an IS NULL test to the predicate.
     */
    public void addFilter(CSMetaAttribute filterAttrib, Collection<Object> selections) {
        attributeFilters.put(filterAttrib, selections);
    }

    /**
     * Must be set, with addMemberKey, before a statement is built in root mode, since
     * addFiltersForRecursiveRoot dereferences both keys.
     */
    public void addParentKey(CSMetaAttribute attrib) {
        mParentKey = attrib;
    }

    public CSMetaAttribute getParentKey() {
        return mParentKey;
    }

    public void addMemberKey(CSMetaAttribute attrib) {
        mMemberKey = attrib;
    }

    public CSMetaAttribute getMemberKey() {
        return mMemberKey;
    }

    /**
     * Makes the where clause keep rows whose parent key matches no member key or is null;
     * attribute and extra filters are then not written.
     */
    public void setRecursiveRootMbrFlag() {
        mGetRecursiveRootMbr = true;
    }

    public void resetRecursiveRootMbrFlag() {
        mGetRecursiveRootMbr = false;
    }

    /**
     * Replaces any earlier list for the same dimension; appendExtraFilterList casts each element
     * to a HashMap from CSMetaAttribute to a Collection of values.
     */
    public void addExtraFilterList(String dim, ArrayList predicatelist) {
        extraFilterList.put(dim, predicatelist);
    }

    /**
     * Keeps same-named tables of different dimensions apart in mTabAliasMap: empty for facts and
     * degenerate dimensions, otherwise the dimension name followed by its category.
     */
    private String getKeyPrefix(CSMetaObject parent) {
        if (parent instanceof CSMetaFacts) {
            return "";
        } else if (parent instanceof CSMetaDimension) {
            CSMetaDimension dim = (CSMetaDimension) parent;
            if (dim.isDegenerate())
                return "";
            return parent.getName() + ((CSMetaDimension) parent).getCategory();
        } else
            return null;

    }

    /**
     * Facts and degenerate dimensions share FACT_PREFIX; any other dimension takes a new
     * identifier and advances mTabId, so each call for such a dimension yields a different alias.
     */
    private String getTabIdentifier(CSMetaObject parent) {
        if (parent instanceof CSMetaFacts) {
            return FACT_PREFIX;
        } else if (parent instanceof CSMetaDimension) {
            CSMetaDimension dim = (CSMetaDimension) parent;
            if (dim.isDegenerate())
                return FACT_PREFIX;

            return TAB_PREFIX + mTabId++ + TAB_SEPARATOR;
        } else
            return null;
    }

    /**
     * Gives each table of an attribute an alias the first time its prefixed key is seen, records
     * it in both maps and adds alias plus table, e.g. t1%PRODUCT, to prefixedTableNames. A key
     * already mapped is left alone, so attributes of one dimension on the same table share one
     * alias.
     */
    private void mapAttributeTables(CSMetaAttribute attrib, String tabs[], HashSet<String> prefixedTableNames) {
        String tabIdentifier = null;
        String keyPrefix = "";
        CSMetaObject parent = null;
        parent = attrib.getParent();
        keyPrefix = getKeyPrefix(parent);
        for (String tabName : tabs) {
            tabIdentifier = mTabAliasMap.get(keyPrefix + tabName);
            if (tabIdentifier == null) {
                // then was not yet mapped
                tabIdentifier = getTabIdentifier(parent);
                String key = keyPrefix + tabName;
                // Checks the bare table name, under which measures map their tables; for prefix
                // Prod2 and table SALES already mapped by a measure, SALES stays under f0% only
                // and nothing new is added.
                if (!mTabAliasMap.containsKey(tabName)) {
                    mTabAliasMap.put(key, tabIdentifier);
                    mAliasTabMap.put(tabIdentifier, key);
                    prefixedTableNames.add(tabIdentifier + tabName);
                }
            }
            tabIdentifier = null;
        }
    }

    /**
     * 
     * @return distinct alias-prefixed table names referenced by selections, filters and joins in this query
     */
    private String[] getReferencedTables(boolean cubeLoadSql) {
        // Fills the alias maps from selections, measures, filters, dimension attributes and joins
        // in that order, so earlier sources claim the lower alias numbers.
        HashSet<String> prefixedTableNames = new HashSet<String>();
        // for selections
        for (int i = 0; i < attributeSelections.size(); i++) {
            CSMetaAttribute attrib = attributeSelections.get(i);
            String[] tabs = attrib.getSQLTableExpressions();

            mapAttributeTables(attrib, tabs, prefixedTableNames);

        }

        // Measure tables are keyed by bare name and always aliased f0%, whatever the measure's
        // parent.
        for (int i = 0; i < measureSelections.size(); i++) {
            CSMetaMeasure meas = (CSMetaMeasure) measureSelections.get(i);
            String[] tabs = meas.getSQLTableExpressions();
            for (String tabName : tabs) {
                if (mTabAliasMap.get(tabName) == null) {
                    mTabAliasMap.put(tabName, FACT_PREFIX);
                    mAliasTabMap.put(FACT_PREFIX, tabName);
                    prefixedTableNames.add(FACT_PREFIX + tabName);
                }
            }
        }
        // for filters
        Iterator<CSMetaAttribute> it = attributeFilters.keySet().iterator();
        while (it.hasNext()) {
            CSMetaAttribute attrib = it.next();
            String[] tabs = attrib.getSQLTableExpressions();
            mapAttributeTables(attrib, tabs, prefixedTableNames);
        }

        // also add dimensions to calculate correct joins
        int sourceType = datasource.getSourceType();

        // Add dimension attributes and their joins
        if (!cubeLoadSql && sourceType == 1)
        {
            CSMetaHierarchy hier;
            CSMetaObject dimChild;
            for (int i = 0; i < cube.getHierarchies().length; i++) {
                hier = cube.getHierarchies()[i];
                CSMetaDimension dim = (CSMetaDimension) hier.getParent();
                for (int j = 0; j < dim.getChildCount(); j++) {
                    dimChild = dim.getChild(j);
                    if (dimChild instanceof CSMetaAttribute) {
                        CSMetaAttribute dimAttrib = (CSMetaAttribute) dimChild;
                        String[] tabs = dimAttrib.getSQLTableExpressions();
                        mapAttributeTables(dimAttrib, tabs, prefixedTableNames);
                    }

                }
                dimJoins.addAll(dim.getJoins());
            }

        }

        // Add joins to calculate correct joins
        CSMetaJoin join;
        // tmpTbls grows across one join's attribute joins, so each operand is mapped with the
        // tables of all operands seen so far in that join, not only its own.
        for (int i = 0; i < dimJoins.size(); i++) {
            int ajIdx;
            ArrayList<String> tmpTbls = new ArrayList<String>();
            join = dimJoins.get(i);
            CSMetaAttributeJoin[] attribJoins = join.getAttributeJoins();

            for (ajIdx = 0; ajIdx < attribJoins.length; ajIdx++) {
                CSMetaAttributeJoin aj = attribJoins[ajIdx];
                CSMetaAttribute[] attribs = aj.getJoinOperands();
                for (int j = 0; j < attribs.length; j++) {
                    String[] tmpTbls2 = attribs[j].getSQLTableExpressions();
                    for (int m = 0; m < tmpTbls2.length; m++) {
                        tmpTbls.add(tmpTbls2[m]);
                    }

                }
                for (CSMetaAttribute attrib : attribs) {
                    String[] tabs = tmpTbls.toArray(new String[0]);
                    mapAttributeTables(attrib, tabs, prefixedTableNames);
                }
            }
        }

        String[] distinctTables = null;
        // The HashSet gives no insertion order, and this order is the order tables appear in the
        // from clause.
        distinctTables = prefixedTableNames.toArray(new String[0]);

        return distinctTables;
    }

    /**
     * Starts from the already aliased names and maps the tables of every operand of the schema's
     * joins, adding only those not yet aliased; the set keeps each name once.
     */
    private String[] getReferencedTablesIncludingJoins(CSMetaJoin joins[], String tables[]) {

        HashSet<String> referencedTables = new HashSet<String>();
        // Add tables which have been mapped already

        for (int i = 0; i < tables.length; i++) {
            String table = tables[i];
            referencedTables.add(table);
        }

        // join tables
        CSMetaJoin join = null;
        for (int i = 0; i < joins.length; i++) {
            join = joins[i];
            CSMetaAttributeJoin[] attribJoins = join.getAttributeJoins();
            for (int j = 0; j < attribJoins.length; j++) {
                CSMetaAttributeJoin aj = attribJoins[j];
                CSMetaAttribute[] attribs = aj.getJoinOperands();
                for (int k = 0; k < attribs.length; k++) {
                    CSMetaAttribute attrib = attribs[k];
                    String[] tablesExpr = attrib.getSQLTableExpressions();
                    mapAttributeTables(attrib, tablesExpr, referencedTables);
                }
            }
        }

        return referencedTables.toArray(new String[0]);
    }

    /**
     * Turns aliased names back into mAliasTabMap keys: t1%PRODUCT gives identifier t1%, whose key,
     * e.g. Prod2PRODUCT, carries the dimension prefix, while measure tables come back under their
     * bare name.
     */
    private String[] getFullTableNames(String[] tables) {
        String[] result = new String[tables.length];
        for (int i = 0; i < tables.length; i++) {
            String tabName = tables[i];
            int idx = tabName.indexOf(TAB_SEPARATOR);
            String tabIdentifier = tabName.substring(0, idx + 1);
            result[i] = mAliasTabMap.get(tabIdentifier);

        }
        return result;
    }

    /**
     * Clears the alias state first, so repeated calls number tables from t1 again. A result has
     * the shape select attrs,measures from SALES f0,PRODUCT t1 where joins and filters group by
     * attrs order by 1.
     */
    public String getSQLStatement(boolean cubeLoadSql) {
        mTabId = 1;
        mTabAliasMap.clear();
        mAliasTabMap.clear();

        String[] tables = null;
        String[] fullTables = null;
        tables = getReferencedTables(cubeLoadSql);
        fullTables = getFullTableNames(tables);

        // The schema receives the map keys from getFullTableNames, not the aliased names.
        CSMetaJoin[] joins = schema.getJoinsBetweenTables(fullTables);

        // construct table names again but now with aliases
        tables = getReferencedTablesIncludingJoins(joins, tables);

        StringBuffer result = new StringBuffer();

        result.append("select ");
        addProjection(result);

        result.append(" from ");
        addTables(result, tables);

        // Each writer below returns whether a predicate has been written, so the next one knows
        // whether to prefix and.
        if (attributeFilters.keySet().size() > 0 || extraFilterList.keySet().size() > 0 || joins.length > 0 || mGetRecursiveRootMbr) {
            result.append(" where ");

            boolean addedWherePredicate = false; // was a predicate appended to the output buffer
            addedWherePredicate = addJoins(result, joins, addedWherePredicate);

            // In root mode attributeFilters and extraFilterList are not written at all.
            if (mGetRecursiveRootMbr)
                addedWherePredicate = addFiltersForRecursiveRoot(result, addedWherePredicate, tables, joins);
            else
                addedWherePredicate = addFilters(result, addedWherePredicate, tables);

        }

        // Without selected attributes neither group by nor order by is written, since order by
        // refers to attribute positions.
        if (attributeSelections.size() > 0) {
            addGroupBy(result);

            if (orderBy.size() > 0) {
                addOrderBy(result);
            }
        }
        String output = result.toString();

        return output;
    }

    /**
     * Writes each attribute join as first operand, operator, second operand, adding no spaces
     * around the operator, and joins the pairs with and; only the first two operands are read.
     */
    private String getAliasedJoinExpression(CSMetaJoin join) {
        String result = "";

        CSMetaAttributeJoin[] attribJoins = join.getAttributeJoins();
        for (int i = 0; i < attribJoins.length; i++) {
            if (i > 0)
                result += (" and ");

            String operator = attribJoins[i].getOperator();
            CSMetaAttribute[] csMetaAttrs = attribJoins[i].getJoinOperands();

            String leftAttr = csMetaAttrs[0].getAliasedSQLExpression(csMetaAttrs[0].getParent(), mTabAliasMap);
            String rightAttr = csMetaAttrs[1].getAliasedSQLExpression(csMetaAttrs[1].getParent(), mTabAliasMap);

            result += leftAttr + operator + rightAttr;
        }

        return result;
    }

    /**
     * Writes parentKey NOT IN ( SELECT memberKey from the same aliased tables where the same joins
     * ) OR parentKey IS NULL. The whole test is bracketed only when join predicates precede it, so
     * its OR cannot bind to them.
     */
    private boolean addFiltersForRecursiveRoot(StringBuffer result, boolean addedWherePredicate, String[] tables, CSMetaJoin[] joins) {
        assert mGetRecursiveRootMbr;
        // root members: parent key is not one of the member keys, or is null
        if (addedWherePredicate)
            result.append(" and (");

        result.append(mParentKey.getAliasedSQLExpression(mParentKey.getParent(), mTabAliasMap));
        result.append(" NOT IN ( SELECT ");
        result.append(mMemberKey.getAliasedSQLExpression(mMemberKey.getParent(), mTabAliasMap));

        result.append(" from ");
        addTables(result, tables);

        // addJoins gets false so the first join of the subquery has no leading and; its return
        // value is not needed here.
        if (joins.length > 0) {
            result.append(" where ");
            addJoins(result, joins, false);
        }

        result.append(" ) OR ");
        result.append(mParentKey.getAliasedSQLExpression(mParentKey.getParent(), mTabAliasMap));
        result.append(" IS NULL ");

        if (addedWherePredicate)
            result.append(")");

        // Always reports a written predicate, since the root test is always appended.
        addedWherePredicate = true;

        return addedWherePredicate;
    }

    /**
     * Writes one predicate per filtered attribute, and-ed after any earlier predicate, then the
     * per-dimension extra groups.
     */
    private boolean addFilters(StringBuffer result, boolean addedWherePredicate, String[] tables) {
        boolean addedPredicate = addedWherePredicate;
        CSMetaAttribute attrib = null;
        Collection<Object> values = null;
        Iterator it = attributeFilters.keySet().iterator();
        while (it.hasNext()) {
            attrib = (CSMetaAttribute) it.next();
            values = attributeFilters.get(attrib);

            if (addedPredicate)
                result.append(" and ");
            else
                addedPredicate = true;

            // An attribute whose values are all null, or which has no values, keeps the quoted
            // form.
            boolean useQuotes = true;

            // quoting is decided by the first non-null value
            Iterator it2 = values.iterator();
            Object value;
            while (it2.hasNext()) {
                value = it2.next();
                if (value != null) {
                    useQuotes = useQuotes(value);
                    break;
                }
            }

            appendFilter(result, attrib, values, useQuotes);

        }
        
        if (extraFilterList.keySet().size() > 0)
        addedPredicate = appendExtraFilterList(result, addedPredicate);
        return addedPredicate;
    }

    /**
     * After an earlier predicate, a dimension list [{A:[1]}, {B:[2]}] becomes and ( ((A in (1)))
     * or ((B in (2))) ), the innermost brackets coming from appendFilter.
     */
    private boolean appendExtraFilterList(StringBuffer result, boolean addedPredicate) {

        Iterator<String> it = extraFilterList.keySet().iterator();
        while (it.hasNext()) {
            String dim = it.next();
            // within this loop is for each dimension
            ArrayList<HashMap> predicatelist = extraFilterList.get(dim);
            // Every dimension group after the first predicate is opened with " and ( ", the
            // first one with " ( ". The closing " ) " is always written.
            if (addedPredicate)
                result.append(" and ( ");
            else {
                result.append(" ( ");
                addedPredicate = true;
            }
            for (int i = 0; i < predicatelist.size(); i++) { // each predicate map is one bracketed, or-ed group
                HashMap predicateMap = predicatelist.get(i);
                if (i > 0){
                    result.append(") or (");
                }
                else
                    result.append("(");
                Iterator<CSMetaAttribute> it1 = predicateMap.keySet().iterator();
                // Attributes within one predicate map are and-ed.
                boolean innerPredicate = false;
                while (it1.hasNext()) {
                    CSMetaAttribute attrib = it1.next();
                    Collection<Object> values = (Collection) predicateMap.get(attrib);
                    if (innerPredicate)
                        result.append(" and ");
                    innerPredicate = true;

                    boolean useQuotes = true;

                    // quoting is decided by the first non-null value
                    Iterator it2 = values.iterator();
                    Object value;
                    while (it2.hasNext()) {
                        value = it2.next();
                        if (value != null) {
                            useQuotes = useQuotes(value);
                            break;
                        }
                    }

                    appendFilter(result, attrib, values, useQuotes);

                }

            }
            result.append(")");
            
            result.append(" ) ");

        }

        return addedPredicate;
    }

    /**
     * More than 1000 values become one BETWEEN over the smallest and largest value, which also
     * matches unlisted values in that range; 1000 or fewer become IN lists. Both IN branches write
     * the same text: 21 to 999 values take the last branch, 20 or fewer and exactly 1000 the
     * middle one.
     */
    private void appendFilter(StringBuffer buffer, CSMetaAttribute attrib, Collection<Object> selections, boolean useQuotes) {

        boolean addIndividualMemberFilter = true;
        boolean addRangeMemberFilter = false;

        int selectionCount = selections.size();
        if (selectionCount > 20) {
            int levelSize = 1000;
            if (selectionCount < levelSize)
                addIndividualMemberFilter = false;
            else if (selectionCount > levelSize)
                addRangeMemberFilter = true;
        }
        
        if (addRangeMemberFilter)
            createBetweenExpressionForMembers(buffer, attrib.getAliasedSQLExpression(attrib.getParent(),
                mTabAliasMap), selections, useQuotes);
        else if (addIndividualMemberFilter)
            createINExpressionForMembers(buffer, attrib.getAliasedSQLExpression(attrib.getParent(), mTabAliasMap),
                selections, useQuotes);
        else
            createINExpressionForMembers(buffer, attrib.getAliasedSQLExpression(attrib.getParent(), mTabAliasMap),
                selections, useQuotes);
    }

    /**
     * Groups by the same aliased expressions, in the same order, that addProjection writes for the
     * attributes.
     */
    private void addGroupBy(StringBuffer result) {
        CSMetaAttribute attrib;
        result.append(" group by ");
        for (int i = 0; i < attributeSelections.size(); i++) {
            attrib = attributeSelections.get(i);
            if (i > 0)
                result.append(",");
            result.append(attrib.getAliasedSQLExpression(attrib.getParent(), mTabAliasMap));
        }
    }

    /**
     * Sorts by select-list position: with selections [A, B] and sort keys [B, A, B] it writes
     * order by 2,1, adding the sort direction for CSMetaOrderAttributeRef keys. Repeated keys and
     * keys matching no selected attribute are dropped; a key matching several selections uses the
     * first.
     */
    protected void addOrderBy(StringBuffer result) {
        ISQLExpression attrib;
        boolean added = false;
        HashSet<String> alreadySeen = new HashSet<String>();
        for (int i = 0; i < orderBy.size(); i++) {
            attrib = (ISQLExpression) orderBy.get(i);

            String sortColumn = attrib.getAliasedSQLExpression(attrib.getParent(), mTabAliasMap);

            if (alreadySeen.contains(sortColumn))
                continue;

            added = false;
            for (int j = 0; j < attributeSelections.size() && !added; j++) {
                CSMetaAttribute selectAttrib = attributeSelections.get(j);
                String selectColumn = selectAttrib.getAliasedSQLExpression(selectAttrib.getParent(), mTabAliasMap);
                if (sortColumn.equals(selectColumn)) {
                    // " order by " precedes the first sort column written, a comma each later one.
                    result.append(alreadySeen.isEmpty() ? " order by " : ",");
                    result.append(j + 1);
                    if (attrib instanceof CSMetaOrderAttributeRef)
                        result.append(" ").append(((CSMetaOrderAttributeRef) attrib).getSortDirection());
                    alreadySeen.add(sortColumn);
                    added = true;
                }
            }

        }
    }

    /**
     * Writes each join expression, with and between them and before the first one when a predicate
     * already precedes.
     */
    private boolean addJoins(StringBuffer result, CSMetaJoin[] joins, boolean addedWherePredicate) {
        CSMetaJoin join = null;
        // Add joins
        for (int i = 0; i < joins.length; i++) {
            join = joins[i];

            if (addedWherePredicate)
                result.append(" and ");
            else
                addedWherePredicate = true;

            String expression = null;

            expression = getAliasedJoinExpression(join);
            result.append(expression);
        }

        return addedWherePredicate;
    }

    /**
     * Each entry such as f0%SALES or t1%PRODUCT is written as SALES f0 or PRODUCT t1, separated by
     * commas.
     */
    private void addTables(StringBuffer buffer, String[] tables) {
        String tableName = null;
        for (int i = 0; i < tables.length; i++) {
            if (i > 0)
                buffer.append(",");
            tableName = tables[i];
            int idx = tableName.indexOf(TAB_SEPARATOR);

            // extract alias
            String alias = tableName.substring(0, idx);
            tableName = tableName.substring(idx + 1, tableName.length());
            buffer.append(tableName + " " + alias);
        }
    }

    /**
     * k counts expressions written so far, so commas separate columns across both loops; column
     * positions match getMeasureOffset and the ordinals from addOrderBy.
     */
    protected void addProjection(StringBuffer result) {
        int k = 0;
        CSMetaAttribute attrib;
        CSMetaMeasure meas;
        // add attributes
        for (int i = 0; i < attributeSelections.size(); i++) {
            attrib = attributeSelections.get(i);
            if (k > 0)
                result.append(",");
            result.append(attrib.getAliasedSQLExpression(attrib.getParent(), mTabAliasMap));
            k++;
        }
        // add measures
        for (int i = 0; i < measureSelections.size(); i++) {
            meas = (CSMetaMeasure) measureSelections.get(i);
            if (k > 0)
                result.append(",");
            result.append(meas.getAliasedSQLExpression(false, meas.getParent(),
                mTabAliasMap));
            k++;
        }
    }

    /**
     * Builds the statement, logs it with the cube name and runs it through the datasource for the
     * given query context.
     */
    public CSQueryResultIterator execute(QueryContext userInfo, boolean cubeLoadSql) throws CubeException {

        String sql = getSQLStatement(cubeLoadSql);
        common.getLog().print(90248, cube.getName(), sql);
        return datasource.executeSQL(sql, userInfo);

    }

    /**
     * Creates the BETWEEN expression from the smallest and largest selected value, e.g.
     * (Product_Key between 40 and 70), or-ed with an IS NULL test when a null value is selected. The '(' ')' at the
     * beginning and end keep the expression intact when combined with other predicates.
     * 
     * @param result
     * @param idColumn
     * @param selections
     * @param useQuotes
     */
    private void createBetweenExpressionForMembers(StringBuffer result, String idColumn, Collection<Object> selections, boolean useQuotes) {
        result.append("(");
        Object o;

        boolean appendIsNull = false;
        String minStr = null;
        String maxStr = null;
        // Quoted values compare as strings, so order is lexicographic: 9 and 10 give between '10'
        // and '9'.
        if (useQuotes) {
            Iterator<Object> it = selections.iterator();
            // The first loop takes the first non-null value as both bounds, noting any null it
            // skips; the second loop widens the bounds.
            while (it.hasNext() && minStr == null) {
                o = it.next();
                if (o == null) {
                    appendIsNull = true;
                    continue;
                }
                minStr = String.valueOf(o);
                maxStr = minStr;
            }

            while (it.hasNext()) {
                o = it.next();
                if (o == null) {
                    appendIsNull = true;
                    continue;
                }
                String testValue = String.valueOf(o);

                if (testValue.compareTo(maxStr) > 0) {
                    maxStr = testValue;
                }

                if (testValue.compareTo(minStr) < 0) {
                    minStr = testValue;
                }
            }
        }
        else {
            // 1 marks Integer values and 2 Double; the first non-null value decides, and no other
            // type is handled.
            int objectType = -1;
            Iterator<Object> it = selections.iterator();
            // The type is taken from the first non-null value; leading null values are skipped.
            Object value = null;
            while (it.hasNext() && objectType == -1) {
                value = it.next();
                if (value == null) {
                    appendIsNull = true;
                    continue;
                }
                if (value instanceof java.lang.Integer) {
                    objectType = 1;
                }
                else if (value instanceof java.lang.Double) {
                    objectType = 2;
                }
                else // ...unknown
                {
                    assert (false);
                }

            }

            // Later non-null values are cast to the first value's type; 40, 70 and 55 give between
            // 40 and 70.
            if (objectType == 1) {
                Integer minNum = (Integer) value;
                Integer maxNum = (Integer) value;

                while (it.hasNext()) {
                    value = it.next();
                    if (value == null) {
                        appendIsNull = true;
                        continue;
                    }
                    Integer testValue = (Integer) value;
                    if (testValue.intValue() > maxNum.intValue()) {
                        maxNum = testValue;
                    }
                    if (testValue.intValue() < minNum.intValue()) {
                        minNum = testValue;
                    }
                }
                minStr = Integer.toString(minNum.intValue());
                maxStr = Integer.toString(maxNum.intValue());

            }
            else if (objectType == 2) {
                Double minNum = (Double) value;
                Double maxNum = (Double) value;

                while (it.hasNext()) {
                    value = it.next();
                    if (value == null) {
                        appendIsNull = true;
                        continue;
                    }
                    Double testValue = (Double) value;
                    if (testValue.doubleValue() > maxNum.doubleValue()) {
                        maxNum = testValue;
                    }
                    if (testValue.doubleValue() < minNum.doubleValue()) {
                        minNum = testValue;
                    }
                }
                minStr = Double.toString(minNum.doubleValue());
                maxStr = Double.toString(maxNum.doubleValue());
            }
        }

        // minStr stays null when every value is null, leaving only the IS NULL test, e.g. (col is
        // NULL).
        if (minStr != null) {
            result.append(idColumn);
            result.append(" between ");
            if (useQuotes) {
                // Single quotes are escaped through StringReplacer only when the bound contains
                // one.
                result.append("'").append(minStr.indexOf("'") >= 0 ? StringReplacer.escapeSQLString(minStr) : minStr).append("'");
            }
            else {
                result.append(minStr);
            }
            result.append(" and ");
            if (useQuotes) {
                result.append("'").append(maxStr.indexOf("'") >= 0 ? StringReplacer.escapeSQLString(maxStr) : maxStr).append("'");
            }
            else {
                result.append(maxStr);
            }
        }

        if (appendIsNull) {
            if (minStr != null)
                result.append(" or ");
            result.append(idColumn).append(" is NULL");
        }
        result.append(")");
    }

    /**
     * Creates the IN expression, split into or-ed IN lists of at most 250 values each, plus an IS NULL test when a
     * null value is selected. The '(' ')' at the beginning and end keep the expression intact when combined with
     * other predicates.
     * 
     * @param result
     * @param idColumn
     * @param selections
     * @param useQuotes
     */
    private void createINExpressionForMembers(StringBuffer result, String idColumn, Collection<Object> selections, boolean useQuotes) 
    {
        // Values collect in tmpResult, which is copied only if a non-null value was seen, so an
        // all-null list gives just (col is NULL).
        StringBuffer tmpResult = new StringBuffer();

        int countOrs = 0;
        boolean appendIsNull = false;
        Object value;

        int inCntr = 0;
        result.append("(");
        tmpResult.append(idColumn);
        if (useQuotes)
            tmpResult.append(" in ('");
        else
            tmpResult.append(" in (");
        Iterator<Object> it = selections.iterator();
        while (it.hasNext()) {
            value = it.next();
            if (value == null) {
                appendIsNull = true; // appended after the IN lists
                continue;
            }
            // Only String values are escaped; other values are appended through their string form.
            if ((value instanceof String) && (((String) value).indexOf("'") >= 0))
                value = StringReplacer.escapeSQLString((String) value);

            // Every 250th value starts a new or-ed IN list; 600 values give lists of 250, 250 and
            // 100, with countOrs 2.
            if (inCntr > 0 && (inCntr % 250) == 0) {
                // start a new IN list
                if (useQuotes) {
                    tmpResult.append("') or ");
                    tmpResult.append(idColumn);
                    tmpResult.append(" in ('");
                }
                else {
                    tmpResult.append(") or ");
                    tmpResult.append(idColumn);
                    tmpResult.append(" in (");
                }
                countOrs++;
            }
            else {
                if (inCntr > 0) {
                    if (useQuotes) {
                        // In the quoted form the list start and end supply the outer quotes, so
                        // only ',' goes between values.
                        tmpResult.append("'").append(",").append("'");
                    }
                    else {
                        tmpResult.append(",");
                    }

                }
            }

            inCntr++;
            tmpResult.append(value);
        }
        if (inCntr != 0)
        {

            if (useQuotes)
                tmpResult.append("')");
            else
                tmpResult.append(")");

            result.append(tmpResult);
        }

        if (appendIsNull) {
            if (inCntr != 0)
                result.append(" or ");
            result.append(idColumn).append(" is NULL");
        }
        result.append(")");

        if (common.getCubics().traceEnabled()) {
            common.getLog().print(99003, "Ors = " + countOrs);
        }
    }

    /**
     * Joins added here stay in the list for every later statement this query builds.
     */
    public void addDimJoins(ArrayList dimJoins) {
        this.dimJoins.addAll(dimJoins);

    }

    /**
     * Strings and java.util.Date values are quoted; numbers and any other type are written bare.
     */
    private boolean useQuotes(Object value) {
        if ((value instanceof String) || (value instanceof Date))
            return true;
        else
            return false;

    }
}
