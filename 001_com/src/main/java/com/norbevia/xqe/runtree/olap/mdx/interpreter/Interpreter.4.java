package com.norbevia.xqe.runtree.olap.mdx.interpreter;
import com.norbevia.xqe.ast.mdx.parser.ASTExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTInlineNamedSet;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXNode;
import com.norbevia.xqe.ast.mdx.parser.ASTSet;
import com.norbevia.xqe.ast.mdx.parser.ASTSetSpecification;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.ast.mdx.parser.Node;
import com.norbevia.xqe.ast.mdx.parser.SimpleNode;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.FunctionManager;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.platform.Environment;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.UniqueNameGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class Interpreter extends MDXParserVisitorBase {
	private static XQELogger logger = CommonClassesFactory.createXQELogger("MDXEngine");
	private final InterpreterContext interpreterContext;

	/**
	 * Collects the hierarchy shared by every member gathered for one navigation. It is used when
	 * security is applied to the gathered members. For example, track(H1) then track(H1) gives H1,
	 * but track(H1) then track(H2) gives null, and null also means "mixed".
	 */
	private static class HierarchyInfo {
		private IHierarchy hierForAllMembersInList = null;
		private boolean hasMultipleHierarchies = false;
		
		public void track(IHierarchy hier) {
			if (hierForAllMembersInList == null) {
				hierForAllMembersInList = hier;
			}
			else if (!(hierForAllMembersInList.equals(hier))) {
				hasMultipleHierarchies = true;
			}
		}
		
		/**
		 * A dimension stands for a single hierarchy only when it has exactly one. A dimension with
		 * two or more hierarchies marks the list as mixed, even if it is the first thing tracked.
		 */
		public void track(IDimension dim) {
			if (dim.getHierarchyCount()==1) {
				track(dim.getHierarchy(0));
			}
			else {
				hasMultipleHierarchies = true;
			}
		}
		
		public IHierarchy getHierarchy() {
			if (hasMultipleHierarchies) { return null; }
			return hierForAllMembersInList;
		}
	}
	
	/**
	 * Resolves one part of a dotted MDX identifier against the result of the previous part, where
	 * a null result means this is the first part. A function call is handed to FunctionManager.
	 * Other parts are dispatched on the receiver's type. The method either returns a non-null
	 * value or throws.
	 */
	public Object processElement(SimpleNode node, Object result, Object data) throws InterpreterException {
		ICube cube = interpreterContext.getCube();
		// The first part that evaluates to a cube becomes the context cube, but only when the
		// context has no cube yet.
		if (cube == null && result instanceof ICube) {
			cube = (ICube) result;
			interpreterContext.setCube(cube);
		}
		ASTMDXNode identifierNode = (ASTMDXNode) node.jjtGetChild(0).accept(this, data);

		String identifier = identifierNode.getText();
		
		String delimitedValue = identifierNode.getParameter("delimited");
		// The name counts as delimited only when the parameter is exactly "true".
		boolean delimited = (delimitedValue != null && "true".equals(delimitedValue));

		// Null, true, false and the reserved words are recognised only as the first part and only
		// when not bracket-delimited. This lets [Null] or [True] still resolve as metadata names.
		if (result == null && !delimited) {
			if ("Null".equalsIgnoreCase(identifier)) {
				return NullObject.instance();
			}
			else if ("true".equalsIgnoreCase(identifier) || "false".equalsIgnoreCase(identifier)) {
				return Boolean.valueOf(identifier);
			}
			else if (reservedWords.contains(identifier)) {
				// RECURSIVE is wrapped in a KeyWord so callers can tell it apart from a plain
				// name. Other reserved words are returned as the raw string.
				if (identifier.equalsIgnoreCase("RECURSIVE")) {
					return new KeyWord("RECURSIVE");
				}
				return identifier;
			}
		}
		Node parentNode = node.jjtGetParent();

		// A parent Set node may carry an element set worked out in advance. It becomes the
		// receiver of this part and is then cleared, so only the first element consumes it. This
		// must happen before the function dispatch, so that a function is applied to that set.
		if (parentNode instanceof ASTSet) {
			String setKeyWord = ((ASTSet)parentNode).getKeyword();
			if (setKeyWord != null && "Set".equals(setKeyWord) && ((ASTSet)parentNode).getParameterObject("elementSet") != null) {
				result = ((ASTSet)parentNode).getParameterObject("elementSet");
				((ASTSet)parentNode).setParameterObject("elementSet", null);
			}
		}
		
		// A part with an expression list is a function call. The current result is passed as the
		// receiver, and the argument list node is null when the node has no second child.
		boolean hasExpressionList = node.getParameter("hasExpressionList")!=null;
		
		if (hasExpressionList) {
			FunctionManager fManager = FunctionManager.getInstance();
			SimpleNode expressionListNode = null;
			if (node.jjtGetNumChildren() > 1) {
				expressionListNode = (SimpleNode)node.jjtGetChild(1);
			}
			// Profiling is paused while the function runs, so the identifier profile does not
			// include time spent inside the function.
			stopProfile(node);
			result = fManager.execute(identifier, result, expressionListNode, this, interpreterContext, data);
			startProfile();
		}
		else {
			stopProfile(node);

			long time = System.currentTimeMillis();
			// lastCompositePart marks the final part of a dotted identifier. Member security is
			// applied only on that part, so members used along the way, such as a parent reached
			// before its child, still resolve even when the user may not see them.
			Object lastPartObj = node.getParameterObject("lastCompositePart");
			boolean isLastPartOfComposite = false;
			if (lastPartObj != null) {
				isLastPartOfComposite = (Boolean)lastPartObj;
			}
			
			if (result != null && !(result instanceof Cube)) {
				// A single tuple, or a tuple array with exactly one entry, is treated as a member
				// when it can be cast down to one. Anything else throws.
				if (result instanceof Tuple 
					|| (result instanceof Tuple[] && ((Tuple[])result).length == 1)) {
					if (!Caster.isDownCastable(result, IMember.class, interpreterContext)) {
						throw new InterpreterException("X01434", new String[] {identifier, "CMP_TYPEMEMBER"});
					}
					IMember member = (IMember)Caster.castDown(result, IMember.class, interpreterContext);
					// A name is returned as a one-element TupleValue bound to the first tuple of
					// the context set, with cell ordinal -1.
					if (identifier.equals("UNIQUENAME")) {
						Set s = interpreterContext.getContextSet();
						TupleValue tv = new TupleValue(s.getTuple(0L),new Cell(-1L,member.getUniqueName()));
						result = new TupleValue[]{tv};
					}
					else if (identifier.equals("NAME")) {
						Set s = interpreterContext.getContextSet();
						TupleValue tv = new TupleValue(s.getTuple(0L),new Cell(-1L,member.getName()));
						result = new TupleValue[]{tv};
					}
					else if (identifier.equals("CHILDREN")) {
						result = childrenFunction(member);
					}
					else if (identifier.equals("FIRSTCHILD")) {
						// A NullMember passes through navigation unchanged, so chains that step
						// past the edge of a hierarchy stay null instead of throwing.
						if (member instanceof NullMember) {
							result = member;
						}
						else {
							IMember[] children = member.getChildMembers();
							IHierarchy hier = member.getHierarchy();
							children = MemberOperations.applySecurityToMembers(children, hier, interpreterContext);
							// When no child is visible after security, FIRSTCHILD and LASTCHILD
							// give an empty Set. FIRSTSIBLING and LASTSIBLING give a NullMember
							// instead.
							if (children.length > 0) {
								result = children[0];
							}
							else {
								result = new Set(new Tuple[0]);
							}
						}
					}
					else if (identifier.equals("LASTCHILD")) {
						if (member instanceof NullMember) {
							result = member;
						}
						else {
							IMember[] children = member.getChildMembers();
							IHierarchy hier = member.getHierarchy();
							children = MemberOperations.applySecurityToMembers(children, hier, interpreterContext);
							if (children.length > 0) {
								result = children[children.length - 1];
							}
							else {
								result = new Set(new Tuple[0]);
							}
						}
					}
					else if (identifier.equals("FIRSTSIBLING")) {
						if (member instanceof NullMember) {
							result = member;
						}
						else {
							IMember[] siblings = MemberOperations.getSiblingsOp(member, true, interpreterContext);
							if (siblings != null && siblings.length > 0) {
								result = siblings[0];
							}
							else {
								result = NullMember.getNullMember(member);
							}
						}
					}
					else if (identifier.equals("LASTSIBLING")) {
						if (member instanceof NullMember) {
							result = member;
						}
						else {
							IMember[] siblings = MemberOperations.getSiblingsOp(member, true, interpreterContext);
							if (siblings != null && siblings.length > 0) {
								result = siblings[siblings.length - 1];
							}
							else {
								result = NullMember.getNullMember(member);
							}
						}
					}
					else if (identifier.equals("PREVMEMBER")) {
						result = MemberOperations.getPreviousMemberOp(member, false, interpreterContext);
					}
					else if (identifier.equals("NEXTMEMBER")) {
						result = MemberOperations.getNextMemberOp(member, false, interpreterContext);
					}
					else {
						if (!identifier.equals("PARENT")) {
							throw new InterpreterException("X01434", new String[] {identifier, "PARENT, FIRSTSIBLING,LASTSIBLING, PREVMEMBER, NEXTMEMBER"});
						}
						if (member instanceof NullMember) {
							result = member;
						}
						else {
							result = MemberOperations.getParentOp(member.getParent(), false, interpreterContext);
						}
					}
				}
				else if (result instanceof IDimension || result instanceof IDimension[]) {
					IDimension dimension = (IDimension) result;
					try {
						if (identifier.equals("DEFAULTMEMBER")) {
							result = MemberOperations.getDefaultMemberOp(dimension,interpreterContext);
						}
						else if (identifier.equals("PREVMEMBER")) {
							// Navigation from a dimension uses its current member or members from
							// the context. One member gives one result. An array gives a Set. When
							// there is no current member, the result stays the dimension.
							Object mOrArray = getCurrentMembers(dimension, data);
							if (mOrArray instanceof IMember) {
								result = MemberOperations.getPreviousMemberOp((IMember)mOrArray, false, interpreterContext);
							}
							else if (mOrArray != null) {
								IMember[] mArray = (IMember[]) mOrArray;
								// The array is rewritten in place and keeps one entry per
								// position. A member with no previous member becomes its
								// NullMember, so [Jan, Feb] becomes [null, Jan].
								for (int j=0; j<mArray.length; j++) {
									IMember prevMember = MemberOperations.getPreviousMemberOp(mArray[j], false, interpreterContext);
									if (prevMember != null) {
										mArray[j] = prevMember;
									} else {
										mArray[j] = NullMember.getNullMember(mArray[j]);
									}
								}
								// The set is tagged with the dimension and hierarchy of its first
								// member.
								result = new Set(Tuple.createTupleList(mArray));
								((Set)result).addCurrentMemberDimension(mArray[0].getDimension());
								((Set)result).addCurrentMemberHierarchy(mArray[0].getHierarchy());
							}
						}
						else if (identifier.equals("CHILDREN")) {
							result = getCurrentMembers(dimension, data);
							result = childrenFunction(result);
						}
						else if (identifier.equals("NEXTMEMBER")) {
							Object mOrArray = getCurrentMembers(dimension, data);
							if (mOrArray instanceof IMember) {
								result = MemberOperations.getNextMemberOp((IMember)mOrArray, false, interpreterContext);
							}
							else if (mOrArray != null) {
								IMember[] mArray = (IMember[]) mOrArray;
								for (int j=0; j<mArray.length; j++) {
									mArray[j] = MemberOperations.getNextMemberOp(mArray[j], false,interpreterContext);
								}
								result = new Set(Tuple.createTupleList(mArray));
								((Set)result).addCurrentMemberDimension(mArray[0].getDimension());
							}
						}
						else if (identifier.equals("CURRENTMEMBER")) {
							result = processFunctionCurrentMember(dimension,data);
						}
						else if (identifier.equals("DIMENSION")) {
							result = dimension;
						}
						else if (identifier.equals("HIERARCHY")) {
							result = ((IDimension)result).getDefaultHierarchy();
						}
						else if (identifier.equals("LEVEL")) {
							Object mOrArray = getCurrentMembers(dimension, data);
							if (mOrArray instanceof IMember) {
								result = ((IMemberCubics)mOrArray).getLevel();
							}
							else if (mOrArray != null) {
								IMember[] mems = (IMember[]) mOrArray;
								// LEVEL works as follows: one member gives its level; no members
								// give the first level of the default hierarchy; several members
								// give a ResultSet with one cell per member. A cell is added only
								// where the level is not null.
								if (mems.length==1) {
									result = mems[0].getLevel();
								}
								else if (mems.length==0) {
									result = ((IDimension)result).getDefaultHierarchy().getLevel(0);
								}
								else {
									Set s = new Set(Tuple.createTupleList(mems));
									ResultSet rs = new ResultSet(new Set[]{s},new Set(new Tuple[0]));
									for (int i=0; i<mems.length; i++) {
										Object value = mems[i].getLevel();
										if (value != null) {
											rs.addCell(new Cell(i,value));
										}
									}
									result = rs;
								}
							}
						}
						else if (identifier.equals("LEVELS")) {
							IHierarchy hier = ((IDimension)result).getDefaultHierarchy();
							List<ILevel> levelsList = hier.getLevels();
							result = levelsList.toArray(new Level[0]);
						}
						else if (identifier.equals("MEMBERS") || identifier.equals("ALLMEMBERS")) {
							result = getMembersOrAllMembers(identifier, dimension);
						}
						else if (identifier.equals("SIBLINGS")) {
							Object mOrArray = getCurrentMembers(dimension, data);
							if (mOrArray instanceof IMember) {
								IMember[] siblings = ((IMemberCubics)mOrArray).getSiblings(true);
								Set[] sets = new Set[1];
								sets[0] = new Set(Tuple.createTupleList(siblings));
								sets[0].addCurrentMemberDimension(((IMemberCubics)mOrArray).getDimension());
								result = sets;
							}
							else if (mOrArray != null) {
								IMember mArray[] = (IMember[])mOrArray;
								Set[] sets = new Set[mArray.length];
								for (int i=0; i<mArray.length; i++) {
									IMember m = mArray[i];
									IMember[] siblings = m.getSiblings(true);
									sets[i] = new Set(Tuple.createTupleList(siblings));
									sets[i].addCurrentMemberDimension(mArray[i].getDimension());
								}
								result = sets;
							}
						}
						else if (identifier.equals("DATAMEMBER")){
							Object mOrArray = getCurrentMembers(dimension, data);
							if (mOrArray instanceof IMember) {
								result = ((IMember)mOrArray).getDataMember();
							}
							else if (mOrArray != null) {
								IMember[] mArray = (IMember[])mOrArray;
								for (int j=0; j<mArray.length; j++) {
									IMember m = mArray[j];
									mArray[j] = m.getDataMember();
								}
								result = mArray;
							}							
						}
						else {
							// When no built-in operation on the dimension matches, the name is
							// resolved in a fixed order, and the first non-null answer wins. A
							// hierarchy or level of the same name overwrites UNIQUENAME, NAME,
							// CAPTION or DESCRIPTION. A delimited name skips those four
							// properties, so [Name] can still resolve as a member.
							Object output = null;
							if (!delimited) { // section to be skipped if delimited
								if (identifier.equals("UNIQUENAME")) {
									output = dimension.getUniqueName();
								}
								else if (identifier.equals("NAME")) {
									output = dimension.getName();
								}
								else if (identifier.equals("CAPTION")) {
									output = dimension.getCaption();
								}
								else if (identifier.equals("DESCRIPTION")) {
									output = dimension.getDescription();
								}
							}
							IHierarchy hierarchy = dimension.getHierarchy(identifier);
							ILevel level = dimension.getLevel(identifier);
							// The name matches both a hierarchy and a level of this dimension, so
							// the next part decides which is meant. If this is the last part, the
							// name is the level. If the next part is not a level name and the
							// dimension has at most one hierarchy, it is still the level.
							// Otherwise it is the hierarchy, as in [Order Method Type].[Order
							// Method Type].
							if (hierarchy != null && level != null) {
								int nodePos = node.getParent().getPositionOfChild(node);
								if (nodePos + 1 >= node.getParent().getNumberChildren()) {
									// e.g. [Order Method Type]
									output = level;
								}
								else {
									// Look ahead to see whether this is a composite identifier.
									ASTMDXNode nextIdentNode = (ASTMDXNode)parentNode.jjtGetChild(nodePos+1).jjtGetChild(0).accept(this, data);
									String nextIdent = nextIdentNode.getText();
									if (dimension.getLevel(nextIdent) == null
										&& dimension.getHierarchyCount() <=1) {
										// e.g. [Order Method Type].[Clear]
										output = level;
									}
									else {
										// e.g. [Order Method Type].[Order Method Type]
										output = hierarchy;
									}
								}
							}
							else if (hierarchy != null) {
								output = hierarchy;
							}
							else if (level != null) {
								output = level;
							}
							if (output == null) {
								// Calculated members are looked up by the dimension-qualified name
								// first, for example [Time].[Growth]. A match found by the bare
								// name is kept only if its text up to the first "]" equals the
								// dimension's unique name. For example, "[Time].[Growth]" is cut
								// to "[Time]", which is then compared with "[Time]".
								String memberUniqueName = dimension.getUniqueName() + ".[" + identifier + "]";
								ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
								output = calculationEngine.getCalculatedMember(memberUniqueName);
								if (output == null) {
									output = calculationEngine.findCalculatedMember(identifier);
									if (output != null) {
										// Check to make sure the member is in the correct dimension
										int closebracketInd = output.toString().indexOf("]");
										String outputDimension = output.toString().substring(0,closebracketInd+1);
										if (!outputDimension.equals(dimension.getUniqueName())) {
											output = null;
										}
									}
								}
								// Self-referenced calculated members are tried with the
								// dimension-qualified name, then with the cube name in front, for
								// example [Sales].[Time].[Growth].
								if (output == null) {
									output = interpreterContext.getSelfReferencedCalcMember(memberUniqueName);
									if (output == null) {
										String uniqueName = "["+cube.getName()+"]."+memberUniqueName;
										output = interpreterContext.getSelfReferencedCalcMember(uniqueName);
									}
								}
							}
							// The PowerCube root member "<dimension name> (Root)" resolves to the default hierarchy
							if (output == null) {
								// For example, for a dimension named "Products", the part
								// "Products (Root)" resolves to the default hierarchy.
								String powerCubeRootMemberName = dimension.getName() + " (Root)";
								if (identifier.equals(powerCubeRootMemberName)) {
									output = dimension.getDefaultHierarchy();
								}
							}
							// Dimension properties
							if (output==null) {
								// MEMBER_CAPTION is always accepted. Any other name is accepted
								// only when some level of some hierarchy of the dimension declares
								// it as a member property. Context members whose property value is
								// null get no cell.
								String propertyName = null;
								if (identifier.equalsIgnoreCase("MEMBER_CAPTION")) {
									propertyName = identifier;
								}
								else {
									// Look for the property on any level of the dimension's hierarchies
									for (int i = 0; i < dimension.getHierarchyCount(); i++) {
										IHierarchy h = dimension.getHierarchy(i);
										for (int k = 0; k < h.getLevelCount(); k++) {
											Level l = (Level) h.getLevel(k);
											if (l.getMemberProperty(identifier)!=null) {
												propertyName = identifier;
											}
										}
									}
								}
								if (propertyName != null) {
									output = new Property(propertyName);
									Set cjs = interpreterContext.getContextSet();
									IMember[] mems = cjs.getMembers(dimension);
									Set s = new Set(Tuple.createTupleList(mems));
									ResultSet rs = new ResultSet(new Set[]{s},new Set(new Tuple[0]));
									for (int i=0; i<mems.length; i++) {
										Object value = mems[i].getProperty(propertyName);
										if (value != null) {
											rs.addCell(new Cell(i,value));
										}
									}
									output = rs;
								}
								if (output==null){
									output = processMemberFunction(identifier, dimension, data, isLastPartOfComposite);
									if (output == null && result == null) {
										output = interpreterContext.getCalculationEngine().findCalculatedMember(identifier);
									}
									if (output == null) {
										output = ((Dimension) dimension).findMember(identifier);
										if (output!=null && output instanceof IMember) {
											// A member the user may not see becomes the NullMember
											// of that member, not null. This stops the lookup from
											// falling through to another dimension of the same
											// name or ending in X01427.
											if (isLastPartOfComposite) {
												IMember securedResult = MemberOperations.applySecurityToMember((IMember)output, interpreterContext);
												if (securedResult == null) {
													output = NullMember.getNullMember((IMember)output);
												} else {
													output = securedResult;
												}
											}
										}
									}
									if (output == null) {
										// As a last resort, the part may name another dimension of
										// the cube.
										output = cube.getDimension(identifier);
									}
								}
							}
							result = output;
						}
					}
					catch (MetadataException e) {
						throw new InterpreterException("X01434", new String[] {identifier, "DEFAULTMEMBER, CHILDREN, CURRENTMEMBER, "},e);
					}
				}
				else if (result instanceof IMetadata && ((IMetadata)result).getObjectType() == MetadataType.HIERARCHY) {
					Hierarchy h = (Hierarchy) result;
					if (identifier.equals("UNIQUENAME")) {
						Set s = interpreterContext.getContextSet();
						TupleValue tv = new TupleValue(s.getTuple(0L),new Cell(-1L,h.getUniqueName()));
						result = new TupleValue[]{tv};
					}
					else if (identifier.equals("CHILDREN")) {
						result = getCurrentMembers(h, data);
						result = childrenFunction(result);
					}
					else if (identifier.equals("DATAMEMBER")) {
						Object mOrArray = getCurrentMembers(h, data);
						if (mOrArray instanceof IMember) {
							result = ((IMember)mOrArray).getDataMember();
						}
						else if (mOrArray != null) {
							IMember[] mArray = (IMember[])mOrArray;
							for (int j=0; j<mArray.length; j++) {
								mArray[j] = mArray[j].getDataMember();
							}
							result = mArray;
						}
					}
					else if (identifier.equals("DIMENSION")) {
						result = h.getDimension();
					}
					else if (identifier.equals("HIERARCHY")) {
						result = h;
					}
					else if (identifier.equals("NAME")) {
						Set s = interpreterContext.getContextSet();
						TupleValue tv = new TupleValue(s.getTuple(0L),new Cell(-1L,h.getName()));
						result = new TupleValue[]{tv};
					}
					else if (identifier.equals("CAPTION")) {
						Set s = interpreterContext.getContextSet();
						TupleValue tv = new TupleValue(s.getTuple(0L),new Cell(-1L,h.getCaption()));
						result = new TupleValue[]{tv};
					}
					else if (identifier.equals("DESCRIPTION")) {
						Set s = interpreterContext.getContextSet();
						TupleValue tv = new TupleValue(s.getTuple(0L),new Cell(-1L,h.getDescription()));
						result = new TupleValue[]{tv};
					}
					else if (identifier.equals("CURRENTMEMBER")) {
						result = getCurrentMembers(h, data);
					}
					else if (identifier.equals("DEFAULTMEMBER")) {
						try {
							result = MemberOperations.getDefaultMemberOp(h, interpreterContext);
						}
						catch (MetadataException e) {
							throw new InterpreterException("X01408", new String[] {h.getDimension().getUniqueName()}, e);
						}
					}
					else if (identifier.equals("MEMBERS") || identifier.equals("ALLMEMBERS")) {
						result = getMembersOrAllMembers(identifier, h);
					}
					else if (identifier.equals("LEVELS")) {
						List<ILevel> levelsList = ((IHierarchy)result).getLevels();
						result = levelsList.toArray(new Level[0]);
					}
					else if (identifier.equals("LEVEL")) {
						Object mOrArray = getCurrentMembers(h, data);
						if (mOrArray instanceof IMember) {
							result = ((IMemberCubics)mOrArray).getLevel();
						}
						else if (mOrArray != null) {
							IMember[] mems = (IMember[]) mOrArray;
							if (mems.length==1) {
								result = mems[0].getLevel();
							}
							else if (mems.length==0) {
								result = ((IHierarchy)result).getLevel(0);
							}
							else {
								Set s = new Set(Tuple.createTupleList(mems));
								ResultSet rs = new ResultSet(new Set[]{s},new Set(new Tuple[0]));
								for (int i=0; i<mems.length; i++) {
									Object value = mems[i].getLevel();
									if (value != null) {
										rs.addCell(new Cell(i,value));
									}
								}
								result = rs;
							}
						}
					}
					else {
						// Resolution inside a hierarchy tries, in this order: a level by name, a
						// member of level 0, then a calculated member named by the hierarchy's
						// unique name, then by [hierarchy name].[identifier]. The later checks
						// each run only while the result is still null.
						result = h.getLevel(identifier);
						if (result == null) {
							try {
								result = ((Level)h.getLevel(0)).getMember(identifier);
							}
							catch (MetadataException e) {
								throw new InterpreterException("X01434", new String[] {identifier, "CMP_TYPEMEMBER"}, e);
							}
						}
						if (result == null) {
							String memberUniqueName = h.getUniqueName() + ".[" + identifier + "]";
							ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
							result = calculationEngine.getCalculatedMember(memberUniqueName);
							if (result == null) {
								// This uses the bare hierarchy name, for example [Time].[Growth],
								// when the hierarchy's unique name has more parts.
								memberUniqueName = "[" + h.getName() + "].[" + identifier + "]";
								result = calculationEngine.getCalculatedMember(memberUniqueName);
							}
						}
					}
					// Fall back on the other ways of resolving the identifier in the hierarchy
					if (result == null) {
						try {
							result = h.findMember(identifier);
							if (result != null && result instanceof IMember) {}
						}
						catch (MetadataException e) {
							throw new InterpreterException("X01434", new String[] {identifier, "CMP_TYPEMEMBER"}, e);
						}
					}
					if (result == null) {
						try {
							result = ((Level)h.getLevel(0)).getMember(identifier);
						}
						catch (MetadataException e) {
							throw new InterpreterException("X01434", new String[] {identifier, "CMP_TYPELEVEL"}, e);
						}
					}
					if (result == null) {
						result = h.getLevel(identifier);
					}
					if (result == null) {
						String memberUniqueName = h.getUniqueName() + ".[" + identifier + "]";
						ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
						result = calculationEngine.getCalculatedMember(memberUniqueName);
					}
					if (result == null) {
						result = processMemberFunction(identifier, h, data, isLastPartOfComposite);
					}
					if (result == null) {
						try {
							result = h.findMember(identifier);
							if (result != null && result instanceof IMember) {}
						}
						catch (MetadataException e) {
							throw new InterpreterException("X01433", new String[] {identifier, "CMP_TYPEMEMBER"}, e);
						}
					}
					// Security is applied once here for the whole hierarchy branch, and only on
					// the last part.
					if (result != null && result instanceof IMember && isLastPartOfComposite
							&& MemberOperations.applySecurityToMember((IMember)result, interpreterContext) == null) {
						result = NullMember.getNullMember((IMember)result);
					}
				}
				else if (result instanceof Level || result instanceof Level[]) {
					Level[] lArray;
					if (result instanceof Level) {
						lArray = new Level[]{(Level) result};
					}
					else {
						lArray = (Level[])result;
					}
					// COUNT of a level array returns its length straight away. COUNT of a single
					// level throws.
					if (identifier.equals("COUNT")) {
						if (result instanceof Level[]) {
							result = new Integer(lArray.length);
							return result;
						}
						else {
							throw new InterpreterException("X01434", new String[] {identifier, "CMP_TYPESET, CMP_TYPETUPLE"});
						}
					}
					else {
						// Every operation other than COUNT needs exactly one level.
						if ( lArray.length > 1) {
							throw new InterpreterException("X01490", new String[] {"",identifier,"CMP_TYPELEVEL"});
						}
						if (identifier.equals("UNIQUENAME")) {
							TupleValue[] tvs = new TupleValue[lArray.length];
							Set s = interpreterContext.getContextSet();
							for (int i=0; i<tvs.length; i++) {
								tvs[i] = new TupleValue(s.getTuple(0L),new Cell(-1L,lArray[i].getUniqueName()));
							}
							result = tvs;
						}
						else if (identifier.equals("DIMENSION")) {
							HashSet<IDimension> hs = new HashSet<IDimension>();
							for (int i=0; i<lArray.length; i++) {
								hs.add(lArray[i].getDimension());
							} 
							if (hs.size() > 1) {
								throw new InterpreterException("X01434", new String[] {"DIMENSION", "<= 1"});
							}
							result = hs.iterator().next();
						}
						else if (identifier.equals("HIERARCHY")) {
							HashSet<IHierarchy> hs = new HashSet<IHierarchy>();
							for (int i=0; i<lArray.length; i++) {
								hs.add(lArray[i].getHierarchy());
							} 
							if (hs.size() > 1) {
								throw new InterpreterException("X01434", new String[] {"HIERARCHY", "<= 1"});
							}
							result = hs.iterator().next();
						}
						else if (identifier.equals("ORDINAL")) {
							if (lArray.length > 1) {
								throw new InterpreterException("X01434", new String[] {"ORDINAL", "<=1"});
							} 
							return new Double(lArray[0].getIndex());
						}
						else if (identifier.equals("NAME") || identifier.equals("CAPTION") || identifier.equals("DESCRIPTION")) {
							TupleValue[] tvs = new TupleValue[lArray.length];
							Set s = interpreterContext.getContextSet();
							for (int i=0; i<tvs.length; i++) {
								// NAME, CAPTION and DESCRIPTION all return the level's name, with
								// cell ordinal 0.
								tvs[i] = new TupleValue(s.getTuple(0L),new Cell(0L,lArray[i].getName()));
							}
							result = tvs;
						}
						else if (identifier.equals("MEMBERS")||identifier.equals("ALLMEMBERS")) {
							result=getMembersOrAllMembers(identifier, lArray[0]);
						}
						else {
							Level l = lArray[0];
							try {
								result = l.getMember(identifier);
							}
							catch (MetadataException e) {
								throw new InterpreterException("X01427", new String[] {identifier},e);
							}
						}	
						// Apply member security to the resolved member
						if (result != null){
							if (result instanceof IMember){
								if (isLastPartOfComposite){
									IMember securedResult = MemberOperations.applySecurityToMember((IMember)result, interpreterContext);
									if (securedResult == null){
										result = NullMember.getNullMember((IMember)result);
									}
								}
							}
						}
					}
				}
				else if (result instanceof Set[] || result instanceof NamedSet || 
						(result instanceof Set && !((Set)result).isCurrentMemberSet())) {
					if (identifier.equals("COUNT")) {
						if (result instanceof Set[]) {
							if (((Set[])result).length == 1) {
								result = new Integer((int)((Set[])result)[0].size());
							}
							else if (((Set[])result).length == 0) {
								result = new Integer(0);
							}
						}
						else if (result instanceof NamedSet) {
							Set[] sets = ((NamedSet)result).getSet(interpreterContext);
							// A named set can be counted only when it evaluates to exactly one
							// set.
							if (sets.length != 1) {
								throw new InterpreterException("X01434", new String[] {"COUNT", "CMP_TYPENAMEDSET"});
							}
							else {
								result = new Integer((int)sets[0].size());
							}
						}
						else if (result instanceof Set) {
							result = new Integer((int)((Set)result).size());
						}
						else {
							throw new InterpreterException("X01434", new String[] {"COUNT", "CMP_TYPESET, CMP_TYPENAMEDSET"});
						}
					}
					else {
						throw new InterpreterException("X01434", new String[] {identifier, "CMP_TYPESET"});
					}
				}
				else if (result instanceof IMember || result instanceof IMember[] || (result instanceof Set && ((Set)result).isCurrentMemberSet())) {	
					IMember[] mArray;
					if (result instanceof IMember) {
						mArray = new IMember[]{(IMember) result};
					}
					else if (result instanceof IMember[]) {
						mArray = (IMember[])result;
					}
					else {
						IDimension[] setDims = ((Set)result).getDimensions();
						mArray = ((Set)result).getMembersRetainDuplicates(setDims[0]);
					}
					if (identifier.equals("CHILDREN")) {
						result = childrenFunction(result);
					}
					else if (identifier.equals("UNIQUENAME") || identifier.equals("NAME")
							|| identifier.equals("CAPTION") || identifier.equals("DESCRIPTION")) {
						// Cells are indexed by member position. A NullObject value gets no cell,
						// which leaves a gap. The ResultSet is then bound to the context set.
						if (result instanceof Set) {
							Set s = (Set)result;
							ResultSet rs = new ResultSet(new Set[]{s},new Set(new Tuple[0]));
							for (int i=0; i<s.size(); i++) {
								Object value = processMemberIdentifierPart(s.getTuple(i).getMember(0), identifier, isLastPartOfComposite);
								if (value != NullObject.instance()) {
									rs.addCell(new Cell(i,value));
								}
							}
							rs.changeContextCMD(interpreterContext.getContextSet(),(Dimension[])s.getDimensions());
							result = rs;
						}
						else {
							Set s = new Set(Tuple.createTupleList(mArray));
							ResultSet rs = new ResultSet(new Set[]{s},new Set(new Tuple[0]));
							for (int i=0; i<mArray.length; i++) {
								Object value = processMemberIdentifierPart(mArray[i], identifier, isLastPartOfComposite);
								if (value != NullObject.instance()) {
									rs.addCell(new Cell(i,value));
								}
							}
							rs.changeContextCMD(interpreterContext.getContextSet(),(Dimension[])s.getDimensions());
							result = rs;
						}
					}
					else if (identifier.equals("VALUE")) {
						Set s = new Set(Tuple.createTupleList(mArray));
						result = setToResultSet(s);
					}
					else if (identifier.equals("LEVEL")) {
						// LEVEL of a single NullMember throws. In a longer list, a NullMember gets
						// an ERROR_VALUE cell instead.
						if (mArray.length == 1) {
							if (mArray[0] instanceof NullMember) {
								throw new InterpreterException("X01498", new String[] {"LEVEL"});
							}
							result = mArray[0].getLevel();
						}
						else {
							Set s = new Set(Tuple.createTupleList(mArray));
							ResultSet rs = new ResultSet(new Set[]{s},new Set(new Tuple[0]));
							for (int i=0; i<mArray.length; i++) {
								if (mArray[i] instanceof NullMember) {
									rs.addCell(new Cell(i,TextValue.ERROR_VALUE));
								}
								else {
									rs.addCell(new Cell(i,mArray[i].getLevel()));
								}
							}
							if (result instanceof Set)
								rs.addCurrentMemberDimensions(((Set)result).getCurrentMemberDimensions());
							result = rs;
						}
					}
					else if (identifier.equals("HIERARCHY")) {
						Set s = new Set(Tuple.createTupleList(mArray));
						ResultSet rs = new ResultSet(new Set[]{s},new Set(new Tuple[0]));
						for (int i=0; i<mArray.length; i++) {
							if (mArray[i] instanceof NullMember) {
								throw new InterpreterException("X01498", new String[] {"HIERARCHY"});
							}
							rs.addCell(new Cell(i,mArray[i].getHierarchy()));
						}
						result = rs;
					}
					else if (identifier.equals("DIMENSION")) {
						// The rows of the ResultSet are the default members of each member's
						// hierarchy, while the cells hold the dimension. A NullMember gets a row
						// here but throws in the next loop.
						Tuple[] tuples = new Tuple[mArray.length];
						IMember m =null;
						for (int i = 0; i < mArray.length; i++) {
							m = mArray[i];
							if (m instanceof NullMember) {
								tuples[i] = new Tuple(m);
							}
							else {
								tuples[i] = new Tuple(MemberOperations.getDefaultMemberOp(m.getHierarchy(),interpreterContext));
							}
						}
						Set s = new Set(tuples);
						ResultSet rs = new ResultSet(new Set[]{s},new Set(new Tuple[0]));
						for (int i=0; i<mArray.length; i++) {
							if (mArray[i] instanceof NullMember) {
								throw new InterpreterException("X01498", new String[] {"DIMENSION"});
							}
							rs.addCell(new Cell(i,mArray[i].getDimension()));
						}
						result = rs;
					}
					else if (identifier.equals("SIBLINGS")) {
						Set[] sets = new Set[mArray.length];
						for (int i=0; i<mArray.length; i++) {
							IMember m = mArray[i];
							if (m instanceof NullMember) {
								sets[i] = new Set(new Tuple[0]);
							}
							else {
								IMember[] siblings = MemberOperations.getSiblingsOp(m, true, interpreterContext);
								sets[i] = new Set(Tuple.createTupleList(siblings));
								sets[i].addCurrentMemberDimension(mArray[i].getDimension());
							}
						}
						result = sets;
					}
					else if (identifier.equals("ALLMEMBERS")) {
						// ALLMEMBERS gives one Set per member. A NullMember throws.
						Set[] resultSets = new Set[mArray.length];
						for (int i=0; i<resultSets.length; i++) {
							if (mArray[i] instanceof NullMember) {
								throw new InterpreterException("X01498", new String[] {"ALLMEMBERS"});
							}
							resultSets[i] = (Set)getMembersOrAllMembers(identifier, mArray[i]);
						}
						result = resultSets;
					}
					else if (identifier.equals("DATAMEMBER")){
						if (result instanceof IMember) {
							result = ((IMember)result).getDataMember();
						}
						else {
							IMember[] resultMembers = new IMember[mArray.length];
							for (int j=0; j<mArray.length; j++) {
								IMember m = mArray[j];
								resultMembers[j] = m.getDataMember();
							}
							result = resultMembers;
						}
					}
					else {
						if (identifier.equals("ORDINAL")) {
							throw new InterpreterException("X01434", new String[] {identifier, "CMP_TYPELEVEL"});
						}
						else {
							// Any other name, such as a child's name, is resolved for each member
							// in place. The result keeps the shape of the input: a member, an
							// array, or a current-member set tagged with the first member's
							// dimension.
							for (int j=0; j<mArray.length; j++) {
								IMember member = mArray[j];
								mArray[j] = (IMember)processMemberIdentifierPart(member, identifier, isLastPartOfComposite);
							}

							if (result instanceof IMember) {
								result = mArray[0];
							}
							else if (result instanceof IMember[]) {
								result = mArray;
							}
							else {
								Set s = new Set(Tuple.createTupleList(mArray));
								s.addCurrentMemberDimension(mArray[0].getDimension());
								result = s;
							}
						}
					}	
				}
				else if (result instanceof ResultSet) {
					logger.log("RESULT SET!!");
					if (identifier.equals("ORDINAL")) {
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						while (it.hasNext()) {
							// Every non-null cell must hold a Level. Its index is stored as a
							// Double.
							Level l = (Level)it.next();
							if (l != null) {
								it.setValue(new Double(l.getIndex()));
							}
						}
						result = rs;
					}
					else if (identifier.equals("NAME")) {
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						while (it.hasNext()) {
							Object value = it.next();
							if (!(value instanceof IMetadata)) {
								throw new InterpreterException("X01434", new String[] {identifier, "CMP_TYPEDIMENSION, CMP_TYPEHIERARCHY, CMP_TYPELEVEL, CMP_TYPEMEMBER"});
							}
							IMetadata md = (IMetadata)value;
							it.setValue(md.getName());
						}
						result = rs;
					}
					else if (identifier.equals("UNIQUENAME")) {
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						while (it.hasNext()) {
							Object value = it.next();
							if (!(value instanceof IMetadata)) {
								throw new InterpreterException("X01434", new String[] {identifier, "CMP_TYPEDIMENSION, CMP_TYPEHIERARCHY, CMP_TYPELEVEL, CMP_TYPEMEMBER"});
							}
							IMetadata md = (IMetadata)value;
							it.setValue(md.getUniqueName());
						}
						result = rs;
					}
					else if (identifier.equals("DEFAULTMEMBER")) {
						ArrayList<IMember> al = new ArrayList<IMember>();
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						HierarchyInfo hierInfo = new HierarchyInfo();
						while (it.hasNext()) {
							IMetadata md = (IMetadata)it.next();
							// Each cell must hold a hierarchy or a dimension, and any other type
							// throws. A continue inside the switch moves on to the next cell of
							// the while loop.
							switch (md.getObjectType()) {
								case HIERARCHY:
									try {
										al.add(MemberOperations.getDefaultMemberOp((IHierarchy)md, interpreterContext));
										hierInfo.track((IHierarchy)md);
										continue;
									}
									catch (MetadataException e) {
										ICube cubeObj = interpreterContext.getCube();
										throw new InterpreterException("X01508", new String[] {cubeObj.getName(), ((IHierarchy)md).getDimension().getName(), "", e.toString()}, e);
									}
								case DIMENSION:
									try {
										al.add(MemberOperations.getDefaultMemberOp((IDimension)md, interpreterContext));
										hierInfo.track((IDimension)md);
										continue;
									}
									catch (MetadataException e) {
										ICube cubeObj = interpreterContext.getCube();
										throw new InterpreterException("X01508", new String[] {cubeObj.getName(), md.getName(), "", e.toString()}, e);
									}
								default:
									throw new InterpreterException("X01434", new String[] {md.toString(), "CMP_TYPEDIMENSION, CMP_TYPEHIERARCHY"});
							}
						}
						if (al.size() != 0) {
							IMember[] mems = al.toArray(new IMember[0]);
							// Security is applied with the shared hierarchy when every member came
							// from one hierarchy, and with null when they are mixed.
							mems = MemberOperations.applySecurityToMembers(mems, hierInfo.getHierarchy(), interpreterContext);
							Tuple[] t = new Tuple[mems.length];
							for (int j=0; j<mems.length; j++) {
								t[j] = new Tuple(new IMember[]{mems[j]});
							}
							result = new Set(t);
						}
						else {
							result = new Set(new Tuple[0]);
						}
					}
					else if (identifier.equals("CHILDREN")) {
						ArrayList<IMember> al = new ArrayList<IMember>();
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						HierarchyInfo hierInfo = new HierarchyInfo();
						while (it.hasNext()) {
							IMetadata md = (IMetadata)it.next();
							switch (md.getObjectType()) {
								case HIERARCHY:
									try {
										IMember[] mems = getCurrentMembers(((Hierarchy)md).getDimension(), data);
										for (int i=0; i<mems.length; i++) {
											List<IMember> children = MemberOperations.getChildrenOp((IMemberCubics)mems[i], false, interpreterContext);
											if (children.size() > 0) {
												al.addAll(children);
											}
										}
										hierInfo.track((IHierarchy)md);
										continue;
									}
									catch (MetadataException e) {
										ICube cubeObj = interpreterContext.getCube();
										throw new InterpreterException("X01508", new String[] {cubeObj.getName(), ((Hierarchy)md).getDimension().getName(), "", e.toString()}, e);
									}
								case DIMENSION:
									try {
										IMember[] mems = getCurrentMembers((Dimension)md, data);
										for (int i=0; i<mems.length; i++) {
											List<IMember> children = MemberOperations.getChildrenOp((IMemberCubics)mems[i], false, interpreterContext);
											if (children.size() > 0) {
												al.addAll(children);
											}
										}
										hierInfo.track((IDimension)md);
										continue;
									}
									catch (MetadataException e) {
										ICube cubeObj = interpreterContext.getCube();
										throw new InterpreterException("X01508", new String[] {cubeObj.getName(), md.getName(), "", e.toString()}, e);
									}
								case MEMBER:
									try {
										List<IMember> children = MemberOperations.getChildrenOp((IMemberCubics)md, false, interpreterContext);
										if (children.size() > 0) {
											al.addAll(children);
											// For a member cell, the hierarchy is taken from its
											// first child, and only when it has children. Members
											// without children do not affect the shared hierarchy.
											hierInfo.track(children.get(0).getHierarchy());
										}
										continue;
									}
									catch (MetadataException e) {
										ICube cubeObj = interpreterContext.getCube();
										throw new InterpreterException("X01508", new String[] {cubeObj.getName(), md.getName(), "", e.toString()}, e);
									}
								default:
									throw new InterpreterException("X01434", new String[] {identifier, "CMP_TYPEMEMBER"});
							}
						}
						if (al.size() != 0) {
							IMember[] mems = al.toArray(new IMember[0]);
							mems = MemberOperations.applySecurityToMembers(mems, hierInfo.getHierarchy(), interpreterContext);
							Tuple[] t = new Tuple[mems.length];
							for (int j=0; j<mems.length; j++) {
								t[j] = new Tuple(new IMember[]{mems[j]});
							}
							result = new Set(t);
						}
						else {
							result = new Set(new Tuple[0]);
						}
					}
					else if (identifier.equals("FIRSTSIBLING")) {
						ArrayList<IMember> al = new ArrayList<IMember>();
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						HierarchyInfo hierInfo = new HierarchyInfo();
						while (it.hasNext()) {
							IMetadata md = (IMetadata)it.next();
							switch (md.getObjectType()) {
								case HIERARCHY:
									try {
										IMember[] mems = getCurrentMembers(((Hierarchy)md).getDimension(), data);
										for (int i=0; i<mems.length; i++) {
											IMember[] siblings = mems[i].getSiblings(true);
											if (siblings.length > 0) {
												al.add(siblings[0]);
											}
										}
										hierInfo.track((IHierarchy)md);
										continue;
									}
									catch (MetadataException e) {
										ICube cubeObj = interpreterContext.getCube();
										throw new InterpreterException("X01508", new String[] {cubeObj.getName(), ((Hierarchy)md).getDimension().getName(), "", e.toString()}, e);
									}
								case DIMENSION:
									try {
										IMember[] mems = getCurrentMembers((Dimension)md, data);
										for (int i=0; i<mems.length; i++) {
											IMember[] siblings = mems[i].getSiblings(true);
											if (siblings.length > 0) {
												al.add(siblings[0]);
											}
										}
										hierInfo.track((IDimension)md);
										continue;
									}
									catch (MetadataException e) {
										ICube cubeObj = interpreterContext.getCube();
										throw new InterpreterException("X01508", new String[] {cubeObj.getName(), md.getName(), "", e.toString()}, e);
									}
								case MEMBER:
									try {
										IMember[] mems = ((IMember)md).getSiblings(true);
										if (mems.length > 0) {
											al.addAll(Arrays.asList(new IMember[]{mems[0]}));
											hierInfo.track(((IMember)md).getHierarchy());
										}
										continue;
									}
									catch (MetadataException e) {
										ICube cubeObj = interpreterContext.getCube();
										throw new InterpreterException("X01508", new String[] {cubeObj.getName(), md.getName(), "", e.toString()}, e);
									}
								default:
									throw new InterpreterException("X01434", new String[] {identifier, "CMP_TYPEMEMBER"});
							}
						}
						if (al.size() != 0) {
							IMember[] mems = al.toArray(new IMember[0]);
							mems = MemberOperations.applySecurityToMembers(mems, hierInfo.getHierarchy(), interpreterContext);
							Tuple[] t = new Tuple[mems.length];
							for (int j=0; j<mems.length; j++) {
								t[j] = new Tuple(new IMember[]{mems[j]});
							}
							result = new Set(t);
							// The current-member dimensions and hierarchies of the new set come
							// from its first tuple.
							if (t.length > 0) {
								((Set)result).addCurrentMemberDimensions(t[0].getDimensions());
								((Set)result).addCurrentMemberHierarchies(t[0].getHierarchies());
							}
						}
						else {
							result = new Set(new Tuple[0]);
						}
					}
					else if (identifier.equals("LASTSIBLING")) {
						ArrayList<IMember> al = new ArrayList<IMember>();
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						HierarchyInfo hierInfo = new HierarchyInfo();
						while (it.hasNext()) {
							IMetadata md = (IMetadata)it.next();
							switch (md.getObjectType()) {
								case HIERARCHY:
									try {
										IMember[] mems = getCurrentMembers(((Hierarchy)md).getDimension(), data);
										for (int i=0; i<mems.length; i++) {
											IMember[] siblings = MemberOperations.getSiblingsOp(mems[i], true, interpreterContext);
											if (siblings.length > 0) {
												al.add(siblings[siblings.length - 1]);
											}
										}
										hierInfo.track((IHierarchy)md);
										continue;
									}
									catch (MetadataException e) {
										ICube cubeObj = interpreterContext.getCube();
										throw new InterpreterException("X01508", new String[] {cubeObj.getName(), ((Hierarchy)md).getDimension().getName(), "", e.toString()}, e);
									}
								case DIMENSION:
									try {
										IMember[] mems = getCurrentMembers((Dimension)md, data);
										for (int i=0; i<mems.length; i++) {
											IMember[] siblings = MemberOperations.getSiblingsOp(mems[i], true, interpreterContext);
											if (siblings.length > 0) {
												al.add(siblings[siblings.length - 1]);
											}
										}
										hierInfo.track((IDimension)md);
										continue;
									}
									catch (MetadataException e) {
										ICube cubeObj = interpreterContext.getCube();
										throw new InterpreterException("X01508", new String[] {cubeObj.getName(), md.getName(), "", e.toString()}, e);
									}
								case MEMBER:
									try {
										IMember[] mems = MemberOperations.getSiblingsOp((IMemberCubics)md, true, interpreterContext);
										if (mems.length > 0) {
											al.addAll(Arrays.asList(new IMember[]{mems[mems.length - 1]}));
											hierInfo.track(((IMember)md).getHierarchy());
										}
										continue;
									}
									catch (MetadataException e) {
										ICube cubeObj = interpreterContext.getCube();
										throw new InterpreterException("X01508", new String[] {cubeObj.getName(), md.getName(), "", e.toString()}, e);
									}
								default:
									throw new InterpreterException("X01434", new String[] {identifier, "CMP_TYPEMEMBER"});
							}
						}
						if (al.size() != 0) {
							IMember[] mems = al.toArray(new IMember[0]);
							mems = MemberOperations.applySecurityToMembers(mems, hierInfo.getHierarchy(), interpreterContext);
							Tuple[] t = new Tuple[mems.length];
							for (int j=0; j<mems.length; j++) {
								t[j] = new Tuple(new IMember[]{mems[j]});
							}
							result = new Set(t);
							if (t.length > 0) {
								((Set)result).addCurrentMemberDimensions(t[0].getDimensions());
							}
						}
						else {
							result = new Set(new Tuple[0]);
						}
					}
					else if (identifier.equals("LASTCHILD")) {
						ArrayList<IMember> al = new ArrayList<IMember>();
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						HierarchyInfo hierInfo = new HierarchyInfo();
						while (it.hasNext()) {
							IMetadata md = (IMetadata)it.next();
							switch (md.getObjectType()) {
								case HIERARCHY:
									try {
										IMember[] mems = getCurrentMembers(((Hierarchy)md).getDimension(), data);
										for (int i=0; i<mems.length; i++) {
											List<IMember> children = MemberOperations.getChildrenOp((IMemberCubics)mems[i], false, interpreterContext);
											if (children.size() > 0) {
												al.add(children.get(children.size() - 1));
											}
										}
										hierInfo.track((IHierarchy)md);
										continue;
									}
									catch (MetadataException e) {
										ICube cubeObj = interpreterContext.getCube();
										throw new InterpreterException("X01508", new String[] {cubeObj.getName(), ((Hierarchy)md).getDimension().getName(), "", e.toString()}, e);
									}
								case DIMENSION:
									try {
										IMember[] mems = getCurrentMembers((Dimension)md, data);
										for (int i=0; i<mems.length; i++) {
											List<IMember> children = MemberOperations.getChildrenOp((IMemberCubics)mems[i], false, interpreterContext);
											if (children.size() > 0) {
												al.add(children.get(children.size() - 1));
											}
										}
										hierInfo.track((IDimension)md);
										continue;
									}
									catch (MetadataException e) {
										ICube cubeObj = interpreterContext.getCube();
										throw new InterpreterException("X01508", new String[] {cubeObj.getName(), md.getName(), "", e.toString()}, e);
									}
								default:
									throw new InterpreterException("X01434", new String[] {identifier, "CMP_TYPEMEMBER"});
							}
						}
						if (al.size() != 0) {
							IMember[] mems = al.toArray(new IMember[0]);
							mems = MemberOperations.applySecurityToMembers(mems, hierInfo.getHierarchy(), interpreterContext);
							Tuple[] t = new Tuple[mems.length];
							for (int j=0; j<mems.length; j++) {
								t[j] = new Tuple(new IMember[]{mems[j]});
							}
							result = new Set(t);
							if (t.length > 0) {
								((Set)result).addCurrentMemberDimensions(t[0].getDimensions());
							}
						}
						else {
							result = new Set(new Tuple[0]);
						}
					}
					else if (identifier.equals("FIRSTCHILD")) {
						ArrayList<IMember> al = new ArrayList<IMember>();
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						HierarchyInfo hierInfo = new HierarchyInfo();
						while (it.hasNext()) {
							IMetadata md = (IMetadata)it.next();
							switch (md.getObjectType()) {
								case HIERARCHY:
									try {
										IMember[] mems = getCurrentMembers(((Hierarchy)md).getDimension(), data);
										for (int i=0; i<mems.length; i++) {
											List<IMember> children = MemberOperations.getChildrenOp((IMemberCubics)mems[i], false, interpreterContext);
											if (children.size() > 0) {
												al.add(children.get(0));
											}
										}
										hierInfo.track((IHierarchy)md);
										continue;
									}
									catch (MetadataException e) {
										ICube cubeObj = interpreterContext.getCube();
										throw new InterpreterException("X01508", new String[] {cubeObj.getName(), md.getName(), "", e.toString()}, e);
									}
								case DIMENSION:
									try {
										IMember[] mems = getCurrentMembers((Dimension)md, data);
										for (int i=0; i<mems.length; i++) {
											List<IMember> children = MemberOperations.getChildrenOp((IMemberCubics)mems[i], false, interpreterContext);
											if (children.size() > 0) {
												al.add(children.get(0));
												// Here the dimension is tracked once for each member
												// that has a child. A dimension whose current
												// members have no children is not tracked at all.
												hierInfo.track((IDimension)md);
											}
										}
										continue;
									}
									catch (MetadataException e) {
										ICube cubeObj = interpreterContext.getCube();
										throw new InterpreterException("X01508", new String[] {cubeObj.getName(), md.getName(), "", e.toString()}, e);
									}
								default:
									throw new InterpreterException("X01434", new String[] {md.toString(), "CMP_TYPEMEMBER"});
							}
						}
						if (al.size() != 0) {
							IMember[] mems = al.toArray(new IMember[0]);
							mems = MemberOperations.applySecurityToMembers(mems, hierInfo.getHierarchy(), interpreterContext);
							Tuple[] t = new Tuple[mems.length];
							for (int j=0; j<mems.length; j++) {
								t[j] = new Tuple(new IMember[]{mems[j]});
							}
							result = new Set(t);
							if (t.length > 0) {
								((Set)result).addCurrentMemberDimensions(t[0].getDimensions());
							}
						}
						else {
							result = new Set(new Tuple[0]);
						}
					}
					else if (identifier.equals("MEMBERS")) {
						ArrayList<IMember> al = new ArrayList<IMember>();
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						HierarchyInfo hierInfo = new HierarchyInfo();
						while (it.hasNext()) {
							IMetadata md = (IMetadata)it.next();
							switch (md.getObjectType()) {
								case HIERARCHY:
									try {
										IMember[] mems = ((Hierarchy)md).getMembers();
										for (int i=0; i<mems.length; i++) {
											IMember member = mems[i];
											al.add(member);
										}
										hierInfo.track((IHierarchy)md);
										continue;
									}
									catch (MetadataException e) {
										ICube cubeObj = interpreterContext.getCube();
										throw new InterpreterException("X01508", new String[] {cubeObj.getName(), ((Hierarchy)md).getDimension().getUniqueName(), "", e.toString()}, e);
									}
								case DIMENSION:
									try {
										IMember[] mems = ((Dimension)md).getMembers();
										for (int i=0; i<mems.length; i++) {
											IMember member = mems[i];
											al.add(member);
										}
										hierInfo.track((IDimension)md);
										continue;
									}
									catch (MetadataException e) {
										ICube cubeObj = interpreterContext.getCube();
										throw new InterpreterException("X01508", new String[] {cubeObj.getName(), md.getName(), "", e.toString()}, e);
									}
								case LEVEL:
									try {
										List<IMember> mems = ((Level)md).getMembers();
										al.addAll(mems);
										hierInfo.track(((Level)md).getHierarchy());
										continue;
									}
									catch (MetadataException e) {
										ICube cubeObj = interpreterContext.getCube();
										throw new InterpreterException("X01508", new String[] {cubeObj.getName(), ((Level)md).getDimension().getUniqueName(), md.getName(), e.toString()}, e);
									}
								default:
									throw new InterpreterException("X01434", new String[] {md.toString(), "CMP_TYPELEVEL, CMP_TYPEHIERARCHY, CMP_TYPEDIMENSION"});
							}
						}
						// MEMBERS always builds a Set, which is empty when no level, hierarchy or
						// dimension cell yields members.
						IMember[] mems = al.toArray(new IMember[0]);
						mems = MemberOperations.applySecurityToMembers(mems, hierInfo.getHierarchy(), interpreterContext);
						Tuple[] t = new Tuple[mems.length];
						for (int j=0; j<mems.length; j++) {
							t[j] = new Tuple(new IMember[]{mems[j]});
						}
						result = new Set(t);
					}
					else if (identifier.equals("LEVELS")) {
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						while (it.hasNext()) {
							Object value = it.next();
							if (!(value instanceof IHierarchy)) {
								throw new InterpreterException("X01434", new String[] {"LEVELS", "CMP_TYPEHIERARCHY"});
							}
							IHierarchy hier = (IHierarchy)value;
							// Each hierarchy cell is replaced by its list of levels. A following
							// COUNT then turns that list into its size.
							it.setValue(hier.getLevels());
						}
						result = rs;
					}
					else if (identifier.equals("COUNT")) {
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						while (it.hasNext()) {
							Object value = it.next();
							if (!(value instanceof List)) {
								throw new InterpreterException("X01434", new String[] {"COUNT", "CMP_TYPESET, CMP_TYPETUPLE"});
							}
							List list = (List)value;
							// Each cell must already hold a List, for example from LEVELS, and is
							// replaced by its size. A cell holding three levels becomes 3.
							it.setValue(list.size());
						}
						result = rs;
					}
					else if (identifier.equals("ALLMEMBERS")) {
						ResultSet rs = (ResultSet)result;
						ArrayList<IMember> al = new ArrayList<IMember>();
						ValueIterator it = rs.valueIterator();
						HierarchyInfo hierInfo = new HierarchyInfo();
						while (it.hasNext()) {
							Object value = it.next();
							// Cells that are not hierarchies are skipped. The result is a member
							// array, not a Set.
							if (value instanceof IHierarchy) {
								IHierarchy hier = (IHierarchy)value;
								al.addAll(Arrays.asList(hier.getMembers()));
								hierInfo.track(hier);
							}
						}
						result = al.toArray(new IMember[0]);
						result = MemberOperations.applySecurityToMembers((IMember[])result, hierInfo.getHierarchy(), interpreterContext);
					}
					else if (identifier.equals("HIERARCHY")) {
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						while (it.hasNext()) {
							Object value = it.next();
							// A dimension maps to its default hierarchy, and a level or member
							// maps to its own hierarchy. A hierarchy is kept as it is, and
							// anything else throws.
							if (value instanceof IDimension) {
								IDimension dim = (IDimension)value;
								it.setValue(dim.getDefaultHierarchy());
								continue;
							}
							if (value instanceof ILevel) {
								ILevel level = (ILevel)value;
								it.setValue(level.getHierarchy());
								continue;
							}
							if (value instanceof IMember) {
								IMember mem = (IMember)value;
								it.setValue(mem.getHierarchy());
								continue;
							}
							if (!(value instanceof IHierarchy)) {
								throw new InterpreterException("X01434", new String[] {"HIERARCHY", "CMP_TYPEDIMENSION, CMP_TYPELEVEL, CMP_TYPEMEMBER"});
							}
							IHierarchy hi = (IHierarchy)value;
							it.setValue(hi);
						}
						result = rs;
					}
					else if (identifier.equals("DESCRIPTION")) {
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						while (it.hasNext()) {
							Object value = it.next();
							// Fall back on the caption when there is no description
							if (value instanceof IDimension) {
								IDimension dim = (IDimension)value;
								Object s = dim.getDescription();
								if (s == null) {
									s = dim.getCaption();
								}
								it.setValue(s);
								continue;
							}
							if (value instanceof IHierarchy) {
								IHierarchy hier = (IHierarchy)value;
								Object s = hier.getDescription();
								if (s == null) {
									s = hier.getCaption();
								}
								it.setValue(s);
								continue;
							}
							if (!(value instanceof ILevel)) {
								throw new InterpreterException("X01434", new String[] {identifier, "CMP_TYPELEVEL, CMP_TYPEHIERARCHY, CMP_TYPEDIMENSION"});
							}
							ILevel level = (ILevel)value;
							Object s = level.getDescription();
							if (s == null) {
								s = level.getCaption();
							}
							it.setValue(s);
						}
					}
					else if (identifier.equals("CURRENTMEMBER")) {
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						while (it.hasNext()) {
							Object cellValue = it.next();
							if (cellValue instanceof IDimension) {
								IDimension dimension = (IDimension)cellValue;
								it.setValue(processFunctionCurrentMember(dimension, data));
								it.setValue(TextValue.ERROR_VALUE);
							}
						}
					}
					else if (identifier.equals("LEVEL")) {
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						while (it.hasNext()) {
							Object cellValue = it.next();
							if (cellValue instanceof NullMember) {
								// A NullMember cell throws. A member array is accepted only when
								// it holds exactly one member.
								throw new InterpreterException("X01498", new String[] {"LEVEL"}, 2L);
							}
							if (cellValue instanceof IMember) {
								it.setValue(((IMember)cellValue).getLevel());
								continue;
							}
							if (!(cellValue instanceof IMember[]) || ((IMember[])cellValue).length != 1) {
								throw new InterpreterException("X01434", new String[] {identifier, "CMP_TYPEMEMBER"});
							}
							it.setValue(((IMember[])cellValue)[0].getLevel());
						}
					}
					else {
						throw new InterpreterException("X01434", new String[] {identifier, "ORDINAL,NAME,UNIQUENAME,MEMBERS, ..."});
					}
				}
				else {
					// A receiver of an unsupported type throws, naming the receiver, or "null"
					// when there is none.
					if (result != null) {
						throw new InterpreterException("X01427", new String[] {result.toString()});
					}
					throw new InterpreterException("X01427", new String[] {"null"});
				}
				
			}
			else {
				// Climbs to the nearest enclosing set specification, inline named set, set or
				// expression, or to the root.
				for (; !(parentNode == null 
						|| parentNode instanceof ASTSetSpecification 
						|| parentNode instanceof ASTInlineNamedSet  
						|| parentNode instanceof ASTSet ||
						parentNode instanceof ASTExpression); 
						parentNode = parentNode.jjtGetParent()) {
				}
				// Check if it's a set specification and see if it's a reference
				// to a cube, otherwise keep looking
				if (parentNode instanceof ASTInlineNamedSet &&
						((SimpleNode)parentNode).getParameter("InlineIdentifier") != null) {
					// An inline identifier is returned as raw text so the caller can bind that
					// name.
					result = identifier;
				}
				else if (parentNode instanceof ASTExpression &&
						((SimpleNode)parentNode).getParameter("InlineIdentifier") != null) {
			
					result = identifier;
				}
				else if (parentNode instanceof ASTSetSpecification) {
					// Inside a set specification, a name equal to the cube's name, ignoring case,
					// gives the cube. Any other name is returned as raw text.
					if (cube != null && cube.getName().equalsIgnoreCase(identifier)) {
						result = cube;
					}
					else
					{
						result = identifier;
					}
				}
				else {
					ICube c;
					if (cube == null) {
						// No cube yet: the identifier names the cube to load from the provider
						Provider provider = interpreterContext.getProvider();
						try {
							// With no context cube yet, the name is the cube to load from the
							// provider. A missing cube or a ProviderException gives X01425. The
							// cube is initialised before it is returned.
							c = provider.getCube(identifier);
							if (c == null) {
								throw new InterpreterException("X01425", new String[] {identifier});
							}
							((Cube)c).initialize();
							result = c;
						} catch (ProviderException e) {
							throw new InterpreterException("X01425", new String[] {identifier}, e);
						}
					}
					else {
						// With a cube already present, the lookup order is: dimension, hierarchy,
						// a level in any hierarchy, named sets, then an unqualified member.
						result = null;
					}
					if (result == null) {
						result = cube.getDimension(identifier);
						if (result == null) {
							result = cube.getHierarchy(identifier);
						}
					}
					if (result == null) {
						ILevel l;
						List<IDimension> dList = cube.getDimensions();
						IDimension[] dims = dList.toArray(new IDimension[0]);
						// Both loops stop at the first match, so a level name used in several
						// hierarchies resolves to the first one in dimension and hierarchy order.
						for (int i=0; i<dims.length && result == null; i++) {
							IDimension dim = dims[i];
							int hCount = dim.getHierarchyCount();
							for (int j=0; j<hCount && result == null; j++) {
									IHierarchy h = dim.getHierarchy(j);
									l = h.getLevel(identifier);
									result = l;
							}
						}
					}
					if (result == null) {
						ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
						// check the context for a namedset object
						result = calculationEngine.getNamedSet(identifier);
						// if not found, try the unique-name forms of the set name
						if (result == null) {
							// A named set is tried under its plain name, then under its
							// unique-name form, then under the form qualified by the cube name.
							String setName = UniqueNameGenerator.createUniqueName(identifier);
							result = calculationEngine.getNamedSet(setName);
						}
						if (result == null && cube != null) {
							String setName = UniqueNameGenerator.createUniqueName(cube.getName(),identifier);
							result = calculationEngine.getNamedSet(setName);
						}
						String unqualifiedMemberNames = Environment.getEnvironmentVariable("unqualifiedMemberNames");
						unqualifiedMemberNames = "true";
						if ("".equals(unqualifiedMemberNames)) {
							unqualifiedMemberNames = Environment.getEnvironmentVariable("DigitalAspects/EnableUnqualifiedMemberNameSupport");
						}
						if (result == null
								&& unqualifiedMemberNames != null
								&& "true".equalsIgnoreCase(unqualifiedMemberNames)) {
							
							// Try the identifier as an unqualified member name
							result = calculationEngine.findCalculatedMember(identifier);
							if (result == null && cube.getName().equals(identifier)) {
								result = (ICube)cube;
							}
							if (result == null) {
								try {
									// Any exception from the member search is reported as X01405
									// for this identifier.
									result = ((Cube)cube).findMember(identifier);
								}
								catch (Exception e) {
									throw new InterpreterException("X01405", new String[] {identifier},e);
								}
							}
						}
						
						if (result != null){
							if (result instanceof IMember){
								if (isLastPartOfComposite){
									IMember securedResult = MemberOperations.applySecurityToMember((IMember)result, interpreterContext);
									if (securedResult == null){
										result = NullMember.getNullMember((IMember)result);
									}
								}
							}
						}
						
						// A top-level name that is still unresolved ends here with X01405.
						if (result == null) {
							throw new InterpreterException("X01405", new String[] {identifier});
						}
					}
				}
			}	

			// The recorded time covers only non-function resolution.
			addIdentifierProfile(identifier,System.currentTimeMillis()-time);
			startProfile();
			// Every non-function path ends here. If this is the last part and the result is a
			// member that security hides, it is replaced by its NullMember, so a hidden member
			// reads as a null member rather than an error.
			if (result != null){
				if (result instanceof IMember){
					if (isLastPartOfComposite){
						IMember securedResult = MemberOperations.applySecurityToMember((IMember)result, interpreterContext);
						if (securedResult == null){
							result = NullMember.getNullMember((IMember)result);
						}
					}
				}
			}
		}
		// No path returns null. An unresolved result always throws X01427 with the identifier.
		if (result == null) {
			throw new InterpreterException("X01427", new String[] {identifier});
		}
		return result;
	}

}
