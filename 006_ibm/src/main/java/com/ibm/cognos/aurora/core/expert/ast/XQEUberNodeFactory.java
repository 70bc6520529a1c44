package com.ibm.cognos.aurora.core.expert.ast;

import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * XQEUberNodeFactory
 *
 * <p><b>Purpose</b></p>
 * <p><code>XQEUberNodeFactory</code> is similar to other NodeFactory classes 
 * but it holds multiple NodeFactorys, each covering a range of node IDs.</p>
 * 
 * <p>The addNodeFactory() method allows one to associate factories
 * with its Uber parent. Later, when looking for a constructor,
 * it decides which factory should process it.</p>
 */

public class XQEUberNodeFactory extends XQENodeFactory
{
    // Factories, sorted by their low node ID.
    
    private List<IXQENodeFactory> mFactoryList;
    
    private XQENodeFactory nodeFactory;

   public XQEUberNodeFactory( )
   {
       // Factory list.
       mFactoryList = new ArrayList<IXQENodeFactory>();
       
       // Need the ID generator initialized right here
       // at construction, since it is handed to anyone
       // who registers to the Uber.
       mIdGenerator = new XQEIDGenerator();   
   }

   /**
    * addNodeFactory()
    *
    * <p><b>Details</b></p>
    *    Inserts the factory in order of its low node ID and hands it
    *    the trace, planning environment and node ID generator.
    */
   
   public void addNodeFactory( XQENodeFactory factory)
   {
      // Find position where to insert this factory.  
      int index = 0;
      
       XQENodeFactory iFactory = null;

      // Find stop insertion point, based on NodeID, so that factories
      // are sorted by their low NodeID.
      for(int i = 0; i < mFactoryList.size(); i++)
      {
         iFactory = (XQENodeFactory)mFactoryList.get(i);

         // Strict less-than puts a factory after existing ones with the same low ID, so for equal
         // low IDs the earlier registration wins in lookups.
         if(factory.getLowNodeID() < iFactory.getLowNodeID())
         {
            break;
         }
         index++;
      }
      
      // We got the index, so just insert it there.
      factory.setTrace(mTrace);
      // The trace and environment are those of the Uber at the time of registration; a later
      // setTrace does not reach factories already added.
      factory.setPlanningEnvironment(environment); 
      factory.setNodeIDGenerator(mIdGenerator);
      mFactoryList.add(index, factory);
   }

   
	/**
	 * componentCreateNode() - delegates to the factory whose ID range holds the type.
	 * @see com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory#componentCreateNode(int)
	 */
	@Override
	public IXQEQueryNode componentCreateNode(int type)
	{

        XQENodeFactory factory = null;
		
		// Walk through factories from lowest to highest 
        // and find one which matches node ID.
		for(int i = 0; i < mFactoryList.size(); i++)
		{
			factory = (XQENodeFactory)mFactoryList.get(i);
            
			if(	type >= factory.getLowNodeID() &&
				type <= factory.getHighNodeID())
			{
				// Without a match the loop ends holding the last factory, so an out-of-range type
				// goes to the highest factory rather than returning null.
				break;
			}
		}

		if(factory == null)
		{
			// No factories registered.
			return null;
		}
		
        return factory.componentCreateNode( type);
	}
	
	@Override
	public int getLowNodeID()
	{
		if(mFactoryList.isEmpty())
		{
			// -1 marks an empty registry for both bounds.
			return -1;
		}
		
		XQENodeFactory factory;
		
        factory = (XQENodeFactory)mFactoryList.get(0);
		
		return factory.getLowNodeID();
	}
	 
	@Override
	public int getHighNodeID()
	{
		if(mFactoryList.isEmpty())
		{
			return -1;
		}
		
		XQENodeFactory factory;
		
        factory = (XQENodeFactory)mFactoryList.get(mFactoryList.size() - 1);
		
		// Assumes the factory with the highest low ID also has the highest high ID; ranges are not
		// checked to be disjoint.
		return factory.getHighNodeID();
	 }
	 
	 // Sets the generator here and on every registered factory.
	 @Override
	 public void setNodeIDGenerator( XQEIDGenerator idGenerator)
	 {
	       super.setNodeIDGenerator(idGenerator);
	       
	       for(int i = 0; i < mFactoryList.size(); i++)
	       {
		      ((XQENodeFactory)mFactoryList.get(i)).setNodeIDGenerator(idGenerator);
	       }
	 }
	 
     public XQEIDGenerator getNodeIDGenerator()
     {
         return mIdGenerator;
     }

     @Override
     public void setTrace(XQETrace trace)
     {
         mTrace = trace;
         // The shared generator is handed to the trace as well; a null trace throws
         // NullPointerException.
         trace.setNodeIDGenerator( mIdGenerator);
     }
     
     @Override
	public String getNodeTypeName(int type)
	{
        XQENodeFactory factory = null;
  		
        // Walk through factories from lowest to highest 
        // and find one which matches node ID.
        for(int i = 0; i < mFactoryList.size(); i++)
        {
        	factory = (XQENodeFactory)mFactoryList.get(i);
            
			if(	type >= factory.getLowNodeID() &&
				type <= factory.getHighNodeID())
			{
				break;
			}
		}
		
		if(factory == null)
		{
			// No factories registered.
			return null;
		}
		
   		return factory.getNodeTypeName(type);
	 }

	@Override
	public IXQEQueryNode createNode(String name)
	{
		if(nodeFactory== null){
			return null;
		}
		// Creation by name uses only the factory set through setNodeFactory, not the registered
		// list.
		return nodeFactory.createNode( name);
	}
	
	 public void setNodeFactory(XQENodeFactory aNodeFactory)
	 {
	 	this.nodeFactory= aNodeFactory;
	 }
}
