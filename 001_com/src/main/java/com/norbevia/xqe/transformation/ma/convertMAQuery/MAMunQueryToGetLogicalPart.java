/*
 * Answers a MUN query whose mode is physical with an MDX ancestor query sent to the provider.
 * passesNodeCondition reuses the base class checks, then excludes SAP BW, Essbase, TMR and ROLAP
 * sources, which get members through a metadata query instead. apply creates a member response and
 * builds an AncestorQuery for the one member named by the referenced metadata item. It picks the
 * member property to return from the provider interface. It then attaches the query through an
 * XMdx node bound to the execution data source, catalog and cube.
 */
package com.norbevia.xqe.transformation.ma.convertMAQuery;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.olap.MDXDimensionProperties;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.member.response.XMAGenerateMemberResponse;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.runtree.olap.querytemplates.AncestorQuery;
import com.norbevia.xqe.runtree.olap.querytemplates.CustomQueryFactory;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.MAMetadataItem;
import com.norbevia.xqe.transformation.ma.util.MetadataHelper;
import com.norbevia.xqe.util.StringSubstitutionEngine;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.HashSet;
import java.util.Set;

/**
 * Any MUN query asking for the logical part (member) of the pysical part can be handled using an Ancestor query
 * 
 */
public class MAMunQueryToGetLogicalPart extends MAMunQueryToV5Query {


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 * com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// create empty XMAGenerationMemberResponse
		IXQENodeFactory factory = environment.getNodeFactory();
		MAMetadataQuery maMetadataQuery = getMAMetadataQuery(node);
		IModelDataSource modelDS = environment.getMADataSource();
		ICube cube = modelDS.getCube();

		XMAGenerateMemberResponse xMemberResponse = MetadataHelper.generateMemberResponse(factory, maMetadataQuery);

		MAMetadataItem mdi = maMetadataQuery.getReferencedMetaItem();
		// The custom query is created by name for the model cube, and the cast expects that name
		// to yield an AncestorQuery.
		AncestorQuery ancestorQuery = (AncestorQuery) CustomQueryFactory.createCustomQuery("AncestorQuery", cube); //$NON-NLS-1$
		IHierarchy hierarchy = mdi.getHierarchy();
		// The member's external name is built from its hierarchy and its member unique name. The
		// set holds only this one name, so the query asks for the ancestors of a single member.
		String mun = UniqueNameGenerator.createMemberExternalName(hierarchy, mdi.getMemberUniqueName());
		Set<String> getAncestors = new HashSet<String>();
		getAncestors.add(mun);
		ancestorQuery.setMemberNameList(getAncestors);

	    String providerInterface = modelDS.getInterface();
		String hierarchyName = hierarchy.getUniqueName();
		
		// escape the hierarchy name for PC
		if("PC".equals(providerInterface)) { //$NON-NLS-1$
			hierarchyName = StringSubstitutionEngine.unicodeEscapeString(hierarchyName);
		}
		
		ancestorQuery.setHierarchyName(hierarchyName);
		ancestorQuery.setDimensionProperties(getDimensionProperties(providerInterface));

		// The run-time data source is found by the model data source's name; it is the source the
		// MDX node is bound to.
		IDataSource ds = environment.getExecutionEnvironment().getDataSourceByModelName(modelDS.getName());
		XMdx xMdxNode = (XMdx) factory.createXNode(XNodeTypeEnum.XMDX);
		xMdxNode.setDataSource(ds);
		// The catalog is set only when the model defines one, while the cube name is set every
		// time.
		if (modelDS.getCatalog() != null)
			xMdxNode.setCatalog(modelDS.getCatalog().getUniqueName());
		xMdxNode.setCube(cube.getName());

		xMdxNode.setMDXQuery(ancestorQuery);

		xMemberResponse.addChild(xMdxNode);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		if (!super.passesNodeCondition(node, environment))
			return false;
		XQETrace trace = environment.getTrace();
		IModelDataSource queryDataSource = environment.getMADataSource();
		// When no model data source is set, this provider exclusion is skipped and only the mode
		// check below decides.
		if (queryDataSource != null
				&& (DataSourceTypeEnum.isSAPBW(queryDataSource.getInterface())
						|| DataSourceTypeEnum.isEssbase(queryDataSource.getInterface())
						|| DataSourceTypeEnum.isTMR(queryDataSource.getInterface()) || queryDataSource.isROLAP())) {
			traceNodeCondition(false, "The data provider uses a metadata query rather than MDX to get members.", trace); //$NON-NLS-1$
			return false;
		}

		// The base class has already rejected a null mode, so equals cannot fail here. Only the
		// exact, case-sensitive value physical passes.
		if (!getMAMetadataQuery(node).getMunQuery().equals("physical")) { //$NON-NLS-1$
			traceNodeCondition(false, "The MUN query does not need to get the logical part of the MUN.", trace); //$NON-NLS-1$
			return false;
		}

		traceNodeCondition(true, "The MUN query needs to get the logical part of the MUN.", trace); //$NON-NLS-1$
		return true;
	}

	/**
	 * Chooses the member property the ancestor query returns. PC gets PPDS_KEY; TM, TMR or a
	 * Microsoft interface gets MEMBER_KEY; any other interface gets MEMBER_UNIQUE_NAME. For
	 * example, an interface of TM yields MEMBER_KEY.
	 */
	private MDXDimensionProperties getDimensionProperties(String provider) {
		MDXDimensionProperties properties = new MDXDimensionProperties();
		if ("PC".equals(provider)) //$NON-NLS-1$
			properties.addMemberProperty("PPDS_KEY"); //$NON-NLS-1$
		else if ("TM".equals(provider) || "TMR".equals(provider) || DataSourceTypeEnum.isMicrosoft(provider)) //$NON-NLS-1$ //$NON-NLS-2$
			properties.addMemberProperty("MEMBER_KEY"); //$NON-NLS-1$
		else
			properties.addMemberProperty("MEMBER_UNIQUE_NAME"); //$NON-NLS-1$

		return properties;
	}

}
