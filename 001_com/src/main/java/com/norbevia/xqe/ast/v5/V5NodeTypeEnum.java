/*
 * Translates between integer node-type codes, name strings and node objects for the V5 and Mod
 * query trees. Each node kind is a static int constant. Three switches turn a code into a
 * class-style name, an element-style name, or a new node instance. A private map sends element
 * names, and for many kinds class names too, back to a code. getV5ElementByName goes from a name
 * to a node in two steps: a map lookup, then the factory switch. The static initializer fills the
 * map once, when the class is initialized, and shown code only reads it afterwards.
 */
package com.norbevia.xqe.ast.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.modquery.ModAttribute;
import com.norbevia.xqe.ast.v5.modquery.ModBaseSet;
import com.norbevia.xqe.ast.v5.modquery.ModBottomCount;
import com.norbevia.xqe.ast.v5.modquery.ModContextAffectedByNone;
import com.norbevia.xqe.ast.v5.modquery.ModContextDetail;
import com.norbevia.xqe.ast.v5.modquery.ModDataItem;
import com.norbevia.xqe.ast.v5.modquery.ModDataItems;
import com.norbevia.xqe.ast.v5.modquery.ModDefinition;
import com.norbevia.xqe.ast.v5.modquery.ModDetailSort;
import com.norbevia.xqe.ast.v5.modquery.ModDetailSortList;
import com.norbevia.xqe.ast.v5.modquery.ModEdgeSummary;
import com.norbevia.xqe.ast.v5.modquery.ModFilter;
import com.norbevia.xqe.ast.v5.modquery.ModFilterCompare;
import com.norbevia.xqe.ast.v5.modquery.ModFilterFacets;
import com.norbevia.xqe.ast.v5.modquery.ModFilterNulls;
import com.norbevia.xqe.ast.v5.modquery.ModFilterRange;
import com.norbevia.xqe.ast.v5.modquery.ModFilterStringCompare;
import com.norbevia.xqe.ast.v5.modquery.ModFilters;
import com.norbevia.xqe.ast.v5.modquery.ModListSummary;
import com.norbevia.xqe.ast.v5.modquery.ModMeasure;
import com.norbevia.xqe.ast.v5.modquery.ModQuery;
import com.norbevia.xqe.ast.v5.modquery.ModSort;
import com.norbevia.xqe.ast.v5.modquery.ModSortBy;
import com.norbevia.xqe.ast.v5.modquery.ModTopCount;
import com.norbevia.xqe.ast.v5.modquery.ModTuple;
import com.norbevia.xqe.ast.v5.modquery.ModTupleBehavior;
import com.norbevia.xqe.ast.v5.modquery.ModTupleCurrentFacet;
import com.norbevia.xqe.ast.v5.modquery.ModTupleFacet;
import com.norbevia.xqe.ast.v5.modquery.ModTupleFacetUniqueNess;
import com.norbevia.xqe.ast.v5.modquery.ModTupleFacets;
import com.norbevia.xqe.ast.v5.query.V5Attribute;
import com.norbevia.xqe.ast.v5.query.V5CalculatedMember;
import com.norbevia.xqe.ast.v5.query.V5ContextItemRef;
import com.norbevia.xqe.ast.v5.query.V5ContextMember;
import com.norbevia.xqe.ast.v5.query.V5ContextMemberMUN;
import com.norbevia.xqe.ast.v5.query.V5ContextSlicerElement;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Dimension;
import com.norbevia.xqe.ast.v5.query.V5DimensionInfo;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5Fact;
import com.norbevia.xqe.ast.v5.query.V5FilterExpression;
import com.norbevia.xqe.ast.v5.query.V5JoinOperand;
import com.norbevia.xqe.ast.v5.query.V5JoinOperation;
import com.norbevia.xqe.ast.v5.query.V5Key;
import com.norbevia.xqe.ast.v5.query.V5Level;
import com.norbevia.xqe.ast.v5.query.V5LevelHierarchy;
import com.norbevia.xqe.ast.v5.query.V5LevelRef;
import com.norbevia.xqe.ast.v5.query.V5MdDimension;
import com.norbevia.xqe.ast.v5.query.V5MdDimensionalInfo;
import com.norbevia.xqe.ast.v5.query.V5MdFact;
import com.norbevia.xqe.ast.v5.query.V5MdHierarchy;
import com.norbevia.xqe.ast.v5.query.V5MdLevel;
import com.norbevia.xqe.ast.v5.query.V5MdProjectedItem;
import com.norbevia.xqe.ast.v5.query.V5MdxQuery;
import com.norbevia.xqe.ast.v5.query.V5MdxText;
import com.norbevia.xqe.ast.v5.query.V5MemberHierarchy;
import com.norbevia.xqe.ast.v5.query.V5MemberSet;
import com.norbevia.xqe.ast.v5.query.V5ProcParameter;
import com.norbevia.xqe.ast.v5.query.V5ProjectionList;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5QueryItem;
import com.norbevia.xqe.ast.v5.query.V5QueryOperation;
import com.norbevia.xqe.ast.v5.query.V5QueryRef;
import com.norbevia.xqe.ast.v5.query.V5QuerySubject;
import com.norbevia.xqe.ast.v5.query.V5ScopeDimension;
import com.norbevia.xqe.ast.v5.query.V5ScopeHierarchy;
import com.norbevia.xqe.ast.v5.query.V5ScopeLevel;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Slicer;
import com.norbevia.xqe.ast.v5.query.V5SlicerMemberSet;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.query.V5SqlQuery;
import com.norbevia.xqe.ast.v5.query.V5SqlText;
import com.norbevia.xqe.ast.v5.query.V5StoredProcedure;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilterLevel;
import com.norbevia.xqe.ast.v5.query.V5XmlColumn;
import com.norbevia.xqe.ast.v5.query.V5XmlQuery;
import com.norbevia.xqe.ast.v5.query.V5XmlText;
import com.norbevia.xqe.ast.v5.result.V5CubeCalculatedDefaultMember;
import com.norbevia.xqe.ast.v5.result.V5DataItemContext;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5DetailContext;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5EdgeSuppression;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5GroupFooter;
import com.norbevia.xqe.ast.v5.result.V5GroupHeader;
import com.norbevia.xqe.ast.v5.result.V5MasterContext;
import com.norbevia.xqe.ast.v5.result.V5MasterDetailLink;
import com.norbevia.xqe.ast.v5.result.V5ParameterContext;
import com.norbevia.xqe.ast.v5.result.V5PropertyExpression;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ROLAPRelativeTimeMember;
import com.norbevia.xqe.ast.v5.result.V5ReportMeasure;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5.update.V5UpdateSet;
import com.norbevia.xqe.ast.v5.update.V5UpdateSubject;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.HashMap;

/**
 * Holds only static members. Being abstract and having only a private constructor, it cannot be
 * instantiated from outside, and no outside class can extend it. Adding a node kind takes a new
 * constant, a case in each of the three switches that should handle it, and map entries for each
 * name that should resolve. Otherwise the lookups fall through to their defaults.
 */
public abstract class V5NodeTypeEnum 
{
    /**
     * Every node code declared below falls strictly between this bound and V5_QUERY_NODE_END. They
     * run from 101002 to 101111. For example, the test code > 101001 && code < 201001 holds for
     * each of them.
     */
    public static final int V5_QUERY_NODE_START         = 101001;
    /**
     * This bound is exactly 100000 above V5_QUERY_NODE_START, so the 110 codes now assigned use
     * only a small part of the band. New codes should stay below 201001 to remain inside it.
     */
    public static final int V5_QUERY_NODE_END           = 201001;

    /**
     * The keys are names as they appear in element form, such as "dataItem", and for many kinds
     * the class-style form, such as "V5DataItem". The values are the matching type codes. The map
     * must be declared above the static block: static initializers run in textual order, and the
     * block's put calls need the map to exist already. HashMap has no synchronization. It is
     * filled only during class initialization, and the JVM finishes that before any thread can use
     * the class, so later reads see the full map.
     */
    private static final HashMap<String, Integer> V5NAME_TO_TYPE_MAP   = new HashMap<String, Integer>();
    
    /**
     * The first code is V5_QUERY_NODE_START + 1. Codes then go up by one through TNODEREPORTNODE
     * at 101111. Each constant is a compile-time constant, so it can serve as a case label. Two
     * constants with the same value used in one switch would stop the class from compiling, so
     * each new code needs an unused value.
     */
    public static final int QUERYSET                    = 101002;
    public static final int DATAITEM                    = 101003;
    public static final int EXPRESSION                  = 101004;
    public static final int MEMBERSET                   = 101005;
    public static final int QUERY                   	= 101006;
    public static final int SOURCE                  	= 101007;
    public static final int DETAILFILTER            	= 101008;
    public static final int SELECTION               	= 101009;
    /**
     * Unlike its neighbours, this constant carries a V5_ prefix. The switches below name it as
     * V5NodeTypeEnum.V5_SLICER. That is the same constant spelled out in full, and its name maps
     * are "V5Slicer" and "slicer".
     */
    public static final int V5_SLICER                   = 101010;
    public static final int SUMMARYFILTER           	= 101011;
    public static final int SUMMARYFILTERLEVEL      	= 101012;
    public static final int FILTEREXPRESSION     		= 101013;
    public static final int SLICERMEMBERSET     		= 101014;
    public static final int DATAITEMREF                 = 101015;
    public static final int SQLQUERY                    = 101016;
    public static final int SQLTEXT                     = 101017;
    public static final int QUERYOPERATION              = 101018;
    public static final int JOINOPERATION               = 101019;
    public static final int PROJECTION_LIST             = 101020;
    public static final int JOIN_OPERAND                = 101021;
    public static final int QUERYITEM                   = 101022;
    public static final int QUERYREF                    = 101023;
    public static final int CONTEXTSLICERELEMENT        = 101024;
    public static final int CONTEXTITEMREF              = 101025;
    public static final int CONTEXTMEMBER               = 101026;
    /**
     * The map has only the element-name key "contextMemberMUN" for this code. A lookup of the
     * class-style "V5ContextMemberMUN" finds nothing.
     */
    public static final int CONTEXTMEMBERMUN            = 101027;
    public static final int DIMENSIONINFO               = 101028;
    public static final int DIMENSION                   = 101029;
    public static final int LEVEL                       = 101030;
    public static final int KEY                         = 101031;
    public static final int ATTRIBUTE                   = 101032;
    public static final int CALCULATEDMEMBER            = 101033;
    public static final int LEVELHIERARCHY              = 101034;
    public static final int LEVELREF                    = 101035;
    public static final int MEMBERHIERARCHY             = 101036;
    public static final int FACT                        = 101037;
    public static final int SCOPEDIMENSION              = 101038;
    public static final int SCOPEHIERARCHY              = 101039;
    public static final int SCOPELEVEL                  = 101040;
    public static final int MDPROJECTEDITEM             = 101041;
    public static final int MDXQUERY                    = 101042;
    public static final int MDXTEXT                     = 101043;
    /**
     * The names for this code differ in more than case. getNodeTypeName returns
     * "V5MdDimensionalInfo", while getV5NodeName returns "mdDimensionInfo", which is also the only
     * map key. getV5ElementByName("V5MdDimensionalInfo") therefore returns null, and
     * "mdDimensionInfo" builds a V5MdDimensionalInfo.
     */
    public static final int MDDIMENSIONINFO             = 101044;
    public static final int MDDIMENSION                 = 101045;
    public static final int MDHIERARCHY                 = 101046;
    public static final int MDLEVEL                     = 101047;
    public static final int MDFACT                      = 101048;
    public static final int EDGE                        = 101049;    
    public static final int EDGEGROUP                   = 101050;
    public static final int GROUPBODY                   = 101051;
    public static final int GROUPFOOTER                 = 101052;
    public static final int GROUPHEADER                 = 101053;
    public static final int PROPERTYEXPRESSION          = 101054;
    public static final int QUERYRESULTDEFINITION       = 101055;
    public static final int SORTITEM                    = 101056;
    public static final int VALUESET                    = 101057;
    public static final int SORT                        = 101058;
    public static final int MASTERDETAILLINK            = 101059;
    public static final int MASTERCONTEXT               = 101060;
    public static final int DETAILCONTEXT               = 101061;
    public static final int DATAITEMCONTEXT             = 101062;
    public static final int PARAMETERCONTEXT            = 101063;
    public static final int V5_ABSTRACT_NODE            = 101064;
    public static final int REPORT_MEASURE              = 101065;
    public static final int EDGESUPPRESSION             = 101066;
    public static final int XMLQUERY                    = 101067;
    public static final int XMLTEXT                     = 101068;
    public static final int XMLCOLUMN                   = 101069;
    public static final int UPDATESET                   = 101070;
    public static final int UPDATESUBJECT               = 101071;
    /**
     * For this code, getNodeTypeName, getV5NodeName and the map key all use the same spelling,
     * "V5PrePlan". No lower-case element form exists for it.
     */
    public static final int V5PREPLAN                   = 101072;
    /**
     * Its class-style name is "V5Unwind". The element name and only map key is "unwind".
     */
    public static final int V5UNWIND                    = 101073;
    public static final int QUERYSUBJECT                = 101074;
    public static final int STOREDPROCEDURE             = 101075;
    public static final int PROCPARAMETER               = 101076;
    /**
     * getNodeByType builds a V5CubeCalculatedDefaultMember for this code. The map resolves
     * "cubeCalculatedDefaultMember" to it, so getV5ElementByName with that name returns a new
     * instance.
     */
    public static final int CUBE_CALCULATED_DEFAULT_MEMBER = 101077;
    /**
     * getNodeByType builds a V5ROLAPRelativeTimeMember for this code. The map key
     * "rolapRelativeTimeMember" leads to it through getV5ElementByName.
     */
    public static final int ROLAP_RELATIVE_TIME_MEMBER  = 101078;

    /**
     * The Mod kinds continue the same numbering, starting one after ROLAP_RELATIVE_TIME_MEMBER.
     * Their names have no V5 prefix. getNodeTypeName gives forms such as "ModQuery", getV5NodeName
     * gives "modQuery", and only the lower-case form is a map key.
     */
    public static final int MODQUERY                    = 101079;
    public static final int MODDATAITEMS                = 101080;
    public static final int MODDATAITEM                 = 101081;
    public static final int MODDEFINITION               = 101082;
    public static final int MODATTRIBUTE                = 101083;
    public static final int MODMEASURE                  = 101084;
    public static final int MODLISTSUMMARY              = 101085;
    public static final int MODEDGESUMMARY              = 101086;
    public static final int MODSORT                     = 101087;
    public static final int MODBASESET                  = 101088;
    public static final int MODDETAILSORTLIST           = 101089;
    public static final int MODDETAILSORT               = 101090;
    public static final int MODFILTERS                  = 101091;
    public static final int MODFILTER                   = 101092;
    public static final int MODFILTERCOMPARE            = 101093;
    public static final int MODFILTERFACETS             = 101094;
    public static final int MODFILTERSTRINGCOMPARE      = 101095;
    public static final int MODFILTERRANGE              = 101096;
    public static final int MODSORTBY                   = 101097;
    public static final int MODTUPLE                    = 101098;
    public static final int MODTUPLEFACETS              = 101099;
    public static final int MODTUPLEFACET               = 101100;
    public static final int MODTUPLECURRENTFACET        = 101101;
    public static final int MODTUPLEFACETUNIQUENESS     = 101102;
    public static final int MODTUPLEBEHAVIOR            = 101103;
    public static final int MODCONTEXTAFFECTEDBYNONE   = 101104;
    public static final int MODCONTEXTDETAIL            = 101105;
    public static final int MODVALUECALC                = 101106;
    public static final int MODFILTERNULLS              = 101107;
    public static final int MODSET                      = 101108;
    public static final int MODTOPCOUNT                 = 101109;
    public static final int MODBOTTOMCOUNT              = 101110;

    /**
     * This is the highest code in use. All three switches handle it, as "TNodeReportNode",
     * "ReportNode" and a new TNodeReportNode. No map key leads to it, so getV5ElementByName never
     * returns one. Only getNodeByType(101111) does.
     */
    public static final int TNODEREPORTNODE             = 101111;
    
	/**
	 * Returns a class-style label for a code. In each listed case, the text equals the simple name
	 * of the class that getNodeByType creates for that code. For example, 101030 gives "V5Level",
	 * matching new V5Level(). A code with no case returns the lower-case "unknown". getV5NodeName
	 * returns "Unknown" instead, so callers that test for the fallback must match the exact
	 * spelling of the method they called.
	 */
	public static String getNodeTypeName(int nodeType) 
	{
		// Case order has no effect on the result: the code matches at most one label, and each
		// branch returns at once. Cases can therefore be added anywhere in the list.
		switch (nodeType) 
		{
			case QUERYSET:					return "V5QuerySet";
			case DATAITEM:					return "V5DataItem";
			case EXPRESSION:				return "V5Expression";
			case MEMBERSET:					return "V5MemberSet";
			case QUERY:						return "V5Query";
			case SOURCE:					return "V5Source";
			case DETAILFILTER: 				return "V5DetailFilter";
			case SELECTION: 				return "V5Selection";
			// This label is the same constant as a plain V5_SLICER. The full name changes nothing
			// about which value matches.
			case V5NodeTypeEnum.V5_SLICER:  return "V5Slicer";
			case SUMMARYFILTER: 			return "V5SummaryFilter";
			case SUMMARYFILTERLEVEL: 		return "V5SummaryFilterLevel";
			case FILTEREXPRESSION: 			return "V5FilterExpression";
			case SLICERMEMBERSET:  			return "V5SlicerMemberSet";
			case DATAITEMREF:               return "V5DataItemRef";
			case SQLQUERY:                  return "V5SqlQuery";
			case SQLTEXT:                   return "V5SqlText";
			case QUERYOPERATION:            return "V5QueryOperation";
			case JOINOPERATION:             return "V5JoinOperation";
			case PROJECTION_LIST:           return "V5ProjectionList";
			case JOIN_OPERAND:              return "V5JoinOperand";
			case QUERYITEM:                 return "V5QueryItem";
			case QUERYREF:                  return "V5QueryRef";
			case CONTEXTSLICERELEMENT:      return "V5ContextSlicerElement";
			case CONTEXTITEMREF:            return "V5ContextItemRef";
			case CONTEXTMEMBER:             return "V5ContextMember";
			case CONTEXTMEMBERMUN:          return "V5ContextMemberMUN";
			case DIMENSIONINFO:             return "V5DimensionInfo";
			case DIMENSION:                 return "V5Dimension";
			case LEVEL:                     return "V5Level";
			case KEY:                       return "V5Key";
			case ATTRIBUTE:                 return "V5Attribute";
			case CALCULATEDMEMBER:          return "V5CalculatedMember";
			case LEVELHIERARCHY:            return "V5LevelHierarchy";
			case LEVELREF:                  return "V5LevelRef";
			case MEMBERHIERARCHY:           return "V5MemberHierarchy";
			case FACT:                      return "V5Fact";
			case SCOPEDIMENSION:            return "V5ScopeDimension";
			case SCOPEHIERARCHY:            return "V5ScopeHierarchy";
			case SCOPELEVEL:                return "V5ScopeLevel";
			case MDPROJECTEDITEM:           return "V5MdProjectedItem";
			case MDXQUERY:                  return "V5MdxQuery";
			case MDXTEXT:                   return "V5MdxText";
			// The class-style label keeps the word "Dimensional", matching the class
			// V5MdDimensionalInfo. The element-style name for the same code says "Dimension".
			case MDDIMENSIONINFO:           return "V5MdDimensionalInfo";
			case MDDIMENSION:               return "V5MdDimension";
			case MDHIERARCHY:               return "V5MdHierarchy";
			case MDLEVEL:                   return "V5MdLevel";
			case MDFACT:                    return "V5MdFact";
			case EDGE:						return "V5Edge";
			case EDGEGROUP:					return "V5EdgeGroup";
			case GROUPBODY:					return "V5GroupBody";
			case GROUPFOOTER:				return "V5GroupFooter";
			case GROUPHEADER:				return "V5GroupHeader";
			case PROPERTYEXPRESSION:		return "V5PropertyExpression";
			case QUERYRESULTDEFINITION:		return "V5QueryResultDefinition";
			case SORTITEM:               	return "V5SortItem";
			case VALUESET:                  return "V5ValueSet";
			case MASTERCONTEXT:             return "V5MasterContext";
			case DETAILCONTEXT:             return "V5DetailContext";
			case DATAITEMCONTEXT:           return "V5DataItemContext";
			case PARAMETERCONTEXT:          return "V5ParameterContext";
			case REPORT_MEASURE:            return "V5ReportMeasure";
			case EDGESUPPRESSION:           return "V5EdgeSuppression";
			case XMLQUERY:                  return "V5XmlQuery";
			case XMLTEXT:                   return "V5XmlText";
			case XMLCOLUMN:                 return "V5XmlColumn";
			// This case is listed after the XML cases, not beside the other master/detail codes.
			// Placement does not matter, because each case returns directly.
			case MASTERDETAILLINK:			return "V5MasterDetailLink";
			case UPDATESET:					return "V5UpdateSet";
			case UPDATESUBJECT:				return "V5UpdateSubject";
			case V5PREPLAN:					return "V5PrePlan";
			case V5UNWIND:                  return "V5Unwind";
			case QUERYSUBJECT:              return "V5QuerySubject";
			case STOREDPROCEDURE:           return "V5StoredProcedure";
			case PROCPARAMETER:             return "V5ProcParameter";
			case MODQUERY:                  return "ModQuery";
			case MODDATAITEMS:              return "ModDataItems";
			case MODDATAITEM:               return "ModDataItem";
			case MODDEFINITION:             return "ModDefinition";
			case MODATTRIBUTE:              return "ModAttribute";
			case MODMEASURE:                return "ModMeasure";
			case MODLISTSUMMARY:            return "ModListSummary";
			case MODEDGESUMMARY:            return "ModEdgeSummary";
			case MODSORT:                   return "ModSort";
			case MODBASESET:                return "ModBaseSet";
			case MODDETAILSORTLIST:         return "ModDetailSortList";
			case MODDETAILSORT:             return "ModDetailSort";
			case MODFILTERS:                return "ModFilters";
			case MODFILTER:                 return "ModFilter";
			case MODFILTERCOMPARE:          return "ModFilterCompare";
			case MODFILTERFACETS:           return "ModFilterFacets";
			case MODFILTERSTRINGCOMPARE:    return "ModFilterStringCompare";
			case MODFILTERRANGE:            return "ModFilterRange";
			case MODSORTBY:               	return "ModSortBy";
			case MODTUPLE:                  return "ModTuple";
			case MODTUPLEFACETS:            return "ModTupleFacets";
			case MODTUPLEFACET:             return "ModTupleFacet";
			case MODTUPLECURRENTFACET:      return "ModTupleCurrentFacet";
			case MODTUPLEFACETUNIQUENESS:   return "ModTupleFacetUniqueNess";
			case MODTUPLEBEHAVIOR:          return "ModTupleBehavior";
			case MODCONTEXTAFFECTEDBYNONE:  return "ModContextAffectedByNone";
			case MODCONTEXTDETAIL:          return "ModContextDetail";
			case MODFILTERNULLS:            return "ModFilterNulls";
			case MODTOPCOUNT:               return "ModTopCount";
			case MODBOTTOMCOUNT:            return "ModBottomCount";
			case TNODEREPORTNODE:			return "TNodeReportNode"; 
			// Every code without a case ends here, including negative values and values outside
			// the 101001–201001 band. The method never returns null.
			default:
				return "unknown";
     }
	}
	
	/**
	 * Returns the element-style name of a code. For most codes, the result is also a key in
	 * V5NAME_TO_TYPE_MAP. For example, getV5NodeName(101030) gives "level", and the map sends
	 * "level" back to 101030, so the name round-trips. The result is not always a map key:
	 * TNODEREPORTNODE gives "ReportNode", which the map lacks. The fallback is "Unknown", with a
	 * capital U.
	 */
	public static String getV5NodeName(int nodeType) 
	{
		switch (nodeType) 
		{
			case QUERYSET:					return "querySet";
			case DATAITEM:					return "dataItem";
			case EXPRESSION:				return "expression";
			case MEMBERSET:					return "memberSet";
			case QUERY:						return "query";
			case SOURCE:					return "source";
			case DETAILFILTER: 				return "detailFilter";
			case SELECTION: 				return "selection";
			// This matches the same constant as V5_SLICER and gives "slicer", the key the static
			// block puts for it.
			case V5NodeTypeEnum.V5_SLICER:  return "slicer";
			case SUMMARYFILTER: 			return "summaryFilter";
			case SUMMARYFILTERLEVEL: 		return "summaryFilterLevel";
			case FILTEREXPRESSION: 			return "filterExpression";
			case SLICERMEMBERSET:  			return "slicerMemberSet";
			case DATAITEMREF:               return "dataItemRef";
			case SQLQUERY:                  return "sqlQuery";
			case SQLTEXT:                   return "sqlText";
			case QUERYOPERATION:            return "queryOperation";
			case JOINOPERATION:             return "joinOperation";
			case PROJECTION_LIST:           return "projectionList";
			case JOIN_OPERAND:              return "joinOperand";
			case QUERYITEM:                 return "queryItem";
			case QUERYREF:                  return "queryRef";
			case CONTEXTSLICERELEMENT:      return "contextSlicerElement";
			case CONTEXTITEMREF:            return "contextItemRef";
			case CONTEXTMEMBER:             return "contextMember";
			// The upper-case "MUN" suffix is kept exactly as written. The HashMap compares keys by
			// String.equals, so "contextMemberMun" would not resolve.
			case CONTEXTMEMBERMUN:          return "contextMemberMUN";
			case DIMENSIONINFO:             return "dimensionInfo";
			case DIMENSION:                 return "dimension";
			case LEVEL:                     return "level";
			case KEY:                       return "key";
			case ATTRIBUTE:                 return "attribute";
			case CALCULATEDMEMBER:          return "calculatedMember";
			case LEVELHIERARCHY:            return "levelHierarchy";
			case LEVELREF:                  return "levelRef";
			case MEMBERHIERARCHY:           return "memberHierarchy";
			case FACT:                      return "fact";
			case SCOPEDIMENSION:            return "scopeDimension";
			case SCOPEHIERARCHY:            return "scopeHierarchy";
			case SCOPELEVEL:                return "scopeLevel";
			case MDPROJECTEDITEM:           return "mdProjectedItem";
			case MDXQUERY:                  return "mdxQuery";
			case MDXTEXT:                   return "mdxText";
			// This element name is the map key for MDDIMENSIONINFO, although the class-style name
			// from getNodeTypeName spells it "Dimensional".
			case MDDIMENSIONINFO:           return "mdDimensionInfo";
			case MDDIMENSION:               return "mdDimension";
			case MDHIERARCHY:               return "mdHierarchy";
			case MDLEVEL:                   return "mdLevel";
			case MDFACT:                    return "mdFact";
			case EDGE:						return "edge";
			case EDGEGROUP:					return "edgeGroup";
			case GROUPBODY:					return "groupBody";
			case GROUPFOOTER:				return "groupFooter";
			case GROUPHEADER:				return "groupHeader";
			case PROPERTYEXPRESSION:		return "propertyExpression";
			case QUERYRESULTDEFINITION:		return "queryResultDefinition";
			case SORTITEM:               	return "sortItem";
			case VALUESET:                  return "valueSet";
			case MASTERCONTEXT:             return "masterContext";
			case DETAILCONTEXT:             return "detailContext";
			case DATAITEMCONTEXT:           return "dataItemContext";
			case PARAMETERCONTEXT:          return "parameterContext";
			case REPORT_MEASURE:            return "reportMeasure";
			case EDGESUPPRESSION:           return "edgeSuppression";
			case XMLQUERY:                  return "xmlQuery";
			case XMLTEXT:                   return "xmlText";
			case XMLCOLUMN:                 return "xmlColumn";
			case MASTERDETAILLINK:			return "masterDetailLink";
			case UPDATESET:					return "updateSet";
			case UPDATESUBJECT:				return "updateSubject";
			// This is the one element-style result that keeps the class-style spelling and V5
			// prefix. It matches the map key put for V5PREPLAN, so the round trip works.
			case V5PREPLAN:					return "V5PrePlan";
			// Returns "unwind" rather than anything with the V5 prefix. The map key for V5UNWIND
			// uses the same text.
			case V5UNWIND:                  return "unwind";
			case QUERYSUBJECT:              return "querySubject";
			case STOREDPROCEDURE:           return "storedProcedure";
			case PROCPARAMETER:             return "procParameter";
			case MODQUERY:                  return "modQuery";
			case MODDATAITEMS:              return "modDataItems";
			case MODDATAITEM:               return "modDataItem";
			case MODDEFINITION:             return "modDefinition";
			case MODATTRIBUTE:              return "modAttribute";
			case MODMEASURE:                return "modMeasure";
			case MODLISTSUMMARY:            return "modListSummary";
			case MODEDGESUMMARY:            return "modEdgeSummary";
			case MODSORT:                   return "modSort";
			case MODBASESET:                return "modBaseSet";
			case MODDETAILSORTLIST:         return "modDetailSortList";
			case MODDETAILSORT:             return "modDetailSort";
			case MODFILTERS:                return "modFilters";
			case MODFILTER:                 return "modFilter";
			case MODFILTERCOMPARE:          return "modFilterCompare";
			case MODFILTERFACETS:           return "modFilterFacets";
			case MODFILTERSTRINGCOMPARE:    return "modFilterStringCompare";
			case MODFILTERRANGE:            return "modFilterRange";
			case MODSORTBY:               	return "modSortBy";
			case MODTUPLE:                  return "modTuple";
			case MODTUPLEFACETS:            return "modTupleFacets";
			case MODTUPLEFACET:             return "modTupleFacet";
			case MODTUPLECURRENTFACET:      return "modTupleCurrentFacet";
			case MODTUPLEFACETUNIQUENESS:   return "modTupleFacetUniqueNess";
			case MODTUPLEBEHAVIOR:          return "modTupleBehavior";
			case MODCONTEXTAFFECTEDBYNONE:  return "modContextAffectedByNone";
			case MODCONTEXTDETAIL:          return "modContextDetail";
			case MODFILTERNULLS:            return "modFilterNulls";
			case MODTOPCOUNT:               return "modTopCount";
			case MODBOTTOMCOUNT:            return "modBottomCount";
			// "ReportNode" matches neither getNodeTypeName's "TNodeReportNode" nor any key in the
			// map. Passing this result to getV5ElementByName returns null.
			case TNODEREPORTNODE:			return "ReportNode";
			default:
				// The capitalised fallback is not a map key. getV5ElementByName("Unknown")
				// therefore returns null rather than building a node.
				return "Unknown";
		}
	}
	
	/**
	 * Creates a new node for a type code. Each call allocates a fresh object, so callers never
	 * share instances through this method. Codes with no case return null, so callers must check
	 * the result before using it. getV5ElementByName relies on this method after its map lookup,
	 * so a code reachable by name but missing here still yields null.
	 */
	public static IXQEQueryNode getNodeByType(int nodeType)
	{
		switch (nodeType) 
		{					
			// V5QuerySet, V5PrePlan, V5Unwind and TNodeReportNode appear in no import. They
			// therefore resolve as types of this class's own package, com.norbevia.xqe.ast.v5.
			case QUERYSET:					return new V5QuerySet();
			case DATAITEM:					return new V5DataItem();
			case EXPRESSION:				return new V5Expression();
			case MEMBERSET:					return new V5MemberSet();
			case QUERY:						return new V5Query();
			case SOURCE:					return new V5Source();
			case DETAILFILTER: 				return new V5DetailFilter();
			case SELECTION: 				return new V5Selection();
			// Same constant as V5_SLICER, so code 101010 builds a new V5Slicer.
			case V5NodeTypeEnum.V5_SLICER:  return new V5Slicer();
			case SUMMARYFILTER: 			return new V5SummaryFilter();
			case SUMMARYFILTERLEVEL: 		return new V5SummaryFilterLevel();
			case FILTEREXPRESSION: 			return new V5FilterExpression();
			case SLICERMEMBERSET:  			return new V5SlicerMemberSet();
			case DATAITEMREF:               return new V5DataItemRef();
			case SQLQUERY:                  return new V5SqlQuery();
			case SQLTEXT:                   return new V5SqlText();
			case QUERYOPERATION:            return new V5QueryOperation();
			case JOINOPERATION:             return new V5JoinOperation();
			case PROJECTION_LIST:           return new V5ProjectionList();
			case JOIN_OPERAND:              return new V5JoinOperand();
			case QUERYITEM:                 return new V5QueryItem();
			case QUERYREF:                  return new V5QueryRef();
			case CONTEXTSLICERELEMENT:      return new V5ContextSlicerElement();
			case CONTEXTITEMREF:            return new V5ContextItemRef();
			case CONTEXTMEMBER:             return new V5ContextMember();
			case CONTEXTMEMBERMUN:          return new V5ContextMemberMUN();
			case DIMENSIONINFO:             return new V5DimensionInfo();
			case DIMENSION:                 return new V5Dimension();
			case LEVEL:                     return new V5Level();
			case KEY:                       return new V5Key();
			case ATTRIBUTE:                 return new V5Attribute();
			case CALCULATEDMEMBER:          return new V5CalculatedMember();
			case LEVELHIERARCHY:            return new V5LevelHierarchy();
			case LEVELREF:                  return new V5LevelRef();
			case MEMBERHIERARCHY:           return new V5MemberHierarchy();
			case FACT:                      return new V5Fact();
			case SCOPEDIMENSION:            return new V5ScopeDimension();
			case SCOPEHIERARCHY:            return new V5ScopeHierarchy();
			case SCOPELEVEL:                return new V5ScopeLevel();
			case MDPROJECTEDITEM:           return new V5MdProjectedItem();
			case MDXQUERY:                  return new V5MdxQuery();
			case MDXTEXT:                   return new V5MdxText();
			// For code 101044, the class built is V5MdDimensionalInfo. Through the map, it is
			// reached by the name "mdDimensionInfo".
			case MDDIMENSIONINFO:           return new V5MdDimensionalInfo();
			case MDDIMENSION:               return new V5MdDimension();
			case MDHIERARCHY:               return new V5MdHierarchy();
			case MDLEVEL:                   return new V5MdLevel();
			case MDFACT:                    return new V5MdFact();
			case EDGE:						return new V5Edge();
			case EDGEGROUP:					return new V5EdgeGroup();
			case GROUPBODY:					return new V5GroupBody();
			case GROUPFOOTER:				return new V5GroupFooter();
			case GROUPHEADER:				return new V5GroupHeader();
			case PROPERTYEXPRESSION:		return new V5PropertyExpression();
			case QUERYRESULTDEFINITION:		return new V5QueryResultDefinition();
			case SORTITEM:               	return new V5SortItem();
			case VALUESET:                  return new V5ValueSet();
			case MASTERCONTEXT:             return new V5MasterContext();
			case DETAILCONTEXT:             return new V5DetailContext();
			case DATAITEMCONTEXT:           return new V5DataItemContext();
			case PARAMETERCONTEXT:          return new V5ParameterContext();
			case REPORT_MEASURE:            return new V5ReportMeasure();
			// Both of these codes can be turned into nodes here. Their map keys,
			// "cubeCalculatedDefaultMember" and "rolapRelativeTimeMember", make them reachable by
			// name as well.
			case CUBE_CALCULATED_DEFAULT_MEMBER:    return new V5CubeCalculatedDefaultMember();
			case ROLAP_RELATIVE_TIME_MEMBER:        return new V5ROLAPRelativeTimeMember();
			case EDGESUPPRESSION:           return new V5EdgeSuppression();
			case XMLQUERY:                  return new V5XmlQuery();
			case XMLTEXT:                   return new V5XmlText();
			case XMLCOLUMN:                 return new V5XmlColumn();
			case MASTERDETAILLINK:			return new V5MasterDetailLink();
			case UPDATESET:					return new V5UpdateSet();
			case UPDATESUBJECT:				return new V5UpdateSubject();
			case V5PREPLAN:					return new V5PrePlan();
			case V5UNWIND:                  return new V5Unwind();
			case QUERYSUBJECT:              return new V5QuerySubject();
			case STOREDPROCEDURE:           return new V5StoredProcedure();
			case PROCPARAMETER:             return new V5ProcParameter();
			case MODQUERY:                  return new ModQuery();
			case MODDATAITEMS:              return new ModDataItems();
			case MODDATAITEM:               return new ModDataItem();
			case MODDEFINITION:             return new ModDefinition();
			case MODATTRIBUTE:              return new ModAttribute();
			case MODMEASURE:                return new ModMeasure();
			case MODLISTSUMMARY:            return new ModListSummary();
			case MODEDGESUMMARY:            return new ModEdgeSummary();
			case MODSORT:                   return new ModSort();
			case MODBASESET:                return new ModBaseSet();
			case MODDETAILSORTLIST:         return new ModDetailSortList();
			case MODDETAILSORT:             return new ModDetailSort();
			case MODFILTERS:                return new ModFilters();
			case MODFILTER:                 return new ModFilter();
			case MODFILTERCOMPARE:          return new ModFilterCompare();
			case MODFILTERFACETS:           return new ModFilterFacets();
			case MODFILTERSTRINGCOMPARE:    return new ModFilterStringCompare();
			case MODFILTERRANGE:            return new ModFilterRange();
			case MODSORTBY:               	return new ModSortBy();
			case MODTUPLE:                  return new ModTuple();
			case MODTUPLEFACETS:            return new ModTupleFacets();
			case MODTUPLEFACET:             return new ModTupleFacet();
			case MODTUPLECURRENTFACET:      return new ModTupleCurrentFacet();
			case MODTUPLEFACETUNIQUENESS:   return new ModTupleFacetUniqueNess();
			case MODTUPLEBEHAVIOR:          return new ModTupleBehavior();
			case MODCONTEXTAFFECTEDBYNONE:  return new ModContextAffectedByNone();
			case MODCONTEXTDETAIL:          return new ModContextDetail();
			case MODFILTERNULLS:            return new ModFilterNulls();
			case MODTOPCOUNT:               return new ModTopCount();
			case MODBOTTOMCOUNT:            return new ModBottomCount();
			// This case is the only way the shown methods produce a TNodeReportNode, since no map
			// key resolves to 101111.
			case TNODEREPORTNODE:			return new TNodeReportNode();
			// Unlike the two name methods, which fall back to a string, the factory returns null
			// for an unknown code. For example, getNodeByType(0) or getNodeByType(201001) returns
			// null.
			default:
				return null;
		}
	}
	
	/**
	 * Resolves a name to a new node by looking up its code in V5NAME_TO_TYPE_MAP and passing that
	 * code to getNodeByType. Example: "dataItem" finds 101003, and the switch returns new
	 * V5DataItem(). "V5DataItem" gives the same result. The match is case-sensitive, so "DataItem"
	 * finds no key and returns null. The method also returns null for a null name, for a name with
	 * no map entry, and for a mapped code the factory has no case for.
	 */
	public static IXQEQueryNode getV5ElementByName(String n)
	{
		// A null name returns at once without touching the map. HashMap.get would also accept
		// null, but no null key is ever put, so the outcome would be the same.
		if(n==null) return null;
		// The lookup yields the boxed code stored by the static block, or null when the name was
		// never put.
		Integer i = V5NAME_TO_TYPE_MAP.get(n);
		// This check must come before intValue. Unboxing a missing entry would throw
		// NullPointerException rather than return null.
		if (i == null) return null;
		// The map and the factory switch must agree. A name that maps to a code without a case in
		// getNodeByType comes back as null here, not as an exception.
		return getNodeByType(i.intValue());
	}
	
    // Element names and class names that resolve to a node type
    static
    {

    	// Each put stores the Integer that XQEIntegerPool.getInteger returns for the code.
    	// getV5ElementByName later unboxes it with intValue and switches on the value. Most kinds
    	// get two keys, the element name and the class-style name, so either spelling from a
    	// caller resolves. If the same key were put twice, HashMap would keep only the later
    	// value.
    	V5NAME_TO_TYPE_MAP.put("querySet", XQEIntegerPool.getInteger(QUERYSET));
    	V5NAME_TO_TYPE_MAP.put("V5QuerySet", XQEIntegerPool.getInteger(QUERYSET));
    	V5NAME_TO_TYPE_MAP.put("dataItem", XQEIntegerPool.getInteger(DATAITEM));
    	V5NAME_TO_TYPE_MAP.put("V5DataItem", XQEIntegerPool.getInteger(DATAITEM));
    	V5NAME_TO_TYPE_MAP.put("expression", XQEIntegerPool.getInteger(EXPRESSION));
    	V5NAME_TO_TYPE_MAP.put("V5Expression", XQEIntegerPool.getInteger(EXPRESSION));
    	V5NAME_TO_TYPE_MAP.put("memberSet", XQEIntegerPool.getInteger(MEMBERSET));
    	V5NAME_TO_TYPE_MAP.put("V5MemberSet", XQEIntegerPool.getInteger(MEMBERSET));
    	V5NAME_TO_TYPE_MAP.put("query", XQEIntegerPool.getInteger(QUERY));
    	V5NAME_TO_TYPE_MAP.put("V5Query", XQEIntegerPool.getInteger(QUERY));
    	V5NAME_TO_TYPE_MAP.put("source", XQEIntegerPool.getInteger(SOURCE));
    	V5NAME_TO_TYPE_MAP.put("V5Source", XQEIntegerPool.getInteger(SOURCE));
    	
    	// Filter and slicer kinds are registered under both spellings, so "slicer" and "V5Slicer"
    	// both give 101010.
    	V5NAME_TO_TYPE_MAP.put("detailFilter", XQEIntegerPool.getInteger(DETAILFILTER));
    	V5NAME_TO_TYPE_MAP.put("V5DetailFilter", XQEIntegerPool.getInteger(DETAILFILTER));
    	V5NAME_TO_TYPE_MAP.put("selection", XQEIntegerPool.getInteger(SELECTION));
    	V5NAME_TO_TYPE_MAP.put("V5Selection", XQEIntegerPool.getInteger(SELECTION));
    	V5NAME_TO_TYPE_MAP.put("slicer", XQEIntegerPool.getInteger(V5_SLICER));
    	V5NAME_TO_TYPE_MAP.put("V5Slicer", XQEIntegerPool.getInteger(V5_SLICER));
    	
    	V5NAME_TO_TYPE_MAP.put("summaryFilter", XQEIntegerPool.getInteger(SUMMARYFILTER));
    	V5NAME_TO_TYPE_MAP.put("V5SummaryFilter", XQEIntegerPool.getInteger(SUMMARYFILTER));
    	V5NAME_TO_TYPE_MAP.put("summaryFilterLevel", XQEIntegerPool.getInteger(SUMMARYFILTERLEVEL));
    	V5NAME_TO_TYPE_MAP.put("V5SummaryFilterLevel", XQEIntegerPool.getInteger(SUMMARYFILTERLEVEL));

    	// Both "filterExpression" and "V5FilterExpression" resolve to 101013.
    	V5NAME_TO_TYPE_MAP.put("filterExpression", XQEIntegerPool.getInteger(FILTEREXPRESSION));
    	V5NAME_TO_TYPE_MAP.put("V5FilterExpression", XQEIntegerPool.getInteger(FILTEREXPRESSION));
    	
    	// From here to "V5ContextMember", each kind again gets its element and class-style names.
    	V5NAME_TO_TYPE_MAP.put("slicerMemberSet", XQEIntegerPool.getInteger(SLICERMEMBERSET));
        V5NAME_TO_TYPE_MAP.put("V5SlicerMemberSet", XQEIntegerPool.getInteger(SLICERMEMBERSET));
        V5NAME_TO_TYPE_MAP.put("dataItemRef", XQEIntegerPool.getInteger(DATAITEMREF));
        V5NAME_TO_TYPE_MAP.put("V5DataItemRef", XQEIntegerPool.getInteger(DATAITEMREF));
        V5NAME_TO_TYPE_MAP.put("sqlQuery", XQEIntegerPool.getInteger(SQLQUERY));
        V5NAME_TO_TYPE_MAP.put("V5SqlQuery", XQEIntegerPool.getInteger(SQLQUERY));
        V5NAME_TO_TYPE_MAP.put("sqlText", XQEIntegerPool.getInteger(SQLTEXT));
        V5NAME_TO_TYPE_MAP.put("V5SqlText", XQEIntegerPool.getInteger(SQLTEXT));
        V5NAME_TO_TYPE_MAP.put("queryOperation", XQEIntegerPool.getInteger(QUERYOPERATION));
        V5NAME_TO_TYPE_MAP.put("V5QueryOperation", XQEIntegerPool.getInteger(QUERYOPERATION));
        V5NAME_TO_TYPE_MAP.put("joinOperation", XQEIntegerPool.getInteger(JOINOPERATION));
        V5NAME_TO_TYPE_MAP.put("V5JoinOperation", XQEIntegerPool.getInteger(JOINOPERATION));
        V5NAME_TO_TYPE_MAP.put("projectionList", XQEIntegerPool.getInteger(PROJECTION_LIST));
        V5NAME_TO_TYPE_MAP.put("V5ProjectionList", XQEIntegerPool.getInteger(PROJECTION_LIST));
        V5NAME_TO_TYPE_MAP.put("joinOperand", XQEIntegerPool.getInteger(JOIN_OPERAND));
        V5NAME_TO_TYPE_MAP.put("V5JoinOperand", XQEIntegerPool.getInteger(JOIN_OPERAND));
        V5NAME_TO_TYPE_MAP.put("queryItem", XQEIntegerPool.getInteger(QUERYITEM));
        V5NAME_TO_TYPE_MAP.put("V5QueryItem", XQEIntegerPool.getInteger(QUERYITEM));
        V5NAME_TO_TYPE_MAP.put("queryRef", XQEIntegerPool.getInteger(QUERYREF));
        V5NAME_TO_TYPE_MAP.put("V5QueryRef", XQEIntegerPool.getInteger(QUERYREF));
        V5NAME_TO_TYPE_MAP.put("contextSlicerElement", XQEIntegerPool.getInteger(CONTEXTSLICERELEMENT));
        V5NAME_TO_TYPE_MAP.put("V5ContextSlicerElement", XQEIntegerPool.getInteger(CONTEXTSLICERELEMENT));
        V5NAME_TO_TYPE_MAP.put("contextItemRef", XQEIntegerPool.getInteger(CONTEXTITEMREF));
        V5NAME_TO_TYPE_MAP.put("V5ContextItemRef", XQEIntegerPool.getInteger(CONTEXTITEMREF));
        V5NAME_TO_TYPE_MAP.put("contextMember", XQEIntegerPool.getInteger(CONTEXTMEMBER));
        V5NAME_TO_TYPE_MAP.put("V5ContextMember", XQEIntegerPool.getInteger(CONTEXTMEMBER));
        // From here, a run of kinds is registered only under the element name.
        // getV5ElementByName("V5Level") or ("V5Dimension") returns null, while "level" and
        // "dimension" build nodes.
        V5NAME_TO_TYPE_MAP.put("contextMemberMUN", XQEIntegerPool.getInteger(CONTEXTMEMBERMUN));
        V5NAME_TO_TYPE_MAP.put("dimensionInfo", XQEIntegerPool.getInteger(DIMENSIONINFO));
        V5NAME_TO_TYPE_MAP.put("dimension", XQEIntegerPool.getInteger(DIMENSION));
        V5NAME_TO_TYPE_MAP.put("level", XQEIntegerPool.getInteger(LEVEL));
        // The key kind breaks that run and is also reachable as "V5Key".
        V5NAME_TO_TYPE_MAP.put("key", XQEIntegerPool.getInteger(KEY));
        V5NAME_TO_TYPE_MAP.put("V5Key", XQEIntegerPool.getInteger(KEY));
        // The attribute kind is registered under both spellings, "attribute" and "V5Attribute".
        V5NAME_TO_TYPE_MAP.put("attribute", XQEIntegerPool.getInteger(ATTRIBUTE));
        V5NAME_TO_TYPE_MAP.put("V5Attribute", XQEIntegerPool.getInteger(ATTRIBUTE));
        // The calculated-member, hierarchy, fact and scope kinds below have only their
        // element-name keys.
        V5NAME_TO_TYPE_MAP.put("calculatedMember", XQEIntegerPool.getInteger(CALCULATEDMEMBER));
        V5NAME_TO_TYPE_MAP.put("levelHierarchy", XQEIntegerPool.getInteger(LEVELHIERARCHY));
        V5NAME_TO_TYPE_MAP.put("levelRef", XQEIntegerPool.getInteger(LEVELREF));
        V5NAME_TO_TYPE_MAP.put("memberHierarchy", XQEIntegerPool.getInteger(MEMBERHIERARCHY));
        V5NAME_TO_TYPE_MAP.put("fact", XQEIntegerPool.getInteger(FACT));
        V5NAME_TO_TYPE_MAP.put("scopeDimension", XQEIntegerPool.getInteger(SCOPEDIMENSION));
        V5NAME_TO_TYPE_MAP.put("scopeHierarchy", XQEIntegerPool.getInteger(SCOPEHIERARCHY));
        V5NAME_TO_TYPE_MAP.put("scopeLevel", XQEIntegerPool.getInteger(SCOPELEVEL));
        // Every md* kind is keyed only by the text getV5NodeName returns. For MDDIMENSIONINFO,
        // that is "mdDimensionInfo".
        V5NAME_TO_TYPE_MAP.put("mdProjectedItem", XQEIntegerPool.getInteger(MDPROJECTEDITEM));
        V5NAME_TO_TYPE_MAP.put("mdxQuery", XQEIntegerPool.getInteger(MDXQUERY));
        V5NAME_TO_TYPE_MAP.put("mdxText", XQEIntegerPool.getInteger(MDXTEXT));
        V5NAME_TO_TYPE_MAP.put("mdDimensionInfo", XQEIntegerPool.getInteger(MDDIMENSIONINFO));
        V5NAME_TO_TYPE_MAP.put("mdDimension", XQEIntegerPool.getInteger(MDDIMENSION));
        V5NAME_TO_TYPE_MAP.put("mdHierarchy", XQEIntegerPool.getInteger(MDHIERARCHY));
        V5NAME_TO_TYPE_MAP.put("mdLevel", XQEIntegerPool.getInteger(MDLEVEL));
        V5NAME_TO_TYPE_MAP.put("mdFact", XQEIntegerPool.getInteger(MDFACT));

        // The result-tree kinds from here through valueSet go back to registering both spellings.
        // For example, "edge" and "V5Edge" both map to 101049.
        V5NAME_TO_TYPE_MAP.put("edge", XQEIntegerPool.getInteger(EDGE));
    	V5NAME_TO_TYPE_MAP.put("V5Edge", XQEIntegerPool.getInteger(EDGE));    	
        V5NAME_TO_TYPE_MAP.put("edgeGroup", XQEIntegerPool.getInteger(EDGEGROUP));
    	V5NAME_TO_TYPE_MAP.put("V5EdgeGroup", XQEIntegerPool.getInteger(EDGEGROUP));
    	V5NAME_TO_TYPE_MAP.put("groupBody", XQEIntegerPool.getInteger(GROUPBODY));
    	V5NAME_TO_TYPE_MAP.put("V5GroupBody", XQEIntegerPool.getInteger(GROUPBODY));
    	V5NAME_TO_TYPE_MAP.put("groupFooter", XQEIntegerPool.getInteger(GROUPFOOTER));
    	V5NAME_TO_TYPE_MAP.put("V5GroupFooter", XQEIntegerPool.getInteger(GROUPFOOTER));
    	V5NAME_TO_TYPE_MAP.put("groupHeader", XQEIntegerPool.getInteger(GROUPHEADER));
    	V5NAME_TO_TYPE_MAP.put("V5GroupHeader", XQEIntegerPool.getInteger(GROUPHEADER));
    	V5NAME_TO_TYPE_MAP.put("propertyExpression", XQEIntegerPool.getInteger(PROPERTYEXPRESSION));
    	V5NAME_TO_TYPE_MAP.put("V5PropertyExpression", XQEIntegerPool.getInteger(PROPERTYEXPRESSION));    	
        V5NAME_TO_TYPE_MAP.put("queryResultDefinition", XQEIntegerPool.getInteger(QUERYRESULTDEFINITION));
        V5NAME_TO_TYPE_MAP.put("V5QueryResultDefinition", XQEIntegerPool.getInteger(QUERYRESULTDEFINITION));
        V5NAME_TO_TYPE_MAP.put("sortItem", XQEIntegerPool.getInteger(SORTITEM));
        V5NAME_TO_TYPE_MAP.put("V5SortItem", XQEIntegerPool.getInteger(SORTITEM));
        V5NAME_TO_TYPE_MAP.put("valueSet", XQEIntegerPool.getInteger(VALUESET));
        V5NAME_TO_TYPE_MAP.put("V5ValueSet", XQEIntegerPool.getInteger(VALUESET));

        // masterDetailLink has both keys. The four context kinds after it have only their element
        // names, so "V5MasterContext" does not resolve.
        V5NAME_TO_TYPE_MAP.put("masterDetailLink", XQEIntegerPool.getInteger(MASTERDETAILLINK));
        V5NAME_TO_TYPE_MAP.put("V5MasterDetailLink", XQEIntegerPool.getInteger(MASTERDETAILLINK));
        V5NAME_TO_TYPE_MAP.put("masterContext", XQEIntegerPool.getInteger(MASTERCONTEXT));
        V5NAME_TO_TYPE_MAP.put("detailContext", XQEIntegerPool.getInteger(DETAILCONTEXT));
        V5NAME_TO_TYPE_MAP.put("dataItemContext", XQEIntegerPool.getInteger(DATAITEMCONTEXT));
        V5NAME_TO_TYPE_MAP.put("parameterContext", XQEIntegerPool.getInteger(PARAMETERCONTEXT));

        // Only "reportMeasure" resolves to REPORT_MEASURE. The class-style "V5ReportMeasure" does
        // not.
        V5NAME_TO_TYPE_MAP.put("reportMeasure", XQEIntegerPool.getInteger(REPORT_MEASURE));
    	
        // These are the only names that reach CUBE_CALCULATED_DEFAULT_MEMBER and
        // ROLAP_RELATIVE_TIME_MEMBER through getV5ElementByName.
        V5NAME_TO_TYPE_MAP.put("cubeCalculatedDefaultMember", XQEIntegerPool.getInteger(CUBE_CALCULATED_DEFAULT_MEMBER));
    	V5NAME_TO_TYPE_MAP.put("rolapRelativeTimeMember", XQEIntegerPool.getInteger(ROLAP_RELATIVE_TIME_MEMBER));

        // edgeSuppression is keyed both ways. The XML, update, query-subject and stored-procedure
        // kinds after it are keyed only by element name.
        V5NAME_TO_TYPE_MAP.put("edgeSuppression", XQEIntegerPool.getInteger(EDGESUPPRESSION));
        V5NAME_TO_TYPE_MAP.put("V5EdgeSuppression", XQEIntegerPool.getInteger(EDGESUPPRESSION));
        V5NAME_TO_TYPE_MAP.put("xmlQuery", XQEIntegerPool.getInteger(XMLQUERY));
        V5NAME_TO_TYPE_MAP.put("xmlText", XQEIntegerPool.getInteger(XMLTEXT));
        V5NAME_TO_TYPE_MAP.put("xmlColumn", XQEIntegerPool.getInteger(XMLCOLUMN));
        V5NAME_TO_TYPE_MAP.put("updateSet", XQEIntegerPool.getInteger(UPDATESET));
        V5NAME_TO_TYPE_MAP.put("updateSubject", XQEIntegerPool.getInteger(UPDATESUBJECT));
        // This key uses the class-style spelling because getV5NodeName returns "V5PrePlan" for
        // this code. The name round trip depends on the two staying identical.
        V5NAME_TO_TYPE_MAP.put("V5PrePlan", XQEIntegerPool.getInteger(V5PREPLAN));
        // The element name "unwind" is the only key for V5UNWIND. "V5Unwind" does not resolve.
        V5NAME_TO_TYPE_MAP.put("unwind", XQEIntegerPool.getInteger(V5UNWIND));
        V5NAME_TO_TYPE_MAP.put("querySubject", XQEIntegerPool.getInteger(QUERYSUBJECT));
        V5NAME_TO_TYPE_MAP.put("storedProcedure", XQEIntegerPool.getInteger(STOREDPROCEDURE));
        V5NAME_TO_TYPE_MAP.put("procParameter", XQEIntegerPool.getInteger(PROCPARAMETER));

        // The Mod kinds are keyed only by their lower-case element names.
        // getV5ElementByName("modQuery") builds a ModQuery, while "ModQuery" returns null.
        V5NAME_TO_TYPE_MAP.put("modQuery", XQEIntegerPool.getInteger(MODQUERY));
        V5NAME_TO_TYPE_MAP.put("modDataItems", XQEIntegerPool.getInteger(MODDATAITEMS));
        V5NAME_TO_TYPE_MAP.put("modDataItem", XQEIntegerPool.getInteger(MODDATAITEM));
        V5NAME_TO_TYPE_MAP.put("modDefinition", XQEIntegerPool.getInteger(MODDEFINITION));
        V5NAME_TO_TYPE_MAP.put("modAttribute", XQEIntegerPool.getInteger(MODATTRIBUTE));
        V5NAME_TO_TYPE_MAP.put("modMeasure", XQEIntegerPool.getInteger(MODMEASURE));
        V5NAME_TO_TYPE_MAP.put("modListSummary", XQEIntegerPool.getInteger(MODLISTSUMMARY));
        V5NAME_TO_TYPE_MAP.put("modEdgeSummary", XQEIntegerPool.getInteger(MODEDGESUMMARY));
        V5NAME_TO_TYPE_MAP.put("modSort", XQEIntegerPool.getInteger(MODSORT));
        V5NAME_TO_TYPE_MAP.put("modBaseSet", XQEIntegerPool.getInteger(MODBASESET));
        V5NAME_TO_TYPE_MAP.put("modDetailSortList", XQEIntegerPool.getInteger(MODDETAILSORTLIST));
        V5NAME_TO_TYPE_MAP.put("modDetailSort", XQEIntegerPool.getInteger(MODDETAILSORT));
        V5NAME_TO_TYPE_MAP.put("modFilters", XQEIntegerPool.getInteger(MODFILTERS));
        V5NAME_TO_TYPE_MAP.put("modFilter", XQEIntegerPool.getInteger(MODFILTER));
        V5NAME_TO_TYPE_MAP.put("modFilterCompare", XQEIntegerPool.getInteger(MODFILTERCOMPARE));
        V5NAME_TO_TYPE_MAP.put("modFilterFacets", XQEIntegerPool.getInteger(MODFILTERFACETS));
        V5NAME_TO_TYPE_MAP.put("modFilterStringCompare", XQEIntegerPool.getInteger(MODFILTERSTRINGCOMPARE));
        V5NAME_TO_TYPE_MAP.put("modFilterRange", XQEIntegerPool.getInteger(MODFILTERRANGE));
        V5NAME_TO_TYPE_MAP.put("modSortBy", XQEIntegerPool.getInteger(MODSORTBY));
        V5NAME_TO_TYPE_MAP.put("modTuple", XQEIntegerPool.getInteger(MODTUPLE));
        V5NAME_TO_TYPE_MAP.put("modTupleFacets", XQEIntegerPool.getInteger(MODTUPLEFACETS));
        V5NAME_TO_TYPE_MAP.put("modTupleFacet", XQEIntegerPool.getInteger(MODTUPLEFACET));
        V5NAME_TO_TYPE_MAP.put("modTupleCurrentFacet", XQEIntegerPool.getInteger(MODTUPLECURRENTFACET));
        V5NAME_TO_TYPE_MAP.put("modTupleFacetUniqueNess", XQEIntegerPool.getInteger(MODTUPLEFACETUNIQUENESS));
        V5NAME_TO_TYPE_MAP.put("modTupleBehavior", XQEIntegerPool.getInteger(MODTUPLEBEHAVIOR));
        V5NAME_TO_TYPE_MAP.put("modContextAffectedByNone", XQEIntegerPool.getInteger(MODCONTEXTAFFECTEDBYNONE));
        V5NAME_TO_TYPE_MAP.put("modContextDetail", XQEIntegerPool.getInteger(MODCONTEXTDETAIL));
        V5NAME_TO_TYPE_MAP.put("modFilterNulls", XQEIntegerPool.getInteger(MODFILTERNULLS));
        V5NAME_TO_TYPE_MAP.put("modTopCount", XQEIntegerPool.getInteger(MODTOPCOUNT));
        // The Mod block ends here. TNODEREPORTNODE has no key in the map, so it is left out of
        // name lookup.
        V5NAME_TO_TYPE_MAP.put("modBottomCount", XQEIntegerPool.getInteger(MODBOTTOMCOUNT));

    }

    /**
     * A private constructor, with the class marked abstract, rules out instances. The class has
     * only static members, so an instance would hold no state.
     */
    private V5NodeTypeEnum()
    {
        // Calls Object's constructor, the same call the compiler would insert implicitly.
        super();
    }
}
