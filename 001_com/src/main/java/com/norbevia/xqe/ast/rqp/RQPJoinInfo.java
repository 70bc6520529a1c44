package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.dynamic.DMRelationship;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RepositoryInfoFinder;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.Governors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An AST class node used to save join related information for this query.
 */
public class RQPJoinInfo extends RQPNode {
	
	RQPJoinInfo() {
		super();
	}
	
	public void createRepositoryInfo(MetadataConnection mc) {
		// The governors come from this node; calling the other overload lets the caller supply
		// them.
		mRepositoryInfo = new RepositoryInfoFinder(mc, getGovernors());
	}
	
	public void createRepositoryInfo(MetadataConnection mc, Governors gov) {
		mRepositoryInfo = new RepositoryInfoFinder(mc, gov);
	}
	
	@Override
	public int getType() {
		return RQPNodeTypeEnum.RQPJOININFO;
	}
	
	/*
     * Returns all the joins for the given querySubject, or null if there are none.
     * The result is cached per querySubject.
     */
    public List<IMetadata> getJoinsForQuerySubject(IMetadata querySubject) {
    	// containsKey is used instead of a null check because null is also cached, for subjects
    	// with no joins.
    	if (mQuerySubjectToJoinsMap.containsKey(querySubject)) {
    		return mQuerySubjectToJoinsMap.get(querySubject);
    	}
    	
    	// The list stays null until a match is found, so a subject with no joins gets null and not
    	// an empty list.
    	List<IMetadata> joinsForQS = null;

    	// relationships from the repository
    	joinsForQS = getJoinsForQS(mRepositoryInfo.getRelationships(), querySubject, joinsForQS);        
    	
    	// dummy relationships from the repository
    	joinsForQS = getJoinsForQS(mRepositoryInfo.getDummyRelationships(), querySubject, joinsForQS);
    	
    	// relationships from the metadata context
    	joinsForQS = getJoinsForQS(MetadataContext.getRelationships(querySubject), querySubject, joinsForQS);
        
    	mQuerySubjectToJoinsMap.put(querySubject, joinsForQS);
        return joinsForQS;
    }

    private List<IMetadata> getJoinsForQS(List<IMetadata> joins, IMetadata querySubject, List<IMetadata> joinsForQS) {
    	
        for (IMetadata j : joins) {
        	if (j instanceof IRelationship) {
        		IRelationship join = (IRelationship)j;
        		// Matching is by ID, so a join can be collected from more than one source and
        		// appear twice.
        		if ((join.getLeftRefObjectId().equals(querySubject.getID())) ||
        				(join.getRightRefObjectId().equals(querySubject.getID()))) {
        			if (joinsForQS == null) {
        				joinsForQS = new ArrayList<IMetadata>();
        			}
        			joinsForQS.add(j);
        		}        		
        	}
        }
        
        return joinsForQS;
    }
    
    /*
     * this function returns true if any of the shortcuts to the target of the incoming ShortcutOrQuerySubject
     * has a join that is not a DMRelationship.
     */
    public boolean otherShortcutsToSameTargetHaveJoins(IMetadata shortcutOrQuerySubject) {

        List<IShortcut> allShortcuts = mRepositoryInfo.getAllShortcuts(shortcutOrQuerySubject);

        if (allShortcuts == null) {
            return false;
        }

        for (IShortcut s : allShortcuts) {
            List<IMetadata> allJoins = getJoinsForQuerySubject(s);
            if (allJoins != null) {
                for (IMetadata m : allJoins) {
                    // Only a join that is not a DMRelationship counts; shortcuts whose joins are
                    // all DMRelationship give false.
                    if (!(m instanceof DMRelationship)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    public boolean hasRepositoryInfo() {
		return mRepositoryInfo != null;
    }
    
	/** This map is used to map a querySubject to all its associated joins.
	 *  We use this map to prevent looking for the joins of a querySubject again and again.
	 */
	HashMap<IMetadata, List<IMetadata>> mQuerySubjectToJoinsMap = new HashMap<IMetadata, List<IMetadata>>();
	
	/** the repository info, created by createRepositoryInfo. */
	RepositoryInfoFinder mRepositoryInfo = null;
}
