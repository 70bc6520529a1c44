/*
 * A boolean operator node whose kind (AND, OR, NOT, IS or IS_JSON) is held in an enum property and
 * selects its capability key, its join analysis, how it evaluates and which vector class it uses.
 * execute folds constants: each executable non-literal child is evaluated and replaced in the tree
 * by a literal holding its result, and when both operands are then literals the combined boolean
 * is returned. The kind is persisted as its enum constant name with a "sub:" prefix and restored
 * by matching that name for attributes in the SubType namespace.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.ast.util.ASTUtil;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterLogicalAnd;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterLogicalOr;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorLogicalAnd;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorLogicalOr;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class SQLLogical extends SQLAbstractBooleanFunction {

	public static final String PROP_ENUM_SUBTYPE = "subType";


	/**
	 * Create a node using the JavaCC parser.
	 * This method is never used explicitly anywhere.
	 * It's used by a generated file by JavaCC. 
	 * It is listed here to remind developers to never remove the method from the
	 * AST nodes.
	 */
	public static Node jjtCreate(SQLParser p, int id) {
		return create(p, id, SQLNodeTypeEnum.SQLLOGICAL);
	}

	@Override
	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
		visitor.visit(this, capabilities);
	}

	@Override
	public int getType() {
		return SQLNodeTypeEnum.SQLLOGICAL;
	}

	public SQLLogical.SubType getSubType() {
		return (SubType) getPropertyValue(PROP_ENUM_SUBTYPE);
	}

	public void setSubType(SQLLogical.SubType theNewSubtType) {
		setPropertyValue(PROP_ENUM_SUBTYPE, theNewSubtType);
	}

	@Override
	public String getFunctionName() {
		// The subtype key names the function, so AND gives "And" and the capability key
		// "operators.logical.And".
		return getSubType().key();
	}

	@Override
	protected String getKey() {
		return "operators.logical." + getFunctionName();
	}

	@Override
	public boolean needAdjustDataType() {
		return false;
	}

	/**
	 * Each kind pairs its key with the vector classes used inside and outside a filter context;
	 * NOT, IS and IS_JSON have neither, so getVectorClass returns null for them.
	 */
	public enum SubType {
		AND("And", XVectorFilterLogicalAnd.class,XVectorLogicalAnd.class),
		OR("Or",XVectorFilterLogicalOr.class,XVectorLogicalOr.class),
		NOT("Not",null,null), 
		IS("Is",null, null),
		IS_JSON("IsJson",null,null);
		private String key;
		private Class<?> vectorFilterClass;
		private Class<?> vectorClass;

		private SubType(String theKey, Class<?> theVectorFilterClass, Class<?> theVectorClass) {
			this.key = theKey;
			// The filter class has no accessor method; getVectorClass reads the field directly,
			// which the enclosing class is allowed to do.
			this.vectorClass = theVectorClass;
			this.vectorFilterClass = theVectorFilterClass;
		}

		String key() {
			return key;
		}

		Class<?> vectorClass() {
			return vectorClass;
		}
	}
	
	@Override
	protected void analyzeJoinCondition(BitMask bitMask) {
		
		// OR sets bit 2, AND bit 1 and NOT bit 3, and each then recurses, so the mask collects
		// every logical operator found down the condition tree; IS and IS_JSON set nothing and do
		// not recurse.
		if (getSubType() == SubType.OR) {
			
			bitMask.set(2);
			
			// Only function children recurse, so literals and other leaves are skipped; the binary
			// cases look at children 0 and 1 only.
			if (getChild(0) instanceof SQLAbstractFunction) {
				((SQLAbstractFunction)getChild(0)).analyzeJoinCondition(bitMask);
			}
			
			if (getChild(1) instanceof SQLAbstractFunction) {
				((SQLAbstractFunction)getChild(1)).analyzeJoinCondition(bitMask);
			}
		} else if (getSubType() == SubType.AND) {
			bitMask.set(1);
			
			if (getChild(0) instanceof SQLAbstractFunction) {
				((SQLAbstractFunction)getChild(0)).analyzeJoinCondition(bitMask);
			}
			
			if (getChild(1) instanceof SQLAbstractFunction) {
				((SQLAbstractFunction)getChild(1)).analyzeJoinCondition(bitMask);
			}
		} else if (getSubType() == SubType.NOT) {
			bitMask.set(3);
			
			if (getChild(0) instanceof SQLAbstractFunction) {
				((SQLAbstractFunction)getChild(0)).analyzeJoinCondition(bitMask);
			}
		}
	}
	
	@Override
	public boolean isExecutable(boolean localProcessing) {
		SubType subType = getSubType();
		// AND, OR and NOT count as executable when at least one child is, and as not executable
		// when they have no children; IS and IS_JSON never are.
		if (subType == SubType.AND || subType == SubType.OR || subType == SubType.NOT) {
			boolean isExecutable = false;
			for(IXQEQueryNode child: getChildren()){
				isExecutable |= ((SQLExpression)child).isExecutable(localProcessing);
			}
			return isExecutable;
		}
		return false;
	}
	
	@Override
	public IValue execute(XDataContext ctx) {
		BooleanValue value = null;
		IXQENodeFactory nodeFactory = this.environment.getNodeFactory();

		// NOT maps a null operand to UNKNOWN and otherwise inverts it, so a TRUE child gives
		// FALSE; it returns at once without folding its child into the tree.
		if (getSubType() == SubType.NOT) {
			// NOT (value)
			value = (BooleanValue) ((SQLExpression) getChild(0)).execute(ctx);
			if (value.isNull()) {
				value = BooleanValue.UNKNOWN;
			} else if (value.getBoolean()) {
				value = BooleanValue.FALSE;
			} else {
				value = BooleanValue.TRUE;
			}
			return value;
		} 
		IXQEQueryNode children[] = getChildren();
		for (int i = 0; i < children.length; i ++) {
			SQLExpression child = (SQLExpression) children[i];
			if (child.isExecutable(false)) {
				if (child.getType() != SQLNodeTypeEnum.SQLLITERAL) {
					value = (BooleanValue) child.execute(ctx);
					if (value != null) {
						// The new literal takes the child's value and type, exchange puts it in
						// the child's place, and foldingApplied records that the tree was
						// rewritten; a null result leaves the child untouched.
						SQLLiteral constant = (SQLLiteral) nodeFactory.createNode(SQLNodeTypeEnum.SQLLITERAL);
						constant.setValue(value);
						child.exchange(constant);
						setPropertyValue("foldingApplied", Boolean.TRUE);
					}
				}
			}
		}
		
		// The children are read again because exchange has replaced entries in the tree.
		children = getChildren();
		// Only the first two children are combined: AND is TRUE only when both are true, and the
		// other branch is FALSE only when both are false, so TRUE OR FALSE gives TRUE.
		if (children[0].getType() == SQLNodeTypeEnum.SQLLITERAL  &&  children[1].getType() == SQLNodeTypeEnum.SQLLITERAL) {
			// Both children are literal, we can remove the logical node and return a value
			SQLLiteral firstValue = (SQLLiteral)children[0];
			SQLLiteral secondValue = (SQLLiteral)children[1];
			if (getSubType() == SubType.AND) {
				if (firstValue.getValue().getBoolean() && secondValue.getValue().getBoolean()) {
					return BooleanValue.TRUE;
				} else {
					return BooleanValue.FALSE;
				}
			} else {
				// SubType.OR
				if (!firstValue.getValue().getBoolean() && !secondValue.getValue().getBoolean()) {
					return BooleanValue.FALSE;
				} else {
					return BooleanValue.TRUE;
				}
			}
		}
		// Null tells the caller there is no constant result; the node stays in the tree, although
		// some of its children may now be literals.
		return null;
	}
	
	@Override
	public boolean isVectorizable(List<String> reasons) {
		SubType type=getSubType();
		// IS and IS_JSON are rejected outright, in which case the children are not checked;
		// otherwise the loop stops at the first child that cannot be vectorized.
		boolean vectorizable=(type !=SubType.IS_JSON && type!=SubType.IS);
		if( ! vectorizable) {
			addUnsupportedReasonForVQE(reasons, "Unsupported logical operator: "+type.key());
		}
		for(int i=0;i<getNumberChildren() && vectorizable;i++){
			vectorizable=vectorizable && ((ISQLQueryNode)getChild(i)).isVectorizable(reasons);
		}
		return vectorizable;
	}

	@Override
	public Class<?> getVectorClass() {
		// The same operator maps to a different vector class depending on whether it sits in a
		// filter context.
		if(ASTUtil.isInFilterContext(this)){
			return getSubType().vectorFilterClass;
		}
		else {
			return getSubType().vectorClass;	
		}
	}
	
	@Override
	protected boolean isSimpleType(XQEPersistContext ctx, Object value) {
		// Treating SubType as simple lets it be written as an attribute instead of a nested
		// element.
		return super.isSimpleType(ctx, value) || 
				value instanceof SubType; 
	}
	@Override
	protected void persistAttributeProperty(XQEPersistContext ctx, String key, Object value) {
		if (value instanceof SubType) {
			// The constant name, such as "AND" and not the key "And", is written, because restore
			// matches against name().
			ctx.property(key, ((SubType)value).name(),"sub:");
		} else {
			super.persistAttributeProperty(ctx,key,value);
		}
	}	
	
	@Override
	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
		Namespace ns = att.getNamespace();
		// Only attributes in this namespace are read as a subtype, matched by constant name; a
		// value naming no constant sets nothing, and every other attribute goes to the superclass.
		if (ns.getURI().equals("http://developer.example/Types/SubType")) {
			for (SubType val : SubType.values()) {
				if (val.name().equals(att.getValue())) {
					setPropertyValue(att.getName(), val);
					break;
				}
			}
		} else {
			super.restoreAttributeProperty(ctx,att,inputNode);
		}
	}
}
