/*
 * Builds a set from a cube result set instead of from child nodes. setPlanNode, setLocalNode and
 * setMDXStatement provide its inputs before execution. executeImpl either runs the plan node's
 * XMdx query, or, when there is none, sends the stored MDX text to the local LOLAPCube. It then
 * walks axis 0 of the result, converts each tuple through that cube, and wraps the tuples in a Set
 * inside a Block. Timings and the tuple count are written to the debug log.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.olap.MDXSetTerminal;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SimpleTupleList;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPCube;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.util.ArrayList;
import java.util.List;

public class XMdxSetTerminal extends XMdxNode
{

    /**
     * the serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    private MDXSetTerminal planNode;
    
    private XMdxLocal localNode;
    
    private String mdxStatement;
            

    @Override
    public int getType()
    {
        return XNodeTypeEnum.XMDXSETTERMINAL;
    }
 
    public void setPlanNode(MDXSetTerminal node)
    {
        planNode=node;
    }
    
    public void setLocalNode(XMdxLocal node)
    {
        localNode=node;
    }
    
    public void setMDXStatement(String mdx)
    {
        mdxStatement=mdx;
    }
    public String getMDXStatement()
    {
        return mdxStatement;
    }
    
    public XMdx getMdxQueryNode()
    {
        XMdx mdxQueryNode=null;
        // Returns null when no plan node has been set, which makes executeImpl take the remote
        // path.
        if(planNode!=null)
        {
            mdxQueryNode=planNode.getMdxQueryNode();    
        }
        return mdxQueryNode;
    }
    
    public PlanningEnvironment getRuntreeEnvironment()
    {
        // Requires setPlanNode to have been called first; a null plan node throws here.
        return planNode.getRuntreeEnvironment();
    }
  
    @Override
    protected IValue executeImpl(XDataContext xdc)
    {
        Block nsblock = null;
        Set nsSet = null;
        // The local node must be set, and its cube is cast to LOLAPCube on both paths.
        ICube cube=localNode.getLocalCube();
        //put cubic tuples into a SimpleTupleList, and create a Set from that, which can be passed to the block constructor
        long ticks =System.currentTimeMillis();
        XMdx mdxNode=getMdxQueryNode();
        ICubeResultSet result=null;
        if(mdxNode!=null)
        {
            IPlanningEnvironment ipe = getPlanningEnvironment();
            // Planning is switched on for the request environment before the query node executes.
            ipe.setPlanningActive(ipe.getRequestEnvironment());
            result=(ICubeResultSet)mdxNode.execute(xdc);
        }
        else
        {
            // if we don't have an MdxQueryNode then we assume a remote execution
            result=((LOLAPCube)cube).remoteMDXStatement(getMDXStatement(), xdc); 
        }
        XQEDebugLog.out.println("TopCount Opt Execution Time:"+(System.currentTimeMillis()-ticks));
        
        ticks = System.currentTimeMillis();
        XIterator tupleIterator=null;
        List<ITuple> tuples=new ArrayList<ITuple>(); 
        int count =0;
        try
        {
            // Only axis 0 of the cube result is read.
            tupleIterator=result.getAxisIterator(0);
            while(true)
            {
                ITuple aTuple=(ITuple)tupleIterator.next();
                // The iterator signals its end by returning null instead of throwing.
                if(aTuple==null)
                {
                    break;
                }
                count++;
        
                // Each result tuple is converted into the interpreter's tuple form through the
                // local cube before it is collected.
                ITuple tuple=((LOLAPCube)cube).getCubicsTuple(aTuple);
                tuples.add(tuple);
            }
            XQEDebugLog.out.println("TopCount Opt Expand Set count: "+count);
            ITuple [] tups=tuples.toArray(new ITuple [tuples.size()]);
            ITupleList tl=SimpleTupleList.construct(tups); 
            nsSet = new Set(tl);
            nsblock = new Block(xdc.getInterpreterContext(), nsSet);
            XQEDebugLog.out.println("TopCount Opt Expand Set in member cache:"+(System.currentTimeMillis()-ticks));
        }
        finally
        {
            // The iterator and the result set are released in the finally block, even when tuple
            // conversion fails.
            if(tupleIterator!=null)
            {
                tupleIterator.release();
            }
            result.release();
        } 
        
        // Invalid tuples are pruned only after the result set has been released.
        nsblock.removeInvalidTuples();
        return new CubicsValue(nsblock); 
    }

}
