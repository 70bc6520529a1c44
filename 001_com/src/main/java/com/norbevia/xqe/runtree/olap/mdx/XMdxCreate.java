/*
 * Runs an MDX CREATE statement found directly under an XMdxLocal node and registers the new
 * calculated member or named set in the interpreter session. Child 0 is a formula specification,
 * and its first child decides the branch. A calculated member is built by its own node and added
 * to the session as is. A named set first resolves its cube, makes it the current cube and
 * installs a starting context of each hierarchy's default member, then evaluates the set
 * expression in one of three forms. The session and interpreter context are written back, and the
 * created object is returned wrapped in a CubicsValue.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NamedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Session;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

import org.dom4j.Element;

public class XMdxCreate extends XMdxNode
{
    private static final long serialVersionUID = 1L;
    /**
     * Property key for the cube name copied from the plan XML in capture; executeImpl does not
     * read it and takes the cube name from the set specification instead.
     */
    private static final String ATTRIBUTE_CUBENAME = "cubeName";

    public int getType()
    {
        return XNodeTypeEnum.XMDXCREATE;
    }

    protected IValue executeImpl(XDataContext context)
    {
        Object result = null;

        int childCount = this.getNumberChildren();
        // With no children there is nothing to create, so X01425 is raised with an empty argument.
        if (childCount == 0)
        {
            throw new MDXEngineException("X01425", new String[] { "" });
        }
        InterpreterContext interpreterContext = context.getInterpreterContext();
        // Links the interpreter context to this data context before any child runs, so the
        // children evaluate against it.
        interpreterContext.setXDataContext(context);
        Session session = null;
        Provider provider = null;

        session = interpreterContext.getSession();
        provider = interpreterContext.getProvider();

        // The statement is only accepted directly under XMdxLocal; this check runs after the
        // session and provider have been fetched.
        if (!(getParent() instanceof XMdxLocal))
        {
            throw new XQERuntimeException(XQEMessageKeys.MDX_ExecutionFailed);
        }
        
        XMdxFormulaSpecification formulaSpecNode = (XMdxFormulaSpecification)getChild(0);
        XMdxNode setOrMemberNode = (XMdxNode)formulaSpecNode.getChild(0);
        // Any first child other than a calculated member or a set specification leaves result
        // null, and a CubicsValue wrapping null is returned.
        if (setOrMemberNode instanceof XMdxCalculatedMember)
        {
            XMdxCalculatedMember cMemberNode = (XMdxCalculatedMember)setOrMemberNode;

            CubicsValue value = (CubicsValue)cMemberNode.executeImpl(context);

            // set up calculated member
            CalculatedMember calculatedMember = (CalculatedMember)value.getCubicsObject();
            // Adding the member to the session makes it visible to later statements that share
            // this interpreter context.
            session.addSessionMember(calculatedMember);

            result = calculatedMember;
        }
        else if (setOrMemberNode instanceof XMdxSetSpecification)
        {
            NamedSet namedSet = null;
            String cubeName = null;
            XMdxNode setNode = (XMdxNode)setOrMemberNode.getChild(0);
            int itemCount = setNode.getNumberChildren();
            int setNameIndex = 0;

            // With two or more items, item 0 is the cube name and item 1 the set name, so for
            // [Sales, MySet] cubeName is "Sales" and setNameIndex is 1; with one item only the set
            // name is given, cubeName stays null and X01518 is raised below.
            if (itemCount > 1)
            {
                Block cubeNameBlock = (Block)((CubicsValue) ((XMdxElement) setNode.getChild(0)).executeImpl(context))
                        .getCubicsObject();
                cubeName = ((Value) cubeNameBlock.first()).getString();
                setNameIndex = 1;
            }
            Block setNameBlock = (Block)((CubicsValue) ((XMdxElement) setNode.getChild(setNameIndex)).executeImpl(context))
                    .getCubicsObject();
            String setName = ((Value) setNameBlock.first()).getString();
            // The set expression is the second child of the set specification, after the name
            // node.
            XMdxNode setExpressionNode = (XMdxNode) setOrMemberNode.getChild(1);


            try
            {

                // A named set must be qualified by a cube, because the cube supplies the
                // evaluation context and the session key.
                if (cubeName == null)
                {
                    throw new MDXEngineException("X01518");
                }
                
                ICube cube = null;
                cube = provider.getCube(cubeName);

                if (cube != null)
                {
                    ((Cube) cube).initialize();
                    
                    // set the mdx cube
                    try
                    {
                        interpreterContext.setCube(cube);
                    }
                    catch (InterpreterException e)
                    {
                        throw new XQERuntimeException(XQEMessageKeys.MDX_ExecutionFailed, e);
                    }

                    // Provide a context to the expression
                    List<IHierarchy> cubeHierarchies = ((Cube) cube).getHierarchies();
                    // One slot per hierarchy, in the cube's hierarchy order; a hierarchy with no
                    // default member leaves its slot null rather than failing, so a cube with 3
                    // hierarchies always gives a 3-member tuple.
                    IMember[] members = new IMember[cubeHierarchies.size()];

                    for (int j = 0; j < cubeHierarchies.size(); j++)
                    {
                        IHierarchy hier = cubeHierarchies.get(j);
                        
                        try
                        {
                            members[j] = MemberOperations.getDefaultMemberOp(hier, interpreterContext);
                            if (members[j] == null)
                            {
                                // If the default member is not defined, we will just create an
                                // empty context
                                // to use for evaluation and let something evaluate normally
                                XQEDebugLog.out.println("Hierarchy " + hier.getUniqueName()
                                        + " contains no default member. Creating empty initial context");
                                
                            }
                        }
                        catch (MetadataException e)
                        {
                            // A metadata failure while finding a default member is reported with
                            // that hierarchy's unique ID.
                            throw new MDXEngineException("X01408",
                                    new String[] { hier.getUniqueID() });
                        }
                    }
                    Set[] contextSets = null;
                    // The single tuple is wrapped in a one-set CrossJoinedSet and becomes the
                    // starting context for evaluating the set expression.
                    contextSets = new Set[] { new Set(new Tuple(members)) };
                    interpreterContext.setInitialContextSet(new CrossJoinedSet(contextSets));
                }
                else
                {
                    // A cube that is not found and a provider failure both raise X01425 with the
                    // cube name.
                    throw new MDXEngineException("X01425", new String[] { cubeName });
                }
            }
            catch (ProviderException e)
            {
                throw new MDXEngineException("X01425", new String[] { cubeName });
            }

            // The set expression can be a value expression, a string expression holding MDX text,
            // or a set; only the first and last are evaluated into tuples here.
            if (setExpressionNode instanceof XMdxValueExpressionPrimary)
            {
                // setting the parent to execute and then setting it back to its correct parent
                // is a bit of a workaround for copying nodes without much risk.
                IXQEQueryNode parent = ((XMdxValueExpressionPrimary)setExpressionNode).getParent();
                ((XMdxValueExpressionPrimary)setExpressionNode).setParent(null);
                Block setBlock = (Block)((CubicsValue)((XMdxValueExpressionPrimary)setExpressionNode).executeImpl(context))
                        .getCubicsObject();
                // Invalid tuples are removed before the block is stored, so the named set holds
                // only tuples that remain.
                setBlock.removeInvalidTuples();
                ((XMdxValueExpressionPrimary)setExpressionNode).setParent(parent);
                namedSet = new NamedSet(setName, setBlock);
            }
            else if (setExpressionNode instanceof XMdxStringValueExpression)
            {
                Block setStringBlock = (Block)((CubicsValue)((XMdxStringValueExpression)setExpressionNode).executeImpl(context))
                .getCubicsObject();
                // The string form is stored as text; doubled single quotes are collapsed, so
                // "[O''Neil]" becomes "[O'Neil]".
                String setString = (String)setStringBlock.first();
                setString = setString.replaceAll("''", "'");
                namedSet = new NamedSet(setName, setString);
            }
            else if (setExpressionNode instanceof XMdxSet)
            {
                Block setBlock = (Block)((CubicsValue)((XMdxSet)setExpressionNode).executeImpl(context))
                        .getCubicsObject();
                setBlock.removeInvalidTuples();
                namedSet = new NamedSet(setName, setBlock);
            }
            
            // Recording the cube name lets XMdxDrop rebuild the session key "[cube].uniqueName"
            // for this set.
            namedSet.setCubeName(cubeName);
            session.addSessionSet(namedSet);

            result = namedSet;
        }

        // The session and interpreter context are written back so the new object persists for the
        // rest of the query.
        interpreterContext.setSession(session);
        context.setInterpreterContext(interpreterContext);
        return new CubicsValue(result);
    }
    
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        super.capture(env, inputNode);
        // Copies the cubeName attribute of the plan element into the node's properties.
        setPropertyValue(ATTRIBUTE_CUBENAME, inputNode.attributeValue(ATTRIBUTE_CUBENAME));
    }
    
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        dumpProperty(trace, ATTRIBUTE_CUBENAME);
    }
    
    /**
     * Returns the value captured from the plan XML, or null when the attribute was absent.
     */
    public String getCubeName()
    {
        return (String)getPropertyValue(ATTRIBUTE_CUBENAME);
    }
}
