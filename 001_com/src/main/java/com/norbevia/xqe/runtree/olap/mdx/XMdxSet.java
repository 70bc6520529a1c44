/*
 * Turns an MDX set node into a CubicsValue that wraps an interpreter Block. Its keyword and its
 * set-element flag are stored as node properties, filled either from an XML element by capture or
 * from an ASTSet by setParserNode. Execution first evaluates the non-element children. With the
 * keyword "Set", each of those child blocks is cast to a Set and the sets are unioned cell by
 * cell; with any other keyword only child 0 is evaluated. The trailing XMdxElement children then
 * run in order, each reading the previous result through the "elementContext" parameter.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTSet;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XMdxSet extends XMdxNode
{
    /**
     * the serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_KEYWORD = "keyword"; //$NON-NLS-1$

    private static final String PROPERTY_SETELEMENT = "setElement"; //$NON-NLS-1$

    public static final String STRING_ELEMENTSET = "elementSet"; //$NON-NLS-1$
    
    @Override
    public int getType()
    {
        return XNodeTypeEnum.XMDXSET;
    }

    @Override
    public void capture(PlanningEnvironment idp, Element el)
    {
        super.capture(idp, el);
        {
            // An absent attribute leaves the property unset rather than storing null, so
            // getKeyword then returns null.
            String a = el.attributeValue(ATTRIBUTE_KEYWORD);
            if (a != null)
            {
                setPropertyValue(ATTRIBUTE_KEYWORD, a);
            }
        }
        {
            String a = el.attributeValue(PROPERTY_SETELEMENT);
            if (a != null)
            {
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // text gives false.
                setPropertyValue(PROPERTY_SETELEMENT, Boolean.parseBoolean(a));
            }
        }
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean bDumpRuntimeData)
    {
        // Only properties that were actually set are dumped, so a node captured without these
        // attributes prints nothing extra.
        if (getPropertyValue(ATTRIBUTE_KEYWORD) != null)
        {
            dumpProperty(trace, ATTRIBUTE_KEYWORD);
        }

        if (getPropertyValue(PROPERTY_SETELEMENT) != null)
        {
            dumpProperty(trace, PROPERTY_SETELEMENT);
        }
    }

    @Override
    public void setParserNode(MDXQueryNode n)
    {
        super.setParserNode(n);
        ASTSet a = (ASTSet)n;

        // A null keyword leaves the property unset, and executeImpl then takes the single-child
        // path.
        String keyword = a.getKeyword();
        if (keyword != null)
        {
            setPropertyValue(ATTRIBUTE_KEYWORD, keyword);
        }

        boolean sevalue = false;
        String setElement = a.getParameter(PROPERTY_SETELEMENT);
        // Unlike capture, only exact lowercase "true" counts, and the flag is always stored,
        // defaulting to false.
        if (setElement != null && setElement.equals("true")) //$NON-NLS-1$
        {
            sevalue = true;
        }
        setPropertyValue(PROPERTY_SETELEMENT, sevalue);
    }

    @Override
    protected IValue executeImpl(XDataContext xdc)
    {
        Object o = null;
        int nThisLevel = 0; // This level only.
        // Element children are taken to be the last nThisLevel children and non-element children
        // the first ones; both loops below index the children on that basis.
        int nTotal = getNumberChildren();
        if (nTotal > 0)
        {
            // count the element children
            for (int i = 0; i < nTotal; ++i)
            {
                if (getChild(i) instanceof XMdxElement)
                {
                    ++nThisLevel;
                }
            }
            // The comparison is written on the constant, so a null keyword falls through to the
            // else branch.
            if ("Set".equals(getKeyword())) //$NON-NLS-1$
            {
                try
                {
                    o = processSetKeyword(xdc);
                }
                catch (InterpreterException ex)
                {
                    throw new MDXEngineException(ex);
                }
            }
            else
            {
                // For keywords other than "Set", only the first child gives the set; any other
                // non-element children are not evaluated here.
                o = executeXMdxChildNode(0, xdc);
            }
            if (nThisLevel > 0)
            {
                // The "elementSet" parameter toggles: if it is unset it is set to this node's
                // result, and if it is already set it is cleared.
                if (isElementSet())
                {
                    if (getParameterObject(STRING_ELEMENTSET, xdc) == null)
                        setParameterObject(STRING_ELEMENTSET, o, xdc);
                    else
                        setParameterObject(STRING_ELEMENTSET, null, xdc);

                }
                IXQEQueryNode[] elements = getChildren();
                // Seeds the context with the set result so that the first element child can read
                // it.
                setParameterObject("elementContext", o, xdc); //$NON-NLS-1$
                // With 5 children of which 2 are elements, i runs over 3 and 4, and only child 4,
                // the last in the array, gets lastCompositePart true.
                for (int i = nTotal - nThisLevel; i < nTotal; ++i)
                {
                    ((XMdxNode)elements[i]).setParameterObject("lastCompositePart", (i == (elements.length - 1)), xdc); //$NON-NLS-1$
                    // Each element's result replaces o, so the value returned is the output of the
                    // last element child.
                    o = executeXMdxChildNode(i, xdc);
                    setParameterObject("elementContext", o, xdc); //$NON-NLS-1$
                }
                // Cleared after the chain so that later evaluation does not see a stale element
                // context.
                setParameterObject("elementContext", null, xdc); //$NON-NLS-1$
            }
        }
        else
        {
            // Return empty set
            Block rete = new Block(xdc.getInterpreterContext(), new Set(new Tuple[0]));
            // With no children the result is an empty Set wrapped in a Block.
            rete.removeInvalidTuples();
            return new CubicsValue(rete);
        }
        ((Block)o).removeInvalidTuples();
        // Every child result reaching this point must be a Block, because it is cast to Block just
        // above for the invalid-tuple pass.
        return new CubicsValue(o);

    }

    /**
     * Process the keyword "Set" This is defined as a comma separated list of MDX Set Expressions.
     *
     * @param xdc
     * @return the block holding the union of the sets
     * @throws InterpreterException
     */
    private Object processSetKeyword(XDataContext xdc) throws InterpreterException
    {
        InterpreterContext ic=xdc.getInterpreterContext();
        int nTotal = getNumberChildren();
        // Counts the non-element children; these are evaluated as indexes 0 to nLeft-1.
        int nLeft = 0;
        for (int i = 0; i < nTotal; ++i)
        {
            if (!(getChild(i) instanceof XMdxElement))
            {
                ++nLeft;
            }
        }
        // Without any set expressions the union is the empty set.
        if (nLeft == 0)
        {
            Block rete = new Block(ic, new Set(new Tuple[0]));
            return rete;
        }
        Block[] ret = new Block[nLeft];
    
        // Empty blocks are skipped, and non-empty ones are packed at index i-numNulls; for results
        // [empty, A, B], A lands at 0 and B at 1 with numNulls 1.
        int numNulls = 0;
        for (int i = 0; i < nLeft; ++i)
        {
            Block b = (Block)executeXMdxChildNode(i, xdc);
            if (b.isEmpty())
            {
                ++numNulls;
            }
            else
            {
                ret[i-numNulls] = b;
                try
                {
                    // A block that cannot be cast to a Set is reported with the simple-class code
                    // of its first value, or "null" when the block has no first value.
                    ret[i-numNulls] = Caster.cast(ret[i-numNulls], Set.class, ic);
                }
                catch(Exception ex)
                {
                    String typeDesc="null";
                    if(ret[i-numNulls].first()!=null)
                    {
                        typeDesc=getClassNameCode(ret[i-numNulls].first().getClass().getSimpleName());
                    }
                    throw new MDXEngineException("X01433",ex,new String[]{typeDesc,"CMP_TYPEHIERARCHY, CMP_TYPEDIMENSION, CMP_TYPEMEMBER, CMP_TYPESET, CMP_TYPETUPLE"});
                }
            }
        }
        
        // Trims the packed array; for nLeft 3 with one empty block the array shrinks to 2.
        if(numNulls>0)
        {
            Block[] tmpRet = new Block[nLeft-numNulls];
            for(int i=0; i<tmpRet.length; i++)
            {
                tmpRet[i]=ret[i];
            }
            ret = tmpRet;
        }
        
        // Append 'em all together
        Block rete = new Block(ic, ret);

        if (ret.length > 0)
        {
            // for each cell, union the sets of all blocks together
            BlockIterator blockIter = new BlockIterator(ret);
            while (blockIter.hasNext())
            {
                Object[] blockObj = (Object[])blockIter.next();
                Set[] sets = new Set[blockObj.length];
                for (int i=0; i<blockObj.length; i++)
                {
                    sets[i]=(Set)blockObj[i];
                }
                // Set.union is called with the second argument true.
                Set unionSet = Set.union(sets, true);
                // Null members are stripped only when the context's cube is a DMRCube.
                if (ic.getCube() instanceof DMRCube)
                {
                    unionSet = unionSet.removeNullMembers();
                }
                rete.add(blockIter, unionSet);
            }

            // If no cell received a union, a fresh empty-set block replaces the multi-block
            // result.
            if (rete.cellSetSize() == 0)
            {
                //this is the truly empty set
                rete = new Block(ic, new Set(new Tuple[0]));
                return rete;
            }
        }

        return rete;
    }

    /**
     * @return the keyword
     */
    public String getKeyword()
    {
        // Returns null when no keyword was captured or parsed.
        return (String)getPropertyValue(ATTRIBUTE_KEYWORD);
    }

    /**
     * @return isElementSet
     */
    public boolean isElementSet()
    {
        // Returns false when the flag is absent or was stored as something other than a Boolean.
        Object o = getPropertyValue(PROPERTY_SETELEMENT);
        if (o instanceof Boolean)
        {
            return (Boolean)o;
        }
        return false;
    }
}
