/*
 * Builds MDX query-tree nodes for the OLAP transformation through static helpers that create nodes
 * with the supplied node factory, set their properties and attach their children in the order each
 * node type expects. Small builders for single constructs are combined by larger ones that
 * assemble leaf-member sets, correlation sets, ragged-hierarchy orphan sets and normalized tuples
 * from level and hierarchy metadata. Calculated members and named sets put their definition in
 * front of the MDXQuery's children and return a reference bound to it. The intersect, alias,
 * context and normalization helpers splice new nodes into an existing tree around a given node.
 * Arguments are attached directly as children; where an input is still needed elsewhere, the
 * larger builders attach a deep copy instead.
 */
package com.norbevia.xqe.transformation.olap.util;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXHierarchy;
import com.norbevia.xqe.ast.olap.AbstractMDXLevel;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXStringValueExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXTuple;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.BaseLevel;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXAggregate;
import com.norbevia.xqe.ast.olap.CogMDXForecast;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXScalarFunction;
import com.norbevia.xqe.ast.olap.ITNodeAddMemberToContext;
import com.norbevia.xqe.ast.olap.MDXAncestor;
import com.norbevia.xqe.ast.olap.MDXAncestors;
import com.norbevia.xqe.ast.olap.MDXAnd;
import com.norbevia.xqe.ast.olap.MDXAscendants;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXDescendants;
import com.norbevia.xqe.ast.olap.MDXExcept;
import com.norbevia.xqe.ast.olap.MDXFilter;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.MDXHeadTailFunction;
import com.norbevia.xqe.ast.olap.MDXHierarchize;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.MDXIs;
import com.norbevia.xqe.ast.olap.MDXIsEmpty;
import com.norbevia.xqe.ast.olap.MDXIsLeaf;
import com.norbevia.xqe.ast.olap.MDXLevel;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.MDXNamedSetDefinition;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXNot;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXNumericIIF;
import com.norbevia.xqe.ast.olap.MDXNumericOperator;
import com.norbevia.xqe.ast.olap.MDXOr;
import com.norbevia.xqe.ast.olap.MDXOrder;
import com.norbevia.xqe.ast.olap.MDXOrdinal;
import com.norbevia.xqe.ast.olap.MDXParent;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXRank;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSetAliasDefinition;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.MDXSetItem;
import com.norbevia.xqe.ast.olap.MDXStringIIF;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.MDXTupleItem;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeTrueFalse;
import com.norbevia.xqe.ast.olap.util.DescendantsRangeFlagEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5Exp.V5InExpression;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.olap.slicer_detailfilter.application.DFSLAggrUtil;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Groups the builders under one type; it keeps no state, so the result of each call depends only
 * on its arguments and on the factory, query and nodes passed in.
 */
public abstract class MDXBuilder
{ 
    /**
     * The private constructor together with the abstract modifier leaves no way to create an
     * instance, and every member is static, so callers use the methods through the class name.
     */
    private MDXBuilder() {}
    
    //======================================================================
    //                       Basic node builder methods
    //=======================================================================
    
    public static BaseHierarchy buildMDXBaseHierarchyExpr(IXQENodeFactory factory, IHierarchy hierarchy)
    {
        // The node type constant selects the concrete node class, so the downcast relies on the
        // factory returning a BaseHierarchy for MDX_BASE_HIERARCHY; the same pattern holds for
        // every createNode cast below.
        BaseHierarchy baseHierarchy = (BaseHierarchy)factory.createNode(OLAPNodeTypeEnum.MDX_BASE_HIERARCHY);
        // Binding links the tree node to the metadata hierarchy; no children are added, so the
        // node is a leaf of the expression tree.
        baseHierarchy.bind(hierarchy);
        return baseHierarchy;
    }
    
    public static BaseLevel buildMDXBaseLevelExpr(IXQENodeFactory factory, ILevel level)
    {
        // Same leaf pattern as the hierarchy builder, with a metadata level bound instead; many
        // builders below use it to turn an ILevel argument into a tree node.
        BaseLevel baseLevel = (BaseLevel)factory.createNode(OLAPNodeTypeEnum.MDX_BASE_LEVEL);
        baseLevel.bind(level);
        return baseLevel;
    }
    
    public static BaseMember buildMDXBaseMemberExpr(IXQENodeFactory factory, String externalName, ILevel level)
    {
        // The member is identified only by its external name plus the level it belongs to; both
        // values are stored on the node and no lookup against the cube happens here.
        BaseMember baseMember = (BaseMember)factory.createNode(OLAPNodeTypeEnum.MDX_BASE_MEMBER);
        baseMember.bindExternalName(externalName);
        baseMember.bindLevel(level);
        return baseMember;
    }
    
    public static MDXCurrentMember buildMDXCurrentMemberExpr(IXQENodeFactory factory, IHierarchy hierarchy)
    {
        // Produces CurrentMember with a base hierarchy node as its only child, for example
        // [Hierarchy].CurrentMember; most set builders below start from this node.
        MDXCurrentMember mdxCurrentMember = (MDXCurrentMember)factory.createNode(OLAPNodeTypeEnum.MDX_CURRENTMEMBER);
        mdxCurrentMember.addChild(buildMDXBaseHierarchyExpr(factory, hierarchy));
        return mdxCurrentMember;
    }

    public static AbstractMDXMember buildMDXCurrentMemberExpr(IXQENodeFactory factory, IHierarchy hierarchy, ILevel level)
    {
        // The plain CurrentMember is built first in both branches; when a level is given it
        // becomes the first child of an Ancestor node.
        MDXCurrentMember mdxCurrentMember = MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy);
        
        // A null level means no level adjustment, so the caller gets the bare CurrentMember; this
        // is why the declared return type is the common member base type.
        if (level == null)
        {
            return mdxCurrentMember;
        }
        else
        {
            // The level node is created inline rather than through buildMDXBaseLevelExpr, with the
            // same effect: a BaseLevel bound to the given level, placed as the Ancestor's second
            // argument.
            BaseLevel mdxLevel = (BaseLevel)factory.createNode(OLAPNodeTypeEnum.MDX_BASE_LEVEL);        
            mdxLevel.bind(level);
            return buildMDXAncestorExpr(factory, 
                                        mdxCurrentMember,
                                        mdxLevel);
        }
    }

    public static MDXDefaultMember buildMDXDefaultMemberExpr(IXQENodeFactory factory, IHierarchy hierarchy)
    {
        // Overload for metadata hierarchies: the hierarchy is first wrapped in a new BaseHierarchy
        // node, which becomes the DefaultMember's only child.
        MDXDefaultMember mdxDefaultMember = (MDXDefaultMember)factory.createNode(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER);
        mdxDefaultMember.addChild(buildMDXBaseHierarchyExpr(factory, hierarchy));
        return mdxDefaultMember;
    }

    public static MDXDefaultMember buildMDXDefaultMemberExpr(IXQENodeFactory factory, AbstractMDXHierarchy hierarchy)
    {
        // Overload for a hierarchy that is already a tree node; that node itself is attached, so a
        // node still in use elsewhere should be copied by the caller first.
        MDXDefaultMember mdxDefaultMember = (MDXDefaultMember)factory.createNode(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER);
        mdxDefaultMember.addChild(hierarchy);
        return mdxDefaultMember;
    }

    public static MDXParent buildMDXParentExpr(IXQENodeFactory factory, 
                                               AbstractMDXMember member)
    {
        // The member becomes the only child, giving member.Parent; correlateSetToLevels and the
        // leaf-member builders chain it under Ascendants.
        MDXParent mdxParent = (MDXParent)factory.createNode(OLAPNodeTypeEnum.MDX_PARENT);
        mdxParent.addChild(member);
        return mdxParent;
    }

    public static MDXAncestor buildMDXAncestorExpr(IXQENodeFactory factory,
                                                   AbstractMDXMember member,
                                                   int distance)
    {
        // The distance form stores the integer as a pooled numeric constant in the second child,
        // so member and distance 2 give Ancestor(member, 2).
        MDXAncestor mdxAncestor = (MDXAncestor)factory.createNode(OLAPNodeTypeEnum.MDX_ANCESTOR);
        mdxAncestor.addChild(member);
        MDXNumericConstant mdxNumericConstant = buildMDXNumericConstant(factory, distance);
        mdxAncestor.addChild(mdxNumericConstant);
        return mdxAncestor;
    }

    public static MDXAncestor buildMDXAncestorExpr(IXQENodeFactory factory,
                                                   AbstractMDXMember member,
                                                   ILevel level)
    {
        // The level form converts the metadata level into a BaseLevel node for the second
        // argument, giving Ancestor(member, level).
        MDXAncestor mdxAncestor = (MDXAncestor)factory.createNode(OLAPNodeTypeEnum.MDX_ANCESTOR);
        mdxAncestor.addChild(member);
        
        mdxAncestor.addChild(buildMDXBaseLevelExpr(factory, level));
        
        return mdxAncestor;
    }

    public static MDXAncestor buildMDXAncestorExpr(IXQENodeFactory factory,
                                                   AbstractMDXMember member,
                                                   AbstractMDXLevel level)
    {
        // This overload attaches an existing level node as given rather than building a new one.
        MDXAncestor mdxAncestor = (MDXAncestor)factory.createNode(OLAPNodeTypeEnum.MDX_ANCESTOR);
        mdxAncestor.addChild(member);
        
        mdxAncestor.addChild(level);
        
        return mdxAncestor;
    }

    public static MDXAncestors buildMDXAncestorsExpr(IXQENodeFactory factory,
                                                     AbstractMDXMember member,
                                                     AbstractMDXLevel level)
    {
        // The three Ancestors overloads mirror the Ancestor ones: the member is always the first
        // child and the second child is a level node, a new BaseLevel or a numeric distance
        // constant.
        MDXAncestors mdxAncestors = (MDXAncestors)factory.createNode(OLAPNodeTypeEnum.MDX_ANCESTORS);
        mdxAncestors.addChild(member);
        
        mdxAncestors.addChild(level);
        
        return mdxAncestors;
    }

    public static MDXAncestors buildMDXAncestorsExpr(IXQENodeFactory factory,
                                                     AbstractMDXMember member,
                                                     ILevel level)
    {
        MDXAncestors mdxAncestors = (MDXAncestors)factory.createNode(OLAPNodeTypeEnum.MDX_ANCESTORS);
        mdxAncestors.addChild(member);
        mdxAncestors.addChild(buildMDXBaseLevelExpr(factory, level));
        return mdxAncestors;
    }

    public static MDXAncestors buildMDXAncestorsExpr(IXQENodeFactory factory,
                                                     AbstractMDXMember member,
                                                     int distance)
    {
        MDXAncestors mdxAncestors = (MDXAncestors)factory.createNode(OLAPNodeTypeEnum.MDX_ANCESTORS);
        mdxAncestors.addChild(member);
        MDXNumericConstant mdxNumericConstant = buildMDXNumericConstant(factory, distance);
        mdxAncestors.addChild(mdxNumericConstant);
        return mdxAncestors;
    }

    public static MDXAscendants buildMDXAscendantsExpr(IXQENodeFactory factory, 
                                                       AbstractMDXMember member)
    {
        // Ascendants takes no level or distance; the member is its only child.
        MDXAscendants mdxAscendants = (MDXAscendants)factory.createNode(OLAPNodeTypeEnum.MDX_ASCENDANTS);
        mdxAscendants.addChild(member);
        return mdxAscendants;
    }

    public static MDXDescendants buildMDXDescendantsExpr(IXQENodeFactory factory, 
                                                         AbstractMDXMember member,
                                                         AbstractMDXLevel level,
                                                         int rangeFlag)
    {
        // Children are member then level, and the range flag is stored unchanged; callers in this
        // class pass 0 or 5 here and later set DescendantsRangeFlagEnum.SELF_AND_BEFORE through
        // setRangeFlag.
        MDXDescendants mdxDescendants = (MDXDescendants)factory.createNode(OLAPNodeTypeEnum.MDX_DESCENDANTS);
        mdxDescendants.addChild(member);
        mdxDescendants.addChild(level);
        mdxDescendants.setRangeFlag(rangeFlag);
        return mdxDescendants;
    }

    public static MDXDescendants buildMDXDescendantsExpr(IXQENodeFactory factory, 
                                                         AbstractMDXMember member,
                                                         ILevel level,
                                                         int rangeFlag)
    {       
        // Wraps the metadata level into a BaseLevel node and delegates, so both level overloads
        // produce the same tree shape.
        AbstractMDXLevel abstractMDXLevel = buildMDXBaseLevelExpr(factory,level);
        MDXDescendants mdxDescendants = buildMDXDescendantsExpr(factory,
                                                                member,
                                                                abstractMDXLevel,
                                                                rangeFlag);
        return mdxDescendants;
    }

    public static MDXDescendants buildMDXDescendantsExpr(IXQENodeFactory factory, 
                                                         AbstractMDXMember member,
                                                         int distance,
                                                         int rangeFlag)
    {
        // Distance variant: the second child is a pooled numeric constant instead of a level node,
        // and the range flag is stored the same way.
        MDXDescendants mdxDescendants = (MDXDescendants)factory.createNode(OLAPNodeTypeEnum.MDX_DESCENDANTS);
        mdxDescendants.addChild(member);
        MDXNumericConstant mdxNumericConstant = buildMDXNumericConstant(factory, distance);
        mdxDescendants.addChild(mdxNumericConstant);
        mdxDescendants.setRangeFlag(rangeFlag);
        return mdxDescendants;
    }

    public static MDXSet buildMDXSetExpr(IXQENodeFactory factory, AbstractMDXMember member)
    {
        // Builds a one-element set {member}; several builders use it to turn CurrentMember into a
        // set operand for Intersect, Crossjoin or Head.
        MDXSet mdxSet = (MDXSet)factory.createNode(OLAPNodeTypeEnum.MDX_SET);
        mdxSet.addChild(member);
        return mdxSet;
    }

    public static MDXSet buildMDXSetExpr(IXQENodeFactory factory, AbstractMDXTuple tuple)
    {
        // Same as the member form but the single child is a tuple, giving {tuple}.
        MDXSet mdxSet = (MDXSet)factory.createNode(OLAPNodeTypeEnum.MDX_SET);
        mdxSet.addChild(tuple);
        return mdxSet;
    }

    public static MDXHierarchize buildMDXHierarchizeExpr(IXQENodeFactory factory, 
                                                         AbstractMDXSet set)
    {
        // Hierarchize wraps exactly one set and adds no options.
        MDXHierarchize mdxHierarchize = (MDXHierarchize)factory.createNode(OLAPNodeTypeEnum.MDX_HIERARCHIZE);
        mdxHierarchize.addChild(set);
        return mdxHierarchize;
    }

    public static MDXNumericConstant buildMDXNumericConstant(IXQENodeFactory factory, 
                                                             int value)
    {
        // Integer constants go through XQEIntegerPool.getInteger, so the node holds an Integer
        // object for the given int; the Object overload below stores its value with no type check.
        MDXNumericConstant mdxInteger = (MDXNumericConstant)factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT);
        mdxInteger.setConstantValue(XQEIntegerPool.getInteger(value));
        return mdxInteger;
    }
    
    public static MDXNumericConstant buildMDXNumericConstant(IXQENodeFactory factory, 
                                                             Object value)
    {
        // Accepts any Object as the constant; firstFromSet1WhenSet2IsEmpty passes pooled Integers
        // through this overload.
        MDXNumericConstant mdxInteger = (MDXNumericConstant)factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT);
        mdxInteger.setConstantValue(value);
        return mdxInteger;
    }

    public static MDXHeadTailFunction buildMDXHeadExpr(IXQENodeFactory factory,
                                                   AbstractMDXSet set)
    {
        // Head and Tail share one node class; the operator type set here is what tells them apart.
        MDXHeadTailFunction mdxHead = (MDXHeadTailFunction)factory.createNode(OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION);
        mdxHead.setOperatorType(MDXHeadTailFunction.HEAD);
        
        // Only the set is attached, so the generated Head has no count argument and MDX's default
        // count of one applies.
        mdxHead.addChild(set);
        return mdxHead;
    }    

    public static MDXHeadTailFunction buildMDXHeadExpr(IXQENodeFactory factory,
                                                   AbstractMDXSet set,
                                                   AbstractMDXValueExpression valExpr)
    {
        MDXHeadTailFunction mdxHead = (MDXHeadTailFunction)factory.createNode(OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION);
        // With a count expression the node has two children, set then count;
        // firstFromSet1WhenSet2IsEmpty and the leaf filter in
        // generateLeafMembersToLowestProjectedLevelEx pass an IIF that yields 0 or 1 here.
        mdxHead.setOperatorType(MDXHeadTailFunction.HEAD);
        
        mdxHead.addChild(set);
        mdxHead.addChild(valExpr);
        return mdxHead;
    }    

    public static MDXHeadTailFunction buildMDXTailExpr(IXQENodeFactory factory,
                                                   AbstractMDXSet set)
    {
        // Tail counterpart of the one-argument Head builder; only the operator type differs.
        MDXHeadTailFunction mdxHead = (MDXHeadTailFunction)factory.createNode(OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION);
        mdxHead.setOperatorType(MDXHeadTailFunction.TAIL);
        
        mdxHead.addChild(set);
        return mdxHead;
    }    

    public static MDXHeadTailFunction buildMDXTailExpr(IXQENodeFactory factory,
                                                   AbstractMDXSet set,
                                                   AbstractMDXValueExpression valExpr)
    {
        // Tail counterpart of the two-argument Head builder, with the count expression as second
        // child.
        MDXHeadTailFunction mdxHead = (MDXHeadTailFunction)factory.createNode(OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION);
        mdxHead.setOperatorType(MDXHeadTailFunction.TAIL);
        
        mdxHead.addChild(set);
        mdxHead.addChild(valExpr);
        return mdxHead;
    }    


    public static MDXNumericIIF buildMDXNumericIIFExpr( IXQENodeFactory factory,
                                                        AbstractMDXBooleanExpression condition,
                                                        AbstractMDXNumericValueExpression firstValExpr,
                                                        AbstractMDXNumericValueExpression secondValExpr)
    {
        // Children follow MDX IIF order: condition, value when true, value when false.
        MDXNumericIIF mdxIIF = (MDXNumericIIF)factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_IIF);
        mdxIIF.addChild(condition);
        mdxIIF.addChild(firstValExpr);
        mdxIIF.addChild(secondValExpr);
        return mdxIIF;
    }    

    public static MDXNumericIIF buildMDXNumericIIFExprWithNull( IXQENodeFactory factory,
                                                                AbstractMDXBooleanExpression condition,
                                                                AbstractMDXNumericValueExpression firstValExpr)
    {
        // The false branch is a fresh MDX_NULL node, so the expression yields the first value when
        // the condition holds and NULL otherwise.
        MDXNumericIIF mdxIIF = (MDXNumericIIF)factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_IIF);
        mdxIIF.addChild(condition);
        mdxIIF.addChild(firstValExpr);
        mdxIIF.addChild(factory.createNode(OLAPNodeTypeEnum.MDX_NULL));
        return mdxIIF;
    }    

    public static MDXNumericIIF buildMDXNumericIIFExprWithNullasFirstOperand( IXQENodeFactory factory,
                                                        AbstractMDXBooleanExpression condition,
                                                        AbstractMDXNumericValueExpression secondValExpr)
    {
        // Mirror of the previous builder: NULL in the true branch and the given value in the false
        // branch.
        MDXNumericIIF mdxIIF = (MDXNumericIIF)factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_IIF);
        mdxIIF.addChild(condition);
        mdxIIF.addChild(factory.createNode(OLAPNodeTypeEnum.MDX_NULL));
        mdxIIF.addChild(secondValExpr);
        return mdxIIF;
    }    

    public static MDXStringIIF buildMDXStringIIFExpr(   IXQENodeFactory factory,
                                                        AbstractMDXBooleanExpression condition,
                                                        AbstractMDXStringValueExpression firstValExpr,
                                                        AbstractMDXStringValueExpression secondValExpr)
    {
        // String-typed IIF with the same three-child order as the numeric one; the two typed
        // classes let the value category of the result be known from the node itself.
        MDXStringIIF mdxIIF = (MDXStringIIF)factory.createNode(OLAPNodeTypeEnum.MDX_STRING_IIF);
        mdxIIF.addChild(condition);
        mdxIIF.addChild(firstValExpr);
        mdxIIF.addChild(secondValExpr);
        return mdxIIF;
    }    

    public static MDXComparisonOperator buildMDXComparisonExpr( IXQENodeFactory factory,
                                                                int type,
                                                                AbstractMDXValueExpression firstValExpr,
                                                                AbstractMDXValueExpression secondValExpr)
    {
        // The operator code is stored as passed; within this class codes 1, 2, 4 and 6 are used,
        // and the two operands follow in order.
        MDXComparisonOperator mdxComparison = (MDXComparisonOperator)factory.createNode(OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR);
        mdxComparison.setOperatorType(type);
        mdxComparison.addChild(firstValExpr);
        mdxComparison.addChild(secondValExpr);
        return mdxComparison;
    }

    
    public static MDXAnd buildMDXAndExpr(IXQENodeFactory factory, AbstractMDXBooleanExpression firstBoolExpr, AbstractMDXBooleanExpression secondBoolExpr)
    {
        // Binary only; longer conjunctions are built by nesting, as convertV5InExpressionIntoMDX
        // does for its OR and AND chains.
        MDXAnd mdxAnd = (MDXAnd)factory.createNode(OLAPNodeTypeEnum.MDX_AND);
        mdxAnd.addChild(firstBoolExpr);
        mdxAnd.addChild(secondBoolExpr);
        return mdxAnd;
    }
    
    public static MDXOr buildMDXOrExpr(IXQENodeFactory factory, AbstractMDXBooleanExpression firstBoolExpr, AbstractMDXBooleanExpression secondBoolExpr)
    {
        // Binary OR with the same nesting rule as the AND builder.
        MDXOr mdxOr = (MDXOr)factory.createNode(OLAPNodeTypeEnum.MDX_OR);
        mdxOr.addChild(firstBoolExpr);
        mdxOr.addChild(secondBoolExpr);
        return mdxOr;
    }
    
    public static MDXNot buildMDXNotExpr(IXQENodeFactory factory, AbstractMDXBooleanExpression boolExpr)
    {
        // NOT takes a single boolean child.
        MDXNot mdxNot = (MDXNot)factory.createNode(OLAPNodeTypeEnum.MDX_NOT);
        mdxNot.addChild(boolExpr);
        return mdxNot;
    }    

    public static MDXCount buildMDXCountExpr(IXQENodeFactory factory, 
                                             AbstractMDXSet set,
                                             boolean includeEmpty)
    {
        // The includeEmpty flag is stored on the Count node; firstFromSet1WhenSet2IsEmpty passes
        // true so empty tuples are still counted.
        MDXCount mdxCount = (MDXCount)factory.createNode(OLAPNodeTypeEnum.MDX_COUNT);
        mdxCount.addChild(set);
        mdxCount.setIncludeEmpty(includeEmpty);
        return mdxCount;
    }

    /**
     * Creates the calculated member definition with hierarchy, prefix and solve order, puts the
     * definition expression under it, inserts it as the query's first child, binds a new reference
     * to it and only then generates the definition's unique name; the caller gets the reference to
     * place in the tree, while the definition stays owned by the query.
     */
    public static MDXCalculatedMemberReference buildMDXCalculatedMemberReference(
                                                                IXQENodeFactory factory, 
                                                                MDXQuery mdxQuery,
                                                                IHierarchy hierarchy,
                                                                String prefix,
                                                                AbstractMDXNode definition,
                                                                int solveOrder)
    {
        MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition = (MDXCalculatedMemberDefinition)
                                       factory.createNode(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
        mdxCalculatedMemberDefinition.setHierarchy(hierarchy);
        mdxCalculatedMemberDefinition.setPrefix(prefix);
        mdxCalculatedMemberDefinition.setSolveOrder(solveOrder);
        mdxCalculatedMemberDefinition.addChild(definition);
        
        //add node to query's CalculatedMemberDefinitionList
        mdxQuery.addChild(mdxCalculatedMemberDefinition, 0);
        
        MDXCalculatedMemberReference mdxCalculatedMemberRef = (MDXCalculatedMemberReference)
                                           factory.createNode(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);        
        //bind to the definition node
        mdxCalculatedMemberRef.bind(mdxCalculatedMemberDefinition);
        
        //generate the unique name for the definition
        mdxCalculatedMemberDefinition.generateUniqueName();
        
        return mdxCalculatedMemberRef;
    }

    public static MDXNamedSetReference buildMDXNamedSet(
                                                  IXQENodeFactory factory, 
                                                  MDXQuery mdxQuery,
                                                  String suffix,
                                                  AbstractMDXNode definition)
    {
        // Named sets follow the calculated-member pattern: a definition owned by the query plus a
        // reference returned for use in the tree.
        MDXNamedSetDefinition mdxNamedSetDef = (MDXNamedSetDefinition)
                                                    factory.createNode(OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION);
        // The name comes from the query, built from the given suffix;
        // generateLeafMembersToLowestProjectedLevel passes an empty suffix here.
        mdxNamedSetDef.setUniqueName(mdxQuery.createNamedSetUniqueName(suffix));
        
        mdxNamedSetDef.addChild(definition);
        
        // Inserting at index 0 places the new definition in front of the query's existing
        // children, ahead of definitions added by earlier calls.
        mdxQuery.addChild(mdxNamedSetDef, 0);
        
        MDXNamedSetReference mdxNamedSet = 
                    (MDXNamedSetReference)factory.createNode(OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE);
        mdxNamedSet.bind(mdxNamedSetDef);
        
        return mdxNamedSet;
    }

    /**
     * Replaces a set expression in place with a reference to a new named set that takes over the
     * expression; if the parent is a set alias definition, the alias layer is removed first and
     * each of its alias references becomes a copy of the named set reference.
     */
    public static void buildMDXNamedSetAndReplaceIt(
                                                  IXQENodeFactory factory, 
                                                  MDXQuery mdxQuery,
                                                  String suffix,
                                                  AbstractMDXNode definition,
                                                  AbstractMDXNode parent)
    {
        MDXNamedSetDefinition mdxNamedSetDef = (MDXNamedSetDefinition)
                                                    factory.createNode(OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION);

        mdxNamedSetDef.setUniqueName(mdxQuery.createNamedSetUniqueName(suffix));
                
        // The definition is registered with the query while still empty; the expression is moved
        // under it only at the end, once it has left its old parent.
        mdxQuery.addChild(mdxNamedSetDef, 0);
        
        MDXNamedSetReference mdxNamedSet = 
                    (MDXNamedSetReference)factory.createNode(OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE);
        mdxNamedSet.bind(mdxNamedSetDef);

        //Exchange namedset reference with the aliasReference
        //when the parent is a set alias definition
        if(parent.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION)
        {
            // Every alias reference receives its own deep copy of the named set reference, since
            // one node cannot stand in several places of the tree.
            Iterator it = ((MDXSetAliasDefinition)parent).getSetAliasRefs().iterator();
            while(it.hasNext())
            {
                MDXSetAliasReference setAliasRef = (MDXSetAliasReference)it.next();
                setAliasRef.exchange(factory.deepCopyNode(mdxNamedSet));
            }
            
            // The alias definition is kept in a local so it can still be extracted after parent
            // has been moved up to the alias definition's own parent, which is where the exchange
            // then happens.
            IXQEQueryNode setAliasDefinition = parent;
            parent  = (AbstractMDXNode) parent.getParent();
            setAliasDefinition.extract();
        }
        
        // The exchange must run before the definition is added to the named set definition,
        // because it looks up the definition as a child of parent; swapping the two steps would
        // leave nothing to exchange.
        parent.exchangeChildNode(definition, mdxNamedSet, false);                
        mdxNamedSetDef.addChild(definition);
    }
    
    public static MDXIs buildMDXIsExpr(IXQENodeFactory factory, 
                                       AbstractMDXMember firstMember,
                                       AbstractMDXMember secondMember)
    {
        // Is compares two members; children keep the argument order.
        MDXIs mdxIs = (MDXIs)factory.createNode(OLAPNodeTypeEnum.MDX_IS);
        mdxIs.addChild(firstMember);
        mdxIs.addChild(secondMember);
        return mdxIs;
    }
    
    public static MDXMembers buildMDXMembersExpr(IXQENodeFactory factory, 
                                                 AbstractMDXHierarchy hierarchy)
    {
        // Members over a hierarchy node gives Hierarchy.Members, every member of the hierarchy.
        MDXMembers mdxMembers = (MDXMembers)factory.createNode(OLAPNodeTypeEnum.MDX_MEMBERS);
        mdxMembers.addChild(hierarchy);
        return mdxMembers;
    }
    
    public static MDXMembers buildMDXMembersExpr(IXQENodeFactory factory, 
                                                 IHierarchy hierarchy)
    {
        // Metadata overload: wraps the hierarchy in a BaseHierarchy node and delegates, so both
        // forms give the same shape.
        BaseHierarchy baseHierarchy = buildMDXBaseHierarchyExpr(factory, hierarchy);
        return buildMDXMembersExpr(factory, baseHierarchy);
    }

    public static MDXMembers buildMDXMembersExpr(IXQENodeFactory factory, 
                                                 AbstractMDXLevel level)
    {
        // Members over a level node gives Level.Members; the leaf-member builders below use this
        // form, usually flagged context independent.
        MDXMembers mdxMembers = (MDXMembers)factory.createNode(OLAPNodeTypeEnum.MDX_MEMBERS);
        mdxMembers.addChild(level);
        return mdxMembers;
    }
    
    public static MDXMembers buildMDXMembersExpr(IXQENodeFactory factory, 
                                                 ILevel level)
    {
        // Builds the BaseLevel inline, then uses the same shape as the level-node overload.
        MDXMembers mdxMembers = (MDXMembers)factory.createNode(OLAPNodeTypeEnum.MDX_MEMBERS);
        mdxMembers.addChild(buildMDXBaseLevelExpr(factory, level));
        return mdxMembers;
    }

    public static MDXSetItem buildMDXSetItem(IXQENodeFactory factory,
                                             AbstractMDXSet set,
                                             int index)
    {
        // Item with an integer position: the index is stored as a pooled numeric constant, so
        // index 0 gives set.Item(0).
        MDXSetItem mdxSetItem = (MDXSetItem)factory.createNode(OLAPNodeTypeEnum.MDX_SETITEM);        
        mdxSetItem.addChild(set);
        mdxSetItem.addChild(buildMDXNumericConstant(factory, index));        
        return mdxSetItem;
    }

    public static MDXTupleItem buildMDXTupleItem(IXQENodeFactory factory,
                                                 AbstractMDXTuple tuple,
                                                 int index)
    {
        // Tuple counterpart of the set Item builder; buildMDXFirstMemberOfTuple builds the same
        // shape with index 0 fixed.
        MDXTupleItem mdxTupleItem = (MDXTupleItem)factory.createNode(OLAPNodeTypeEnum.MDX_TUPLEITEM);
        mdxTupleItem.addChild(tuple);
        mdxTupleItem.addChild(buildMDXNumericConstant(factory, index));
        return mdxTupleItem;
    }
    
    public static MDXLevel buildMDXLevelExpr(IXQENodeFactory factory, 
                                             AbstractMDXMember member)
    {
        // Level takes a member and gives member.Level; buildMDXCurrentMemberLevelOrdinalExpr
        // chains it with Ordinal.
        MDXLevel mdxLevel = (MDXLevel)factory.createNode(OLAPNodeTypeEnum.MDX_LEVEL);
        mdxLevel.addChild(member);
        return mdxLevel;
    }
    
    public static MDXOrdinal buildMDXOrdinalExpr(IXQENodeFactory factory, 
                                                 AbstractMDXLevel level)
    {
        // Ordinal wraps a level node and yields that level's numeric ordinal.
        MDXOrdinal mdxOrdinal = (MDXOrdinal)factory.createNode(OLAPNodeTypeEnum.MDX_ORDINAL);
        mdxOrdinal.addChild(level);
        return mdxOrdinal;
    }

    public static MDXOrdinal buildMDXCurrentMemberLevelOrdinalExpr(IXQENodeFactory factory, 
                                                                   IHierarchy hierarchy)
    {
        // Builds Ordinal(Level(CurrentMember)) for the hierarchy, that is the ordinal of the level
        // the current member sits on.
        MDXCurrentMember mdxCurrentMember = buildMDXCurrentMemberExpr(factory, hierarchy);
        MDXLevel mdxLevel = buildMDXLevelExpr(factory, mdxCurrentMember);
        MDXOrdinal mdxOrdinal = (MDXOrdinal)factory.createNode(OLAPNodeTypeEnum.MDX_ORDINAL);
        mdxOrdinal.addChild(mdxLevel);
        return mdxOrdinal;                                                   
    }

    public static MDXComparisonOperator buildMDXCurrentMemberLevelOrdinalLTExpr(IXQENodeFactory factory, 
                                                                                IHierarchy hierarchy,
                                                                                MDXNumericConstant constant)
    {
        // Compares the current member's level ordinal against the given constant using operator
        // code 4; the constant node is attached as is.
        MDXComparisonOperator ltExpr = 
                         MDXBuilder.buildMDXComparisonExpr(factory, 
                                                           4, 
                                                           MDXBuilder.buildMDXCurrentMemberLevelOrdinalExpr(factory, hierarchy),
                                                           constant);
        return ltExpr;                                                   
    }
    
    public static MDXComparisonOperator buildMDXCurrentMemberLevelOrdinalGEExpr(IXQENodeFactory factory, 
                                                                                IHierarchy hierarchy,
                                                                                MDXNumericConstant constant)
    {
        // Same comparison shape with operator code 6.
        MDXComparisonOperator geExpr = 
                     MDXBuilder.buildMDXComparisonExpr(factory, 
                                                       6, 
                                                       MDXBuilder.buildMDXCurrentMemberLevelOrdinalExpr(factory, hierarchy),
                                                       constant);
        return geExpr;                                                   
    }
    
    public static MDXSummaryFunction buildMDXSummaryFunctionExpr(IXQENodeFactory factory, 
                                                                 MDXSummaryFunctionTypeEnum type,
                                                                 AbstractMDXSet set,
                                                                 AbstractMDXValueExpression valueExpr)
    {
        // The summary type is set before the children; the value expression is optional and a null
        // one is simply left out, so the node then has just the set child.
        MDXSummaryFunction mdxSummaryFunction = (MDXSummaryFunction)factory.createNode(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
        mdxSummaryFunction.setSummaryType(type);
        mdxSummaryFunction.addChild(set);
        if( valueExpr != null)
            mdxSummaryFunction.addChild(valueExpr);
        return mdxSummaryFunction;
    }
    
    public static MDXSummaryFunction buildMDXSummaryFunctionExpr(IXQENodeFactory nodeFactory, CogMDXAggregate cogMDXAggregate)
    {
     // Converts an aggregate into a summary function that carries over the aggregate's
     // within-detail-calc flag and a deep copy of its first child; no summary type is set and no
     // value expression is added.
     MDXSummaryFunction mdxSummary  = (MDXSummaryFunction)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
     mdxSummary.setIsWithinDetailCalc(cogMDXAggregate.isWithinDetailCalc());

     // A deep copy is used so the aggregate node keeps its own child.
     IXQEQueryNode summarySet = nodeFactory.deepCopyNode(cogMDXAggregate.getChild(0));
     mdxSummary.addChild(summarySet);
     return mdxSummary;
    }

    public static MDXIntersect buildMDXIntersectExpr(IXQENodeFactory factory,
                           AbstractMDXSet firstSet,AbstractMDXSet secondSet, boolean retainDuplicates)
    {
        // Intersect with both sets in argument order; the ALL option is set only when duplicates
        // are to be kept, otherwise the node keeps the factory's default.
        MDXIntersect mdxIntersect = (MDXIntersect)factory.createNode(OLAPNodeTypeEnum.MDX_INTERSECT);
        mdxIntersect.addChild(firstSet);
        mdxIntersect.addChild(secondSet);
        if (retainDuplicates)
        {
            mdxIntersect.setAll(true);
        }
        return mdxIntersect;
    }

    public static MDXIntersect buildMDXIntersectCurrentMemberExpr(IXQENodeFactory factory, IHierarchy hierarchy, AbstractMDXSet set)
    {
        // Builds Intersect({CurrentMember}, set) without ALL, which keeps only those set members
        // that match the current member of the hierarchy.
        MDXIntersect mdxIntersect = buildMDXIntersectExpr(factory, buildMDXSetExpr(factory, buildMDXCurrentMemberExpr(factory, hierarchy)), set, false);           
        return mdxIntersect;
    }
    
    public static MDXCrossjoin buildMDXCrossjoinExpr(IXQENodeFactory factory, AbstractMDXSet firstSet,AbstractMDXSet secondSet)
    {
        // Crossjoin of exactly two sets; the array overload further down builds longer chains by
        // nesting.
        MDXCrossjoin mdxCrossjoin = (MDXCrossjoin)factory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
        
        mdxCrossjoin.addChild(firstSet);
        mdxCrossjoin.addChild(secondSet);
        
        return mdxCrossjoin;
    }

    public static MDXCrossjoin buildMDXCrossjoinCurrentMemberExpr(IXQENodeFactory factory, IHierarchy hierarchy, AbstractMDXSet set)
    {
        // Builds Crossjoin({CurrentMember}, set), pairing the current member of the hierarchy with
        // each element of the set.
        MDXCrossjoin mdxCrossjoin = buildMDXCrossjoinExpr(factory, buildMDXSetExpr(factory, buildMDXCurrentMemberExpr(factory, hierarchy)), set);
        return mdxCrossjoin;
    }

    public static MDXIsEmpty buildMDXIsEmptyExpr(IXQENodeFactory factory, AbstractMDXValueExpression valueExpr)
    {
        // IsEmpty wraps one value expression.
        MDXIsEmpty mdxIsEmpty = (MDXIsEmpty)factory.createNode(OLAPNodeTypeEnum.MDX_IS_EMPTY);
        mdxIsEmpty.addChild(valueExpr);
        return mdxIsEmpty;
    }

    public static MDXSet buildMDXSetExpr(IXQENodeFactory factory, AbstractMDXNode[] abstractMDXNodes)
    {
        // Builds {n1, n2, ...} from a list of nodes, each of which must be a member or a set.
        MDXSet mdxSet = (MDXSet)factory.createNode(OLAPNodeTypeEnum.MDX_SET);
        
        // Category codes accepted as set elements; tuples and value expressions are not in this
        // list.
        int[] categories = { OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER,
                             OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
        
        for(int i = 0; i < abstractMDXNodes.length; i++)
        {
            // A node of another category is reported through throwInternalError; nodes before it
            // in the array have already been attached to the new set by then.
            if(!abstractMDXNodes[i].isOfCategories(categories))
            {
                abstractMDXNodes[i].throwInternalError("Can't be a MDXSet child.");
            }
            mdxSet.addChild(abstractMDXNodes[i]);
        }
        
        return mdxSet;
    }

    public static MDXGenerate buildMDXGenerateExpr(IXQENodeFactory factory, AbstractMDXSet abstractMDXSet1, AbstractMDXSet abstractMDXSet2)
    {
        // Generate(set1, set2) evaluates the second set for each element of the first; callers set
        // the ALL option on the returned node when duplicates must be kept.
        MDXGenerate mdxGenerate = (MDXGenerate)factory.createNode(OLAPNodeTypeEnum.MDX_GENERATE);
        
        mdxGenerate.addChild(abstractMDXSet1);
        mdxGenerate.addChild(abstractMDXSet2);
        
        return mdxGenerate;
        
    }
    
    public static MDXExcept buildMDXExceptExpr(IXQENodeFactory factory, AbstractMDXSet abstractMDXSet1, AbstractMDXSet abstractMDXSet2, boolean retainDuplicates) 
    {
		// Unlike the Intersect builder, Except always writes the ALL flag, true or false.
		MDXExcept mdxExcept = (MDXExcept) factory.createNode(OLAPNodeTypeEnum.MDX_EXCEPT);
		mdxExcept.addChild(abstractMDXSet1);
		mdxExcept.addChild(abstractMDXSet2);
		mdxExcept.setAll(retainDuplicates);
		return mdxExcept;
	}
    
    public static CogMDXScalarFunction buildMDXScalarFunction(IXQENodeFactory factory, int functionType, AbstractMDXNumericValueExpression child)
    {
        // The function type is stored as an operator code on a single-child scalar function node.
        CogMDXScalarFunction scalarFunction = (CogMDXScalarFunction) factory.createNode(OLAPNodeTypeEnum.COGMDX_SCALAR_FUNCTION);
        scalarFunction.setOperatorType(functionType);
        scalarFunction.addChild(child);
        
        return scalarFunction;
    }
    
    public static MDXNumericOperator buildMDXNumericOperator(IXQENodeFactory factory,
                                                             int operatorType,
                                                             AbstractMDXNumericValueExpression child1,
                                                             AbstractMDXNumericValueExpression child2)
    {
        // Binary numeric operator with the operator code stored as a property; the later overload
        // with value-expression operands builds the same shape.
        MDXNumericOperator operatorNode = (MDXNumericOperator)factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR);
        operatorNode.setOperatorProperty(operatorType);
        operatorNode.addChild(child1);
        operatorNode.addChild(child2);
        return operatorNode;
    }

    /**
     * Rank(tuple, set) with no sort value, giving the tuple's position in the set as it is
     * ordered.
     */
    public static MDXRank buildMDXSerialRankExpr(IXQENodeFactory factory, 
                                                 AbstractMDXTuple tupleExpr,
                                                 AbstractMDXSet abstractMDXSet)
    {
        MDXRank mdxRank = (MDXRank)factory.createNode(OLAPNodeTypeEnum.MDX_RANK);
        
        mdxRank.addChild(tupleExpr);
        mdxRank.addChild(abstractMDXSet);
        
        return mdxRank;
    }
    
    public static MDXRank buildMDXOlympicRankExpr(IXQENodeFactory factory, 
                                            AbstractMDXTuple tupleMeasure, 
                                            AbstractMDXSet abstractMDXSet, 
                                            AbstractMDXNumericValueExpression tupleSortValue,
                                            boolean bASCsort,
                                            boolean bSortSupported)
    {
        // The measure tuple is always the first child; the remaining children depend on whether
        // the provider supports a sort expression in Rank.
        MDXRank mdxRank = (MDXRank)factory.createNode(OLAPNodeTypeEnum.MDX_RANK);
        mdxRank.addChild(tupleMeasure);
        
        // With sort support: Rank(tuple, set, value) for descending order, or Rank(tuple, set,
        // op(value)) for ascending, where op is an operator node with code 5 whose only child is
        // the sort value.
        if (bSortSupported) {
            mdxRank.addChild(abstractMDXSet);
            if (bASCsort) {
                MDXNumericOperator minusNode = 
                    (MDXNumericOperator)factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR);
                minusNode.setOperatorProperty(5);
                minusNode.addChild(tupleSortValue);
                
                mdxRank.addChild(minusNode);
            }
            else {
                mdxRank.addChild(tupleSortValue);
            }
        }
        else {
            //order the set
            mdxRank.addChild( buildMDXOrderExpr(factory, abstractMDXSet, tupleSortValue, bASCsort, false));
            //and the value
            mdxRank.addChild(factory.deepCopyNode(tupleSortValue));
        }           
          
        return mdxRank;
    }

    public static CogMDXForecast buildMDXForecastExpr(IXQENodeFactory factory, 
            AbstractMDXTuple tupleMeasure, 
            AbstractMDXSet abstractMDXSet, 
            AbstractMDXNumericValueExpression valueY, 
            AbstractMDXStringValueExpression forecastType, 
            AbstractMDXNode startsAt, 
            AbstractMDXStringValueExpression history)
    {
        // Children are laid out by position: tuple, set, dependent value, then an MDX_NULL slot
        // and the three optional arguments.
        CogMDXForecast mdxForecast = (CogMDXForecast)factory.createNode(OLAPNodeTypeEnum.TNODE_NLC_REPLACEMENT);
        mdxForecast.addChild(tupleMeasure);
        mdxForecast.addChild(abstractMDXSet);
        mdxForecast.addChild(valueY);
        // The NULL slot after the value is added only when at least one optional argument is
        // present; with none, the node has exactly three children.
        if (forecastType != null || startsAt != null || history != null)
            mdxForecast.addChild(factory.createNode(OLAPNodeTypeEnum.MDX_NULL));
        
        // A missing optional argument becomes a NULL placeholder whenever a later one is present,
        // keeping later arguments in their fixed slots; for example with only history the children
        // are tuple, set, value, NULL, NULL, NULL, history.
        if (forecastType != null)
        {
            mdxForecast.addChild(forecastType);
        }
        else if (startsAt != null || history != null)
        {
            mdxForecast.addChild(factory.createNode(OLAPNodeTypeEnum.MDX_NULL));            
        }

        if (startsAt != null)
        {
            mdxForecast.addChild(startsAt);
        }
        else if (history != null)
        {
            mdxForecast.addChild(factory.createNode(OLAPNodeTypeEnum.MDX_NULL));            
        }
        
        if (history != null)
        {
            mdxForecast.addChild(history);            
        }
        
        return mdxForecast;
    }
    
    public static MDXOrder buildMDXOrderExpr(IXQENodeFactory factory, AbstractMDXSet abstractMDXSet, AbstractMDXNumericValueExpression valueSortValue, boolean bASCsort, boolean bKeepHierarchy)
    {
        // The set comes first and the sort value second; the ordering property is chosen from the
        // two flags below.
        MDXOrder mdxOrder = (MDXOrder)factory.createNode(OLAPNodeTypeEnum.MDX_ORDER);
        mdxOrder.addChild(abstractMDXSet);
        mdxOrder.addChild(valueSortValue);   
        
        // Mapping of the flags to the stored code: ascending with hierarchy kept gives 0,
        // ascending without 1, descending with hierarchy kept 2, descending without 3.
        if ( bASCsort ) {
            if (bKeepHierarchy) {
             mdxOrder.setOrderingProperty(0);
            }
            else {
             mdxOrder.setOrderingProperty(1);
            }
        }
        else {
            if (bKeepHierarchy) {
                mdxOrder.setOrderingProperty(2);
            }
            else {
                mdxOrder.setOrderingProperty(3);
            }
   
        }
        return mdxOrder;
    }

    public static MDXIsLeaf buildMDXIsLeafExpr(IXQENodeFactory factory, AbstractMDXMember member)
    {
        // IsLeaf wraps one member; generateLeafMembersToLowestProjectedLevelEx uses it on
        // CurrentMember inside an IIF.
        MDXIsLeaf mdxIsLeaf = (MDXIsLeaf)factory.createNode(OLAPNodeTypeEnum.MDX_IS_LEAF);
        mdxIsLeaf.addChild(member);
        return mdxIsLeaf;
    }
    
    /**
     * Adds extra nodes to the value expression to coerce it into
     * an MDXValue with the Item property.
     * Coerces Ms into Ts and Ts to VTs. 
     * This method preserves tuple promotion by taking the rollup aggregate 
     * of the original node and attaching it to the resulting node.
     * 
     * @param valueExpr The value expression to coerce
     * @param nodeFactory The node factory that is used to create new nodes
     * @return A value expression with the Item property set.
     */    
    public static AbstractMDXValueExpression coerceToValueExpression(IXQEQueryNode valueExpr, IXQENodeFactory nodeFactory)
    {
        // Check for valid operands.
        if (!valueExpr.isOfCategories(new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER, 
                                                 OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE, 
                                                 OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION}))
        {
            // Other categories are reported through throwInternalError before anything is wrapped.
            valueExpr.throwInternalError("Invalid operand in call to MDXBuilder.coerceToValueExpression().");
        }

        // If an aggregate is attached to the value,
        // migrate the aggregate up to the MDXValue node that we end up introducing.
        V5RollupAggregateEnum rollupAggregate = ((AbstractMDXNode)valueExpr).getRollupAggregate();

        // Coerce M nodes into T nodes.
        if (valueExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) 
        {
            // Member to tuple: the new tuple is inserted above the member in its current place in
            // the tree, and valueExpr is moved to point at the tuple so the next step wraps the
            // tuple.
            IXQEQueryNode mdxTuple = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
            valueExpr.insertParent(mdxTuple);
            valueExpr = mdxTuple;
        }
        
        // Coerce T nodes into VT nodes.
        if (valueExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE)) 
        {
            // Tuple to value: for a member input the chain becomes Value(Tuple(member)); an input
            // that is already a value expression skips both steps and is returned as is.
            IXQEQueryNode mdxValue = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_VALUE);
            valueExpr.insertParent(mdxValue);
            valueExpr = mdxValue;
        }
        
        // Reattach the aggregate to the VT node.
        ((AbstractMDXNode)valueExpr).setRollupAggregate(rollupAggregate);

        // The returned node is the outermost one, which now takes the original node's place under
        // its former parent; the rollup aggregate was read before wrapping and set on this
        // outermost node above.
        return (AbstractMDXValueExpression)valueExpr;
    }

    public static AbstractMDXNumericValueExpression coerceToNumericValueExpression(IXQEQueryNode valueExpr, IXQENodeFactory nodeFactory)
    {
        // Only a cast of the general coercion; if the result is not numeric the cast fails with a
        // ClassCastException.
        return (AbstractMDXNumericValueExpression)coerceToValueExpression(valueExpr, nodeFactory);
    }    
    
    
    /**
     * Registers a calculated member whose definition is a trivial constant, 1 or NULL, and returns
     * its reference; the filler, normalization and tag builders below differ only in prefix and
     * flags.
     */
    public static MDXCalculatedMemberReference buildMDXAnyEasyValueExpr(
            IXQENodeFactory factory, 
            MDXQuery mdxQuery,
            IHierarchy hiearrchy,
            String prefix,
            int solveOrder)
    {
        AbstractMDXNode anyValue = null;    
        // The value is 1 when nulls are suppressed on the whole query, on any single edge, or by
        // the provider default when the query leaves suppression unset; otherwise the definition
        // is a NULL node.
        if (mdxQuery.isSuppressNulls() ||        
            mdxQuery.isAtLeastOneEdgeSuppressed() ||
            (mdxQuery.getSuppressNulls() == null && 
            mdxQuery.getSuppressNullsProviderDefault())
            )
        {
            anyValue = buildMDXNumericConstant(factory, 1);
        }
        else
        {        
            anyValue = (AbstractMDXNode) factory.createNode(OLAPNodeTypeEnum.MDX_NULL);
        }
        
        MDXCalculatedMemberReference cmRef = 
            buildMDXCalculatedMemberReference(factory, 
                    mdxQuery, 
                    hiearrchy, 
                    prefix,
                    anyValue,
                    solveOrder);
        return cmRef;
    }

    /**
     * The member added on the measures hierarchy where a nested level calculation needs a filler:
     * a calculated measure of any easy value, solved last.
     */
    public static MDXCalculatedMemberReference buildNormalizationMeasureExpr(IXQENodeFactory factory, IHierarchy measureHierarchy, MDXQuery mdxQuery)
    {
      // Prefix _NM with the solve order from SolveOrderUtil.getMaxMDXSolveOrder; no filler or tag
      // flags are set on the definition.
      return buildMDXAnyEasyValueExpr(factory, mdxQuery, measureHierarchy, "_NM", SolveOrderUtil.getMaxMDXSolveOrder());
    }

    public static MDXCalculatedMemberReference buildMDXFillerExpr(IXQENodeFactory factory, IHierarchy hiearrchy, MDXQuery mdxQuery)
    {
      // Delegates with a null context decoration, so no filler context is recorded.
      return buildMDXFillerExpr(factory, hiearrchy, mdxQuery, null);
    }

    public static MDXCalculatedMemberReference buildMDXFillerExpr(IXQENodeFactory factory, IHierarchy hiearrchy, MDXQuery mdxQuery, OLAPHierarchyDecoration contextDeco)
    {
      MDXCalculatedMemberReference cmRef = buildMDXAnyEasyValueExpr(factory,
                                                                  mdxQuery,
                                                                  hiearrchy,
                                                                  "_FT",
                                                                 SolveOrderUtil.getMaxMDXSolveOrder());
      // Marks the definition as a filler tag; the context decoration is stored only when given, so
      // a null leaves the definition without context.
      cmRef.getDefinition().setIsFillerTag();
      if (contextDeco!= null)
        cmRef.getDefinition().setFillerTagContext(contextDeco);
      return cmRef;
    }
    
  public static MDXCalculatedMemberReference buildMDXFillerMeasureExpr(IXQENodeFactory factory, IHierarchy hiearrchy, MDXQuery mdxQuery, int solveOrder)
  {
    // Delegates with a null context, so the definition is not marked as a filler tag.
    return buildMDXFillerMeasureExpr(factory, hiearrchy, mdxQuery, null, solveOrder);
  }

  public static MDXCalculatedMemberReference buildMDXFillerMeasureExpr(IXQENodeFactory factory, IHierarchy hiearrchy, MDXQuery mdxQuery, OLAPHierarchyDecoration contextDeco, int solveOrder)
  {
    MDXCalculatedMemberReference cmRef;
    
    // This filler always evaluates to NULL, whatever the query's null suppression, unlike the
    // any-easy-value members above.
    AbstractMDXNode nullValue = (AbstractMDXNode) factory.createNode(OLAPNodeTypeEnum.MDX_NULL);
    cmRef = buildMDXCalculatedMemberReference(factory,
                                               mdxQuery,
                                               hiearrchy,
                                               "_NULL",
                                               nullValue,
                                               solveOrder);
    
      // Only a list report summary rule context turns the member into a filler tag with that
      // context; any other decoration is ignored.
      if (contextDeco != null && contextDeco.getType() == LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE)
      {           
        cmRef.getDefinition().setIsFillerTag();
        cmRef.getDefinition().setFillerTagContext(contextDeco);
      }
      cmRef.getDefinition().setSolveOrder(solveOrder);
      // Turning off definition copying on the reference means later deep copies of this reference
      // do not get the copy treatment of the definition that a default reference would.
      cmRef.setCopyDefinition(false);
      
      return cmRef;
  }
  
    public static OLAPHierarchyDecoration getContextDeco(CogMDXGroup targetCogMDXGroup)
    {
        // Null-safe accessor: a null group gives a null decoration, which the filler builders
        // accept as no context.
        OLAPHierarchyDecoration contextDeco = null;

        CogMDXGroup contextGroup = targetCogMDXGroup;

        if (contextGroup != null)
            contextDeco = contextGroup.getOLAPHierarchyDecorationProperty();
        return contextDeco;
    }
    
    /*
     * Builds a tuple with the current member of the first hierarchy
     * and a filler tag for each of the other hierarchies.
     */
    public static MDXTuple buildCurrentMemberTuple(IXQENodeFactory factory, MDXQuery mdxQuery, List<IHierarchy> hierarchies)
    {
        return buildCurrentMemberTuple(factory, mdxQuery, hierarchies, null);
    }

    public static MDXTuple buildCurrentMemberTuple(IXQENodeFactory factory, MDXQuery mdxQuery, List<IHierarchy> hierarchies, OLAPHierarchyDecoration contextDeco)
    {
        // Each position i of the tuple corresponds to hierarchies.get(i); an empty list yields an
        // empty tuple.
        MDXTuple mdxTuple = (MDXTuple) factory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
        
        for(int i=0; i<hierarchies.size(); i++)
        {
            IXQEQueryNode memberExpr = null;           
            // Only the first hierarchy contributes its CurrentMember; every other hierarchy gets a
            // filler member, and each filler call registers a new calculated member definition on
            // the query, so a list of three hierarchies adds two definitions.
            if ( i==0 ) 
                memberExpr = buildMDXCurrentMemberExpr(factory, hierarchies.get(i));
            else
                memberExpr = buildMDXFillerExpr(factory,hierarchies.get(i), mdxQuery, contextDeco);
            
            mdxTuple.addChild(memberExpr);
        }
        
        return mdxTuple;
    }

    public static MDXFilter buildMDXFilterExpr(IXQENodeFactory factory, AbstractMDXSet abstractMDXSet, AbstractMDXBooleanExpression cond)
    {
        // Filter with the set first and the condition second, following the MDX argument order.
        MDXFilter mdxFilter = (MDXFilter)factory.createNode(OLAPNodeTypeEnum.MDX_FILTER);
        mdxFilter.addChild(abstractMDXSet);
        mdxFilter.addChild(cond);
        return mdxFilter;
        
    }
    
    // Returns a Head(set1, subexpr) expression where subexpr is 1 when Head(set2).Count is 0 and 0 otherwise.
    public static MDXHeadTailFunction firstFromSet1WhenSet2IsEmpty(AbstractMDXSet set1, AbstractMDXSet set2, IXQENodeFactory nodeFactory)
    {
        // Head(set2) keeps at most the first element of set2, so the count below is 0 or 1
        // whatever the size of set2.
        MDXHeadTailFunction mdxHead = buildMDXHeadExpr(nodeFactory,set2);
        MDXCount mdxCount = buildMDXCountExpr(nodeFactory,mdxHead, true);
        MDXNumericConstant zero = buildMDXNumericConstant(nodeFactory, XQEIntegerPool.getInteger(0));
        // Compares that count with zero using operator code 1; the count includes empty tuples
        // because the flag passed above is true.
        MDXComparisonOperator suppressionCondition = buildMDXComparisonExpr(nodeFactory, 1, mdxCount, zero);
        MDXNumericConstant one = buildMDXNumericConstant(nodeFactory, XQEIntegerPool.getInteger(1));
        // A second zero constant is built because the first one is already attached under the
        // comparison and is also needed as the IIF's else value.
        zero = buildMDXNumericConstant(nodeFactory, XQEIntegerPool.getInteger(0));
        MDXNumericIIF mdxIIF = buildMDXNumericIIFExpr(nodeFactory, suppressionCondition, one,zero);
        mdxHead = buildMDXHeadExpr(nodeFactory, set1, mdxIIF);
        // The head is marked for unbalanced head suppression; for an empty set2 the result is
        // Head(set1, 1), otherwise Head(set1, 0).
        mdxHead.setUnbalancedHeadSuppression(true);
        return mdxHead;
    }
    
    /**
     * Removes an outer Order so that only the ordered set is used; other sets, or an Order whose
     * children fail validation, are returned unchanged.
     */
    private static AbstractMDXSet getFirstChildFromOrder(AbstractMDXSet abstractMDXSet)
    {
        if(abstractMDXSet.validateChildCategories() && abstractMDXSet.getType() == OLAPNodeTypeEnum.MDX_ORDER)
        {
            abstractMDXSet = (AbstractMDXSet) abstractMDXSet.getChild(0);
        }
        return abstractMDXSet;
    }

    /**
     * Builds the leaves of the inner set on the ragged hierarchy that have no counterpart in the
     * outer sets: Except(innerSetOrContextSet, Generate(outerSets, contextSet) ALL). The context
     * set ties inner levels to the current outer member through Descendants or Ancestors, chosen
     * by how the outer and inner projected levels lie relative to each other.
     */
    public static MDXExcept buildRaggedOrphanLeavesForNestedSet(AbstractMDXSet[] missingOuterV5GroupProjSets,
                                                                IXQENodeFactory nodeFactory,
                                                                AbstractMDXSet innerV5GroupProjSet,
                                                                boolean useCurrMemberDescendants)
    {
        MDXLevelInfo innerLevelInfo = innerV5GroupProjSet.getLevelInfo();
        // The ragged hierarchy is taken as the first projected hierarchy of the inner set, and
        // every level comparison below uses only that hierarchy.
        IHierarchy raggedHierarchy = 
                  innerV5GroupProjSet.getHierarchyInfo().getProjectedHierarchy(0);
        // The outer levels start from the first outer set and are merged with every further one,
        // so for outer sets at levels 1 and 2 outerLevelInfo projects both levels.
        MDXLevelInfo outerLevelInfo = new MDXLevelInfo();
        outerLevelInfo.appendProjectedHierarchy(missingOuterV5GroupProjSets[0].getLevelInfo(), raggedHierarchy);
        for(int i = 1; i < missingOuterV5GroupProjSets.length; i++)
        {
            MDXLevelInfo currLevelInfo =
                          missingOuterV5GroupProjSets[i].getLevelInfo();
            outerLevelInfo.unionProjectedLevels(currLevelInfo,raggedHierarchy);
        }      
        AbstractMDXSet contextDependentInnerSet = null;
        // A single outer level that matches the inner levels exactly is rejected with an internal
        // error, so the cases below only handle outer and inner levels that differ.
        if( (outerLevelInfo.getNumProjectedLevels(raggedHierarchy) == 1) &&
            outerLevelInfo.compareProjectedLevels(innerLevelInfo) )
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
        }
        //If outerLevelInfo and innerLevelInfo share levels
        else if(outerLevelInfo.projectedLevelsOverlap(innerLevelInfo))
        {
            // For overlapping levels both directions are needed: for each inner level,
            // Descendants(CurrentMember, level) and Ancestors(CurrentMember, level) are both added
            // to one set, so two inner levels give four elements.
            contextDependentInnerSet = (MDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
            for(int i = 0; i < innerLevelInfo.getNumProjectedLevels(raggedHierarchy); i++)
            {
                MDXDescendants descendants = 
                MDXBuilder.buildMDXDescendantsExpr(nodeFactory,
                                                   MDXBuilder.
                                                   buildMDXCurrentMemberExpr
                                                   (nodeFactory,raggedHierarchy),
                                                   innerLevelInfo.
                                                   getProjectedLevel(raggedHierarchy, i),
                                                   0);
                MDXAncestors ancestors =
                   MDXBuilder.buildMDXAncestorsExpr(nodeFactory,
                                                    MDXBuilder.
                                                    buildMDXCurrentMemberExpr(nodeFactory,
                                                            raggedHierarchy),
                                                    innerLevelInfo.
                                                    getProjectedLevel(raggedHierarchy, i));
                contextDependentInnerSet.addChild(descendants);
                contextDependentInnerSet.addChild(ancestors);
            }
        }
        //If the lowest outer level lies above the highest inner level
        else if(outerLevelInfo.getLowestProjectedLevel(raggedHierarchy).getIndex()
                < innerLevelInfo.getHighestProjectedLevel(raggedHierarchy).getIndex())
        {
          // With several inner levels the descendants are collected in a set; with exactly one,
          // the single Descendants node is used directly without a set around it.
          if(innerLevelInfo.getNumProjectedLevels(raggedHierarchy) > 1)
            contextDependentInnerSet = (MDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
          for(int i = 0; i < innerLevelInfo.getNumProjectedLevels(raggedHierarchy); i++)
          {
              MDXDescendants descendants =
                  MDXBuilder.buildMDXDescendantsExpr(nodeFactory,
                                                   MDXBuilder.
                                                   buildMDXCurrentMemberExpr
                                                   (nodeFactory, raggedHierarchy),
                                                   innerLevelInfo.
                                                   getProjectedLevel(raggedHierarchy, i),
                                                   0);
            
              if(innerLevelInfo.getNumProjectedLevels(raggedHierarchy) > 1)
                  ((MDXSet)contextDependentInnerSet).addChild(descendants);
              else
                  contextDependentInnerSet = descendants;
          }
        }
        //Otherwise the outer levels lie below the inner ones
        else 
        {
          // Remaining case, outer levels below the inner ones: the inner member is reached through
          // Ancestors of the outer current member, again wrapped in a set only for several inner
          // levels.
          if(innerLevelInfo.getNumProjectedLevels(raggedHierarchy) > 1)
              contextDependentInnerSet = (MDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);

          for(int i = 0; i < innerLevelInfo.getNumProjectedLevels(raggedHierarchy); i++)
          {
              MDXAncestors ancestors =
                  MDXBuilder.buildMDXAncestorsExpr(nodeFactory,
                                                    MDXBuilder.
                                                    buildMDXCurrentMemberExpr(nodeFactory,
                                                              raggedHierarchy),
                                                    innerLevelInfo.
                                                    getProjectedLevel(raggedHierarchy, i));
              if(innerLevelInfo.getNumProjectedLevels(raggedHierarchy) > 1)
                ((MDXSet)contextDependentInnerSet).addChild(ancestors);
              else
                contextDependentInnerSet = ancestors;
          }
        }
        // When the inner set projects only explicit members, the context set is narrowed to those
        // members through an Intersect with ALL over a copy of the inner set.
        if(innerV5GroupProjSet.projectsOnlyExplicitMembers(raggedHierarchy))
        {
          MDXIntersect mdxIntersect = (MDXIntersect)
                           nodeFactory.createNode(OLAPNodeTypeEnum.MDX_INTERSECT);
          mdxIntersect.addChild(nodeFactory.deepCopyNode(innerV5GroupProjSet));
          mdxIntersect.addChild(contextDependentInnerSet);
          mdxIntersect.setAll(true);
          contextDependentInnerSet = (AbstractMDXSet)mdxIntersect;          
        }
        AbstractMDXSet missingOuter = null;
        // Outer sets are deep-copied after their Order wrapper is removed; one outer set is used
        // as it is, several are combined into one set expression.
        if(missingOuterV5GroupProjSets.length == 1)
        {
            AbstractMDXSet outer = getFirstChildFromOrder(missingOuterV5GroupProjSets[0]);
            missingOuter = (AbstractMDXSet)nodeFactory.deepCopyNode(outer);
        }
        else
        {
            AbstractMDXSet[] missingOuters = 
                       new AbstractMDXSet[missingOuterV5GroupProjSets.length];
            for(int i = 0; i < missingOuterV5GroupProjSets.length; i++)
            {
                AbstractMDXSet outer = 
                       getFirstChildFromOrder(missingOuterV5GroupProjSets[i]);
                missingOuters[i] = 
                    (AbstractMDXSet)nodeFactory.deepCopyNode(outer);
            }
            missingOuter =  buildMDXSetExpr(nodeFactory, missingOuters);
        }
        MDXGenerate mdxGenerate = buildMDXGenerateExpr(nodeFactory, 
                                                        missingOuter, 
                                                        contextDependentInnerSet);
        // ALL keeps duplicate results of the generate, matching the ALL flag on the Intersect
        // above.
        mdxGenerate.setAll(true);
        AbstractMDXSet set = null;
        // The left side of the Except is either a copy of the context set, taken after it was
        // attached to the generate, or a copy of the whole inner set; both are copies so the
        // inputs stay where they are.
        if(useCurrMemberDescendants)
        {
            set = (AbstractMDXSet)
                  nodeFactory.deepCopyNode(contextDependentInnerSet);
        }
        else
        {
            set = (AbstractMDXSet)nodeFactory.deepCopyNode(innerV5GroupProjSet);
        }
        MDXExcept mdxExcept = buildMDXExceptExpr(nodeFactory,
                                                  set,
                                                  (AbstractMDXSet)mdxGenerate,
                                                  false);
        return mdxExcept;
    }
    

   /**
     *  
     * Constructs an expression that provides a set containing all members within a given hierarchy that are leaf members 
     * or are projected earlier on the edge than the set's lowest projected level.
     * 
     * @param factory the node factory used in this method
     * @param mdxQuery the MDX query where this expression is being generated
     * @param hierarchy the hierarchy to use to construct the expression
     * @param levelInfo the level information
     * 
     * @return the expression
     * 
     */
    public static AbstractMDXSet generateLeafMembersToLowestProjectedLevel(IXQENodeFactory factory, MDXQuery mdxQuery, IHierarchy hierarchy, MDXLevelInfo levelInfo)
    {
        // Zero projected levels on the hierarchy are rejected, because the lowest level used below
        // would be missing.
        if(levelInfo.getNumProjectedLevels(hierarchy) == 0)
            throw new XQERuntimeException();
        
        ILevel lowestProjectedLevel = levelInfo.getLowestProjectedLevel(hierarchy);
        
        // With several levels on an unbalanced hierarchy, or a ragged one above its lowest level,
        // leaf members may lie on upper levels too
        if(levelInfo.getNumProjectedLevels(hierarchy) > 1 &&
            (hierarchy.isUnbalanced() || 
           (hierarchy.isRagged() && lowestProjectedLevel.getIndex() != hierarchy.getLevelCount() - 1)))
        {
            List<ILevel> levels = levelInfo.getProjectedLevels(hierarchy);
            // The first list entry is taken as the highest level and the last as the lowest; the
            // code relies on the list being ordered from top to bottom.
            int highestLevelIndex = levels.get(0).getIndex(), lowestLevelIndex = levels.get(levels.size()-1).getIndex();
            // the result
            AbstractMDXSet leafMemberSet = (MDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);
            
            // The set of all leaf member candidates when generating ancestors
            AbstractMDXSet upperLevelsLeafMemberCandidates = (MDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);
            // Candidates are the members of every projected level except the lowest, here levels 1
            // and 2.
            for(int i = 0; i < levels.size()-1; i++)
            {
                MDXMembers mdxMembers = MDXBuilder.buildMDXMembersExpr(factory, levels.get(i));
                mdxMembers.flagContextIndependent();
                upperLevelsLeafMemberCandidates.addChild(mdxMembers);
            }
            // The set of all non-leaf members when generating ancestors
            AbstractMDXSet upperLevelNonLeafMembers = (MDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);
            // This loop walks the hierarchy's level indexes from just below the highest projected
            // level down to the lowest, here indexes 2 and 3, including levels that are not
            // projected.
            for (int i = highestLevelIndex+1; i <= lowestLevelIndex; i++)
            {
                MDXMembers mdxMembers = MDXBuilder.buildMDXMembersExpr(factory, hierarchy.getLevel(i));
                mdxMembers.flagContextIndependent();
                upperLevelNonLeafMembers.addChild(mdxMembers);
            }
            
            // Ascendants of each of those members' parents collects every member that has a child,
            // so the set holds the non-leaf members at or below the highest projected level.
            upperLevelNonLeafMembers = MDXBuilder.buildMDXGenerateExpr(factory, upperLevelNonLeafMembers,
                                        MDXBuilder.buildMDXAscendantsExpr(factory, MDXBuilder.buildMDXParentExpr(factory, MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy))));
            // All upper level leaf members, from highest level in levels to level before lowest level in levels
            AbstractMDXSet upperLevelLeafMembers = MDXBuilder.buildMDXExceptExpr(factory, upperLevelsLeafMemberCandidates, upperLevelNonLeafMembers, false);
            // Candidates minus non-leaf members leaves the upper-level leaves, to which all
            // members of the lowest level are added.
            leafMemberSet.addChild(upperLevelLeafMembers);
            MDXMembers mdxMembers = MDXBuilder.buildMDXMembersExpr(factory, levels.get(levels.size()-1));
            mdxMembers.flagContextIndependent();
            leafMemberSet.addChild(mdxMembers);
            // The result is registered as a named set with an empty suffix, so the query gains a
            // definition and the caller receives a reference to it.
            leafMemberSet = MDXBuilder.buildMDXNamedSet(factory, mdxQuery, "", leafMemberSet);
            return leafMemberSet;
        }

        
        // Single-level or balanced case: Members of the lowest level, flagged context independent
        // and returned without a named set.
        MDXMembers mdxMembers = MDXBuilder.buildMDXMembersExpr(factory, lowestProjectedLevel);
        mdxMembers.flagContextIndependent();
        return mdxMembers;
    }

    public static AbstractMDXSet generateLeafMembersToLowestProjectedLevelEx(IXQENodeFactory factory, MDXQuery mdxQuery, IHierarchy hierarchy, MDXLevelInfo levelInfo)
    {
        // Same contract as the method above, with a different expression for the unbalanced case:
        // every member is tested with IsLeaf instead of being compared against ancestors.
        if(levelInfo.getNumProjectedLevels(hierarchy) == 0)
            throw new XQERuntimeException();
        
        ILevel lowestProjectedLevel = levelInfo.getLowestProjectedLevel(hierarchy);
        
        // With several levels on an unbalanced hierarchy, or a ragged one above its lowest level,
        // leaf members may lie on upper levels too
        if(levelInfo.getNumProjectedLevels(hierarchy) > 1 &&
            (hierarchy.isUnbalanced() || 
           (hierarchy.isRagged() && lowestProjectedLevel.getIndex() != hierarchy.getLevelCount() - 1)))
        {
            MDXGenerate mdxGenerate = (MDXGenerate)factory.createNode(OLAPNodeTypeEnum.MDX_GENERATE);
            List<ILevel> levels = levelInfo.getProjectedLevels(hierarchy);
            // When the projected levels cover every level of the hierarchy, Hierarchy.Members
            // replaces one Members entry per level.
            if(levels.containsAll(hierarchy.getLevels()))
            {
                MDXMembers mdxMembers = buildMDXMembersExpr(factory, buildMDXBaseHierarchyExpr(factory, hierarchy));
                mdxMembers.flagContextIndependent();
                mdxGenerate.addChild(mdxMembers);
            }
           else
           {
               MDXSet mdxSet = (MDXSet)factory.createNode(OLAPNodeTypeEnum.MDX_SET);
               for(ILevel level : levels)
               {
                   MDXMembers mdxMembers = buildMDXMembersExpr(factory, level);
                   mdxMembers.flagContextIndependent();
                   mdxSet.addChild(mdxMembers);
               }
                mdxGenerate.addChild(mdxSet);
            }
            // For each member of the generated set, Head({CurrentMember},
            // IIF(IsLeaf(CurrentMember), 1, 0)) keeps the member when it is a leaf and yields an
            // empty set otherwise.
            MDXNumericIIF mdxIIF = MDXBuilder.buildMDXNumericIIFExpr(factory, MDXBuilder.buildMDXIsLeafExpr(factory, MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy)), 
                                                                MDXBuilder.buildMDXNumericConstant(factory, 1), MDXBuilder.buildMDXNumericConstant(factory, 0));
            MDXHeadTailFunction mdxHead = MDXBuilder.buildMDXHeadExpr(factory, MDXBuilder.buildMDXSetExpr(factory, MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy)), mdxIIF);
            mdxGenerate.addChild(mdxHead);
            // As in the method above, the generate expression is registered as a named set with an
            // empty suffix and its reference is returned.
            return MDXBuilder.buildMDXNamedSet(factory, mdxQuery, "", mdxGenerate);
        }
        else
        {
        // The simple case also matches the method above: Members of the lowest projected level,
        // flagged context independent.
        MDXMembers mdxMembers = MDXBuilder.buildMDXMembersExpr(factory, lowestProjectedLevel);
        mdxMembers.flagContextIndependent();
        return mdxMembers;
    }
    }

    
    /**
     *  
     * Creates an expression that computes the set of leaf descendants of
     * [CurrentMember] to a given level <code>level</code>.
     * 
     * @param factory the same node factory as the one owned by <code>mdxQuery</code>
     * @param mdxQuery the query containing <code>level</code>
     * @param level a level in a given hierarchy
     * @return the expression described above
     * 
     */
    public static AbstractMDXSet createLeafDescendantsOfCurrentMemberToLevel(IXQENodeFactory factory, MDXQuery mdxQuery, ILevel level)
    {
        IHierarchy hierarchy = level.getHierarchy();
        
        // A balanced hierarchy, or a ragged one where the target is its last level, needs no leaf
        // filtering; Descendants with range flag 0 is returned.
        if(!hierarchy.isUnbalanced() &&
            (!hierarchy.isRagged() ||
              level.getIndex() == hierarchy.getLevelCount() - 1))
        {
            // no unbalanced descendants involved, just use regular descendants
            return MDXBuilder.buildMDXDescendantsExpr(factory, MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy), level, 0);
        }
        
        // Here, we need to be careful, as the hierarchy is either unbalanced or ragged with
        //    the requested level not being the lowest level in the hierarchy
        
        // Create the expression Leaves[CurrentMember].Intersect([CurrentMember].Descendants(Level, leaves decoration))
        int levelIndex = level.getIndex();
        // Levels from the top down to the target level are projected; for a target at index 2 the
        // sublist holds the levels at indexes 0, 1 and 2.
        List<ILevel> currMemLevels = hierarchy.getLevels().subList(0, levelIndex + 1);
        MDXLevelInfo levelInfo = new MDXLevelInfo();
        levelInfo.addProjectedLevels(currMemLevels);
        AbstractMDXSet leafMembers = generateLeafMembersToLowestProjectedLevel(factory, mdxQuery, hierarchy, levelInfo);
        
        MDXCurrentMember mdxCurrentMember = MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy);
        // Descendants with range flag 5, restricted to the leaf members above through an Intersect
        // without ALL.
        MDXDescendants mdxDescendants = MDXBuilder.buildMDXDescendantsExpr(factory, mdxCurrentMember, level, 5);
        
        return MDXBuilder.buildMDXIntersectExpr(factory, mdxDescendants, leafMembers, false);
    }

    /**
     * Create an expression that provides the leaf members of a set when expanded to a given level
     */
    /**
     * The aggregation set of a set that projects at most one tuple: the set itself rather than its
     * leaf members at the level; a set above the level is flagged (SLOrMDFOnHigherlevel) so that
     * it is aggregated from its own level.
     */
    public static AbstractMDXSet generateSetAboveLevel(IXQENodeFactory factory, MDXQuery mdxQuery, AbstractMDXSet set, ILevel level)
    {
        // The copy is always returned; the flag is set only when the set's lowest projected level
        // lies above the target level, for example set level index 1 against target index 3.
        AbstractMDXSet newSet = (AbstractMDXSet)factory.deepCopyNode(set);
        ILevel setLowestLevel = set.getLevelInfo().getLowestProjectedLevel(level.getHierarchy());
        // A set with no projected level on the target's hierarchy gives null here and is returned
        // unflagged.
        if (setLowestLevel != null && setLowestLevel.getIndex() < level.getIndex())
        {
            newSet.setSLOrMDFOnHigherlevelProperty(Boolean.TRUE);
        }
        return newSet;
    }

    public static AbstractMDXSet generateLeafMembersToLevel(IXQENodeFactory factory, MDXQuery mdxQuery, AbstractMDXSet set, ILevel level)
    {
        // All level checks use the target level's hierarchy, which must be the set's only
        // projected hierarchy.
        IHierarchy hierarchy = level.getHierarchy();

        // Get the high and low levels involved.
        MDXLevelInfo setLevelInfo = set.getLevelInfo();
        
        // Make sure the context set only contains a single edge projection.
        if(setLevelInfo.getHierarchyInfo().getNumProjectedHierarchies() != 1 ||
                setLevelInfo.getHierarchyInfo().getProjectedHierarchy(0) != hierarchy)
            set.throwInternalError("Invalid AbstractMDXSet operand.");
        
        ILevel setHighestLevel = setLevelInfo.getHighestProjectedLevel(hierarchy);
        ILevel setLowestLevel = setLevelInfo.getLowestProjectedLevel(hierarchy);
 
        // A set without projected levels on the hierarchy yields an empty set built from the set's
        // hierarchies.
        if(setHighestLevel == null || setLowestLevel == null)
        {
            return MDXBuilder.buildEmptySet(factory, set);
        }
        
        // If the target level is the same as the only level, return:
        //  dfset (leaf member)
        if(setLevelInfo.getNumProjectedLevels(hierarchy) == 1 &&
                level.getIndex() == setLowestLevel.getIndex())
        {
            return (AbstractMDXSet)factory.deepCopyNode(set);
        }
        
        // Inside a single-unreferenced-hierarchy MDF node, with exactly one unprocessed MDF on
        // this hierarchy, the set is returned as a copy flagged as lying above the level instead
        // of being expanded.
        if (set.getAncestorOfType(OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY) !=null)
        {
            // get the unprocessed mdf on the same hierarchy
            List<?> mdfList = DFSLAggrUtil.getUnprocessedMDFsOnHierarchy(mdxQuery, hierarchy);       
            if (mdfList.size() == 1) // only one mdf, mdf will take care of it
            {
                AbstractMDXSet newSet = (AbstractMDXSet)factory.deepCopyNode(set);
                newSet.setSLOrMDFOnHigherlevelProperty(new Boolean(true));
                return newSet;
            }
        }

        ILevel queryHighestReferencedLevel = mdxQuery.getHighestReferencedLevel(hierarchy);
        ILevel querylowestProjectedLevel = mdxQuery.getLevelInfo().getLowestProjectedLevel(hierarchy);
        
        // For a single-level set, expansion is skipped when the set sits at or above the query's
        // highest referenced level and the target is at or above the query's lowest projected
        // level; both query levels must exist, otherwise expansion goes ahead.
        if ((setLevelInfo.getNumProjectedLevels(hierarchy) == 1)&&
             (queryHighestReferencedLevel != null))
        {
            if(setLowestLevel.getIndex() <= queryHighestReferencedLevel.getIndex() &&
                     (querylowestProjectedLevel != null && level.getIndex() <= querylowestProjectedLevel.getIndex() ))
                {
                   //the same level slicer reference is used on the dfset with one or more descendants at higher levels 
                    AbstractMDXSet newSet = (AbstractMDXSet)factory.deepCopyNode(set);
                    newSet.setSLOrMDFOnHigherlevelProperty(new Boolean(true));
                    return newSet;
                }
        } 
           

        // General case: Generate ALL over a copy of the set, with descendants of each member
        // computed in the second argument.
        MDXGenerate mdxGenerate = (MDXGenerate)factory.createNode(OLAPNodeTypeEnum.MDX_GENERATE);
        mdxGenerate.addChild(factory.deepCopyNode(set));
        mdxGenerate.setAll(true);

        // Same test as createLeafDescendantsOfCurrentMemberToLevel: an unbalanced hierarchy, or a
        // ragged one with a target above its last level, needs leaf filtering.
        boolean generateUnbalancedLeaves = hierarchy.isUnbalanced() || (hierarchy.isRagged() && level.getIndex() != hierarchy.getLevelCount() - 1);

        if(!generateUnbalancedLeaves)
        {
            //    create the optimized expression
            //  dfset + [CurrentMember].Descendants(level)
            MDXDescendants mdxDescendants = MDXBuilder.buildMDXDescendantsExpr(factory, MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy), level, 0);
            // Balanced case: Generate(set, Descendants(CurrentMember, level)), returned without
            // any leaf filtering.
            mdxGenerate.addChild(mdxDescendants);
            return mdxGenerate;
        } 
        else
        {
            // OK we need to generate the intersection of the dfset and descendants of current member to the lowest projected level,
            //  intersected with the leaf members to the lowest projected level

            MDXDescendants mdxDescendants = MDXBuilder.buildMDXDescendantsExpr(factory, MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy), level, 5);
            mdxGenerate.addChild(mdxDescendants);

            
            // Leaf levels run from the set's highest level down to the target; a set at index 1
            // and target at index 3 give levels 1, 2 and 3.
            List<ILevel> leafLevels = hierarchy.getLevels().subList(setHighestLevel.getIndex(), level.getIndex() + 1);
            MDXLevelInfo levelInfo = new MDXLevelInfo();
            levelInfo.addProjectedLevels(leafLevels);
            AbstractMDXSet leafSet = generateLeafMembersToLowestProjectedLevel(factory, mdxQuery, hierarchy, levelInfo);
            // The final Intersect keeps duplicates so that it does not change the result of the
            // Generate ALL it wraps.
            return MDXBuilder.buildMDXIntersectExpr(factory, mdxGenerate, leafSet, true);
        }
    }
    
    /**
     *  Create an expression that provides the leaf members of descendants of a given member
     * to a given level  
     *  Precondition: <srcMember>'s levelInfo must only contain one projected level, and 
     *               must be above the level argument   
     */
    public static AbstractMDXSet generateLeafDescendantsToLevel(IXQENodeFactory factory, MDXQuery mdxQuery, AbstractMDXMember member, ILevel level)
    {
        // Works like generateLeafMembersToLevel but for one member rather than a set, so no
        // Generate is needed and Descendants is applied to the member itself.
        IHierarchy hierarchy = level.getHierarchy();

        // Get the high and low levels involved.
        MDXLevelInfo memberLevelInfo = member.getLevelInfo();
        
        // Make sure the context set only contains a single edge projection.
        if(memberLevelInfo.getHierarchyInfo().getNumProjectedHierarchies() != 1 ||
                memberLevelInfo.getHierarchyInfo().getProjectedHierarchy(0) != hierarchy)
            member.throwInternalError("Invalid AbstractMDXMember operand.");
        
        ILevel memberHighestLevel = memberLevelInfo.getHighestProjectedLevel(hierarchy);
        ILevel memberLowestLevel = memberLevelInfo.getLowestProjectedLevel(hierarchy);

        // If the target level is the same as the only level,
        // dfmember is the only member, return:
        //  dfmember
        if(memberLevelInfo.getNumProjectedLevels(hierarchy) == 1 &&
                level.getIndex() == memberLowestLevel.getIndex())
        {
            // A member already at the target level is returned as the one-element set {member}.
            return MDXBuilder.buildMDXSetExpr(factory, member);
        }
        
        boolean generateUnbalancedLeaves = hierarchy.isUnbalanced() ||
             (hierarchy.isRagged() && level.getIndex() != hierarchy.getLevelCount() - 1);

        if(!generateUnbalancedLeaves)
        {

            //    create the optimized expression
            //  dfmember.Descendants(level)
            return  MDXBuilder.buildMDXDescendantsExpr(factory, member, level, 0);
        }
        else
        {
            //OK we need to generate the intersection of the dfmember and descendants of current member to the lowest projected level,
            //intersected with the leaf members to the lowest projected level

            MDXDescendants mdxDescendants = MDXBuilder.buildMDXDescendantsExpr(factory, member, level, 5);          

            // subList's upper bound is exclusive, so adding 1 here includes the target level
            // itself in the leaf levels. This matches
            // generateLeafMembersToLevel.
            List<ILevel> leafLevels = hierarchy.getLevels().subList(memberHighestLevel.getIndex(), level.getIndex() + 1);
            MDXLevelInfo levelInfo = new MDXLevelInfo();
            levelInfo.addProjectedLevels(leafLevels);
            AbstractMDXSet leafSet = generateLeafMembersToLowestProjectedLevel(factory, mdxQuery, hierarchy, levelInfo);
            // ALL on the Intersect keeps duplicates, matching generateLeafMembersToLevel.
            return MDXBuilder.buildMDXIntersectExpr(factory, mdxDescendants, leafSet, true);
        }
    }

    
    public static AbstractMDXSet intersectSetWithDescendantsOfCurrentMember(IXQENodeFactory factory, AbstractMDXSet set)
    {
        // Precondition: well-formed set projecting a single hierarchy to a single level
     
        MDXLevelInfo levelInfo = set.getLevelInfo();
        // Only the first projected hierarchy is used; the comment above states the
        // single-hierarchy precondition.
        IHierarchy hierarchy = levelInfo.getHierarchyInfo().getProjectedHierarchy(0);
        
        MDXDescendants mdxDescendants = null;
        ILevel setLowestLevel = levelInfo.getLowestProjectedLevel(hierarchy);
        // A set without projected levels becomes an empty set; the lowest level read just above is
        // null in that case and is not used.
        if(levelInfo.getNumProjectedLevels(hierarchy) == 0)
        {
            return MDXBuilder.buildEmptySet(factory, set);
        }        
        // Several projected levels use range flag 5 and a single level uses flag 0; both descend
        // from CurrentMember to the set's lowest level.
        if(levelInfo.getNumProjectedLevels(hierarchy) > 1)
        mdxDescendants = MDXBuilder.buildMDXDescendantsExpr(factory, MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy), setLowestLevel, 5);
        else
        mdxDescendants = MDXBuilder.buildMDXDescendantsExpr(factory, MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy), setLowestLevel, 0);
        
        MDXIntersect mdxIntersect = (MDXIntersect) factory.createNode(OLAPNodeTypeEnum.MDX_INTERSECT);
        mdxIntersect.addChild(mdxDescendants);
        // A set with a parent is detached and moved into the Intersect, so it leaves its old place
        // and the caller must put the returned node there; a set without a parent is attached
        // directly.
        if(set.getParent() != null)
        mdxIntersect.addChild(set.getParent().detachChild(set));
        else
        mdxIntersect.addChild(set);
        return mdxIntersect;
    }

    public static AbstractMDXSet intersectSetWithCurrentMember(IXQENodeFactory factory, AbstractMDXSet set)
    {
        // Precondition: <set>'s LevelInfo contains only one projected hierarchy
        
        MDXHierInfo hierInfo = set.getHierarchyInfo();
        // More or fewer than one projected hierarchy is reported through throwInternalError.
        if(hierInfo.getNumProjectedHierarchies() != 1)
            set.throwInternalError("Set does not contain one hierarchy.");
        IHierarchy hierarchy = hierInfo.getProjectedHierarchy(0);


        // use dfset * [CurrentMember]
                MDXIntersect mdxIntersect = (MDXIntersect) factory.createNode(OLAPNodeTypeEnum.MDX_INTERSECT);
        MDXCurrentMember currentMember = MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy);
        MDXSet mdxSet = (MDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);
        mdxSet.addChild(currentMember);
        mdxIntersect.addChild(mdxSet);
        // As in the descendants variant, the set is detached from any parent before being moved
        // under the Intersect.
        if(set.getParent() != null)
                    mdxIntersect.addChild(set.getParent().detachChild(set));
        else
        mdxIntersect.addChild(set);
        return mdxIntersect;
    }
    
    public static AbstractMDXSet intersectSetWithAncestorsOfCurrentMember(IXQENodeFactory factory, AbstractMDXSet set)
    {
        // Precondition: well-formed set projecting a single hierarchy to a single level
     
        MDXLevelInfo levelInfo = set.getLevelInfo();
        IHierarchy hierarchy = levelInfo.getHierarchyInfo().getProjectedHierarchy(0);

        AbstractMDXSet mdxAncestors = null;
        
        ILevel setLowestLevel = levelInfo.getLowestProjectedLevel(hierarchy);
        
        // A set without projected levels becomes an empty set instead of an Ancestors expression.
        if(levelInfo.getNumProjectedLevels(hierarchy) == 0)
        {
            return MDXBuilder.buildEmptySet(factory, set);
        }
        
        // Ancestors of the current member at the set's lowest projected level; for example, with a
        // set at level 1, the Intersect keeps the current member's level-1 ancestor when it is in
        // the set.
        mdxAncestors =  MDXBuilder.buildMDXAncestorsExpr(factory, MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy), setLowestLevel);
        
        MDXIntersect mdxIntersect = (MDXIntersect) factory.createNode(OLAPNodeTypeEnum.MDX_INTERSECT);
        mdxIntersect.addChild(mdxAncestors);
        // Same detach-and-move rule as the other intersect helpers.
        if(set.getParent() != null)
                mdxIntersect.addChild(set.getParent().detachChild(set));
        else
                mdxIntersect.addChild(set);
        return mdxIntersect;
    }
    
    /**
     * Constructs an expression that introduces missing set's correlation predicate based on
     * <code>targetLevelInfo</code>.
     * <p>
     * Preconditions:
     *    <code>setLevelInfo</code> tries to collapse onto a single hierarchy[0]
     *    <code>targetLevelInfo</code> MUST only collapse onto a hierarchy[0]
     * <p>
     * Result:
     *  1: if <code>setLevelInfo</code> and <code>targetLevelInfo</code> are not projected to
     *     the same single level, the two sets are correlated as follows:
     *   1.1: if LowestLevelOf(<code>setLevelInfo</code>) <= HighestLevelOf(<code>targetLevelInfo</code>)
     *        return <tt>CurrentMember.Descendants(lowest level of <code>targetLevelInfo</code>)</tt>
     *   1.2: if HighestLevelOf(<code>setLevelInfo</code>) >= LowestLevelOf(<code>targetLevelInfo</code>) 
     *        AND if <code>targetLevelInfo</code> is only projected to a single level,
     *        return <tt>CurrentMember.Ancestors(lowest level of <code>targetLevelInfo</code>)</tt>
     *   1.3: if HighestLevelOf(<code>setLevelInfo</code>) >= LowestLevelOf(<code>targetLevelInfo</code>)
     *        AND if <code>targetLevelInfo</code> is projected to more than one level,
     *        return <tt>CurrentMember.Ascendants</tt>
     *   1.4: otherwise, if <code>targetLevelInfo</code> is only projected to a single level, then
     *       return <tt>{CurrentMember.Ancestors(lowest level of <code>targetLevelInfo</code>),
     *                   CurrentMember.Descendants(lowest level of <code>targetLevelInfo</code>)
     *                  }</tt>
     *   1.5: otherwise return <tt>{CurrentMember.Parent.Ascendants,
     *                   CurrentMember.Descendants(lowest level of <code>targetLevelInfo</code>)}</tt>
     *
     * <p>
     * 2: if <code>setLevelInfo</code> and <code>targetLevelInfo</code> are projected to the
     *    same single level, no additional correlation set is needed; returns null.
     *
     * <p>
     * 3: <code>setLevelInfo</code> is empty, returns null.
     *
     * <p>
     * 4: <code>targetLevelInfo</code> is empty, returns null
     *    
     * 
     * @param factory the node factory used to create nodes
     * @param setLevelInfo the level info indicating the set's correlation predicates
     * @param targetLevelInfo the target for the <code>setLevelInfo</code> to correlate to
     * @return the expression to be appended onto the set as the correlation predicate
     *         without any semantic change.
     */
    public static AbstractMDXSet correlateSetToLevels(IXQENodeFactory factory,
                                                      MDXLevelInfo setLevelInfo,
                                                      MDXLevelInfo targetLevelInfo)
    {
        // Ignore sets projected to more than 1 hierarchy.
        IHierarchy hierarchy =
              setLevelInfo.getHierarchyInfo()
                          .getProjectedHierarchy(0);
        
        // Each null return here matches cases 2 to 4 of the method's documentation.
        if( setLevelInfo.getNumProjectedLevels(hierarchy) == 0 ||
            ( (setLevelInfo.getNumProjectedLevels(hierarchy) == 1)  &&
                setLevelInfo.compareProjectedLevels(targetLevelInfo)
            )||
             targetLevelInfo.getNumProjectedLevels(hierarchy) == 0
            )
        {
            return null;          
        }
        
        AbstractMDXSet correlationSet = null;
                        
        // The set-prefixed locals hold the target's highest and lowest level indexes and the
        // dfSet-prefixed ones hold the set's, so the tests below compare set levels against target
        // levels.
        int setHighestLevelIndex = targetLevelInfo.getHighestProjectedLevel(hierarchy).getIndex();
        int setLowestLevelIndex = targetLevelInfo.getLowestProjectedLevel(hierarchy).getIndex();

        int dfSetHighestLevelIndex = setLevelInfo.getHighestProjectedLevel(hierarchy).getIndex();
        int dfSetLowestLevelIndex = setLevelInfo.getLowestProjectedLevel(hierarchy).getIndex();
        

        // Example: set lowest index 1 and target highest index 3 give case 1.1, the current
        // member's descendants down to the target's lowest level.
        if(dfSetLowestLevelIndex <= setHighestLevelIndex)
        {
            //   1.1: CurrentMember.Descendants(lowest level of targetLevelInfo)
        MDXDescendants mdxDescendants = MDXBuilder.buildMDXDescendantsExpr(factory,
                                                 MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy),
                                                 targetLevelInfo.getLowestProjectedLevel(hierarchy),
                                                 0
                                                 );
            // With several target levels, the SELF_AND_BEFORE range flag replaces 0, so the levels
            // between are included as well.
            if (targetLevelInfo.getNumProjectedLevels(hierarchy) > 1)
                mdxDescendants.setRangeFlag(DescendantsRangeFlagEnum.SELF_AND_BEFORE);
            correlationSet = mdxDescendants;
        }
        //   1.2: if HighestLevelOf(<code>setLevelInfo</code>) >= LowestLevelOf(<code>targetLevelInfo</code>) 
        //        AND if <code>targetLevelInfo</code> is only projected to a single level,
        //        return <tt>CurrentMember.Ancestors(lowest level of <code>targetLevelInfo</code>)</tt>
        else if((dfSetHighestLevelIndex >= setLowestLevelIndex) && targetLevelInfo.getNumProjectedLevels(hierarchy) == 1  )
        {
            MDXAncestors mdxAncestors = MDXBuilder.buildMDXAncestorsExpr(factory,
                    MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy),
                    targetLevelInfo.getLowestProjectedLevel(hierarchy)
                    );
            correlationSet = mdxAncestors;
        }
        //   1.3: if HighestLevelOf(<code>setLevelInfo</code>) >= LowestLevelOf(<code>targetLevelInfo</code>)
        //        AND if <code>targetLevelInfo</code> is projected to more than one level,
        //        return <tt>CurrentMember.Ascendants</tt>
        else if((dfSetHighestLevelIndex >= setLowestLevelIndex))
        {
            MDXAscendants mdxAscendants = MDXBuilder.buildMDXAscendantsExpr(factory,
                    MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy)
                    );
            correlationSet = mdxAscendants;
        }
        //   1.4: if <code>targetLevelInfo</code> is only projected to a single level, then
        //       return <tt>{CurrentMember.Ancestors(lowest level of <code>targetLevelInfo</code>),
        //                   CurrentMember.Descendants(lowest level of <code>targetLevelInfo</code>)
        //                  }</tt>
        else if(targetLevelInfo.getNumProjectedLevels(hierarchy) == 1 )
        {  
                       MDXAncestors mdxAncestors = MDXBuilder.buildMDXAncestorsExpr(factory,
                             MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy),
                              targetLevelInfo.getLowestProjectedLevel(hierarchy)
                              );
                        
                          MDXDescendants mdxDescendants = MDXBuilder.buildMDXDescendantsExpr(factory,
                          MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy),
                          targetLevelInfo.getLowestProjectedLevel(hierarchy),
                          0
                         );

                          AbstractMDXNode[] children = {mdxAncestors, mdxDescendants};
                           MDXSet mdxSet = MDXBuilder.buildMDXSetExpr(factory, children);
                           correlationSet = mdxSet;
        }
        else
        {
            // CurrentMember.Parent.Ascendants,
            // CurrentMember.Descendants(lowest level of <code>targetLevelInfo</code>)
            MDXCurrentMember mdxCurrentMember = MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy);
            
            // Several interleaved target levels: ascendants start from the parent so the current
            // member is not repeated, since Descendants with range flag 5 follows.
            MDXParent mdxParent = MDXBuilder.buildMDXParentExpr(factory, mdxCurrentMember);
            MDXAscendants mdxAscendants = MDXBuilder.buildMDXAscendantsExpr(factory, mdxParent);

            MDXDescendants mdxDescendants = MDXBuilder.buildMDXDescendantsExpr(factory,
                    MDXBuilder.buildMDXCurrentMemberExpr(factory, hierarchy),
                    targetLevelInfo.getLowestProjectedLevel(hierarchy),
                    5);
  
            AbstractMDXNode[] children = {mdxAscendants, mdxDescendants};
            
            MDXSet mdxSet = MDXBuilder.buildMDXSetExpr(factory, children);
            correlationSet = mdxSet;
            
        }

        return correlationSet;
    }

    /**
     * Applies the correlation from the level-info overload to a set: Generate(set, correlation),
     * or the set itself unchanged when no correlation is needed.
     */
    public static AbstractMDXSet correlateSetToLevels(IXQENodeFactory factory,
            AbstractMDXSet setExpr,
            MDXLevelInfo targetLevelInfo)
{
        MDXLevelInfo setLevelInfo = setExpr.getLevelInfo();
        
        AbstractMDXSet correlationSet =
                           MDXBuilder.correlateSetToLevels(factory,
                                                           setLevelInfo,
                                                           targetLevelInfo);
        // When no correlation is built the original node is returned as is and nothing is created.
        if(correlationSet == null) return setExpr;
        
        
        IXQEQueryNode mdxGenerate =
            factory.createNode(OLAPNodeTypeEnum.MDX_GENERATE);
        mdxGenerate.addChild(setExpr);
        mdxGenerate.addChild(correlationSet);
        
        return (AbstractMDXSet)mdxGenerate;
    }
    
    public static ITNodeAddMemberToContext insertTNodeAddMemberToContext(IXQENodeFactory factory, AbstractMDXNode node, AbstractMDXMember member)
    {
        // The wrapper's node type depends on what it wraps: a set, a numeric value expression, or
        // anything else.
        ITNodeAddMemberToContext tNodeAddMemberToContext = null;
        
        // The wrapper node type depends on the category of the wrapped node
        if (node.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
        {
            tNodeAddMemberToContext = (ITNodeAddMemberToContext)factory.createNode(OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT_FOR_SET);
        }
        else if (node.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION))
        {
            tNodeAddMemberToContext = (ITNodeAddMemberToContext)factory.createNode(OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT_FOR_NUM_VALUE_EXPR);
        }
        else
           tNodeAddMemberToContext = (ITNodeAddMemberToContext)factory.createNode(OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT);

        // The wrapper takes the node's place in the tree with the node under it; the member is
        // attached afterwards, after the wrapped node.
        node.insertParent(tNodeAddMemberToContext);
        
        tNodeAddMemberToContext.addChild(member);
        
        return tNodeAddMemberToContext;
	}

  public static MDXSetAliasReference buildMDXSetAlias(
                                    IXQENodeFactory factory, 
                                    MDXQuery mdxQuery,
                                    AbstractMDXSet set)
  {        
      MDXSetAliasDefinition aliasDef = (MDXSetAliasDefinition) 
                                        factory.createNode(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION);
      MDXSetAliasReference aliasRef = (MDXSetAliasReference)
                                        factory.createNode(OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE);
      // The reference is bound to the definition before the definition is placed, and the caller
      // is left to place the returned reference.
      aliasRef.setDefinition(aliasDef);

      // The alias definition is placed directly above the set.
      set.insertParent(aliasDef);
      
      return aliasRef;        
  }
  
  public static MDXNumericOperator buildMDXNumericOperator(IXQENodeFactory factory, 
                            int type, 
                            AbstractMDXValueExpression firstValExpr, 
                            AbstractMDXValueExpression secondValExpr)
    {
        MDXNumericOperator mdxNumericOperator = 
            (MDXNumericOperator) factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR);
        // Same shape as the earlier numeric operator builder, taking general value expressions as
        // operands.
        mdxNumericOperator.setOperatorProperty(type);              
        mdxNumericOperator.addChild(firstValExpr);
        mdxNumericOperator.addChild(secondValExpr);
        return mdxNumericOperator;
      
    }
  
    public static MDXCrossjoin buildMDXCrossjoinExpr(IXQENodeFactory factory, IXQEQueryNode[] abstractMDXSets)
    {
        // The numbers of sets must be at least 2 arguments.
        if(abstractMDXSets.length < 2)
        {
            throw new IllegalArgumentException();
        }
        
        MDXCrossjoin mdxCrossjoin = (MDXCrossjoin)factory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);

        IXQEQueryNode parent = mdxCrossjoin;
        
        for(int i = 0; i < abstractMDXSets.length; i++)
        {
            if(!abstractMDXSets[i].isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
            {
                abstractMDXSets[i].throwInternalError("Node is not an AbstractMDXSet category.");
            }
            parent.addChild(abstractMDXSets[i]);
            
            // Builds a right-nested chain: for sets A, B and C, A goes under the root, then a new
            // crossjoin X is added next to it and takes B and C, giving Crossjoin(A, Crossjoin(B,
            // C)); with two sets no nested node is created.
            if(i + 2 < abstractMDXSets.length )
            {                
                IXQEQueryNode newParent = factory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
                parent.addChild(newParent);
                parent = newParent;
            }
        }
        
        return mdxCrossjoin;
    }

    /**
     * Builds an MDX set expression that has zero members translating to an empty set
     * @param factory the node factory used to create nodes 
     * @param originalSet an MDX set expression from which to build the empty set
     * 
     * @return an MDX set expression that has zero members translating to an empty set
     */
    public static AbstractMDXSet buildEmptySet(IXQENodeFactory factory, AbstractMDXSet originalSet)
    {
        // The empty set carries one BaseHierarchy child per projected hierarchy of the original
        // set, so it has the same hierarchies but no members.
        AbstractMDXSet emptySet = (AbstractMDXSet)factory.createNode(OLAPNodeTypeEnum.COGMDX_EMPTYSET);
        
        MDXHierInfo hierInfo = originalSet.getHierarchyInfo();
        
        // A set without projected hierarchies is reported through throwInternalError.
        if(hierInfo.getNumProjectedHierarchies() == 0)
        {
            originalSet.throwInternalError("Unable to find the hierarchy info for the node");
        }
        for(int hierIdx = 0; hierIdx < hierInfo.getNumProjectedHierarchies(); hierIdx++)
        {
            IHierarchy hierarchy = hierInfo.getProjectedHierarchy(hierIdx);
            BaseHierarchy mdxBaseHierarchy = (BaseHierarchy)factory.createNode(OLAPNodeTypeEnum.MDX_BASE_HIERARCHY);
            
            mdxBaseHierarchy.bind(hierarchy);
            emptySet.addChild(mdxBaseHierarchy);
        }
        
        return emptySet;
    }

    public static AbstractMDXBooleanExpression convertV5InExpressionIntoMDX(V5InExpression v5InExpression,
                                                                            IXQENodeFactory nodeFactory,
                                                                            boolean reverseCondition)
    {
        // Child 0 is the tested value and children 1 to n are the listed values; the tested value
        // is deep-copied for each comparison so the V5 node stays intact.
        AbstractMDXValueExpression leftOperand = (AbstractMDXValueExpression) v5InExpression.getChild(0);
        AbstractMDXValueExpression properties = (AbstractMDXValueExpression) nodeFactory.deepCopyNode(leftOperand);
                
        // Defaults as EQ and OR cases
        int operatorType = 1;
        int booleanNodeType = OLAPNodeTypeEnum.MDX_OR;
        
        if(reverseCondition)
        {
            operatorType = 2;
            booleanNodeType = OLAPNodeTypeEnum.MDX_AND;
        }

        MDXComparisonOperator comparison = (MDXComparisonOperator)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR);
        comparison.setOperatorType(operatorType);               
        comparison.addChild(properties);
        comparison.addChild(nodeFactory.deepCopyNode(v5InExpression.getChild(1)));
        
        AbstractMDXBooleanExpression newNode = comparison;
        
        // Builds a left-nested chain: x IN (a, b, c) becomes ((x op a) OR (x op b)) OR (x op c);
        // with a single value the loop does not run and one comparison is returned.
        for(int i = 2; i<v5InExpression.getNumberChildren(); i++)
        {
            AbstractMDXBooleanExpression booleanNode =
                    (AbstractMDXBooleanExpression)nodeFactory.createNode(booleanNodeType);
            booleanNode.addChild(newNode);
            
            // Each step copies the previous copy of the tested value, and each listed value is
            // deep-copied too, so no node appears in two places.
            properties = (AbstractMDXValueExpression)nodeFactory.deepCopyNode(properties);

            comparison = (MDXComparisonOperator)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR); 
            comparison.setOperatorType(operatorType);               
            comparison.addChild(properties);
            comparison.addChild(nodeFactory.deepCopyNode(v5InExpression.getChild(i)));
            
            booleanNode.addChild(comparison);
            
            newNode = booleanNode;
        }
        
        return newNode;        
    }

    public static MDXCalculatedMemberReference duplicateCalcReference(MDXCalculatedMemberReference calcRef, IXQENodeFactory factory)
    {
        // The flag is cleared on the original reference before the copy and stays cleared
        // afterwards; the copy starts from that same cleared flag.
        calcRef.setCopyDefinition(false);
        MDXCalculatedMemberReference newCalcRef = (MDXCalculatedMemberReference)factory.deepCopyNode(calcRef);
        return newCalcRef;
    }
    
    /**
     * Clears the tag type of the group nodes and removes the T nodes in the set
     * @param setExpression the set to clean up
     */
  public static void removeGroupTags(AbstractMDXSet setExpression)
  {
    // Every group descendant loses its tag type, and every tag-tuple T node found below is
    // extracted from the set.
    List<IXQEQueryNode> groupNodes = setExpression.getDescendantsOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP, true);
    for (IXQEQueryNode groupNode : groupNodes)
    {
      ((CogMDXGroup)groupNode).clearTagType();
    }
    List<IXQEQueryNode>   tNodes   = setExpression.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.TNODE_BUILD_TAG_TUPLE, false);
    for (IXQEQueryNode tNode : tNodes)
    {
      tNode.extract();
    }
  }


  /**
   * Constructs a tag member
   * @param factory the node factory used to create nodes
   * @param hierarchy The hierarchy for the member
   * @param mdxQuery The method adds the members definition to the queries definitions list
   * @return An MDXCalculatedMemberReference  
   */
  public static MDXCalculatedMemberReference buildTagMember(IXQENodeFactory factory,  IHierarchy hierarchy, MDXQuery mdxQuery  )
  {     
    // Tag members use prefix _T and the solve order from SolveOrderUtil.getMaxMDXSolveOrder, with
    // the same 1-or-NULL value rule as buildMDXAnyEasyValueExpr.
    MDXCalculatedMemberReference tag = buildMDXAnyEasyValueExpr(factory, mdxQuery, hierarchy, "_T", SolveOrderUtil.getMaxMDXSolveOrder());
    tag.getDefinition().setIsTag();
    // Definition copying is switched off on the returned reference, as in the filler measure
    // builder.
    tag.setCopyDefinition(false);
    return tag;
  }

   
  //Turns off definition copying on the calculated member references,
  //deep copies the node, then restores the original flags
  public static IXQEQueryNode deepCopyExcludingCMDefs(IXQENodeFactory factory, AbstractMDXNode node, boolean onlyExcludeProj )
  {
      // The flags of all calculated member references are saved in list order, so index i of
      // orgFlags belongs to index i of calcRefs when the flags are restored.
      List<IXQEQueryNode> calcRefs = node.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
      List<Boolean> orgFlags = new ArrayList<Boolean>();
      for(IXQEQueryNode calcRef : calcRefs)
      {
        MDXCalculatedMemberReference calc = (MDXCalculatedMemberReference)calcRef;
        orgFlags.add(calc.getCopyDefinitionProperty());
       
        //if its not going to be projected then we need to deep copy its definition as well
        if(onlyExcludeProj && !(onlyExcludeProj && node.isProjectedDescendant(calc)))
          continue;
        calc.setCopyDefinition(false);     
      }
      
      // The deep copy runs while the flags are switched off; the flags are restored right after
      // it, so the source node is left as it was.
      IXQEQueryNode newNode = factory.deepCopyNode(node);
      
      for(int i = 0; i < calcRefs.size(); i++)
        ((MDXCalculatedMemberReference)calcRefs.get(i)).setCopyDefinition(orgFlags.get(i).booleanValue());
      
      calcRefs = node.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
      for(int i = 0; i < calcRefs.size(); i++)
        ((MDXCalculatedMemberReference)calcRefs.get(i)).setCopyDefinition(orgFlags.get(i).booleanValue());
      
      return newNode;
  }
  
  /**
   * Wraps a member in a tuple with one position per projected hierarchy: the member for its own
   * hierarchy and DefaultMember for every other.
   */
  public static void replaceMemberWithNormalizedTuple(PlanningEnvironment environment, AbstractMDXMember targetMember, MDXHierInfo hierInfo) {
      IXQENodeFactory nodeFactory = environment.getNodeFactory();
      IHierarchy targetHierarchy = targetMember.getHierarchy();

      IXQEQueryNode tuple = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
      List<IHierarchy> hierarchies = hierInfo.getProjectedHierarchies();
      for(IHierarchy currHierarchy : hierarchies) {
          // At the target hierarchy the tuple is inserted above the member, so the tuple takes the
          // member's place in the tree; default members for the other hierarchies are added as
          // children of the tuple.
          if(currHierarchy.equals(targetHierarchy)) {
              targetMember.insertParent(tuple);
          } else {
              //Use the default member
              IXQEQueryNode defaultMemeber = 
                  MDXBuilder.buildMDXDefaultMemberExpr(nodeFactory,
                                                       currHierarchy);
              tuple.addChild(defaultMemeber);                      
          }
      }
  }

  /**
   * Replaces a group with a chain of nested groups, one per projected hierarchy in hierInfo order;
   * the target group keeps its place in the chain and every other hierarchy gets a group over
   * {DefaultMember}.
   */
  public static void normalizeCogMDXGroup(PlanningEnvironment environment, CogMDXGroup targetGroup, MDXHierInfo hierInfo) {
      IXQENodeFactory nodeFactory = environment.getNodeFactory();
      IHierarchy targetHierarchy = targetGroup.getHierarchyInfo().getProjectedHierarchy(0);

      CogMDXGroup topGroup = null;
      CogMDXGroup innerMostGroup = null;

      // The parent is read before the target is detached, since the chain is later attached under
      // that same parent.
      IXQEQueryNode parent = targetGroup.getParent();
      List<IHierarchy> hierarchies = hierInfo.getProjectedHierarchies();
      for(IHierarchy currHierarchy : hierarchies) {
          CogMDXGroup currGroup = null;
          if(currHierarchy.equals(targetHierarchy)) {
              currGroup = (CogMDXGroup)targetGroup.detach();
          } else {
              //Use the default member
              MDXDefaultMember defaultMemeber = 
                  MDXBuilder.buildMDXDefaultMemberExpr(nodeFactory,
                                                       currHierarchy);
              MDXSet set = MDXBuilder.buildMDXSetExpr(nodeFactory,
                                                      defaultMemeber);
              currGroup = (CogMDXGroup) nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_GROUP);
              currGroup.addChild(set);                      
          }
          // The first group becomes the top and each later one is nested in the previous, so for
          // hierarchies H1, H2 (target) and H3 the chain is G1 containing the target group
          // containing G3.
          if(topGroup == null) {
              topGroup = currGroup;
              innerMostGroup = currGroup;
          } else {
              innerMostGroup.addChild(currGroup);
              innerMostGroup = currGroup;
          }
      }
      // The top of the chain is added as a new child of the old parent.
      parent.addChild(topGroup);
  }
  
  public static MDXTupleItem buildMDXFirstMemberOfTuple(IXQENodeFactory factory,
                                                        AbstractMDXTuple tuple)
  {
      // Builds tuple.Item(0), that is the first member of the tuple.
      MDXTupleItem mdxTupleItem = (MDXTupleItem)factory.createNode(OLAPNodeTypeEnum.MDX_TUPLEITEM);
      mdxTupleItem.addChild(tuple);
      MDXNumericConstant mdxConstant = (MDXNumericConstant)factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT);
      mdxConstant.setConstantValue(XQEIntegerPool.getInteger(0));
      mdxTupleItem.addChild(mdxConstant);
      return mdxTupleItem;
  }

  public static MDXSetItem buildMDXSetItem(IXQENodeFactory factory,
                     AbstractMDXSet set,
                     AbstractMDXNumericValueExpression position)
  {
      // Item with a numeric expression as position rather than a fixed integer.
      MDXSetItem mdxSetItem = (MDXSetItem)factory.createNode(OLAPNodeTypeEnum.MDX_SETITEM);
      mdxSetItem.addChild(set);
      mdxSetItem.addChild(position);
      return mdxSetItem;
  }

  public static MDXTupleItem buildMDXIntersectCurrentMemberWithSetReturnMember(IXQENodeFactory factory,
                                                                               AbstractMDXSet set, 
                                                                               IHierarchy hierarchy)
  {
      // Builds Intersect({CurrentMember}, set).Item(0).Item(0), which yields the current member
      // itself when it belongs to the set.
      MDXIntersect intersectSet = MDXBuilder.buildMDXIntersectCurrentMemberExpr(factory,
                                                                                hierarchy,
                                                                                set);
      MDXNumericConstant position = (MDXNumericConstant)factory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT);
      position.setConstantValue(XQEIntegerPool.getInteger(0));
      MDXSetItem mdxSetItem = buildMDXSetItem(factory, intersectSet, position);
      return buildMDXFirstMemberOfTuple(factory, mdxSetItem);
  }
  
  public static TNodeTrueFalse buildTNodeTrueFalse(IXQENodeFactory factory, boolean value) {
      TNodeTrueFalse tNodeTrueFalse = (TNodeTrueFalse) factory.createNode(OLAPNodeTypeEnum.TNODE_TRUE_FALSE);
      if (value) {
          tNodeTrueFalse.setPropertyValue("equalsTrue", false);
      } else {
          tNodeTrueFalse.setPropertyValue("equalsTrue", true);
      }
      return tNodeTrueFalse;
  }
}
