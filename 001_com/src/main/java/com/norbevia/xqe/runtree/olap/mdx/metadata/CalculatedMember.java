/*
 * Represents a calculated member or measure whose value comes from an MDX expression held in one
 * of three forms: a parsed syntax tree, a runtree calculated member node that holds the expression
 * as its first child, or a runtree value node. Evaluation usually enters through fetchTupleValues,
 * which may reuse a result cached on the cube for a wider selection. It then goes to
 * executeToResultSet, which stops a calculation from re-entering itself for the same context set.
 * From there executeToBlock and getCalcMemberResult pick the expression form and normalize the
 * interpreted value. Each instance shares per-session stacks of context sets under evaluation,
 * guarded by its own read-write lock, while generateXMdxCalculatedMember builds a transformed
 * runtree node from text through a freshly prepared planning environment.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTCharacterStringLiteral;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXNode;
import com.norbevia.xqe.ast.mdx.parser.ASTStringValueExpression;
import com.norbevia.xqe.ast.mdx.parser.ASTStringValueExpressionPrimary;
import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.Node;
import com.norbevia.xqe.ast.mdx.parser.ParseException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.MDXEngineException;
import com.norbevia.xqe.runtree.olap.mdx.XMdxCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.XMdxNode;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Interpreter;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SecuredResultSetHelper;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.primitive.ArrayListInt;
import com.norbevia.xqe.util.primitive.LongArrayList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A calculated member or calculated measure, defined by a calculation
 * expression.
 */
public class CalculatedMember extends Measure
{

    // the calculation expression, in a parsed form
    private Node parsedCalculation;

    // the calculation expression as text, exactly as provided by the client
    private String calculationString;

    /**
     * Solve order supplied by callers; it stays 0 until setSolveOrder is called.
     */
    private int solveOrder;

    // spec is used to store information on output format, and color of the
    // results.
    protected FormatId formatId = null;

    /**
     * The property key holding the format applied to the result cells.
     */
    private static final String FORMAT_PROP_NAME = "format";

    /**
     * The execution plan represented as a runtree for the calculated member
     * where defined. Pairs up with runtreeCalculationValue
     */
    private XMdxCalculatedMember runtreeCalculatedMember = null;

    /**
     * The execution plan represented as a runtree for the calculated member
     * where defined. Pairs up with runtreeCalculatedMember
     */
    private XMdxNode runtreeCalculationValue = null;

    public boolean isAggregateMember()
    {
        return false;
    }

    /*
     * In this case, the contructors represent few cases below:
     *
     * 1. Calculation string of the calculated member can be null
     */
    public CalculatedMember(String name, // unquoted name
                            ILevel inLevel, // -- Level -----
                            Object calculationObj, // -- calculation string ---
                            String[] identifiers, XMdxNode xNode) throws MetadataException
    {
        super(name, inLevel);
        // The runtree node must be stored before the calculation is parsed below, because
        // parseCalculationString takes its node factory from runtreeCalculatedMember's planning
        // environment; a calculated member node and any other node go into separate fields, which
        // getCalcMemberResult tries in that order.
        if (xNode != null)
        {
            if (xNode instanceof XMdxCalculatedMember)
            {
                this.runtreeCalculatedMember = (XMdxCalculatedMember) xNode;
            }
            else
            {
                this.runtreeCalculationValue = xNode;
            }
        }

        this.caption = name;

        // Builds the bracketed unique name by joining the identifiers, so {"Measures", "Profit"}
        // gives [Measures].[Profit]; a non-null array needs at least one element, since
        // identifiers[0] is read unconditionally, and with null the unique name is not set here.
        if (identifiers != null)
        {
            // Generate unique Name
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            sb.append(identifiers[0]);
            sb.append("]");
            for (int i = 1; i < identifiers.length; i++)
            {
                sb.append(".[");
                sb.append(identifiers[i]);
                sb.append("]");
            }
            setUniqueName(sb.toString());
        }

        // Text is unquoted and parsed now, so a syntax error makes construction fail with a
        // MetadataException; any other object, including null, is taken as an already parsed node.
        if (calculationObj instanceof String)
        {
            parseCalculationString((String) calculationObj);
        }
        else
        {
            parsedCalculation = (Node) calculationObj;
        }

        // The recursion-guard map and its lock are created here, and the other two constructors
        // chain into this one, so every instance has them ready for executeToResultSet.
        sessionToCachedContextSets = new ConcurrentHashMap<String, ArrayList<CrossJoinedSet>>();
        readWriteLock = new ReentrantReadWriteLock();
    }

    /**
     * Parse the calculation string and store the result (if successful) in
     * parsedCalculation.
     *
     * @param calculationObj
     */
    protected void parseCalculationString(String calculationObj)
    {
        // The unquoted text is what gets stored and parsed, so getCalculationString later returns
        // it without its surrounding quotes.
        this.calculationString = unescapeCalculationString(calculationObj);
        InputStream inputStream;
        try
        {
            // Encoding as UTF-8 matches the charset handed to the parser just below.
            inputStream = new ByteArrayInputStream(calculationString.getBytes(UTF_8));
        }
        catch (IOException e)
        {
            throw new MetadataException("X01499", new String[] { e.toString() }, e); //$NON-NLS-1$
        }
        MDXParser parser = new MDXParser(inputStream, UTF_8);
        // When a runtree member with a planning environment exists, parsed nodes are built by that
        // environment's factory so they fit it; otherwise the parser keeps the factory it started
        // with.
        if (this.runtreeCalculatedMember != null)
        {
            IPlanningEnvironment pe = this.runtreeCalculatedMember.getPlanningEnvironment();
            if (pe != null)
                parser.setNodeFactory(pe.getNodeFactory());
        }
        try
        {
            // ValueExpression reports failure by returning the exception rather than throwing it,
            // so it is rethrown here to reach the single MetadataException wrapping below.
            ParseException e = parser.ValueExpression();
            if (e != null)
            {
                throw e;
            }

            parsedCalculation = parser.getParsedRootNode();

            // Unwrap a string value expression that holds a single primary
            if ((parsedCalculation instanceof ASTStringValueExpression) && (parsedCalculation.jjtGetNumChildren() == 1))
            {
                // Only a wrapper with exactly one child is peeled, at most two levels deep, so a
                // lone string expression is stored as its inner node while a string expression
                // made of several parts stays whole.
                parsedCalculation = parsedCalculation.jjtGetChild(0);

                if ((parsedCalculation instanceof ASTStringValueExpressionPrimary) && (parsedCalculation.jjtGetNumChildren() == 1))
                {
                    parsedCalculation = parsedCalculation.jjtGetChild(0);
                }
            }
        }
        catch (ParseException e)
        {
            throw new MetadataException("X01499", new String[] { e.toString() }, e); //$NON-NLS-1$
        }
    }

    /*
     * In this case, the contructors represent few cases below:
     *
     * 1. Calculation string of the calculated member can be null
     */
    public CalculatedMember(String name, // unquoted name
                            ILevel inLevel, // -- Level -----
                            Object calculationObj, // -- calculation string ---
                            String[] identifiers) throws MetadataException
    {
        this(name, inLevel, calculationObj, identifiers, null);
    }

    /**
     * Shorthand for a member with no explicit unique name and no runtree node.
     */
    public CalculatedMember(String name, ILevel inLevel, Object calculationNode) throws MetadataException
    {
        this(name, inLevel, calculationNode, null, null);
    }

    @Override
    public MetadataType getObjectType()
    {
        return MetadataType.MEMBER;
    }

    @Override
    public void setUniqueName(String theUniqueName)
    {
        super.setUniqueName(theUniqueName);
    }

    /**
     * Indicate if this member will display measures
     */
    @Override
    public boolean isMeasure()
    {
        // Measure status follows the dimension rather than the class, so a calculated member
        // counts as a measure only when it sits in the measures dimension.
        return getDimension().isMeasuresDimension();
    }

    /**
     * Indicate if this member will display measures
     * 
     * @param b
     */
    public void setIsMeasure(boolean b)
    {
        // Only true has an effect: it retypes the whole dimension as a measure dimension, which
        // changes what isMeasure answers; false leaves the dimension as it is.
        if (b)
        {
            ((Dimension) getDimension()).setType(DimensionTypeEnum.MEASURE);
        }
    }

    /*
     * true, if we are bound to a relational database
     */
    @Override
    public boolean isRelational()
    {
        // the first model data source decides between relational and olap
        if (this.getConnection().getModelDataSources().size() > 0)
        {
            return this.getConnection().getModelDataSources().get(0).isRelational();
        }
        else
        {
            return false;
        }
    }

    /*
     * Sets the parent member of a child.
     *
     * @param IMember - the parent member
     */
    @Override
    public void setParentMember(IMember parentMember)
    {
        super.setParentMember(parentMember);
    }

    public void setSolveOrder(int solveOrd)
    {
        this.solveOrder = solveOrd;
    }

    public int getSolveOrder()
    {
        return solveOrder;
    }

    @Override
    public void setCaption(String caption)
    {
        // Sets the plain caption field; getCaption still prefers a localized caption for the run
        // locale when one exists.
        this.caption = caption;
    }

    public void setCalculationString(String calculationString)
    {
        // Replaces the stored text only; parsedCalculation is left as it was, so evaluation keeps
        // using the previously parsed expression.
        this.calculationString = calculationString;
    }

    /**
     * @return the calculation expression
     */
    public String getCalculationString()
    {
        return calculationString;
    }

    /**
     * @return an unescaped copy of the calculation expression
     */
    public String getUnescapeCalculationString()
    {
        // Quotes are stripped on each call, so unquoted stored text comes back unchanged, while
        // text still wrapped in a matching pair of quotes loses that layer.
        return unescapeCalculationString(this.calculationString);
    }

    @Override
    public boolean isCalculatedMember()
    {
        return true;
    }

    public boolean isNullTag()
    {
        // A missing nullTag property reads as false.
        Boolean isNullTag = (Boolean) getProperty("nullTag");
        return ((isNullTag != null && isNullTag));
    }

    public XMdxCalculatedMember getRuntreeCalculatedMember()
    {
        return runtreeCalculatedMember;
    }

    public void setRuntreeCalculatedMember(XMdxNode xNode)
    {
        // The node is cast, so only an XMdxCalculatedMember or null may be passed; null lets
        // getCalcMemberResult fall back to the other expression forms.
        this.runtreeCalculatedMember = (XMdxCalculatedMember) xNode;
    }

    /**
     * Members of a CalculatedMember have no need to have children members, so
     * this method returns an empty collection instead of throwing a metadata
     * error.
     */
    @Override
    public OrderedMap<IMember> fetchChildMembers() throws MetadataException, ProviderException
    {
        // A fresh empty map is built on every call and not kept, so changes a caller makes to it
        // do not reach this member.
        OrderedMap<IMember> chMems = new OrderedMap<IMember>();
        return chMems;
    }

    /**
     * Members of a CalculatedMember have no need to have children members, so
     * this method returns null instead of throwing a metadata error.
     */
    @Override
    public IMember getChildMember(String name) throws MetadataException
    {
        return null;
    }

    /**
     * Executes this calculated measure against the given context and returns
     * the results.
     *
     * @param interpreterContext
     * @return an IResultSet result
     */
    public IResultSet executeToResultSet(InterpreterContext interpreterContext) throws InterpreterException
    {
        Block retBlock = null;
        // Calls without a session share the empty-string key, so their recursion checks see each
        // other's context sets.
        String sessionId = "";
        if (interpreterContext.getSession() != null)
        {
            sessionId = interpreterContext.getSession().getSessionId();
        }

        ArrayList<CrossJoinedSet> cachedContextSets = null;
        // The read lock covers only fetching the list; the same list object is later extended
        // under the write lock and stored back into the map.
        this.readWriteLock.readLock().lock();
        try
        {
            cachedContextSets = sessionToCachedContextSets.get(sessionId);
        }
        finally
        {
            this.readWriteLock.readLock().unlock();
        }

        if (cachedContextSets == null)
            cachedContextSets = new ArrayList<CrossJoinedSet>();
        else
        {
            // a context set already being evaluated means a recursive calculation
            CrossJoinedSet contextSet = interpreterContext.getContextSet();

            // notEqualCJS returning false means this context set is already being evaluated
            // further up the call chain, so the calculation refers back to itself for the same
            // cells and an error value is returned instead of recursing without end; for example,
            // a member defined as itself plus one re-enters here with the same context set and
            // hits this branch.
            for (int i = 0; i < cachedContextSets.size(); i++)
            {
                if (!CrossJoinedSet.notEqualCJS(contextSet, cachedContextSets.get(i)))
                {
                    retBlock = new Block(interpreterContext, TextValue.ERROR_VALUE);
                    return retBlock.toResultSet();
                }
            }
        }
        // -- get the value
        this.readWriteLock.writeLock().lock();
        // The write lock stays held for the whole evaluation; because the lock is reentrant, a
        // nested call on the same thread can still take both locks and reach the recursion check
        // above, while other threads wait until this evaluation finishes.
        try
        {
            // Pushing the context set before executing is what lets a nested call for the same set
            // detect the cycle.
            cachedContextSets.add(interpreterContext.getContextSet());
            sessionToCachedContextSets.put(sessionId, cachedContextSets);
            retBlock = executeToBlock(interpreterContext);
        }
        finally
        {
            // pop the contextSets
            popCachedContextSet(sessionId, cachedContextSets);
            // Popping in finally, before the lock is released, keeps the stack matched to the call
            // depth even when evaluation throws.
            this.readWriteLock.writeLock().unlock();
        }
        // verify the type for getting the result format
        IResultSet retRs = null;
        boolean hasValidCells = true;
        // The first object of the block decides how the result set is built.
        Object blockObj = retBlock.first();

        if (blockObj instanceof IMember)
        {
            // A member result with deferred value fetching has no cell values yet, so the secured
            // result set below is built from the block's evaluation sets instead.
            hasValidCells = !interpreterContext.isDeferredGettingValue();
        }

        if (hasValidCells)
        {
            String format = (String) getProperty(FORMAT_PROP_NAME);
            if (format != null)
            {
                // A pipelining block is materialized first so the result set holds actual cells
                // for the format to be set on.
                if (retBlock.isPipelining())
                    retBlock.materializePipeline();
                retRs = retBlock.toResultSet();
                applyFormatToCMResult(retRs);
            }
            else
            {
                retRs = retBlock.toResultSet();
            }
        }
        else
        {
            ArrayListInt mapSetsToEvalSets = new ArrayListInt();
            LongArrayList blockOrdMap = new LongArrayList();
            com.norbevia.xqe.runtree.olap.mdx.interpreter.Set[] evalSets = retBlock.getEvaluationSet(true, mapSetsToEvalSets, blockOrdMap, null);
            retRs = SecuredResultSetHelper.createSecuredResultSet(evalSets, null, interpreterContext, false);
            // The member is recorded on the result so its values can be fetched later by whoever
            // holds the result set.
            retRs.setCalculatedMemberResult((IMember) blockObj);
        }
        return retRs;
    }

    public void applyFormatToCMResult(IResultSet retRs)
    {
        // Each cell is cast to Cell, so the result set must hold interpreter cells; a null or
        // empty result set is skipped, and a missing format property changes no cell.
        String format = (String) getProperty(FORMAT_PROP_NAME);
        if (retRs != null && !retRs.isEmpty())
        {
            for (Iterator<ICell> it = retRs.iterator(); it.hasNext();)
            {
                Cell cell = (Cell) it.next();
                applyFormatToCMResult(cell, format);
            }
        }
    }

    public void applyFormatToCMResult(Cell cell, String format)
    {
        if (format != null)
        {
            cell.setCellFormat(format);
        }
    }

    /*
     * This method will interpret the CalculatedMemberResult node on the given
     * Interpreter context and with the tuple specifics that have already been
     * set up.
     *
     * @param interpreterContext
     *
     * @return Block - an error value block when the result is a set.
     */
    private Block executeToBlock(InterpreterContext interpreterContext) throws InterpreterException
    {
        // -- pre_eval
        Interpreter interpreter = new Interpreter(interpreterContext, null);

        interpreter.setInterpreterSubject(getUniqueName());

        Object calcMemResult = getCalcMemberResult(interpreterContext, interpreter);
        // The result is cast to Block here, so each expression form in getCalcMemberResult must
        // produce one.
        Block retBlock = (Block) calcMemResult;

        Object blockObj = retBlock.first();

        // A null first object skips all checks and the block is returned as is; scalars and Value
        // objects are kept, a set is not a valid cell value and becomes an error value, a
        // NullObject becomes a block holding null, and any other type raises an error naming the
        // cube and this member.
        if (blockObj != null)
        {
            if (blockObj instanceof Double || blockObj instanceof String || blockObj instanceof Integer || blockObj instanceof Boolean || blockObj instanceof Value)
            {
                // -- OK
                // do nothing
            }
            else if (blockObj instanceof com.norbevia.xqe.runtree.olap.mdx.interpreter.Set)
            {
                // -- fail
                retBlock = new Block(interpreterContext, TextValue.ERROR_VALUE);
            }
            else if (blockObj instanceof IMember || blockObj instanceof ITuple)
            {
                // Tuples always need their cell values fetched against the current tuple context,
                // and members need them unless fetching is deferred, in which case
                // executeToResultSet builds the result from evaluation sets.
                if (blockObj instanceof ITuple || !interpreterContext.isDeferredGettingValue())
                {
                    // -- need tuple specifics
                    retBlock.getValues(interpreterContext);
                }
            }
            else if (blockObj instanceof NullObject)
            {
                retBlock = new Block(interpreterContext, (Object) null);
            }
            else
            {
                // -- fail
                throw new InterpreterException("X01409", new String[] { interpreterContext.getCube().getName(), getUniqueName() });
            }
        }
        return retBlock;
    }

    public Object getCalcMemberResult(InterpreterContext interpreterContext, Interpreter interpreter) throws InterpreterException
    {
        Object calcMemResult = null;
        // Sources are tried in a fixed order: the runtree calculated member, then the runtree
        // value node, then the parsed tree by node type; the first one present wins, so a runtree
        // node hides any parsed calculation.
        if (this.runtreeCalculatedMember != null)
        {
            calcMemResult = getCalcMemberResultFromRuntreeCalcMember(interpreterContext);
        }
        else if (runtreeCalculationValue != null)
        {
            // The value node runs against the query's data context, and the interpreter object
            // inside its cubics wrapper is taken out as the result.
            calcMemResult = ((CubicsValue) runtreeCalculationValue.execute(interpreterContext.getXDataContext())).getCubicsObject();
        }
        else if (parsedCalculation instanceof ASTCharacterStringLiteral)
        {
            // A string literal is evaluated twice: first to obtain its text, which is then
            // unquoted, stored as calculationString, parsed as MDX and interpreted as the actual
            // calculation; a literal whose text is A + B thus yields the sum, not the text.
            calcMemResult = interpreter.interpretCalculation(parsedCalculation);
            // -- compile the string into AST
            String calculationStr = (String) calcMemResult;
            calculationStr = unescapeCalculationString(calculationStr);
            this.calculationString = calculationStr;
            // -- parse calculation
            InputStream inputStream;
            try
            {
                inputStream = new ByteArrayInputStream(calculationStr.getBytes(UTF_8));
            }
            catch (IOException e)
            {
                throw new MetadataException("X01499", new String[] { e.toString() }, e); //$NON-NLS-1$
            }
            MDXParser parser = new MDXParser(inputStream, UTF_8);
            try
            {
                ParseException e = parser.ValueExpression();
                if (e != null)
                {
                    throw e;
                }
            }
            catch (ParseException e)
            {
                throw new MetadataException("X01499", new String[] { e.toString() }, e); //$NON-NLS-1$
            }
            // -- interpret calculation
            interpreter = new Interpreter(interpreterContext, parser);
            // The second interpreter reads the freshly parsed tree from the parser and replaces
            // the one passed in, for this call only.
            try
            {
                calcMemResult = interpreter.interpretCalculation();
            }
            catch (InterpreterException interpreterException)
            {
                // Only error ids listed in errExceptions become an error value block; any other id
                // is rethrown, and the same rule is applied to both exception types here and in
                // the other branches.
                if (!errExceptions.contains(interpreterException.getID()))
                    throw interpreterException;
                calcMemResult = new Block(interpreterContext, TextValue.ERROR_VALUE);
            }
            catch (MDXEngineException mdxException)
            {
                if (!errExceptions.contains(mdxException.getID()))
                    throw mdxException;
                calcMemResult = new Block(interpreterContext, TextValue.ERROR_VALUE);
            }
        }
        else if (parsedCalculation instanceof ASTMDXNode)
        {
            // A generic MDX node is not interpreted: its text becomes calculationString and the
            // unquoted text itself is the result value.
            this.calculationString = ((ASTMDXNode) parsedCalculation).getText();
            calcMemResult = new Block(interpreterContext, unescapeCalculationString(this.calculationString));
        }
        else
        {
            try
            {
                // Any other parsed tree is interpreted directly by the interpreter set up in
                // executeToBlock.
                calcMemResult = interpreter.interpretCalculation(this.parsedCalculation);
            }
            catch (InterpreterException ie)
            {
                if (!errExceptions.contains(ie.getID()))
                    throw ie;
                calcMemResult = new Block(interpreterContext, TextValue.ERROR_VALUE);
            }
        }
        return calcMemResult;
    }

    private Object getCalcMemberResultFromRuntreeCalcMember(InterpreterContext interpreterContext) throws InterpreterException
    {
        Object calcMemResult = null;
        // A node without children holds a constant, returned as a one-value block without touching
        // the data context.
        if (this.runtreeCalculatedMember.getNumberChildren() == 0)
        {
            calcMemResult = new Block(interpreterContext, this.runtreeCalculatedMember.getValue());
        }
        else
        {
            // calculated member runtree shares data context with the query:
            // create a new interpreter context with the tuple set, then
            // ask the calculated member for the result
            // and push back the cache information from the
            // new interpreter context into the old one
            XDataContext dataContext = interpreterContext.getXDataContext();
            InterpreterContext oldContext = dataContext.getInterpreterContext();
            CrossJoinedSet cjs = interpreterContext.getContextSet();
            // The data context is shared with the running query, so a child interpreter context
            // for the current context set is installed for this call and the previous one is
            // restored in finally.
            dataContext.setInterpreterContext(new InterpreterContext(interpreterContext, cjs));

            // Child 0 holds the expression, as attached by generateXMdxCalculatedMember.
            XMdxNode xNode = (XMdxNode) this.runtreeCalculatedMember.getChild(0);
            try
            {
                calcMemResult = ((CubicsValue) xNode.execute(dataContext)).getCubicsObject();
            }
            catch (MDXEngineException e)
            {
                // A failure arrives either as an MDXEngineException wrapping an
                // InterpreterException or carrying the id itself; the wrapped id is checked when
                // present, and only ids in errExceptions turn into an error value.
                if (e.getCause() instanceof InterpreterException)
                {
                    InterpreterException ie = (InterpreterException) e.getCause();
                    if (errExceptions.contains(ie.getID()))
                    {
                        calcMemResult = new Block(interpreterContext, TextValue.ERROR_VALUE);
                    }
                    else
                    {
                        throw e;
                    }
                }
                else
                {
                    if (errExceptions.contains(e.getID()))
                    {
                        calcMemResult = new Block(interpreterContext, TextValue.ERROR_VALUE);
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
            finally
            {
                // The cache is read from the child context before the old context is restored,
                // since afterwards getInterpreterContext would return the old one; both the old
                // and the caller's contexts receive it so work done here is not lost.
                com.norbevia.xqe.runtree.olap.mdx.interpreter.CalculationCache currentCalculationCache = dataContext.getInterpreterContext().getCalculationCache();
                oldContext.setCalculationCache(currentCalculationCache);
                interpreterContext.setCalculationCache(currentCalculationCache);

                dataContext.setInterpreterContext(oldContext);
            }
        }

        return calcMemResult;
    }

    private void popCachedContextSet(String sessionId, ArrayList<CrossJoinedSet> cachedContextSets)
    {
        // Removes the most recent entry, matching the push in executeToResultSet; once the stack
        // is empty the session's entry is dropped so the map does not keep idle sessions.
        if (cachedContextSets.size() > 0)
            cachedContextSets.remove(cachedContextSets.size() - 1);

        if (cachedContextSets.isEmpty())
            sessionToCachedContextSets.remove(sessionId);
    }

    public static String unescapeCalculationString(String calculationString)
    {
        // One layer of enclosing quotes is stripped only when the trimmed text starts and ends
        // with the same quote kind, then doubled inner quotes are collapsed, so 'Sum(''x'')'
        // becomes Sum('x'); other text is returned untrimmed, and the input must be non-null since
        // trim is called on it.
        if (calculationString.trim().startsWith(SINGLE_QUOTE) && calculationString.trim().endsWith(SINGLE_QUOTE))
        {
            calculationString = calculationString.trim();
            // After trimming, lastIndexOf finds the closing quote as the final character.
            calculationString = calculationString.substring(1, calculationString.lastIndexOf('\''));
            calculationString = unescapeQuotes(calculationString, '\'');
        }
        else if (calculationString.trim().startsWith(DOUBLE_QUOTE) && calculationString.trim().endsWith(DOUBLE_QUOTE))
        {
            calculationString = calculationString.trim();
            calculationString = calculationString.substring(1, calculationString.lastIndexOf('"'));
            calculationString = unescapeQuotes(calculationString, '"');
        }
        return (calculationString);
    }

    /**
     * Collapse doubled quote characters into single ones
     *
     * @param input
     * @param quote
     */
    public static String unescapeQuotes(String input, char quote)
    {
        StringBuilder buff = new StringBuilder();
        boolean justSeenQuote = false;
        // a little state machine here. We want to write (not skip) a character
        // if: 1. it is not a quote character; or 2. its the first one.
        // We want to skip a character if: it is a quote character and it is not
        // the first one.
        for (int i = 0; i < input.length(); i++)
        {
            char c = input.charAt(i);
            // With quote ', a''b gives a'b, and ''' gives '' because the third quote counts as a
            // first one again after the skipped second.
            if (c == quote)
            {
                if (!justSeenQuote)
                {
                    buff.append(c);
                    justSeenQuote = true;
                }
                else
                {
                    justSeenQuote = false;
                }
            }
            else
            {
                buff.append(c);
                justSeenQuote = false;
            }
        }
        return (buff.toString());
    }

    public IResultSet fetchTupleValues(CrossJoinedSet cjs, InterpreterContext interpreterContext) throws InterpreterException
    {
        // This is a tuple specific getValue request. So the tupleSets need to
        // be set on the context.
        ICube cube = this.getDimension().getCube();
        IResultSet retResultSet = null;
        // The selection cache is used only when the cube also implements CalculationCache;
        // otherwise the calculation runs for the given cjs.
        if (cube instanceof CalculationCache)
        {
            // Break the CJS into selections on each dimension to find out if
            // this calc has already been
            // run against a larger set of Selections.
            List<IDimension> dimsList = cube.getDimensions();
            Dimension[] dims = dimsList.toArray(new Dimension[0]);
            // One member set per dimension of the cube, in dimension order, so arrays from
            // different calls line up index by index.
            HashSet<IMember>[] selections = cjs.selectionsInDimensions(dims);

            HashMap<IMember, HashMap<HashSet<IMember>[], IResultSet>> calcSelectionsToResults = ((CalculationCache) cube)
                                    .getCalcsToSelectionsToResults();
            // Results are keyed first by this member, then by the selection arrays it has run for;
            // Java arrays hash by identity, so each run adds its own entry and reuse is found by
            // scanning rather than by lookup.
            HashMap<HashSet<IMember>[], IResultSet> selectionsToResults = calcSelectionsToResults.get(this);
            if (selectionsToResults != null)
            {
                Iterator<HashSet<IMember>[]> selIt = selectionsToResults.keySet().iterator();
                while (!cjs.isEmpty() && selIt.hasNext())
                {
                    HashSet<IMember>[] alreadyRunSelection = selIt.next();
                    boolean subset = true;
                    // An earlier run covers this request when each of its dimension sets contains
                    // the requested members; for example, an earlier run over years {2020, 2021}
                    // and region {East} covers a request for {2021} and {East}.
                    for (int i = 0; subset && i < selections.length; i++)
                    {
                        if (!alreadyRunSelection[i].containsAll(selections[i]))
                        {
                            subset = false;
                        }
                    }

                    if (subset)
                    {
                        // reuse the earlier result and empty the cjs so the
                        // calculation is not run again
                        retResultSet = selectionsToResults.get(alreadyRunSelection);
                        // Replacing cjs with an empty set ends the scan and skips the execution
                        // below.
                        cjs = new CrossJoinedSet(new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set[0]);
                    }
                }
            }

            // With a cjs that was empty on entry, neither reuse nor execution happens and null is
            // returned.
            if (!cjs.isEmpty())
            { // Always true without the cache.
                InterpreterContext newInterpreterContext = new InterpreterContext(interpreterContext, cjs);
                // -- set the context
                retResultSet = executeToResultSet(newInterpreterContext);
                // -- set the LocalCache properly
                interpreterContext.setCalculationCache(newInterpreterContext.getCalculationCache());
                // even if we just ran the calculated member for
                // the full selection
                // we still keep track of how much we ran
                if (selectionsToResults == null)
                {
                    selectionsToResults = new HashMap<HashSet<IMember>[], IResultSet>();
                    calcSelectionsToResults.put(this, selectionsToResults);
                }
                // The result is stored under the selections just run, so a later request for a
                // subset can reuse it.
                selectionsToResults.put(selections, retResultSet);
            }
        }
        else
        {
            // This is what we do without the cache.
            InterpreterContext newInterpreterContext = new InterpreterContext(interpreterContext, cjs);
            // Unlike the cached path, this branch names this member as the subject on the new
            // context before running.
            newInterpreterContext.setInterpreterSubject(getUniqueName());
            // -- set the context
            retResultSet = executeToResultSet(newInterpreterContext);
            // -- set the LocalCache properly
            interpreterContext.setCalculationCache(newInterpreterContext.getCalculationCache());
        }
        return retResultSet;
    }

    @Override
    public Object getBusinessKey()
    {
        // A business key comes only from an original member that is an extended calculated member;
        // otherwise there is none.
        IMember origCalcMember = getOriginalCalculatedMember();
        if (origCalcMember != null && origCalcMember.isExtendedCalculatedMember())
        {
            return origCalcMember.getBusinessKey();
        }
        return null;
    }

    @Override
    public String getDescription()
    {
        // Same delegation as getBusinessKey, falling back to the inherited description.
        IMember origCalcMember = getOriginalCalculatedMember();
        if (origCalcMember != null && origCalcMember.isExtendedCalculatedMember())
        {
            return origCalcMember.getDescription();
        }
        return super.getDescription();
    }

    public void setFormatId(FormatId format)
    {
        this.formatId = format;
    }

    private MDXParser parseValueExpression(String valueExpression, IXQENodeFactory nodeFactory)
    {
        MDXParser parser = null;
        // Unlike parseCalculationString, this returns the parser itself so the caller can take the
        // root node built with the given factory.
        valueExpression = unescapeCalculationString(valueExpression);
        InputStream inputStream;
        try
        {
            inputStream = new ByteArrayInputStream(valueExpression.getBytes(UTF_8));
            parser = new MDXParser(inputStream, UTF_8);
            parser.setNodeFactory(nodeFactory);
            ParseException e = parser.ValueExpression();
            if (e != null)
            {
                throw e;
            }
        }
        catch (UnsupportedEncodingException exec)
        {
            throw new MetadataException("X01499", new String[] { exec.toString() }, exec); //$NON-NLS-1$
        }
        catch (ParseException e)
        {
            throw new MetadataException("X01499", new String[] { e.toString() }, e); //$NON-NLS-1$
        }
        return parser;
    }

    public XMdxCalculatedMember generateXMdxCalculatedMember(String mdxExpression, RequestEnvironment reqEnv)
    {
        // Steps run in order: prepare a planning environment, create and index the calculated
        // member node, parse the expression with that environment's node factory, attach the
        // parsed root as the node's only child, then apply transformations to the tree.
        PlanningEnvironment planEnv = prepareEnvironment(reqEnv);
        IXQENodeFactory nodeFactory = planEnv.getNodeFactory();
        // node id of a calculated member runtree node
        XMdxCalculatedMember xNode = (XMdxCalculatedMember) nodeFactory.createNode(XNodeTypeEnum.XMDXCALCULATEDMEMBER);
        xNode.addToIndex();
        MDXParser parser = parseValueExpression(mdxExpression, planEnv.getNodeFactory());
        xNode.addChild((IXQEQueryNode) parser.getParsedRootNode());

        TransformationEngine.getInstance().applyTransformations(xNode, planEnv);

        return xNode;
    }

    private PlanningEnvironment prepareEnvironment(RequestEnvironment reqEnv)
    {
        // A minimal prepare command carrying a fresh UID as request id is built so the request
        // environment can extract its parameters before the planning environment is set up from
        // it.
        Element commandElement = DocumentHelper.createElement(PREPARE);
        Element requestIDElement = commandElement.addElement("requestID"); //$NON-NLS-1$
        String requestID = new UID().toString();
        requestIDElement.addAttribute("value", requestID); //$NON-NLS-1$

        QueryEngine.getInstance().configureRequestEnvironment(reqEnv);
        reqEnv.extractParametersFromCommand(commandElement);
        PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);
        return planEnv;
    }

    /**
     * Per-cube results of getV5UniqueName, created on first use.
     */
    HashMap<String, String> uniqueNamesMap;

    /***
     * Get the V5 Unique Name of the Calculated member that is specific to the given cubeName.
     *
     * @param cubeName
     */
    public String getV5UniqueName(String cubeName)
    {
        // The first call only creates the cache; later calls return a cached name for the cube
        // when one is present.
        if (uniqueNamesMap == null)
            uniqueNamesMap = new HashMap<String, String>();
        else
        {
            String v5UniqueName = uniqueNamesMap.get(cubeName);
            if (v5UniqueName != null)
                return v5UniqueName;
        }

        String v5UniqueName = this.getV5UniqueName();

        String leftPart = UniqueNameGenerator.extractLeftPartFromNorbeviaMUN(v5UniqueName);
        String rightPart = UniqueNameGenerator.extractRightPartFromNorbeviaMUN(v5UniqueName);

        // The first part of the left half names the cube; when it differs it is replaced by
        // cubeName and the name rebuilt with the right half unchanged, so parts {"A", ...} for
        // cubeName "B" become {"B", ...}; a name without a left part is returned as is and not
        // cached.
        if (leftPart != null)
        {
            try
            {
                String[] parts = UniqueNameParser.parse(leftPart);
                if (!parts[0].equals(cubeName))
                {
                    // we don't compare right part
                    parts[0] = cubeName;
                    String updatedLeftPart = UniqueNameGenerator.createUniqueName(parts);
                    v5UniqueName = UniqueNameGenerator.joinModelPhysicalParts(updatedLeftPart, rightPart);
                }
            }
            catch (UniqueNameParserException e)
            {
                throw new RuntimeException(" Unable to parse: " + v5UniqueName + " for the cube name."); //$NON-NLS-1$//$NON-NLS-2$
            }
            if (v5UniqueName != null)
                uniqueNamesMap.put(cubeName, v5UniqueName);
        }
        return v5UniqueName;
    }

    // ---------------------------------------------------------------------
    // private constants
    // ---------------------------------------------------------------------
    private static final String RIGHT_BRACE = "]"; //$NON-NLS-1$
    private static final String SINGLE_QUOTE = "'"; //$NON-NLS-1$
    private static final String PARSER = "parser : "; //$NON-NLS-1$
    private static final String PREPARE = "prepare"; //$NON-NLS-1$

    // error ids that turn into an error value instead of a thrown exception
    private final Set<Long> errExceptions = new HashSet<>(Arrays.asList(new Long[] { 1L, 2L, 3L, 4L }));

    /**
     * Per-session stack of context sets that this member is currently evaluating, used by
     * executeToResultSet to detect a calculation that re-enters itself.
     */
    ConcurrentMap<String, ArrayList<CrossJoinedSet>> sessionToCachedContextSets = null;
    /**
     * Guards the fetching, pushing and popping of those stacks; its write lock is held for a whole
     * evaluation.
     */
    private ReentrantReadWriteLock readWriteLock = null;

    private static final String UTF_8 = "UTF-8";

    private static final String DOUBLE_QUOTE = "\"";

    String originalV5UniqueName = null;
    String originalUniqueName = null;

    public void setOriginalV5Name(String uname)
    {
        this.originalV5UniqueName = uname;

        // Only derive the formatId when a name is given.
        if (uname != null)
        {
            // The format id is derived from the original name within this member's level.
            this.formatId = ROLAPCalculatedMember.getFormatId(uname, this.getLevel());
        }
        // else--> we still use the old formatId.
    }

    public void setOriginalUniqueName(String uname)
    {
        this.originalUniqueName = uname;
    }

    public FormatId getFormatId()
    {
        return this.formatId;
    }

    public String getOriginalV5Name()
    {
        return this.originalV5UniqueName;
    }

    public String getOriginalUniqueName()
    {
        return this.originalUniqueName;
    }

    /**
     * Set by callers; getBusinessKey and getDescription delegate to it when it is an extended
     * calculated member.
     */
    IMember originalCalculatedMember = null;

    public void setOriginalCalculatedMember(IMember calculatedMember)
    {
        this.originalCalculatedMember = calculatedMember;
    }

    public IMember getOriginalCalculatedMember()
    {
        return this.originalCalculatedMember;
    }

    /**
     * Optional per-locale captions, consulted first by getCaption.
     */
    private ILocalizedString lzCaption = null;

    public void setLocalizedCaption(ILocalizedString caption)
    {
        this.lzCaption = caption;
    }

    public ILocalizedString getLocalizedCaption()
    {
        return this.lzCaption;
    }

    @Override
    public String getCaption()
    {
        /* return the caption for the run locale if available,
         * otherwise the default caption
         */
        Locale l = ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
        // The run locale is read from the request environment of the current execution; when no
        // localized caption exists for it, the default caption is used.
        String locale = LocaleConverter.localeToStr(l);
        ILocalizedString lcCaption = getLocalizedCaption();
        String runLocaleCaption = null;
        if (lcCaption != null)
            runLocaleCaption = lcCaption.toString(locale);
        if (runLocaleCaption == null)
            runLocaleCaption = super.getCaption();
        return runLocaleCaption;
    }

    public static boolean getQSReturnCalculatedMemberLUN()
    {
        // Read from the shared cube manager configuration on each call.
        return ROLAPCubeManager.getInstance().getConfig().isCalculatedMemberLUNReturned();
    }
}
