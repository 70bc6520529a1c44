/*
 * Extends the cube metadata contract with calculated-member handling: registering a hierarchy with
 * a fact-table regular expression, removing calculated members, and looking them up by unique name
 * or by level, dimension or member. It also exposes the cube name, a name keyed by a string
 * argument, a default locale, and member lookup by unique name, which can fail with a
 * MetadataException.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;

import java.util.ArrayList;
import java.util.List;

public interface IROLAPCube extends ICube {
	/** add Match Pattern to invalidatedCMsInLevel **/
	public void addInvalidCalculatedMember(IHierarchy hierarchy,
			String factTableRegex);

	/** remove invalidated Calculated Member drill through **/
	public void removeCalculatedMembers(List<ROLAPCalculatedMember> cmList);

	public CalculatedMember getCalculatedMember(String uniqueMemberName);

	public ArrayList<CalculatedMember> getCalculations(ILevel level);

	public ArrayList<CalculatedMember> getCalculations(IDimension dim);

	public ArrayList<CalculatedMember> getCalculations(IMember m);

	public String getName();

	public String getName(String TierName);

	public IMember findMember(String uniqueMemberName) throws MetadataException;

	public String getDefaultLocale();

}
