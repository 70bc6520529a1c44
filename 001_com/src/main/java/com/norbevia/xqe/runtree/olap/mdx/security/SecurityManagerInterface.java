package com.norbevia.xqe.runtree.olap.mdx.security;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.ROLAPUserSecurityContext;

import java.util.List;

/**
 * Security operations over one cube: filtering sets, members, metadata and properties, and
 * resolving default and padding members.
 */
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
	/**
	 * Used as the key that identifies the current user's security combination.
	 */
	public String getAuthorizationKeyForCurrentUser();
	public IMember[] applySecurity(IMember[] members, IHierarchy h);
	public IMember getDefaultMember(IHierarchy h)throws MetadataException;
	public IMember getDefaultMember(IDimension d)throws MetadataException;
	public boolean isAttributeSecured(String attributeName,IHierarchy hier);
	
	public ROLAPUserSecurityContext createUserSecurityContext();
	/**
	 * Only needs calling when getCheckTupleValueVisbility returns true.
	 */
	public boolean isTupleValueVisible(ROLAPUserSecurityContext secContext, ITuple tuple);
	public boolean getCheckTupleValueVisbility();
	public IMember[] getSecurityPaddingMembers(IHierarchy hierarchy,IMember member);

}
