/*
 * Holds an MDX string, a cube and a hierarchy list given at construction. getMDX and getMDQuery
 * both return the same string. The constructor sets "PXJEnabled" to false for LOLAP cubes whose
 * datasource type is "TM" or "TMR".
 */
package com.norbevia.xqe.runtree.olap.mdx.lolapprovider;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An MDX query on a cube together with the hierarchies it references.
 */
public class LOLAPMDXQuery extends MDXQuery
	{
		private String query;
		private ICube cube;
		private ArrayList<IHierarchy> hierarchyList;

		@Override
		public String getMDX()
			{
				return this.query;
			}

		@Override
		public String getMDQuery()
			{
				return this.query;
			}

		@Override
		public ICube getReferencedCube()
			{
				return this.cube;
			}

		public LOLAPMDXQuery(String mdx, ICube theCube, ArrayList<IHierarchy> theHierarchyList) {
			this.query = mdx;
			this.cube = theCube;
			this.hierarchyList = theHierarchyList;
			if(theCube instanceof LOLAPCube){
				if(((LOLAPCube)theCube).getDatasourceType().equals("TM") || 
				   ((LOLAPCube)theCube).getDatasourceType().equals("TMR")){
					this.setPropertyValue("PXJEnabled", Boolean.FALSE);
				}
			}
		}

		@Override
		public Set<IHierarchy> getReferencedHierarchiesOnEdgesAndDimLine() {
			
			// Each call returns a new set that keeps the list's order and drops duplicate
			// hierarchies.
			Set<IHierarchy> referencedHierarchies = new LinkedHashSet<IHierarchy>();
			referencedHierarchies.addAll(hierarchyList);
			return referencedHierarchies;
		}

	}
