/*
 * Models a mock member whose children are invented when first fetched. The child count comes from
 * the metadata's level cardinalities. Each child is named from the dimension prefix and a random
 * number drawn from the cube's shared generator. Every member is created with id -1.
 */
package com.norbevia.xqe.runtree.olap.mdx.mockprovider;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.util.OrderedMap;

public class NoddyMember extends Member {
    private static final int LOW_LIMIT = 1000;
    private static final int HIGH_LIMIT = 999999;
    
    public NoddyMember(String name, ILevel level) {
        super(name, level);
        setMemberId(-1L);
    }

    @Override
    public OrderedMap<IMember> fetchChildMembers()   throws MetadataException, ProviderException {

        OrderedMap<IMember> result = new OrderedMap<IMember>();
        
        // Members on the last level get an empty map; members on any other level produce children
        // placed on the next level, with this member as parent.
        if(getLevel().getIndex() < ((Level)getLevel()).getDimension().getLevelCount() - 1){
        
            NoddyCube c = (NoddyCube)getDimension().getCube();
            int dimIndex = ((Level)getLevel()).getDimension().getIndex();
            int levelIndex = ((Level)getLevel()).getIndex();
            int parentLevelCardinality = 1;  
            int levelCardinality= c.getMockMetadata().getLevelCardinality(c, dimIndex, levelIndex);
            if( levelIndex > 0){
                parentLevelCardinality = c.getMockMetadata().getLevelCardinality(c, dimIndex, levelIndex-1);
            }
            // The child count is this level's cardinality divided by the previous level's, with 1
            // used at level 0, and integer division drops any remainder. With Sales Customers,
            // level 1 gives 3 / 1 = 3 children and level 2 gives 15 / 3 = 5.
            int childCount = levelCardinality / parentLevelCardinality;
            for(int i=0;i<childCount;i++){
                
                NoddyDimension noddyDim = (NoddyDimension)((Level)getLevel()).getDimension();
                // Each draw advances the cube's generator, so generated names depend on the order
                // in which members are expanded across the whole cube.
                int memberRandomId = ((NoddyCube) noddyDim.getCube()).getNextRandom(LOW_LIMIT, HIGH_LIMIT);
                String memberName = ((NoddyCube) noddyDim.getCube()).getMockMetadata().getDimensionPrefix(noddyDim.getIndex())+" "+memberRandomId;
                NoddyMember mem = new NoddyMember(memberName,(Level)getLevel().getNextLevel());
                mem.setParentMember(this);
                result.put(mem);
               
            }
            
        }
        return result;      
    }

}
