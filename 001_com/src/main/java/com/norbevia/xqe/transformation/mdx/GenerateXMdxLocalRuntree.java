package com.norbevia.xqe.transformation.mdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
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


    static
    {
        // Keys are AST node types and values are the runtree node types created for them; each key
        // also becomes a type this transform handles.
        AST_TO_RUNTREE_MAP.put(701010,501054);
        AST_TO_RUNTREE_MAP.put(701011,501055);
        AST_TO_RUNTREE_MAP.put(701012,501056);
        AST_TO_RUNTREE_MAP.put(701013,501057);
        AST_TO_RUNTREE_MAP.put(701020, 501058);
        AST_TO_RUNTREE_MAP.put(701029,501059);
        AST_TO_RUNTREE_MAP.put(701030,501060);
        AST_TO_RUNTREE_MAP.put(701031,501061);
        AST_TO_RUNTREE_MAP.put(701032,501062);

        AST_TO_RUNTREE_MAP.put(701034,501063);
        AST_TO_RUNTREE_MAP.put(701035,501064);
        AST_TO_RUNTREE_MAP.put(701043,501067);
        AST_TO_RUNTREE_MAP.put(701046,501068);
        AST_TO_RUNTREE_MAP.put(701049,501070);
        AST_TO_RUNTREE_MAP.put(701050,501071);
        AST_TO_RUNTREE_MAP.put(701053,501072);
        AST_TO_RUNTREE_MAP.put(701054, 501073);
        AST_TO_RUNTREE_MAP.put(701055,501074);
        AST_TO_RUNTREE_MAP.put(701056,501075);
        AST_TO_RUNTREE_MAP.put(701057,501076);
        AST_TO_RUNTREE_MAP.put(701060,501077);

        AST_TO_RUNTREE_MAP.put(701033,501087);
        AST_TO_RUNTREE_MAP.put(701021,501089);

        AST_TO_RUNTREE_MAP.put(701052,501090);
        AST_TO_RUNTREE_MAP.put(701044,501091);

        AST_TO_RUNTREE_MAP.put(701022,501122);
        AST_TO_RUNTREE_MAP.put(701026, 501123);
        AST_TO_RUNTREE_MAP.put(701027, 501124);
        AST_TO_RUNTREE_MAP.put(701028, 501125);

        AST_TO_RUNTREE_MAP.put(701040, 501126);
        AST_TO_RUNTREE_MAP.put(701041, 501127);

        AST_TO_RUNTREE_MAP.put(701061, 501166);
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
        // Built from the map so the handled types always match the mapping; a new entry needs only
        // one put above.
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
        // Every type this transform handles is a key in the map, so the lookup cannot return null
        // for a matched node.
        int nodeType= AST_TO_RUNTREE_MAP.get(XQEIntegerPoolForNodeType.getInteger(node.getType())).intValue();
        XMdxNode xNode = (XMdxNode)nodeFactory.createNode(nodeType);

        // Set the original parser node in the new runtree node
        xNode.setParserNode( (MDXQueryNode) node );

        // Exchange the new runtree node with the old parser node
        node.getParent().exchangeChildNode(node, xNode, true);
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        traceQueryCondition(true, "GenerateXMdxLocalRuntreeNode applied", trace);
        return true;
    }
}
