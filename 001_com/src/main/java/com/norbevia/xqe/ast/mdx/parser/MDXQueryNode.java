package com.norbevia.xqe.ast.mdx.parser;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Base class for MDX query tree nodes.
 */
public abstract class MDXQueryNode
    extends XQEQueryNode
    implements Node {

    /** Node's type. */
    protected int type = -1;
    /** Grammar identifier. */
    protected int jjtid;

    /**
     * Factory method for nodes.
     *
     * @param p parser from which call originated
     * @param jjtid grammar identifier
     * @return newly-created node
     */
    public static Node jjtCreate(MDXParser p, int jjtid) {
        // With no factory on the parser, a default one is built and stored on it. Later nodes from
        // the same parser then share its ID generator and planning environment.
        IXQENodeFactory f = p.getNodeFactory();
        if (null == f) {
            // create factory if not yet set
            // need a planning environment and id generator
            PlanningEnvironment pe = new PlanningEnvironment();
            pe.setPlanningActive(null);
            pe.setTrace(new XQETrace());
            // create mdx node factory
            MDXNodeFactory mdxFactory = new MDXNodeFactory();
            mdxFactory.setNodeIDGenerator(new XQEIDGenerator());
            mdxFactory.setPlanningEnvironment(pe);
            f = mdxFactory;
            p.setNodeFactory(f);
        }
        // The cast requires the factory to return an MDXQueryNode for every mapped type. jjtid is
        // stored afterwards so getType can derive the type from it.
        MDXQueryNode n = (MDXQueryNode) f.createNode(
            MDXNodeTypeEnum.getTypeForJJTType(jjtid));
        n.jjtid = jjtid;
        return n;
    }

    @Override
    public int getType() {
        // -1 means the type is not yet resolved. It is then derived from jjtid and cached until
        // setType replaces it.
        if (type == -1) {
            type = MDXNodeTypeEnum.getTypeForJJTType(jjtid);
        }
        return type;
    }

    /**
     * Set the node type.
     *
     * @param t node type
     */
    public void setType(final int t) {
        type = t;
    }

    /**
     * Accept method for visitor pattern.
     *
     * @param visitor visitor to accept
     * @param data optional data
     * @return result returned by the visitor
     * @exception InterpreterException some MDX parsing exception
     */
    @Override
    public Object accept(MDXParserVisitorBase visitor, Object data)
        throws InterpreterException {
        // Profiling is stopped for the parent before the visit and restarted after it returns. If
        // visit throws, startProfile is not called.
        visitor.stopProfile(jjtGetParent());
        Object o = visitor.visit((SimpleNode) this, data);
        visitor.startProfile();
        return o;
    }

    @Override
    public void jjtAddChild(Node n, int i) {
        XQEQueryNode node = (XQEQueryNode) n;
        XQETrace traceObj = getPlanningEnvironment().getTrace();
        // Only trace flag 256 enables the add element. beginElement and endElement are both
        // guarded by this one flag so they stay paired.
        boolean trace = (null != traceObj && traceObj.isEnable(256));
        if (trace) {
            traceObj.beginElement("add", node.getId());
            traceObj.attribute("parent", getId());
            traceObj.attribute("position", i);
        }
        addChildForParsersOnly(node, i);
        if (trace) {
            traceObj.endElement();
        }
    }

    /** Does nothing... */
    @Override
    public void jjtClose() {}

    @Override
    public Node jjtGetChild(int i) {
        // Assumes every child is an MDXQueryNode. An index out of range throws
        // ArrayIndexOutOfBoundsException.
        return (MDXQueryNode) getChildren()[i];
    }

    @Override
    public int jjtGetNumChildren() {
        return getChildren().length;
    }

    @Override
    public Node jjtGetParent() {
        return (MDXQueryNode) getParent();
    }

    /** Does nothing... */
    @Override
    public void jjtOpen() {}

    @Override
    public void jjtSetParent(Node n) {
        setParent((XQEQueryNode) n);
    }

    @Override
    public boolean isOfCategory(int category) {
        return (category == MDXNodeTypeEnum.CATEGORY_MDX_AST_NODE);
    }

}
