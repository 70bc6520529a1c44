/*
 * Declares what a cube security manager offers: narrowing sets, members, hierarchies, dimensions,
 * levels and properties to what a user may see, choosing default members, and judging tuple
 * visibility. The abstract methods find the user themselves, through an interpreter context or the
 * current user's authorization key. The default methods take a user identifier and either hand off
 * to an abstract form or throw UnsupportedOperationException.
 */
package com.norbevia.xqe.runtree.olap.mdx.security;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.ROLAPUserSecurityContext;

import java.util.List;

public interface SecurityManagerInterface {

	public ISet[] applySecurity(ISet[] ssets, InterpreterContext ic);
	public ICube getCube();
	public ISet filterSecureValueMembers(ISet cSet);
	public IMember[] filterSecureValueMembers(IMember[] members);
	public boolean isValueSecured(IMember m);
	public Hierarchy[] applySecurity(Hierarchy[] hs);
	public boolean isDimensionSecured(IDimension d);
	public Dimension[] applySecurity(Dimension[] dims);
	public List<IProperty> applySecurity(List<IProperty> props);
	public Level[] applySecurity(Level[] levels);
	public String getAuthorizationKeyForCurrentUser();
	public IMember[] applySecurity(IMember[] members, IHierarchy h);
	public IMember getDefaultMember(IHierarchy h)throws MetadataException;
	public IMember getDefaultMember(IDimension d)throws MetadataException;
	public boolean isAttributeSecured(String attributeName,IHierarchy hier);
	
	public ROLAPUserSecurityContext createUserSecurityContext();
	/**
	 * The context argument has the type that createUserSecurityContext returns, so a caller can
	 * get one from that method first.
	 */
	public boolean isTupleValueVisible(ROLAPUserSecurityContext secContext, ITuple tuple);
	public boolean getCheckTupleValueVisbility();
	public IMember[] getSecurityPaddingMembers(IHierarchy hierarchy,IMember member);

	/*
	 * The forms that name the user, as the cube server's security managers (SecManager,
	 * VirtualSecurityManager) answer them and its metadata classes call them. A manager that takes
	 * the user from the query context answers those with a same-named form above and no others.
	 */
	default Set[] applySecurity(ISet[] sets, String userIdentifier) { throw new UnsupportedOperationException(); }
	/**
	 * These throw unless overridden, because no abstract form fits them: the set form needs an
	 * InterpreterContext, the member-array form needs a hierarchy, and no abstract tuple form
	 * exists.
	 */
	default Tuple[] applySecurity(Tuple[] tuples, String userIdentifier) { throw new UnsupportedOperationException(); }
	default IMember[] applySecurity(IMember[] members, String userIdentifier) { throw new UnsupportedOperationException(); }
	/**
	 * These five forms ignore userIdentifier and call the abstract form. Two calls that pass
	 * different identifiers therefore get the same answer, for whichever user the manager resolves
	 * itself.
	 */
	default Dimension[] applySecurity(Dimension[] dims, String userIdentifier) { return applySecurity(dims); }
	default Hierarchy[] applySecurity(Hierarchy[] hs, String userIdentifier) { return applySecurity(hs); }
	default Level[] applySecurity(Level[] levels, String userIdentifier) { return applySecurity(levels); }
	default IMember getDefaultMember(IDimension d, String userIdentifier) throws MetadataException { return getDefaultMember(d); }
	default IMember getDefaultMember(IHierarchy h, String userIdentifier) throws MetadataException { return getDefaultMember(h); }
	/**
	 * Neither form has an abstract method to fall back on, so both throw until a manager overrides
	 * them.
	 */
	default int getHighestLevelNumber(Dimension dim, String userIdentifier) { throw new UnsupportedOperationException(); }
	default int getHighestLevelNumber(Hierarchy hier, String userIdentifier) { throw new UnsupportedOperationException(); }
	/**
	 * Throws by default, and returns a raw List, so callers must cast its elements.
	 */
	default List getRoles() { throw new UnsupportedOperationException(); }
	/**
	 * Throws rather than returning false, so this can't be used to check users on a manager that
	 * doesn't override it.
	 */
	default boolean isValidUser(String userIdentifier) { throw new UnsupportedOperationException(); }

}
