/*
 * Gives each kind of run-tree node a fixed int code and turns either a code or a registered name
 * string into a newly constructed IXQEQueryNode. getNodeByName looks the name up in a static map
 * that the class initializer builds once, then passes the code it finds to getNodeByType, whose
 * switch constructs the matching node. Names the map does not hold are passed on to
 * XVectorContext.getNodeByName instead. getNodeByType returns null for any code it has no case
 * for, and getNodeNames copies out the map's keys. The map is the only shared state, and no method
 * here writes to it after initialization.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.ma.XMAAction;
import com.norbevia.xqe.runtree.ma.XMABlockConstraint;
import com.norbevia.xqe.runtree.ma.XMACollection;
import com.norbevia.xqe.runtree.ma.XMAConstraint;
import com.norbevia.xqe.runtree.ma.XMAFDSConstraint;
import com.norbevia.xqe.runtree.ma.XMAFunctionQuery;
import com.norbevia.xqe.runtree.ma.XMAGlobalProperty;
import com.norbevia.xqe.runtree.ma.XMAMetadataQuery;
import com.norbevia.xqe.runtree.ma.XMAMunQuery;
import com.norbevia.xqe.runtree.ma.XMAMunValidationQuery;
import com.norbevia.xqe.runtree.ma.XMARequest;
import com.norbevia.xqe.runtree.ma.XMAStartAt;
import com.norbevia.xqe.runtree.ma.member.response.XMADMRMemberMetadata;
import com.norbevia.xqe.runtree.ma.member.response.XMAExplicitMemberResponse;
import com.norbevia.xqe.runtree.ma.member.response.XMAGenerateMemberResponse;
import com.norbevia.xqe.runtree.ma.member.response.XMAMemberMetadata;
import com.norbevia.xqe.runtree.ma.member.response.XMAMunQueryResponse;
import com.norbevia.xqe.runtree.ma.member.response.XMASAPVariableResponse;
import com.norbevia.xqe.runtree.olap.XCellMapping;
import com.norbevia.xqe.runtree.olap.XDimensionalStore;
import com.norbevia.xqe.runtree.olap.XDimensionalStoreReference;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.XMdxTest;
import com.norbevia.xqe.runtree.olap.XMissingMemberValidate;
import com.norbevia.xqe.runtree.olap.XRelationalCrosstab;
import com.norbevia.xqe.runtree.olap.XRemoveAxes;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPComputeCellOrdinalDecoration;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPEmptyRowDecoration;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPEmptyValueSetDecoration;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.runtree.olap.mdx.XMdxAxisSpecification;
import com.norbevia.xqe.runtree.olap.mdx.XMdxBooleanFactor;
import com.norbevia.xqe.runtree.olap.mdx.XMdxBooleanPrimary;
import com.norbevia.xqe.runtree.olap.mdx.XMdxBooleanTerm;
import com.norbevia.xqe.runtree.olap.mdx.XMdxCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.XMdxCalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.XMdxComposite;
import com.norbevia.xqe.runtree.olap.mdx.XMdxConditionalExpression;
import com.norbevia.xqe.runtree.olap.mdx.XMdxCreate;
import com.norbevia.xqe.runtree.olap.mdx.XMdxDrop;
import com.norbevia.xqe.runtree.olap.mdx.XMdxDropMemberStatement;
import com.norbevia.xqe.runtree.olap.mdx.XMdxDropSetStatement;
import com.norbevia.xqe.runtree.olap.mdx.XMdxElement;
import com.norbevia.xqe.runtree.olap.mdx.XMdxExpression;
import com.norbevia.xqe.runtree.olap.mdx.XMdxExpressionList;
import com.norbevia.xqe.runtree.olap.mdx.XMdxFactor;
import com.norbevia.xqe.runtree.olap.mdx.XMdxFormulaSpecification;
import com.norbevia.xqe.runtree.olap.mdx.XMdxIdentifier;
import com.norbevia.xqe.runtree.olap.mdx.XMdxIfExpression;
import com.norbevia.xqe.runtree.olap.mdx.XMdxInlineNamedSet;
import com.norbevia.xqe.runtree.olap.mdx.XMdxMemberName;
import com.norbevia.xqe.runtree.olap.mdx.XMdxMemberPropertyDefinition;
import com.norbevia.xqe.runtree.olap.mdx.XMdxNumericValueExpression;
import com.norbevia.xqe.runtree.olap.mdx.XMdxProperty;
import com.norbevia.xqe.runtree.olap.mdx.XMdxPushdownQuery;
import com.norbevia.xqe.runtree.olap.mdx.XMdxSearchCondition;
import com.norbevia.xqe.runtree.olap.mdx.XMdxSelect;
import com.norbevia.xqe.runtree.olap.mdx.XMdxSet;
import com.norbevia.xqe.runtree.olap.mdx.XMdxSetSpecification;
import com.norbevia.xqe.runtree.olap.mdx.XMdxSetTerminal;
import com.norbevia.xqe.runtree.olap.mdx.XMdxSlicerSpecification;
import com.norbevia.xqe.runtree.olap.mdx.XMdxStringValueExpression;
import com.norbevia.xqe.runtree.olap.mdx.XMdxStringValueExpressionPrimary;
import com.norbevia.xqe.runtree.olap.mdx.XMdxTerm;
import com.norbevia.xqe.runtree.olap.mdx.XMdxTuple;
import com.norbevia.xqe.runtree.olap.mdx.XMdxUnsignedNumericLiteral;
import com.norbevia.xqe.runtree.olap.mdx.XMdxValueExpressionPrimary;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.XAggregateCacheRetrieval;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.XAggregateCubeRetrieval;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.XCubeRetrieval;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.XDataCacheRetrieval;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.XQueryStrategy;
import com.norbevia.xqe.runtree.relational.XAggregate;
import com.norbevia.xqe.runtree.relational.XArrayValueConstructor;
import com.norbevia.xqe.runtree.relational.XBurstCacheKeys;
import com.norbevia.xqe.runtree.relational.XBurstPrefetch;
import com.norbevia.xqe.runtree.relational.XCollect;
import com.norbevia.xqe.runtree.relational.XColumn;
import com.norbevia.xqe.runtree.relational.XCreateBloomFilter;
import com.norbevia.xqe.runtree.relational.XCrossJoin;
import com.norbevia.xqe.runtree.relational.XDequeue;
import com.norbevia.xqe.runtree.relational.XDistinct;
import com.norbevia.xqe.runtree.relational.XDistribute;
import com.norbevia.xqe.runtree.relational.XEnqueue;
import com.norbevia.xqe.runtree.relational.XEqualAllPredicate;
import com.norbevia.xqe.runtree.relational.XExcept;
import com.norbevia.xqe.runtree.relational.XExists;
import com.norbevia.xqe.runtree.relational.XFieldRef;
import com.norbevia.xqe.runtree.relational.XFilter;
import com.norbevia.xqe.runtree.relational.XFlatten;
import com.norbevia.xqe.runtree.relational.XFlintSql;
import com.norbevia.xqe.runtree.relational.XFormat;
import com.norbevia.xqe.runtree.relational.XGroupBy;
import com.norbevia.xqe.runtree.relational.XHashAntiJoin;
import com.norbevia.xqe.runtree.relational.XHashGroupBy;
import com.norbevia.xqe.runtree.relational.XHashJoin;
import com.norbevia.xqe.runtree.relational.XHashSemiJoin;
import com.norbevia.xqe.runtree.relational.XHttpGet;
import com.norbevia.xqe.runtree.relational.XIntersect;
import com.norbevia.xqe.runtree.relational.XLiteral;
import com.norbevia.xqe.runtree.relational.XMergeJoin;
import com.norbevia.xqe.runtree.relational.XMultisetValueConstructor;
import com.norbevia.xqe.runtree.relational.XNestedLoopsJoin;
import com.norbevia.xqe.runtree.relational.XNotEqualAnyPredicate;
import com.norbevia.xqe.runtree.relational.XOrdinalDecoration;
import com.norbevia.xqe.runtree.relational.XParameter;
import com.norbevia.xqe.runtree.relational.XParameterMapper;
import com.norbevia.xqe.runtree.relational.XPeriodValueConstructor;
import com.norbevia.xqe.runtree.relational.XPivot;
import com.norbevia.xqe.runtree.relational.XProcedure;
import com.norbevia.xqe.runtree.relational.XProject;
import com.norbevia.xqe.runtree.relational.XQuantifiedPredicate;
import com.norbevia.xqe.runtree.relational.XRowSubQuery;
import com.norbevia.xqe.runtree.relational.XRowValueConstructor;
import com.norbevia.xqe.runtree.relational.XScalarFunction;
import com.norbevia.xqe.runtree.relational.XScalarSubQuery;
import com.norbevia.xqe.runtree.relational.XScan;
import com.norbevia.xqe.runtree.relational.XSearch;
import com.norbevia.xqe.runtree.relational.XSetFunction;
import com.norbevia.xqe.runtree.relational.XSort;
import com.norbevia.xqe.runtree.relational.XSparql;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.runtree.relational.XStitchJoin;
import com.norbevia.xqe.runtree.relational.XStore;
import com.norbevia.xqe.runtree.relational.XTableFunction;
import com.norbevia.xqe.runtree.relational.XTableValueConstructor;
import com.norbevia.xqe.runtree.relational.XTop;
import com.norbevia.xqe.runtree.relational.XUnion;
import com.norbevia.xqe.runtree.relational.XWindowFunction;
import com.norbevia.xqe.runtree.relational.XWith;
import com.norbevia.xqe.runtree.relational.dataset.XCreateDataset;
import com.norbevia.xqe.runtree.relational.dataset.XDataset;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorAggregate;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorCollect;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorColumn;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorCondense;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorCreateBloomFilter;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorCrossJoin;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorDistinct;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorDistribute;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExcept;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExists;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorFilter;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorGroupBy;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorHashAntiJoin;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorHashGroupBy;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorHashJoin;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorHashSemiJoin;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorIntersect;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorLiteral;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorLiteralNull;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorMergeJoin;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorNestedLoopsJoin;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorProject;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSearch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSimpleGroupBy;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSort;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorStitchJoin;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorStore;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorTableValueConstructor;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorTop;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorUnion;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorParameter;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorScalarSubQuery;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterEqualAllPredicate;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterNotEqualAnyPredicate;
import com.norbevia.xqe.runtree.v5.XV5BuildRowFromAncestor;
import com.norbevia.xqe.runtree.v5.XV5Demo;
import com.norbevia.xqe.runtree.v5.XV5ListSummary;
import com.norbevia.xqe.runtree.v5.XV5MasterDetailWindow;
import com.norbevia.xqe.runtree.v5.XV5PositionRow;
import com.norbevia.xqe.runtree.v5.XV5Reform;
import com.norbevia.xqe.runtree.v5.XV5ReinsertEdgePathElements;
import com.norbevia.xqe.runtree.v5.XV5ResultSetConstructor;
import com.norbevia.xqe.runtree.v5.XV5Sort;
import com.norbevia.xqe.runtree.v5.XV5SuppressRowUsingEdgeContext;
import com.norbevia.xqe.runtree.v5.cellupdate.XV5AlternateMeasureCellUpdate;
import com.norbevia.xqe.runtree.v5.cellupdate.XV5CellUpdate;
import com.norbevia.xqe.runtree.v5.edgeupdate.XV5ExternalUpdate;
import com.norbevia.xqe.runtree.v5.edgeupdate.XV5ShowAll;
import com.norbevia.xqe.runtree.v5.edgeupdate.XV5Suppress;
import com.norbevia.xqe.runtree.v5.listupdate.XV5ErrorCellListUpdate;

import java.util.HashMap;

/**
 * Holds only static members; because the class is final and its constructor private, it is never
 * instantiated or subclassed. The codes are plain int constants rather than a Java enum, so they
 * can serve directly as case labels in getNodeByType and be stored as map values. As compile-time
 * constants, they are copied into any class that reads them when that class is compiled, so
 * changing a number here reaches such callers only after they are recompiled.
 */
public final class XNodeTypeEnum {

    /**
     * Every code declared in this class falls between these two bounds inclusive: the lowest is
     * 501005, equal to RUNTREE_NODE_START, and the highest is 502171. getNodeByType does not
     * consult the bounds. A value inside the range that has no case returns null, and so does a
     * value outside it.
     */
    public static final int RUNTREE_NODE_START =  501005;
    public static final int RUNTREE_NODE_END =  601005;

    /**
     * Shares its value with RUNTREE_NODE_START. From here through XMAMUNVALIDATIONQUERY, each
     * integer from 501005 to 501209 is taken by exactly one constant, in declaration order, so the
     * lowest value above that run not yet taken is 501210.
     */
    public static final int XNODE = 501005;
    /**
     * getNodeByType matches codes only by equality, so a constant's place in this list does not
     * change which node it builds. Renumbering an existing constant changes what getNodeByType
     * returns for any integer a caller already holds: the old value then matches another case, or
     * none and yields null. If two constants that both have cases shared a value, javac would
     * reject the duplicate case labels at compile time.
     */
    public static final int XCROSSJOIN = 501006;
    public static final int XFILTER = 501007;
    public static final int XHASHANTIJOIN = 501008;
    public static final int XHASHJOIN = 501009;
    public static final int XNESTEDLOOPSJOIN = 501010;
    public static final int XPROJECT = 501011;
    public static final int XSORT = 501012;
    /**
     * Related node kinds do not sit together numerically: XSQL is here, but XFLINTSQL is at 501207
     * and XSPARQL at 501140. No numeric range picks out one family of node kinds.
     */
    public static final int XSQL = 501013;
    public static final int XTABLEVALUECONSTRUCTOR = 501014;
    public static final int XTABLEFUNCTION = 501015;
    public static final int XUNION = 501016;
    /**
     * XMDX builds an XMdx from the olap package. It is not part of the MDX grammar run that begins
     * at XMDXAXISSPECIFICATION, and those grammar codes build classes from the olap.mdx package
     * instead.
     */
    public static final int XMDX = 501017;
    public static final int XCOLUMN = 501018;
    public static final int XLITERAL = 501019;
    public static final int XSCALARFUNCTION = 501020;
    public static final int XTREE = 501021;
    public static final int XDISTINCT = 501022;
    public static final int XGROUPBY = 501023;
    public static final int XOLAPHIERARCHYDECORATE = 501024;
    /**
     * Two map keys lead to XREMOVEAXES, "XOLAPNestedLevelDecoration" and "XRemoveAxes".
     * getNodeByType builds an XRemoveAxes for either, so both names produce nodes of the same
     * class.
     */
    public static final int XREMOVEAXES = 501025;
    public static final int XOLAPEMPTYROWDECORATION = 501026;
    public static final int XOLAPCOMPUTECELLORDINALDECORATION = 501027;
    public static final int XOLAPREMOVEHIERARCHYDECORATION = 501028;
    /**
     * Its map key is the lower-camel string "rsapiDataset". Keys are compared exactly, so
     * "RSAPIDataset" misses the map and is sent to XVectorContext. A hit builds an RSAPIDataset
     * from the rsapi package rather than a runtree class.
     */
    public static final int RSAPI_DATASET = 501029;
    public static final int XCUBECONSTRUCTOR = 501030;    
    public static final int XFLATTEN = 501031;    
    public static final int XSTORE = 501032;    
    public static final int XHASHGROUPBY = 501033;
    public static final int XMERGEJOIN = 501034;        
    public static final int XENQUEUE = 501035;
    public static final int XDEQUEUE = 501036;
    public static final int XPIVOT = 501037;
    public static final int XSETFUNCTION = 501038;
    /**
     * XV5SORT and XSORT are separate codes with separate keys, "XV5Sort" and "XSort". They build
     * different classes: XV5Sort from the v5 package and XSort from the relational package.
     */
    public static final int XV5SORT = 501039;
    public static final int XINTERSECT = 501040;
    public static final int XEXCEPT = 501041;
    public static final int XOLAPCALCULATEDMEMBERDECORATION = 501042;	
    public static final int XVALUEDECORATION = 501043;	
    public static final int XSCAN = 501044;    
    public static final int XCOLLECT = 501045;    
    public static final int XDISTRIBUTE = 501046;    
    public static final int XHASHSEMIJOIN = 501047;    
    /**
     * XPARAMETER and XSCALARSUBQUERY have vectorized counterparts further down, XVECTORPARAMETER
     * and XVECTORSCALARSUBQUERY. Nothing here converts one into the other; which variant gets
     * built depends only on the code or name the caller supplies.
     */
    public static final int XPARAMETER = 501048;    
    public static final int XSCALARSUBQUERY = 501049;
    public static final int XROWSUBQUERY = 501050;
    public static final int XROWVALUECONSTRUCTOR = 501051;
    public static final int XOLAPSETSDECORATION = 501052;
    /**
     * XMDXLOCAL and XMDXLOCALNODE are distinct codes. The key "XMdxLocal" leads here and to a new
     * XMdxLocal, while the key "XMdxNode" leads to XMDXLOCALNODE, so the two names never resolve
     * to the same code.
     */
    public static final int XMDXLOCAL = 501053;
    /**
     * The MDX grammar codes from here to XMDXVALUEEXPRESSIONPRIMARY are interrupted by
     * XOLAPGROUPBODYMEASUREDECORATION and XRESERVED3 at 501065 and 501066. Membership in that
     * group therefore cannot be tested with one numeric range.
     */
    public static final int XMDXAXISSPECIFICATION = 501054;      
    public static final int XMDXBOOLEANFACTOR = 501055;
    public static final int XMDXBOOLEANPRIMARY = 501056;
    public static final int XMDXBOOLEANTERM = 501057;
    public static final int XMDXCOMPOSITE = 501058;
    public static final int XMDXELEMENT = 501059;
    public static final int XMDXEXPRESSION = 501060;
    public static final int XMDXEXPRESSIONLIST = 501061;
    public static final int XMDXFACTOR = 501062;
    public static final int XMDXIFEXPRESSION = 501063;
    public static final int XMDXINLINENAMEDSET = 501064;
    public static final int XOLAPGROUPBODYMEASUREDECORATION = 501065;    
    public static final int XRESERVED3 = 501066;
    public static final int XMDXNUMERICVALUEEXPRESSION = 501067;
    public static final int XMDXSEARCHCONDITION = 501068;
    public static final int XMDXSELECT = 501069;
    public static final int XMDXSET = 501070;    
    public static final int XMDXSETSPECIFICATION = 501071;
    public static final int XMDXSTRINGVALUEEXPRESSION = 501072;
    public static final int XMDXSTRINGVALUEEXPRESSIONPRIMARY = 501073;
    public static final int XMDXTERM = 501074;
    public static final int XMDXTUPLE = 501075;
    public static final int XMDXUNSIGNEDNUMERICLITERAL = 501076;
    public static final int XMDXVALUEEXPRESSIONPRIMARY = 501077;
    /**
     * Its map key is "XCellUpdate", which lacks the V5 found in both the constant and the created
     * class XV5CellUpdate. "XV5CellUpdate" is therefore not a key and is passed to XVectorContext
     * instead.
     */
    public static final int XV5CELLUPDATE = 501078;
    public static final int XV5DEMO = 501079;
    public static final int XV5SUPPRESS = 501080;
    public static final int XV5POSITIONROW = 501081;
    public static final int XV5SUPPRESSROWUSINGEDGECONTEXT = 501082;
    /**
     * XValueComparator is created without an import, like XTree, XMetadata, XNoDataModeTree,
     * PlannedV5QuerySet and XTabularResultSetSample. By Java's name rules, these classes belong to
     * this package, com.norbevia.xqe.runtree.
     */
    public static final int XVALUECOMPARATOR = 501083;
    public static final int XV5RESULTSETCONSTRUCTOR = 501084;
    public static final int XOLAPEMPTYVALUESETDECORATION = 501085;
    public static final int XV5LISTSUMMARY = 501086;
    /**
     * XMDXFORMULASPECIFICATION, XMDXCONDITIONALEXPRESSION, XMDXSLICERSPECIFICATION, XMDXPROPERTY
     * and XMDXIDENTIFIER sit outside the main MDX grammar run above. Code that needs every MDX
     * grammar code has to list these by name rather than take a range.
     */
    public static final int XMDXFORMULASPECIFICATION = 501087;
    public static final int XRELATIONALCROSSTAB = 501088;
    public static final int XMDXCONDITIONALEXPRESSION = 501089;
    /**
     * The only map key for this code is the exact string "XMdxSlicerSecification".
     * "XMdxSlicerSpecification" is not a key, so a lookup by that spelling goes to XVectorContext
     * rather than building an XMdxSlicerSpecification.
     */
    public static final int XMDXSLICERSPECIFICATION = 501090;
    public static final int XMDXPROPERTY = 501091;
    public static final int XMDXIDENTIFIER = 501092;
    public static final int XAGGREGATE = 501093;    
    public static final int XWINDOWFUNCTION = 501094;    
    public static final int XCELLMAPPING = 501095;
    public static final int XV5REFORM = 501096;
    public static final int XQUANTIFIEDPREDICATE = 501097;
    public static final int XSEARCH = 501098;
    public static final int XEXISTS = 501099;
    public static final int XMDXCALCULATIONENGINE = 501100;
    public static final int XMDXCALCULATEDMEMBER = 501101;
    public static final int XMETADATA = 501102;
    public static final int XPROCEDURE = 501103;
    public static final int XTOP = 501104;
    public static final int XWITH = 501105;
    
    /**
     * The MA-prefixed codes from here to XMAACTION form one run, with XMDXTEST and
     * XMISSINGMUNVALIDATE mixed in. More MA codes, including XMASTARTAT, XMAMUNQUERY, the response
     * codes and XMAMUNVALIDATIONQUERY, sit at higher values, so no single range covers them all.
     */
    public static final int XMANODE = 501106;
    public static final int XMAMEMBERMETADATA = 501107;
    public static final int XMAREQUEST = 501108;
    public static final int XMAMETADATAQUERY = 501109;
    public static final int XMACOLLECTION = 501110;
    public static final int XMAPROPERTY = 501111;
    public static final int XMAGLOBALPROPERTY = 501112;
    /**
     * The key for this code is "XMAGenerateSAPMemberResponse", which matches neither the constant
     * nor the created class XMAGenerateMemberResponse. A lookup by the class's simple name misses
     * the map.
     */
    public static final int XMAGENERATEMEMBERRESPONSE = 501113;
    public static final int XMACONSTRAINT = 501114;
    public static final int XMAFDSCONSTRAINT = 501115;
    public static final int XMABLOCKCONSTRAINT = 501116;
    /**
     * Two keys lead here, "XMissingMunValidate" and "XMissingMemberValidate". Either one builds an
     * XMissingMemberValidate from the olap package.
     */
    public static final int XMISSINGMUNVALIDATE = 501117;
    public static final int XMAFUNCTIONQUERY = 501118;
    public static final int XMAQUERY = 501119;
    public static final int XMDXTEST = 501120;
    public static final int XMAACTION = 501121;

    /**
     * The MDX statement codes XMDXCREATE through XMDXMEMBERPROPERTYDEFINITION come after the MA
     * run rather than with the earlier MDX grammar codes. Their numbers say nothing about their
     * place in the grammar.
     */
    public static final int XMDXCREATE = 501122;
    public static final int XMDXDROP = 501123;
    public static final int XMDXDROPMEMBERSTATEMENT = 501124;
    public static final int XMDXDROPSETSTATEMENT = 501125;
    public static final int XMDXMEMBERNAME = 501126;
    public static final int XMDXMEMBERPROPERTYDEFINITION = 501127;

    public static final int XV5ALTERNATEMEASURECELLUPDATE = 501128;

    public static final int XV5MASTERDETAILWINDOW = 501129;
    
    public static final int XDIMENSIONALSTORE = 501130;
    
    /**
     * XNODATAMODETREE builds an XNoDataModeTree from this package, reached through the key
     * "XNoDataModeTree".
     */
    public static final int XNODATAMODETREE = 501131;

    public static final int XMASTARTAT = 501132;

    /**
     * PLANNEDV5QUERYSET has a case in getNodeByType but no key in the name map. A
     * PlannedV5QuerySet can be obtained only by passing this code;
     * getNodeByName("PlannedV5QuerySet") misses the map and goes to XVectorContext.
     */
    public static final int PLANNEDV5QUERYSET = 501133;

    /**
     * Unlike most constants here, ERRORCELLLISTUPDATE has no X prefix. Its map key is
     * "XV5ErrorCellListUpdate", and it builds an XV5ErrorCellListUpdate from the v5.listupdate
     * package.
     */
    public static final int ERRORCELLLISTUPDATE = 501134;
    
    public static final int XMDXSETTERMINAL = 501135;
    
    public static final int XMAMUNQUERY = 501136;
    
    public static final int XMDXLOCALNODE = 501137;
    
    public static final int XRESERVED = 501138;
    
    /**
     * Value-constructor codes are spread across the list: XTABLEVALUECONSTRUCTOR,
     * XROWVALUECONSTRUCTOR, XARRAYVALUECONSTRUCTOR, XPERIODVALUECONSTRUCTOR and
     * XMULTISETVALUECONSTRUCTOR sit at unrelated values. Each has a key equal to its class's
     * simple name.
     */
    public static final int XARRAYVALUECONSTRUCTOR = 501139;

    public static final int XSPARQL = 501140;

    public static final int XPERIODVALUECONSTRUCTOR = 501141;

    public static final int XV5BUILDROWFROMANCESTOR = 501142;
    
    public static final int XSTITCHJOIN = 501143;

    /**
     * XOLAPEDGEMAPPING builds an XOLAPEdgeMapping from the olap.edgemapping package. That package
     * differs from olap.decoration, which supplies the classes for XOLAPEMPTYROWDECORATION,
     * XOLAPCOMPUTECELLORDINALDECORATION and XOLAPEMPTYVALUESETDECORATION.
     */
    public static final int XOLAPEDGEMAPPING = 501144;

    /**
     * The only key for this code is the exact string "XMAExplicitMemberRepsonse". A lookup by the
     * created class's simple name, XMAExplicitMemberResponse, misses the map and is sent to
     * XVectorContext.
     */
    public static final int XMAEXPLICITMEMBERRESPONSE = 501145;

    /**
     * The key is "XMAMUNQueryResponse", with MUN in capitals, while the created class is
     * XMAMunQueryResponse. Because keys match character for character, the class's own simple name
     * misses the map.
     */
    public static final int XMAMUNQUERYRESPONSE = 501146;

    public static final int XMASAPVARIABLERESPONSE = 501147;
        
    /**
     * XORDINALDECORATION builds an XOrdinalDecoration from the relational package, not from
     * olap.decoration like the XOLAP decoration codes.
     */
    public static final int XORDINALDECORATION = 501148;   

    /**
     * XQUERYSTRATEGY and the four retrieval codes after it build classes from the
     * olap.mdx.v5provider package. Each of the five has a single key equal to its class's simple
     * name.
     */
    public static final int XQUERYSTRATEGY = 501149; 
    
    public static final int XDATACACHERETRIEVAL = 501150; 
    
    public static final int XAGGREGATECACHERETRIEVAL = 501151; 

    public static final int XAGGREGATECUBERETRIEVAL = 501152; 

    public static final int XCUBERETRIEVAL = 501153;

    /**
     * XHTTPGET only leads to a new XHttpGet from the relational package. Constructing it here runs
     * no other logic; what the node does is up to that class.
     */
    public static final int XHTTPGET = 501154;

    public static final int XMADMRMEMBERMETADATA = 501155;

    /**
     * XEQUALALLPREDICATE and XNOTEQUALANYPREDICATE have vector counterparts
     * XVECTOREQUALALLPREDICATE and XVECTORNOTEQUALANYPREDICATE. The keys and classes of those
     * counterparts add the word Filter, as in "XVectorFilterEqualAllPredicate", so the vector
     * names are not simply the row names with Vector inserted.
     */
    public static final int XEQUALALLPREDICATE = 501156;

    public static final int XNOTEQUALANYPREDICATE = 501157;

    /**
     * The constant ends in REF, but its key and created class spell out
     * XDimensionalStoreReference. "XDimensionalStoreRef" is not a key, and XDIMENSIONALSTORE is a
     * separate code that builds XDimensionalStore.
     */
    public static final int XDIMENSIONALSTOREREF = 501158;

    public static final int XFIELDREF = 501159;

    /**
     * XBURSTPREFETCH and XBURSTCACHEKEYS each have one key matching their class's simple name and
     * build XBurstPrefetch and XBurstCacheKeys from the relational package.
     */
    public static final int XBURSTPREFETCH = 501160;

    public static final int XBURSTCACHEKEYS = 501161;

    public static final int ABSTRACTXV5EDGEUPDATE = 501162;

    /**
     * XV5EXTERNALUPDATE builds an XV5ExternalUpdate from the v5.edgeupdate package, the same
     * package that supplies the classes for XV5SUPPRESS and XV5SHOWALL.
     */
    public static final int XV5EXTERNALUPDATE = 501163;

    public static final int XV5REINSERTEDGEPATHELEMENTS = 501164;

    public static final int XMULTISETVALUECONSTRUCTOR = 501165;    

    /**
     * XMDXPUSHDOWNQUERY builds an XMdxPushdownQuery from olap.mdx, the same package as the MDX
     * grammar classes, though its value lies far from theirs.
     */
    public static final int XMDXPUSHDOWNQUERY = 501166;
    
    public static final int XPARAMETERMAPPER = 501167;
    
    /**
     * XCREATEDATASET and XDATASET build classes from the relational.dataset package, separate from
     * RSAPI_DATASET's RSAPIDataset. The keys "XDataset" and "rsapiDataset" therefore lead to
     * different codes and classes.
     */
    public static final int XCREATEDATASET = 501168;

    public static final int XDATASET = 501169;

    public static final int XCREATEBLOOMFILTER = 501170;    
    
    /**
     * The vectorized codes run without gaps from XVECTORPROJECT at 501171 to XVECTORSIMPLEGROUPBY
     * at 501204, and every one of them has both a map key and a case in getNodeByType. Many mirror
     * a row-based code declared earlier, such as XPROJECT at 501011 and XVECTORPROJECT at 501171.
     * The pairing is by name only: XGROUPBY to XVECTORGROUPBY is a gap of 149, not 160, so no
     * fixed offset links the two.
     */
    public static final int XVECTORPROJECT = 501171;
    public static final int XVECTORGROUPBY = 501172;
    public static final int XVECTORFILTER = 501173;
    public static final int XVECTORCOLUMN = 501174;
    public static final int XVECTORLITERAL = 501175;
    public static final int XVECTORLITERALNULL = 501176;
    public static final int XVECTORTOP = 501177;
    public static final int XVECTORTABLEVALUECONSTRUCTOR = 501178;
    public static final int XVECTORSORT = 501179;
    public static final int XVECTORCROSSJOIN = 501180;
    public static final int XVECTORNESTEDLOOPSJOIN = 501181;
    public static final int XVECTORMERGEJOIN = 501182;
    public static final int XVECTORHASHJOIN = 501183;
    public static final int XVECTORHASHSEMIJOIN = 501184;
    public static final int XVECTORSTITCHJOIN = 501185;
    public static final int XVECTORSTORE = 501186;
    public static final int XVECTORUNION = 501187;
    public static final int XVECTORAGGREGATE = 501188;
    public static final int XVECTORHASHGROUPBY = 501189;
    public static final int XVECTORDISTINCT = 501190;
    public static final int XVECTORHASHANTIJOIN = 501191;
    public static final int XVECTORINTERSECT = 501192;
    public static final int XVECTOREXCEPT = 501193;
    public static final int XVECTORSEARCH = 501194;
    public static final int XVECTORPARAMETER = 501195;
    public static final int XVECTOREXISTS = 501196;
    public static final int XVECTORSCALARSUBQUERY = 501197;
    public static final int XVECTOREQUALALLPREDICATE = 501198;
    public static final int XVECTORNOTEQUALANYPREDICATE = 501199;
    public static final int XVECTORCREATEBLOOMFILTER = 501200;
    public static final int XVECTORCOLLECT = 501201;
    public static final int XVECTORDISTRIBUTE = 501202;    
    /**
     * XVECTORCONDENSE and XVECTORSIMPLEGROUPBY, like XVECTORLITERALNULL, have no row-based
     * counterpart among the codes declared here.
     */
    public static final int XVECTORCONDENSE = 501203;    
    public static final int XVECTORSIMPLEGROUPBY = 501204;    
    /**
     * After the vector run, numbering continues with non-vector codes, so a code above 501204 is
     * not necessarily vectorized.
     */
    public static final int XFORMAT = 501205;
    /**
     * XV5SHOWALL has a case that builds XV5ShowAll but no key in the name map. A lookup by the
     * name "XV5ShowAll" therefore goes to XVectorContext.
     */
    public static final int XV5SHOWALL = 501206;
    public static final int XFLINTSQL = 501207;
    public static final int XTABULARRESULTSETSAMPLE = 501208;
    /**
     * The highest value in the consecutive run that starts at XNODE.
     */
    public static final int XMAMUNVALIDATIONQUERY = 501209;

    public static final int XVECTORRESERVED = 502171;

    // Names in the map are case-sensitive.
    private static final HashMap<String,Integer> NAME_TO_TYPE_MAP;

    static {
    	// The map is built while the class is initialized, which the JVM performs once and
    	// completes before any other thread can use the class. Every later read therefore sees the
    	// filled map.
    	NAME_TO_TYPE_MAP = new HashMap<String,Integer>();
    	
    	// Each put stores a boxed Integer holding a constant's value. A key that was put twice
    	// would keep only the later value because HashMap.put replaces, and no key is repeated in
    	// this block.
    	NAME_TO_TYPE_MAP.put("XCrossJoin", new Integer(XNodeTypeEnum.XCROSSJOIN));
        NAME_TO_TYPE_MAP.put("XFilter", new Integer(XNodeTypeEnum.XFILTER));                
        NAME_TO_TYPE_MAP.put("XHashAntiJoin", new Integer(XNodeTypeEnum.XHASHANTIJOIN));
        NAME_TO_TYPE_MAP.put("XHashJoin", new Integer(XNodeTypeEnum.XHASHJOIN));
        NAME_TO_TYPE_MAP.put("XNestedLoopsJoin", new Integer(XNodeTypeEnum.XNESTEDLOOPSJOIN));
        NAME_TO_TYPE_MAP.put("XProject", new Integer(XNodeTypeEnum.XPROJECT));
        NAME_TO_TYPE_MAP.put("XSort", new Integer(XNodeTypeEnum.XSORT));
        NAME_TO_TYPE_MAP.put("XSql", new Integer(XNodeTypeEnum.XSQL));
        NAME_TO_TYPE_MAP.put("XFlintSql", new Integer(XNodeTypeEnum.XFLINTSQL));        
        NAME_TO_TYPE_MAP.put("XTableValueConstructor", new Integer(XNodeTypeEnum.XTABLEVALUECONSTRUCTOR));
        NAME_TO_TYPE_MAP.put("XTableFunction", new Integer(XNodeTypeEnum.XTABLEFUNCTION));
        // The position of a put has no effect on lookup, because HashMap ignores insertion order.
        // "XTabularResultSetSample" placed here among the early keys behaves the same as it would
        // at the end.
        NAME_TO_TYPE_MAP.put("XTabularResultSetSample", new Integer(XNodeTypeEnum.XTABULARRESULTSETSAMPLE));                        
        NAME_TO_TYPE_MAP.put("XUnion", new Integer(XNodeTypeEnum.XUNION));
        NAME_TO_TYPE_MAP.put("XMdx", new Integer(XNodeTypeEnum.XMDX));
        NAME_TO_TYPE_MAP.put("XColumn", new Integer(XNodeTypeEnum.XCOLUMN));
        NAME_TO_TYPE_MAP.put("XFormat", new Integer(XNodeTypeEnum.XFORMAT));
        NAME_TO_TYPE_MAP.put("XLiteral", new Integer(XNodeTypeEnum.XLITERAL));
        NAME_TO_TYPE_MAP.put("XScalarFunction", new Integer(XNodeTypeEnum.XSCALARFUNCTION));
        NAME_TO_TYPE_MAP.put("XTree", new Integer(XNodeTypeEnum.XTREE));
        NAME_TO_TYPE_MAP.put("XDistinct", new Integer(XNodeTypeEnum.XDISTINCT));
        NAME_TO_TYPE_MAP.put("XGroupBy", new Integer(XNodeTypeEnum.XGROUPBY));
        NAME_TO_TYPE_MAP.put("XOLAPNestedLevelDecoration", new Integer(XNodeTypeEnum.XREMOVEAXES));
        NAME_TO_TYPE_MAP.put("XOLAPComputeCellOrdinalDecoration", new Integer(XNodeTypeEnum.XOLAPCOMPUTECELLORDINALDECORATION));        
        NAME_TO_TYPE_MAP.put("XStore", new Integer(XNodeTypeEnum.XSTORE));
        NAME_TO_TYPE_MAP.put("XMergeJoin", new Integer(XNodeTypeEnum.XMERGEJOIN));
        NAME_TO_TYPE_MAP.put("XEnqueue", new Integer(XNodeTypeEnum.XENQUEUE));        
        NAME_TO_TYPE_MAP.put("XDequeue", new Integer(XNodeTypeEnum.XDEQUEUE));
        NAME_TO_TYPE_MAP.put("XPivot", new Integer(XNodeTypeEnum.XPIVOT));
        NAME_TO_TYPE_MAP.put("XSetFunction", new Integer(XNodeTypeEnum.XSETFUNCTION));
        NAME_TO_TYPE_MAP.put("XV5Sort", new Integer(XNodeTypeEnum.XV5SORT));
        NAME_TO_TYPE_MAP.put("XScan", new Integer(XNodeTypeEnum.XSCAN));
        NAME_TO_TYPE_MAP.put("XCollect", new Integer(XNodeTypeEnum.XCOLLECT));
        NAME_TO_TYPE_MAP.put("XDistribute", new Integer(XNodeTypeEnum.XDISTRIBUTE));
        NAME_TO_TYPE_MAP.put("XParameter", new Integer(XNodeTypeEnum.XPARAMETER));
        NAME_TO_TYPE_MAP.put("XScalarSubQuery", new Integer(XNodeTypeEnum.XSCALARSUBQUERY));
        NAME_TO_TYPE_MAP.put("XRowSubQuery", new Integer(XNodeTypeEnum.XROWSUBQUERY));
        NAME_TO_TYPE_MAP.put("XRowValueConstructor", new Integer(XNodeTypeEnum.XROWVALUECONSTRUCTOR));
        NAME_TO_TYPE_MAP.put("XRemoveAxes", new Integer(XNodeTypeEnum.XREMOVEAXES));
        NAME_TO_TYPE_MAP.put("XOLAPEmptyRowDecoration", new Integer(XNodeTypeEnum.XOLAPEMPTYROWDECORATION));        
        NAME_TO_TYPE_MAP.put("rsapiDataset", new Integer(XNodeTypeEnum.RSAPI_DATASET));
        NAME_TO_TYPE_MAP.put("XFlatten", new Integer(XNodeTypeEnum.XFLATTEN));
        NAME_TO_TYPE_MAP.put("XHashGroupBy", new Integer(XNodeTypeEnum.XHASHGROUPBY));
        NAME_TO_TYPE_MAP.put("XIntersect", new Integer(XNodeTypeEnum.XINTERSECT));
        NAME_TO_TYPE_MAP.put("XExcept", new Integer(XNodeTypeEnum.XEXCEPT));
        NAME_TO_TYPE_MAP.put("XValueDecoration", new Integer(XNodeTypeEnum.XVALUEDECORATION));    
    	NAME_TO_TYPE_MAP.put("XMdxLocal", new Integer(XNodeTypeEnum.XMDXLOCAL));	
        NAME_TO_TYPE_MAP.put("XMdxAxisSpecification", new Integer(XNodeTypeEnum.XMDXAXISSPECIFICATION));                    
    	NAME_TO_TYPE_MAP.put("XMdxBooleanFactor", new Integer(XNodeTypeEnum.XMDXBOOLEANFACTOR));	
    	NAME_TO_TYPE_MAP.put("XMdxBooleanPrimary", new Integer(XNodeTypeEnum.XMDXBOOLEANPRIMARY));	
    	NAME_TO_TYPE_MAP.put("XMdxBooleanTerm", new Integer(XNodeTypeEnum.XMDXBOOLEANTERM));	
    	NAME_TO_TYPE_MAP.put("XMdxComposite", new Integer(XNodeTypeEnum.XMDXCOMPOSITE));	
    	NAME_TO_TYPE_MAP.put("XMdxConditionalExpression", new Integer(XNodeTypeEnum.XMDXCONDITIONALEXPRESSION));
    	NAME_TO_TYPE_MAP.put("XMdxElement", new Integer(XNodeTypeEnum.XMDXELEMENT));	
    	NAME_TO_TYPE_MAP.put("XMdxExpression", new Integer(XNodeTypeEnum.XMDXEXPRESSION));	
    	NAME_TO_TYPE_MAP.put("XMdxExpressionList", new Integer(XNodeTypeEnum.XMDXEXPRESSIONLIST));	
    	NAME_TO_TYPE_MAP.put("XMdxFactor", new Integer(XNodeTypeEnum.XMDXFACTOR));
    	NAME_TO_TYPE_MAP.put("XMdxFormulaSpecification", new Integer(XNodeTypeEnum.XMDXFORMULASPECIFICATION));	
    	NAME_TO_TYPE_MAP.put("XMdxIdentifier",  new Integer(XNodeTypeEnum.XMDXIDENTIFIER));	
    	NAME_TO_TYPE_MAP.put("XMdxIfExpression", new Integer(XNodeTypeEnum.XMDXIFEXPRESSION));	
    	NAME_TO_TYPE_MAP.put("XMdxInlineNamedSet", new Integer(XNodeTypeEnum.XMDXINLINENAMEDSET));	
    	NAME_TO_TYPE_MAP.put("XMdxNumericValueExpression", new Integer(XNodeTypeEnum.XMDXNUMERICVALUEEXPRESSION));	
    	NAME_TO_TYPE_MAP.put("XMdxProperty", new Integer(XNodeTypeEnum.XMDXPROPERTY));
    	NAME_TO_TYPE_MAP.put("XMdxSearchCondition", new Integer(XNodeTypeEnum.XMDXSEARCHCONDITION));	
    	NAME_TO_TYPE_MAP.put("XMdxSelect", new Integer(XNodeTypeEnum.XMDXSELECT));	    
        NAME_TO_TYPE_MAP.put("XMdxCreate", new Integer(XNodeTypeEnum.XMDXCREATE));
        NAME_TO_TYPE_MAP.put("XMdxDrop", new Integer(XNodeTypeEnum.XMDXDROP));
    	NAME_TO_TYPE_MAP.put("XMdxDropSetStatement", new Integer(XNodeTypeEnum.XMDXDROPSETSTATEMENT));
    	NAME_TO_TYPE_MAP.put("XMdxDropMemberStatement", new Integer(XNodeTypeEnum.XMDXDROPMEMBERSTATEMENT));
    	NAME_TO_TYPE_MAP.put("XMdxSet", new Integer(XNodeTypeEnum.XMDXSET));	  
        NAME_TO_TYPE_MAP.put("XMdxSetSpecification", new Integer(XNodeTypeEnum.XMDXSETSPECIFICATION));	    
    	NAME_TO_TYPE_MAP.put("XMdxSlicerSecification", new Integer(XNodeTypeEnum.XMDXSLICERSPECIFICATION));
        NAME_TO_TYPE_MAP.put("XMdxStringValueExpression", new Integer(XNodeTypeEnum.XMDXSTRINGVALUEEXPRESSION));	
    	NAME_TO_TYPE_MAP.put("XMdxStringValueExpressionPrimary", new Integer(XNodeTypeEnum.XMDXSTRINGVALUEEXPRESSIONPRIMARY));	
    	NAME_TO_TYPE_MAP.put("XMdxTerm", new Integer(XNodeTypeEnum.XMDXTERM));	
    	NAME_TO_TYPE_MAP.put("XMdxTuple", new Integer(XNodeTypeEnum.XMDXTUPLE));	
    	NAME_TO_TYPE_MAP.put("XMdxUnsignedNumericLiteral", new Integer(XNodeTypeEnum.XMDXUNSIGNEDNUMERICLITERAL));	
    	NAME_TO_TYPE_MAP.put("XMdxValueExpressionPrimary", new Integer(XNodeTypeEnum.XMDXVALUEEXPRESSIONPRIMARY));	
    	NAME_TO_TYPE_MAP.put("XCellUpdate", new Integer(XNodeTypeEnum.XV5CELLUPDATE));
        NAME_TO_TYPE_MAP.put("XV5Demo", new Integer(XNodeTypeEnum.XV5DEMO));
        NAME_TO_TYPE_MAP.put("XV5Suppress", new Integer(XNodeTypeEnum.XV5SUPPRESS));
    	NAME_TO_TYPE_MAP.put("XV5ListSummary", new Integer(XNodeTypeEnum.XV5LISTSUMMARY));
    	NAME_TO_TYPE_MAP.put("XV5PositionRow", new Integer(XNodeTypeEnum.XV5POSITIONROW));	
    	NAME_TO_TYPE_MAP.put("XV5SuppressRowUsingEdgeContext", new Integer(XNodeTypeEnum.XV5SUPPRESSROWUSINGEDGECONTEXT));	
    	NAME_TO_TYPE_MAP.put("XValueComparator", new Integer(XNodeTypeEnum.XVALUECOMPARATOR));
    	NAME_TO_TYPE_MAP.put("XV5ResultSetConstructor", new Integer(XNodeTypeEnum.XV5RESULTSETCONSTRUCTOR));	
    	NAME_TO_TYPE_MAP.put("XOLAPEmptyValueSetDecoration", new Integer(XNodeTypeEnum.XOLAPEMPTYVALUESETDECORATION));
    	NAME_TO_TYPE_MAP.put("XAggregate", new Integer(XNodeTypeEnum.XAGGREGATE));	
        NAME_TO_TYPE_MAP.put("XWindowFunction", new Integer(XNodeTypeEnum.XWINDOWFUNCTION));                    
    	NAME_TO_TYPE_MAP.put("XCellMapping", new Integer(XNodeTypeEnum.XCELLMAPPING));	
        NAME_TO_TYPE_MAP.put("XV5Reform", new Integer(XNodeTypeEnum.XV5REFORM));    	
        NAME_TO_TYPE_MAP.put("XQuantifiedPredicate", new Integer(XNodeTypeEnum.XQUANTIFIEDPREDICATE));                    
        NAME_TO_TYPE_MAP.put("XSearch", new Integer(XNodeTypeEnum.XSEARCH));                    
        NAME_TO_TYPE_MAP.put("XExists", new Integer(XNodeTypeEnum.XEXISTS));                    
    	NAME_TO_TYPE_MAP.put("XMdxCalculationEngine", new Integer(XNodeTypeEnum.XMDXCALCULATIONENGINE));	    	
    	NAME_TO_TYPE_MAP.put("XMdxCalculatedMember", new Integer(XNodeTypeEnum.XMDXCALCULATEDMEMBER));	    	
    	NAME_TO_TYPE_MAP.put("XMdxMemberName", new Integer(XNodeTypeEnum.XMDXMEMBERNAME));	    	
    	NAME_TO_TYPE_MAP.put("XMdxMemberPropertyDefinition", new Integer(XNodeTypeEnum.XMDXMEMBERPROPERTYDEFINITION));	        	
    	NAME_TO_TYPE_MAP.put("XMetadata", new Integer(XNodeTypeEnum.XMETADATA));	                          
    	NAME_TO_TYPE_MAP.put("XProcedure", new Integer(XNodeTypeEnum.XPROCEDURE));	                          
    	NAME_TO_TYPE_MAP.put("XTop", new Integer(XNodeTypeEnum.XTOP));	                          
    	NAME_TO_TYPE_MAP.put("XWith", new Integer(XNodeTypeEnum.XWITH));	                          
        NAME_TO_TYPE_MAP.put("XMANode", new Integer(XNodeTypeEnum.XMANODE));	                          
        NAME_TO_TYPE_MAP.put("XMAMemberMetadata", new Integer(XNodeTypeEnum.XMAMEMBERMETADATA));	                          
        NAME_TO_TYPE_MAP.put("XMADMRMemberMetadata", new Integer(XNodeTypeEnum.XMADMRMEMBERMETADATA));	                          
        NAME_TO_TYPE_MAP.put("XMARequest", new Integer(XNodeTypeEnum.XMAREQUEST));	                          
        NAME_TO_TYPE_MAP.put("XMAMetadataQuery", new Integer(XNodeTypeEnum.XMAMETADATAQUERY));	                          
        NAME_TO_TYPE_MAP.put("XMACollection", new Integer(XNodeTypeEnum.XMACOLLECTION));	                          
        NAME_TO_TYPE_MAP.put("XMAProperty", new Integer(XNodeTypeEnum.XMAPROPERTY));	
        NAME_TO_TYPE_MAP.put("XMAGlobalProperty", new Integer(XNodeTypeEnum.XMAGLOBALPROPERTY));	
        NAME_TO_TYPE_MAP.put("XMAGenerateSAPMemberResponse", new Integer(XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE));	
        NAME_TO_TYPE_MAP.put("XMAConstraint", new Integer(XNodeTypeEnum.XMACONSTRAINT));	            
        NAME_TO_TYPE_MAP.put("XMAFDSConstraint", new Integer(XNodeTypeEnum.XMAFDSCONSTRAINT));	
        NAME_TO_TYPE_MAP.put("XMABlockConstraint", new Integer(XNodeTypeEnum.XMABLOCKCONSTRAINT));	
        NAME_TO_TYPE_MAP.put("XMAFunctionQuery", new Integer(XNodeTypeEnum.XMAFUNCTIONQUERY));	
        NAME_TO_TYPE_MAP.put("XMAQuery", new Integer(XNodeTypeEnum.XMAQUERY));	
        NAME_TO_TYPE_MAP.put("XMissingMunValidate", new Integer(XNodeTypeEnum.XMISSINGMUNVALIDATE));        
        NAME_TO_TYPE_MAP.put("XMdxTest", new Integer(XNodeTypeEnum.XMDXTEST));	                          
        NAME_TO_TYPE_MAP.put("XMAAction", new Integer(XNodeTypeEnum.XMAACTION));   
        NAME_TO_TYPE_MAP.put("XV5AlternateMeasureCellUpdate", new Integer(XNodeTypeEnum.XV5ALTERNATEMEASURECELLUPDATE));	  
        NAME_TO_TYPE_MAP.put("XV5MasterDetailWindow", new Integer(XNodeTypeEnum.XV5MASTERDETAILWINDOW));
        NAME_TO_TYPE_MAP.put("XDimensionalStore", new Integer(XNodeTypeEnum.XDIMENSIONALSTORE));
        	    
        NAME_TO_TYPE_MAP.put("XNoDataModeTree", new Integer(XNodeTypeEnum.XNODATAMODETREE));	
        NAME_TO_TYPE_MAP.put("XMAStartAt", new Integer(XNodeTypeEnum.XMASTARTAT));
                
        // "XHashSemiJoin" is put well after the other join keys. This works the same because only
        // the key string and the stored value matter.
        NAME_TO_TYPE_MAP.put("XHashSemiJoin", new Integer(XNodeTypeEnum.XHASHSEMIJOIN));
        
        NAME_TO_TYPE_MAP.put("XV5ErrorCellListUpdate", new Integer(XNodeTypeEnum.ERRORCELLLISTUPDATE));	    	
    	
    	NAME_TO_TYPE_MAP.put("XMdxSetTerminal", new Integer(XNodeTypeEnum.XMDXSETTERMINAL));
    	
    	NAME_TO_TYPE_MAP.put("XRelationalCrosstab", new Integer(XNodeTypeEnum.XRELATIONALCROSSTAB));
    	    	
    	NAME_TO_TYPE_MAP.put("XMAMunQuery", new Integer(XNodeTypeEnum.XMAMUNQUERY));	    	       	
    	
    	NAME_TO_TYPE_MAP.put("XMdxNode", new Integer(XNodeTypeEnum.XMDXLOCALNODE));
    	
    	NAME_TO_TYPE_MAP.put("XArrayValueConstructor", new Integer(XNodeTypeEnum.XARRAYVALUECONSTRUCTOR));    	       	
        
        NAME_TO_TYPE_MAP.put("XSparql", new Integer(XNodeTypeEnum.XSPARQL));    	       	

        NAME_TO_TYPE_MAP.put("XPeriodValueConstructor", new Integer(XNodeTypeEnum.XPERIODVALUECONSTRUCTOR));    	       	
        NAME_TO_TYPE_MAP.put("XV5BuildRowFromAncestor", new Integer(XNodeTypeEnum.XV5BUILDROWFROMANCESTOR));
        NAME_TO_TYPE_MAP.put("XV5ReinsertEdgePathElements", new Integer(XNodeTypeEnum.XV5REINSERTEDGEPATHELEMENTS));
        
        NAME_TO_TYPE_MAP.put("XStitchJoin", new Integer(XNodeTypeEnum.XSTITCHJOIN));    	       	

        NAME_TO_TYPE_MAP.put("XOLAPEdgeMapping", new Integer(XNodeTypeEnum.XOLAPEDGEMAPPING));
        
        NAME_TO_TYPE_MAP.put("XMAExplicitMemberRepsonse", new Integer(XNodeTypeEnum.XMAEXPLICITMEMBERRESPONSE)); 
        NAME_TO_TYPE_MAP.put("XMAMUNQueryResponse", new Integer(XNodeTypeEnum.XMAMUNQUERYRESPONSE)); 
        
        NAME_TO_TYPE_MAP.put("XMASAPVariableResponse", new Integer(XNodeTypeEnum.XMASAPVARIABLERESPONSE)); 
        
        // alias of XMissingMunValidate
        NAME_TO_TYPE_MAP.put("XMissingMemberValidate", new Integer(XNodeTypeEnum.XMISSINGMUNVALIDATE)); 
        
        NAME_TO_TYPE_MAP.put("XOrdinalDecoration", new Integer(XNodeTypeEnum.XORDINALDECORATION)); 

        NAME_TO_TYPE_MAP.put("XQueryStrategy", new Integer(XNodeTypeEnum.XQUERYSTRATEGY)); 
        NAME_TO_TYPE_MAP.put("XDataCacheRetrieval", new Integer(XNodeTypeEnum.XDATACACHERETRIEVAL)); 
        NAME_TO_TYPE_MAP.put("XAggregateCacheRetrieval", new Integer(XNodeTypeEnum.XAGGREGATECACHERETRIEVAL)); 
        NAME_TO_TYPE_MAP.put("XAggregateCubeRetrieval", new Integer(XNodeTypeEnum.XAGGREGATECUBERETRIEVAL)); 
        NAME_TO_TYPE_MAP.put("XCubeRetrieval", new Integer(XNodeTypeEnum.XCUBERETRIEVAL)); 

        NAME_TO_TYPE_MAP.put("XHttpGet", new Integer(XNodeTypeEnum.XHTTPGET));

        NAME_TO_TYPE_MAP.put("XEqualAllPredicate", new Integer(XNodeTypeEnum.XEQUALALLPREDICATE));
        NAME_TO_TYPE_MAP.put("XNotEqualAnyPredicate", new Integer(XNodeTypeEnum.XNOTEQUALANYPREDICATE));
              
        NAME_TO_TYPE_MAP.put("XDimensionalStoreReference", new Integer(XNodeTypeEnum.XDIMENSIONALSTOREREF));
        NAME_TO_TYPE_MAP.put("XFieldRef", new Integer(XNodeTypeEnum.XFIELDREF));
        NAME_TO_TYPE_MAP.put("XBurstPrefetch", new Integer(XNodeTypeEnum.XBURSTPREFETCH));
        NAME_TO_TYPE_MAP.put("XBurstCacheKeys", new Integer(XNodeTypeEnum.XBURSTCACHEKEYS));
        
        NAME_TO_TYPE_MAP.put("XV5ExternalUpdate", new Integer(XNodeTypeEnum.XV5EXTERNALUPDATE));

        NAME_TO_TYPE_MAP.put("XMultisetValueConstructor", new Integer(XNodeTypeEnum.XMULTISETVALUECONSTRUCTOR));

        NAME_TO_TYPE_MAP.put("XMdxPushdownQuery", new Integer(XNodeTypeEnum.XMDXPUSHDOWNQUERY));
        
        NAME_TO_TYPE_MAP.put("XParameterMapper", new Integer(XNodeTypeEnum.XPARAMETERMAPPER));
        
        NAME_TO_TYPE_MAP.put("XCreateDataset", new Integer(XNodeTypeEnum.XCREATEDATASET));
        
        NAME_TO_TYPE_MAP.put("XDataset", new Integer(XNodeTypeEnum.XDATASET));
        
        NAME_TO_TYPE_MAP.put("XCreateBloomFilter", new Integer(XNodeTypeEnum.XCREATEBLOOMFILTER));
        
        // Each vector key is the simple name of the class its code builds, except the two
        // predicate keys below, whose classes carry the Filter-prefixed names used as keys.
        NAME_TO_TYPE_MAP.put("XVectorProject", new Integer(XNodeTypeEnum.XVECTORPROJECT));
        NAME_TO_TYPE_MAP.put("XVectorGroupBy", new Integer(XNodeTypeEnum.XVECTORGROUPBY));
        NAME_TO_TYPE_MAP.put("XVectorFilter", new Integer(XNodeTypeEnum.XVECTORFILTER));
        NAME_TO_TYPE_MAP.put("XVectorColumn", new Integer(XNodeTypeEnum.XVECTORCOLUMN));
        NAME_TO_TYPE_MAP.put("XVectorLiteral", new Integer(XNodeTypeEnum.XVECTORLITERAL));
        NAME_TO_TYPE_MAP.put("XVectorLiteralNull", new Integer(XNodeTypeEnum.XVECTORLITERALNULL));
        NAME_TO_TYPE_MAP.put("XVectorTop", new Integer(XNodeTypeEnum.XVECTORTOP));
        NAME_TO_TYPE_MAP.put("XVectorTableValueConstructor", new Integer(XNodeTypeEnum.XVECTORTABLEVALUECONSTRUCTOR));
        NAME_TO_TYPE_MAP.put("XVectorSort", new Integer(XNodeTypeEnum.XVECTORSORT));
        NAME_TO_TYPE_MAP.put("XVectorCrossJoin", new Integer(XNodeTypeEnum.XVECTORCROSSJOIN));
        NAME_TO_TYPE_MAP.put("XVectorNestedLoopsJoin", new Integer(XNodeTypeEnum.XVECTORNESTEDLOOPSJOIN));
        NAME_TO_TYPE_MAP.put("XVectorMergeJoin", new Integer(XNodeTypeEnum.XVECTORMERGEJOIN));
        NAME_TO_TYPE_MAP.put("XVectorHashJoin", new Integer(XNodeTypeEnum.XVECTORHASHJOIN));
        NAME_TO_TYPE_MAP.put("XVectorHashSemiJoin", new Integer(XNodeTypeEnum.XVECTORHASHSEMIJOIN));
        NAME_TO_TYPE_MAP.put("XVectorStitchJoin", new Integer(XNodeTypeEnum.XVECTORSTITCHJOIN));
        NAME_TO_TYPE_MAP.put("XVectorStore", new Integer(XNodeTypeEnum.XVECTORSTORE));
        NAME_TO_TYPE_MAP.put("XVectorAggregate", new Integer(XNodeTypeEnum.XVECTORAGGREGATE));
        NAME_TO_TYPE_MAP.put("XVectorUnion", new Integer(XNodeTypeEnum.XVECTORUNION));
        NAME_TO_TYPE_MAP.put("XVectorHashGroupBy", new Integer(XNodeTypeEnum.XVECTORHASHGROUPBY));
        NAME_TO_TYPE_MAP.put("XVectorDistinct", new Integer(XNodeTypeEnum.XVECTORDISTINCT));
        NAME_TO_TYPE_MAP.put("XVectorHashAntiJoin", new Integer(XNodeTypeEnum.XVECTORHASHANTIJOIN));
        NAME_TO_TYPE_MAP.put("XVectorExcept", new Integer(XNodeTypeEnum.XVECTOREXCEPT));
        NAME_TO_TYPE_MAP.put("XVectorIntersect", new Integer(XNodeTypeEnum.XVECTORINTERSECT));
        NAME_TO_TYPE_MAP.put("XVectorSearch", new Integer(XNodeTypeEnum.XVECTORSEARCH));
        NAME_TO_TYPE_MAP.put("XVectorParameter", new Integer(XNodeTypeEnum.XVECTORPARAMETER));
        NAME_TO_TYPE_MAP.put("XVectorExists", new Integer(XNodeTypeEnum.XVECTOREXISTS));
        NAME_TO_TYPE_MAP.put("XVectorScalarSubQuery", new Integer(XNodeTypeEnum.XVECTORSCALARSUBQUERY));
        NAME_TO_TYPE_MAP.put("XVectorFilterEqualAllPredicate", new Integer(XNodeTypeEnum.XVECTOREQUALALLPREDICATE));
        NAME_TO_TYPE_MAP.put("XVectorFilterNotEqualAnyPredicate", new Integer(XNodeTypeEnum.XVECTORNOTEQUALANYPREDICATE));
        NAME_TO_TYPE_MAP.put("XVectorCreateBloomFilter", new Integer(XNodeTypeEnum.XVECTORCREATEBLOOMFILTER));
        NAME_TO_TYPE_MAP.put("XVectorCollect", new Integer(XNodeTypeEnum.XVECTORCOLLECT));
        NAME_TO_TYPE_MAP.put("XVectorDistribute", new Integer(XNodeTypeEnum.XVECTORDISTRIBUTE));

        NAME_TO_TYPE_MAP.put("XVectorCondense", new Integer(XNodeTypeEnum.XVECTORCONDENSE));
        NAME_TO_TYPE_MAP.put("XVectorSimpleGroupBy", new Integer(XNodeTypeEnum.XVECTORSIMPLEGROUPBY));
        
        // The map is private and written only in this static block. After class initialization it
        // is read-only in practice, so concurrent calls to getNodeByName and getNodeNames need no
        // locking. A put issued outside the initializer would lose that property, because HashMap
        // has no synchronization of its own.
        NAME_TO_TYPE_MAP.put("XMAMunValidationQuery", new Integer(XNodeTypeEnum.XMAMUNVALIDATIONQUERY));
    }

    /**
     * Private so that no instance can be created; every member is static and is reached through
     * the class name.
     */
    private XNodeTypeEnum() {}

    /**
     * Builds a new node for a type code. Each case constructs its own instance with a no-argument
     * constructor and returns it, so two calls with the same code never share a node and the
     * caller owns what it receives. Every class named in a case must be assignable to
     * IXQEQueryNode for its return to compile. A code with no case yields null, whether it is
     * declared above or not, so callers have to check the result. Example: getNodeByType(501012)
     * matches XSORT and returns a new XSort.
     */
    public static IXQEQueryNode getNodeByType( final int type) {
        // A switch on a primitive int needs compile-time constant labels, which the public static
        // final int fields provide. Referring to them through XNodeTypeEnum keeps each label tied
        // to its named constant.
        switch(type) {
        // Cases appear in no numeric order, and Java dispatches an int switch by value, so a new
        // case can go anywhere before the closing brace. Each case returns at once, so none needs
        // a break and none falls through to the next.
        case XNodeTypeEnum.XSQL:
        	return new XSql();
        case XNodeTypeEnum.XFLINTSQL:
            return new XFlintSql();
        case XNodeTypeEnum.XTABULARRESULTSETSAMPLE:
            return new XTabularResultSetSample();            
        case XNodeTypeEnum.XCROSSJOIN:
            return new XCrossJoin();
        case XNodeTypeEnum.XPROJECT:
            return new XProject();
        case XNodeTypeEnum.XFILTER:
            return new XFilter();        
        case XNodeTypeEnum.XTABLEVALUECONSTRUCTOR:
            return new XTableValueConstructor();                    
        case XNodeTypeEnum.XTABLEFUNCTION:
            return new XTableFunction();                                
        case XNodeTypeEnum.XHASHANTIJOIN:
            return new XHashAntiJoin();        
        case XNodeTypeEnum.XHASHJOIN:
            return new XHashJoin();            
        case XNodeTypeEnum.XCOLUMN:
            return new XColumn();            
        case XNodeTypeEnum.XLITERAL:
            return new XLiteral();
        case XNodeTypeEnum.XUNION:
            return new XUnion();
        case XNodeTypeEnum.XSORT:
            return new XSort();
        case XNodeTypeEnum.XDISTINCT:
            return new XDistinct();
        case XNodeTypeEnum.XOLAPCOMPUTECELLORDINALDECORATION:
            return new XOLAPComputeCellOrdinalDecoration();            
        case XNodeTypeEnum.XGROUPBY:
            return new XGroupBy();
        case XNodeTypeEnum.XREMOVEAXES:            
            return new XRemoveAxes();
        case XNodeTypeEnum.XOLAPEMPTYROWDECORATION:            
            return new XOLAPEmptyRowDecoration();
        case XNodeTypeEnum.XSCALARFUNCTION:
            return new XScalarFunction();
        case XNodeTypeEnum.XTREE:
            return new XTree();
        // The only case here that builds a node from the rsapi package rather than from runtree or
        // its subpackages.
        case XNodeTypeEnum.RSAPI_DATASET:
            return new RSAPIDataset();
        case XNodeTypeEnum.XMDX:
            return new XMdx();   
        case XNodeTypeEnum.XSETFUNCTION:
            return new XSetFunction();  
        case XNodeTypeEnum.XV5SORT:
            return new XV5Sort();
        case XNodeTypeEnum.XPIVOT:
            return new XPivot();
        case XNodeTypeEnum.XINTERSECT:
            return new XIntersect();
        case XNodeTypeEnum.XEXCEPT:
            return new XExcept();
        case XNodeTypeEnum.XFLATTEN:
            return new XFlatten();            
        case XNodeTypeEnum.XMERGEJOIN:
            return new XMergeJoin();           
        case XNodeTypeEnum.XSTORE:
            return new XStore();            
        case XNodeTypeEnum.XHASHGROUPBY:
            return new XHashGroupBy();            
        case XNodeTypeEnum.XVALUEDECORATION:
            return new XValueDecoration();            
        case XNodeTypeEnum.XPARAMETER:
            return new XParameter();
        case XNodeTypeEnum.XSCALARSUBQUERY:
            return new XScalarSubQuery();
        case XNodeTypeEnum.XROWSUBQUERY:
            return new XRowSubQuery();
        case XNodeTypeEnum.XROWVALUECONSTRUCTOR:
            return new XRowValueConstructor();            
        case XNodeTypeEnum.XV5SUPPRESSROWUSINGEDGECONTEXT:
            return new XV5SuppressRowUsingEdgeContext();        
        case XNodeTypeEnum.XV5POSITIONROW:
            return new XV5PositionRow();            
        case XNodeTypeEnum.XDISTRIBUTE:
            return new XDistribute();            
        case XNodeTypeEnum.XCOLLECT:            
            return new XCollect();                     
        case XNodeTypeEnum.XSCAN:
            return new XScan();            
        case XNodeTypeEnum.XV5MASTERDETAILWINDOW:
            return new XV5MasterDetailWindow();            
        case XNodeTypeEnum.XENQUEUE:
            return new XEnqueue();            
        case XNodeTypeEnum.XDEQUEUE:
            return new XDequeue();            
        case XNodeTypeEnum.XNESTEDLOOPSJOIN:
            return new XNestedLoopsJoin();
        case XNodeTypeEnum.XMDXAXISSPECIFICATION:
            return new XMdxAxisSpecification();
        case XNodeTypeEnum.XMDXBOOLEANFACTOR:
        	return new XMdxBooleanFactor();
        case XNodeTypeEnum.XMDXBOOLEANPRIMARY:
        	return new XMdxBooleanPrimary();
        case XNodeTypeEnum.XMDXBOOLEANTERM:
        	return new XMdxBooleanTerm();
        case XNodeTypeEnum.XMDXCOMPOSITE:
        	return new XMdxComposite();
        case XNodeTypeEnum.XMDXCONDITIONALEXPRESSION:
        	return new XMdxConditionalExpression();
        case XNodeTypeEnum.XMDXELEMENT:
        	return new XMdxElement();
        case XNodeTypeEnum.XMDXEXPRESSION:
        	return new XMdxExpression();
        case XNodeTypeEnum.XMDXEXPRESSIONLIST:
        	return new XMdxExpressionList();
        case XNodeTypeEnum.XMDXFACTOR:
        	return new XMdxFactor();
        case XNodeTypeEnum.XMDXFORMULASPECIFICATION:
        	return new XMdxFormulaSpecification();
        case XNodeTypeEnum.XMDXIDENTIFIER:
        	return new XMdxIdentifier();
        case XNodeTypeEnum.XMDXIFEXPRESSION:
        	return new XMdxIfExpression();
        case XNodeTypeEnum.XMDXINLINENAMEDSET:
        	return new XMdxInlineNamedSet();
        case XNodeTypeEnum.XMDXNUMERICVALUEEXPRESSION:
        	return new XMdxNumericValueExpression();
        case XNodeTypeEnum.XMDXPROPERTY:
        	return new XMdxProperty();
        case XNodeTypeEnum.XMDXSEARCHCONDITION:
        	return new XMdxSearchCondition();
        case XNodeTypeEnum.XMDXSELECT:
        	return new XMdxSelect();
        case XNodeTypeEnum.XMDXCREATE:
            return new XMdxCreate();  
        case XNodeTypeEnum.XMDXDROP:
            return new XMdxDrop();  
        case XNodeTypeEnum.XMDXDROPSETSTATEMENT:
            return new XMdxDropSetStatement();  
        case XNodeTypeEnum.XMDXDROPMEMBERSTATEMENT:
            return new XMdxDropMemberStatement();            
        case XNodeTypeEnum.XMDXSET:
        	return new XMdxSet();
        case XNodeTypeEnum.XMDXSETSPECIFICATION:
        	return new XMdxSetSpecification();
        case XNodeTypeEnum.XMDXSLICERSPECIFICATION:
        	return new XMdxSlicerSpecification();
        case XNodeTypeEnum.XMDXSTRINGVALUEEXPRESSION:
        	return new XMdxStringValueExpression();
        case XNodeTypeEnum.XMDXSTRINGVALUEEXPRESSIONPRIMARY:
        	return new XMdxStringValueExpressionPrimary();
        case XNodeTypeEnum.XMDXTERM:
        	return new XMdxTerm();
        case XNodeTypeEnum.XMDXTUPLE:
        	return new XMdxTuple();
        case XNodeTypeEnum.XMDXUNSIGNEDNUMERICLITERAL:
        	return new XMdxUnsignedNumericLiteral();
        case XNodeTypeEnum.XMDXVALUEEXPRESSIONPRIMARY:
        	return new XMdxValueExpressionPrimary();
        case XNodeTypeEnum.XMDXLOCAL:
        	return new XMdxLocal();
        case XNodeTypeEnum.XV5CELLUPDATE:
            return new XV5CellUpdate();
        case XNodeTypeEnum.XV5SUPPRESS:
            return new XV5Suppress();
        case XNodeTypeEnum.XV5LISTSUMMARY:
            return new XV5ListSummary();
        case XNodeTypeEnum.XV5RESULTSETCONSTRUCTOR:
        	return new XV5ResultSetConstructor();
        case XNodeTypeEnum.XVALUECOMPARATOR:
            return new XValueComparator();
        case XNodeTypeEnum.XV5DEMO:
            return new XV5Demo();            
        case XNodeTypeEnum.XOLAPEMPTYVALUESETDECORATION:
            return new XOLAPEmptyValueSetDecoration();
        case XNodeTypeEnum.XAGGREGATE:
            return new XAggregate();
        case XNodeTypeEnum.XWINDOWFUNCTION:
            return new XWindowFunction();            
        case XNodeTypeEnum.XCELLMAPPING:            
            return new XCellMapping();            
        case XNodeTypeEnum.XV5REFORM:
            return new XV5Reform();
        case XNodeTypeEnum.XQUANTIFIEDPREDICATE:
            return new XQuantifiedPredicate();
        case XNodeTypeEnum.XSEARCH:
            return new XSearch();            
        case XNodeTypeEnum.XEXISTS:
            return new XExists();
        case XNodeTypeEnum.XMDXCALCULATIONENGINE:
            return new XMdxCalculationEngine();
        case XNodeTypeEnum.XMDXCALCULATEDMEMBER:
            return new XMdxCalculatedMember();            
        case XNodeTypeEnum.XMDXMEMBERNAME:
            return new XMdxMemberName();
        case XNodeTypeEnum.XMDXMEMBERPROPERTYDEFINITION:
            return new XMdxMemberPropertyDefinition();            
        case XNodeTypeEnum.XMETADATA:
            return new XMetadata();
        case XNodeTypeEnum.XPROCEDURE:
            return new XProcedure();            
        case XNodeTypeEnum.XTOP:
            return new XTop();
        case XNodeTypeEnum.XWITH:
            return new XWith();                        
        case XNodeTypeEnum.XMAMEMBERMETADATA:            
            return new XMAMemberMetadata();
        case XNodeTypeEnum.XMAREQUEST:
            return new XMARequest();
        case XNodeTypeEnum.XMAMETADATAQUERY:
            return new XMAMetadataQuery();            
        case XNodeTypeEnum.XMACOLLECTION:
            return new XMACollection();
        case XNodeTypeEnum.XMAGLOBALPROPERTY:
            return new XMAGlobalProperty();        
        case XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE:
            return new XMAGenerateMemberResponse(); 
        case XNodeTypeEnum.XMACONSTRAINT:
            return new XMAConstraint();            
        case XNodeTypeEnum.XMAFDSCONSTRAINT:
            return new XMAFDSConstraint();            
        case XNodeTypeEnum.XMABLOCKCONSTRAINT:
            return new XMABlockConstraint();            
        // Both keys for this code land here, so "XMissingMunValidate" and "XMissingMemberValidate"
        // each yield an XMissingMemberValidate.
        case XNodeTypeEnum.XMISSINGMUNVALIDATE:
            return new XMissingMemberValidate();           
        case XNodeTypeEnum.XMAFUNCTIONQUERY:
            return new XMAFunctionQuery();        	
        case XNodeTypeEnum.XMDXTEST:
            return new XMdxTest();
        case XNodeTypeEnum.XMAACTION:
            return new XMAAction();
        case XNodeTypeEnum.XV5ALTERNATEMEASURECELLUPDATE:
            return new XV5AlternateMeasureCellUpdate();            
        case XNodeTypeEnum.XMASTARTAT:
            return new XMAStartAt();            
        // The only way to obtain a PlannedV5QuerySet from this class, because no map key leads to
        // this code.
        case XNodeTypeEnum.PLANNEDV5QUERYSET:
            return new PlannedV5QuerySet();            
        case XNodeTypeEnum.XHASHSEMIJOIN:
            return new XHashSemiJoin();                                    
        case XNodeTypeEnum.XDIMENSIONALSTORE:
            return new XDimensionalStore();                                                
        case XNodeTypeEnum.XNODATAMODETREE:
            return new XNoDataModeTree();
        case XNodeTypeEnum.ERRORCELLLISTUPDATE:
            return new XV5ErrorCellListUpdate();            
        case XNodeTypeEnum.XRELATIONALCROSSTAB:
            return new XRelationalCrosstab();            
        case XNodeTypeEnum.XMDXSETTERMINAL:
            return new XMdxSetTerminal();            
        case XNodeTypeEnum.XMAMUNQUERY:
        	return new XMAMunQuery();	      
	    	
	    case XNodeTypeEnum.XARRAYVALUECONSTRUCTOR:
        	return new XArrayValueConstructor();
        case XNodeTypeEnum.XSPARQL:    
        	return new XSparql();
        case XNodeTypeEnum.XPERIODVALUECONSTRUCTOR:
        	return new XPeriodValueConstructor();
        case XNodeTypeEnum.XV5BUILDROWFROMANCESTOR:
        	return new XV5BuildRowFromAncestor();
        case XNodeTypeEnum.XV5REINSERTEDGEPATHELEMENTS:
        	return new XV5ReinsertEdgePathElements();
        case XNodeTypeEnum.XSTITCHJOIN:
        	return new XStitchJoin();
        case XNodeTypeEnum.XOLAPEDGEMAPPING:
        	return new XOLAPEdgeMapping();
        case XNodeTypeEnum.XMAEXPLICITMEMBERRESPONSE: 
        	return new XMAExplicitMemberResponse();
        case XNodeTypeEnum.XMAMUNQUERYRESPONSE:
        	return new XMAMunQueryResponse();
        case XNodeTypeEnum.XMASAPVARIABLERESPONSE:
        	return new XMASAPVariableResponse();
        case XNodeTypeEnum.XORDINALDECORATION:
        	return new XOrdinalDecoration();
        case XNodeTypeEnum.XQUERYSTRATEGY:
        	return new XQueryStrategy();
        case XNodeTypeEnum.XDATACACHERETRIEVAL:
        	return new XDataCacheRetrieval();
        case XNodeTypeEnum.XAGGREGATECACHERETRIEVAL:    
        	return new XAggregateCacheRetrieval();
        case XNodeTypeEnum.XAGGREGATECUBERETRIEVAL:    
        	return new XAggregateCubeRetrieval();
        case XNodeTypeEnum.XCUBERETRIEVAL: 
        	return new XCubeRetrieval();
        case XNodeTypeEnum.XHTTPGET: 
        	return new XHttpGet();
        case XNodeTypeEnum.XMADMRMEMBERMETADATA: 
            return new XMADMRMemberMetadata();	    
        case XNodeTypeEnum.XEQUALALLPREDICATE:
            return new XEqualAllPredicate();	          
        case XNodeTypeEnum.XNOTEQUALANYPREDICATE:
            return new XNotEqualAnyPredicate();	                 	        
        case XNodeTypeEnum.XDIMENSIONALSTOREREF:
            return new XDimensionalStoreReference();	                         	        
        case XNodeTypeEnum.XFIELDREF:
            return new XFieldRef();	                         	        
        case XNodeTypeEnum.XBURSTPREFETCH:
            return new XBurstPrefetch();	              
        case XNodeTypeEnum.XBURSTCACHEKEYS:
            return new XBurstCacheKeys();	                          
        case XNodeTypeEnum.XV5EXTERNALUPDATE:
            return new XV5ExternalUpdate();            
        case XNodeTypeEnum.XMULTISETVALUECONSTRUCTOR:
            return new XMultisetValueConstructor();                    
        case XNodeTypeEnum.XMDXPUSHDOWNQUERY:
            return new XMdxPushdownQuery();         
        case XNodeTypeEnum.XPARAMETERMAPPER:
            return new XParameterMapper();       
        case XNodeTypeEnum.XCREATEDATASET:
            return new XCreateDataset();    
        case XNodeTypeEnum.XDATASET:
            return new XDataset();        
        case XNodeTypeEnum.XCREATEBLOOMFILTER:
            return new XCreateBloomFilter();        
        case XNodeTypeEnum.XVECTORPROJECT:
            return new XVectorProject();
        case XNodeTypeEnum.XVECTORGROUPBY:
            return new XVectorGroupBy();
        case XNodeTypeEnum.XVECTORFILTER:
            return new XVectorFilter();
        case XNodeTypeEnum.XVECTORCOLUMN:
            return new XVectorColumn();
        case XNodeTypeEnum.XVECTORLITERAL:
            return new XVectorLiteral();
        case XNodeTypeEnum.XVECTORLITERALNULL:
            return new XVectorLiteralNull();
        case XNodeTypeEnum.XVECTORTOP:
            return new XVectorTop();
        case XNodeTypeEnum.XVECTORTABLEVALUECONSTRUCTOR:
            return new XVectorTableValueConstructor();
        case XNodeTypeEnum.XVECTORSORT:
            return new XVectorSort();
        case XNodeTypeEnum.XVECTORCROSSJOIN:
            return new XVectorCrossJoin();
        case XNodeTypeEnum.XVECTORNESTEDLOOPSJOIN:
            return new XVectorNestedLoopsJoin();
        case XNodeTypeEnum.XVECTORMERGEJOIN:
            return new XVectorMergeJoin();
        case XNodeTypeEnum.XVECTORHASHJOIN:
            return new XVectorHashJoin();
        case XNodeTypeEnum.XVECTORHASHSEMIJOIN:
            return new XVectorHashSemiJoin();
        case XNodeTypeEnum.XVECTORSTITCHJOIN:
            return new XVectorStitchJoin();
        case XNodeTypeEnum.XVECTORSTORE:
            return new XVectorStore();
        case XNodeTypeEnum.XVECTORUNION:
            return new XVectorUnion();
        case XNodeTypeEnum.XVECTORAGGREGATE:
            return new XVectorAggregate();            
        case XNodeTypeEnum.XVECTORHASHGROUPBY:
            return new XVectorHashGroupBy();  
        case XNodeTypeEnum.XVECTORDISTINCT:
            return new XVectorDistinct();          
        case XNodeTypeEnum.XVECTORHASHANTIJOIN:
            return new XVectorHashAntiJoin();
        case XNodeTypeEnum.XVECTORINTERSECT:
            return new XVectorIntersect();
        case XNodeTypeEnum.XVECTOREXCEPT:
            return new XVectorExcept();
        case XNodeTypeEnum.XVECTORSEARCH:
            return new XVectorSearch();
        case XNodeTypeEnum.XVECTORPARAMETER:
            return new XVectorParameter();
        case XNodeTypeEnum.XVECTOREXISTS:
            return new XVectorExists();
        case XNodeTypeEnum.XVECTORSCALARSUBQUERY:
            return new XVectorScalarSubQuery();            
        // Vector predicate codes build classes whose names add Filter,
        // XVectorFilterEqualAllPredicate and XVectorFilterNotEqualAnyPredicate. Their keys use
        // those same names.
        case XNodeTypeEnum.XVECTOREQUALALLPREDICATE:
            return new XVectorFilterEqualAllPredicate();
        case XNodeTypeEnum.XVECTORNOTEQUALANYPREDICATE:
            return new XVectorFilterNotEqualAnyPredicate();
        case XNodeTypeEnum.XVECTORCREATEBLOOMFILTER:
            return new XVectorCreateBloomFilter();
        case XNodeTypeEnum.XVECTORCOLLECT:
            return new XVectorCollect();            
        case XNodeTypeEnum.XVECTORDISTRIBUTE:
             return new XVectorDistribute();            
        case XNodeTypeEnum.XVECTORCONDENSE:            
             return new XVectorCondense();            
        case XNodeTypeEnum.XVECTORSIMPLEGROUPBY:
            return new XVectorSimpleGroupBy();
        case XNodeTypeEnum.XFORMAT:
            return new XFormat();
        // Reachable by code only, since no key in the name map leads to XV5SHOWALL.
        case XNodeTypeEnum.XV5SHOWALL:
            return new XV5ShowAll();
        // XMAMUNVALIDATIONQUERY has the highest consecutive code, but its case works no
        // differently for being last.
        case XNodeTypeEnum.XMAMUNVALIDATIONQUERY:
            return new XMAMunValidationQuery();
       }
       // Reached when no case matches, for example getNodeByType(0) or
       // getNodeByType(RUNTREE_NODE_END). An unknown code gives null rather than an exception, and
       // getNodeByName passes that null straight back to its caller.
       return null;
    }
    
    /**
     * Resolves a node from a name in three ways. A null name gives null. A name found in the map
     * becomes its code and is built by getNodeByType. Any other name is handed to
     * XVectorContext.getNodeByName, whose answer is returned as is. A name present in the map
     * never reaches XVectorContext, even when getNodeByType has no case for its code and returns
     * null. Example: "XOLAPNestedLevelDecoration" finds 501025, which matches XREMOVEAXES and
     * gives a new XRemoveAxes.
     */
    @SuppressWarnings("boxing")
	public static IXQEQueryNode getNodeByName(final String st) {
        // HashMap accepts null as a key, so get(null) would not throw; it would simply miss, and
        // the null name would then be handed on to XVectorContext.getNodeByName. Returning here
        // keeps null from reaching that call.
        if ( st == null ) {
        	return null;
        }
        
        // A hit yields the Integer stored by the static block, which is unboxed when passed to
        // getNodeByType's int parameter. That implicit unboxing is what the boxing warning
        // suppression on this method covers.
        final Integer aType = NAME_TO_TYPE_MAP.get(st);
        
        // Names not in the map are resolved by the vectorization context.
      	return (aType==null)?XVectorContext.getNodeByName(st):getNodeByType(aType);
    }
    
    /**
     * Returns the names of all node types registered in the name map.
     */
    public static String[] getNodeNames() {
       // Returns a new array on each call, sized exactly to the map, so the caller can change it
       // without touching the map. The order follows HashMap iteration and is unspecified. Alias
       // keys such as "XRemoveAxes" and "XOLAPNestedLevelDecoration" both appear. Names that only
       // XVectorContext resolves are not included, and a listed name does not guarantee that
       // getNodeByName returns a node.
       return NAME_TO_TYPE_MAP.keySet().toArray(new String[NAME_TO_TYPE_MAP.size()]);
    }
}
