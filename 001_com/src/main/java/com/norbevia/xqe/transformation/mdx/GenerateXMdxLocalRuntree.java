/*
 * Turns MDX parser AST nodes into runtree nodes by looking each node's type up in a fixed table of
 * matching runtree types. The static table is filled once, and the constructor copies its keys
 * into mTypes for pass 1, so a type added to the table is also listed there. apply creates the
 * runtree node of the mapped type, keeps the parser node on it, and puts the new node in the
 * parser node's place under the same parent. The node condition always passes, so every node
 * handed to apply is converted.
 */
package com.norbevia.xqe.transformation.mdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.MDXNodeTypeEnum;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.XMdxNode;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPoolForNodeType;

import java.util.HashMap;
import java.util.Iterator;

/**
 * GenerateXMdxLocalRuntree will convert an ast node
 * into a runtree node.  This runtree node will perform the given operation
 * in the mdx language.
 */

public class GenerateXMdxLocalRuntree extends Transformation
{
    // Associate the AST ids to the runtree ids
    private final static HashMap<Integer,Integer> AST_TO_RUNTREE_MAP = new HashMap<Integer,Integer>();


    /**
     * Each AST type maps to exactly one runtree type, and a type missing here gets no runtree node
     * from this transformation; the keys also make up mTypes.
     */
    static
    {
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.AXISSPECIFICATION,XNodeTypeEnum.XMDXAXISSPECIFICATION);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.BOOLEANFACTOR,XNodeTypeEnum.XMDXBOOLEANFACTOR);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.BOOLEANPRIMARY,XNodeTypeEnum.XMDXBOOLEANPRIMARY);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.BOOLEANTERM,XNodeTypeEnum.XMDXBOOLEANTERM);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.COMPOSITE, XNodeTypeEnum.XMDXCOMPOSITE);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.ELEMENT,XNodeTypeEnum.XMDXELEMENT);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.EXPRESSION,XNodeTypeEnum.XMDXEXPRESSION);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.EXPRESSIONLIST,XNodeTypeEnum.XMDXEXPRESSIONLIST);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.FACTOR,XNodeTypeEnum.XMDXFACTOR);

        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.IFEXPRESSION,XNodeTypeEnum.XMDXIFEXPRESSION);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.INLINENAMEDSET,XNodeTypeEnum.XMDXINLINENAMEDSET);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.NUMERICVALUEEXPRESSION,XNodeTypeEnum.XMDXNUMERICVALUEEXPRESSION);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.SEARCHCONDITION,XNodeTypeEnum.XMDXSEARCHCONDITION);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.SET,XNodeTypeEnum.XMDXSET);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.SETSPECIFICATION,XNodeTypeEnum.XMDXSETSPECIFICATION);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.STRINGVALUEEXPRESSION,XNodeTypeEnum.XMDXSTRINGVALUEEXPRESSION);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.STRINGVALUEEXPRESSIONPRIMARY, XNodeTypeEnum.XMDXSTRINGVALUEEXPRESSIONPRIMARY);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.TERM,XNodeTypeEnum.XMDXTERM);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.TUPLE,XNodeTypeEnum.XMDXTUPLE);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.UNSIGNEDNUMERICLITERAL,XNodeTypeEnum.XMDXUNSIGNEDNUMERICLITERAL);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.VALUEEXPRESSIONPRIMARY,XNodeTypeEnum.XMDXVALUEEXPRESSIONPRIMARY);

        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.FORMULASPECIFICATION,XNodeTypeEnum.XMDXFORMULASPECIFICATION);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.CONDITIONALEXPRESSION,XNodeTypeEnum.XMDXCONDITIONALEXPRESSION);

        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.SLICERSPECIFICATION,XNodeTypeEnum.XMDXSLICERSPECIFICATION);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.PROPERTY,XNodeTypeEnum.XMDXPROPERTY);

        // Formula and member or set drop statements each get their own runtree type, while CREATE
        // formula maps to the shorter XMDXCREATE.
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.CREATEFORMULASTATEMENT,XNodeTypeEnum.XMDXCREATE);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.DROPFORMULASTATEMENT, XNodeTypeEnum.XMDXDROP);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.DROPMEMBERSTATEMENT, XNodeTypeEnum.XMDXDROPMEMBERSTATEMENT);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.DROPSETSTATEMENT, XNodeTypeEnum.XMDXDROPSETSTATEMENT);

        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.MEMBERNAME, XNodeTypeEnum.XMDXMEMBERNAME);
        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.MEMBERPROPERTYDEFINITION, XNodeTypeEnum.XMDXMEMBERPROPERTYDEFINITION);

        AST_TO_RUNTREE_MAP.put(MDXNodeTypeEnum.PUSHDOWNQUERYSPECIFICATION, XNodeTypeEnum.XMDXPUSHDOWNQUERY);
    }

    /**
     * GenerateXMdxLocalRuntree constructor
     */
    public GenerateXMdxLocalRuntree()
    {
        mName = "Generates a runtree for the MDX AST.";
        mPassNumbers = new int[]{1};

        generateNodeTypes();
    }

    /**
     * An array of nodes for which this transform applies
     */
    private void generateNodeTypes()
    {
        // The array holds one slot per table key. Its order follows the HashMap's iteration, not
        // the order of the put calls above.
        mTypes = new  int[AST_TO_RUNTREE_MAP.size()];
        Iterator<Integer> iterator = AST_TO_RUNTREE_MAP.keySet().iterator();
        int counter = 0;
        while (iterator.hasNext())
        {
            mTypes[counter] = iterator.next().intValue();
            counter++;
        }
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // The node's int type is turned into the key used for the table lookup. Because mTypes
        // holds exactly the table's keys, a node of a listed type always finds its runtree type
        // here.
        int nodeType= AST_TO_RUNTREE_MAP.get(XQEIntegerPoolForNodeType.getInteger(node.getType())).intValue();
        XMdxNode xNode = (XMdxNode)nodeFactory.createNode(nodeType);

        // Set the original parser node in the new runtree node
        xNode.setParserNode( (MDXQueryNode) node );

        // Exchange the new runtree node with the old parser node
        node.getParent().exchangeChildNode(node, xNode, true);
    }

    /**
     * Every node of a listed type qualifies; the only side effect is the trace entry.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        traceQueryCondition(true, "GenerateXMdxLocalRuntreeNode applied", trace);
        return true;
    }
}
