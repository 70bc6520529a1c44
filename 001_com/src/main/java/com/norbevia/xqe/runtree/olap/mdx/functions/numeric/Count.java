/*
 * Implements the MDX Count function over a set. The set is first passed through the cube's
 * security manager when one exists; the secured block then replaces the parameter, so both
 * counting branches see only secured sets. If the second argument is the string EXCLUDEEMPTY, the
 * non-empty cells of each set are counted. Otherwise the tuples left after removing null members
 * are counted. Results are numeric values in the default number format, in a block whose default
 * value is 0.0.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.SecManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.SecViewCombinationRestriction;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;

import java.util.TreeSet;

public class Count extends Aggregate
{

	private final static String COUNT_FUNCTION_NAME = "Count";

	@Override
	public String getName()
	{
		return COUNT_FUNCTION_NAME;
	}

	// operation code for counting
	@Override
	public int getOp(Set[] sets, Object tupleSet, InterpreterContext context)
	{
		return 3;
	}

	@Override
	public Object execute(Object subject, ParameterFetcher parameterFetcher) 
	  throws InterpreterException
	{
		Block setParamB;
		Block retBlock;
		Block[] wrkBlocks;
		Object result;
		InterpreterContext interpreterContext;
		Value value; 
		interpreterContext = parameterFetcher.getInterpreterContext();
		setParamB = (Block)parameterFetcher.getParameter(0);
		setParamB = Caster.cast(setParamB,Set.class, interpreterContext,this.getName());

		ISet securedSet = null;
		  
		//if cube is not null and security is not null apply security manager
		ICube cube = parameterFetcher.getInterpreterContext().getCube();
		  
		// Security is applied only when there is a cube and it returns a security manager for the
		// current provider. Otherwise the set parameter is used as cast.
		if (cube != null)
		  {
			Provider provider =  parameterFetcher.getInterpreterContext().getProvider();
		    SecurityManagerInterface sec = ((Cube)cube).getSecurityManager(provider);
		    
		    if (sec != null)
		    {
		    	SecViewCombinationRestriction secViewCombo = null;
		    	// Only a SecManager can supply a view combination restriction. Any other manager,
		    	// or a SecManager without a restriction, goes through the array-based
		    	// applySecurity, and the first returned set is used.
		    	if(sec instanceof SecManager)
		    	{
		    		secViewCombo = ((SecManager)sec).getViewCombinationRestriction();
		    	}
		    	
		        wrkBlocks = new Block[]{setParamB};
				Block secBlock = new Block(interpreterContext, wrkBlocks);
				IBlockIterator blockIter = Block.getBlockIterator(wrkBlocks);
				
				Object[] blockObj;
				while (blockIter.hasNext())
		        {
					blockObj = (Object[])blockIter.next();
					if(secViewCombo != null)
					{
						//New way of applying security
						securedSet = ((SecManager)sec).applySecurity((Set)blockObj[0], secViewCombo);
					}
					else
					{
						//Backward compatible way of applying security
						ISet[] secSet = sec.applySecurity(new Set[]{(Set)blockObj[0]}, interpreterContext);
						securedSet = secSet[0];
					}
		          
					// Each secured set is added at the same block position as the set it came
					// from, so the block layout is preserved.
					secBlock.add(blockIter, securedSet);
		        }
		        setParamB = secBlock;
		    }
		  }
		

		boolean excludeEmpty = getExcludeEmptyParam(parameterFetcher);
		if ( excludeEmpty )
		{
			//Build a block of the non-empty cells of the set
			Block excludeEmptyBlock = new Block(interpreterContext, setParamB, null, 1, true, true);
			
			wrkBlocks = new Block[]{excludeEmptyBlock};
		    retBlock =new Block(interpreterContext,wrkBlocks);
		    value = DataValueFactory.createDoubleValue();
		    value.set(0.0);
		    value.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
		    retBlock.setDefaultValue(value);
		    BlockIterator blockIter = new BlockIterator(wrkBlocks);
		    TreeSet<Cell> values;
		    Object[] blockObj;
		    while (blockIter.hasNext()) 
		    {
				blockObj = (Object[])blockIter.next();
				// In the exclude-empty block, each entry is a sorted set of cells, and that set is
				// passed to count.
				values = (TreeSet<Cell>)blockObj[0];
				retBlock.add(blockIter, count(values));
		    }
		    result = retBlock;
		}
		else
		{
			wrkBlocks = new Block[]{setParamB};
			retBlock = new Block(interpreterContext,wrkBlocks);
			value = DataValueFactory.createDoubleValue();
			value.set(0.0);
			value.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
			retBlock.setDefaultValue(value);
			BlockIterator blockIter = new BlockIterator(wrkBlocks);

			Object[] blockObj;
			while (blockIter.hasNext()) 
			{
				blockObj = (Object[])blockIter.next();
				Set aSet = (Set)blockObj[0];
		        //removing all null members
		        aSet = aSet.removeNullMembers();
		        long setSize = aSet.size(); 

		        //Set to zero if this was a set containing only null members
		        if (setSize == 1 && aSet.getTuple(0).size() == 0)
		            setSize = 0;

		        //Overflow handling
		        if (setSize < 0 )
				{
		            value = DataValueFactory.createIntegerValue();
		            value.set(Integer.MAX_VALUE);
		            value.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
				} 
		        else
		        {
		      	  	value = DataValueFactory.createDoubleValue();
		      	  	value.set(setSize);
		            value.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
		        }
		            
		        retBlock.add(blockIter, value);
			}
			result = retBlock;
		}
		return result; 
	}
  
	public boolean getExcludeEmptyParam (ParameterFetcher parameterFetcher)
	throws InterpreterException
	{
		// The second argument is only inspected when present, and its first value must be a Value.
		// The match is case-sensitive, so only "EXCLUDEEMPTY" enables it; a null string or any
		// other text returns false.
		if (parameterFetcher.getParameterCount() > 1)
		{
			Block excludeEmptyParamB = (Block)parameterFetcher.getParameter(1);
			String mod = ((Value)excludeEmptyParamB.first()).getString();
			boolean excludeEmpty = (mod != null && mod.equals("EXCLUDEEMPTY"));
			return excludeEmpty;
		}
		else 
		{
			return false;
		}
	}
}
