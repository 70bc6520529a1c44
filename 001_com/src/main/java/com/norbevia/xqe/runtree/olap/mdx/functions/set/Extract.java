package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;

import java.util.ArrayList;
import java.util.List;

/**
 * Extract function library.
 */
public class Extract implements Function
{
    /**
     * The name of the Extract function.
     */
    private static final String EXTRACT_FUNCTION_NAME = "Extract";

    /**
     * The name of a null string.
     */
    private static final String NULL_STR = "null";
    
    /**
     * Methods
     */

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getSubjectType()
     */
    public Class<?> getSubjectType()
    {
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getArguments()
     */
    public Class<?>[][] getArguments()
    {
        return new Class<?>[][] {
                {
                    Set.class,
                    Dimension.class
                }
        };
    }
   
    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments()
     */
    public int getMaxNumberOfArguments()
    {
        return Integer.MAX_VALUE;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getReturnType()
     */
    public Class<?> getReturnType()
    {
        return Set.class;
    }
    
    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
     */
    public String getName()
    {
        return EXTRACT_FUNCTION_NAME;
    }

    /* 
     * (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(java.lang.Object, com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher)
     */
    public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException
    {
        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
        
        List<Object> al = new ArrayList<Object>();   
        Block setParamB = (Block) parameterFetcher.getParameter(0);
        setParamB = Caster.cast(setParamB, Set.class, interpreterContext, getName());
        al.add(setParamB);
        int paramCount = parameterFetcher.getParameterCount();
        
        // The set alone is not enough; at least one hierarchy or dimension must follow it,
        // otherwise X01517 reports that more than one parameter is required.
        if (paramCount < 2)
        {
            throw new InterpreterException("X01517",
                    new String[] { "> 1", getName() });
        }

        for (int i = 1; i < paramCount; i++)
        {
            Block hierParamB = (Block) parameterFetcher.getParameter(i);
           
            // A null parameter is reported as a type error naming the hierarchy type, with an
            // empty string for the offending value.
            if (hierParamB == null)
            {
                throw new InterpreterException("X01490", 
                                               new String[] {"", 
                                                             getName(), 
                                                             "CMP_TYPEHIERARCHY" });
            }
            else
            {
                al.add(hierParamB);
            } 
        }
        
        Block[] wrkBlocks = al.toArray(new Block[0]);
        Block block = new Block(interpreterContext, wrkBlocks);        
        
        BlockIterator blockIter = new BlockIterator(wrkBlocks);
        
        while (blockIter.hasNext())
        {
            Object[] blockObj = (Object[]) blockIter.next();
            
            // The list that held the input blocks is reused here for the metadata of this
            // iteration; the blocks were already copied into wrkBlocks, so clearing it is
            // harmless.
            al.clear();
            for (int i=1; i < blockObj.length; i++)
            {
                al.add(blockObj[i]);
            }           
            // Every value after the first must be IMetadata; anything else makes this array copy
            // throw an ArrayStoreException.
            IMetadata[] metadataObjs = al.toArray(
                    new IMetadata[al.size()]);  
                      
            Set extractSet = extract((Set) blockObj[0], metadataObjs);
            
            block.add(blockIter, extractSet);            
        }
        
        block.removeInvalidTuples();
        
        return block;
    }
    
    /**
     * The execution specialized for the Extract function.
     * 
     * @param set
     *          the set to operate on
     * @param metadataObjs
     *           the dimensions and hierarchies array.
     * 
     * @return any set
     * 
     * @throws InterpreterException
     *             if an exception occurs.
     */
    private Set extract(Set set, IMetadata[] metadataObjs) 
        throws InterpreterException
    {
        IHierarchy[] hiers;
        IDimension[] dims;
        
        // With no metadata objects the result is an empty set built from a null tuple list.
        if (metadataObjs == null || metadataObjs.length == 0)
        {
            return new Set((ITupleList) null);
        }
        
        // Null members are removed before validation, so the containment checks and the extraction
        // only see real members.
        set = set.removeNullMembers();
        
        // all objects must be the same
        if (metadataObjs[0].getObjectType() == MetadataType.HIERARCHY)
        {
            hiers = validateParamsHier(metadataObjs, set);
            set = set.extract(hiers, false);
        }
        else if (metadataObjs[0].getObjectType() == MetadataType.DIMENSION)
        {
            dims = validateParamsDim(metadataObjs, set);
            set = set.extract(dims, false);
        }
        else
        {
            throw new InterpreterException("X01490", 
                                           new String[] { 
                                               metadataObjs[0].getObjectType().toString(), 
                                               getName(), 
                                               "IDimension or IHierarchy"});            
        }
        
        return set;
    }
    
    /**
     * Validates and casts the metadata objects to hierarchies for 
     * parameter 2.
     * 
     * @param metadataObjs
     *            the hierarchies array.
     * @param set
     *            the set the hierarchies must be found in.
     * @return the hierarchies array
     *        
     * @throws InterpreterException 
     *             if hierarchy not found in set.
     */
    private IHierarchy[] validateParamsHier(
            final IMetadata[] metadataObjs, Set set)
    throws InterpreterException
    {
        IHierarchy[] hierarchies = null; 
        
        // Cast the param to an IHierarchy
        hierarchies = new IHierarchy[metadataObjs.length];
        

        // Validate parameters. Must return an error if the 2nd
        // parameter was not found in the 1st.
        boolean setIsEmpty = set.isEmpty();
        for (int i = 0; i < metadataObjs.length; i++)
        {
            if (metadataObjs[i].getObjectType() == MetadataType.HIERARCHY)
            {
                hierarchies[i] = (IHierarchy) metadataObjs[i];
                // An empty set skips the containment check, so any hierarchy is accepted against
                // it.
                if (!setIsEmpty 
                   && !set.contains(hierarchies[i]))
                {
                    // We sent the complete set so that we could get 
                    // the hiers for the error msg, but this Hierarchy is
                    // not in the set.
                    throwTheNotFoundException(metadataObjs[i], set);
                }
            }
            else if (metadataObjs[i].getObjectType() == MetadataType.DIMENSION)
            {
                // User passed a dimension instead of a hierarchy                
                throwTheNotFoundException(metadataObjs[i], set);
            }
            else
            {        
                throw new InterpreterException("X01490",                
                                               new String[] { 
                                                  metadataObjs[i].getObjectType().toString(), 
                                                  EXTRACT_FUNCTION_NAME, 
                                                  "IHierarchy"}); 
            }
        }        
        
        return hierarchies;
        
    }
    
    /**
     * Validates and casts the metadata objects to dimensions for 
     * parameter 2.
     * 
     * @param metadataObjs
     *            the dimensions array.
     * @param set
     *            the set the dimensions must be found in.
     * @return the dimensions array
     *        
     * @throws InterpreterException 
     *             if dimension not found in set.
     */
    private IDimension[] validateParamsDim(
            final IMetadata[] metadataObjs, Set set)
    throws InterpreterException
    {
        IDimension[] dimensions = null; 
        
        // Cast the param to an IDimension
        dimensions = new IDimension[metadataObjs.length];
        

        // Validate parameters. Must return an error if the 2nd
        // parameter was not found in the 1st.
        boolean setIsEmpty = set.isEmpty();
        for (int i = 0; i < metadataObjs.length; i++)
        {
            if (metadataObjs[i].getObjectType() == MetadataType.DIMENSION)
            {
                dimensions[i] = (IDimension) metadataObjs[i];
                // As with hierarchies, an empty set accepts any dimension without a containment
                // check.
                if (!setIsEmpty 
                   && !set.contains(dimensions[i]))
                {
                    // We sent the complete set so that we could get 
                    // the hiers for the error msg, but this Dimension is
                    // not in the set.
                    throwTheNotFoundException(metadataObjs[i], set);
                }
            }
            else if (metadataObjs[i].getObjectType() != MetadataType.DIMENSION)
            {        
                throw new InterpreterException("X01490",                
                                               new String[] { 
                                                  metadataObjs[i].getObjectType().toString(), 
                                                  EXTRACT_FUNCTION_NAME, 
                                                  "IDimension"}); 
            }
        }        
        
        return dimensions;
        
    }
    
    /**
     * Throws the error that a parameter was not found in the set,
     * listing the set's hierarchies.
     * 
     * @param metadataObj
     * @param set 
     * @throws InterpreterException
     */
    private void throwTheNotFoundException(IMetadata metadataObj, 
                                           Set set) 
        throws InterpreterException
    {
        IHierarchy[] setHierarchies;
        StringBuilder hierarchiesString;
        String paramName;
        
        setHierarchies = set.getHierarchies();
        hierarchiesString = new StringBuilder();
        // The first hierarchy is written without a leading separator; later ones are joined with
        // ", ".
        if (setHierarchies.length > 0)
        {
            if (setHierarchies[0] != null)
            {
                hierarchiesString = hierarchiesString.append(
                        setHierarchies[0].toString());
            }
            else
            {
                hierarchiesString = hierarchiesString.append(NULL_STR);
            }
        }
        for (int j = 1; j < setHierarchies.length; j++)
        {
            if (setHierarchies[j] != null)
            {
                hierarchiesString = hierarchiesString.append(", ");
                hierarchiesString.append(setHierarchies[j].toString());
            }
            else
            {
                // A null hierarchy after the first is written as "null" with no separator in front
                // of it.
                hierarchiesString = hierarchiesString.append(NULL_STR);
            }
        }
        paramName = metadataObj.toString();
        
        // This method never returns normally; it always throws X01490 with the parameter, the
        // function name and the list of hierarchies.
        throw new InterpreterException(
                "X01490",
                new String[] { paramName, getName(),
                        hierarchiesString.toString() });
    }
}
