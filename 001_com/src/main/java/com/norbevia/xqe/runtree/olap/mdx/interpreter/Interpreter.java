/*
 * Interprets a parsed MDX syntax tree as a visitor and produces members, sets, result sets,
 * metadata or strings from it. visit(SimpleNode) sends each node class to a process* method, and
 * those methods call accept on child nodes, so values flow back up from the leaves. A SELECT
 * builds a SelectQuery with its axes, slicer and cell properties. WITH clauses register
 * statement-scope calculated members and named sets with the calculation engine, while CREATE and
 * DROP add or remove session members and sets. processElement resolves dotted identifiers one part
 * at a time, receiving the previous part's value through node parameters such as "composite",
 * "tupleElement" and "elementSet". All methods share one InterpreterContext, whose context set
 * supplies current members and is pushed and popped around IIF branches; profiling times collect
 * in a per-instance map and are logged at INFO level.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTCreateFormulaStatement;
import com.norbevia.xqe.ast.mdx.parser.ASTDropFormulaStatement;
import com.norbevia.xqe.ast.mdx.parser.ASTDropMemberStatement;
import com.norbevia.xqe.ast.mdx.parser.ASTDropSetStatement;
import com.norbevia.xqe.ast.mdx.parser.ASTMemberSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTSet;
import com.norbevia.xqe.ast.mdx.parser.ASTSetSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTStringValueExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTValueExpressionPrimary;
import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.ast.mdx.parser.Node;
import com.norbevia.xqe.ast.mdx.parser.SimpleNode;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.util.MapEntryValueComparator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import com.norbevia.xqe.ast.mdx.parser.ASTAxisSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTBooleanFactor;
import com.norbevia.xqe.ast.mdx.parser.ASTBooleanPrimary;
import com.norbevia.xqe.ast.mdx.parser.ASTBooleanTerm;
import com.norbevia.xqe.ast.mdx.parser.ASTCellProperty;
import com.norbevia.xqe.ast.mdx.parser.ASTCellProps;
import com.norbevia.xqe.ast.mdx.parser.ASTCharacterStringLiteral;
import com.norbevia.xqe.ast.mdx.parser.ASTComposite;
import com.norbevia.xqe.ast.mdx.parser.ASTConditionalExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTCubeName;
import com.norbevia.xqe.ast.mdx.parser.ASTCubeSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTDimProps;
import com.norbevia.xqe.ast.mdx.parser.ASTElement;
import com.norbevia.xqe.ast.mdx.parser.ASTExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTExpressionList;
import com.norbevia.xqe.ast.mdx.parser.ASTFactor;
import com.norbevia.xqe.ast.mdx.parser.ASTIfExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTInlineNamedSet;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXNode;
import com.norbevia.xqe.ast.mdx.parser.ASTMandatoryProperty;
import com.norbevia.xqe.ast.mdx.parser.ASTMemberName;
import com.norbevia.xqe.ast.mdx.parser.ASTMemberPropertyDefinition;
import com.norbevia.xqe.ast.mdx.parser.ASTNumericValueExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTProperty;
import com.norbevia.xqe.ast.mdx.parser.ASTSearchCondition;
import com.norbevia.xqe.ast.mdx.parser.ASTSelectStatement;
import com.norbevia.xqe.ast.mdx.parser.ASTSlicerSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTStringValueExpressionPrimary;
import com.norbevia.xqe.ast.mdx.parser.ASTTerm;
import com.norbevia.xqe.ast.mdx.parser.ASTTuple;
import com.norbevia.xqe.ast.mdx.parser.ASTUnsignedNumericLiteral;
import com.norbevia.xqe.ast.mdx.parser.ASTUserDefinedProperty;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.norbevia.xqe.ast.mdx.parser.ParseException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.FunctionManager;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.platform.Environment;
import com.norbevia.xqe.util.UniqueNameGenerator;
import java.util.List;
import com.norbevia.xqe.runtree.olap.mdx.mockprovider.NoddyDimension;
import com.norbevia.xqe.ast.mdx.parser.ASTFormulaSpecification;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;

/**
 * Interprets parsed MDX statements: queries, calculations and the
 * CREATE and DROP formula statements, with optional profiling output.
 */
public class Interpreter extends MDXParserVisitorBase {

    
    /**
     * Delimiters used by processDrop to build session object keys, e.g. "[" + "Sales" + "]" + "."
     * + "[Measures].[Bonus]" gives "[Sales].[Measures].[Bonus]".
     */
    private static final String PERIOD = ".";

    
    private static final String CLOSE_SQUARE_BRACKET = "]";

    
    private static final String OPEN_SQUARE_BRACKET = "[";

    
    /**
     * Upper-case name of the caption property. It is also placed in mandatoryMemberProperties, so
     * MEMBER_CAPTION resolves as a built-in property without level metadata.
     */
    private static final String PROPERTY_MEMBER_CAPTION = "MEMBER_CAPTION";

    
    private static final String FUNCTION_CAPTION = "CAPTION";

    
    private static final String FUNCTION_ALL_MEMBERS = "ALLMEMBERS";

    
    private static final String FUNCTION_MEMBERS = "MEMBERS";

    
    private static final String FUNCTION_CURRENT_MEMBER = "CURRENTMEMBER";

    
    private static final String FUNCTION_NEXT_MEMBER = "NEXTMEMBER";

    
    private static final String FUNCTION_CHILDREN = "CHILDREN";

    
    private static final String FUNCTION_PREV_MEMBER = "PREVMEMBER";

    
    private static final String FUNCTION_DEFAULT_MEMBER = "DEFAULTMEMBER";

    
    private static final String FUNCTION_DATA_MEMBER = "DATAMEMBER";

    
    private static final String FUNCTION_NAME = "NAME";

    
    private static final String FUNCTION_UNIQUE_NAME = "UNIQUENAME";

    
    private static final String FUNCTION_LASTSIBLING = "LASTSIBLING";

    
    private static final String FUNCTION_FIRSTSIBLING = "FIRSTSIBLING";

    
    private static final String FUNCTION_FIRSTCHILD = "FIRSTCHILD";

    
    private static final String FUNCTION_LASTCHILD = "LASTCHILD";

    
    private static final String FUNCTION_PARENT = "PARENT";

    
    private static final String FUNCTION_VALUE = "VALUE";

    
    private static final String FUNCTION_COUNT = "COUNT";

    
    private static final String FUNCTION_HIERARCHY = "HIERARCHY";

    
    private static final String FUNCTION_LEVELS = "LEVELS";

    
    private static final String FUNCTION_DESCRIPTION = "DESCRIPTION";

    
    private static final String FUNCTION_SIBLINGS = "SIBLINGS";

    
    private static final String FUNCTION_LEVEL = "LEVEL";

    
    private static final String FUNCTION_DIMENSION = "DIMENSION";

    
    private static final String FUNCTION_ORDINAL = "ORDINAL";

    
    /**
     * Listed in reservedWords; processElement turns an undelimited RECURSIVE identifier into a
     * KeyWord object instead of returning the plain string, so callers can tell this flag apart
     * from the other reserved words.
     */
    private static final String RECURSIVE = "RECURSIVE";
    
    /**
     * One logger shared by every instance, used for trace output, debug messages and the
     * INFO-level profile report.
     */
    private static XQELogger logger = CommonClassesFactory.createXQELogger("MDXEngine");
    
    /**
     * Read once when the class loads, so profiling follows the INFO level in force at that moment;
     * changing the level later does not switch the timing code on or off.
     */
    private static boolean infoEnabled = Interpreter.logger.isOn(LogLevel.INFO);
    
    /**
     * Set by processCreate when a CREATE formula statement is interpreted and read through
     * isCreateStatement; it is never reset, so one instance handles a single statement.
     */
    private boolean createStatement = false;
    
    /**
     * Set by processDrop as soon as a DROP statement is visited, even if the statement turns out
     * to have no children and drops nothing.
     */
    private boolean dropStatement = false;
    
    private final boolean drillThrough = false;
    
    /**
     * Holds the object touched by the last CREATE or DROP item: the CalculatedMember or NamedSet
     * that was added, the session object read before a member drop, or the value visited for a set
     * drop. With several items only the last one remains.
     */
    private Object createDropResult = null;
    
    /**
     * Session that receives session members and sets. processCreate and processDrop call it
     * directly, so setSession must be called before a CREATE or DROP is interpreted.
     */
    Session session = null;
    
    
    /**
     * Created by processSelect through createSelectQuery. processAxisSpecification and
     * processCellProperty cast it to SelectQuery, so axis and cell property nodes only work while
     * a SELECT is being interpreted.
     */
    private Query query;
    
    /**
     * Indent level for TRACE logging in visit. It grows by one per traced visit and is reset to 0
     * by each interpret* entry point and before each child in processDrop.
     */
    private int depth;
    
    /**
     * Shared evaluation state: provider, cube, calculation engine, context set stack and query
     * context. Nested interpreters built in processMemberSpecification get their own context.
     */
    private final InterpreterContext interpreterContext;
    
    /**
     * Set keywords that processElement returns unresolved when they appear undelimited as the
     * first part of an identifier, so function implementations can read them as flags. The lookup
     * is case-sensitive, e.g. "ASC" matches but "asc" does not.
     */
    private final java.util.Set<String> reservedWords = new HashSet<String>(Arrays.asList("ALL", "SELF", "AFTER", "BEFORE", "BEFORE_AND_AFTER",
            "SELF_AND_AFTER", "SELF_AND_BEFORE", "SELF_BEFORE_AFTER", "LEAVES", 
            "LEAVES_ONLY", RECURSIVE, "ASC", "DESC", "BASC", "BDESC", "POST", "INCLUDEEMPTY", "EXCLUDEEMPTY"));
    
    
    /**
     * Built-in member property names. processPropertyIdentifier compares upper-cased identifiers
     * against this set, so "member_name" or "Member_Name" both resolve to the MEMBER_NAME
     * property.
     */
    private final java.util.Set<String> mandatoryMemberProperties = new HashSet<String>(Arrays.asList("CATALOG_NAME",
            "SCHEMA_NAME", "CUBE_NAME", "DIMENSION_UNIQUE_NAME", "HIERARCHY_UNIQUE_NAME", "LEVEL_UNIQUE_NAME", 
            "LEVEL_NUMBER", "MEMBER_KEY", "KEY", "MEMBER_UNIQUE_NAME", "MEMBER_NAME", "MEMBER_TYPE", "MEMBER_GUID", 
            PROPERTY_MEMBER_CAPTION, "CAPTION", "MEMBER_ORDINAL", "CHILDREN_CARDINALITY", "PARENT_LEVEL", 
            "PARENT_UNIQUE_NAME", "PARENT_COUNT", "DESCRIPTION"));
    
    /**
     * Milliseconds summed per label: a node class name from stopProfile, or "ASTElement (<name>
     * function)" and "ASTElement (<name> identifier)" entries. Filled only when infoEnabled; it is
     * never cleared, so each outputProfile reports running totals.
     */
    private final HashMap<String, Long> interpreterProfile = new HashMap<String, Long>();
    
    /**
     * Start of the current timing interval. Being a single field, a nested visit restarts it, so
     * each recorded interval runs from the most recent startProfile call rather than covering the
     * whole subtree.
     */
    private long startTime;
    
    /**
     * Label printed after "Interpreter Profile:" in the report header; empty unless
     * setInterpreterSubject is called.
     */
    private String interpreterSubject = "";
    
    public InterpreterContext getInterpreterContext() {
        return interpreterContext;
    }
    
    public void setInterpreterSubject(String interpreterSubject) {
        this.interpreterSubject = interpreterSubject;
    }
    
    /**
     * Returns the query context of the interpreter context, or null when the interpreter was built
     * without a context.
     */
    public QueryContext getInfoData() {
        QueryContext infoData = null;
        if (interpreterContext == null) {
            return infoData;
        } else {
            infoData = interpreterContext.getQueryContext();
            return infoData;
        }        
    }
    
    public Session getSession() {
        return session;
    }

    public void setSession(final Session session) {
        this.session = session;
    }

    public boolean isCreateStatement() {
        return createStatement;
    }
    
    public boolean isDropStatement() {
        return dropStatement;
    }
    
    public boolean isDrillThrough() {
        return drillThrough;
    }
    
    public Object getCreateDropResult() {
        return createDropResult;
    }
    
    public Query getQuery() {
        return query;
    }
    
    public void setQuery(final Query query) {
        this.query = query;
    }
        
    @Override
    public void startProfile() {
        if (infoEnabled) {
            startTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Adds the time since startTime to the total for the node's class name; the first interval for
     * a class starts its entry. A null node records nothing.
     */
    @Override
    public void stopProfile(final Node n) {
        if (infoEnabled) {
            if (n != null) {
                String className = n.getClass().getName();
                Long timeInMS = interpreterProfile.get(className); 
                if (timeInMS == null) {
                    timeInMS = new Long(System.currentTimeMillis() - startTime);
                } else {
                    timeInMS = new Long(timeInMS.longValue() + (System.currentTimeMillis() - startTime));
                }                    
                interpreterProfile.put(className, timeInMS);
            }
        }
    }
    
    /**
     * Takes a duration measured elsewhere and adds it to the entry for the function's name, e.g. a
     * function named SUM reported with 12 ms twice gives "ASTElement (SUM function)" = 24.
     */
    public void addFunctionProfile(final Function f, final long time) {
        if (infoEnabled) {
            String functionName = "ASTElement (" + f.getName() + " function)";
            Long timeInMS = interpreterProfile.get(functionName); 
            if (timeInMS == null) {
                timeInMS = new Long(time);
            } else {
                timeInMS = new Long(timeInMS.longValue() + time);
            }                    
            interpreterProfile.put(functionName, timeInMS);
        }
    }
    
    
    /**
     * Same accumulation as addFunctionProfile but keyed by the identifier text; processElement
     * calls it with the time spent resolving one plain identifier.
     */
    public void addIdentifierProfile(final String identifier, final long time) {
        if (infoEnabled) {
            String str = "ASTElement (" + identifier + " identifier)";
            Long timeInMS = interpreterProfile.get(str); 
            if (timeInMS == null) {
                timeInMS = new Long(time);
            } else {
                timeInMS = new Long(timeInMS.longValue() + time);
            }                    
            interpreterProfile.put(str, timeInMS);
        }
    }
    
    /**
     * Logs the entries in the order given by MapEntryValueComparator, one line per label, then
     * their sum as Total Time. Since the map is never cleared, a second call on the same instance
     * reports cumulative values.
     */
    public void outputProfile() {
        if (infoEnabled) {
            logger.log(LogLevel.INFO, "Interpreter Profile: " + interpreterSubject);
            ArrayList<Map.Entry<String, Long>> al = new ArrayList<Map.Entry<String, Long>>(interpreterProfile.entrySet());            
            Collections.sort(al, new MapEntryValueComparator());
            long totalTime = 0;
            for (final Iterator<Map.Entry<String, Long>> iterator = al.iterator(); iterator.hasNext();) {
                Map.Entry<String, Long> e = iterator.next();
                final Long value = e.getValue();
                totalTime += value;
                logger.log(LogLevel.INFO, " " + e.getKey() + " :: " + value);
            }  
            logger.log(LogLevel.INFO, " Total Time :: " + totalTime);            
        }
    }
    
    
    /**
     * Constructor
     * @param context
     * @param p
     */
    public Interpreter(final InterpreterContext context, final MDXParser p) {
        // The parser supplies the root node for interpretQuery, interpretCalculation() and
        // interpretObject. processMemberSpecification builds instances with a null parser and
        // drives them only through interpretCalculation(Node).
        super(p);
        interpreterContext = context;
    }

    /**
     * Interpret the statement to create a query object
     * @return the interpreted query 
     * @throws InterpreterException 
     */
    public Query interpretQuery() throws InterpreterException {
        // Resets trace indentation so each interpreted statement starts its log at the left
        // margin.
        depth = 0;
        // For a SELECT, processSelect stores the new query in the query field. For CREATE or DROP
        // the query field is not assigned, and callers read getCreateDropResult instead.
        this.getRootNode().accept(this, null);

        outputProfile();
        return query;
    }

    
    /**
     * Handles DROP. The statement's last child is either a member-drop or a set-drop list; each
     * entry is visited and the matching session object is removed from the session.
     */
    private void processDrop(final ASTDropFormulaStatement node) throws InterpreterException {
        int childCount = node.jjtGetNumChildren();
        dropStatement = true; 
        logger.log("interpret Drop node =" + node);
        // A DROP without children leaves dropStatement set but removes nothing.
        if (childCount > 0) {

            // Only the last child is inspected; earlier children of the drop node are never
            // visited.
            Node dropMemberOrSetStatement = node.jjtGetChild(childCount - 1);
            logger.log("interpret Drop last child node =" + dropMemberOrSetStatement);
            if (dropMemberOrSetStatement instanceof ASTDropMemberStatement) {
                childCount = dropMemberOrSetStatement.jjtGetNumChildren();
                for (int j = 0; j < childCount; j++) {
                    depth = 0;
                    // A member name visits as a String[] of its parts through processMemberName;
                    // any other value type is skipped in this branch.
                    final Object obj = dropMemberOrSetStatement.jjtGetChild(j).accept(this, null);
                    logger.log("Child of dropmember =" + obj);
                    if (obj instanceof String[]) {
                        String[] memberName = (String[])obj;
                        ICube cube;
                        try {
                            // Part 0 names the cube, e.g. {Sales, Measures, Bonus} loads cube
                            // "Sales". The context cube is switched first so the calculation
                            // engine searches that cube.
                            cube = interpreterContext.getProvider().getCube(memberName[0]);
                        } catch (final ProviderException e) {
                            throw new InterpreterException("X01439", new String[] {memberName[0]}, e);
                        }
                        interpreterContext.setCube(cube);
                        // Only the last part is used to find the member, so {Sales, Measures,
                        // Bonus} looks up "Bonus" by name alone.
                        int calcNameOffset = memberName.length - 1;
                        ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
                        IMember calcMem = calculationEngine.findCalculatedMember(memberName[calcNameOffset]);
                        // The session key is "[" + cube + "]." + the member's unique name, with
                        // the cube written through its toString.
                        String dropSessionObjectWithName = OPEN_SQUARE_BRACKET + cube + CLOSE_SQUARE_BRACKET + PERIOD + calcMem.getUniqueName();
                        // The session object is read before it is removed, so getCreateDropResult
                        // can return what was dropped.
                        createDropResult = session.getSessionObjects().get(dropSessionObjectWithName);
                        session.dropSessionMember(dropSessionObjectWithName);
                    }
                }
            } else if (dropMemberOrSetStatement instanceof ASTDropSetStatement) {
                childCount = dropMemberOrSetStatement.jjtGetNumChildren();
                for (int j = 0; j < childCount; j++) {
                    depth = 0;
                    final Object obj = dropMemberOrSetStatement.jjtGetChild(j).accept(this, null);
                    String dropSessionObjectWithName;
                    // A named set is keyed by its stored cube name and unique name, e.g. cube
                    // Sales and unique name [Top10] give "[Sales].[Top10]".
                    if (obj instanceof NamedSet) {
                        dropSessionObjectWithName = OPEN_SQUARE_BRACKET + ((NamedSet) obj).getCubeName() + CLOSE_SQUARE_BRACKET + PERIOD
                                                    + ((NamedSet) obj).getUniqueName();
                    } else if (obj instanceof CalculatedMember) {
                        // A calculated member is keyed by its unique name alone, without a cube
                        // prefix.
                        dropSessionObjectWithName = ((CalculatedMember) obj).getUniqueName();
                    } else if (obj instanceof String[]) {
                        // Name parts are bracketed and joined with periods, e.g. {Sales, Top10}
                        // becomes "[Sales].[Top10]" and a single part {Top10} becomes "[Top10]".
                        final String[] memberName = (String[])obj;
                        dropSessionObjectWithName = "";
                        for (int k = 0; k < memberName.length; k++) {
                            String s = memberName[k];
                            dropSessionObjectWithName = dropSessionObjectWithName +   
                                                        OPEN_SQUARE_BRACKET + s + CLOSE_SQUARE_BRACKET;
                            if (k < memberName.length - 1) {
                                dropSessionObjectWithName = dropSessionObjectWithName + PERIOD;
                            }
                        }
                    } else {
                        // Any other value is rejected; getClassNameCode turns its class into the
                        // type code shown in the message.
                        final String classCode = getClassNameCode(obj.getClass().getSimpleName());
                        throw new InterpreterException("X01461", new String[] {classCode, "CMP_TYPENAMEDSET, CMP_TYPECALCMEMBER, CMP_TYPESTRING"});
                    }
                    
                    if (dropSessionObjectWithName != null) {
                        createDropResult = obj;
                        session.dropSessionSet(dropSessionObjectWithName);
                    }
                }
            }
        }
    }
    
        
    /**
     * Handles CREATE. The last child holds one formula specification per item. A member
     * specification becomes a SESSION-scope calculated member added to the session; a set
     * specification is evaluated against a freshly built default context for its cube and added as
     * a session named set.
     */
    private void processCreate(final ASTCreateFormulaStatement node) throws InterpreterException {
        int childCount = node.jjtGetNumChildren();
        createStatement = true;
        logger.log(" found create formula spec with " + childCount + " items to be created. ");

        
        // Only the last child is read; it holds the list of individual formula specifications.
        Node formulaSpec = node.jjtGetChild(childCount - 1);
        int countSingleFormulaSpecifications = formulaSpec.jjtGetNumChildren();
        for (int i = 0; i < countSingleFormulaSpecifications; i++) {
            Node formulaSpecNode = formulaSpec.jjtGetChild(i);
            logger.log("  Create Working on: " + formulaSpecNode.toString() + " " + 
                          formulaSpecNode.getClass().getName());

            // A specification without children is skipped silently.
            if (formulaSpecNode.jjtGetNumChildren() > 0) {
                Node setOrMemberSpec = formulaSpecNode.jjtGetChild(0);
                logger.log("  Formula spec working on: " + setOrMemberSpec.toString() + " " + 
                              setOrMemberSpec.getClass());

                if (setOrMemberSpec instanceof ASTMemberSpecification) {
                    logger.log("    Found Member Specification");
                    // SESSION scope makes processMemberSpecification read identifiers[0] as the
                    // cube name and run the validation pass on the expression.
                    CalculatedMember mem = processMemberSpecification((SimpleNode)setOrMemberSpec, "SESSION");
                    logger.log("Calculated member " + mem.toString());
                    session.addSessionMember(mem);
                    createDropResult = mem;               
                } else if (setOrMemberSpec instanceof ASTSetSpecification) {
                    logger.log("    Found Set Specification");
                    NamedSet namedSet = null;
                    String cubeName = null;
                    
                    Node nodeASTSetName = setOrMemberSpec.jjtGetChild(0);
                    
                    // With two or more name parts, part 0 is the cube and part 1 the set name,
                    // e.g. [Sales].[Top10]; any further parts are not read.
                    int itemCount = nodeASTSetName.jjtGetNumChildren();
                    int setNameIndex = 0;
                    if (itemCount > 1) {
                    	// the set name is qualified by its cube name
                    	cubeName = nodeASTSetName.jjtGetChild(0).accept(this, null).toString();
                    	setNameIndex = 1;
                    }
                    String setName = nodeASTSetName.jjtGetChild(setNameIndex).accept(this, null).toString();
                    Node setExpressionNode = setOrMemberSpec.jjtGetChild(1);
                    
                    
                    final Provider provider = interpreterContext.getProvider();

                    try {
                        // An unqualified set name gives no cube to evaluate against and is
                        // rejected before any metadata is touched.
                        if (cubeName == null) {
                            throw new InterpreterException("X01518");
                        } else {
                        	ICube c = provider.getCube(cubeName);
                        	if (c == null) {
                                throw new InterpreterException("X01425", new String[] {cubeName});
                            }
                        	((Cube)c).initialize();
                        	
                            // The context cube is switched before the default members are read,
                            // because getDefaultMemberOp receives the context.
                            interpreterContext.setCube(c);
                            // One slot per dimension in dimension index order; together they form
                            // the single tuple of the initial context.
                            IMember[] mems = new IMember[(c).getDimensionCount()];
                            
                            // build the initial context from the default member of each dimension
                            for (int j = 0; j < mems.length; j++) {
                                try {
                                    
                                    // Attribute dimensions contribute a dummy member of their
                                    // default hierarchy instead of a real default member.
                                    if (((Dimension)(c).getDimension(j)).isAttributeDimension()) {
                                        mems[j] =  ((Dimension)(c).getDimension(j)).getDummyMember((c).getDimension(j).getDefaultHierarchy());
                                    } else {
                                        mems[j] = MemberOperations.getDefaultMemberOp((c).getDimension(j), interpreterContext);
                                    }                                       
                                    
                                    // A dimension without a default member leaves a null slot in
                                    // the tuple; the case is only printed, not rejected.
                                    if (mems[j] == null) {
                                        XQEDebugLog.out.println("Dimension " + (c).getDimension(j).getUniqueName() + 
                                        " contains no default member. Creating empty initial context");
                                    }
                                } catch (final MetadataException e) {
                                    throw new InterpreterException("X01408", new String[]{(c).getDimension(j).getUniqueID()}, e);
                                }
                            }                            
                            // A one-tuple set wrapped in a CrossJoinedSet becomes the initial
                            // context in which the set expression is evaluated.
                            Set[] contextSets = {new Set(new Tuple(mems))};
                            interpreterContext.setInitialContextSet(new CrossJoinedSet(contextSets));
                        }
                    } catch (final ProviderException e) {
                        throw new InterpreterException("X01425", new String[] {cubeName}, e);
                    }
                    
                    // As in processSetSpecification, the node is detached so it evaluates to sets
                    // instead of being turned into text; its original parent is put back right
                    // after the visit.
                    if (setExpressionNode instanceof ASTValueExpressionPrimary) {
                        // evaluate the set expression detached from its parent node
                        IXQEQueryNode parent = ((ASTValueExpressionPrimary)setExpressionNode).getParent();
                        ((ASTValueExpressionPrimary)setExpressionNode).setParent(null);
                        Object setExpression = setExpressionNode.accept(this, null);
                        ((ASTValueExpressionPrimary)setExpressionNode).setParent(parent);
                        // Either a Set[] or a single Set is accepted, the latter wrapped in a
                        // one-element array; anything else is rejected.
                        if (setExpression instanceof Set[]) { 
                            namedSet = new NamedSet(setName, (Set[])setExpression);
                        } else if (setExpression instanceof Set) { 
                            namedSet = new NamedSet(setName, new Set[]{(Set)setExpression});
                        } else {
                            throw new InterpreterException("X01515");
                        }
                        
                    } else if (setExpressionNode instanceof ASTStringValueExpression) {
                        // A quoted set string is stored unevaluated after doubled single quotes
                        // collapse, e.g. 'O''Brien' text becomes O'Brien.
                        String setString = ((ASTStringValueExpression)setExpressionNode).accept(this, null).toString();
                        setString = setString.replaceAll("''", "'");
                        namedSet = new NamedSet(setName, setString);             
                    } else if (setExpressionNode instanceof ASTSet) {
                        // An ASTSet child is evaluated through processSet and its result is stored
                        // as a Set[].
                        Object setExpression = setExpressionNode.accept(this, null);
                        namedSet = new NamedSet(setName, (Set[])setExpression);
                    } 
                    
                    // The cube name is stored on the set so processDrop can rebuild the
                    // "[cube].uniqueName" key when the set is dropped.
                    namedSet.setCubeName(cubeName);
                    session.addSessionSet(namedSet); 
                    createDropResult = namedSet;
                    
                } 
            }
        }
    }
    
    
    /**
     * Execute calculations
     * @param node 
     * @return the result of the calculation 
     * @throws InterpreterException 
     */
    public Object interpretCalculation(final Node node) throws InterpreterException {
        // Evaluates any subtree, such as a calculated member's value expression, without needing a
        // parser root. The profile is logged after every call and keeps accumulating.
        depth = 0;
        final Object result =  node.accept(this, null);

        outputProfile();
        return result;
    }


    public Object interpretCalculation() throws InterpreterException {
        depth = 0;
        Object result = getRootNode().accept(this, null);
        outputProfile();
        return result;
    }

    /**
     * Same as interpretCalculation() but without writing the profile report.
     */
    public Object interpretObject() throws InterpreterException {
        depth = 0;
        return getRootNode().accept(this, null);
    }

    /**
     * Central dispatch for every node: checks for cancellation, starts timing, logs the node when
     * TRACE is on, routes it by class to the matching process* method and stops timing in a
     * finally block.
     */
    @Override
    public Object visit(SimpleNode node, Object data) throws InterpreterException {
        // Cancellation is checked before any work on the node, so long evaluations stop at the
        // next node visited.
        interpreterContext.exceptIfCanceled();
        startProfile();
        String stringIndent = "";
        String params = "";
        String otherData = "";
        // Trace lines are indented by depth and list the node's parameters as (name = value, ...),
        // e.g. the third traced visit is prefixed by three spaces.
        if (logger.isOn(LogLevel.TRACE)) {
            depth++;
            char indent[] = new char[depth];
            Arrays.fill(indent, ' ');
            stringIndent = new String(indent);
            String params2[] = node.getParameterNames();
            if (params2.length > 0) {
                params = "(" + params;
                for (int i = 0; i < params2.length; i++) {
                    if (i > 0) {
                        params += ", ";
                    }
                    params += params2[i] + " = " + node.getParameterObject(params2[i]);
                }
                params += ")";
            }
            if (data != null) {
                otherData = "data = " + data.getClass().getName();
            }
            logger.log(stringIndent + node.getClass().getName() + " " + params + " " + otherData);
        }
        Object result = null;
        try {

            // Passed on to the handlers, which use it to locate optional trailing children such as
            // slicer or cell properties.
            int childCount = node.jjtGetNumChildren();

            // The first matching instanceof test handles the node; create and drop set flags and
            // createDropResult but return null.
            if (node instanceof ASTCreateFormulaStatement) {
                processCreate((ASTCreateFormulaStatement) node);
            } else if (node instanceof ASTDropFormulaStatement) {
                processDrop((ASTDropFormulaStatement) node);
            } else if (node instanceof ASTSelectStatement) {
                result = processSelect((ASTSelectStatement) node, childCount, data);
            } else if (node instanceof ASTCubeName) {
                result = processCubeName((ASTCubeName) node, childCount, data);
            } else if (node instanceof ASTCubeSpecification) {
                result = processCubeSpecification((ASTCubeSpecification) node, childCount, data);
            } else if (node instanceof ASTSlicerSpecification) {
                // The slicer's single child is the WHERE expression; its value goes back to
                // processSelect, which casts it to Tuple[].
                result = node.jjtGetChild(0).accept(this, data);
            } else if (node instanceof ASTDimProps) {
                result = processDimProps((ASTDimProps) node, childCount, data);
            } else if (node instanceof ASTProperty) {
                result = node.jjtGetChild(0).accept(this, data);
            } else if (node instanceof ASTConditionalExpression) {
                result = node.jjtGetChild(0).accept(this, data);
            } else if (node instanceof ASTMandatoryProperty) {
                // A built-in property keyword becomes a Property named by the keyword.
                result = new Property(node.getKeyword());
            } else if (node instanceof ASTUserDefinedProperty) {
                result = processPropertyIdentifier(node);
            } else if (node instanceof ASTAxisSpecification) {
                result = processAxisSpecification((ASTAxisSpecification) node, childCount, data);
            } else if (node instanceof ASTCreateFormulaStatement) {
                logger.log("Create Query");
            } else if (node instanceof ASTMemberSpecification) {
                result = processMemberSpecification((ASTMemberSpecification) node, childCount, data);
            } else if (node instanceof ASTSetSpecification) {
                result = processSetSpecification((ASTSetSpecification) node, childCount, data);
            } else if (node instanceof ASTMemberPropertyDefinition) {
                // A member property definition evaluates to {name, value}, the pair shape
                // processMemberSpecification reads for children from index 2 on.
                result = new Object[]{node.jjtGetChild(0).accept(this, data), node.jjtGetChild(1).accept(this, data)};
            } else if (node instanceof ASTCharacterStringLiteral) {
                // A string literal returns its raw "literal" parameter; unescaping happens in
                // processStringValueExpression.
                result = node.getParameter("literal");
            } else if (node instanceof ASTMemberName) {
                result =  processMemberName((ASTMemberName) node, childCount, data);
            } else if (node instanceof ASTSearchCondition) {
                result = processSearchCondition((ASTSearchCondition) node, childCount, data);
            } else if (node instanceof ASTBooleanTerm) {
                result = processBooleanTerm((ASTBooleanTerm) node, childCount, data);
            } else if (node instanceof ASTBooleanFactor) {
                result = processBooleanFactor((ASTBooleanFactor) node, childCount, data);
            } else if (node instanceof ASTBooleanPrimary) {
                result = processBooleanPrimary((ASTBooleanPrimary) node, childCount, data);

            //Sets
            } else if (node instanceof ASTInlineNamedSet) {
                result = processInlineNamedSet((ASTInlineNamedSet) node, childCount, data);
            } else if (node instanceof ASTSet) {
                result = processSet((ASTSet) node, childCount, data);
            } else if (node instanceof ASTTuple) {
                result = processTuple((ASTTuple) node, childCount, data);
            } else if (node instanceof ASTComposite) {
                result = processComposite((ASTComposite) node, childCount, data);
            } else if (node instanceof ASTElement) {
                result = processElement((ASTElement) node, childCount, data);
            } else if (node instanceof ASTExpressionList) {
                result = processExpressionList((ASTExpressionList) node, childCount, data);

            //Expressions
            } else if (node instanceof ASTExpression) {
                result = processExpression((ASTExpression) node, childCount, data);
            } else if (node instanceof ASTIfExpression) {
                result = processIfExpression((ASTIfExpression) node, childCount, data);
            } else if (node instanceof ASTNumericValueExpression) {
                result = processNumericValueExpression((ASTNumericValueExpression) node, childCount, data);
            } else if (node instanceof ASTTerm) {
                result = processTerm((ASTTerm) node, childCount, data);
            } else if (node instanceof ASTFactor) {
                result = processFactor((ASTFactor) node, childCount, data);
            } else if (node instanceof ASTValueExpressionPrimary) {
                result = processValueExpressionPrimary((ASTValueExpressionPrimary) node, childCount, data);
            } else if (node instanceof ASTStringValueExpressionPrimary) {
                result = processStringValueExpressionPrimary((ASTStringValueExpressionPrimary) node, childCount, data);
            } else if (node instanceof ASTUnsignedNumericLiteral) {
                result = processUnsignedNumericLiteral((ASTUnsignedNumericLiteral) node, childCount, data);
            } else if (node instanceof ASTStringValueExpression) {
                result = processStringValueExpression((ASTStringValueExpression) node, childCount, data);
            } else if (node instanceof ASTMDXNode) {
                result = processMDXNode((ASTMDXNode) node, childCount, data);
            } else if (node instanceof ASTCellProps) {
                result = processCellProps((ASTCellProps) node, childCount, data);
            } else if (node instanceof ASTCellProperty) {
                result = processCellProperty((ASTCellProperty) node, childCount, data);
            }

            else { // Attempt to visit all children
                // Unknown node classes return null but still have all their children visited, so
                // side effects such as registrations happen.
                for (int i = 0; i < childCount; i++) {
                    node.jjtGetChild(i).accept(this, data);
                }
            }
        } finally {
            // Profiling stops even when processing throws, so the node's time is still recorded.
            stopProfile(node);
        }

        return result;
    }


    /**
     * Evaluates a member or tuple set into cell values. The set's own dimensions are removed from
     * the context set, so each tuple of componentSet is combined with the rest of the context, and
     * the result keeps componentSet's current-member dimensions.
     */
    private ResultSet setToResultSet(Set componentSet) throws InterpreterException {
        IDimension[] dims = componentSet.getDimensions();
        ISet s = interpreterContext.getContextSet();

        s = s.removeDimensions(dims, false);
        SetEvaluator se = new SetEvaluator(interpreterContext);
        // Pipeline processing is switched off while the set results are built,
        // then restored to its previous state.
        ResultSetConfiguration config = interpreterContext.getResultSetConfiguration();
        // setSupportPipelineProcessing returns the previous flag, which is what gets restored
        // after the results are built.
        boolean pipeEnable = config.setSupportPipelineProcessing(false);

        IResultSet rs = se.getSetResults(componentSet, s);
        config.setSupportPipelineProcessing(pipeEnable);

        IDimension[] cmdDims = componentSet.getCurrentMemberDimensions();
        // Current-member markers travel with the result so later arithmetic can realign it to the
        // context.
        rs.addCurrentMemberDimensions(cmdDims);

        return (ResultSet)rs;
    }

    /**
     * Collapses doubled quote characters by keeping the first of a pair and dropping the second,
     * e.g. it''s becomes it's and say ""hi"" becomes say "hi". Four single quotes in a row keep
     * two, and any other character resets both flags.
     */
    public static String unescapeQuotes(String input) {
        StringBuilder buff = new StringBuilder();
        boolean justSeenQuote = false;
        boolean justSeenDoubleQuote = false;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '\'') {
                if (!justSeenQuote) {
                    buff.append(c);
                    justSeenQuote = true;
                } else {
                    justSeenQuote = false;
                }
            } else if (c == '"') {
                if (!justSeenDoubleQuote) {
                    buff.append(c);
                    justSeenDoubleQuote = true;
                } else {
                    justSeenDoubleQuote = false;
                }
            } else {
                buff.append(c);
                justSeenDoubleQuote = justSeenQuote = false;
            }
        }
        return buff.toString();
    }

    /**
     * Variant for single-quoted literals. Doubled single quotes collapse as in unescapeQuotes,
     * except that a quote at index 1 is always kept, so a leading '' pair survives. A doubled
     * double quote stays as two characters outside square brackets and becomes one inside them,
     * e.g. [a""b] becomes [a"b]. Any double quote also clears the single-quote flag.
     */
    public static String unescapeQuotes2(String input) {
        StringBuilder buff = new StringBuilder();
        boolean justSeenQuote = false;
        boolean justSeenDoubleQuote = false;
        boolean sqBracketSeen = false;
        final char dummyC = '"';

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '\'') {
                // Example 'O''Brien': index 0 is kept and sets the flag, O resets it, the quote at
                // index 2 is kept, the one at index 3 is dropped, giving 'O'Brien'.
                if (!justSeenQuote || i == 1) {
                    buff.append(c);
                    justSeenQuote = true;
                } else {
                    justSeenQuote = false;
                }
            } else if (c == '"') {
                if (!justSeenDoubleQuote) {
                    buff.append(c);
                    justSeenDoubleQuote = true;
                } else {
                    justSeenDoubleQuote = false;
                    // The second quote of a pair is re-added as dummyC outside brackets, so only
                    // bracketed names lose one quote of each pair.
                    if (!sqBracketSeen) {
                        buff.append(dummyC);
                    }
                }
                if (justSeenQuote) justSeenQuote = false;
            } else {
                if (c == '[') sqBracketSeen = true;
                else if (c == ']') sqBracketSeen = false;
                buff.append(c);
                justSeenDoubleQuote = justSeenQuote = false;
            }
        }
        return buff.toString();
    }

    /**
     * Unions two set arrays that are each indexed by context tuple over their current-member
     * dimensions. Empty or null inputs short-circuit: both empty gives one empty set, and one
     * empty side returns the other array unchanged.
     */
    private Set[] unionSets(Set[] sets1, Set[] sets2) throws InterpreterException {
        if(sets1 == null || sets1.length == 0) {
            if(sets2  == null || sets2.length == 0) {
                return new Set[]{new Set(new Tuple[]{})};
            } else {
                return sets2;
            }
        } else if(sets2 == null || sets2.length == 0) {
            return sets1;
        } else {
            // The working context keeps only the dimensions that either input varies over, taken
            // from the first set of each array.
            Set currentContextSet = interpreterContext.getContextSet();

            Dimension[] sets1Cmd = sets1[0].getCurrentMemberDimensions();
            Dimension[] sets2Cmd = sets2[0].getCurrentMemberDimensions();

            HashSet<IDimension> commonDims = new HashSet<IDimension>();
            commonDims.addAll(Arrays.asList(sets1Cmd));
            commonDims.addAll(Arrays.asList(sets2Cmd));

            // Each side's projection of the working context maps a working tuple to the index of
            // that side's set, via getOrdinals on the retained members.
            Set workingContextSet = currentContextSet.extract(commonDims.toArray(new Dimension[]{}), false);
            Set workingCtxSet1 = workingContextSet.extract(sets1Cmd, false);
            Set workingCtxSet2 = workingContextSet.extract(sets2Cmd, false);

            ArrayList<Set> unionedSets = new ArrayList<Set>();

            // One union per working-context tuple, so the result length equals the working context
            // size, e.g. a working context of 4 tuples gives 4 sets, each the union of the two
            // sets found for that tuple.
            for(IIterator workingCtxSetIter = workingContextSet.iterator(); workingCtxSetIter.hasNext();) {
                Tuple workingContextTuple = (Tuple) workingCtxSetIter.next();
                long[] workinCtxOrds = workingCtxSet1.getOrdinals(workingContextTuple.retain(sets1Cmd), false);
                long workingCtxSet1Ord = workinCtxOrds[0];
                workinCtxOrds = workingCtxSet2.getOrdinals(workingContextTuple.retain(sets2Cmd), false);
                long workingCtxSet2Ord = workinCtxOrds[0];

                unionedSets.add(Set.union(new Set[]{sets1[(int)workingCtxSet1Ord], sets2[(int)workingCtxSet2Ord]}, true));
            }
            return unionedSets.toArray(new Set[]{});
        }
    }


    /**
     * Builds a CalculatedMember from a member specification. Child 0 is the name, child 1 the
     * value expression and children from 2 on are property definitions. The name parts resolve
     * left to right to a dimension, an optional hierarchy and level, and an optional parent
     * member, which fix the member's level and unique name. SESSION scope validates the expression
     * by interpreting it in a default context; other scopes draw the ID from the calculation
     * engine.
     */
    private CalculatedMember processMemberSpecification(SimpleNode node, String scope) throws InterpreterException {

        int childCount = node.jjtGetNumChildren();

        // processMemberName returns the name parts as strings, e.g. {Measures, Bonus}.
        String[] identifiers = (String[]) node.jjtGetChild(0).accept(this, null);
        ICube cube;
        int dimNameOffset = 0;
        // In SESSION scope the first part must name a cube known to the provider, and the
        // dimension is expected at index 1.
        if ("SESSION".equals(scope)) {
            try {
                cube = interpreterContext.getProvider().getCube(identifiers[0]);
                dimNameOffset = 1;
            } catch (ProviderException e) {
               throw new InterpreterException("X01439", new String[] {identifiers[0]}, e);
            }
        } else {
            // Statement scope uses the current cube; a leading part equal to its name, ignoring
            // case, is skipped, so [Sales].[Measures].[X] and [Measures].[X] resolve alike in cube
            // Sales.
            cube = interpreterContext.getCube();
            if (cube.getName().equalsIgnoreCase(identifiers[0])) {
                dimNameOffset += 1;
            }
        }

        // Example trace for statement scope {Measures, Bonus} in cube Sales: offset 0 finds
        // Measures; Bonus is neither hierarchy nor level; no parent parts remain; the level is the
        // top level of the default hierarchy and the unique name is the dimension's unique name
        // plus .[Bonus].
        IDimension d = cube.getDimension(identifiers[dimNameOffset]);
        // If part 1 is not a dimension, part 0 is tried instead, so a cube-qualified name whose
        // cube part was skipped still finds its dimension.
        if (d == null && dimNameOffset == 1) {
            dimNameOffset -= 1;
            d = cube.getDimension(identifiers[dimNameOffset]);
        }
        // with more than one identifier, other possibilities (hierarchy, member) are checked below
        if (d == null && identifiers.length == 1) {
           //dimension with that name does not exist
            throw new InterpreterException("X01439", new String[] {identifiers[0]});
        }

        // calcParent, h and calcLevel are filled in stages below; levelNameOffset points at the
        // next unconsumed name part.
        IMember calcParent = null;
        IHierarchy h = null;
        ILevel calcLevel = null;
        int levelNameOffset = 0;

        // Get the heirarchy and/or the calcParent (if they are specified).
        if (d == null) {
            // Without a dimension the part is tried as a hierarchy, then as a member anywhere in
            // the cube; a member found this way becomes calcParent and supplies the dimension and
            // hierarchy.
            h = cube.getHierarchy(identifiers[dimNameOffset]);
            levelNameOffset = dimNameOffset;
            if (h == null) {
                calcParent = ((Cube)cube).findMember(identifiers[dimNameOffset]);
                if (calcParent == null) {
                    throw new InterpreterException("X01810", new String[] {identifiers[0 + dimNameOffset]});
                }
                d = calcParent.getDimension();
                h = calcParent.getHierarchy();
            }
        } else {
            // With a dimension found, the next part is tried as a hierarchy name of that
            // dimension.
            levelNameOffset = dimNameOffset + 1;
            h = d.getHierarchy(identifiers[levelNameOffset]);
        }

        // Get the level (if it is specified)
        if (calcParent == null) {
            // levelNameOffset only moves past the part when it actually named a hierarchy.
            if (h == null) {
                // Use the default heirarchy
                h = d.getDefaultHierarchy();
            } else {
                // A named hierarchy consumed its part, so the level candidate is the part after
                // it.
                levelNameOffset++;
            }

            // Try to determine if we have a level to take care of
            calcLevel = d.getLevel(identifiers[levelNameOffset]);
            // A part that names a level of the dimension is consumed; otherwise the same part is
            // read as the first member of the parent path.
            if (calcLevel != null) {
                levelNameOffset++;
            }
        } else {
            // A parent found by the cube search has consumed its part, so the member path
            // continues after it.
            levelNameOffset++;
        }

        // resolve any intermediate member references, and calcParent, if need be
        for (int i = levelNameOffset; i < (identifiers.length - 1); i++) {
            // Every part between the level position and the last names a member path: the first is
            // looked up in the dimension, directly and then by search, and later ones as children
            // of the previous. For example {Product, Food, Fruit, MyCalc} makes Fruit, child of
            // Food, the parent.
            try {
                if (calcParent == null) {
                    calcParent = d.getMember(identifiers[i]);
                    // Fall back to searching the dimension
                    if (calcParent == null) {
                        calcParent = ((Dimension)d).findMember(identifiers[i]);
                    }
                    if (calcParent == null) {
                        throw new InterpreterException("X01439", new String[] {identifiers[i]});
                    }
                } else {
                    IMember tempCalcParent = calcParent.getChildMember(identifiers[i]);
                    if (tempCalcParent == null) {
                        throw new InterpreterException("X01439", new String[] {identifiers[i]});
                    }
                    calcParent = tempCalcParent;
                }
            } catch (MetadataException e) {
                throw new InterpreterException("X01427", new String[] {identifiers[i]}, e);
            }
        }

        // Resolve the level using the calcParent if there was one
        if (calcParent != null) {
            // Get the next level from the parent
            calcLevel = calcParent.getLevel().getNextLevel();
            // The new member sits one level below its parent, so a parent on the bottom level has
            // no next level and is rejected.
            if (calcLevel == null) {
            	throw new InterpreterException("X01426", new String []{"Null"});
            }
        }

        // if we didn't get a level, get the top level from the hierarchy
        if (calcLevel == null) {
            // Without parent or named level, the member is placed on the first level of the
            // hierarchy.
            calcLevel = h.getLevel(0);
        }

        // Create and add the member
        String calcName = identifiers[identifiers.length - 1];
        // The last name part is the member's own name, and child 1 is its value expression.
        Node calcNode = node.jjtGetChild(1);

        CalculatedMember calcMem;
       try {
            // The full identifier array is handed to the member along with its name, level and
            // expression node.
            calcMem = new CalculatedMember(calcName, calcLevel, calcNode, identifiers);


            if ("SESSION".equals(scope)) {
            	// Session members take IDs from the cube's own counter, keeping them apart from
            	// statement members, which use the calculation engine.
            	calcMem.setMemberId(((Cube)cube).getNextSessionCalculatedMemberID());
            	Provider provider = interpreterContext.getProvider();
            	CrossJoinedSet contextSets;
            	try {
            		((Cube)cube).initialize();
        			// A default context like processCreate's, except that other dimensions use
        			// their default hierarchy's default member directly rather than
        			// MemberOperations.getDefaultMemberOp.
        			IMember mems[] = new IMember[cube.getDimensionCount()];
        			for (int i =0;i<mems.length; i++) {
        				try {
        					if (((Dimension) cube.getDimension(i)).isAttributeDimension()) {
        						mems[i] = ((Dimension) cube.getDimension(i)).getDummyMember(cube.getDimension(i).getDefaultHierarchy());
        					} else {
        						mems[i] = cube.getDimension(i).getDefaultHierarchy().getDefaultMember();
        					}
        					// A missing default member leaves a null slot and is only printed.
        					if(mems[i]==null)
                    		{
                    		   XQEDebugLog.out.println("Dimension " + cube.getDimension(i).getUniqueName() + " contains no default member. Creating empty initial context");
                    		}
						} catch (MetadataException t) {
							throw new InterpreterException("X01408", new String[] {cube.getDimension(i).getUniqueName()}, t);
						}
					}
        			 // This context is used only for the validation run below.
        			 contextSets = new CrossJoinedSet(
        	    				new Set[] {new Set(new Tuple(mems))}
        	    		);
            	} catch (ProviderException e) {
                throw new InterpreterException("X01425", new String[] {cube.getName()},e);
            	}
            	//either calcNode is an string literal, or there is a parser involved with it to set a Value Expression
            	if (calcNode instanceof ASTCharacterStringLiteral) {
            		// A quoted expression is stored verbatim on the member and then reparsed in
            		// its unescaped form. Interpreting it here only checks that it evaluates; the
            		// value itself is discarded.
            		String calculationString = (String)calcNode.accept(this, null);
            		// store the calculation string and continue with its unescaped form
            		calcMem.setCalculationString(calculationString);
            		calculationString = calcMem.getUnescapeCalculationString();
            		
            	    //dealing with the possibility of non ASCII characters in the expression
                      InputStream inputStream; 
    				try {
    					// The expression is fed to the parser as UTF-8 bytes so non-ASCII names
    					// survive.
    					inputStream = new ByteArrayInputStream(
    		                       calculationString.getBytes("UTF-8"));
    				} catch (IOException e) {
    					throw new MetadataException("X01499", new String[]{e.toString()},e);
    				}
            	    MDXParser parser = new MDXParser(inputStream, "UTF-8");
                    
                    XQEDebugLog.out.println("parser : " + parser);
                    // Check for any parsing errors, and interpret the root node
                    try {
                        // ValueExpression returns a ParseException instead of throwing it;
                        // rethrowing sends both cases into the same MetadataException.
                        ParseException e = parser.ValueExpression();
                        if (e != null){
                            throw e;
                        }
                    } catch (ParseException e) {
                       throw new MetadataException("X01499", new String[]{e.toString()}, e);
                    }
            		
            		// The validating interpreter gets its own context carrying the session, query
            		// context, cube, default context and calcMem as its referenced member.
            		InterpreterContext context = new InterpreterContext(provider, null);
                    context.setSession(interpreterContext.getSession());
                    context.setQueryContext(interpreterContext.getQueryContext());
                    context.setCube(cube);
                    context.setInitialContextSet(contextSets);
                    context.setRefCalcMember(calcMem);
                    Interpreter interpreter = new Interpreter(context, parser);
                    try {
						Object o = interpreter.interpretCalculation();
						// A value that is still an unevaluated ASTSet means the expression denotes
						// a set, which a calculated member may not hold.
						if (o instanceof ASTSet) {
							throw new InterpreterException("X01496", new String[] {((ASTSet)o).toString()});
						}
					} catch (InterpreterException interpreterException) {
						throw interpreterException;
					}
            		
            	} else {
            		// A set node given directly as the expression is rejected before evaluation.
            		if (calcNode instanceof ASTSet) {
						throw new InterpreterException("X01496", new String[] {calcNode.toString()});
					}
             		InterpreterContext context = new InterpreterContext(provider, null);
                    context.setQueryContext(interpreterContext.getQueryContext());
                    context.setCube(cube);
                    context.setInitialContextSet(contextSets);
                    context.setRefCalcMember(calcMem);
                    // No parser is needed here because the expression node already exists and is
                    // passed to interpretCalculation(Node).
                    Interpreter interpreter = new Interpreter(context, null);
                    try {
						Object o = interpreter.interpretCalculation(calcNode);
						if (o instanceof ASTSet) {
							throw new InterpreterException("X01496", new String [] {o.toString()});
						}
					} catch (InterpreterException interpreterException) {
						throw interpreterException;
					}
            	}
				
            } else {
            	// Statement and other scopes take their ID from the calculation engine.
            	calcMem.setMemberId(interpreterContext.getCalculationEngine().getNextCalculatedMemberID());
            }
            
            // set the calculated members parent if specified
            calcMem.setParentMember(calcParent);
            // set the calculated members type
            if ("STATEMENT".equalsIgnoreCase(scope)) {
                // Only STATEMENT and SESSION set a member type; any other scope leaves the type
                // unset.
                calcMem.setType(MemberTypeEnum.QUERY_CALCULATION);
            }
            else  if ("SESSION".equalsIgnoreCase(scope)) {
                calcMem.setType(MemberTypeEnum.SESSION_CALCULATION);
            }
           
            
            // set the calculated members "definition" unique name
            final StringBuilder GivenName = new StringBuilder();
            // The definition name skips the cube part in SESSION scope, e.g. {Sales, Measures,
            // Bonus} and statement-scope {Measures, Bonus} both give [Measures].[Bonus].
            int jstart = 0;
            if ("SESSION".equals(scope)) {
            	jstart = 1;
            }
            for (int j = jstart; j < identifiers.length; j++) {
                String string = identifiers[j];
                GivenName.append("[");
                GivenName.append(string);
                GivenName.append("]");
                if (j<(identifiers.length-1)) {
                    GivenName.append(".");
                }
            }
            // Stored as the DefinitionUniqueName property, separate from the resolved unique name
            // set below.
            calcMem.setProperty("DefinitionUniqueName", GivenName.toString());
            
            // set the calculated members unique name
            if (calcParent != null) {
                // The unique name hangs under the parent's unique name, or under the dimension's,
                // e.g. a dimension named [Measures] gives [Measures].[Bonus].
                calcMem.setUniqueName(calcParent.getUniqueName() + ".[" + calcName + "]");
            } else {
                calcMem.setUniqueName(d.getUniqueName() + ".[" + calcName + "]");
            }
        } catch (MetadataException e) {
            // Metadata failures anywhere in building the member are reported against the member's
            // name.
            throw new InterpreterException("X01496", new String[]{calcName}, e);
        }
        
        // Set all of the other properties
        HashSet<String> alreadySetProperties = new HashSet<String>();
        // Each remaining child is a {name, value} pair from an ASTMemberPropertyDefinition.
        for (int i = 2; i < childCount; i++) {
            Object[] property = (Object[])node.jjtGetChild(i).accept(this, null);
            String propName = (String)property[0];
            Object propValue = property[1];

            // String values are unescaped with the member's own rules before they are stored.
            if (propValue instanceof String) {
                String propString = (String)propValue;
                propValue = CalculatedMember.unescapeCalculationString(propString);
            }

            logger.log("Calculated Member property name: " + propName + ", value: " + propValue);

            // If this property has already been set, then its a dupe, so jump ship
            if (alreadySetProperties.contains(propName.toUpperCase())) {
                // Names are compared upper-cased, so setting CAPTION and then Caption is rejected
                // as a duplicate.
                throw new InterpreterException("X01492", new String[] {propName});
            } else if ("caption".equalsIgnoreCase(propName)) {
                calcMem.setCaption(propValue.toString());
                alreadySetProperties.add(propName.toUpperCase());
            } else if ("solve_order".equalsIgnoreCase(propName)) {
            	// validate the value is not above intmax, and then set it
            	Double doublePropValue = (Double)propValue;
            	// The value must be a Double, which numeric literals produce; 2147483648 is
            	// rejected, while 3.9 becomes 3 and -5 stays -5 since intValue truncates.
            	if (doublePropValue.doubleValue() > Integer.MAX_VALUE) {
            		throw new InterpreterException("X01491");
            	}
            	
                calcMem.setSolveOrder(doublePropValue.intValue());
                alreadySetProperties.add(propName.toUpperCase());
            } else {
                // Any other property is stored under the name as written.
                calcMem.setProperty(propName,propValue);
                alreadySetProperties.add(propName.toUpperCase());
            }
        }
        return calcMem;
    }

    /**
     * Process the child nodes of a property identifier.
     *
     * @param node the node whose property is being retrieved.
     *
     * @return result of processing the specified Property identifier node.
     *
     * @throws InterpreterException if something went wrong processing the node.
     */
    public IProperty processPropertyIdentifier(SimpleNode node) throws InterpreterException {
        // mdobj tracks the metadata reached so far (cube, dimension, level or calculated member);
        // the loop ends as soon as result holds a property.
        IMetadata mdobj = null;
        IProperty result = null;

        ICube cube = interpreterContext.getCube();

        int childCount = node.jjtGetNumChildren();

        // Stops early once a property is found, so parts after it are never visited.
        for (int i = 0; result == null && i < childCount; i++) {
            Object obj = node.jjtGetChild(i).accept(this, null);
            if (obj instanceof Property) {
                // Set the member property in result
                result = (Property)obj;
                // A child that visits to a Property (a built-in keyword) is attached to the level
                // reached so far.
                if (mdobj.getObjectType() == MetadataType.LEVEL) {
                    ILevel l = ((ILevel)mdobj);
                    ((Property)result).setLevel(l);
                }
            } else if (obj instanceof String) {
                // Each string part advances mdobj according to the type reached by the previous
                // part.
                String identifier = (String)obj;
                if (mdobj == null) {
                    // The first part may itself be a built-in property name, which ends the walk.
                    if (mandatoryMemberProperties.contains(identifier.toUpperCase())) {
                        mdobj = new Property(identifier.toUpperCase());
                        ((Property)mdobj).setUserDefined(false);
                        result = (Property)mdobj;
                    }
                    if (mdobj==null) {
                        // Otherwise the first part is tried as a dimension, then as a calculated
                        // member, then as the cube's own name, ignoring case.
                        mdobj = cube.getDimension(identifier);
                        if (mdobj == null) {
                            ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
                            mdobj = calculationEngine.findCalculatedMember(identifier);
                            if (mdobj == null) {
                                // Try the cube
                                if (cube.getName().equalsIgnoreCase(identifier)) {
                                    mdobj = cube;
                                } else {
                                    throw new InterpreterException("X01405", new String[]{identifier});
                                }
                            }
                        }
                    }
                } else if (mdobj.getObjectType() == MetadataType.CUBE) {
                    // Get the dimension from the cube
                    mdobj = cube.getDimension(identifier);
                    // After the cube, the next part must be a dimension or a calculated member.
                    if (mdobj == null) {

                        // Check for calculated members
                        ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
                        mdobj = calculationEngine.findCalculatedMember(identifier);
                        if (mdobj == null) {
                            throw new InterpreterException("X01405", new String[]{identifier});
                        }
                    }
                } else if (mdobj.getObjectType() == MetadataType.DIMENSION) {
                    // Try to get the level from the dimension
                    IDimension d = (IDimension)mdobj;
                    // After a dimension the part is tried as a level; failing that, as a built-in
                    // property bound to the dimension or a user property of the first level
                    // defining it, walking down through getNextLevel.
                    mdobj = d.getLevel(identifier);
                    if (mdobj == null) {
                        // Try to get the property from the dimension
                        if (mandatoryMemberProperties.contains(identifier.toUpperCase())) {
                            result = new Property(identifier.toUpperCase());
                            ((Property)result).setDimension(d);
                            ((Property)result).setUserDefined(false);
                        }
                        // Levels are searched top-down, so a property defined on several levels
                        // resolves to the highest one.
                        ILevel l = d.getLevel(0);
                        while (result == null && l != null) {
                            result = l.getMemberProperty(identifier);
                            l = l.getNextLevel();
                        }
                        if (result == null) {
                            throw new InterpreterException("X01405", new String[]{identifier});
                        } else {
                            // With exactly two parts, e.g. [Product].[Color], a level-bound
                            // property is replaced by a Property carrying only the name.
                            if (childCount == 2 && ((Property)result).getLevel() != null) {
                                // return the property by name only, without its level
                               return new Property(((Property)result).getName());
                            }
                        }
                    }
                } else if (mdobj.getObjectType() == MetadataType.LEVEL) {
                    // Get the level property from the level
                    ILevel l = (ILevel)mdobj;
                    // After a level, the part must be a property of that level, either
                    // user-defined or built-in.
                    result = l.getMemberProperty(identifier);
                    if (result == null) {
                        if (mandatoryMemberProperties.contains(identifier.toUpperCase())) {
                            result = new Property(identifier.toUpperCase());
                            ((Property)result).setLevel(l);
                            ((Property)result).setUserDefined(false);
                        }
                        if (result == null) {
                            throw new InterpreterException("X01405", new String[]{identifier});
                        }
                    }
                } else {
                    // Parts after any other metadata type, such as a member, cannot be resolved as
                    // properties.
                    throw new InterpreterException("X01405", new String[]{identifier});
                }
            }
        }

        return result;
    }

    /**
     * Process a member function on the current members of a hierarchy or dimension.
     *
     * @param identifier the member function name
     * @param hierOrDim the hierarchy or dimension
     * @param data the data used to find the current members
     * @param isLastPartOfIndentifier whether this is the last part of the identifier
     *
     * @return the resulting members, or strings for UNIQUENAME, NAME and CAPTION;
     *         null if identifier is not a known member function.
     * @throws InterpreterException if hierOrDim is neither a hierarchy nor a dimension.
     */
    private Object processMemberFunction(String identifier, Object hierOrDim, Object data, boolean isLastPartOfIndentifier) throws InterpreterException {
        // Stays null when the identifier is not one of the listed functions, which lets callers
        // try other resolutions.
        Object result = null;
        // The last three names produce strings, the rest members; the result array type follows
        // that split.
        String[] childOperands = new String[] {"LASTSIBLING", "FIRSTSIBLING", "FIRSTCHILD", "LASTCHILD", "PARENT", "PREVMEMBER", "NEXTMEMBER", "UNIQUENAME", "NAME", "CAPTION"};
        for (int i = 0; i < childOperands.length; i++) {
            String memberSpec = childOperands[i];

            if (memberSpec.equals(identifier)) {
                boolean membersOut = true;
                String[] stringReturnTypes = new String[] {"UNIQUENAME", "NAME", "CAPTION"};
                for (int j = 0; j < stringReturnTypes.length; j++) {
                    if (stringReturnTypes[j].equals(identifier)) {
                        membersOut = false;
                    }
                }

                IMember[] mems;
                if (hierOrDim instanceof Dimension) {
                    mems = getCurrentMembers((Dimension)hierOrDim, data);
                } else if (hierOrDim instanceof Hierarchy) {
                    mems = getCurrentMembers((Hierarchy)hierOrDim, data);
                } else {
                    throw new InterpreterException("X01434",
                                          new String[] {identifier,
                                          "CMP_TYPEHIERARCHY, CMP_TYPEDIMENSION"});
                }
                // With no current member in context, the default member stands in, so a matched
                // function yields at least one entry.
                if (mems.length == 0) {
                    mems = new IMember[1];
                    if (hierOrDim instanceof Dimension) {
                        mems[0] = (MemberOperations.getDefaultMemberOp((Dimension)hierOrDim, interpreterContext));
                    } else if (hierOrDim instanceof Hierarchy) {
                        mems[0] = (MemberOperations.getDefaultMemberOp((Hierarchy)hierOrDim, interpreterContext));
                    } else {
                        throw new InterpreterException("X01434",
                                              new String[] {identifier,
                                              "CMP_TYPEHIERARCHY, CMP_TYPEDIMENSION"});
                    }
                }

                ArrayList<Object> output = new ArrayList<Object>();
                for (int j = 0; j < mems.length; j++) {

                    // Apply the member function to each current member
                    Object oB = processMemberIdentifierPart(mems[j], identifier, isLastPartOfIndentifier);
                    // Output keeps the order of the current members, one entry per member.
                    output.add(oB);
                }

                // Member results become IMember[], name results String[].
                if (membersOut) {
                    result = output.toArray(new IMember[0]);
                } else {
                    result = output.toArray(new String[0]);
                }
            }
        }
        return result;
    }

    /**
     * Returns the dimension's current members as an IMember[] when there is at most one. Two or
     * more are wrapped into a Set flagged with the dimension as its current-member dimension.
     */
    private Object processFunctionCurrentMember(IDimension dimension, Object data) throws InterpreterException {
        Object result = getCurrentMembers(dimension, data);
        IMember[] currMembers = (IMember[]) result;
        // If there are multiple current members, use a set of tuples
        if (currMembers.length > 1) {
            // One single-member tuple per current member, in context order.
            result = new Set(Tuple.createTupleList(currMembers));
            ((Set) result).addCurrentMemberDimension(dimension);
        }
        return result;
    }


	/**
	 * Tracks whether a batch of members comes from one hierarchy. getHierarchy returns it, or null
	 * once two different hierarchies or a multi-hierarchy dimension have been seen; e.g. tracking
	 * [Time] and then [Product] yields null. The result is passed to applySecurityToMembers.
	 */
	private static class HierarchyInfo {
		private IHierarchy hierForAllMembersInList = null;
		private boolean hasMultipleHierarchies = false;
		
		/**
		 * The first hierarchy seen is kept; any different one marks the batch as mixed.
		 */
		public void track(IHierarchy hier) {
			if (hierForAllMembersInList == null) {
				hierForAllMembersInList = hier;
			}
			else if (!(hierForAllMembersInList.equals(hier))) {
				hasMultipleHierarchies = true;
			}
		}
		
		/**
		 * A single-hierarchy dimension counts as that hierarchy; a dimension with several
		 * hierarchies marks the batch as mixed at once.
		 */
		public void track(IDimension dim) {
			if (dim.getHierarchyCount()==1) {
				track(dim.getHierarchy(0));
			}
			else {
				hasMultipleHierarchies = true;
			}
		}
		
		/**
		 * Null means either nothing tracked or mixed hierarchies.
		 */
		public IHierarchy getHierarchy() {
			if (hasMultipleHierarchies) { return null; }
			return hierForAllMembersInList;
		}
	}
	
	/**
	 * Resolves one part of a dotted identifier or function call. result is the value of the parts
	 * to its left, null for a first part; the part's text and "delimited" flag come from the child
	 * ASTMDXNode. Calls with an argument list go to FunctionManager, while plain identifiers
	 * resolve against result by its type or, for a first part, against the enclosing node, the
	 * cube, named sets and members. A null outcome ends in an exception.
	 */
	public Object processElement(SimpleNode node, Object result, Object data) throws InterpreterException {
		ICube cube = interpreterContext.getCube();
		// The first part of a FROM clause can arrive as the cube itself, which then becomes the
		// context cube.
		if (cube == null && result instanceof ICube) {
			cube = (ICube) result;
			interpreterContext.setCube(cube);
		}
		// processMDXNode returns the node itself, not its text, when its parent is an element, so
		// the delimited parameter stays readable.
		ASTMDXNode identifierNode = (ASTMDXNode) node.jjtGetChild(0).accept(this, data);

		// The identifier text is compared case-sensitively in most branches below, e.g. "CHILDREN"
		// against the upper-case function names.
		String identifier = identifierNode.getText();
		
		// Bracketed identifiers carry delimited=true, which disables the literal and name-function
		// shortcuts.
		String delimitedValue = identifierNode.getParameter("delimited");
		boolean delimited = (delimitedValue != null && "true".equals(delimitedValue));

		// Only an undelimited first part is tested for literals: Null, true and false ignore case,
		// while [true] stays an identifier.
		if (result == null && !delimited) {
			if ("Null".equalsIgnoreCase(identifier)) {
				return NullObject.instance();
			}
			else if ("true".equalsIgnoreCase(identifier) || "false".equalsIgnoreCase(identifier)) {
				return Boolean.valueOf(identifier);
			}
			else if (reservedWords.contains(identifier)) {
				// RECURSIVE becomes a KeyWord object; the other reserved words return as plain
				// strings.
				if (identifier.equalsIgnoreCase("RECURSIVE")) {
					return new KeyWord("RECURSIVE");
				}
				return identifier;
			}
		}
		// The parent node decides how the chain's value is passed in and how a first part is read.
		Node parentNode = node.jjtGetParent();

		// Inside Set(...) with setElement, processSet parks the set value in "elementSet"; the
		// first element takes it as its left value and clears it, so later elements do not see it.
		if (parentNode instanceof ASTSet) {
			String setKeyWord = ((ASTSet)parentNode).getKeyword();
			if (setKeyWord != null && "Set".equals(setKeyWord) && ((ASTSet)parentNode).getParameterObject("elementSet") != null) {
				result = ((ASTSet)parentNode).getParameterObject("elementSet");
				((ASTSet)parentNode).setParameterObject("elementSet", null);
			}
		}
		
		// A "hasExpressionList" parameter marks a call with parentheses; a second child, when
		// present, holds the arguments.
		boolean hasExpressionList = node.getParameter("hasExpressionList")!=null;
		
		if (hasExpressionList) {
			FunctionManager fManager = FunctionManager.getInstance();
			SimpleNode expressionListNode = null;
			if (node.jjtGetNumChildren() > 1) {
				expressionListNode = (SimpleNode)node.jjtGetChild(1);
			}
			// Element timing is paused around the function call and restarted after it.
			stopProfile(node);
			// FunctionManager receives the function name, the left value, the argument node and
			// this interpreter, so arguments are evaluated through the same visitor.
			result = fManager.execute(identifier, result, expressionListNode, this, interpreterContext, data);
			startProfile();
		}
		else {
			// Plain identifier path: this element's timing stops here and its duration is recorded
			// through addIdentifierProfile at the end.
			stopProfile(node);

			long time = System.currentTimeMillis();
			// processComposite sets lastCompositePart on the final part; member security is
			// applied only there.
			Object lastPartObj = node.getParameterObject("lastCompositePart");
			boolean isLastPartOfComposite = false;
			if (lastPartObj != null) {
				isLastPartOfComposite = (Boolean)lastPartObj;
			}
			
			// A cube on the left is handled like no left value, so [Sales].[Measures] resolves
			// Measures in the first-part branch further down.
			if (result != null && !(result instanceof Cube)) {
				// A tuple, or a one-tuple array, must be reducible to a single member before
				// member functions apply.
				if (result instanceof Tuple 
					|| (result instanceof Tuple[] && ((Tuple[])result).length == 1)) {
					if (!Caster.isDownCastable(result, IMember.class, interpreterContext)) {
						throw new InterpreterException("X01434", new String[] {identifier, "CMP_TYPEMEMBER"});
					}
					IMember member = (IMember)Caster.castDown(result, IMember.class, interpreterContext);
					if (identifier.equals("UNIQUENAME")) {
						Set s = interpreterContext.getContextSet();
						// Name functions on a single member return a one-element TupleValue[]
						// pairing the first context tuple with a cell holding the string.
						TupleValue tv = new TupleValue(s.getTuple(0L),new Cell(-1L,member.getUniqueName()));
						result = new TupleValue[]{tv};
					}
					else if (identifier.equals("NAME")) {
						Set s = interpreterContext.getContextSet();
						TupleValue tv = new TupleValue(s.getTuple(0L),new Cell(-1L,member.getName()));
						result = new TupleValue[]{tv};
					}
					else if (identifier.equals("CHILDREN")) {
						// CHILDREN on one member yields a one-element Set[] from childrenFunction.
						result = childrenFunction(member);
					}
					else if (identifier.equals("FIRSTCHILD")) {
						// A null member passes through FIRSTCHILD unchanged; children are filtered
						// by security and none left gives an empty set rather than a null member.
						if (member instanceof NullMember) {
							result = member;
						}
						else {
							IMember[] children = member.getChildMembers();
							IHierarchy hier = member.getHierarchy();
							children = MemberOperations.applySecurityToMembers(children, hier, interpreterContext);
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
							// Siblings come from getSiblingsOp with true; none gives the null
							// member of this member.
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
						// PREVMEMBER and NEXTMEMBER are passed to MemberOperations with false as
						// their second argument.
						result = MemberOperations.getPreviousMemberOp(member, false, interpreterContext);
					}
					else if (identifier.equals("NEXTMEMBER")) {
						result = MemberOperations.getNextMemberOp(member, false, interpreterContext);
					}
					else {
						// Any other function name on a member is rejected, except PARENT.
						if (!identifier.equals("PARENT")) {
							throw new InterpreterException("X01434", new String[] {identifier, "PARENT, FIRSTSIBLING,LASTSIBLING, PREVMEMBER, NEXTMEMBER"});
						}
						if (member instanceof NullMember) {
							result = member;
						}
						else {
							// getParentOp receives the member's parent, not the member itself.
							result = MemberOperations.getParentOp(member.getParent(), false, interpreterContext);
						}
					}
				}
				else if (result instanceof IDimension || result instanceof IDimension[]) {
					// A dimension on the left: functions read the dimension's current members from
					// the filter set or the context.
					IDimension dimension = (IDimension) result;
					try {
						// DEFAULTMEMBER goes through MemberOperations so the context is applied.
						if (identifier.equals("DEFAULTMEMBER")) {
							result = MemberOperations.getDefaultMemberOp(dimension,interpreterContext);
						}
						else if (identifier.equals("PREVMEMBER")) {
							// getCurrentMembers returns an array, so each member is replaced by
							// its previous member or a null member, and the array becomes a set
							// marked with the first member's dimension and hierarchy.
							Object mOrArray = getCurrentMembers(dimension, data);
							if (mOrArray instanceof IMember) {
								result = MemberOperations.getPreviousMemberOp((IMember)mOrArray, false, interpreterContext);
							}
							else if (mOrArray != null) {
								IMember[] mArray = (IMember[]) mOrArray;
								for (int j=0; j<mArray.length; j++) {
									IMember prevMember = MemberOperations.getPreviousMemberOp(mArray[j], false, interpreterContext);
									if (prevMember != null) {
										mArray[j] = prevMember;
									} else {
										mArray[j] = NullMember.getNullMember(mArray[j]);
									}
								}
								result = new Set(Tuple.createTupleList(mArray));
								((Set)result).addCurrentMemberDimension(mArray[0].getDimension());
								((Set)result).addCurrentMemberHierarchy(mArray[0].getHierarchy());
							}
						}
						else if (identifier.equals("CHILDREN")) {
							// CHILDREN gives one child set per current member through
							// childrenFunction.
							result = getCurrentMembers(dimension, data);
							result = childrenFunction(result);
						}
						else if (identifier.equals("NEXTMEMBER")) {
							// NEXTMEMBER mirrors PREVMEMBER, but only the dimension is recorded as
							// a current-member marker.
							Object mOrArray = getCurrentMembers(dimension, data);
							if (mOrArray instanceof IMember) {
								result = MemberOperations.getNextMemberOp((IMember)mOrArray, false, interpreterContext);
							}
							else if (mOrArray != null) {
								IMember[] mArray = (IMember[]) mOrArray;
								for (int j=0; j<mArray.length; j++) {
									IMember nextMember = MemberOperations.getNextMemberOp(mArray[j], false,interpreterContext);
									if (nextMember != null) {
										mArray[j] = nextMember;
									} else {
										mArray[j] = NullMember.getNullMember(mArray[j]);
									}
								}
								result = new Set(Tuple.createTupleList(mArray));
								((Set)result).addCurrentMemberDimension(mArray[0].getDimension());
							}
						}
						else if (identifier.equals("CURRENTMEMBER")) {
							// CURRENTMEMBER gives an array for one member and a marked set for
							// several.
							result = processFunctionCurrentMember(dimension,data);
						}
						else if (identifier.equals("DIMENSION")) {
							result = dimension;
						}
						else if (identifier.equals("HIERARCHY")) {
							// HIERARCHY on a dimension means its default hierarchy.
							result = ((IDimension)result).getDefaultHierarchy();
						}
						else if (identifier.equals("LEVEL")) {
							// LEVEL: one current member gives its level, none gives the top level
							// of the default hierarchy, and several give a result set with one
							// level cell per member position.
							Object mOrArray = getCurrentMembers(dimension, data);
							if (mOrArray instanceof IMember) {
								result = ((IMemberCubics)mOrArray).getLevel();
							}
							else if (mOrArray != null) {
								IMember[] mems = (IMember[]) mOrArray;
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
							// LEVELS lists the default hierarchy's levels as a Level[].
							IHierarchy hier = ((IDimension)result).getDefaultHierarchy();
							List<ILevel> levelsList = hier.getLevels();
							result = levelsList.toArray(new Level[0]);
						}
						else if (identifier.equals("MEMBERS") || identifier.equals("ALLMEMBERS")) {
							// MEMBERS and ALLMEMBERS share getMembersOrAllMembers, which decides
							// about calculated members.
							result = getMembersOrAllMembers(identifier, dimension);
						}
						else if (identifier.equals("SIBLINGS")) {
							// SIBLINGS gives one set per current member, each marked with the
							// member's dimension.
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
							// DATAMEMBER replaces each current member in the array by its data
							// member.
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
							// Any other identifier is resolved inside the dimension: name
							// functions (undelimited only), a hierarchy or level of that name,
							// calculated members, the root member name, dimension properties,
							// member functions, a member search and finally another dimension of
							// the cube. Each later step runs only while output is still null,
							// except that a hierarchy or level match overrides a name-function
							// value.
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
							// A name that is both hierarchy and level is settled by the next part:
							// at the end of the identifier it is the level, followed by a
							// non-level in a single-hierarchy dimension still the level, and
							// otherwise the hierarchy.
							if (hierarchy != null && level != null) {
								// The element's position among its siblings shows whether another
								// identifier part follows.
								int nodePos = node.getParent().getPositionOfChild(node);
								if (nodePos + 1 >= node.getParent().getNumberChildren()) {
									// e.g. [Order Method Type]
									output = level;
								}
								else {
									// Look ahead to see whether this is a composite identifier.
									ASTMDXNode nextIdentNode = (ASTMDXNode)parentNode.jjtGetChild(nodePos+1).jjtGetChild(0).accept(this, data);
									// The next part is visited ahead of time only to read its
									// text.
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
								// Calculated members are looked up by dimension unique name plus
								// [identifier], then by bare name.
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
								if (output == null) {
									// Next comes the self-referenced calculated member registered
									// on the context, first under the dimension-qualified name,
									// then with the cube name prefixed.
									output = interpreterContext.getSelfReferencedCalcMember(memberUniqueName);
									if (output == null) {
										String uniqueName = "["+cube.getName()+"]."+memberUniqueName;
										output = interpreterContext.getSelfReferencedCalcMember(uniqueName);
									}
								}
							}
							// The PowerCube root member "<dimension name> (Root)" resolves to the default hierarchy
							if (output == null) {
								// Example: identifier "Years (Root)" on dimension Years gives the
								// default hierarchy.
								String powerCubeRootMemberName = dimension.getName() + " (Root)";
								if (identifier.equals(powerCubeRootMemberName)) {
									output = dimension.getDefaultHierarchy();
								}
							}
							// Dimension properties
							if (output==null) {
								String propertyName = null;
								// MEMBER_CAPTION is matched ignoring case; other names must be a
								// member property of some level in any hierarchy of the dimension.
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
									// The property becomes a result set with one cell per context
									// member of this dimension; members without the property get
									// no cell.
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
									// Member functions such as PARENT or NAME apply to the
									// dimension's current members.
									output = processMemberFunction(identifier, dimension, data, isLastPartOfComposite);
									if (output == null && result == null) {
										output = interpreterContext.getCalculationEngine().findCalculatedMember(identifier);
									}
									if (output == null) {
										// A member found by search is checked against security
										// only when it is the last part, and a hidden member
										// becomes its null member.
										output = ((Dimension) dimension).findMember(identifier);
										if (output!=null && output instanceof IMember) {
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
										// Last resort: the identifier names another dimension of
										// the same cube.
										output = cube.getDimension(identifier);
									}
								}
							}
							// output may still be null here, which ends in the exception at the
							// end of the method.
							result = output;
						}
					}
					catch (MetadataException e) {
						// Metadata failures in any dimension function are reported against the
						// identifier.
						throw new InterpreterException("X01434", new String[] {identifier, "DEFAULTMEMBER, CHILDREN, CURRENTMEMBER, "},e);
					}
				}
				else if (result instanceof IMetadata && ((IMetadata)result).getObjectType() == MetadataType.HIERARCHY) {
					// A hierarchy on the left: name functions return one-element TupleValue
					// arrays, and other parts are tried as a level, a top-level member and
					// calculated members, followed by further fallbacks.
					Hierarchy h = (Hierarchy) result;
					if (identifier.equals("UNIQUENAME")) {
						Set s = interpreterContext.getContextSet();
						TupleValue tv = new TupleValue(s.getTuple(0L),new Cell(-1L,h.getUniqueName()));
						result = new TupleValue[]{tv};
					}
					else if (identifier.equals("CHILDREN")) {
						// CHILDREN reads the hierarchy's current members and returns one child set
						// per member.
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
						// CURRENTMEMBER on a hierarchy returns the member array without wrapping
						// it into a set.
						result = getCurrentMembers(h, data);
					}
					else if (identifier.equals("DEFAULTMEMBER")) {
						try {
							// DEFAULTMEMBER goes through MemberOperations; a failure is reported
							// against the hierarchy's dimension.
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
						// Other identifiers start with a level of this name, then a member of the
						// first level.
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
								// The second calculated-member form uses the plain hierarchy name,
								// e.g. [Time].[identifier].
								memberUniqueName = "[" + h.getName() + "].[" + identifier + "]";
								result = calculationEngine.getCalculatedMember(memberUniqueName);
							}
						}
					}
					// Fall back on the other ways of resolving the identifier in the hierarchy
					if (result == null) {
						// The fallbacks below run in sequence while result is still null: member
						// search, first-level member, level, calculated member under the hierarchy
						// unique name, member function, and a second search.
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
					// A member reached as the last part is replaced by its null member when
					// security hides it.
					if (result != null && result instanceof IMember && isLastPartOfComposite
							&& MemberOperations.applySecurityToMember((IMember)result, interpreterContext) == null) {
						result = NullMember.getNullMember((IMember)result);
					}
				}
				else if (result instanceof Level || result instanceof Level[]) {
					// A single level is wrapped so single levels and arrays share one code path.
					Level[] lArray;
					if (result instanceof Level) {
						lArray = new Level[]{(Level) result};
					}
					else {
						lArray = (Level[])result;
					}
					// COUNT is allowed only on an array, e.g. from LEVELS, where a hierarchy with
					// 4 levels gives 4.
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
						// Every other function needs exactly one level.
						if ( lArray.length > 1) {
							throw new InterpreterException("X01490", new String[] {"",identifier,"CMP_TYPELEVEL"});
						}
						// UNIQUENAME pairs the first context tuple with the level's unique name.
						if (identifier.equals("UNIQUENAME")) {
							TupleValue[] tvs = new TupleValue[lArray.length];
							Set s = interpreterContext.getContextSet();
							for (int i=0; i<tvs.length; i++) {
								tvs[i] = new TupleValue(s.getTuple(0L),new Cell(-1L,lArray[i].getUniqueName()));
							}
							result = tvs;
						}
						else if (identifier.equals("DIMENSION")) {
							// DIMENSION and HIERARCHY collect the distinct owners; with one level
							// there is exactly one.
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
							// ORDINAL returns the level's getIndex value as a Double, e.g. 2 gives
							// 2.0, and returns at once.
							return new Double(lArray[0].getIndex());
						}
						else if (identifier.equals("NAME") || identifier.equals("CAPTION") || identifier.equals("DESCRIPTION")) {
							// NAME, CAPTION and DESCRIPTION all return the level name, in a cell
							// with ordinal 0.
							TupleValue[] tvs = new TupleValue[lArray.length];
							Set s = interpreterContext.getContextSet();
							for (int i=0; i<tvs.length; i++) {
								tvs[i] = new TupleValue(s.getTuple(0L),new Cell(0L,lArray[i].getName()));
							}
							result = tvs;
						}
						else if (identifier.equals("MEMBERS")||identifier.equals("ALLMEMBERS")) {
							// MEMBERS and ALLMEMBERS list the level's members after security.
							result=getMembersOrAllMembers(identifier, lArray[0]);
						}
						else {
							// Anything else is a member name looked up in this level.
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
							// A member reached as the last part is replaced by its null member
							// when security hides it.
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
					// A set on the left supports only COUNT.
					if (identifier.equals("COUNT")) {
						if (result instanceof Set[]) {
							// A one-set array gives its size as an Integer, e.g. 12 tuples give
							// 12, and an empty array gives 0.
							if (((Set[])result).length == 1) {
								result = new Integer((int)((Set[])result)[0].size());
							}
							else if (((Set[])result).length == 0) {
								result = new Integer(0);
							}
							else {
								throw new InterpreterException("X01434", new String[] {"COUNT", "CMP_TYPESET"});
							}
						}
						else if (result instanceof NamedSet) {
							// A named set must resolve to exactly one set in the current context.
							Set[] sets = ((NamedSet)result).getSet(interpreterContext);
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
						// Any other function on a set is rejected.
						throw new InterpreterException("X01434", new String[] {identifier, "CMP_TYPESET"});
					}
				}
				else if (result instanceof IMember || result instanceof IMember[] || (result instanceof Set && ((Set)result).isCurrentMemberSet())) {	
					// mArray collects the members to act on: the member, the array, or those of
					// the set's first dimension with duplicates kept.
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
					// CHILDREN receives the original value so current-member markers survive.
					if (identifier.equals("CHILDREN")) {
						result = childrenFunction(result);
					}
					else if (identifier.equals("UNIQUENAME") || identifier.equals("NAME")
							|| identifier.equals("CAPTION") || identifier.equals("DESCRIPTION")) {
						// Name functions build a result set with one cell per member; values equal
						// to NullObject, for null or hidden members, get no cell.
						if (result instanceof Set) {
							Set s = (Set)result;
							ResultSet rs = new ResultSet(new Set[]{s},new Set(new Tuple[0]));
							for (int i=0; i<s.size(); i++) {
								Object value = processMemberIdentifierPart(s.getTuple(i).getMember(0), identifier, isLastPartOfComposite);
								if (value != NullObject.instance()) {
									rs.addCell(new Cell(i,value));
								}
							}
							// changeContextCMD ties the result to the context set over the set's
							// dimensions.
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
						// VALUE evaluates the members' cell values through setToResultSet.
						Set s = new Set(Tuple.createTupleList(mArray));
						result = setToResultSet(s);
					}
					else if (identifier.equals("LEVEL")) {
						// LEVEL on one member returns the level itself and rejects a null member;
						// several give one cell per member, with the error value for null members.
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
						// HIERARCHY always builds a result set, even for one member, and rejects
						// null members.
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
						// Each row tuple holds the member's hierarchy default member, or the null
						// member itself; the cells then hold the members' dimensions.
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
						// SIBLINGS gives one set per member, empty for a null member.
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
						// ALLMEMBERS gives one set per member from getMembersOrAllMembers; null
						// members are rejected.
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
						// DATAMEMBER keeps the input shape: a single member in, a single member
						// out.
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
						// ORDINAL is only defined for levels.
						if (identifier.equals("ORDINAL")) {
							throw new InterpreterException("X01434", new String[] {identifier, "CMP_TYPELEVEL"});
						}
						else {
							// Other identifiers are navigation functions or child names applied to
							// each member in place.
							for (int j=0; j<mArray.length; j++) {
								IMember member = mArray[j];
								mArray[j] = (IMember)processMemberIdentifierPart(member, identifier, isLastPartOfComposite);
							}

							// The result is returned in the same shape as the input; a set gets
							// the first member's dimension as its current-member marker.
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
					// A result set on the left holds one value per context tuple. Functions either
					// rewrite each cell in place through ValueIterator.setValue or collect members
					// into a flat set.
					logger.log("RESULT SET!!");
					// ORDINAL replaces each non-null level cell by its index as a Double.
					if (identifier.equals("ORDINAL")) {
						ResultSet rs = (ResultSet)result;
						// The iterator rewrites cells of the same result set object, which is then
						// returned.
						ValueIterator it = rs.valueIterator();
						while (it.hasNext()) {
							Level l = (Level)it.next();
							if (l != null) {
								it.setValue(new Double(l.getIndex()));
							}
						}
						result = rs;
					}
					else if (identifier.equals("NAME")) {
						// NAME replaces each metadata cell by its name; any other cell type is
						// rejected.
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
						// DEFAULTMEMBER: cells must be hierarchies or dimensions, and their
						// default members are collected into one set of one-member tuples.
						ArrayList<IMember> al = new ArrayList<IMember>();
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						// HierarchyInfo supplies the common hierarchy, or null, to the security
						// filter below.
						HierarchyInfo hierInfo = new HierarchyInfo();
						while (it.hasNext()) {
							IMetadata md = (IMetadata)it.next();
							// continue leaves the switch and goes to the next cell, so cases never
							// fall through to default.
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
							// Security is applied once to the whole collected batch.
							mems = MemberOperations.applySecurityToMembers(mems, hierInfo.getHierarchy(), interpreterContext);
							Tuple[] t = new Tuple[mems.length];
							for (int j=0; j<mems.length; j++) {
								t[j] = new Tuple(new IMember[]{mems[j]});
							}
							result = new Set(t);
						}
						else {
							// No cells give an empty set.
							result = new Set(new Tuple[0]);
						}
					}
					else if (identifier.equals("CHILDREN")) {
						// CHILDREN collects the children of each cell's members: for a hierarchy
						// or dimension those of its current members, for a member its own.
						ArrayList<IMember> al = new ArrayList<IMember>();
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						HierarchyInfo hierInfo = new HierarchyInfo();
						while (it.hasNext()) {
							IMetadata md = (IMetadata)it.next();
							switch (md.getObjectType()) {
								case HIERARCHY:
									try {
										// A hierarchy cell reads the current members of its
										// dimension.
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
											// A member cell is tracked through its first child's
											// hierarchy, and only when it has children.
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
						// FIRSTSIBLING takes the first of each member's siblings; the result set
						// is marked with the first tuple's dimensions and hierarchies.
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
											// Hierarchy and dimension cells use getSiblings on the
											// member directly, unlike LASTSIBLING, which goes
											// through getSiblingsOp.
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
						// LASTSIBLING takes the last sibling of each member through getSiblingsOp
						// and marks only dimensions.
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
						// LASTCHILD handles hierarchy and dimension cells; member cells are
						// rejected.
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
						// FIRSTCHILD mirrors LASTCHILD but takes each member's first child.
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
												// Here the dimension is tracked once per member that
												// has children, so a dimension without children is
												// not tracked.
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
						// MEMBERS gathers every member of hierarchy, dimension or level cells into
						// one set after security; an empty list gives an empty set.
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
										// Level members come from the level directly, without
										// MemberOperations.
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
						IMember[] mems = al.toArray(new IMember[0]);
						mems = MemberOperations.applySecurityToMembers(mems, hierInfo.getHierarchy(), interpreterContext);
						Tuple[] t = new Tuple[mems.length];
						for (int j=0; j<mems.length; j++) {
							t[j] = new Tuple(new IMember[]{mems[j]});
						}
						result = new Set(t);
					}
					else if (identifier.equals("LEVELS")) {
						// LEVELS replaces each hierarchy cell by its level list, which COUNT can
						// then measure.
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						while (it.hasNext()) {
							Object value = it.next();
							if (!(value instanceof IHierarchy)) {
								throw new InterpreterException("X01434", new String[] {"LEVELS", "CMP_TYPEHIERARCHY"});
							}
							IHierarchy hier = (IHierarchy)value;
							it.setValue(hier.getLevels());
						}
						result = rs;
					}
					else if (identifier.equals("COUNT")) {
						// COUNT needs list cells, e.g. LEVELS then COUNT on a hierarchy with 3
						// levels gives 3 in that cell.
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						while (it.hasNext()) {
							Object value = it.next();
							if (!(value instanceof List)) {
								throw new InterpreterException("X01434", new String[] {"COUNT", "CMP_TYPESET, CMP_TYPETUPLE"});
							}
							List list = (List)value;
							it.setValue(list.size());
						}
						result = rs;
					}
					else if (identifier.equals("ALLMEMBERS")) {
						// ALLMEMBERS collects the members of hierarchy cells only, skipping other
						// cells, and returns an IMember[] rather than a set.
						ResultSet rs = (ResultSet)result;
						ArrayList<IMember> al = new ArrayList<IMember>();
						ValueIterator it = rs.valueIterator();
						HierarchyInfo hierInfo = new HierarchyInfo();
						while (it.hasNext()) {
							Object value = it.next();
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
						// HIERARCHY maps a dimension to its default hierarchy and a level or
						// member to its own; hierarchy cells are kept.
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						while (it.hasNext()) {
							Object value = it.next();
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
						// DESCRIPTION handles dimension, hierarchy and level cells, each falling
						// back to its caption; other cell types are rejected.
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
						// CURRENTMEMBER replaces dimension cells by their current members; other
						// cells stay as they are.
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						while (it.hasNext()) {
							Object cellValue = it.next();
							if (cellValue instanceof IDimension) {
								IDimension dimension = (IDimension)cellValue;
								it.setValue(processFunctionCurrentMember(dimension, data));
							}
						}
					}
					else if (identifier.equals("LEVEL")) {
						// LEVEL accepts member cells or one-element member arrays; a null member
						// cell is rejected.
						ResultSet rs = (ResultSet)result;
						ValueIterator it = rs.valueIterator();
						while (it.hasNext()) {
							Object cellValue = it.next();
							if (cellValue instanceof NullMember) {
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
						// Any other function on a result set is rejected.
						throw new InterpreterException("X01434", new String[] {identifier, "ORDINAL,NAME,UNIQUENAME,MEMBERS, ..."});
					}
				}
				else {
					// Values of any other type cannot take an identifier part.
					if (result != null) {
						throw new InterpreterException("X01427", new String[] {result.toString()});
					}
					throw new InterpreterException("X01427", new String[] {"null"});
				}
				
			}
			else {
				// Walks up to the nearest set specification, inline named set, set or expression
				// node, which decides how a first part is read.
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
					// An inline named set marked InlineIdentifier wants the raw name, which
					// processInlineNamedSet then registers.
					result = identifier;
				}
				else if (parentNode instanceof ASTExpression &&
						((SimpleNode)parentNode).getParameter("InlineIdentifier") != null) {
			
					// The same holds for an expression with the InlineSet keyword, registered by
					// processExpression.
					result = identifier;
				}
				else if (parentNode instanceof ASTSetSpecification) {
					// In a set specification, the cube's name, ignoring case, gives the cube; any
					// other text is the set name.
					if (cube != null && cube.getName().equalsIgnoreCase(identifier)) {
						result = cube;
					}
					else
					{
						result = identifier;
					}
				}
				else {
					// Outside those contexts the identifier is resolved against the cube.
					ICube c;
					if (cube == null) {
						// No cube yet: the identifier names the cube to load from the provider
						Provider provider = interpreterContext.getProvider();
						try {
							// With no cube yet, the identifier is loaded from the provider as the
							// cube and initialized.
							c = provider.getCube(identifier);
							if (c == null) {
								throw new InterpreterException("X01425", new String[] {identifier});
							}
							((Cube)c).initialize();
							// A loaded cube is the result, so the lookups below are skipped.
							result = c;
						} catch (ProviderException e) {
							throw new InterpreterException("X01425", new String[] {identifier}, e);
						}
					}
					else {
						// With a cube already set, result is cleared so the identifier is looked
						// up in the cube.
						result = null;
					}
					if (result == null) {
						// Dimensions are tried before hierarchies of the same name.
						result = cube.getDimension(identifier);
						if (result == null) {
							result = cube.getHierarchy(identifier);
						}
					}
					if (result == null) {
						ILevel l;
						List<IDimension> dList = cube.getDimensions();
						IDimension[] dims = dList.toArray(new IDimension[0]);
						// Levels are searched across dimensions and hierarchies in order; the
						// first match wins.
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
						// Named sets are looked up by the plain name, then by UniqueNameGenerator
						// forms without and with the cube name.
						ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
						// check the context for a namedset object
						result = calculationEngine.getNamedSet(identifier);
						// if not found, try the unique-name forms of the set name
						if (result == null) {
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
							// Unqualified names try calculated members by bare name, the cube's
							// own name (case-sensitive here), then a search over all cube members.
							if (result == null && cube.getName().equals(identifier)) {
								result = cube;
							}
							if (result == null) {
								try {
									result = ((Cube)cube).findMember(identifier);
								}
								catch (Exception e) {
									// Any failure of the member search is reported against the
									// identifier.
									throw new InterpreterException("X01405", new String[] {identifier},e);
								}
							}
						}
						
						// A member found as the last part is replaced by its null member when
						// security hides it.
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
						
						// Nothing matched in any of the lookups.
						if (result == null) {
							throw new InterpreterException("X01405", new String[] {identifier});
						}
					}
				}
			}	

			// The plain identifier's resolution time is recorded, and timing restarts for the
			// enclosing visit.
			addIdentifierProfile(identifier,System.currentTimeMillis()-time);
			startProfile();
			// One more security check covers members produced by any of the branches above.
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
		// A null value at this point means the identifier could not be resolved.
		if (result == null) {
			throw new InterpreterException("X01427", new String[] {identifier});
		}
		return result;
	}


    /**
     * Maps a simple class name to a type code for error messages by suffix, tested in order. Names
     * ending in TupleValue, ResultSet or MetaData, or their arrays, give an empty string; e.g.
     * CrossJoinedSet[] gives CMP_TYPESET, Double gives CMP_TYPENUMERIC, and an unmatched name such
     * as Boolean is returned unchanged.
     */
    public String getClassNameCode(String className)
    {
        // The exclusion is tested first, because these names would otherwise match the shorter Set
        // or Tuple suffixes.
        if (!className.endsWith("TupleValue") && !className.endsWith("TupleValue[]") &&
            !className.endsWith("ResultSet") && !className.endsWith("ResultSet[]") &&
            !className.endsWith("MetaData") && !className.endsWith("MetaData[]")) {
        if (className.endsWith("Set") || className.endsWith("Set[]")) {
            className = "CMP_TYPESET";
             } else if (className.endsWith("Tuple") || className.endsWith("Tuple[]")) {
            className = "CMP_TYPETUPLE";
             } else if (className.endsWith("Member") || className.endsWith("Member[]")) {
            className = "CMP_TYPEMEMBER";
             } else if (className.endsWith("Cube") || className.endsWith("Cube[]")) {
            className = "CMP_TYPECUBE";
             } else if (className.endsWith("Dimension") || className.endsWith("Dimension[]")) {
            className = "CMP_TYPEDIMENSION";
             } else if (className.endsWith("Hierarchy") || className.endsWith("Hierarchy[]")) {
            className = "CMP_TYPEHIERARCHY";
             } else if (className.endsWith("Level") || className.endsWith("Level[]")) {
            className = "CMP_TYPELEVEL";
             } else if (className.endsWith("String") || className.endsWith("String[]")) {
            className = "CMP_TYPESTRING";
             } else if (className.endsWith("Double") || className.endsWith("Double[]") ||
                       className.endsWith("Integer") || className.endsWith("Integer[]")) {
            className = "CMP_TYPENUMERIC";
             } else if (className.endsWith("CalculatedMember") || className.endsWith("CalculatedMember[]")) {
            className = "CMP_TYPECALCMEMBER";
             } else if (className.endsWith("NamedSet") || className.endsWith("NamedSet[]")) {
            className = "CMP_TYPENAMEDSET";
             }
        } else {
            // Excluded names produce an empty code.
            className = "";
        }
        return className;
    }

    /**
     * Handle the Children function
     *
     * @param o A member, member array, dimension, current-member set or single-member tuple.
     * @return An array of child sets, one per member.
     * @throws InterpreterException if the argument is not of a supported type or the children cannot be read
     */
    private Object childrenFunction(Object o)
      throws InterpreterException
    {
        // mems holds the members whose children are wanted; the two marker arrays stay null unless
        // the input carried current-member information.
        IMember mems[] = null;
        IDimension[] currentMemberDims = null;
        IHierarchy[] currentMemberHiers = null;

        try {
            if (o instanceof IMember[]) {
                mems = (IMember[]) o;

                // An array of two or more members records the first member's dimension and
                // hierarchy as current-member markers; a single-element array records none.
                if (mems.length > 1) {
                    currentMemberDims = new IDimension[] {mems[0].getDimension()};
                    currentMemberHiers = new IHierarchy[] {mems[0].getHierarchy()};
                }
            } else if (o instanceof IMember) {
                // A single member yields exactly one child set, without markers.
                mems = new IMember[]{(IMember) o};
            } else if (o instanceof IDimension) {
                // A dimension stands for its default member, taken from
                // getDefaultMemberWithSecurity.
                IMember m = ((Dimension) o).getDefaultMemberWithSecurity();
                mems = new IMember[]{m};
            } else if (o instanceof Set && ((Set)o).isCurrentMemberSet()) {
                // A current-member set is cast to its members and keeps its own markers.
                mems = (IMember[]) Caster.cast(o, IMember[].class);
                currentMemberDims = ((Set)o).getCurrentMemberDimensions();
                currentMemberHiers = ((Set)o).getCurrentMemberHierarchies();
            } else if (o instanceof Tuple && ((Tuple) o).size() == 1) {
                // A one-member tuple contributes its member.
                Tuple tuple = (Tuple) o;
                mems = tuple.getMembers();
            } else {
                // Anything else, including multi-member tuples, is rejected.
                String classCode = getClassNameCode(o.getClass().getSimpleName());
                throw new InterpreterException("X01461", new String[] { classCode, "CMP_TYPEMEMBER" });
            }
        } catch (MetadataException e) {
            String classCode = getClassNameCode(o.getClass().getSimpleName());
            throw new InterpreterException("X01461", new String[] { classCode, "CMP_TYPEMEMBER" }, e);
        }

        // It's legal to pass in a set len>0 but one or more of the members may be in error...
        Set sets[] = new Set[mems.length];
        // Output position i matches input member i, e.g. two members where the second is hidden
        // give {children of the first, empty set}.
        for (int i = 0; i < mems.length; i++) {
            IMember m = mems[i];

            // A member hidden by security is treated as a null member, giving an empty set.
            if (MemberOperations.applySecurityToMember(m, interpreterContext) == null) {
                m = NullMember.getNullMember(m);
            }

            if (m instanceof NullMember) {
                sets[i] = new Set(new Tuple[0]);
            } else {
                IMember childMems[];
                try {

                    // Children come from getChildrenOp with false as second argument, and each
                    // child becomes a one-member tuple.
                    List<IMember> children = MemberOperations.getChildrenOp((IMemberCubics) m, false, interpreterContext);
                    childMems = children.toArray(new IMember[0]);
                } catch (MetadataException e) {
                    throw new InterpreterException("X01493", new String[] { m.getUniqueName(), e.toString() }, e);
                }

                Tuple t[] = new Tuple[childMems.length];
                for (int j = 0; j < childMems.length; j++) {
                    t[j] = new Tuple(new IMember[] { childMems[j] });
                }

                sets[i] = new Set(t);
            }

            // Markers are copied onto every output set, including empty ones.
            if (currentMemberDims != null) {
                sets[i].addCurrentMemberDimensions(currentMemberDims);
            }

            if (currentMemberHiers != null) {
                sets[i].addCurrentMemberHierarchies(currentMemberHiers);
            }
        }

        return sets;
    }


    /**
     * Appends the members and their children into the member array.
     * This recursive method appends the member m and the subtree beneath
     * the member m to the members array.  It also adds any calculated
     * members associated with the member m to the members array.
     * iNext is the index of the member following m; the index of the first
     * member not yet appended is returned.
     */
    private int appendOne(IMember m, IMember[] mems, int iNext,
            ArrayList<IMember> memArrayList,
            HashMap<IMember, ArrayList<CalculatedMember>> parentToCalcMembers,
            boolean appendCalcs)
    {
        // The parent is captured so the code below can tell siblings of m from other members.
        final IMember parent = m.getParent();

        // m is appended before its subtree, giving pre-order output.
        memArrayList.add(m);

        // Following members whose parent is m are its children and are appended recursively with
        // their own subtrees. For example mems [A, A1, A2, B] with calculated member C under A
        // gives A, A1, A2, C, B: C follows A2, the last child of A, because the next member B is
        // not A2's sibling.
        while (iNext < mems.length)
        {
            IMember mNext = mems[iNext];
            IMember nextParent = mNext.getParent();
            // Parents are compared by reference, so the provider must hand out the same member
            // instance for a parent.
            if (nextParent != m)
            {
               break;
            }

            iNext = appendOne(mNext, mems, iNext + 1,
                    memArrayList, parentToCalcMembers, true);
        }

        // If the next member is a sibling of member m, stop here.
        if (iNext < mems.length) {
            // When a sibling of m follows, a leaf's own calculated children are emitted now and
            // control returns so the caller continues with the sibling.
            IMember nextMember = mems[iNext];
            if (nextMember.getParent() == parent) {
                if (m.getChildrenCardinality() == 0 &&
                        appendCalcs &&
                        parentToCalcMembers.containsKey(m))
                {
                    ArrayList<CalculatedMember> calcs = parentToCalcMembers.get(m);
                    for (int k = 0; k < calcs.size(); k++)
                    {
                        CalculatedMember mem = calcs.get(k);
                        memArrayList.add(mem);
                    }
                }
                // Returns the index of the sibling, which the caller's loop processes next.
                return iNext;
            }
        }

        // At the end of a sibling run, the calculated members of the common parent follow the last
        // sibling.
        if (appendCalcs && parentToCalcMembers.containsKey(m.getParent()))
        {
            ArrayList<CalculatedMember> calcs = parentToCalcMembers.get(parent);
            for (int k = 0; k < calcs.size(); k++)
            {
                CalculatedMember mem = calcs.get(k);
                memArrayList.add(mem);
            }
        }

       // The returned index points at the first member not yet appended, or mems.length when all
       // are done.
       return iNext;
    }

    /**
     * Convenience method to handle the Members function
     *
     * @param identifier The name of the function on which we do
     * processing.
     * @param md The Dimension, Hierarchy or Level that we evaluate
     * @return The set of tuple values.
     */
    private Object getMembersOrAllMembers(final String identifier,
    		final IMetadata md)
            throws InterpreterException
    {
        // mems stays null for metadata types other than hierarchy, dimension and level.
        IMember[] mems = null;

        logger.log("Members :" + md);

        // hier stays null unless a single hierarchy is known, which makes the security filter run
        // without a hierarchy.
        IHierarchy hier = null;

        try
        {
           // A member cannot list members and is rejected.
           switch (md.getObjectType())
           {
               case HIERARCHY:
                   mems = ((IHierarchy) md).getMembers();
                   hier = (IHierarchy) md;
                   break;
               case DIMENSION:
                   IDimension dim = (IDimension) md;
                   mems = dim.getMembers();
                   // Only a single-hierarchy dimension supplies a hierarchy for security.
                   if (dim.getHierarchyCount() == 1)
                   {
                       hier = dim.getHierarchy(0);
                   }
                   break;
               case MEMBER:
                   throw new InterpreterException("X01431", new String[] { md.getName() });
               case LEVEL:
                   Level l = (Level) md;
                   // Level members go through MemberOperations, which receives the context.
                   mems = MemberOperations.getMembers(l, interpreterContext);
                   hier = l.getHierarchy();
                   break;
               default:
                   break;
           }
        }
        catch (MetadataException e)
        {
            throw new InterpreterException("X01431", new String[] { md.getName() }, e);
        }

        ArrayList<IMember> memArrayList = new ArrayList<IMember>();

        // If this is the MEMBERS function, strip out any calculated and formula members...
        if (identifier.equals("MEMBERS"))
        {
            // MEMBERS drops calculated members and members whose MEMBER_TYPE equals the formula
            // type value.
            for (int j = 0; j < mems.length; j++)
            {
                IMember member = mems[j];

                boolean isCalcMember = member.isCalculatedMember();

                // Formula type value as named in the code.
                int memberTypeFormula = 4;

                // MEMBER_TYPE may arrive as a String or an Integer; "4" and 4 both mark a formula
                // member.
                Object memberType = member.getProperty("MEMBER_TYPE");

                boolean isFormulaMember = false;

                if (memberType != null)
                {
                    if (memberType instanceof String) {
                        // A non-numeric string would make parseInt throw NumberFormatException.
                        int mtype = Integer.parseInt((String) memberType);
                        isFormulaMember = (mtype == memberTypeFormula);

                    } else if (memberType instanceof Integer) {
                        isFormulaMember = ((Integer) memberType).intValue() == memberTypeFormula;
                    }
                }

                // Regular members are kept in their original order.
                if (!isCalcMember && !isFormulaMember)
                {
                    memArrayList.add(member);
                }
            }

            // Copy the ArrayList to an array again...
            mems = memArrayList.toArray(new IMember[0]);
        }
        else if (identifier.equals("ALLMEMBERS"))
        {
            // The calculated members of the dimension are placed after the subtree of
            // their parent member, in the order in which the parents appear

            if (mems.length > 0) {
                // The first member's dimension selects which calculated members are placed.
                IMember testMember = mems[0];

                Dimension testDimension = (Dimension) testMember.getDimension();

                // All calculated members known to the engine for that dimension.
                ArrayList<IMember> calcMembers = interpreterContext.getCalculationEngine().getCalculatedMembers(testDimension);

                // Calculated members grouped by parent, each list kept in engine order.
                HashMap<IMember, ArrayList<CalculatedMember>> parentToCalcMembers =
                        new HashMap<IMember, ArrayList<CalculatedMember>>();

                // Calculated members already in the set are not added a second time

                HashSet<IMember> calcMembersInSet = new HashSet<IMember>();

                // Calculated members already in mems are skipped so they are not added twice.
                int sz = mems.length;
                for (int i = 0; i < sz; i++)
                {
                    IMember m = mems[i];
                    if (m instanceof CalculatedMember)
                    {
                        calcMembersInSet.add(m);
                    }
                }

                for (int i = 0; i < calcMembers.size(); i++)
                {
                    CalculatedMember cal = (CalculatedMember) calcMembers.get(i);

                    if (calcMembersInSet.contains(cal))
                    {
                        continue;
                    }

                    // Members of another dimension are skipped; the test is by reference.
                    if (cal.getDimension() != testDimension)
                    {
                        continue;
                    }

                    IMember parent = cal.getParent();
                    ArrayList<CalculatedMember> calcs = parentToCalcMembers.get(parent);

                    if (calcs == null)
                    {
                        calcs = new ArrayList<CalculatedMember>();
                    }

                    calcs.add(cal);
                    parentToCalcMembers.put(parent, calcs);
                }

                // With calculated members to place, the tree walk in appendOne interleaves them;
                // otherwise mems is copied unchanged.
                if (parentToCalcMembers.size() > 0)
                {
                    int iNext = 0;

                    // Each call consumes a top-level member and its subtree and returns where the
                    // next one starts.
                    while (iNext<sz)
                    {
                        IMember m = mems[iNext];
                        iNext = appendOne(m, mems, iNext + 1, memArrayList, parentToCalcMembers, true);
                    }
                } else {
                    for (int j = 0; j < mems.length; j++)
                    {
                           IMember member = mems[j];
                           memArrayList.add(member);
                    }
                }
            }

            // Copy the ArrayList to the member array for security purposes and the set conversion later...
            mems = memArrayList.toArray(new IMember[0]);
        }

        // Security runs on the final list, calculated members included.
        mems = MemberOperations.applySecurityToMembers(mems, hier, interpreterContext);

        // Each member becomes a one-member tuple, in list order.
        Tuple[] t = new Tuple[mems.length];
        for (int j = 0; j < mems.length; j++) {
            t[j] = new Tuple(new IMember[] {mems[j]});
        }

        Set result = new Set(t);
        return result;
    }


    /**
     * @param member The parent member
     * @param identifier The identifier to process
     * @return A member which has Security applied, is a null member, or an Object.
     */
    private Object processMemberIdentifierPart(IMember member,
                                               String identifier,
                                               boolean isLastPartOfIndentifier)
      throws InterpreterException 
    {
        // result stays null when nothing matches, and that null is handled differently for
        // functions and child names.
        Object result = null;
        // Stays true for the named navigation and name functions; any other identifier is treated
        // as a child name.
        boolean identIsMemberFunction = true;

        try {
            // Navigation functions return a null member unchanged and turn a member hidden by
            // security into its null member before navigating.
            if (identifier.equals("LASTSIBLING")) {
                // If we have a null member, we return a null member...
                if (member instanceof NullMember) {
                    result = member;
                } else if (MemberOperations.applySecurityToMember(member, interpreterContext) == null) {
                    result = NullMember.getNullMember(member);
                } else {
                    // No siblings also gives the null member.
                    IMember[] siblings = MemberOperations.getSiblingsOp(member, true, interpreterContext);

                    if ((siblings != null) && (siblings.length > 0)) {
                        result = siblings[siblings.length - 1];
                    } else {
                        result = NullMember.getNullMember(member);
                    }
                }
            }
            else if (identifier.equals("FIRSTSIBLING")) {
                // If we have a null member, we return a null member...
                if (member instanceof NullMember) {
                    result = member;
                } else if (MemberOperations.applySecurityToMember(member, interpreterContext) == null) {
                    result = NullMember.getNullMember(member);
                } else {
                    IMember[] siblings = MemberOperations.getSiblingsOp(member, true, interpreterContext);

                    if ((siblings != null) && (siblings.length > 0)) {
                        result = siblings[0];
                    } else {
                        result = NullMember.getNullMember(member);
                    }
                }
            } else if (identifier.equals("FIRSTCHILD")) {
                // If we have a null member, we return a null member...
                if (member instanceof NullMember) {
                    result = member;
                } else if (MemberOperations.applySecurityToMember(member, interpreterContext) == null) {
                    result = NullMember.getNullMember(member);
                } else {
                    // Children are filtered by security before the first or last one is taken.
                    IMember[] children = member.getChildMembers();
                    IHierarchy hier = member.getHierarchy();
                    children = MemberOperations.applySecurityToMembers(children, hier, interpreterContext);
                    if ((children.length > 0)) {
                        result = children[0];
                    } else {
                        result = NullMember.getNullMember(member);
                    }
                }
            } else if (identifier.equals("LASTCHILD")) {
                // If we have a null member, we return a null member...
                if (member instanceof NullMember) {
                    result = member;
                } else if (MemberOperations.applySecurityToMember(member, interpreterContext) == null) {
                    result = NullMember.getNullMember(member);
                } else {
                    IMember[] children = member.getChildMembers();
                    IHierarchy hier = member.getHierarchy();
                    children = MemberOperations.applySecurityToMembers(children, hier, interpreterContext);
                    if ((children.length > 0)) {
                        result = children[children.length - 1];
                    } else {
                        result = NullMember.getNullMember(member);
                    }
                }
            } else if (identifier.equals("PARENT"))
            {
                // If we have a null member, we return a null member...
                if (member instanceof NullMember) {
                    result = member;
                } else if (MemberOperations.applySecurityToMember(member, interpreterContext) == null) {
                    result = NullMember.getNullMember(member);
                } else {
                    // getParentOp receives the member's parent, not the member itself.
                    result = MemberOperations.getParentOp(member.getParent(), false, interpreterContext);
                }
            } else if (identifier.equals("PREVMEMBER")) {
                // PREVMEMBER and NEXTMEMBER skip the null-member test and go straight to the
                // security check.
                if (MemberOperations.applySecurityToMember(member, interpreterContext) == null) {
                    result = NullMember.getNullMember(member);
                } else {
                    result = MemberOperations.getPreviousMemberOp(member, false, interpreterContext);
                }
            } else if (identifier.equals("NEXTMEMBER")) {
                if (MemberOperations.applySecurityToMember(member, interpreterContext) == null) {
                    result = NullMember.getNullMember(member);
                } else {
                    result = MemberOperations.getNextMemberOp(member, false, interpreterContext);
                }
            } else if (identifier.equals("UNIQUENAME")) {
                logger.log("Returning the UniqueName.");
                // Return special value if this member is the null member
                if (member instanceof NullMember) {
                    // Inside the comment above, a null member yields NullObject, which callers
                    // test to leave a cell empty.
                    result = NullObject.instance();

                } else if (MemberOperations.applySecurityToMember(member, interpreterContext) == null) {
                    // A hidden member yields its null member here, not NullObject as for NAME.
                    result = NullMember.getNullMember(member);

                } else {
                    result = member.getUniqueName();
                }
            } else if (identifier.equals("NAME") ||
                       identifier.equals("DESCRIPTION") ||
                       identifier.equals("CAPTION")) {
                // NAME, DESCRIPTION and CAPTION return the same value: the Caption property, or
                // the member name when there is none.
                if (member instanceof NullMember) {
                    // Return special value if this member is the null member
                    result = NullObject.instance();
                } else if (MemberOperations.applySecurityToMember(member, interpreterContext) == null) {
                    result = NullObject.instance();
                } else {
                    result = member.getProperty("Caption");

                    if (result == null) {
                        result = member.getName();
                    }
                }

                logger.log("Returning the Name:" + result);
            } else {
                identIsMemberFunction = false;
                
                // Child names are tried as a direct child, then as a calculated member named
                // parent unique name plus .[identifier], then as any descendant.
                result = member.getChildMember(identifier);
                if (result == null) {   // if didn't represent an existing child then try parse root identifier as unique name and search for calc member by that unique name
                    String memberUniqueName = member.getUniqueName() + ".[" + identifier + "]";
                    ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
                    result = calculationEngine.getCalculatedMember(memberUniqueName);
                }
                if (result == null) {
                    result = ((Dimension) member.getDimension()).findDescendant(member, identifier);
                }
                if (result == null) {
                    // allow the possibility of a dimension formula
                    IDimension dim = member.getDimension();
                    // For a NoddyDimension the child is created on demand through createChild.
                    if (dim instanceof NoddyDimension) {
                        result = ((IMemberCubics) member).createChild(identifier);
                    }
                }
                if (result == null) {
                	// The memberFindByCode environment flag, or a second variable read when it is
                	// unset, enables prefix matching.
                	String strMemberFindByCode = Environment.getEnvironmentVariable("memberFindByCode");
                	if (strMemberFindByCode == null) {
                		strMemberFindByCode = Environment.getEnvironmentVariable("DigitalAspects/MemberFindByCode");
                	}
                    boolean memberFixup =
                    	(strMemberFindByCode == null)
                         ? false
                         : ("true".equalsIgnoreCase(strMemberFindByCode));
                	
                	if (memberFixup) {
	                    // Locate a child member by the identifier's first token,
                		// up to the first space only (not tabs or carriage returns etc)
                    	int spaceIndex = identifier.indexOf(' ');
                    	// Only text up to the first space is compared, e.g. "100 Widgets" uses
                    	// "100" and matches a child named "100-A".
                    	String id = (spaceIndex < 0) ? identifier : identifier.substring(0, spaceIndex);
	                    
                    	// Only the direct children are searched
                    	IMember[] mems = member.getChildMembers();
	                    // The first child whose name starts with the token wins, in child order.
	                    for (int j=0; (j<mems.length) && (result == null); j++) {
	                        IMember mem = mems[j];
	                        String memName = mem.getName();
	        
	                        if (memName.startsWith(id)) {
	                            result = mem;
	                        }
	                    }
	     
	                    // With no prefix match the hierarchy's default member is returned instead.
	                    if (result == null) {
	                        // Return the default member - we know there's no match...
	                        result = MemberOperations.getDefaultMemberOp(member.getHierarchy(), interpreterContext);
	                    }
	                }
                }
            }
        } catch (MetadataException e) {
            // Metadata failures in any branch are reported against the identifier.
            throw new InterpreterException("X01434",
                    new String[] { identifier, "LASTSIBLING, FIRSTSIBLING, FIRSTSIBLING, ..." }, e);
        }
        
        // A function that found nothing yields the null member; a child name that found nothing
        // stays null.
        if (identIsMemberFunction && result == null) {	// if we know it was a member function then we return a null member if nothing found
        	result = NullMember.getNullMember(member);
        }

        // No function was present: a member found by name is checked for security
        if ((result != null) &&
                !(result instanceof NullMember) && 
                !identIsMemberFunction &&
        		(result instanceof IMember)) {
			// The security check applies only when the member is the final identifier part.
			if (isLastPartOfIndentifier) {
				// need to check whether we have security if id points at a member and if this was the last
				// part of the identifier
				if (MemberOperations.applySecurityToMember((IMember) result, interpreterContext) == null) {
					result = NullMember.getNullMember(member);
				}
			}
		}
        return result;
    }


	/**
	 * Current members of a hierarchy: the filter set's, when evaluating inside a search condition
	 * that covers h; otherwise the context set's; otherwise the hierarchy default member.
	 */
	private IMember[] getCurrentMembers(IHierarchy h, Object data)
			throws InterpreterException {
		if (data instanceof SearchConditionEvaluator) {
			SearchConditionEvaluator sce = (SearchConditionEvaluator) data;
			Set filterSet = sce.getFilterSet();
			// The filter set takes priority only when it contains the hierarchy.
			if (filterSet != null && filterSet.contains(h)) {
				IMember[] currentMembers = filterSet.getMembers(h);
				return currentMembers;
			}
		}

		CrossJoinedSet contextSet = interpreterContext.getContextSet();
		IMember[] currentMembers = contextSet.getMembers(h);
		// An empty context falls back to the default member through MemberOperations, so the
		// result is never empty on this path.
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
	 * Same lookup for a dimension, except that the empty-context fallback reads the default
	 * hierarchy's default member directly.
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
			// The fallback result holds exactly one member.
			currentMembers = new IMember[] { dimension
					.getDefaultHierarchy().getDefaultMember() };
		}
		return currentMembers;
	}

	/**
	 * Builds a SelectQuery. Children are ordered: optional WITH, axes, cube, optional slicer,
	 * optional cell properties. The trailing children are detected first so the cube can be found
	 * and the initial context built before the WITH, WHERE and axes are interpreted.
	 */
	private Object processSelect(ASTSelectStatement node, int childCount,
			Object data) throws InterpreterException {
		// A SELECT without children is rejected.
		if (childCount == 0) {
			throw new InterpreterException("X01425",
					new String[] { "" });
		}
		// A WITH clause is always child 0.
		boolean withSpecified = node.jjtGetChild(0) instanceof ASTFormulaSpecification;

		// set the contextset: use the default member from each dimension
		// for now. Not sure if this is correct in case of multiple dimensions.
		// This is only the contextset to process the WITH and WHERE
		// clause

		boolean cellPropsSpecified = node.jjtGetChild(childCount - 1) instanceof ASTCellProps;

		// The slicer, when present, sits just before the cell properties or last.
		boolean slicerSpecified;

		if (cellPropsSpecified)
			slicerSpecified = node.jjtGetChild(childCount - 2) instanceof ASTSlicerSpecification;
		else
			slicerSpecified = node.jjtGetChild(childCount - 1) instanceof ASTSlicerSpecification;

		// The cube sits right after the axes, e.g. [WITH, axis0, axis1, cube, slicer] has 5
		// children and a slicer, so the cube is at 5 - 2 = 3.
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
		// Setting the cube first lets the WITH and WHERE clauses resolve names in it.
		interpreterContext.setCube(cube);

		// initial context is set dependent on cube
		IMember[] mems = new IMember[cube.getDimensionCount()];
		// One default member per dimension forms the initial context tuple, as in processCreate.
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
				// Missing default members leave null slots, which are removed once a WHERE clause
				// is applied.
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
		Set[] contextSets = new Set[] { new Set(new Tuple(mems)) };
		// The WITH and WHERE clauses are interpreted in this default context.
		interpreterContext.setInitialContextSet(new CrossJoinedSet(contextSets));

		// The query must exist before cell properties are visited, since processCellProperty adds
		// to it.
		query = interpreterContext.createSelectQuery();
		((SelectQuery) query).setSubQuery(false);

		// Cell properties are processed with null data, before the WITH clause.
		if (cellPropsSpecified)
			node.jjtGetChild(childCount - 1).accept(this, null);

		logger.log("processing with clause");

		// WITH runs before WHERE, so calculated members and named sets are visible to the slicer.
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
			// The slicer is cast to Tuple[] and only its first tuple is used.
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
				// Each WHERE member replaces the default member at its dimension's index.
				IMember m = whereTuple.getMember(j);
				mems[m.getDimension().getIndex()] = m;
			}

			// Null slots are dropped, e.g. 5 dimensions with one null default and a WHERE on
			// dimension 2 give a 4-member tuple.
			ArrayList<IMember> removeNulls = new ArrayList<IMember>();
			for (int j = 0; j < mems.length; j++) {
				IMember mem = mems[j];
				if (mem != null)
					removeNulls.add(mem);
			}

			mems = removeNulls.toArray(new IMember[] {});

			contextSets = new Set[] { new Set(new Tuple(mems)) };
			// The slicer context is pushed on top of the initial context and stays in place while
			// the axes are interpreted.
			interpreterContext.pushContext(new CrossJoinedSet(contextSets));
		}

		// Without WITH the axis count is the cube index; with WITH one child is not an axis, e.g.
		// 3 becomes 2.
		if (withSpecified)
			axisCount--;

		logger.log("processing axes (count = " + axisCount + ")");

		((SelectQuery) query).setNumberOfAxes(axisCount);

		// TODO: rewrite to enable range of axes (probably need to enable number
		// of axes also at the axes spec section)

		// the WITH clause occupies child 0, so the axes are shifted by one
		int i;
		// With WITH the axes are children 1 through 2 in the example, so the loop bound moves back
		// up by one.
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

		// The result is the query field, not the return value.
		return null;
	}

	private Object processCubeName(ASTCubeName node, int childCount,
			Object data) throws InterpreterException {
		// Returns the cube name text from the child node.
		String cubeName = (String) node.jjtGetChild(0).accept(this, data);
		return cubeName;
	}

	private Object processCubeSpecification(ASTCubeSpecification node,
			int childCount, Object data) throws InterpreterException {
		// The context cube is reused when its name matches exactly, case-sensitively; otherwise
		// the cube is loaded by name.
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
			// More than one child means several cubes, which is rejected after the first has been
			// loaded.
			throw new InterpreterException("X01450");
		}
		// initialize is called again here even for a freshly loaded cube.
		try {
			((com.norbevia.xqe.runtree.olap.mdx.metadata.Cube) c).initialize();
		} catch (ProviderException e) {
			throw new InterpreterException("X01901",
					new String[] { cubeName }, e);
		}
		return c;
	}

	/**
	 * Collects the properties named in DIMENSION PROPERTIES; children that are not ASTProperty and
	 * null values are skipped.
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
		// properties stays null when no DIMENSION PROPERTIES clause is present.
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
		// The axis number is the value of the number node, e.g. 0 for COLUMNS.
		int axisNumber = subNode.getValue();
		Set set;
		Object setOrSetArray = null;

		// The set expression is evaluated after the properties, then normalized to a single Set
		// below.
		setOrSetArray = node.jjtGetChild(0).accept(this, data);
		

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
			// A single member becomes a one-tuple set.
			set = new Set(new Tuple((IMember) setOrSetArray));
		} else if (setOrSetArray instanceof IDimension
				|| setOrSetArray instanceof IHierarchy) {
			// Dimensions and hierarchies are converted through Caster with the context.
			set = (Set) Caster.cast(setOrSetArray, Set.class, interpreterContext);
		} else if (setOrSetArray instanceof IMember[]) {
			// Each member becomes a one-member tuple.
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
			// A result set is read cell by cell: dimensions, hierarchies, member arrays and sets
			// are cast to sets and unioned; any other cell fails with the axis number and the
			// inner message.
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
			// Values of any other type cannot form an axis.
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

			// The NON EMPTY flag is recorded on the query per axis.
			if (node.getNonEmpty()) {
				((SelectQuery) query).setNonEmptyAxis(axisNumber);
				logger.log("NON EMPTY on axis " + axisNumber);
			}

			// Properties are checked only for a non-empty axis: each property's dimension, or its
			// level's dimension, must appear in the axis set, e.g. a Product property on an axis
			// of only Time members is rejected.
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
			// Errors in this block are rewrapped with the axis number.
			throw new InterpreterException("X60002",
					new String[] { axisNumber + "", e.toString() }, e);
		}

		// Null members are removed from the axis set after it has been registered on the query.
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
		// WITH MEMBER uses STATEMENT scope, so identifiers are resolved in the current cube.
		CalculatedMember calcMem = processMemberSpecification(node, "STATEMENT");

		ICalculationEngine calculationEngine = interpreterContext
				.getCalculationEngine();

		// A second statement member with the same unique name is rejected.
		if (calculationEngine.getStatementCalculatedMember(calcMem
				.getUniqueName()) != null) {
			throw new InterpreterException("X80001",
					new String[] { calcMem.getUniqueName() });
		}

		// The member becomes visible to later expressions through the calculation engine.
		calculationEngine.addCalculatedMember(calcMem);

		return null;
	}

	private Object processSetSpecification(ASTSetSpecification node,
			int childCount, Object data) throws InterpreterException {

		String setString = null;
		NamedSet namedSet = null;

		// Child 0 is the set name and child 1 its expression.
		String setName = (String) node.jjtGetChild(0).accept(this, data);
		Node setExpressionNode = node.jjtGetChild(1);

		if (setExpressionNode instanceof ASTStringValueExpression) {

			setString = ((ASTStringValueExpression) setExpressionNode).accept(
					this, data).toString();

			// Since the quoted string is a literal string value, any ' with it
			// would be escaped. We need to just replace these here
			setString = setString.replaceAll("''", "'");

			// String sets are stored as text on the NamedSet.
			namedSet = new NamedSet(setName, setString);
		} else if (setExpressionNode instanceof ASTValueExpressionPrimary) {

			// To make sure that the ASTValueExpressionPrimary is processed to
			// create a Set, we need to temporarily break the connection to
			// ASTSetSpecification. If not, the ASTValueExpressionPrimary parse
			// tree is just "stringified"
			IXQEQueryNode parent = ((ASTValueExpressionPrimary) setExpressionNode)
					.getParent();
			((ASTValueExpressionPrimary) setExpressionNode).setParent(null);

			Object setExpression = setExpressionNode.accept(this, data);

			((ASTValueExpressionPrimary) setExpressionNode).setParent(parent);

			// Unlike processCreate, only a Set[] is accepted here; a single Set is rejected.
			if (setExpression instanceof Set[]) {
				Set[] expressionSet = (Set[]) setExpression;
				namedSet = new NamedSet(setName, expressionSet);
			} else {
				// TODO: Consider whether this should be XQE
				throw new InterpreterException("X01515");
			}

		} else if (setExpressionNode instanceof ASTSet) {
			// An ASTSet is stored as the node itself, without being evaluated here.
			namedSet = new NamedSet(setName, (ASTSet) setExpressionNode);
		} else {
			// TODO: Consider whether this should be XQE
			throw new InterpreterException("X01515");
		}

		logger.log("Named Set String :" + setString);

		ICalculationEngine calculationEngine = interpreterContext
				.getCalculationEngine();

		Cube c = (Cube) interpreterContext.getCube();

		// A name already known to the engine is rejected unless it belongs to a session set of
		// this cube, so a WITH set may take the name of a session set.
		if (calculationEngine.getNamedSet(namedSet.getName()) != null
				&& !interpreterContext.getSession().isNamedSetSessionObject(
						namedSet.getUniqueName(), c)) {
			throw new InterpreterException("X01428",
					new String[] { namedSet.getUniqueName() });
		}

		// Registration makes the set resolvable by later identifiers through getNamedSet.
		calculationEngine.addNamedSet(namedSet);

		return null;
	}

	private Object processMemberName(ASTMemberName node, int childCount,
			Object data) throws InterpreterException {
		// Each child must visit to a String, e.g. the three-part name [Sales].[Measures].[Profit]
		// gives {Sales, Measures, Profit}.
		String s[] = new String[childCount];
		for (int i = 0; i < childCount; i++) {
			s[i] = (String) node.jjtGetChild(i).accept(this, data);
		}
		return s;
	}


    /**
     * Creates a runtime calculation named set from an inline named set.
     * <p>
     * The first child is evaluated; when the keyword is "InlineSet" the
     * second child gives the name under which the result is registered
     * with the calculation engine.
     * </p>
     *
     * @param node The current node
     * @param childCount The number of child nodes
     * @param data Data obtain from visiting the parent node
     * @return the value of the first child node
     * @throws InterpreterException Cannot create the calculation named set
     */
    private Object processInlineNamedSet(ASTInlineNamedSet node, int childCount, Object data)
            throws InterpreterException
    {
        // The set value is computed first, before the name is read.
        Object result = node.jjtGetChild(0).accept(this, data);
        if (node.getKeyword() != null && "InlineSet".equalsIgnoreCase(node.getKeyword())) {
            // Marking the node before visiting child 1 makes processElement return the raw name
            // instead of resolving it.
            node.setParameter("InlineIdentifier", "true");
            String setName = (String) node.jjtGetChild(1).accept(this, data);
            // The value must be castable to Set[]; that array is stored under the name.
            Set[] sets = (Set[]) Caster.cast(result, Set[].class);

            NamedSet namedSet = new NamedSet(setName, sets);
            ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
            calculationEngine.addNamedSet(namedSet);
        }
        return result;
    }

    /**
     * Returns a runtime {@link Set} object from a set operation or element.
     * <p>
     * <b>Composite keyword:</b>
     * The set may contain composites.
     * </p>
     *
     * @param node The current node
     * @param childCount The number of child nodes
     * @param data Data obtain from visiting the parent node
     * @return the result from its child nodes
     * @throws InterpreterException Cannot resolve the child node or failed casting
     */
    private Object processSet(ASTSet node, int childCount, Object data) throws InterpreterException
    {
        // The result shape varies with the branch: a Set, a Set[], or whatever the final element
        // returns.
        Object result = null;
        int elementCount = 0;

        // Count how many child elements are part of the set
        for (int j = 0; j < childCount; j++) {
            // Element children are composite parts applied after the set value; the other children
            // are operands.
            if (node.jjtGetChild(j) instanceof ASTElement) {
                elementCount++;
            }
        }

        // An empty node gives an empty set.
        if (childCount == 0) {
            result = new Set(new Tuple[0]);
        }
        // Process a set expression that starts with a "set"
        // expression [cat], [dog], [bird].  The set can contain a
        // set of members or of tuples.
        else if ((node.getKeyword() != null) && ("Set".equals(node.getKeyword()))) {
            // Special case - this will create an empty set
            if ((childCount - elementCount) <= 0) {
                result = new Set(new Tuple[0]);
            } else if ((childCount - elementCount) > 1) {
                // Several operands are each converted to sets and folded together with unionSets,
                // starting from one empty set.
                Set[] currSets = { new Set(new Tuple[0]) };
                for (int i = 0; i < (childCount - elementCount); i++) {
                    Object operand = node.jjtGetChild(i).accept(this, data);
                    // The operand is a set so just add the operand to the set of sets
                    if (operand instanceof ISet) {
                        // A current-member set is split into one set per tuple, each marked, so
                        // unionSets can pair them by context.
                        if (((Set) operand).isCurrentMemberSet()) {
                            ISet set = (ISet) operand;
                            Dimension[] currMemberDims = ((Set) set).getCurrentMemberDimensions();
                            // size() returns a long
                            int setSize = (int) set.size();
                            // Create a Set that we will union with the other the hard way
                            Set[] nextSets = new Set[setSize];
                            for (int j = 0; j < setSize; j++ ) {
                                // make a new set from each tuple
                                nextSets[j] = new Set(set.getTuple(j));
                                //add the currentmemberdimension
                                nextSets[j].addCurrentMemberDimensions(currMemberDims);
                                nextSets[j].addCurrentMemberHierarchies(set.getTuple(j).getHierarchies());
                            }
                            currSets = unionSets(currSets, nextSets);
                        } else {
                            currSets = unionSets(currSets, new Set[] { (Set) operand });
                        }
                    }
                    // the operand is a tuple so we must make it into a set before we can add
                    else if (operand instanceof Tuple) {
                        // need to make must create a set array that contains one tuple
                        Tuple[] tups = { (Tuple) operand };
                        // A single tuple becomes a one-tuple set.
                        currSets = unionSets(currSets, new Set[] { new Set(tups) });
                    }
                    else if (operand instanceof Set[]) {
                        Set[] nextSets = (Set[]) operand;
                        currSets = unionSets(currSets, nextSets);
                    } else if (operand instanceof Tuple[]) {
                        Tuple[] tups = (Tuple[]) operand;
                        currSets = unionSets(currSets, new Set[] { new Set(tups) });
                    }
                    // Individual members within the set should be tuples
                    else if (operand instanceof IMember) {
                        currSets = unionSets(currSets, new Set[] { new Set(new Tuple((IMember) operand)) });
                    }
                    // could be an array of members, we should turn this into a series of tuples
                    else if (operand instanceof IMember[]) {
                        IMember[] mems = (IMember[]) operand;
                        // Each non-null member of an array is unioned in separately.
                        for (int j = 0; j < mems.length; j++) {
                            if (mems[j] != null) {
                                currSets = unionSets(currSets, new Set[] { new Set(new Tuple(mems[j])) });
                            }
                        }
                    }
                    // The operand is a hierarchy or a dimension.
                    else if ((operand instanceof Hierarchy) || (operand instanceof Dimension)) {
                        try {
                            // Dimensions and hierarchies are cast to their current-member sets.
                            Set currMemberSet = (Set) Caster.cast(operand, Set.class, getInterpreterContext());
                            currSets = unionSets(currSets, new Set[] { currMemberSet });
                        } catch (MetadataException e) {
                            // operand is a Dimension or Hierarchy
                            String className = getClassNameCode(operand.getClass().getSimpleName());
                            throw new InterpreterException("X01461", new String[] { className,
                                    "CMP_TYPESET" }, e);
                        } // if the operand is a String try and resolve the name of the set
                    } else if (operand instanceof String) {
                        // could be name of a set or a named set
                        ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
                        // A string is tried as a named set, then as a calculated member, then as a
                        // member of the cube; failing all three is an error.
                        NamedSet namedSet = calculationEngine.getNamedSet((String) operand);
                        if (namedSet != null) {
                            Set[] nextSets = namedSet.getSet(interpreterContext);
                            // tack the new sets onto the end of the sets we have
                            currSets = unionSets(currSets, nextSets);
                        } else {
                            // possibly its a calculated member
                            IMember member = calculationEngine.getCalculatedMember((String) operand);
                            if (member == null) {
                                // maybe its a member of the cube
                                Cube cube = (Cube) interpreterContext.getCube();
                                member = cube.findMember((String) operand);
                                if (member != null) {
                                    if (!(member instanceof IMember)) {
                                        member = null;
                                    }
                                }
                            }
                            if (member != null) {
                                currSets = unionSets(currSets, new Set[] { new Set(new Tuple(member)) });
                            } else {
                                throw new InterpreterException("X01433", new String[] { (String) operand,
                                        "CMP_TYPEMEMBER, CMP_TYPECALCMEMBER, CMP_TYPENAMEDSET" });
                            }
                        }
                    }
                    // If it is not one of the things that we expect raise an error
                    else {
                        String className = getClassNameCode(operand.getClass().getSimpleName());
                        throw new InterpreterException("X01433", new String[] { className,
                                "CMP_TYPEHIERARCHY, CMP_TYPEDIMENSION, CMP_TYPEMEMBER, CMP_TYPESET, CMP_TYPETUPLE" });
                    }
                }
                // The union keeps one set per working-context tuple, as built by unionSets.
                result = currSets;
            } else {
                // A single operand is evaluated and reshaped into a Set[].
                result = node.jjtGetChild(0).accept(this, data);
                boolean currentMembers = false;
                // A member array becomes one single-tuple set per member and is marked as current
                // members.
                if (result instanceof IMember[]) {
                    currentMembers = true;
                    result = Tuple.createTupleList((IMember[]) result);
                    Tuple[] tups = (Tuple[]) result;
                    Set[] sets = new Set[tups.length];
                    for (int j = 0; j < tups.length; j++ ) {
                        sets[j] = new Set(tups[j]);
                    }
                    result = sets;
                }
                else if (result instanceof ITuple[]) {
                    ITuple[] tups = (ITuple[]) result;
                    Set[] sets = new Set[tups.length];
                    for (int j = 0; j < tups.length; j++ ) {
                        sets[j] = new Set(tups[j]);
                    }
                    result = sets;
                } else if (result instanceof ISet) {
                    // A current-member set is split into one set per tuple.
                    if (((Set) result).isCurrentMemberSet()) {
                        ISet set = (ISet) result;
                        currentMembers = true;
                        // size() returns a long
                        int setSize = (int) set.size();
                        Set[] sets = new Set[setSize];
                        for (int j = 0; j < setSize; j++ ) {
                            // make a new set from each tuple
                            sets[j] = new Set(set.getTuple(j));
                        }
                        result = sets;
                    }
                }

                // Values that are result sets or not castable to Set[] are converted below.
                if ((result instanceof ResultSet) || !Caster.isCastable(result, Set[].class)) {
                    // A level becomes one set of all its members.
                    if (result instanceof Level) {
                        try {
                            IMember[] members;
                            members = ((Level) result).getMembers().toArray(new IMember[0]);
                            Set[] rs = new Set[1];
                            // create a set of tuples based on the tuples of members
                            rs[0] = new Set(Tuple.createTupleList(members));
                            result = rs;
                        } catch (MetadataException e) {
                            Cube c = (Cube) interpreterContext.getCube();
                            throw new InterpreterException("X01508", new String[] { c.getUniqueName(),
                                    ((Level) result).getDimension().getUniqueName(), result.toString(),
                                    e.toString() }, e);
                        }
                    } else {
                        // there should be a Hierarchy or Dimension here
                        if ((result instanceof Hierarchy) || (result instanceof Dimension)) {
                            // Dimensions and hierarchies are cast with the context.
                            try {
                                result = Caster.cast(result, Set[].class, getInterpreterContext());
                            } catch (MetadataException e) {
                                // should be Hierarchy or Dimension
                                String className = getClassNameCode(result.getClass().getSimpleName());
                                throw new InterpreterException("X01461", new String[] { className,
                                        "CMP_TYPESET" }, e);
                            }
                        } else {
                            if (result instanceof ResultSet) {
                                // If we still have a result set, then we go ahead and make the set
                                ResultSet rs = (ResultSet) result;
                                // An empty result set cannot form a set and is rejected.
                                if (rs.isEmpty()) {
                                    throw new InterpreterException("X01461", new String[] { "", "CMP_TYPESET" });
                                }
                                Iterator<ICell> it = rs.iterator();
                                // Each cell becomes one set: dimensions and hierarchies through
                                // Caster, levels as their members, and members as one-tuple sets.
                                Set[] resultSets = new Set[rs.cellCount()];
                                for (int k = 0; k < resultSets.length; k++) {
                                    Object resultObject = ((Cell) it.next()).getObjectValue();
                                    if ((resultObject instanceof Dimension) || (resultObject instanceof Hierarchy)) {
                                        try {
                                            resultSets[k] = (Set) Caster.cast(resultObject, Set.class, getInterpreterContext());
                                        } catch (MetadataException e) {
                                            String classCode = getClassNameCode(resultObject.getClass().getSimpleName());
                                            throw new InterpreterException("X01461", new String[] { classCode,
                                                    "CMP_TYPESET" }, e);
                                        }
                                    }
                                    else {
                                        // We might have a set of levels
                                        if (resultObject instanceof Level) {
                                            IMember[] members = ((Level) resultObject).getMembers().toArray(new IMember[0]);
                                            resultSets[k] = new Set(Tuple.createTupleList(members));
                                        }
                                        // might be a single member
                                        else if (resultObject instanceof IMember) {
                                            resultSets[k] = new Set(new Tuple((IMember) resultObject));
                                        } else {
                                            String classCode = getClassNameCode(resultObject.getClass().getSimpleName());
                                            throw new InterpreterException("X01461", new String[] { classCode,
                                                    "CMP_TYPESET" });
                                        }
                                    }
                                }
                                result = resultSets;
                            } else {
                                // this cannot be a set
                                String classCode = getClassNameCode(result.getClass().getSimpleName());
                                throw new InterpreterException("X01461", new String[] { classCode, "CMP_TYPESET" });
                            }
                        }
                    }
                }
                // At this point we just have a pile of Set[]
                else {
                    // Anything castable ends up as a Set[].
                    Set[] sets = (Set[]) Caster.cast(result, Set[].class);
                    // Sets from current members are marked with their own dimensions.
                    if (currentMembers) {
                        for (int j = 0; j < sets.length; j++ ) {
                            // each set records its own dimensions as current member dimensions
                            IDimension[] ds = sets[j].getDimensions();
                            sets[j].addCurrentMemberDimensions(ds);
                        }
                    }
                    result = sets;
                }
            }
        } else {
            // not a Set(...) expression: use the value of the first child
            result = node.jjtGetChild(0).accept(this, data);
        }

        // Every child, operands included, is visited again with "composite" holding the previous
        // value, so the final element's value is returned.
        if (elementCount > 0) {
            // We can process composites, if any.
            String setElement = node.getParameter("setElement");
            // With setElement, the first pass stores the value in "elementSet" for processElement;
            // a second pass clears it.
            if ((setElement != null) && ("true".equals(setElement))) {
                if (node.getParameterObject("elementSet") == null) {
                    node.setParameterObject("elementSet", result);
                } else {
                    node.setParameterObject("elementSet", null);
                }
            }

            // The loop restarts from child 0, so the operands are evaluated a second time.
            node.setParameterObject("composite", result);
            for (int j = 0; j < childCount; j++) {
                result = node.jjtGetChild(j).accept(this, data);
                node.setParameterObject("composite", result);
            }
            // The parameter is cleared so a later visit of this node starts without a stale value.
            node.setParameterObject("composite", null);
        }

        return result;
    }


    private Object processTuple(ASTTuple node, int childCount, Object data) throws InterpreterException
    {
        Object result = null;
        Tuple[] tups;

        // Prints the tuple keyword to the debug log for every tuple visited.
        XQEDebugLog.out.println("Tuple keyword: " + node.getKeyword());

        // The NewsCurrentDate keyword skips all branches and yields null.
        if (node.getKeyword() == null ||
                !"NewsCurrentDate".equals(node.getKeyword()))
        {
            if (node.getKeyword() != null &&
                    "Tuple".equalsIgnoreCase(node.getKeyword()))
            {
                // Several children are crossjoined one after another into s, starting from an
                // empty set.
                if (childCount > 1)
                {
                    Object theResult = null;

                    IMetadata md = null;
                    Set s = new Set(new Tuple[0]);
                    for (int i = 0; i < childCount; i++)
                    {
                        if (node.jjtGetChild(i) instanceof ASTElement)
                        {
                            // Element children read the accumulated set as their left value
                            // through "tupleElement".
                            node.setParameterObject("tupleElement", s);
                            Object o = node.jjtGetChild(i).accept(this, data);
                            s = (Set) Caster.cast(o, Set.class);
                        } else
                        {
                            Object o = node.jjtGetChild(i).accept(this, data);
                            // A current-member set is crossjoined as it is.
                            if (o instanceof Set && ((Set) o).isCurrentMemberSet())
                            {
                                s = (Set) s.crossjoin((Set) o);
                            } else if (o instanceof IMetadata)
                            {
                                md = (IMetadata) o;

                                // A member joins as a one-tuple set; a dimension or hierarchy
                                // joins as its current-member set.
                                if (md.getObjectType() == MetadataType.MEMBER)
                                {
                                    s = (Set) s.crossjoin(new Set(new Tuple((IMember) md)));
                                } else if (md.getObjectType() == MetadataType.DIMENSION ||
                                        md.getObjectType() == MetadataType.HIERARCHY)
                                {
                                    try
                                    {
                                        Set currMemberSet = (Set) Caster.cast(o, Set.class, getInterpreterContext());
                                        s = (Set) s.crossjoin(currMemberSet);
                                    } catch (MetadataException e)
                                    {
                                        String classCode = getClassNameCode(o.getClass().getSimpleName());
                                        throw new InterpreterException("X01461", new String[]{classCode, "CMP_TYPESET"}, e);
                                    }
                                } else // cannot process tuples with metadata objects other than member/hierarchy/dimension
                                {
                                    // Any other metadata, such as a level, is returned at once,
                                    // abandoning the parts already joined.
                                    return o;
                                }
                            } else if (o instanceof IMember[])
                            {
                                IMember[] ms = (IMember[]) o;

                                IDimension currentDimension = null;
                                IHierarchy currentHierarchy = null;
                                tups = new Tuple[ms.length];
                                for (int j = 0; j < ms.length; j++)
                                {
                                    // A null array entry becomes an empty tuple, and the first
                                    // real member supplies the dimension and hierarchy markers.
                                    if (ms[j] == null) // null member gives an empty tuple
                                    {
                                        tups[j] = new Tuple();
                                    } else
                                    {
                                        tups[j] = new Tuple(ms[j]);
                                        if (currentDimension == null)
                                            currentDimension = ms[j].getDimension();
                                        if (currentHierarchy == null)
                                            currentHierarchy = ms[j].getHierarchy();
                                    }
                                }
                                s = (Set) s.crossjoin(new Set(tups));
                                if (currentDimension != null)
                                    s.addCurrentMemberDimension(currentDimension);
                                if (currentHierarchy != null)
                                    s.addCurrentMemberHierarchy(currentHierarchy);
                            } else if (o instanceof ResultSet)
                            {
                                // Member cells become tuples crossjoined at the end; hierarchy
                                // cells are crossjoined as current-member sets.
                                ResultSet rs = (ResultSet) o;
                                Iterator<ICell> it = rs.iterator();
                                Cell c;
                                Tuple[] tuples = new Tuple[rs.cellCount()];
                                int j = 0;
                                while (it.hasNext())
                                {
                                    c = (Cell) it.next();
                                    Object cellValue = c.getObjectValue();
                                    if (cellValue instanceof IMember)
                                    {
                                        IMember m = (IMember) c.getObjectValue();
                                        tuples[j++] = new Tuple(m);
                                    } else if (cellValue instanceof Hierarchy)
                                    {
                                        Set currMemberSet = (Set) Caster.cast(cellValue, Set.class, getInterpreterContext());
                                        s = (Set) s.crossjoin(currMemberSet);
                                    }
                                }

                                if (j > 0)
                                    s = (Set) s.crossjoin(new Set(tuples));
                            } else if (o instanceof Tuple || o instanceof Tuple[])
                            {
                                // Tuples and tuple arrays are crossjoined with the extra true
                                // argument.
                                if (o instanceof Tuple)
                                {
                                    s = (Set) s.crossjoin(new Set((Tuple) o), true);
                                } else if (o instanceof Tuple[])
                                {
                                    s = (Set) s.crossjoin(new Set((Tuple[]) o), true);
                                }
                            } else
                            {
                                String classCode = getClassNameCode(o.getClass().getSimpleName());
                                throw new InterpreterException("X01461", new String[]{classCode, "CMP_TYPETUPLE, CMP_TYPEMEMBER"});
                            }
                        }
                    }
                    if (theResult == null)
                    {
                        // The tuple array is int-indexed, so a larger set is rejected.
                        if (s.size() > Integer.MAX_VALUE)
                            throw new InterpreterException("X01491");

                        tups = new Tuple[(int) s.size()];
                        int j = 0;
                        IIterator it = s.iterator();
                        while (it.hasNext())
                        {
                            // Each tuple is copied and marked with the set's current-member
                            // dimensions.
                            tups[j] = (Tuple) ((ITuple) it.next()).copy();
                            tups[j].addCurrentMemberDimensions(s.getCurrentMemberDimensions());
                            j++;
                        }
                        theResult = tups;
                    }
                    result = theResult;
                } else
                {
                    // A single child is reshaped: members and tuples to Tuple[], sets passed
                    // through, result sets to Set[], dimensions and hierarchies to Tuple[] with
                    // the context.
                    Object o = node.jjtGetChild(0).accept(this, data);

                    if ((o instanceof IMember) ||
                            (o instanceof IMember[]) ||
                            (o instanceof ITuple) ||
                            (o instanceof ITuple[]))
                    {
                        result = Caster.cast(o, Tuple[].class);
                    } else if ((o instanceof Set) ||
                            (o instanceof Set[] && ((Set[]) o).length == 1))
                    {
                        // A Set[] is passed through only with exactly one element.
                        result = o;
                    } else if (o instanceof ResultSet)
                    {
                        result = Caster.cast(o, Set[].class);
                    } else if ((o instanceof Dimension) ||
                            (o instanceof Hierarchy))
                    {
                        result = Caster.cast(o, Tuple[].class, interpreterContext);
                    } else
                    {
                        String classCode = getClassNameCode(o.getClass().getSimpleName());
                        throw new InterpreterException("X01461", new String[]{classCode, "CMP_TYPESET, CMP_TYPETUPLE"});
                    }
                }
            }
            //  Member range: build the set of members between the two endpoints.
            else if (node.getKeyword() != null &&
                    "MemberRange".equalsIgnoreCase(node.getKeyword()))
            {
                //  Evaluate the 2 member range child expressions.
                Object obj1 = node.jjtGetChild(0).accept(this, data);
                // MemberRange evaluates both endpoints before either is converted.
                Object obj2 = node.jjtGetChild(1).accept(this, data);

                // Markers are read from the endpoints before they are cast down to members.
                IDimension[] cmd1 = null;
                IHierarchy[] cmh1 = null;

                IDimension[] cmd2 = null;
                IHierarchy[] cmh2 = null;

                if (obj2 instanceof Set)
                {
                    cmd2 = ((Set) obj2).getCurrentMemberDimensions();
                    cmh2 = ((Set) obj2).getCurrentMemberHierarchies();
                }

                if (obj1 instanceof Set)
                {
                    cmd1 = ((Set) obj1).getCurrentMemberDimensions();
                    cmh1 = ((Set) obj1).getCurrentMemberHierarchies();
                }

                // Endpoints are cast down to a member or a member array.
                if (Caster.isDownCastable(obj1, IMember.class, interpreterContext))
                {
                    obj1 = Caster.castDown(obj1, IMember.class, interpreterContext);
                } else if (Caster.isDownCastable(obj1, IMember[].class, interpreterContext))
                {
                    obj1 = Caster.castDown(obj1, IMember[].class, interpreterContext);
                }

                if (Caster.isDownCastable(obj2, IMember.class, interpreterContext))
                {
                    obj2 = Caster.castDown(obj2, IMember.class, interpreterContext);
                } else if (Caster.isDownCastable(obj2, IMember[].class, interpreterContext))
                {
                    obj2 = Caster.castDown(obj2, IMember[].class, interpreterContext);
                }

                // Single members are wrapped so both sides are arrays and are paired by position.
                if (obj1 instanceof IMember)
                {
                    obj1 = new IMember[]{(IMember) obj1};
                }

                if (obj2 instanceof IMember)
                {
                    obj2 = new IMember[]{(IMember) obj2};
                }

                if ((obj1 instanceof IMember[]) && (obj2 instanceof IMember[]))
                {
                    List<IMember> left = Arrays.asList((IMember[]) obj1);
                    List<IMember> right = Arrays.asList((IMember[]) obj2);

                    Iterator<IMember> leftIt = left.iterator();
                    Iterator<IMember> rightIt = right.iterator();

                    if (left.size() != right.size())
                    {
                    }

                    Set[] outputSets = new Set[left.size()];
                    int setCount = 0;

                    // Pairs are taken position by position until either side runs out.
                    while (leftIt.hasNext() && rightIt.hasNext())
                    {
                        IMember member1 = leftIt.next();
                        IMember member2 = rightIt.next();

                        boolean returnEmpty = false;

                        // A null left endpoint becomes the first member of the right endpoint's
                        // level.
                        if ((member1 instanceof NullMember) &&
                                !(member2 instanceof NullMember))
                        {
                            List<IMember> siblingsList = member2.getLevel().getMembers();
                            IMember[] siblings = siblingsList.toArray(new IMember[0]);
                            member1 = siblings[0];
                        } else if ((member2 instanceof NullMember) &&
                                !(member1 instanceof NullMember))
                        {
                            // A null right endpoint becomes the last member of the left endpoint's
                            // level.
                            List<IMember> siblingsList = member1.getLevel().getMembers();
                            IMember[] siblings = siblingsList.toArray(new IMember[0]);
                            member2 = siblings[siblings.length - 1];
                        } else if ((member1 instanceof NullMember) &&
                                (member2 instanceof NullMember))
                        {
                            // Two null endpoints give an empty range.
                            returnEmpty = true;
                        } else if (member1.getLevel() != member2.getLevel())
                        {
                            // Both endpoints must be on the same level.
                            throw new InterpreterException("X01430", new String[]{member1.getLevel().getName(),
                                    member2.getLevel().getName()});
                        }

                        if (!returnEmpty)
                        {
                            Level level = (Level) member1.getLevel();

                            IMember firstMember;
                            IMember lastMember;

                            // The endpoints are ordered by position in the level, e.g.
                            // [2003]:[2001] gives 2001 through 2003.
                            if (level.getMemberIndex(member1) <= level.getMemberIndex(member2))
                            {
                                firstMember = member1;
                                lastMember = member2;
                            } else
                            {
                                firstMember = member2;
                                lastMember = member1;
                            }

                            ArrayList<Tuple> setTuples = new ArrayList<Tuple>();
                            IMember memberInRange = firstMember;

                            // The walk follows getNextMember until it reaches lastMember or runs
                            // out.
                            while (memberInRange != null &&
                                    memberInRange != lastMember)
                            {
                                setTuples.add(new Tuple(memberInRange));
                                memberInRange = ((IMemberCubics) memberInRange).getNextMember();
                            }

                            // lastMember is added only when the walk reached it.
                            if (memberInRange == lastMember)
                            {
                                setTuples.add(new Tuple(lastMember));
                            }

                            result = new Set(setTuples.toArray(new Tuple[0]));

                            // The range is filtered by the cube's security manager when one
                            // exists.
                            if (interpreterContext.getCube() != null)
                            {
                                SecurityManagerInterface sec =
                                        ((Cube) interpreterContext.getCube()).getSecurityManager(interpreterContext.getProvider());
                                if (sec != null)
                                {
                                    Set[] input = {(Set) result};
                                    ISet[] output = sec.applySecurity(input, interpreterContext);
                                    result = output[0];
                                }
                            }
                        } else
                        {
                            result = new Set(new Tuple[0]);
                        }

                        outputSets[setCount] = (Set) result;

                        // Markers from both endpoints are copied onto each range set.
                        if (cmd1 != null)
                            outputSets[setCount].addCurrentMemberDimensions(cmd1);
                        if (cmd2 != null)
                            outputSets[setCount].addCurrentMemberDimensions(cmd2);

                        if (cmh1 != null)
                            outputSets[setCount].addCurrentMemberHierarchies(cmh1);
                        if (cmh2 != null)
                            outputSets[setCount].addCurrentMemberHierarchies(cmh2);

                        setCount++;
                    }

                    result = outputSets;
                } else
                {
                    Object invalidObj;

                    if (!(obj1 instanceof IMember[]))
                    {
                        invalidObj = obj1;
                    } else
                    {
                        invalidObj = obj2;
                    }

                    // The error names the class of the first endpoint that is not a member array.
                    throw new InterpreterException("X01461", new String[]{invalidObj.getClass().toString(),
                            "IMember"});
                }
            } else
            {
                // Any other keyword takes the first child's value, expanding a named set into its
                // sets for the current context.
                Object o = node.jjtGetChild(0).accept(this, data);
                if (o instanceof NamedSet)
                {
                    result = ((NamedSet) o).getSet(interpreterContext);
                } else
                {
                    result = o;
                }
            }
        }
        return result;
    }

    private Object processComposite(ASTComposite node, int childCount, Object data) throws InterpreterException
    {
        // Parts are visited in order, each seeing the previous part's value, e.g.
        // [Product].[Food].Children has three parts.
        Object result = null;

        //  Clear the execution state
        node.setParameterObject("composite", null);
        for (int j = 0; j < childCount; j++)
        {
            SimpleNode childNode = (SimpleNode) node.jjtGetChild(j);

            // Only the final part is flagged, so processElement applies member security there
            // alone.
            childNode.setParameterObject("lastCompositePart", (j == childCount - 1));
            result = childNode.accept(this, data);

            // "composite" carries the value of the parts so far to the next part.
            node.setParameterObject("composite", result);
        }

        // Cleared so later visits start fresh.
        node.setParameterObject("composite", null);
        return result;
    }

    private Object processElement(ASTElement node, int childCount, Object data) throws InterpreterException
    {
        Object result = null;
        SimpleNode pn = (SimpleNode) node.jjtGetParent();
        // The left value is the parent's "composite" value.
        result = pn.getParameterObject("composite");
        // Inside a tuple, "tupleElement" replaces it with the crossjoin built so far.
        if (pn.getParameterObject("tupleElement") != null)
        {
            result = pn.getParameterObject("tupleElement");
        }
        result = processElement(node, result, data);
        return result;
    }

    private Object processExpressionList(ASTExpressionList node, int childCount, Object data) throws InterpreterException
    {
        Object result = null;
        // The index must be stored in "parameterToFetch" before the node is visited; only that one
        // child is evaluated.
        Integer index = (Integer) node.getParameterObject("parameterToFetch");
        result = node.jjtGetChild(index.intValue()).accept(this, data);
        return result;
    }

    private Object processExpression(ASTExpression node, int childCount, Object data) throws InterpreterException
    {
        // An expression without children yields null.
        if (node.getNumberChildren() > 0)
        {
            Object result = node.jjtGetChild(0).accept(this, data);
            if (node.getKeyword() != null &&
                    "InlineSet".equalsIgnoreCase(node.getKeyword()))
            {
                // As in processInlineNamedSet, the marker makes processElement return the raw
                // name, which is then registered as a named set.
                node.setParameter("InlineIdentifier", "true");
                String setName = (String) node.jjtGetChild(1).accept(this, data);
                Set[] sets = (Set[]) Caster.cast(result, Set[].class);
                NamedSet namedSet = new NamedSet(setName, sets);
                ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
                calculationEngine.addNamedSet(namedSet);
            }
            return result;
        }
        return null;
    }

	
	// Evaluates an IIF expression. For a result set condition the tuples are split into true,
	// false and error groups, each branch is evaluated in its own context and the results are merged.
	private Object processIfExpression(ASTIfExpression node, int childCount, Object data) throws InterpreterException{
		// Example for a result-set condition with 2 true and 3 false tuples: each branch runs in
		// its own context and the general merge renumbers the cells 0 and 1 for true and 2 to 4
		// for false.
		Object result = null;
		logger.log("ASTIf...");
		logger.log("Childcount: " + childCount);
		if( data == null ){
			logger.log("data: null");
		}else{
			logger.log("data: " + data.getClass() );
		}
		
		Object o;
		// Inside a search condition the test is evaluated with a fresh evaluator on the same
		// subject, so the caller's evaluator is not changed.
		if (data instanceof SearchConditionEvaluator) {
			SearchConditionEvaluator dataSce = (SearchConditionEvaluator) data;					
			SearchConditionEvaluator ifSce = new SearchConditionEvaluator(dataSce.getSubject(),interpreterContext);
			o = node.jjtGetChild(0).accept(this, ifSce);
		} else {
			o = node.jjtGetChild(0).accept(this, data);	
		}
		
		SearchConditionEvaluator sce;
		// The condition is normalized into an evaluator: a Boolean as it is, NullObject as false
		// and a Double through getBooleanOperand; anything else must already be an evaluator.
		if( o instanceof Boolean){
			sce = new SearchConditionEvaluator(o, interpreterContext);
		}else if( o instanceof NullObject){
			sce = new SearchConditionEvaluator(Boolean.FALSE, interpreterContext);
		}else if( o instanceof Double ){
			sce = new SearchConditionEvaluator(interpreterContext.getBooleanOperand(o), interpreterContext);
		}else{ 
			sce = (SearchConditionEvaluator)o;
		}
				
		Object subject = sce.getSubject();
		// A scalar condition evaluates only the chosen branch, with the caller's data.
		if (subject instanceof Boolean){
			if (((Boolean) subject)){
				result = node.jjtGetChild(1).accept(this, data);
			}else{
				result = node.jjtGetChild(2).accept(this, data);
			}
		}else if((subject instanceof Boolean [])
				&& (((Boolean[]) subject).length == 1)){
			// A one-element Boolean[] is treated like a scalar Boolean.
			if(((Boolean[]) subject)[0]){
				result = node.jjtGetChild(1).accept(this, data);
			}else{
				result = node.jjtGetChild(2).accept(this, data);
			}
		}else{
			// Any other subject must be a result set with one cell per context tuple.
			if( !(subject instanceof ResultSet) ){
				throw new InterpreterException("X01461", new String[]{subject.getClass().toString(), "..."});
			}
			ResultSet rs = (ResultSet) subject;
			ArrayList<Tuple> trueTuples = new ArrayList<Tuple>();
			ArrayList<Tuple> falseTuples = new ArrayList<Tuple>();
			ArrayList<Tuple> errorTuples = new ArrayList<Tuple>();
			// Tuples are split by their cell: true, false, or error; other non-boolean cells join
			// no group.
			for( Iterator<TupleValue> it = rs.tupleValueIterator(); it.hasNext(); ){
				TupleValue tv = it.next();
				Cell cell = tv.getCell();
				if (cell.isBoolean()){
					if (cell.getBooleanValue()){
						trueTuples.add( tv.getTuple() );
					}else{
						falseTuples.add( tv.getTuple() );
					}
				}else{
					Object cellValue = cell.getObjectValue();
					if( ErrorCell.isErrorCell( cellValue )){
						errorTuples.add( tv.getTuple() );
					}
				}
			}
			Set trueSet = new Set(trueTuples.toArray(new Tuple[0]));
			Set falseSet = new Set(falseTuples.toArray(new Tuple[0]));						
			Set errorSet = new Set(errorTuples.toArray(new Tuple[0]));
			ResultSet trueResults = null;
			ResultSet falseResults = null;
			ResultSet errorResults = null;
			boolean trueResultInFullContext = false;
			boolean falseResultInFullContext = false;
			// The output keeps the condition's axis set, with the remaining context dimensions as
			// its slicer.
			CrossJoinedSet outputCJS = rs.getAxisCrossJoinedSet();
			ISet contextSet = interpreterContext.getContextSet();
			IDimension axisDims[] = outputCJS.getDimensions();
			contextSet = contextSet.removeDimensions(axisDims);
			rs = new ResultSet(new Set[]{outputCJS}, contextSet);
			boolean returnSearchCondition = false;
			// Each branch runs with its tuples pushed as context, so current members inside the
			// branch are those tuples; the context is popped afterwards.
			if (trueSet.size() > 0){
				interpreterContext.pushContext(trueSet);
				Object trueObj;
				if (data instanceof SearchConditionEvaluator) {
					SearchConditionEvaluator dataSce = (SearchConditionEvaluator) data;					
					SearchConditionEvaluator ifSce = new SearchConditionEvaluator(dataSce.getSubject(),interpreterContext);
					trueObj = node.jjtGetChild(1).accept(this, ifSce);						
				} else {
					trueObj = node.jjtGetChild(1).accept(this, data);	
				}
				
				// An evaluator result is unwrapped; only the true branch records that an evaluator
				// should be returned.
				if (trueObj instanceof SearchConditionEvaluator) {				
					trueObj = ((SearchConditionEvaluator) trueObj).getSubject();
					returnSearchCondition = true;
				}
				
				// A member or dimension value is evaluated over the full context and flagged so
				// the full-context merge is used.
				if (trueObj instanceof IMember) {
					trueObj = Caster.cast(trueObj, Set.class);
					trueResults = setToResultSet((Set)trueObj);
					trueResults.changeContextCMD(interpreterContext.getContextSet(), new Dimension[0]);
					trueResultInFullContext = true;
				}else if( trueObj instanceof IDimension){
					Object defaultMember = ((Dimension)trueObj).getDefaultHierarchy().getDefaultMember();
					trueObj = Caster.cast(defaultMember, Set.class);
					trueResults = setToResultSet((Set)trueObj);
					
					trueResults.changeContextCMD(interpreterContext.getContextSet(), new Dimension[0]);
					trueResultInFullContext = true;
				}else if(trueObj instanceof Tuple []){
					// A tuple array with current-member markers is realigned to the full context;
					// without markers it is mapped onto the true tuples.
					trueObj = Caster.cast(trueObj, Set.class);
					trueResults = setToResultSet((Set)trueObj);
					
					Dimension[] cmDimensions = ((Set)trueObj).getCurrentMemberDimensions();
					if (cmDimensions != null && cmDimensions.length != 0){
						trueResults.changeContextCMD(interpreterContext.getContextSet(), cmDimensions);
						trueResultInFullContext = true;
					}else{
						// Without markers the values are attached to the true tuples.
						trueResults.changeContext(trueSet);
					}
				}else if( trueObj instanceof IMember []){
					trueObj = Caster.cast(trueObj, Set.class);
					trueResults = setToResultSet((Set)trueObj);
					trueResults.changeContext(trueSet);
				}else if(trueObj instanceof ResultSet){
					trueResults = (ResultSet) trueObj;					
					trueResults.changeContext(trueSet);
				}else if( trueObj instanceof Set){
					trueResults = setToResultSet((Set)trueObj);
					trueResults.changeContext(trueSet);
				}else if((trueObj instanceof Set [])
						&& (((Set[]) trueObj).length == 1)){
					trueResults = setToResultSet(((Set[]) trueObj)[0]);
					trueResults.changeContext(trueSet);
				}else if( trueObj instanceof TupleValue [] ){
					// TupleValue arrays are cast to a result set and realigned.
					trueResults = (ResultSet) Caster.cast(trueObj, ResultSet.class);
					trueResults.changeContext(trueSet);

				}else if (trueObj instanceof String || trueObj instanceof Double ) {
					
					// A scalar string or number is repeated once per true tuple.
					trueResults = new ResultSet(new Set[]{trueSet}, new Set(new Tuple[0]));
					for( int j = 0; j < trueSet.size(); ++j ){
						trueResults.addCell(new Cell(j, trueObj));
					}
				}else	if (trueObj instanceof Integer) {
					// integer values are stored as doubles
					trueResults = new ResultSet(new Set[]{trueSet}, new Set(new Tuple[0]));
					// Integer values are stored as Double, e.g. 3 becomes 3.0 in every true cell.
					for( int j = 0; j < trueSet.size(); ++j ){
						trueResults.addCell(new Cell(j, Double.valueOf((Integer)trueObj)));
					}
				}else	if (trueObj == null || trueObj instanceof NullObject) {
					// empty cells: a result set without any cells
					trueResults = new ResultSet(new Set[]{trueSet}, new Set(new Tuple[0]));
				} else {
					// Other branch value types are rejected.
					throw new InterpreterException("X01490",new String [] {trueObj.getClass().toString(),"IIF","CMP_TYPENUMERIC, CMP_TYPESTRING, CMP_TYPESET, ..."});
				}
				// The pop matches the push above, so the caller's context is restored after the
				// branch.
				interpreterContext.popContext();
				logger.log("true results: " + trueResults.getClass() );
			}
			
			// The false branch is handled the same way as the true branch.
			if (falseSet.size() > 0){
				interpreterContext.pushContext(falseSet);
				Object falseObj;
				if (data instanceof SearchConditionEvaluator) {
					SearchConditionEvaluator dataSce = (SearchConditionEvaluator) data;					
					SearchConditionEvaluator ifSce = new SearchConditionEvaluator(dataSce.getSubject(),interpreterContext);
					falseObj = node.jjtGetChild(2).accept(this, ifSce);						
				} else {
					falseObj = node.jjtGetChild(2).accept(this, data);	
				}
				
				if (falseObj instanceof SearchConditionEvaluator) {				
					falseObj = ((SearchConditionEvaluator) falseObj).getSubject();
				}
				
				if (falseObj instanceof IMember) {
					falseObj = Caster.cast(falseObj, Set.class);
					falseResults = setToResultSet((Set)falseObj);
					
					falseResults.changeContextCMD(interpreterContext.getContextSet(), new Dimension[0]);
					falseResultInFullContext = true;
				}else if( falseObj instanceof IDimension){
					Object defaultMember = ((Dimension)falseObj).getDefaultHierarchy().getDefaultMember();
					falseObj = Caster.cast(defaultMember, Set.class);
					falseResults = setToResultSet((Set)falseObj);
					falseResults.changeContextCMD(interpreterContext.getContextSet(), new Dimension[0]);
					falseResultInFullContext = true;
				}else if(falseObj instanceof Tuple []){
					falseObj = Caster.cast(falseObj, Set.class);
					falseResults = setToResultSet((Set)falseObj);
					
					Dimension[] cmDimensions = ((Set)falseObj).getCurrentMemberDimensions();
					if (cmDimensions != null && cmDimensions.length != 0){
						falseResults.changeContextCMD(interpreterContext.getContextSet(), cmDimensions);
						falseResultInFullContext = true;
					}else{
						falseResults.changeContext(falseSet);
					}
				}else if( falseObj instanceof IMember []){
					falseObj = Caster.cast(falseObj, Set.class);
					falseResults = setToResultSet((Set)falseObj);
					falseResults.changeContext(falseSet);
				}else if(falseObj instanceof ResultSet){
					falseResults = (ResultSet) falseObj;					
					falseResults.changeContext(falseSet);
				}else if( falseObj instanceof Set){
					falseResults = setToResultSet((Set)falseObj);
					falseResults.changeContext(falseSet);
				}else if( falseObj instanceof TupleValue [] ){
					falseResults = (ResultSet) Caster.cast(falseObj, ResultSet.class);
					falseResults.changeContext(falseSet);
				}else if (falseObj instanceof String || falseObj instanceof Double) {
					falseResults = new ResultSet(new Set[]{falseSet}, new Set(new Tuple[0]));
					for( int j = 0; j < falseSet.size(); ++j ){
						falseResults.addCell(new Cell(j, falseObj));
					}
				}else	if (falseObj instanceof Integer) {
					// integer values are stored as doubles
					falseResults = new ResultSet(new Set[]{falseSet}, new Set(new Tuple[0]));
					for( int j = 0; j < falseSet.size(); ++j ){
						falseResults.addCell(new Cell(j, Double.valueOf((Integer) falseObj)));
					}
				}else	if (falseObj == null || falseObj instanceof NullObject) {
					// empty cells: a result set without any cells
					falseResults = new ResultSet(new Set[]{falseSet}, new Set(new Tuple[0]));
				} else {
					throw new InterpreterException("X01490",new String [] {falseObj.getClass().toString(),"IIF","CMP_TYPENUMERIC, CMP_TYPESTRING, CMP_TYPESET, ..."});
				}				
				interpreterContext.popContext();				
				logger.log("false results: " + falseResults.getClass() );
			}
			
			if (errorSet.size() > 0){
				// Error tuples get the error text value in every cell.
				errorResults = new ResultSet(new Set[]{errorSet}, new Set(new Tuple[0]));
				for( int i = 0; i < errorSet.size(); ++i ){
					Cell errorCell = new Cell( i, TextValue.ERROR_VALUE );
					errorResults.addCell(errorCell);
				}
			}
			
			ICube cube = interpreterContext.getCube();			
			IDimension trueDims[] = new Dimension[]{};
			IDimension falseDims[] = new Dimension[]{};
			IDimension errorDims[] = new Dimension[]{};
			cube.getDimensions();
			// Hierarchies in cube order fix the member order used when tuples are rebuilt.
			IHierarchy dimensionOrder[] = ((Cube)cube).getHierarchies().toArray(new Hierarchy[]{});
			if (trueResults != null){
				trueDims = trueResults.getAxisCrossJoinedSet().getDimensions();
			}else{
				trueDims = trueSet.getDimensions();
			}
			if (falseResults != null){
				falseDims = falseResults.getAxisCrossJoinedSet().getDimensions();
			}else{
				falseDims = falseSet.getDimensions();
			}
			// The error results take each branch's axis without the error dimensions as their
			// context; when both branches exist, the false branch is applied last.
			if (errorResults != null){
				errorDims = errorSet.getDimensions();
				if (trueResults != null){
					Set s = trueResults.getAxisCrossJoinedSet();
					s = (Set)s.removeDimensions(errorDims);
					errorResults.changeContext(s);
				}
				if (falseResults != null){
					Set s = falseResults.getAxisCrossJoinedSet();
					s = (Set)s.removeDimensions(errorDims);
					errorResults.changeContext(s);
				}
			}
					
			long ordinal = 0;
			ArrayList<ITuple> tuples = new ArrayList<ITuple>();
			ArrayList<ICell> cells = new ArrayList<ICell>();
			// The full context size decides whether a single branch result covers every tuple.
			CrossJoinedSet context = interpreterContext.getContextSet();
			long contextSize = context.size();
			long rsSize = 0;
			CrossJoinedSet xjs = null;
			if (trueResults != null && falseResults == null){
				xjs = trueResults.getAxisCrossJoinedSet();
				rsSize = xjs.size();
			}
			if (falseResults != null && trueResults == null){
				xjs = falseResults.getAxisCrossJoinedSet();
				rsSize = xjs.size();
			}
			
			// When a branch was evaluated over the full context, every cell is copied to each
			// matching ordinal of the context's multi-tuple sets.
			if (trueResultInFullContext || falseResultInFullContext){
				// branch results are in the full context: map their cells onto the context ordinals
				ResultSet rsz = new ResultSet(interpreterContext);
				ISet mapSet = interpreterContext.getContextSet().getMultipleTupleSets();
				Dimension mapDims[] = (Dimension[])mapSet.getDimensions();
				if (trueResults != null && !trueResults.isEmpty()){
					for(Iterator<TupleValue> it = trueResults.tupleValueIterator(dimensionOrder); it.hasNext();){
						TupleValue tv = it.next();
						Cell c = tv.getCell();
						// A tuple can match several context ordinals, so one cell may be copied
						// several times.
						long []newOrdinals = mapSet.getOrdinals(tv.getTuple().retain(mapDims));
						for (int i = 0; i < newOrdinals.length; ++i){
							Cell newCell = new Cell(c);
							newCell.setOrdinal(newOrdinals[i]);
							rsz.addCell(newCell);
						}
					}
				}
				if (falseResults != null && !falseResults.isEmpty()){
					for(Iterator<TupleValue> it = falseResults.tupleValueIterator(dimensionOrder); it.hasNext();){
						TupleValue tv = it.next();
						Cell c = tv.getCell();
						long []newOrdinals = mapSet.getOrdinals(tv.getTuple().retain(mapDims));
						for (int i = 0; i < newOrdinals.length; ++i){
							Cell newCell = new Cell(c);
							newCell.setOrdinal(newOrdinals[i]);
							rsz.addCell(newCell);
						}
					}
				}
				if (errorResults != null && !errorResults.isEmpty()){
					for(Iterator<TupleValue> it = errorResults.tupleValueIterator(dimensionOrder); it.hasNext();){
						TupleValue tv = it.next();
						Cell c = tv.getCell();
						long []newOrdinals = mapSet.getOrdinals(tv.getTuple().retain(mapDims));
						for (int i = 0; i < newOrdinals.length; ++i){
							Cell newCell = new Cell(c);
							newCell.setOrdinal(newOrdinals[i]);
							rsz.addCell(newCell);
						}
					}
				}
				result = rsz;
				
			}else if ( ((trueResults != null && falseResults == null) && rsSize == contextSize)
					|| ((falseResults != null && trueResults == null) && rsSize == contextSize)){
				// the single branch result covers the full context, so the ordinals stay as they are;
				// only the tuple members are reordered by hierarchy
				ArrayList<IMember> al = new ArrayList<IMember>();
				// With one branch covering the whole context, ordinals stay as they are and only
				// tuple members are reordered by hierarchy, e.g. a 6-tuple context all true keeps
				// 6 tuples.
				for (int n = 0; n < xjs.size(); ++n){
					ITuple t = xjs.getTuple(n);
					
					for (int m = 0; m < dimensionOrder.length; ++m){
						IMember mem = t.getMember(dimensionOrder[m]);
						al.add(mem);
					}
					ITuple orderedTuple = new Tuple(al.toArray(new IMember[]{}));
					al.clear();
					tuples.add(orderedTuple);
				}
				
				// Error tuples are appended after the branch tuples in the same hierarchy order.
				if (errorResults != null){
					xjs = errorResults.getAxisCrossJoinedSet();
					for (int n = 0; n < xjs.size(); ++n){
						ITuple t = xjs.getTuple(n);
						
						for (int m = 0; m < dimensionOrder.length; ++m){
							IMember  mem = t.getMember(dimensionOrder[m]);
							al.add(mem);
						}
						ITuple orderedTuple = new Tuple(al.toArray(new IMember[]{}));
						al.clear();
						tuples.add(orderedTuple);
					}
				}				
				
				Set s = new Set(tuples.toArray(new Tuple [] {}));
				rs = new ResultSet(new Set[]{s}, new Set(new Tuple[0]));
				if (trueResults != null){
					for(Iterator<TupleValue> it = trueResults.tupleValueIterator(dimensionOrder); it.hasNext();){
						TupleValue tv = it.next();
						rs.addCell(tv.getCell());
					}
				}else if (falseResults != null){
					for(Iterator<TupleValue> it = falseResults.tupleValueIterator(dimensionOrder); it.hasNext();){
						TupleValue tv = it.next();
						rs.addCell(tv.getCell());
					}
				}
				if (errorResults != null){
					for(Iterator<TupleValue> it = errorResults.tupleValueIterator(dimensionOrder); it.hasNext();){
						TupleValue tv = it.next();
						rs.addCell(tv.getCell());
					}
				}
				result = rs;
				
			}else{
				// The general case concatenates true, false and error tuples, renumbering their
				// cells from 0 in that order.
				if (trueResults != null){
					if (!trueResults.isEmpty()){
						for(Iterator<TupleValue> it = trueResults.tupleValueIterator(dimensionOrder); it.hasNext();){
							TupleValue tv = it.next();
							tuples.add(tv.getTuple());						
							Cell c = tv.getCell();
							c.setOrdinal(ordinal++);
							cells.add(c);
						}
					}else{
						// A branch result without cells still adds its tuples and advances the
						// ordinal, leaving those positions empty.
						xjs = trueResults.getAxisCrossJoinedSet();
						ArrayList<IMember> al = new ArrayList<IMember>();
						for (int n = 0; n < xjs.size(); ++n){
							ITuple t = xjs.getTuple(n);
							
							for (int m = 0; m < dimensionOrder.length; ++m){
								IMember mem = t.getMember(dimensionOrder[m]);
								al.add(mem);
							}
							ITuple orderedTuple = new Tuple(al.toArray(new IMember[]{}));
							al.clear();
							tuples.add(orderedTuple);
							ordinal++;
						}
					}
				}
				if (falseResults != null){
					if (!falseResults.isEmpty()){
						for(Iterator<TupleValue> it = falseResults.tupleValueIterator(dimensionOrder); it.hasNext();){
							TupleValue tv = it.next();
							tuples.add(tv.getTuple());						
							Cell c = tv.getCell();
							c.setOrdinal(ordinal++);
							cells.add(c);
						}
					}else{
						xjs = falseResults.getAxisCrossJoinedSet();
						ArrayList<IMember> al = new ArrayList<IMember>();
						for (int n = 0; n < xjs.size(); ++n){
							ITuple t = xjs.getTuple(n);
							
							for (int m = 0; m < dimensionOrder.length; ++m){
								IMember mem = t.getMember(dimensionOrder[m]);
								al.add(mem);
							}
							ITuple orderedTuple = new Tuple(al.toArray(new IMember[]{}));
							al.clear();
							tuples.add(orderedTuple);
							ordinal++;
						}
					}
				}
				if (errorResults != null){
					for(Iterator<TupleValue> it = errorResults.tupleValueIterator(dimensionOrder); it.hasNext();){
						TupleValue tv = it.next();
						tuples.add(tv.getTuple());						
						Cell c = tv.getCell();
						c.setOrdinal(ordinal++);
						cells.add(c);
					}
				}
								
				Set s = new Set(tuples.toArray(new Tuple [] {}));
				rs = new ResultSet(new Set[]{s}, new Set(new Tuple[0]));
				
				for (Iterator<ICell> it = cells.iterator(); it.hasNext();){
					rs.addCell((Cell) it.next());
				}
				

				// The merged set is remapped onto the context's multi-tuple sets, with the slicer
				// taken from the merged result.
				IDimension rsMultiSetDims[] = new Dimension[0];
				IDimension removeDims[] = interpreterContext.getContextSet().getDimensions();
				if (rs != null){
					rsMultiSetDims = rs.getAxisCrossJoinedSet().getMultipleTupleSets().getDimensions();
				}
				
				ISet rsSet = interpreterContext.getContextSet().removeDimensions(removeDims);
				Dimension mapDims[] = (Dimension[])rsSet.getDimensions();
				ISet rsAxes = rsSet.getMultipleTupleSets();
				ISet mapAxes[];
				if (!rsAxes.isEmpty()){
					mapAxes = new ISet []{rsAxes};
				}else{
					mapAxes = new Set[0];
				}
				ISet mapSlicer = rsSet.getSingleTupleSet();
				if (rs != null){
					mapSlicer = rs.getAxisCrossJoinedSet().getSingleTupleSet();
				}
				ResultSet rsz = new ResultSet(mapAxes, mapSlicer);
				CrossJoinedSet mapSet = new CrossJoinedSet(mapAxes);
				// Remapping only runs when a true result exists and the merged set has cells.
				if (trueResults != null && !rs.isEmpty()){				
					for(Iterator<TupleValue> it = rs.tupleValueIterator(dimensionOrder); it.hasNext();){
						TupleValue tv = it.next();
						Cell c = tv.getCell();
						long []newOrdinals = mapSet.getOrdinals(tv.getTuple().retain(mapDims)); 
						for (int i = 0; i < newOrdinals.length; ++i){
							Cell newCell = new Cell(c);
							newCell.setOrdinal(newOrdinals[i]);
							rsz.addCell(newCell);	
						}
						rs = rsz;
					}
				}
				result = rs;
			}
			
			// A result-set condition inside a search condition returns its result wrapped in an
			// evaluator.
			if (returnSearchCondition && data instanceof SearchConditionEvaluator) {				
				result = new SearchConditionEvaluator(rs, interpreterContext);
			}
		}

		logger.log("o:"+o.getClass());
		if(result!=null){
			logger.log("IIF result:"+ result.getClass());
		}else{
			logger.log("IIF result:null");
		}

		return result;
	}

        
        /* ********* Value Expressions ********** */

        // <NUMERIC VALUE EXPRESSION> ::=
        // <TERM>
        // | <NUMERIC VALUE EXPRESSION> { <SIGN> <TERM> }*
        private Object processNumericValueExpression(
                final ASTNumericValueExpression node,
                final int childCount,
                final Object data)
        throws InterpreterException 
        {
            // The sign parameter picks subtraction for "-" and addition for anything else.
            final String sign = node.getParameter("sign");
            Object term1 = null;
            Object term2 = null;
            // Children see the caller's data only inside a search condition; elsewhere they are
            // visited with null data.
            if ( data instanceof SearchConditionEvaluator) 
            {
                term1 = node.jjtGetChild(0).accept(this, data);
                term2 = node.jjtGetChild(1).accept(this, data);
            }
            else 
            {
                term1 = node.jjtGetChild(0).accept(this, null);
                term2 = node.jjtGetChild(1).accept(this, null);
            }
            
            Dimension[] term1CMdims = null;
            Dimension[] term2CMdims = null;
            // Set-like terms become result sets of their cell values before the arithmetic.
            if (Caster.isCastable(term1, Set.class)) {
                if (term1 instanceof Set){
                    term1CMdims = 
                        ((Set) term1).getCurrentMemberDimensions();
                } else if (term1 instanceof Tuple[]) {
                    Tuple[] tuples = (Tuple[]) term1;
                    if (tuples.length>0) {
                        term1CMdims = tuples[0].getCurrentMemberDimensions();
                    }
                }
                if (!(term1 instanceof ResultSet)) {
                    term1 = setToResultSet((Set)Caster.cast(term1, Set.class));
                    // Current-member markers realign the result to the context only when at least
                    // one marker exists.
                    if (term1CMdims != null) {
                        if (term1CMdims.length>0) {
                            ((ResultSet)term1).
                                changeContextCMD(interpreterContext.getContextSet(),
                                                 term1CMdims);
                        }
                    }
                }
            }
            if (Caster.isCastable(term2, Set.class)) {
                if (term2 instanceof Set){
                    term2CMdims = 
                        ((Set) term2).getCurrentMemberDimensions();
                } else if (term2 instanceof Tuple[]) {
                    Tuple[] tuples = (Tuple[]) term2;
                    if (tuples.length>0) {
                        term2CMdims = tuples[0].getCurrentMemberDimensions();
                    }
                }
                if (!(term2 instanceof ResultSet)) {
                    term2 = setToResultSet((Set)Caster.cast(term2, Set.class));
                    if (term2CMdims != null) {
                        if (term2CMdims.length>0) {
                            ((ResultSet)term2).
                                changeContextCMD(interpreterContext.getContextSet(),
                                                 term2CMdims);
                        }
                    }
                }
            }
            
            final ICube cube = getInterpreterContext().getCube();
            
            final Object result;
            // Subtraction computes term1 minus term2 through ResultSetProcessor.
            if ("-".equals(sign)) {
                result = new ResultSetProcessor(cube).performSimpleOp(
                        interpreterContext, term1, term2,
                        ResultSetProcessor.MINUS_OPERATOR);
            } else {
                result = new ResultSetProcessor(cube).performSimpleOp(
                        interpreterContext, term2, term1,
                        ResultSetProcessor.PLUS_OPERATOR);
            }
            return result;
        }
        
        // <TERM> ::=
        // <FACTOR>
        // | <TERM> { <ASTERISK> <FACTOR> }*
        // | <TERM> { <SOLIDUS> <FACTOR> }*
        private Object processTerm(
                final ASTTerm node,
                final int childCount,
                final Object data)
        throws InterpreterException 
        {
            // The placeholder Object is returned as is when the sign matches no operator.
            Object result = new Object();
            
            Object factor1 = null;
            Object factor2 = null;
            // Data is passed on only inside a search condition.
            if (data instanceof SearchConditionEvaluator) 
            {
                factor1 = node.jjtGetChild(0).accept(this, data);
                factor2 = node.jjtGetChild(1).accept(this, data);
            }
            else 
            {
                factor1 = node.jjtGetChild(0).accept(this, null);
                factor2 = node.jjtGetChild(1).accept(this, null);
            }
            
            final String sign = node.getParameter("sign");
            // "*" with a set on either side means a crossjoin of every pair instead of a
            // multiplication.
            if (("*".equals(sign)) &&
                    (factor1 instanceof Set[] || factor1 instanceof Set ||
                            factor2 instanceof Set[] || factor2 instanceof Set)) 
            {
                final Set[] s1 = (Set[]) Caster.cast(factor1, Set[].class);
                final Set[] s2 = (Set[]) Caster.cast(factor2, Set[].class);
                // e.g. 2 sets times 3 sets give 6 crossjoins, stored at index j*3+k.
                final ISet[] sets = new Set[s1.length * s2.length];
                for (int j = 0; j < s1.length; j++) 
                {
                    for (int k = 0; k < s2.length; k++) 
                    {
                        sets[j * s2.length + k] = s1[j].crossjoin(s2[k]);
                    }
                }
                result = sets;
            } 
            else 
            {
                Dimension[] factor1CMdims = null;
                Dimension[] factor2CMdims = null;
                // Non-set operands are converted as in processNumericValueExpression.
                if (Caster.isCastable(factor1, Set.class)) {
                    if (factor1 instanceof Set){
                        factor1CMdims = 
                            ((Set) factor1).getCurrentMemberDimensions();
                    } else if (factor1 instanceof Tuple[]) {
                        Tuple[] tuples = (Tuple[]) factor1;
                        if (tuples.length>0) {
                            factor1CMdims = tuples[0].getCurrentMemberDimensions();
                        }
                    }
                    if (!(factor1 instanceof ResultSet)) {
                        factor1 = setToResultSet((Set)Caster.cast(factor1, Set.class));
                        if (factor1CMdims != null) {
                            ((ResultSet)factor1).
                                changeContextCMD(interpreterContext.getContextSet(),
                                                 factor1CMdims);
                        }
                    }
                }
                if (Caster.isCastable(factor2, Set.class)) {
                    if (factor2 instanceof Set){
                        factor2CMdims = 
                            ((Set) factor2).getCurrentMemberDimensions();
                    } else if (factor2 instanceof Tuple[]) {
                        Tuple[] tuples = (Tuple[]) factor2;
                        if (tuples.length>0) {
                            factor2CMdims = tuples[0].getCurrentMemberDimensions();
                        }
                    }
                    if (!(factor2 instanceof ResultSet)) {
                        factor2 = setToResultSet((Set)Caster.cast(factor2, Set.class));
                        if (factor2CMdims != null) {
                            ((ResultSet)factor2).
                                changeContextCMD(interpreterContext.getContextSet(),
                                                 factor2CMdims);
                        }
                    }
                }
                
                final ICube cube = getInterpreterContext().getCube();
                
                // Multiplication, division and modulo go to ResultSetProcessor with factor1 first.
                if ("*".equals(sign)) 
                {
                    result = new ResultSetProcessor(cube).performSimpleOp(
                            interpreterContext, factor1, factor2,
                            ResultSetProcessor.MULTIPLY_OPERATOR);
                } 
                else if ("/".equals(sign)) 
                {
                    result = new ResultSetProcessor(cube).performSimpleOp(
                            interpreterContext, factor1, factor2,
                            ResultSetProcessor.DIVIDE_OPERATOR);
                } 
                else if ("%".equals(sign)) 
                {
                    result = new ResultSetProcessor(cube).performSimpleOp(
                            interpreterContext, factor1, factor2,
                            ResultSetProcessor.MODULO_OPERATOR);
                }
            }
            return result;
        }
        
        // <FACTOR> ::=
        // [ <SIGN> ] <VALUE EXPRESSION PRIMARY>
        private Object processFactor(
                final ASTFactor node,
                final int childCount,
                final Object data)
        throws InterpreterException
        {
            Object result = null;
            // factor is -1 only for a "-" sign.
            double factor = 1.0;
            final String sign = node.getParameter("sign");
            if (sign != null) 
            {
                if ("-".equals(sign)) 
                {
                    factor = -1.0d;
                }
            }
            final Object o = node.jjtGetChild(0).accept(this, data);
            // Only Double values are negated, e.g. -(5) gives -5.0; other values are returned
            // unchanged.
            if (o instanceof Double) 
            {
                final Double d = (Double) o;
                result = new Double(d.doubleValue() * factor);
            }
            else 
            {
                result = o;
            }
            return result;
        }
        
        
        
        // <VALUE EXPRESSION PRIMARY> ::= {
        // <UNSIGNED VALUE SPECIFICATION> |
        // <SET FUNCTION SPECIFICATION> |
        // <EXISTS SUBQUERY> |
        // <UNIQUENAME> |
        // <SUBQUERY> |
        // LEFT_PAREN <NUMERIC VALUE EXPRESSION> RIGHT_PAREN
        // }*
        private Object processValueExpressionPrimary(
                final ASTValueExpressionPrimary node,
                final int childCount,
                final Object data)
        throws InterpreterException 
        {
            final Node subNode = node.jjtGetChild(0);
            final Object o;
            // A raw token yields its text; any other child is evaluated.
            if (subNode instanceof ASTMDXNode) 
            {
                o = ((ASTMDXNode) subNode).getText();
            } 
            else 
            {
                o = subNode.accept(this, data);
            }
            
            Object result = o;
                        
            // With several children, every child is visited again in order, child 0 included,
            // chaining values through "composite" like processComposite.
            if (childCount > 1) 
            {
                node.setParameterObject("composite", result);
                
                // Process ID/functions
                for (int j = 0; j < childCount; j++) 
                {
                    result = node.jjtGetChild(j).accept(this, data);
                    node.setParameterObject("composite", result);
                }
                
                // Clean up
                node.setParameterObject("composite", null);
            }
            
            return result;
        }
        
        // <STRING VALUE EXPRESSION PRIMARY> ::=
        // <STRING VALUE SPECIFICATION> |
        // <MEMBER UNIQUENAME> |
        // LEFT_PAREN <STRING VALUE EXPRESSION> RIGHT_PAREN
        private Object processStringValueExpressionPrimary(
                final ASTStringValueExpressionPrimary node,
                final int childCount,
                final Object data)
        throws InterpreterException 
        {
            final Node subNode = node.jjtGetChild(0);
            final Object o;
            if (subNode instanceof ASTMDXNode) 
            {
                // The first and last characters are removed, e.g. 'abc' gives abc; a token shorter
                // than two characters would make substring throw.
                String s = ((ASTMDXNode) subNode).getText();
                // Chop off the quotes around the literal.
                s = s.substring(1, s.length() - 1);
                o = s;
            } 
            else 
            {
                o = node.jjtGetChild(0).accept(this, data);
            }
            return o;
        }
        
        private Object processUnsignedNumericLiteral(
                final ASTUnsignedNumericLiteral node
                , final int childCount
                , final Object data)
        throws InterpreterException 
        {
            final String literal = node.getParameter("literal");
            // Parsed as a Double, e.g. "1.5e3" gives 1500.0; an unparsable literal throws
            // NumberFormatException.
            return (new Double(literal));
        }
        
        // <STRING VALUE EXPRESSION> ::=
        // <STRING VALUE EXPRESSION PRIMARY>
        private Object processStringValueExpression(
                final ASTStringValueExpression node
                , final int childCount
                , final Object data)
        throws InterpreterException 
        {
            final Node subNode = node.jjtGetChild(0);
            Object result = subNode.accept(this, data);
            
            // Only String results are unescaped; other values pass through.
            if (result instanceof String) 
            {
                final String str = (String) result;
                
                // Single-quoted strings are unescaped with unescapeQuotes2,
                // all others with unescapeQuotes.
                if (!(str.trim().startsWith("\'") && str.trim().endsWith("\'")))
                {
                    // e.g. a""b becomes a"b.
                    result = unescapeQuotes(((String) result));
                } 
                else if (str.trim().startsWith("\'")
                        || (str.trim().endsWith("\'") && str.length() > 2))
                {
                    // e.g. 'O''Brien' becomes 'O'Brien'; a string that starts with a quote always
                    // takes this branch.
                    result = unescapeQuotes2(((String) result));
                }
            }
            
            return result;
        }
        
        
        // <SEARCH CONDITION> ::=
        // <BOOLEAN TERM>
        // | <SEARCH CONDITION> OR <BOOLEAN TERM>
        private Object processSearchCondition(
                final ASTSearchCondition node
                , final int childCount
                , final Object data)
        throws InterpreterException
        {
            return null;
        }
        
        // <BOOLEAN TERM> ::=
        // <BOOLEAN FACTOR>
        // | <BOOLEAN TERM> AND <BOOLEAN FACTOR>
        private Object processBooleanTerm(
                final ASTBooleanTerm node
                , final int childCount
                , final Object data)
        throws InterpreterException
        {
            return null;
        }
        
        // <BOOLEAN FACTOR> ::=
        // [ NOT ] <BOOLEAN PRIMARY>
        private Object processBooleanFactor(
                final ASTBooleanFactor node
                , final int childCount
                , final Object data)
        throws InterpreterException
        {
            return null;
        }
        
        // <BOOLEAN PRIMARY> ::=
        // LEFT_PAREN <SEARCH CONDITION> RIGHT_PAREN
        // | <NUMERIC VALUE EXPRESSION> <COMPARATOR> <NUMERIC VALUE EXPRESSION> |
        // | <STRING VALUE EXPRESSION> IS <STRING VALUE EXPRESSION> |
        private Object processBooleanPrimary(
                final ASTBooleanPrimary node
                , final int childCount
                , final Object data)
        throws InterpreterException
        {
            return null;
        }
        
        
        
        private Object processMDXNode(final ASTMDXNode node, final int childCount, final Object data)
        throws InterpreterException 
        {
            final Object result;
            // Under an element the node itself is returned so processElement can read both its
            // text and its "delimited" parameter.
            if (node.getParent() instanceof ASTElement) {
                result = node;
            } else {
                result = node.getText();
            }
            
            return result;
        }
        
        private Object processCellProps(final ASTCellProps node,
                final int childCount, final Object data)
        throws InterpreterException
        {
            // Each cell property is visited for its side effect on the query; the return value is
            // null.
            for (int j=0; j<childCount; j++) 
            {
                node.jjtGetChild(j).accept(this, data);
            }
            
            return null;
        }
        
        private Object processCellProperty(final ASTCellProperty node, final int childCount,
                final Object data)
        throws InterpreterException 
        {
            // The child must visit to a String.
            final Object result = node.jjtGetChild(0).accept(this, data);
            final String cellPropertyName = (String) result;
            logger.log("Cell Property:" + cellPropertyName);
            final SelectQuery sq = (SelectQuery) getQuery();
            // Names are stored upper-cased, so value and VALUE register alike; getQuery must
            // already hold the SelectQuery.
            sq.addCellProperty(cellPropertyName.toUpperCase());
            return result;
        }

}
