package com.norbevia.xqe.runtree.olap.mdx.functions.string;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.ast.mdx.parser.Node;
import com.norbevia.xqe.ast.mdx.parser.ParseException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.rmi.server.UID;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * STRTOVALUE MDX function
 */
public class StrToValue implements Function {
    
    private static final String STRTOVALUE_FUNCTION_NAME = "StrToValue"; //$NON-NLS-1$    
    private final static String UTF_8_STR = "UTF-8"; //$NON-NLS-1$
    private static final String CONSTRAINED_STR = "CONSTRAINED"; //$NON-NLS-1$
    /**
     * Error trace logger
     */
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);    

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getArguments()
	 */
	public Class<?>[][] getArguments() {
		// One signature: the expression string plus the optional CONSTRAINED keyword as a string.
		return new Class[][]{new Class[] {String.class, String.class}};
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments()
	 */
	public int getMaxNumberOfArguments() {
		return 2;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	public String getName() {
		return STRTOVALUE_FUNCTION_NAME;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getReturnType()
	 */
	public Class<?> getReturnType() {
		return ResultSet.class;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getSubjectType()
	 */
	public Class<?> getSubjectType() {
		return String.class;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(java.lang.Object, com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher)
	 */
	public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException {
        // this function has 2 parameters 1. - the expression and 2. the optional constrained
        if(parameterFetcher.getParameterCount() > 2){
            // More than two arguments is rejected before any argument is evaluated, so an extra
            // argument never runs the embedded expression.
            throw new InterpreterException("X01517", new String[] {"1, 2", getName()}); //$NON-NLS-1$ //$NON-NLS-2$
        }        
        // now obtain the second parameter if exist (value must be equal CONSTRAINED)
        boolean constrained = false;
        if(parameterFetcher.getParameterCount() == 2){
            // Only the first value of the second argument is examined; any further values in that
            // block are ignored.
            Block constrainedBlock = (Block)parameterFetcher.getParameter(1);
            // we fetch the first value of the block and don't care about the rest - only constrained that is important
            Object parameter2 = constrainedBlock.first();
            // The keyword match ignores case, so "constrained" and "Constrained" both enable
            // constraining.
            if(parameter2 instanceof String && ((String)parameter2).equalsIgnoreCase(CONSTRAINED_STR)){
                constrained = true;
            } else if(parameter2 instanceof Value){
                Value v = (Value)parameter2;
                // A null Value is rejected rather than treated as "not constrained"; once a second
                // argument is given it must be CONSTRAINED.
                if(v.isNull()){
                    throw new InterpreterException("X01490", new String[] {parameter2.toString(), getName(), CONSTRAINED_STR}); //$NON-NLS-1$
                } else{
                    String param2String = v.getString();
                    if(param2String.equalsIgnoreCase(CONSTRAINED_STR)){
                        constrained = true;
                    } else{
                        throw new InterpreterException("X01490", new String[] {parameter2.toString(), getName(), CONSTRAINED_STR}); //$NON-NLS-1$    
                    }
                }
            } else{
                // Anything other than a String or a Value, or a String that is not CONSTRAINED,
                // fails with the same X01490 error.
                throw new InterpreterException("X01490", new String[] {parameter2.toString(), getName(), CONSTRAINED_STR}); //$NON-NLS-1$
            }            
        }
		// Only the first value of the expression block is used, so a multi-valued first argument
		// runs just one expression.
		Block expressionBlock = (Block)parameterFetcher.getParameter(0);
		String expression = null;
		Object b1Obj = expressionBlock.first();
		if(b1Obj instanceof Value){
			Value v = (Value)b1Obj;
			if(v.isNull()){
				// A null expression fails here instead of being parsed as an empty string.
				throw new InterpreterException("X01490", new String[] {"(null)", getName(), "CMP_TYPESTRING"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else{
				expression = v.getString();
			}
		} else{
			// This cast assumes a non-Value first element is a String; any other type raises
			// ClassCastException.
			expression = (String)expressionBlock.first();
		}		
		//the expression may be wrapped in single quotes - remove the first and last char
        if(expression.startsWith("'")){ //$NON-NLS-1$
            // Strips one character from each end whenever the text starts with a quote, without
            // checking the last character: "'[A].[B]'" becomes "[A].[B]".
            expression = expression.substring(1, expression.length() - 1);
        }
		
		//get the request environment so we can thread it through to the planner
		RequestEnvironment reqEnv = (RequestEnvironment)parameterFetcher.getInterpreterContext().getXDataContext().getEnvironment().getRequestEnvironment();
		// The expression is planned with the parent's request environment, so its request-level
		// parameters carry over to the inner query.
		XMdxLocal xNode = generateRuntree(expression, reqEnv);
        InterpreterContext ic = parameterFetcher.getInterpreterContext();
        XDataContext dataContext = ic.getXDataContext();
        //xNode.execute() is expecting an XDataContext, not an InterpreterContext
        Block result = (Block)((CubicsValue)xNode.execute(dataContext)).getCubicsObject();
        if(constrained){
            // Without CONSTRAINED the inner result is returned as is, whatever its cell type.
            result = constrainResult(expression, result, parameterFetcher.getInterpreterContext());
        }
		return result;
	}
	
    /**
     * It always returns a new Block containing the expression result as the only child. Its cells hold DoubleValue
     * values, or the error value where a cell cannot be converted to a number.
     * 
     * @param expression
     * @param result
     * @param interpreterContext
     * @return the constrained block
     * @throws InterpreterException
     */
    protected Block constrainResult(String expression, Block result, InterpreterContext interpreterContext) throws InterpreterException{
        //we have to create a new block
        
        Block[] childBlocks = {result};
        // The original result becomes the only child, so the returned block keeps the same shape
        // while its cells are replaced.
        Block retBlock = new Block(interpreterContext, childBlocks);
        //must be a CELL
        Object cellValue = result.getDefaultValue();
        if(cellValue instanceof String){
            try{
                // The default value is converted before the cells because empty cells show the
                // default; a non-numeric string there becomes the error value.
                retBlock.setDefaultValue(Double.valueOf((String)cellValue));
            } catch(NumberFormatException e){
                mErrorLogger.log(e);
                retBlock.setDefaultValue(TextValue.ERROR_VALUE);
            }    
        } else if(cellValue instanceof Value){
            try{
                DoubleValue v = DataValueFactory.createDoubleValue();
                v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
                // getDouble may throw for non-numeric values; any exception leads to the error
                // value instead of failing the whole query.
                v.set(((Value)cellValue).getDouble());
                retBlock.setDefaultValue(v);
            }catch(Exception e){
                mErrorLogger.log(e);
                retBlock.setDefaultValue(TextValue.ERROR_VALUE);
            }
        } else if(cellValue instanceof Double || cellValue instanceof Integer){
            //keep the value
        } else{
            //obtained something we did not expect from the query engine server
            retBlock.setDefaultValue(TextValue.ERROR_VALUE);
        }
        
        // Each cell is converted with the same rules as the default value above.
        BlockIterator blockIter = new BlockIterator(childBlocks);
        while (blockIter.hasNext()) {
            Object[] blockObj = (Object[])blockIter.next();
            cellValue = blockObj[0];
            if(cellValue instanceof String){
                try{
                    // Double.valueOf accepts strings like "12.5" or "1e3", but "abc" throws and
                    // that cell becomes the error value.
                    retBlock.add(blockIter, Double.valueOf((String)cellValue));
                } catch(NumberFormatException e){
                    mErrorLogger.log(e);
                    retBlock.add(blockIter, TextValue.ERROR_VALUE);
                }    
            } else if(cellValue instanceof Value){
                try{
                    DoubleValue v = DataValueFactory.createDoubleValue();
                    v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
                    v.set(((Value)cellValue).getDouble());
                    retBlock.add(blockIter, v);
                }catch(Exception e){
                    mErrorLogger.log(e);
                    retBlock.add(blockIter, TextValue.ERROR_VALUE);
                }
            } else if(cellValue instanceof Double || cellValue instanceof Integer){
                //keep the value
            } else{
                //obtained something we did not expect from the query engine server
                retBlock.add(blockIter, TextValue.ERROR_VALUE);
            }
        }
        return retBlock;
    }
	
	protected PlanningEnvironment prepareEnvironment(RequestEnvironment reqEnv){
        //we are not using an actual command element, so a prepare element is constructed
        //to pass in for the request level parameters
        Element commandElement = DocumentHelper.createElement("prepare"); //$NON-NLS-1$
        Element requestIDElement = commandElement.addElement("requestID"); //$NON-NLS-1$
        // A fresh UID gives each inline planning pass its own request id, separate from the parent
        // request.
        String requestID = new UID().toString();
        requestIDElement.addAttribute("value", requestID); //$NON-NLS-1$
        // The synthetic prepare element is loaded into the shared request environment before
        // planning reads it.
        reqEnv.extractParametersFromCommand(commandElement);
        
        PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);
        return planEnv;
	}
	
	/**
	 * Produces a runtree representing the parsed expression without consulting the 
	 * local packagetree cache. In essence, a fully inline execution.
	 * 
	 * @param mdxExpression MDX expression to be parsed and represented as a runtree
	 * @param reqEnv The RequestEnvironment of the parent MDX.
	 * @return the runtree node holding the parsed expression
	 */
	protected XMdxLocal generateRuntree(String mdxExpression, RequestEnvironment reqEnv){
		XMdxLocal xNode = null;
        
        PlanningEnvironment planEnv = prepareEnvironment(reqEnv);
        
        Writer logWriter = planEnv.getCurrentTraceWriter();
        
        //create our node without internal initialization
		IXQENodeFactory nodeFactory = planEnv.getNodeFactory(); 
		// The node is built through the factory without internal initialization and then
		// registered in the index before children are attached.
		xNode = (XMdxLocal)nodeFactory.createNode(XNodeTypeEnum.XMDXLOCAL);
		xNode.addToIndex();
		InputStream inputStream;
		try {
			// The parser reads bytes, so the expression is encoded as UTF-8 here and decoded with
			// the same charset below.
			inputStream = new ByteArrayInputStream(mdxExpression.getBytes(UTF_8_STR));                        
		} catch (IOException e) {
			throw new MetadataException("X01499", new String[]{e.toString()}, e);
		}
		//This parser is our own, no shared data, so its probably safe to use without synchronizing
		MDXParser parser = new MDXParser(inputStream, UTF_8_STR);
		parser.setNodeFactory(planEnv.getNodeFactory());
		try {
            // ValueExpression returns a parse error rather than throwing it, so it is rethrown to
            // reach the ParseException handler.
            ParseException e = parser.ValueExpression();
            if(e != null){
                throw e;
            }
			MDXParserVisitor v = new MDXParserVisitor(parser);
			Node child = v.getBaseRootNode();
			xNode.addChild((IXQEQueryNode)child);
			// Transformations run after the parsed child is attached, because they operate on the
			// whole tree rooted at xNode.
			TransformationEngine.getInstance().applyTransformations(xNode, planEnv);
			//the node is executed later by the caller
		} catch (ParseException e) {
			throw new MetadataException("X01499", new String[]{e.toString()}, e);
		} catch (Throwable e) {
			// Every other failure, including runtime errors from the transformations, is wrapped
			// as an MDX execution failure.
			throw new XQERuntimeException(XQEMessageKeys.MDX_ExecutionFailed, e);
		} finally {
            // The trace writer is closed on every path, including failures; a close error is only
            // logged so it cannot hide the original exception.
            if (logWriter != null) {
                try {
                    logWriter.close();
                } catch (IOException e) {
                    mErrorLogger.log(e);
                }
            } 
        }
		return xNode;
	}
	
    /**
     * Exposes the protected root node of the base visitor so generateRuntree can attach the parsed
     * tree.
     */
    protected static class MDXParserVisitor extends MDXParserVisitorBase {
        
        public MDXParserVisitor(MDXParser p) {
            super(p);
        }
        
        public Node getBaseRootNode() {
            return getRootNode();
        }
    }
}
