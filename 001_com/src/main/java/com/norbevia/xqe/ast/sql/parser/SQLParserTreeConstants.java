/*
 * Pairs each parse-tree node kind with an integer id and, through jjtNodeName, with a display
 * name. The id doubles as the index into that array, so JJTJOIN = 20 reads back as "Join" and
 * JJTORDINAL = 81 as "Ordinal". Fields declared in an interface are implicitly public, static and
 * final, so any implementing class sees them unqualified.
 */
package com.norbevia.xqe.ast.sql.parser;

public interface SQLParserTreeConstants
{
    /**
     * Id 0 is the catch-all "void" kind, and the ids then run without gaps up to 81, which keeps
     * every id a valid index into jjtNodeName.
     */
    public int JJTVOID         = 0;
    /**
     * These are compile-time constants, so code that switches on them embeds the numbers.
     * Renumbering a kind means recompiling its users as well as moving its name in the array.
     */
    public int JJTCREATEFUNCTION  = 1;
    public int JJTARGUMENT  = 2;
    public int JJTTOP        = 3;
    public int JJTCALL = 4;
    public int JJTINSERT      = 5;
    public int JJTUPDATE      = 6;
    public int JJTVALUELIST   = 7;
    public int JJTSET   = 8;
    public int JJTDELETE   = 9;
    /**
     * For example, JJTFILTER = 10 indexes the eleventh entry, "Filter", because counting starts at
     * 0.
     */
    public int JJTFILTER   = 10;
    public int JJTWITH   = 11;
    public int JJTRANGEVAR   = 12;
    public int JJTSETOPERATOR   = 13;
    public int JJTPROJECT   = 14;
    public int JJTDISTINCT   = 15;
    public int JJTPRODUCT   = 16;
    public int JJTSUMMARYFILTER    = 17;
    public int JJTFORSYSTEMTIME = 18;
    public int JJTTABLESAMPLE   = 19;
    public int JJTJOIN   = 20;
    public int JJTLATERAL   = 21;
    public int JJTTABLEFUNCTION   = 22;
    public int JJTLITERAL   = 23;
    public int JJTTABLEVALUECONSTRUCTOR   = 24;
    public int JJTROWVALUECONSTRUCTOR   = 25;
    public int JJTCOLUMNSTAR   = 26;
    public int JJTALIAS = 27;
    public int JJTSUBQUERY   = 28;
    public int JJTGROUPBY   = 29;
    public int JJTGROUPBYLIST   = 30;
    public int JJTNULL   = 31;
    public int JJTROLLUP   = 32;
    public int JJTCUBE   = 33;
    public int JJTGROUPINGSETS   = 34;
    public int JJTHAVING   = 35;
    public int JJTCOLUMN   = 36;
    public int JJTELEMENTREF   = 37;
    public int JJTSORT   = 38;
    public int JJTSORTKEYLIST   = 39;
    public int JJTSORTKEY   = 40;
    /**
     * The kinds from Logical to Exists take the consecutive ids 41 to 57, in the same order as
     * their names in the array.
     */
    public int JJTLOGICAL   = 41;
    public int JJTEXTRACT   = 42;
    public int JJTTRIM   = 43;
    public int JJTUSER   = 44;
    public int JJTARRAYVALUECONSTRUCTOR   = 45;
    public int JJTMULTISETVALUECONSTRUCTOR   = 46;
    public int JJTOVERLAPS   = 47;
    public int JJTPERIODPREDICATE   = 48;
    public int JJTQUANTIFIER   = 49;
    public int JJTCOMPARISON   = 50;
    public int JJTBETWEEN   = 51;
    public int JJTIN   = 52;
    public int JJTLIKE   = 53;
    public int JJTSIMILAR   = 54;
    public int JJTISNULL   = 55;
    public int JJTISDISTINCTFROM   = 56;
    public int JJTEXISTS   = 57;
    /**
     * JJTCAST = 65 reads back as "Cast". A kind inserted before it would shift every later id and
     * name together, or else break the pairing.
     */
    public int JJTFUNCTION   = 58;
    public int JJTVALUEEXPRESSION   = 59;
    public int JJTNULLIF   = 60;
    public int JJTCOALESCE   = 61;
    public int JJTSEARCHEDCASE   = 62;
    public int JJTSIMPLECASE   = 63;
    public int JJTWHEN   = 64;
    public int JJTCAST   = 65;
    public int JJTFORMAT = 66;
    public int JJTDATATYPE   = 67;
    public int JJTOPTION   = 68;
    public int JJTIDENTIFIER   = 69;
    public int JJTPERIODVALUECONSTRUCTOR   = 70;
    public int JJTAGGREGATE   = 71;
    public int JJTWINDOWLIST   = 72;
    public int JJTWINDOW   = 73;
    public int JJTPARTITION   = 74;
    public int JJTCOMPUTEBREAK   = 75;
    public int JJTRELATION   = 76;
    public int JJTPARAMETER   = 77;
    /**
     * JJTORDINAL at 81 closes the range. A new kind would take 82 and need its name appended at
     * the end of the array.
     */
    public int JJTNATIVESQL   = 78;
    public int JJTSPARQLQUERY   = 79;
    public int JJTNATIVESQLVALUEEXPRESSION   = 80;
    public int JJTORDINAL   = 81;

    /**
     * Holds 82 names, one per id from 0 to 81, in id order. Inserting a name anywhere but the end
     * moves every later name off its id. Looking up an id outside 0 to 81 throws
     * ArrayIndexOutOfBoundsException. The field cannot be reassigned, but the array's elements can
     * still be changed.
     */
    public String[] jjtNodeName = new String[]
    {
        "void",
        "CreateFunction",
        "Argument",
        "Top",
        "Call",
        "Insert",
        "Update",
        "ValueList",
        "Set",
        "Delete",
        "Filter",
        "With",
        "RangeVar",
        "SetOperator",
        "Project",
        "Distinct",
        "Product",
        "SummaryFilter",
        "ForSystemTime",
        "TableSample",
        "Join",
        "Lateral",
        "TableFunction",
        "Literal", 
        "TableValueConstructor",
        "RowValueConstructor",
        "ColumnStar", 
        "Alias",
        "SubQuery",
        "GroupBy",
        "GroupByList",
        "Null",
        "Rollup",
        "Cube",
        "GroupingSets",
        "Having", 
        "Column",
        "ElementRef",
        "Sort", 
        "SortKeyList",
        "SortKey",
        "Logical",
        "Extract",
        "Trim", 
        "User",
        "ArrayValueConstructor",
        "MultisetValueConstructor",
        "Overlaps",
        "PeriodPredicate",
        "Quantifier", 
        "Comparison",
        "Between",
        "In",
        "Like",
        "Similar",
        "IsNull",
        "IsDistinctFrom",
        "Exists",
        "Function",
        "ValueExpression",
        "NullIf",
        "Coalesce",
        "SearchedCase",
        "SimpleCase",
        "When",
        "Cast",
        "Format", 
        "DataType",
        "Option",
        "Identifier", 
        "PeriodValueConstructor",
        "Aggregate",
        "WindowList",
        "Window",
        "Partition",
        "ComputeBreak",
        "Relation",
        "Parameter",
        "NativeSql",
        "SparqlQuery",
        "NativeSQLValueExpression",
        "Ordinal"};
}
