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

/**
 * Interprets parsed MDX statements: queries, calculations and the
 * CREATE and DROP formula statements, with optional profiling output.
 */
public class Interpreter extends MDXParserVisitorBase {

    
    private static final String PERIOD = ".";

    
    private static final String CLOSE_SQUARE_BRACKET = "]";

    
    private static final String OPEN_SQUARE_BRACKET = "[";

    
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

    
    private static final String RECURSIVE = "RECURSIVE";
    
    private static XQELogger logger = CommonClassesFactory.createXQELogger("MDXEngine");
    
    /**
     * Read once when the class loads, so a later change to the log level neither starts nor stops
     * profiling for any instance.
     */
    private static boolean infoEnabled = Interpreter.logger.isOn(LogLevel.INFO);
    
    private boolean createStatement = false;
    
    private boolean dropStatement = false;
    
    private final boolean drillThrough = false;
    
    private Object createDropResult = null;
    
    Session session = null;
    
    
    private Query query;
    
    private int depth;
    
    private final InterpreterContext interpreterContext;
    
    private final java.util.Set<String> reservedWords = new HashSet<String>(Arrays.asList("ALL", "SELF", "AFTER", "BEFORE", "BEFORE_AND_AFTER",
            "SELF_AND_AFTER", "SELF_AND_BEFORE", "SELF_BEFORE_AFTER", "LEAVES", 
            "LEAVES_ONLY", RECURSIVE, "ASC", "DESC", "BASC", "BDESC", "POST", "INCLUDEEMPTY", "EXCLUDEEMPTY"));
    
    
    private final java.util.Set<String> mandatoryMemberProperties = new HashSet<String>(Arrays.asList("CATALOG_NAME",
            "SCHEMA_NAME", "CUBE_NAME", "DIMENSION_UNIQUE_NAME", "HIERARCHY_UNIQUE_NAME", "LEVEL_UNIQUE_NAME", 
            "LEVEL_NUMBER", "MEMBER_KEY", "KEY", "MEMBER_UNIQUE_NAME", "MEMBER_NAME", "MEMBER_TYPE", "MEMBER_GUID", 
            PROPERTY_MEMBER_CAPTION, "CAPTION", "MEMBER_ORDINAL", "CHILDREN_CARDINALITY", "PARENT_LEVEL", 
            "PARENT_UNIQUE_NAME", "PARENT_COUNT", "DESCRIPTION"));
    
    private final HashMap<String, Long> interpreterProfile = new HashMap<String, Long>();
    
    private long startTime;
    
    private String interpreterSubject = "";
    
    public InterpreterContext getInterpreterContext() {
        return interpreterContext;
    }
    
    public void setInterpreterSubject(String interpreterSubject) {
        this.interpreterSubject = interpreterSubject;
    }
    
    public QueryContext getInfoData() {
        // Null when the interpreter was built without a context.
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
    
    @Override
    public void stopProfile(final Node n) {
        if (infoEnabled) {
            if (n != null) {
                String className = n.getClass().getName();
                // Entries are keyed by the node's full class name. One map holds these keys and
                // the function and identifier keys, so the three kinds never collide.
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
    
    public void addFunctionProfile(final Function f, final long time) {
        if (infoEnabled) {
            // The suffix keeps a function named like an identifier in its own entry. A function
            // named SUM becomes "ASTElement (SUM function)".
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
    
    public void outputProfile() {
        if (infoEnabled) {
            logger.log(LogLevel.INFO, "Interpreter Profile: " + interpreterSubject);
            ArrayList<Map.Entry<String, Long>> al = new ArrayList<Map.Entry<String, Long>>(interpreterProfile.entrySet());            
            // The log order is whatever MapEntryValueComparator gives for the Long values, not
            // insertion order.
            Collections.sort(al, new MapEntryValueComparator());
            long totalTime = 0;
            for (final Iterator<Map.Entry<String, Long>> iterator = al.iterator(); iterator.hasNext();) {
                Map.Entry<String, Long> e = iterator.next();
                final Long value = e.getValue();
                // The total is the plain sum of every entry. Time a caller records both for a node
                // and for a function inside it is counted twice.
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
        super(p);
        interpreterContext = context;
    }

    /**
     * Interpret the statement to create a query object
     * @return the interpreted query 
     * @throws InterpreterException 
     */
    public Query interpretQuery() throws InterpreterException {
        // Depth restarts at zero for every statement this instance interprets.
        depth = 0;
        this.getRootNode().accept(this, null);

        // The profile map is never cleared, so each later query or calculation on the same
        // instance reports running totals that include earlier ones.
        outputProfile();
        // Returns the query field as it stands after the visit. It stays null or stale if the
        // visit does not set it.
        return query;
    }

    
    /**
     * Only the last child of the DROP statement is examined. A member drop and a set drop build
     * their session keys differently.
     */
    private void processDrop(final ASTDropFormulaStatement node) throws InterpreterException {
        int childCount = node.jjtGetNumChildren();
        dropStatement = true; 
        logger.log("interpret Drop node =" + node);
        if (childCount > 0) {

            Node dropMemberOrSetStatement = node.jjtGetChild(childCount - 1);
            logger.log("interpret Drop last child node =" + dropMemberOrSetStatement);
            if (dropMemberOrSetStatement instanceof ASTDropMemberStatement) {
                childCount = dropMemberOrSetStatement.jjtGetNumChildren();
                for (int j = 0; j < childCount; j++) {
                    depth = 0;
                    final Object obj = dropMemberOrSetStatement.jjtGetChild(j).accept(this, null);
                    logger.log("Child of dropmember =" + obj);
                    // Child results that are not name arrays are passed over without error.
                    if (obj instanceof String[]) {
                        String[] memberName = (String[])obj;
                        ICube cube;
                        try {
                            // The first name part is the cube and the last is the calculated
                            // member. For {"Sales", "Measures", "Margin"} the cube is "Sales" and
                            // the member looked up is "Margin".
                            cube = interpreterContext.getProvider().getCube(memberName[0]);
                        } catch (final ProviderException e) {
                            throw new InterpreterException("X01439", new String[] {memberName[0]}, e);
                        }
                        // The cube is set on the context first so the calculation engine looks up
                        // the member in that cube.
                        interpreterContext.setCube(cube);
                        int calcNameOffset = memberName.length - 1;
                        ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
                        IMember calcMem = calculationEngine.findCalculatedMember(memberName[calcNameOffset]);
                        // The key is the cube's string form in brackets, a period, then the
                        // member's unique name, e.g. "[Sales]." followed by that name.
                        String dropSessionObjectWithName = OPEN_SQUARE_BRACKET + cube + CLOSE_SQUARE_BRACKET + PERIOD + calcMem.getUniqueName();
                        // The object is fetched before the drop removes it. With several members,
                        // only the last one fetched remains as the result.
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
                    if (obj instanceof NamedSet) {
                        dropSessionObjectWithName = OPEN_SQUARE_BRACKET + ((NamedSet) obj).getCubeName() + CLOSE_SQUARE_BRACKET + PERIOD
                                                    + ((NamedSet) obj).getUniqueName();
                    } else if (obj instanceof CalculatedMember) {
                        // A calculated member's unique name is used as is, with no cube prefix.
                        dropSessionObjectWithName = ((CalculatedMember) obj).getUniqueName();
                    } else if (obj instanceof String[]) {
                        final String[] memberName = (String[])obj;
                        dropSessionObjectWithName = "";
                        // Each name part is bracketed and joined with periods. {"Sales", "TopSet"}
                        // gives "[Sales].[TopSet]".
                        for (int k = 0; k < memberName.length; k++) {
                            String s = memberName[k];
                            dropSessionObjectWithName = dropSessionObjectWithName +   
                                                        OPEN_SQUARE_BRACKET + s + CLOSE_SQUARE_BRACKET;
                            if (k < memberName.length - 1) {
                                dropSessionObjectWithName = dropSessionObjectWithName + PERIOD;
                            }
                        }
                    } else {
                        // Any other result type is rejected, and the message lists the three
                        // accepted types.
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
     * Only the last child of the CREATE statement holds the formula specifications. In each one,
     * the first child decides between a calculated member and a named set.
     */
    private void processCreate(final ASTCreateFormulaStatement node) throws InterpreterException {
        int childCount = node.jjtGetNumChildren();
        createStatement = true;
        logger.log(" found create formula spec with " + childCount + " items to be created. ");

        
        Node formulaSpec = node.jjtGetChild(childCount - 1);
        int countSingleFormulaSpecifications = formulaSpec.jjtGetNumChildren();
        for (int i = 0; i < countSingleFormulaSpecifications; i++) {
            Node formulaSpecNode = formulaSpec.jjtGetChild(i);
            logger.log("  Create Working on: " + formulaSpecNode.toString() + " " + 
                          formulaSpecNode.getClass().getName());

            if (formulaSpecNode.jjtGetNumChildren() > 0) {
                Node setOrMemberSpec = formulaSpecNode.jjtGetChild(0);
                logger.log("  Formula spec working on: " + setOrMemberSpec.toString() + " " + 
                              setOrMemberSpec.getClass());

                if (setOrMemberSpec instanceof ASTMemberSpecification) {
                    logger.log("    Found Member Specification");
                    // Members created here are registered with session scope.
                    CalculatedMember mem = processMemberSpecification((SimpleNode)setOrMemberSpec, "SESSION");
                    logger.log("Calculated member " + mem.toString());
                    session.addSessionMember(mem);
                    createDropResult = mem;               
                } else if (setOrMemberSpec instanceof ASTSetSpecification) {
                    logger.log("    Found Set Specification");
                    NamedSet namedSet = null;
                    String cubeName = null;
                    
                    Node nodeASTSetName = setOrMemberSpec.jjtGetChild(0);
                    
                    // With two or more name parts, the first is the cube and the set name is at
                    // index 1. A one-part name leaves the cube null and is rejected with X01518
                    // below.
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
                        if (cubeName == null) {
                            throw new InterpreterException("X01518");
                        } else {
                        	ICube c = provider.getCube(cubeName);
                        	if (c == null) {
                                throw new InterpreterException("X01425", new String[] {cubeName});
                            }
                        	((Cube)c).initialize();
                        	
                            interpreterContext.setCube(c);
                            IMember[] mems = new IMember[(c).getDimensionCount()];
                            
                            // build the initial context from the default member of each dimension
                            for (int j = 0; j < mems.length; j++) {
                                try {
                                    
                                    if (((Dimension)(c).getDimension(j)).isAttributeDimension()) {
                                        mems[j] =  ((Dimension)(c).getDimension(j)).getDummyMember((c).getDimension(j).getDefaultHierarchy());
                                    } else {
                                        mems[j] = MemberOperations.getDefaultMemberOp((c).getDimension(j), interpreterContext);
                                    }                                       
                                    
                                    // A missing default member is only logged, so the context
                                    // tuple can hold a null at that position.
                                    if (mems[j] == null) {
                                        XQEDebugLog.out.println("Dimension " + (c).getDimension(j).getUniqueName() + 
                                        " contains no default member. Creating empty initial context");
                                    }
                                } catch (final MetadataException e) {
                                    throw new InterpreterException("X01408", new String[]{(c).getDimension(j).getUniqueID()}, e);
                                }
                            }                            
                            // The single tuple forms the only set in the cross join used as the
                            // initial context.
                            Set[] contextSets = {new Set(new Tuple(mems))};
                            interpreterContext.setInitialContextSet(new CrossJoinedSet(contextSets));
                        }
                    } catch (final ProviderException e) {
                        // A provider failure reports the same code as a cube that was not found,
                        // with the provider exception as the cause.
                        throw new InterpreterException("X01425", new String[] {cubeName}, e);
                    }
                    
                    if (setExpressionNode instanceof ASTValueExpressionPrimary) {
                        // evaluate the set expression detached from its parent node
                        IXQEQueryNode parent = ((ASTValueExpressionPrimary)setExpressionNode).getParent();
                        ((ASTValueExpressionPrimary)setExpressionNode).setParent(null);
                        Object setExpression = setExpressionNode.accept(this, null);
                        ((ASTValueExpressionPrimary)setExpressionNode).setParent(parent);
                        // The expression may yield a set array or a single set, which is wrapped.
                        // Any other result fails with X01515.
                        if (setExpression instanceof Set[]) { 
                            namedSet = new NamedSet(setName, (Set[])setExpression);
                        } else if (setExpression instanceof Set) { 
                            namedSet = new NamedSet(setName, new Set[]{(Set)setExpression});
                        } else {
                            throw new InterpreterException("X01515");
                        }
                        
                    } else if (setExpressionNode instanceof ASTStringValueExpression) {
                        String setString = ((ASTStringValueExpression)setExpressionNode).accept(this, null).toString();
                        // Doubled single quotes in the string form collapse to one.
                        // "{[A].[It''s]}" is stored as "{[A].[It's]}".
                        setString = setString.replaceAll("''", "'");
                        namedSet = new NamedSet(setName, setString);             
                    } else if (setExpressionNode instanceof ASTSet) {
                        Object setExpression = setExpressionNode.accept(this, null);
                        // The result of a braced set is cast straight to a set array.
                        namedSet = new NamedSet(setName, (Set[])setExpression);
                    } 
                    
                    // The set name's cube qualifier is stored on the named set and is later used
                    // to build its drop key.
                    namedSet.setCubeName(cubeName);
                    session.addSessionSet(namedSet); 
                    // When several specifications are created, only the last one remains as the
                    // result.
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
        // Depth restarts at zero for each calculation, and the accumulated profile is logged after
        // every call.
        depth = 0;
        final Object result =  node.accept(this, null);

        outputProfile();
        return result;
    }

}
