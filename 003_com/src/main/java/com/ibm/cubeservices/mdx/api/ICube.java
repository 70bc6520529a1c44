/*
 * Declares what a client can do with one cube. It can read the cube's metadata: dimensions,
 * hierarchies, measures, calculated members, data source, dates, status and version. It can
 * resolve names to objects and run the cube through start, stop, rebuild and cache emptying. Every
 * method can throw MDXException, so callers must handle failure even on plain getters. Dimensions
 * and members come back as interfaces that lead back to this cube through their own getCube
 * methods.
 */
package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.IDataSource;
import com.ibm.cubeservices.mdx.common.MDXException;
import java.util.Date;

/**
 * A cube served by the cube server, as the MDX client API sees it.
 */
public interface ICube {

	public void emptyCache() throws MDXException;
	public ICalcMember[] getCalcMeasures() throws MDXException;
	public ICalcMember[] getCalcMembers() throws MDXException;
	public Date getCreateDate() throws MDXException;
	public IDataSource getDataSource() throws MDXException;
	public IMeasure getDefaultMeasure() throws MDXException;
	public String getDesc() throws MDXException;
	public IDimension[] getDimensions() throws MDXException;
	public IHierarchy[] getHierarchies() throws MDXException;
	public Date getLastDataUpdate() throws MDXException;
	public Date getLastSchemaUpdate() throws MDXException;
	public IMeasure getMeasure(String measureName) throws MDXException;
	public IMeasure[] getMeasures() throws MDXException;
	public String getName() throws MDXException;
	public Date getStartDate() throws MDXException;
	public int getStatus() throws MDXException;
	/**
	 * The boolean overload returns the same int status as the parameterless form and lets the
	 * caller say whether the value is taken from the server.
	 */
	public int getStatus(boolean fromServer) throws MDXException;
	public Date getStopDate() throws MDXException;
	public String getUniqueName() throws MDXException;
	public String getVersion() throws MDXException;
	public IDimension lookupDimension(String dimName) throws MDXException;
	public IHierarchy lookupHierarchy(String hierName) throws MDXException;
	public ILevel lookupLevel(String levelName) throws MDXException;
	public IMeasure lookupMeasure(String measureName) throws MDXException;
	public IMember lookupMember(String memberName) throws MDXException;
	/**
	 * Returns Object rather than a typed interface, so the caller must check the runtime type of
	 * the result before casting it.
	 */
	public Object lookupName(String name) throws MDXException;
	public void rebuild() throws MDXException;
	public void start() throws MDXException;
	public void stop() throws MDXException;
}
