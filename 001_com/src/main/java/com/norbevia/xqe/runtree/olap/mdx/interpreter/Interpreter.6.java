package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTAxisSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTCellProps;
import com.norbevia.xqe.ast.mdx.parser.ASTCubeName;
import com.norbevia.xqe.ast.mdx.parser.ASTCubeSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTDimProps;
import com.norbevia.xqe.ast.mdx.parser.ASTFormulaSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXNode;
import com.norbevia.xqe.ast.mdx.parser.ASTMemberName;
import com.norbevia.xqe.ast.mdx.parser.ASTMemberSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTProperty;
import com.norbevia.xqe.ast.mdx.parser.ASTSelectStatement;
import com.norbevia.xqe.ast.mdx.parser.ASTSet;
import com.norbevia.xqe.ast.mdx.parser.ASTSetSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTSlicerSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTStringValueExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTValueExpressionPrimary;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.ast.mdx.parser.Node;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELogger;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Visitor that walks a parsed MDX statement and builds the select query and evaluation context
 * from it. The private process methods each handle one node type.
 */
public class Interpreter extends MDXParserVisitorBase {

	private static XQELogger logger = CommonClassesFactory
			.createXQELogger("MDXEngine");

	/** The query which the Runtree builds */
	private Query query;

	private final InterpreterContext interpreterContext;

	/**
	 * Resolves the current members of a hierarchy. A filter set carried by a
	 * SearchConditionEvaluator takes priority over the context set. If neither has members, the
	 * hierarchy's default member is returned as a single-element array.
	 */
	private IMember[] getCurrentMembers(IHierarchy h, Object data)
			throws InterpreterException {
		if (data instanceof SearchConditionEvaluator) {
			SearchConditionEvaluator sce = (SearchConditionEvaluator) data;
			Set filterSet = sce.getFilterSet();
			if (filterSet != null && filterSet.contains(h)) {
				IMember[] currentMembers = filterSet.getMembers(h);
				return currentMembers;
			}
		}

		CrossJoinedSet contextSet = interpreterContext.getContextSet();
		IMember[] currentMembers = contextSet.getMembers(h);
		if (currentMembers.length == 0) {
			IMember hierarchyDefaultMember = null;
			try {
				hierarchyDefaultMember = MemberOperations.getDefaultMemberOp(h, interpreterContext);
			} catch (MetadataException e) {
				throw new InterpreterException("X01408",
						new String[] { h.toString() }, e);
			}
			currentMembers = new IMember[] { hierarchyDefaultMember };
		}
		return currentMembers;
	}

	/**
	 * Same lookup for a dimension. The fallback is the default member of the dimension's default
	 * hierarchy, read directly rather than through MemberOperations.
	 */
	private IMember[] getCurrentMembers(IDimension dimension, Object data) {

		if (data instanceof SearchConditionEvaluator) {
			SearchConditionEvaluator sce = (SearchConditionEvaluator) data;
			Set filterSet = sce.getFilterSet();
			if (filterSet != null && filterSet.contains(dimension)) {
				IMember[] currentMembers = filterSet.getMembers(dimension);
				return currentMembers;
			}
		}

		CrossJoinedSet contextSet = interpreterContext.getContextSet();
		IMember[] currentMembers = contextSet.getMembers(dimension);
		if (currentMembers.length == 0) {
			currentMembers = new IMember[] { dimension
					.getDefaultHierarchy().getDefaultMember() };
		}
		return currentMembers;
	}

	/**
	 * Child layout is [WITH] axis... cube [WHERE] [CELL PROPERTIES]. axisCount first ends up as
	 * the index of the cube child. For example, WITH, two axes, cube, WHERE and CELL PROPERTIES
	 * give childCount 6 and axisCount 6 - 3 = 3.
	 */
	private Object processSelect(ASTSelectStatement node, int childCount,
			Object data) throws InterpreterException {
		// The childCount - 1 and childCount - 2 lookups below need at least one child.
		if (childCount == 0) {
			throw new InterpreterException("X01425",
					new String[] { "" });
		}
		boolean withSpecified = node.jjtGetChild(0) instanceof ASTFormulaSpecification;

		// set the contextset: use the default member from each dimension
		// for now. Not sure if this is correct in case of multiple dimensions.
		// This is only the contextset to process the WITH and WHERE
		// clause

		boolean cellPropsSpecified = node.jjtGetChild(childCount - 1) instanceof ASTCellProps;

		boolean slicerSpecified;

		if (cellPropsSpecified)
			slicerSpecified = node.jjtGetChild(childCount - 2) instanceof ASTSlicerSpecification;
		else
			slicerSpecified = node.jjtGetChild(childCount - 1) instanceof ASTSlicerSpecification;

		int axisCount;
		if (cellPropsSpecified) {
			if (slicerSpecified)
				axisCount = childCount - 3;
			else
				axisCount = childCount - 2;
		} else {
			if (slicerSpecified)
				axisCount = childCount - 2;
			else
				axisCount = childCount - 1;
		}

		// TODO: rewrite to enable multiple cube selection
		ICube cube = (ICube) node.jjtGetChild(axisCount).accept(this, data);
		// The cube must be set before the initial context is built, because the default members
		// come from its dimensions.
		interpreterContext.setCube(cube);

		// initial context is set dependent on cube
		IMember[] mems = new IMember[cube.getDimensionCount()];
		for (int j = 0; j < mems.length; j++) {
			try {
				if (((com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension) cube
						.getDimension(j)).isAttributeDimension()) {
					mems[j] = ((com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension) cube
							.getDimension(j))
							.getDummyMember(cube.getDimension(j)
									.getDefaultHierarchy());
				} else {
					mems[j] = MemberOperations.getDefaultMemberOp(
							cube.getDimension(j), interpreterContext);
				}
				// A dimension without a default member leaves a null slot. It stays in the initial
				// context and is dropped only when a WHERE tuple rebuilds the context.
				if (mems[j] == null) {
					XQEDebugLog.out.println("Dimension "
							+ cube.getDimension(j).getUniqueName()
							+ " contains no default member. Creating empty initial context");
				}
			} catch (MetadataException e) {
				throw new InterpreterException("X01408",
						new String[] { cube.getDimension(j).getUniqueName() },
						e);
			}
		}
		// The initial context must exist before WITH and WHERE are evaluated, since their
		// expressions resolve current members through it.
		Set[] contextSets = new Set[] { new Set(new Tuple(mems)) };
		interpreterContext.setInitialContextSet(new CrossJoinedSet(contextSets));

		query = interpreterContext.createSelectQuery();
		((SelectQuery) query).setSubQuery(false);

		// Cell properties are visited with null data, so they get no evaluator context.
		if (cellPropsSpecified)
			node.jjtGetChild(childCount - 1).accept(this, null);

		logger.log("processing with clause");

		// WITH is processed before WHERE, so calculated members and named sets are available to
		// the slicer.
		if (withSpecified) {
			node.jjtGetChild(0).accept(this, data);
		}

		logger.log("processing where clause");

		ITuple whereTuple = null;

		if (slicerSpecified) {
			// where clause exists.
			// set the default members from the WHERE clause and the
			// non-specified dimensions. The WHERE clause has only one
			// tuple.
			Object obj = node.jjtGetChild(axisCount + 1).accept(this, data);
			// Only the first tuple of the slicer is used. An empty slicer result would fail on
			// tuples[0].
			Tuple[] tuples = (Tuple[]) Caster.cast(obj, Tuple[].class);
			whereTuple = tuples[0];
			// note that the where clause is currently allowed to contain only
			// one tuple
			logger.log("Where tuple (tuple[0]) = " + whereTuple);
		} else
			whereTuple = new Tuple(new IMember[0]);

		((SelectQuery) query).setWhereTuple(whereTuple);

		// re-initialize the context set from the where clause if a where
		// clause is present.
		if (whereTuple.size() > 0) {
			// this tuple contains one tuple
			for (int j = 0; j < whereTuple.size(); j++) {
				// Each slicer member replaces the default member at its dimension's index. Later
				// members of the same dimension win.
				IMember m = whereTuple.getMember(j);
				mems[m.getDimension().getIndex()] = m;
			}

			// Null slots are compacted away, so the pushed tuple can be shorter than the cube's
			// dimension count.
			ArrayList<IMember> removeNulls = new ArrayList<IMember>();
			for (int j = 0; j < mems.length; j++) {
				IMember mem = mems[j];
				if (mem != null)
					removeNulls.add(mem);
			}

			mems = (IMember[]) removeNulls.toArray(new IMember[] {});

			contextSets = new Set[] { new Set(new Tuple(mems)) };
			// Pushed before the axes are visited, so axis expressions evaluate under the slicer
			// members.
			interpreterContext.pushContext(new CrossJoinedSet(contextSets));
		}

		// axisCount counted the WITH child. Removing it gives the real number of axes: 3 - 1 = 2
		// in the example above.
		if (withSpecified)
			axisCount--;

		logger.log("processing axes (count = " + axisCount + ")");

		((SelectQuery) query).setNumberOfAxes(axisCount);

		// TODO: rewrite to enable range of axes (probably need to enable number
		// of axes also at the axes spec section)

		// the WITH clause occupies child 0, so the axes are shifted by one
		int i;
		// Restoring axisCount makes the loop visit children 1 and 2, which are the axis nodes
		// after the WITH child.
		if (withSpecified) {
			i = 1;
			axisCount++;
		} else {
			i = 0;
		}

		for (; i < axisCount; i++)
			node.jjtGetChild(i).accept(this, data);

		((SelectQuery) query).removeNullMembers();

		logger.log("Finished processing axes");

		return null;
	}

	private Object processCubeName(ASTCubeName node, int childCount,
			Object data) throws InterpreterException {
		String cubeName = (String) node.jjtGetChild(0).accept(this, data);
		return cubeName;
	}

	/**
	 * The cube already in the context is reused when its name matches. Otherwise it is fetched
	 * from the provider, and an unknown name is reported as X01425.
	 */
	private Object processCubeSpecification(ASTCubeSpecification node,
			int childCount, Object data) throws InterpreterException {
		Provider provider = interpreterContext.getProvider();
		String cubeName = (String) node.jjtGetChild(0).accept(this, data);
		ICube c = interpreterContext.getCube();

		logger.log("Cube Name :" + cubeName);

		if (c == null || !c.getName().equals(cubeName)) {
			try {
				c = provider.getCube(cubeName);
				if (c == null)
					throw new InterpreterException("X01425",
							new String[] { cubeName });
				((com.norbevia.xqe.runtree.olap.mdx.metadata.Cube) c)
						.initialize();
			} catch (ProviderException e) {
				throw new InterpreterException("X01425",
						new String[] { cubeName }, e);
			}
		}

		// referencing multiple cubes in one query is not supported
		if (childCount > 1) {
			// This check runs after the first cube has been resolved, so a failed lookup is
			// reported before the multi-cube error.
			throw new InterpreterException("X01450");
		}
		// initialize runs on every call, including when the cube is reused.
		try {
			((com.norbevia.xqe.runtree.olap.mdx.metadata.Cube) c).initialize();
		} catch (ProviderException e) {
			throw new InterpreterException("X01901",
					new String[] { cubeName }, e);
		}
		return c;
	}

	/**
	 * Children that are not ASTProperty nodes are skipped, and properties that evaluate to null
	 * are left out of the list.
	 */
	private Object processDimProps(ASTDimProps node, int childCount,
			Object data) throws InterpreterException {
		ArrayList<Property> propList = new ArrayList<Property>();
		for (int i = 0; i < childCount; i++) {
			if (node.jjtGetChild(i) instanceof ASTProperty) {

				Property property = (Property) node.jjtGetChild(i).accept(this,
						data);
				if (property != null) {
					logger.log("Property at " + i + " of list = " + property);
					propList.add(property);
				}
			}
		}
		return propList;
	}

	private Object processAxisSpecification(ASTAxisSpecification node,
			int childCount, Object data) throws InterpreterException {
		ArrayList<IProperty> properties = null;
		ASTMDXNode subNode;

		/*
		 * Child 0 is the set expression. With more than two children, child 1
		 * holds the dimension properties and child 2 the axis number;
		 * otherwise child 1 holds the axis number.
		 */

		boolean dimensionPropertiesSpecified = childCount > 2;

		if (dimensionPropertiesSpecified) {
			properties = (ArrayList<IProperty>) node.jjtGetChild(1).accept(this,
					data);
			subNode = (ASTMDXNode) node.jjtGetChild(2);
		} else {
			subNode = (ASTMDXNode) node.jjtGetChild(1);
		}
		int axisNumber = subNode.getValue();
		Set set;
		Object setOrSetArray = null;

		setOrSetArray = node.jjtGetChild(0).accept(this, data);
		

		// Normalises every result an axis expression can produce into one Set. Arrays of sets and
		// result sets of set-valued cells are merged with Set.union.
		if (setOrSetArray instanceof Set) {
			set = (Set) setOrSetArray;
		} else if (setOrSetArray instanceof Set[]) {
			// this case is present since the set expression on the axis is
			// possibly an expression list, which the parser puts in an array
			// BUT THIS ACTUALLY IS AN UNION.. it does a more intelligent
			// merge of the various sets
			Set[] sets = (Set[]) setOrSetArray;
			set = Set.union(sets, true);
		} else if (setOrSetArray instanceof IMember) {
			set = new Set(new Tuple((IMember) setOrSetArray));
		} else if (setOrSetArray instanceof IDimension
				|| setOrSetArray instanceof IHierarchy) {
			set = (Set) Caster.cast(setOrSetArray, Set.class, interpreterContext);
		} else if (setOrSetArray instanceof IMember[]) {
			set = new Set(Tuple.createTupleList((IMember[]) setOrSetArray));
			// now we have created a set of columns
		} else if (setOrSetArray == null) {
			// the expression did not produce any member
			set = new Set(new Tuple[0]);
		} else if (setOrSetArray instanceof Tuple[]) {
			set = new Set((Tuple[]) setOrSetArray);
		} else if (setOrSetArray instanceof ResultSet) {
			// this is a set of sets set[dimensions]
			ArrayList<Set> setsToUnion = new ArrayList<Set>();
			ResultSet rs = (ResultSet) setOrSetArray;
			Iterator<ICell> it = rs.iterator();
			while (it.hasNext()) {
				Cell cell = (Cell) it.next();
				Object cellObj = cell.getObjectValue();
				// TODO is more error handling needed? What happens if the cell
				// has a null value?
				if (cellObj instanceof Dimension || cellObj instanceof Hierarchy
						|| cellObj instanceof IMember[] || cellObj instanceof Set) {
					Set resultSet = (Set) Caster.cast(cellObj, Set.class, interpreterContext);
					setsToUnion.add(resultSet);
				} else {
					// The type error is built only to obtain its localized text, which is then
					// embedded in an X60002 error naming the axis.
					String className = getClassNameCode(cellObj.getClass()
							.getSimpleName());
					InterpreterException ie = new InterpreterException(
							"X01461", new String[] { className,
									"CMP_TYPESET" });
					String errorMessage = ie.getLocalizedMessage();
					throw new InterpreterException("X60002",
							new String[] { axisNumber + "", errorMessage });

				}
			}
			// Use a helper function to union these sets
			set = Set.union(setsToUnion.toArray(new Set[] {}), true);
		} else {
			String className = getClassNameCode(setOrSetArray.getClass()
					.getSimpleName());
			InterpreterException ie = new InterpreterException(
					"X01461", new String[] { className,
							"CMP_TYPESET" });
			String errorMessage = ie.getLocalizedMessage();
			throw new InterpreterException("X60002",
					new String[] { axisNumber + "", errorMessage });
		}

		try {
			((SelectQuery) query).setAxis(axisNumber, set);

			if (node.getNonEmpty()) {
				((SelectQuery) query).setNonEmptyAxis(axisNumber);
				logger.log("NON EMPTY on axis " + axisNumber);
			}

			// Properties are checked and attached only when the axis set is non-empty. Each
			// property's dimension, or failing that its level's dimension, must appear on the
			// axis.
			if (!set.isEmpty() && properties != null) {
				// check for the properties if they belong to the same cube or
				// not.
				Iterator<IProperty> it = properties.iterator();
				Property prop;
				IDimension dim;
				while (it.hasNext()) {
					prop = (Property) it.next();
					dim = prop.getDimension();
					if (dim == null) {
						ILevel l = prop.getLevel();
						if (l != null)
							dim = l.getDimension();
					}
					if (dim != null) {
						if (!set.contains(dim)) {
							throw new InterpreterException(
									"X01458",
									new String[] { prop.getUniqueName() });
						}
					}
				}
				((SelectQuery) query).setPropertiesOnAxis(axisNumber,
						properties);
			}
		} catch (InterpreterException e) {
			// Errors from the axis setup are rewrapped as X60002, so the message names the axis
			// number.
			throw new InterpreterException("X60002",
					new String[] { axisNumber + "", e.toString() }, e);
		}

		if (set instanceof CrossJoinedSet) {
			CrossJoinedSet cjset = (CrossJoinedSet) set;
			set = cjset.removeNullMembersFromCrossJoinedSet();
		} else if (set instanceof Set) {
			// null members are removed from the axis set
			set = set.removeNullMembers();
		}
		logger.log("Axis Spec");
		return null;
	}

	private Object processMemberSpecification(ASTMemberSpecification node,
			int childCount, Object data) throws InterpreterException {
		// Calculated members defined in the WITH clause have statement scope. A second definition
		// with the same unique name is rejected with X80001.
		CalculatedMember calcMem = processMemberSpecification(node, "STATEMENT");

		ICalculationEngine calculationEngine = interpreterContext
				.getCalculationEngine();

		if (calculationEngine.getStatementCalculatedMember(calcMem
				.getUniqueName()) != null) {
			throw new InterpreterException("X80001",
					new String[] { calcMem.getUniqueName() });
		}

		calculationEngine.addCalculatedMember(calcMem);

		return null;
	}

	private Object processSetSpecification(ASTSetSpecification node,
			int childCount, Object data) throws InterpreterException {

		String setString = null;
		NamedSet namedSet = null;

		String setName = (String) node.jjtGetChild(0).accept(this, data);
		Node setExpressionNode = node.jjtGetChild(1);

		// Named sets come in three forms: a quoted string, an evaluated value expression, or an
		// unevaluated ASTSet.
		if (setExpressionNode instanceof ASTStringValueExpression) {

			setString = ((ASTStringValueExpression) setExpressionNode).accept(
					this, data).toString();

			// Since the quoted string is a literal string value, any ' with it
			// would be escaped. We need to just replace these here
			setString = setString.replaceAll("''", "'");

			namedSet = new NamedSet(setName, setString);
		} else if (setExpressionNode instanceof ASTValueExpressionPrimary) {

			// To make sure that the ASTValueExpressionPrimary is processed to
			// create a Set, we need to temporarily break the connection to
			// ASTSetSpecification. If not, the ASTValueExpressionPrimary parse
			// tree is just "stringified"
			IXQEQueryNode parent = ((ASTValueExpressionPrimary) setExpressionNode)
					.getParent();
			((ASTValueExpressionPrimary) setExpressionNode).setParent(null);

			// Evaluated while detached from its parent, so it yields a Set[] rather than a string.
			// Any other result type is rejected with X01515.
			Object setExpression = setExpressionNode.accept(this, data);

			((ASTValueExpressionPrimary) setExpressionNode).setParent(parent);

			if (setExpression instanceof Set[]) {
				Set[] expressionSet = (Set[]) setExpression;
				namedSet = new NamedSet(setName, expressionSet);
			} else {
				// TODO: Consider whether this should be XQE
				throw new InterpreterException("X01515");
			}

		} else if (setExpressionNode instanceof ASTSet) {
			namedSet = new NamedSet(setName, (ASTSet) setExpressionNode);
		} else {
			// TODO: Consider whether this should be XQE
			throw new InterpreterException("X01515");
		}

		// setString stays null unless the set came from a quoted string.
		logger.log("Named Set String :" + setString);

		ICalculationEngine calculationEngine = interpreterContext
				.getCalculationEngine();

		Cube c = (Cube) interpreterContext.getCube();

		// A name that already exists is allowed only when it belongs to a session named set for
		// this cube. The statement's definition is then added in its place.
		if (calculationEngine.getNamedSet(namedSet.getName()) != null
				&& !interpreterContext.getSession().isNamedSetSessionObject(
						namedSet.getUniqueName(), c)) {
			throw new InterpreterException("X01428",
					new String[] { namedSet.getUniqueName() });
		}

		calculationEngine.addNamedSet(namedSet);

		return null;
	}

	private Object processMemberName(ASTMemberName node, int childCount,
			Object data) throws InterpreterException {
		// Returns the name parts in child order, one string per child.
		String s[] = new String[childCount];
		for (int i = 0; i < childCount; i++) {
			s[i] = (String) node.jjtGetChild(i).accept(this, data);
		}
		return s;
	}

}
