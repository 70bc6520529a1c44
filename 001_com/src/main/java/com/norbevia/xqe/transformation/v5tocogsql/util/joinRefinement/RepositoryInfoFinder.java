/*
 * Gives repository lookups one metadata connection and one Governors object, forwarding each
 * getter straight to the connection and returning its list unchanged.
 */
package com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement;

import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.Governors;

import java.util.List;

/**
 * 
 * Access to repository information about QuerySubjects, Joins,
 * Relationships, Shortcuts, relationship shortcuts, etc.
 */
public class RepositoryInfoFinder {

	private MetadataConnection mMC = null;

	/**
	 * Only the join and dummy-relationship lookups receive these governors; the other lookups
	 * ignore them.
	 */
	private Governors governors = null;

	/**
	 * Neither argument is checked, so a null connection only fails, with a NullPointerException,
	 * when a getter is first called.
	 */
	public RepositoryInfoFinder(MetadataConnection mc, Governors gov) {
		this.mMC = mc;
		governors = gov;
	}
	
	public List<IMetadata> getEntities() {
		return mMC.getEntities();
	}

	public List<IMetadata> getJoins() {
		return mMC.getJoins(governors);
	}

	public List<IMetadata> getRelationships() {
		return mMC.getRelationships();
	}

	public List<IMetadata> getRelationshipShortcuts() {
		return mMC.getRelationshipShortcuts();
	}

	public List<IMetadata> getDummyRelationships() {
		return mMC.getDummyRelationships(governors);
	}

	/**
	 * The argument is forwarded unchanged to the connection.
	 */
	public List<IShortcut> getAllShortcuts(
		IMetadata shortcutOrQuerySubject) {

		return mMC.getAllShortcuts(shortcutOrQuerySubject);
	}
}
