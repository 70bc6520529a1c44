/*
 * Runs an MDX DROP statement found directly under an XMdxLocal node, removing calculated members
 * or named sets from the interpreter session. Child 0 is either a drop-member or a drop-set
 * statement, and each of its children names one object to remove. For members, the cube is looked
 * up and made current, and the member is found in that cube's calculation engine; for sets, the
 * child's block carries the named set itself. In both cases a key of the form "[cube].uniqueName"
 * is built and passed to the session's drop call, and the last object dropped is returned in a
 * CubicsValue.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ICalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NamedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Session;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XMdxDrop extends XMdxNode
{
    private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_CUBENAME = "cubeName";
    /**
     * Pieces of the session key; cube "Sales" and unique name "[Measures].[Profit]" give
     * "[Sales].[Measures].[Profit]".
     */
    private static final String CLOSE_SQUARE_BRACKET = "]";
    private static final String OPEN_SQUARE_BRACKET = "[";
    private static final String PERIOD = ".";

    public int getType()
    {
        return XNodeTypeEnum.XMDXDROP;
    }

    protected IValue executeImpl(XDataContext context)
    {
        Object result = null;

        int childCount = this.getNumberChildren();
        if (childCount == 0)
        {
            // As in XMdxCreate, a statement with no children raises X01425 with an empty argument.
            throw new MDXEngineException("X01425", new String[] { "" });
        }
        InterpreterContext interpreterContext = context.getInterpreterContext();
        interpreterContext.setXDataContext(context);
        Session session = null;
        session = interpreterContext.getSession();

        if (!(getParent() instanceof XMdxLocal))
        {
            throw new XQERuntimeException(XQEMessageKeys.MDX_ExecutionFailed);
        }

        // Every loop below overwrites result, so when several names are dropped only the last one
        // is returned.
        if (childCount > 0)
        {
            XMdxNode dropMemberOrSetStatement = (XMdxNode)getChild(0);
            if(dropMemberOrSetStatement instanceof XMdxDropMemberStatement)
            {
                childCount = dropMemberOrSetStatement.getNumberChildren();
                for (int j = 0; j < childCount; j++)
                {
                    Object obj = dropMemberOrSetStatement.executeXMdxChildNode(j, context);
                    // Child results that are not String[] are skipped without error.
                    if (obj instanceof String[])
                    {
                        String[] memberName = (String[])obj;
                        String dropSessionObjectWithName = "";
                        
                        ICube cube;
                        try
                        {
                            // The first name part is the cube name; a provider failure is reported
                            // as X01439 with that name.
                            cube = interpreterContext.getProvider().getCube(memberName[0]);
                        }
                        catch (ProviderException e1)
                        {
                            throw new MDXEngineException("X01439", e1,
                                                         new String[] {memberName[0]});
                        }
                            //create a name to use as the value of 'dropSessionObjectWithName'          
                            try
                            {
                                // The cube must be current so that getCalculationEngine returns
                                // this cube's engine for the lookup below.
                                interpreterContext.setCube(cube);
                            }
                            catch (InterpreterException e)
                            {
                                throw new XQERuntimeException(XQEMessageKeys.MDX_ExecutionFailed, e);
                            }
                            // The last name part is the member name, so {"Sales", "Profit"} gives
                            // offset 1; a one-part name uses the same string as both cube and
                            // member.
                            int calcNameOffset = memberName.length - 1;                    
    
                            // look in this cube's calculation engine for the member
                            ICalculationEngine cubeCalcEngine = interpreterContext.getCalculationEngine();
                            IMember cMember = cubeCalcEngine.findCalculatedMember(memberName[calcNameOffset]);
    
                            // Found the member
                            if (cMember != null)
                            {
                                // The cube part of this key is the cube object's string form,
                                // while the member part is its unique name.
                                dropSessionObjectWithName = OPEN_SQUARE_BRACKET
                                                            + cube
                                                            + CLOSE_SQUARE_BRACKET
                                                            + PERIOD
                                                            + cMember.getUniqueName();
    
                               // The object is read from the session before dropping it, so the
                               // result is the object being removed.
                               result = session.getSessionObjects().get(dropSessionObjectWithName);
                               session.dropSessionMember(dropSessionObjectWithName);
                            }
                            else
                            {
                                // A name with no calculated member in the cube raises X01405 with
                                // that name.
                                throw new MDXEngineException("X01405", new String[] { memberName[calcNameOffset] });
                            }
                    }
                }            
            }
            else if(dropMemberOrSetStatement instanceof XMdxDropSetStatement)
            {
                childCount = dropMemberOrSetStatement.getNumberChildren();
                for (int j = 0; j < childCount; j++)
                {
                    // Each child evaluates to a Block, and getNamedSet yields the object that
                    // block refers to.
                    Block sessionSetBlock = (Block) dropMemberOrSetStatement.executeXMdxChildNode(j, context);
                    Object sessionSet = sessionSetBlock.getNamedSet();
                    String dropSessionObjectWithName = null;

                    if(sessionSet instanceof NamedSet)
                    {
                        //create a name to use as the value of 'dropSessionObjectWithName'
                        dropSessionObjectWithName = OPEN_SQUARE_BRACKET
                                                    + ((NamedSet)sessionSet).getCubeName()
                                                    + CLOSE_SQUARE_BRACKET
                                                    + PERIOD
                                                    + ((NamedSet)sessionSet).getUniqueName();
                    }
                    else
                    {
                        // Anything other than a NamedSet is rejected with a code from its simple
                        // class name and the list of accepted types.
                        String classCode = getClassNameCode(sessionSet.getClass().getSimpleName());
                        
                        // should be a named set
                        throw new MDXEngineException("X01461", 
                                new String[]{classCode, "CMP_TYPENAMEDSET, CMP_TYPECALCMEMBER, CMP_TYPESTRING"});
                    }

                    //result must be set to result of the drop session object call
                    //(i.e. result is the object that is being dropped)
                    if(dropSessionObjectWithName != null)
                    {
                        result = sessionSet;
                        
                        // The key uses the cube name stored when the set was created, so it
                        // matches the key it was registered under.
                        session.dropSessionSet(dropSessionObjectWithName);
                    }
                }            
            }
        }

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
     * Returns the captured cube name; executeImpl does not use it.
     */
    public String getCubeName()
    {
        return (String)getPropertyValue(ATTRIBUTE_CUBENAME);
    }
}
