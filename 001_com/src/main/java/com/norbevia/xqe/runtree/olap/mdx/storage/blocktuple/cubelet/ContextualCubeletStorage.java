package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageRequest;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.combination.BlockTupleStorageFetchResult;

import java.util.Iterator;
import java.util.List;

/**
 * This class stores cubelets.
 *
 */
public class ContextualCubeletStorage extends CubeletStorage 
{

    /**
     * @param inputCube the cube this storage will be utilized for
     */
    public ContextualCubeletStorage(Cube inputCube) 
    {
        super(inputCube);
    }
    
    /**
     * 
     * Look up the tuple values from within the cubelet storage( may utilize multiple cubelets to fully get the values
     * to fill tupleValues.  Caller will be responsible for determining the parts that could not be looked up and
     * acquiring them
     * @param requiredSet  Set from which these tuple values should be acquired
     * @param tupleValues the tupleValues to lookup values for
     * @param queryContext the query context for which values are being retrieved
     * @throws InterpreterException if error
     * @return BlockTupleStorageFetchResult
     */
    @Override
    public BlockTupleStorageFetchResult getTupleValues(ISet requiredSet, 
            List<TupleValue> tupleValues,
            String queryContext) throws InterpreterException
        {
        BlockTupleStorageRequest request = new BlockTupleStorageRequest();
        // Selections are arranged in the cube's dimension order, so the hierarchy array built
        // below lines up index by index with the selection rows.
        request.setSelectionsInCubeOrder(getSetSelectionsInCubeDimensionOrder(requiredSet));
        if (multipleHierarchySupport())
        {
            IMember[][] selections = request.getSelectionsInCubeOrder();
            IHierarchy[] hierarchies = new IHierarchy[selections.length];
            
            // Each row's hierarchy is taken from its first member, so every row must hold at least
            // one member; an empty row makes the [0] access throw.
            for (int i = 0; i < selections.length; i++)
            {
                hierarchies[i] = selections[i][0].getHierarchy();
            }
            
            request.setCubeHierarchies(hierarchies);
        }
        else
        {
            // Without multiple-hierarchy support, the storage's own hierarchy list is used as it
            // stands, in the order getHierarchies() returns it.
            request.setCubeHierarchies(getHierarchies().toArray(new IHierarchy[getHierarchies().size()]));
        }
        request.setRequestedSet(requiredSet);
        request.setTupleValues(tupleValues);
        request.setQueryContext(queryContext);
        // Fills only what the stored cubelets can supply; the caller finds and fetches whatever is
        // still missing.
        return getTupleValues(request);
    }
    
    /**
     * Put new tuple values into the cubelet storage
     * @param querySet the querySet that the tuple values are to be stored for
     * @param tupleValues the tuplevalues to store
     * @param queryContext the query context these tuple values were acquired from (e.g. page context for list)
     * @throws InterpreterException if error
     */
    @Override
    public void putTupleValues(ISet querySet, Iterator<TupleValue> tupleValues, String queryContext) throws InterpreterException
    {
        Cubelet cubelet = createNewCubelet(querySet,
                tupleValues,
                queryContext);
        addCubelet(cubelet);
        // With maintenanceOnAdd, every add queues a maintenance request with 0.0 forced eviction;
        // the work runs later on the maintenance thread, not on this caller.
        if (maintenanceOnAdd)
        {
            CubeletMaintenanceService.getInstance().maintain( this,0.0);
        }
    }

    /**
     * Helper method to create a Cubelet - allows sub-classing
     * of Cubelet....
     * @param querySet
     * @param tupleValues
     * @param queryContext
     * @return a new Cubelet for addition to storage.
     */
    @Override
    protected Cubelet createNewCubelet(ISet querySet,
            Iterator<TupleValue> tupleValues,
            String queryContext)
    {
        return new ContextualCubelet(querySet,
                tupleValues,
                queryContext);
    }

    /**
     * A cubelet that only serves fetches made in the same query context it was created for.
     */
    private final class ContextualCubelet extends Cubelet
    {
        private String queryContext = null;
        
        protected ContextualCubelet( ISet set,
                                     Iterator<TupleValue> tupleValues,
                                     String qContext )
        {
            // TODO: confirm that suppression should not happen for cubelets.
            super(set, tupleValues, null, null);
            queryContext = qContext;
        }
        
        @Override
        public BlockTupleStorageFetchResult fetch( BlockTupleStorageFetchResult result ) throws InterpreterException
        {
            // A fetch from another context gets the result back unchanged, so nothing is filled
            // from this cubelet.
            if ( !isSameContext(result.getQueryContext()) )
            {
                return result;
            }
            return super.fetch(result);
        }
        
        @Override
        public boolean contains( Cubelet other )
        {
            if ( super.contains(other) )
            {
                // Containment also needs a matching context when the other cubelet is contextual;
                // a plain Cubelet is contained on the base test alone.
                return !(other instanceof ContextualCubelet) 
                    || isSameContext(((ContextualCubelet)other).queryContext) ;  
            }
            return false;
        }

        /**
         * Two null contexts match; a null context never matches a non-null one.
         */
        private boolean isSameContext(String qContext)
        {
            if (queryContext != null)
            {
                return (queryContext.equals(qContext));
            }
            return qContext == null;
        }
        
        
    }
    
}
