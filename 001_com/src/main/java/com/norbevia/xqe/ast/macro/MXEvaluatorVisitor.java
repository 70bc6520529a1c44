/*
 * Builds an executable tree of MX nodes from the parse tree produced by the macro parser. Most
 * visit methods ask the shared node factory for a matching MX node, attach it to the parent passed
 * in as data, copy the source position from the parse token and record the node's text under
 * PROP_VALUE. They then visit the parse children with the new node as their parent, so the MX tree
 * mirrors the parse tree. Period, colon, short-arrow, chunk and syntactic nodes return null and
 * add nothing. Function names are resolved against the macro expander during the build, and once a
 * MACStart subtree is complete, missing positions are filled in from the children.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.macro.parser.MACArrayInitializer;
import com.norbevia.xqe.ast.macro.parser.MACArrayLiteral;
import com.norbevia.xqe.ast.macro.parser.MACAssignment;
import com.norbevia.xqe.ast.macro.parser.MACBlock;
import com.norbevia.xqe.ast.macro.parser.MACBracketedName;
import com.norbevia.xqe.ast.macro.parser.MACCodeBlock;
import com.norbevia.xqe.ast.macro.parser.MACColon;
import com.norbevia.xqe.ast.macro.parser.MACCopyAsIsChunk;
import com.norbevia.xqe.ast.macro.parser.MACCopyAsIsPieces;
import com.norbevia.xqe.ast.macro.parser.MACDeclaration;
import com.norbevia.xqe.ast.macro.parser.MACExpression;
import com.norbevia.xqe.ast.macro.parser.MACFunction;
import com.norbevia.xqe.ast.macro.parser.MACIdentifier;
import com.norbevia.xqe.ast.macro.parser.MACMacroLiteral;
import com.norbevia.xqe.ast.macro.parser.MACNamePart;
import com.norbevia.xqe.ast.macro.parser.MACNameParts;
import com.norbevia.xqe.ast.macro.parser.MACObjectLiteral;
import com.norbevia.xqe.ast.macro.parser.MACParameter;
import com.norbevia.xqe.ast.macro.parser.MACParameterArray;
import com.norbevia.xqe.ast.macro.parser.MACParameterMapEntry;
import com.norbevia.xqe.ast.macro.parser.MACParameterMapEntryArray;
import com.norbevia.xqe.ast.macro.parser.MACParameterMapRef;
import com.norbevia.xqe.ast.macro.parser.MACPeriod;
import com.norbevia.xqe.ast.macro.parser.MACShortArrow;
import com.norbevia.xqe.ast.macro.parser.MACSimpleCase;
import com.norbevia.xqe.ast.macro.parser.MACSimpleWhen;
import com.norbevia.xqe.ast.macro.parser.MACStart;
import com.norbevia.xqe.ast.macro.parser.MACSyntacticNode;
import com.norbevia.xqe.ast.macro.parser.MACVariableArrayEntry;
import com.norbevia.xqe.ast.macro.parser.MACVariableTerm;
import com.norbevia.xqe.ast.macro.parser.MacroParserVisitor;
import com.norbevia.xqe.ast.macro.parser.SimpleNode;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.Iterator;

public class MXEvaluatorVisitor implements MacroParserVisitor {
	/**
	 * Property key under which each node records its source text through setPropertyValue.
	 */
	public static final String PROP_VALUE = "value";

	/**
	 * Used only by visit(MACFunction) to resolve function names while the tree is being built.
	 */
	MacroExpander expander;

	public MXEvaluatorVisitor(XQENodeFactory factory, MacroExpander theExpander) {
		mFactory = factory;
		expander = theExpander;
	}
	/**
	 * Factory used to create the nodes.
	 */
	protected XQENodeFactory mFactory;

	@Override
	public Object visit(SimpleNode node, Object data) {
		// Fallback for parse node types without their own overload; reaching it always fails the
		// build.
		throw new XQERuntimeException(
				XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"MXEvaluatorVisitor.visit()");
	}

	@Override
	public Object visit(MACStart node, Object data) {
		// The root uses the same numeric node type as MACExpression and MACNameParts. It is
		// attached only when data is a query node, so a null or foreign data object leaves the
		// root detached.
		MXNode n = (MXNode) mFactory.createNode(1001032);
		if (data instanceof IXQEQueryNode) {
			((IXQEQueryNode) data).addChild(n);
		}
		// The children are visited before positions are fixed up, because updateLineInfo reads the
		// positions the children copied from their tokens.
		n.copyLineInfo(node.myToken);
		node.childrenAccept(this, n);
		this.updateLineInfo(n);
		return n;
	}
	
	/**
	 * Recurses depth-first, so grandchildren update their own parent before that parent is read
	 * here. Every child must be an MXNode, or the cast fails.
	 */
	private void updateLineInfo(MXNode p) {
		Iterator<IXQEQueryNode> iter = p.getChildrenIterator();
		boolean first = true;
		while (iter.hasNext()) {
			MXNode n = (MXNode) iter.next();
			updateLineInfo(n);
			
			if (n.getBeginLine() == 0) {
				continue;
			}
			// The parent's begin is taken from the first positioned child, and only if the parent
			// has none of its own. For children spanning 0, 3-4 and 7-9, an unpositioned parent
			// becomes 3-9.
			if(first) {
				// first child containing line info updates parent to begin
				if (p.getBeginLine() == 0) {
					p.setBeginLine(n.getBeginLine());
					p.setBeginColumn(n.getBeginColumn());
				}
				first = false;
			}
			// Each positioned child overwrites the end, so the last positioned child decides where
			// the parent ends.
			p.setEndLine(n.getEndLine());
			p.setEndColumn(n.getEndColumn());
		}
		return;
	}

	@Override
	public Object visit(MACCopyAsIsPieces node, Object data) {
		MXNode n = (MXNode) mFactory
				.createNode(MXNodeTypeEnum.MXCOPYASISPIECES);
		// Unlike MACStart, any non-null data is cast directly, so callers must pass a query node
		// or null.
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);
		// The text is kept twice: once as a plain property and once as a StringValue on the node.
		n.setPropertyValue(PROP_VALUE, node.getValue());
		StringValue sval = DataValueFactory.createStringValue();
		sval.set(node.getValue());
		((MXCopyAsIsPieces) n).setValue(sval);

		return n;

	}

	@Override
	public Object visit(MACDeclaration node, Object data) {
		MXNode n = (MXNode) mFactory.createNode(MXNodeTypeEnum.MXDECLARATION);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);

		node.childrenAccept(this, n);
		return n;
	}

	@Override
	public Object visit(MACExpression node, Object data) {
		MXNode n = (MXNode) mFactory.createNode(1001032);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);
		node.childrenAccept(this, n);

		return n;
	}

	@Override
	public Object visit(MACMacroLiteral node, Object data) {
		MXNode n = (MXNode) mFactory.createNode(MXNodeTypeEnum.MXMACROLITERAL);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);

		n.setPropertyValue(PROP_VALUE, node.getValue());
		StringValue sval = DataValueFactory.createStringValue();
		sval.set(node.getValue());
		((MXMacroLiteral) n).setValue(sval);

		return n;

	}

	@Override
	public Object visit(MACNamePart node, Object data) {
		// A name part becomes a copy-as-is pieces node, so it is handled exactly like a raw text
		// piece.
		MXNode n = (MXNode) mFactory.createNode(MXNodeTypeEnum.MXCOPYASISPIECES);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);

		n.setPropertyValue(PROP_VALUE, node.getValue());
		StringValue sval = DataValueFactory.createStringValue();
		sval.set(node.getValue());
		((MXCopyAsIsPieces) n).setValue(sval);

		return n;
	}

	@Override
	public Object visit(MACNameParts node, Object data) {
		MXNode n = (MXNode) mFactory.createNode(1001032);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);

		node.childrenAccept(this, n);
		return n;
	}

	@Override
	public Object visit(MACParameterMapRef node, Object data) {
		MXNode n = (MXNode) mFactory
				.createNode(MXNodeTypeEnum.MXPARAMETERMAPREF);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);

		// The map name is set on the node and also recorded as its value property before any
		// map-key children are visited.
		MXParameterMapRef pmRef = (MXParameterMapRef) n;
		pmRef.setMapName(node.getValue());
		n.setPropertyValue(PROP_VALUE, node.getValue());
		node.childrenAccept(this, n);
		return n;
	}

	@Override
	public Object visit(MACParameter node, Object data) {
		MXNode n = (MXNode) mFactory.createNode(MXNodeTypeEnum.MXPARAMETER);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);

		MXParameter me = (MXParameter) n;
		// The property is read back from the node after setName, so it reflects whatever setName
		// stored.
		me.setName(node.getValue());
		n.setPropertyValue(PROP_VALUE, me.getName());
		node.childrenAccept(this, n);
		return n;
	}
	@Override
	public Object visit(MACParameterMapEntry node, Object data) {
		MXNode n = (MXNode) mFactory
				.createNode(MXNodeTypeEnum.MXPARAMETERMAPENTRY);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);

		MXParameterMapEntry me = (MXParameterMapEntry) n;
		me.setMapName(node.getValue());
		n.setPropertyValue(PROP_VALUE, node.getValue());
		node.childrenAccept(this, n);
		return n;
	}

	@Override
	public Object visit(MACParameterArray node, Object data) {
		MXNode n = (MXNode) mFactory
				.createNode(MXNodeTypeEnum.MXPARAMETERARRAY);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);

		MXParameterArray me = (MXParameterArray) n;
		me.setName(node.getValue());
		n.setPropertyValue(PROP_VALUE, node.getValue());
		node.childrenAccept(this, n);
		return n;
	}

	@Override
	public Object visit(MACVariableArrayEntry node, Object data) {
		// Child 0 must be the MACIdentifier naming the array; any other first child makes the cast
		// fail.
		MXNode nodeArrayIndex = (MXNode) this.mFactory
				.createNode(MXNodeTypeEnum.MXVARIABLEARRAYENTRY);
		if (data != null) {
			((IXQEQueryNode) data).addChild(nodeArrayIndex);
		}
		MACIdentifier id = (MACIdentifier) node.jjtGetChild(0);
		String vName = id.getValue();
		// The position comes from the identifier's token, not from the entry node's own token.
		nodeArrayIndex.copyLineInfo(id.myToken);

		MXVariableArrayEntry mxp = (MXVariableArrayEntry) nodeArrayIndex;
		mxp.setName(vName);
		nodeArrayIndex.setPropertyValue(PROP_VALUE, vName);

		// identifiers used as indices become literals, other index expressions are visited
		for (int i = 1; i < node.jjtGetNumChildren(); i++) {
			// The loop starts at 1 because child 0 has already been consumed as the name.
			SimpleNode sn = (SimpleNode) node.jjtGetChild(i);
			// An identifier index is taken as its literal name, not looked up. For example, an
			// index written as i becomes a macro literal with the value i.
			if (sn instanceof MACIdentifier) {
				MACIdentifier mid = (MACIdentifier) sn;
				MXMacroLiteral mxl = (MXMacroLiteral) mFactory
						.createNode(MXNodeTypeEnum.MXMACROLITERAL);
				StringValue sval = DataValueFactory.createStringValue();
				sval.set(mid.getValue());
				mxl.setValue(sval);
				nodeArrayIndex.addChild(mxl);
				mxl.copyLineInfo(mid.myToken);
			} else {
				// Any other index expression is built as a child of the entry node itself.
				sn.jjtAccept(this, nodeArrayIndex);
			}
		}
		return nodeArrayIndex;
	}

	@Override
	public Object visit(MACParameterMapEntryArray node, Object data) {
		MXNode n = (MXNode) mFactory
				.createNode(MXNodeTypeEnum.MXPARAMETERMAPENTRYARRAY);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);

		MXParameterMapEntryArray me = (MXParameterMapEntryArray) n;
		me.setMapName(node.getValue());
		n.setPropertyValue(PROP_VALUE, node.getValue());
		node.childrenAccept(this, n);
		return n;

	}

	@Override
	public Object visit(MACPeriod node, Object data) {
		// Returns no node and visits no children, so periods leave no trace in the MX tree.
		return null;
	}

	@Override
	public Object visit(MACArrayInitializer node, Object data) {
		// Elements are attached to data, which is the MXArrayLiteral passed in by
		// visit(MACArrayLiteral). The initializer therefore adds no level of its own.
		node.childrenAccept(this, data);
		return null;
	}

	@Override
	public Object visit(MACArrayLiteral node, Object data) {
		// An array literal with no children becomes an MXArray node instead of an MXArrayLiteral.
		if (node.jjtGetNumChildren() <= 0) {
			MXArray n = (MXArray) mFactory.createNode(MXNodeTypeEnum.MXARRAY);
			if (data != null) {
				((IXQEQueryNode) data).addChild(n);
			}
			n.copyLineInfo(node.myToken);

			return n;
		}

		MXArrayLiteral n = (MXArrayLiteral) mFactory
				.createNode(MXNodeTypeEnum.MXARRAYLITERAL);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);
		// Only a first child that is an array initializer is visited; any other first child and
		// every later child are ignored.
		if (node.jjtGetChild(0) instanceof MACArrayInitializer) {
			SimpleNode expr = (SimpleNode) node.jjtGetChild(0);
			expr.jjtAccept(this, n);
		}
		// The non-empty case returns null, so the node can be reached only through the parent it
		// was added to.
		return null;
	}

	@Override
	public Object visit(MACAssignment node, Object data) {
		MXNode n = (MXNode) mFactory.createNode(MXNodeTypeEnum.MXASSIGNMENT);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);

		node.childrenAccept(this, n);
		return n;
	}

	@Override
	public Object visit(MACBlock node, Object data) {
		MXNode n = (MXNode) mFactory.createNode(MXNodeTypeEnum.MXBLOCK);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);

		node.childrenAccept(this, n);
		return n;
	}

	@Override
	public Object visit(MACBracketedName node, Object data) {
		MXNode n = (MXNode) mFactory
				.createNode(MXNodeTypeEnum.MXBRACKETEDNAME);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);

		MXBracketedName me = (MXBracketedName) n;
		me.setName(node.getValue());
		n.setPropertyValue(PROP_VALUE, node.getValue());
		return n;
	}

	@Override
	public Object visit(MACCodeBlock node, Object data) {
		MXNode n = (MXNode) mFactory.createNode(MXNodeTypeEnum.MXCODEBLOCK);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);
		node.childrenAccept(this, n);

		return n;
	}

	@Override
	public Object visit(MACFunction node, Object data) {
		MXNode n = (MXNode) mFactory.createNode(MXNodeTypeEnum.MXFUNCTION);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);
		n.setPropertyValue(PROP_VALUE, node.getValue());
		// The function is resolved at build time, before the arguments are visited. An unknown
		// name therefore aborts the build before any argument nodes are created.
		MFAbstractFunction func = expander.getFunction(node.getValue());
		if (func == null) {
			String functionName = node.getValue();
			// The runtime exception is built only to obtain its localized message; what is thrown
			// is a MacroException.
			XQERuntimeException re = new XQERuntimeException(
					XQEMessageKeys.GEN_UnknownFunctionName, functionName);
			String msg = re.getLocalizedMessage();

			throw new MacroException(msg);
		}
		((MXFunction) n).setFunction(func);
		node.childrenAccept(this, n);
		return n;
	}

	@Override
	public Object visit(MACObjectLiteral node, Object data) {
		MXObjectLiteral n = (MXObjectLiteral) mFactory
				.createNode(MXNodeTypeEnum.MXOBJECTLITERAL);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);

		// children alternate between keys (even index) and values (odd index)
		int nc = node.jjtGetNumChildren();
		for (int i = 0; i < nc; ++i) {
			String k = null;
			if (i % 2 == 0) {
				MXMacroLiteral keyLiteral = (MXMacroLiteral) mFactory
						.createNode(MXNodeTypeEnum.MXMACROLITERAL);
				n.addChild(keyLiteral);
				// Each key literal takes its position from the object literal's token, not from
				// the key's own token.
				keyLiteral.copyLineInfo(node.myToken);

				SimpleNode key = (SimpleNode) node.jjtGetChild(i);
				if (key instanceof MACMacroLiteral) {
					MACMacroLiteral ml = (MACMacroLiteral) key;
					k = ml.getValue();
				} else {
					// Keys that are not macro literals, for example bare names, use their raw
					// token text as the key string.
					k = key.getTokenText();
				}
				StringValue sval = DataValueFactory.createStringValue();
				sval.set(k);
				keyLiteral.setValue(sval);
			} else {
				SimpleNode expr = (SimpleNode) node.jjtGetChild(i);
				// A value is built with the object node as its parent, so it directly follows its
				// key literal among the children.
				expr.jjtAccept(this, n);
			}
		}
		return n;
	}

	@Override
	public Object visit(MACIdentifier node, Object data) {
		// A bare identifier is built as a parameter node, exactly like MACParameter.
		MXNode n = (MXNode) mFactory.createNode(MXNodeTypeEnum.MXPARAMETER);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);

		MXParameter me = (MXParameter) n;
		me.setName(node.getValue());
		n.setPropertyValue(PROP_VALUE, node.getValue());
		node.childrenAccept(this, n);
		return n;
	}

	@Override
	public Object visit(MACSimpleCase node, Object data) {
		MXNode n = (MXNode) mFactory.createNode(MXNodeTypeEnum.MXSIMPLECASE);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);

		node.childrenAccept(this, n);
		return n;
	}

	@Override
	public Object visit(MACSimpleWhen node, Object data) {
		MXNode n = (MXNode) mFactory.createNode(MXNodeTypeEnum.MXSIMPLEWHEN);
		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(node.myToken);

		node.childrenAccept(this, n);
		return n;
	}

	@Override
	public Object visit(MACShortArrow node, Object data) {
		// Short arrows add no node and their children are not visited.
		return null;
	}

	@Override
	public Object visit(MACColon node, Object data) {
		return null;
	}

	@Override
	public Object visit(MACCopyAsIsChunk node, Object data) {
		return null;
	}

	@Override
	public Object visit(MACSyntacticNode node, Object data) {
		return null;
	}

	@Override
	public Object visit(MACVariableTerm node, Object data) {
		MXVariable n = null;
		// Child 0 must be a MACIdentifier. Only its name is used, and no other children are
		// visited.
		MACIdentifier id = (MACIdentifier) node.jjtGetChild(0);
		String vName = id.getValue();

		// The node is created and named before it is attached to the parent and before its
		// position is copied.
		n = (MXVariable) mFactory.createNode(MXNodeTypeEnum.MXVARIABLE);
		n.setName(vName);

		if (data != null) {
			((IXQEQueryNode) data).addChild(n);
		}
		n.copyLineInfo(id.myToken);
		n.setPropertyValue(PROP_VALUE, vName);
		return n;
	}

	protected static void throwInvalidArrayIndex(String indexSpec) {
		// Builds the message from the offending index text and throws it as a MacroException.
		String msg = "Invalid array index specification '" + indexSpec
				+ "', only simple integer or single scalar variable are supported.";
		throw new MacroException(msg);
	}
}
