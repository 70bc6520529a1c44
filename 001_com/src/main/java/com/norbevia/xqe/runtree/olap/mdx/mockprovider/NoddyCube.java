/*
 * Builds an in-memory cube whose dimensions, levels and member names come from an IMockMetadata
 * source. It also supplies pseudo-random numbers to its dimensions, members and query strategy.
 * These come from one Random seeded with a fixed value, so a fresh cube replays the same sequence
 * when calls arrive in the same order. Storage, measure, variable and period lookups return null.
 */
package com.norbevia.xqe.runtree.olap.mdx.mockprovider;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;

import java.util.List;
import java.util.Random;

public class NoddyCube extends Cube{
    
    private Random randomGenerator;
    private IMockMetadata mockMetadata;
    private static final int SEED = 1234;
    private volatile TupleStorage nullTupleStorage = null;
    private volatile TupleStorage temporaryTupleStorage = null;
    
    /**
     * Draws the next value from the shared generator, flips a negative draw to positive, and maps
     * it to low plus a remainder below high - low. high must exceed low or the modulo divides by
     * zero. Example: a draw of -5000 with low 1000 and high 999999 gives 1000 + 5000 % 998999 =
     * 6000.
     */
    public int getNextRandom(int low, int high){
         int random = randomGenerator.nextInt();
         if(random < 0){
             random *= -1;
         }
         int result = low +(random % (high - low)) ; 
         return result;
    }
    
    public IMockMetadata getMockMetadata(){
        return mockMetadata;
    }

    public NoddyCube(String name, String catalogName,IMockMetadata provMockMetadata) throws ProviderException {
        super(name, catalogName, System.currentTimeMillis());
        randomGenerator =  new Random(SEED);
        mockMetadata = provMockMetadata;
        // The generator and metadata must be set before this call, because building dimensions
        // calls back into getMockMetadata and, with RandomMetadata, into getNextRandom.
        initialiseDimensions();
    }
    
    public void initialiseDimensions(){
        int dims = mockMetadata.getDimensionCount();
        // Creates one dimension per metadata index, in index order; the new object is not kept
        // here, only handed this cube.
        for(int i = 0; i < dims; i++){
            
            String dimName = mockMetadata.getDimensionName(i);
            new NoddyDimension(dimName, this);
        }       
    }
    
    protected TupleStorage createTupleStorage() throws ProviderException {
        return null;
    }

    @Override
    public void addMeasuresDimension() throws ProviderException {
        
    }

    @Override
    public IMember getMeasure(String measureName) throws MetadataException {
        return null;
    }

    @Override
    protected IBlockTupleStorage createBlockTupleStorage() throws ProviderException {
        
        return null;
    }

    @Override
    public List<IVariable> getVariables() {	
	return null;
	}

	@Override
	public String getCubeCurrentPeriod() {
		return null;
	}
	
	@Override
	public ICube.CubeTypeEnum getType() {
		throw new UnsupportedOperationException();
	}
	
}
