/*
 * Replaces the string expression in a set specification with something the runtree can run, during
 * pass 1. passesNodeCondition admits only nodes whose child at index 1 is an
 * XMdxStringValueExpression holding no MDX AST nodes other than string literals, and apply relies
 * on that for its cast. apply first picks local or remote processing, then evaluates in a pushed
 * data context. Locally it parses the unquoted string as an MDX set and puts the AST in place of
 * the expression. Remotely it puts an XMdxSetTerminal there, bound either to a matching plan node
 * or to the set string.
 */
package com.norbevia.xqe.transformation.mdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTCharacterStringLiteral;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXNode;
import com.norbevia.xqe.ast.mdx.parser.MDXNodeTypeEnum;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSetTerminal;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXParserUtility;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.MDXEngineException;
import com.norbevia.xqe.runtree.olap.mdx.XMdxMemberPropertyDefinition;
import com.norbevia.xqe.runtree.olap.mdx.XMdxSetSpecification;
import com.norbevia.xqe.runtree.olap.mdx.XMdxSetTerminal;
import com.norbevia.xqe.runtree.olap.mdx.XMdxStringValueExpression;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * This transformation generates an AST for a set expression string in a named set.
 */
public class GenerateNamedSetAST extends Transformation
{
	/** Variable definition for a single quote */
	public static final String SINGLE_QUOTE = "'";

	/** Variable definition for an escaped (doubled) single quote */
	public static final String DOUBLE_QUOTE = "''";
	
	public static final String STREXECUTIONLOCATION = "EXECUTION_LOCATION";
	
	public static final String STRLOCAL = "LOCAL";
	
	public static final String STRREMOTE = "REMOTE";
	
	public GenerateNamedSetAST()
	{
		mName = "Generates an AST for a named set expression string.";
		mPassNumbers = new int[] {1};
		mTypes = new int[] {XNodeTypeEnum.XMDXSETSPECIFICATION};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XMdxStringValueExpression expressionNode = (XMdxStringValueExpression)node.getChild(1);
		IXQEQueryNode localNode = node.getAncestorOfType(XNodeTypeEnum.XMDXLOCAL);
		MDXSetTerminal setTerminalPlanNode = null;
		// The MDX query comes from the enclosing XMdxLocal; when it is null the execution location
		// property decides instead.
		MDXQuery mdxQuery = ((XMdxLocal)localNode).getMDXQuery();
		//process locally unless the set is found in the MDX query or the execution location is REMOTE
		Boolean localProcessing = true;
		// With an MDX query present, only a matching set name switches to remote processing, and
		// no EXECUTION_LOCATION property is read.
		if (mdxQuery != null)
		{
			int[] nodeTypes = new int [1];
			nodeTypes[0] = OLAPNodeTypeEnum.MDX_SET_TERMINAL;
			List<IXQEQueryNode> nodes = mdxQuery.getDescendantsOfTypesOrdered(nodeTypes, false);
			//step thru the list and check the name
			if (nodes.size() > 0)
			{
				// The set name is the text of the node three levels down, following the first
				// child at each level.
				String name = ((ASTMDXNode)((XMdxSetSpecification)node).getChild(0).getChild(0).getChild(0)).getText();
				// The first set terminal whose name equals the set name is kept in
				// setTerminalPlanNode; if none matches, localProcessing stays true and the local
				// branch never reads that variable.
				for (int i = 0; i < nodes.size(); i++)
				{
					setTerminalPlanNode = (MDXSetTerminal) nodes.get(i);
					if (name.equals(setTerminalPlanNode.getName()))
					{
						localProcessing = false;
						break;
						
					}
				}
			}
		}
		else if (node.getNumberChildren() > 2)
		{
			IXQEQueryNode childNode = node.getChild(2);
			if (childNode instanceof XMdxMemberPropertyDefinition)
			{
				XMdxMemberPropertyDefinition propertyNode = (XMdxMemberPropertyDefinition)childNode;
				// The property is read only when it has exactly two children, a name node and a
				// value expression.
				if (propertyNode.getNumberChildren() == 2)
				{
					String propName = null;
					if (propertyNode.getChild(0) instanceof ASTMDXNode)
					{
						propName = ((ASTMDXNode) propertyNode.getChild(0)).getText();
						if (!propName.equalsIgnoreCase(STREXECUTIONLOCATION))
						{
                            // Any property name other than EXECUTION_LOCATION is rejected, with
                            // the given name and the expected one as message arguments.
                            throw new MDXEngineException("X01433", new String[] { propName, STREXECUTIONLOCATION });
						}
						if (propertyNode.getChild(1) instanceof XMdxStringValueExpression)
						{
							IXQEQueryNode strNode = propertyNode.getChild(1).getChild(0).getChild(0); 
							if (strNode instanceof ASTMDXNode)
							{
								String propString = ((ASTMDXNode) strNode).getText();
								// Drops the first and last characters, the quotes of the literal,
								// so 'Remote' becomes Remote, which then matches REMOTE ignoring
								// case.
								propString = propString.substring(1, propString.length() - 1);
								if (propString.equalsIgnoreCase(STRREMOTE))
								{
									localProcessing = false;
								}
								else if (propString.equalsIgnoreCase(STRLOCAL))
								{
									localProcessing = true;
								}
								else
								{
                                    // Any other value is rejected, with the two accepted values
                                    // listed as REMOTE, LOCAL.
                                    throw new MDXEngineException("X01433", new String[] { propString, STRREMOTE + ", " + STRLOCAL });
								}
							}
						}
					}
				}	
			}	
		}
		
		ExecutionEnvironment execEnv = environment.getExecutionEnvironment();
		// The string expression is evaluated in its own data context, popped in finally even when
		// parsing fails.
		XDataContext dataContext = execEnv.pushDataContext();
		try
		{
			//Evaluate the set string and parse it into an AST
			if (localProcessing)
			{
				String setString = expressionNode.execute(dataContext).toString();
				//Replace '' with '
				setString = setString.replaceAll(DOUBLE_QUOTE, SINGLE_QUOTE);
				// After unescaping, a string whose first non-blank character is a quote is cut to
				// the text between its first and last quotes, so '{[A].[B]}' becomes {[A].[B]}.
				if (setString.trim().indexOf('\'') == 0)
					setString = setString.substring(setString.indexOf('\'') + 1, setString.lastIndexOf('\''));

				MDXQueryNode setExpression = MDXParserUtility.parseMDX(setString, environment, MDXParserUtility.ParseType.SET);

				node.exchangeChildNode(expressionNode, setExpression, false);
			}
			else
			{
				//process remotely using either the set terminal plan node or the set string
				IXQENodeFactory nodeFactory = environment.getNodeFactory();
				XMdxSetTerminal xNode = (XMdxSetTerminal)nodeFactory.createNode(XNodeTypeEnum.XMDXSETTERMINAL);
				// A matched plan node takes priority; the string is evaluated only when no set
				// terminal matched.
				if (setTerminalPlanNode != null)
					xNode.setPlanNode(setTerminalPlanNode);
				else
				{
					String setString = expressionNode.execute(dataContext).toString();
					//Replace '' with '
					setString = setString.replaceAll(DOUBLE_QUOTE, SINGLE_QUOTE);
					if (setString.trim().indexOf('\'') == 0)
						setString = setString.substring(setString.indexOf('\'') + 1, setString.lastIndexOf('\''));
					xNode.setMDXStatement(setString);
				}
				node.exchangeChildNode(expressionNode, xNode, false);
				// The local node is looked up after the exchange because xNode has no ancestors
				// until it is in the tree.
				xNode.setLocalNode((XMdxLocal)xNode.getAncestorOfType(XNodeTypeEnum.XMDXLOCAL));

			}
		} 
		finally
		{
			execEnv.popDataContext(dataContext);
		}
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		if (node.getNumberChildren() < 2)
		{
			traceQueryCondition(false, "GenerateNamedSetAST not applied because there are less than 2 child nodes in the tree", trace);
			return false;
		}
		
		IXQEQueryNode expressionNode = node.getChild(1);
		if (!(expressionNode instanceof XMdxStringValueExpression))
		{
			traceQueryCondition(false, "GenerateNamedSetAST not applied because expression node is not a string.", trace);
			return false;
		}
		
		List<IXQEQueryNode> nodes = expressionNode.getDescendantsOfCategory(MDXNodeTypeEnum.CATEGORY_MDX_AST_NODE, false);
		
		// An empty descendant list passes, as does one made only of string literals; any other MDX
		// AST node below the expression blocks the transformation.
		if (nodes.size() > 0)
		{
			for (int i = 0; i < nodes.size(); i++)
			{
				if (!(nodes.get(i) instanceof ASTCharacterStringLiteral))
				{
					traceQueryCondition(false, "GenerateNamedSetAST not applied because there are still MDX AST child nodes in the tree.", trace);
					return false;
				}
			}
		}
		
        traceQueryCondition(true, "GenerateNamedSetAST applied.", trace);
        return true;
	}
}
