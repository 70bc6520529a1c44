/*
 * Defines the integer type ids of local-processing nodes, all between LOCAL_PROCESSING_NODE_START
 * and LOCAL_PROCESSING_NODE_END, plus a fixed table from simple class names to those ids.
 * LocalProcessingNodeFactory reads the table in createNodeByName and switches on the same ids in
 * componentCreateNode. A new node type therefore needs a constant, a table entry and a factory
 * case that agree. The class is abstract with a private constructor, so it serves only through its
 * static members.
 */
package com.norbevia.xqe.ast.localprocessing;

import java.util.HashMap;

public abstract class LocalProcessingNodeTypeEnum
{
    /**
     * The factory reports this pair as its id range; the ids defined here run from 601007 to
     * 601029, well inside it.
     */
    public static final int LOCAL_PROCESSING_NODE_START = 601006;
    public static final int LOCAL_PROCESSING_NODE_END = 701006;

    // 601007 is shared by SORT_MEMBER_CAPTION and ABSTRACT_OLAP_DECORATION;
    // the other node types start at 601008.
    public static final int SORT_MEMBER_CAPTION = 601007;
    public static final int ABSTRACT_OLAP_DECORATION = SORT_MEMBER_CAPTION;

    /**
     * No table entry exists for this id, and the factory builds nothing for it because
     * OLAPEdgeDecoration is abstract.
     */
    public static final int OLAP_DECORATION_EDGE = 601008;
    public static final int OLAP_DECORATION_HIERARCHY = 601009;
    public static final int OLAP_DECORATION_COMPUTE_CELL_ORDINAL = 601010;
    public static final int OLAP_DECORATION_REMOVE_EDGE = 601011;
    public static final int OLAP_DECORATION_EMPTY_ROW = 601012;
    public static final int SQL_DECORATION_VALUE = 601013;
    public static final int V5_RESULT_CELL_UPDATE = 601014;
    public static final int OLAP_DECORATION_NULLCELL  = 601015;
    public static final int V5_POSITION_ROW = 601016;
    public static final int V5_SUPPRESS_ROW_USING_EDGE_CONTEXT = 601017;
    public static final int OLAP_DECORATION_EMPTY_VALUESET = 601018;
    public static final int V5_LISTREPORT_SUMMARY = 601019;
    public static final int V5_LISTREPORT_SUMMARY_RULE = 601020;
    public static final int OLAP_DECORATION_CELL_MAPPING = 601021;
    public static final int V5_SUPPRESS = 601022;
    public static final int V5_SUPPRESS_RULE = 601023;
    public static final int RELATIONAL_OLAP_DECORATION = 601024;
    public static final int V5_ALTERNATE_MEASURE_CELL_UPDATE = 601025;
    public static final int V5_MASTERDETAIL_WINDOW = 601026;
    public static final int V5_RESULT_ERROR_CELL_LIST_UPDATE = 601027;
    public static final int V5_SHOW_ALL = 601028;
    public static final int V5_SHOW_ALL_RULE = 601029;

    /**
     * Filled once by the static block and only read afterwards, through getTypeByName. It holds 21
     * names, one for each id that componentCreateNode builds.
     */
    private static final HashMap <String,Integer> NAME_TO_TYPE_MAP = new  HashMap <String,Integer>();

    static
    {
        // Keys are the simple class names of the nodes the factory creates; for example,
        // "RemoveEdge" maps to 601011, which componentCreateNode turns into a RemoveEdge node.
        NAME_TO_TYPE_MAP.put("OLAPHierarchyDecoration", OLAP_DECORATION_HIERARCHY);
        NAME_TO_TYPE_MAP.put("OLAPComputeCellOrdinalDecoration", OLAP_DECORATION_COMPUTE_CELL_ORDINAL);
        NAME_TO_TYPE_MAP.put("RemoveEdge", OLAP_DECORATION_REMOVE_EDGE);
        NAME_TO_TYPE_MAP.put("OLAPEmptyRowDecoration", OLAP_DECORATION_EMPTY_ROW);
        NAME_TO_TYPE_MAP.put("SQLValueDecoration", SQL_DECORATION_VALUE);
        NAME_TO_TYPE_MAP.put("V5ResultCellUpdate", V5_RESULT_CELL_UPDATE);
        NAME_TO_TYPE_MAP.put("OLAPNullCellDecoration", OLAP_DECORATION_NULLCELL);
        NAME_TO_TYPE_MAP.put("V5PositionRow", V5_POSITION_ROW);
        NAME_TO_TYPE_MAP.put("V5SuppressRowUsingEdgeContext", V5_SUPPRESS_ROW_USING_EDGE_CONTEXT);
        NAME_TO_TYPE_MAP.put("OLAPEmptyValueSetDecoration", OLAP_DECORATION_EMPTY_VALUESET);
        NAME_TO_TYPE_MAP.put("V5ListReportSummary", V5_LISTREPORT_SUMMARY);
        NAME_TO_TYPE_MAP.put("V5ListReportSummaryRule", V5_LISTREPORT_SUMMARY_RULE);
        NAME_TO_TYPE_MAP.put("OLAPCellMappingDecoration", OLAP_DECORATION_CELL_MAPPING);
        NAME_TO_TYPE_MAP.put("V5Suppress", V5_SUPPRESS);
        NAME_TO_TYPE_MAP.put("V5SuppressRule", V5_SUPPRESS_RULE);
        NAME_TO_TYPE_MAP.put("RelationalOlapDecorationNode", RELATIONAL_OLAP_DECORATION);
        NAME_TO_TYPE_MAP.put("V5AlternateMeasureCellUpdate", V5_ALTERNATE_MEASURE_CELL_UPDATE);
        NAME_TO_TYPE_MAP.put("V5MasterDetailWindow", V5_MASTERDETAIL_WINDOW);
        NAME_TO_TYPE_MAP.put("V5ErrorCellListUpdate", V5_RESULT_ERROR_CELL_LIST_UPDATE);
        NAME_TO_TYPE_MAP.put("V5ShowAll", V5_SHOW_ALL);
        NAME_TO_TYPE_MAP.put("V5ShowAllRule", V5_SHOW_ALL_RULE);
    }

    private LocalProcessingNodeTypeEnum()
    {
    }
    
    /**
     * Exact, case-sensitive lookup that returns null for any name without an entry, including the
     * abstract decorations and SORT_MEMBER_CAPTION.
     */
    public static Integer getTypeByName(String name)
    {
        return NAME_TO_TYPE_MAP.get(name);
    }
}
