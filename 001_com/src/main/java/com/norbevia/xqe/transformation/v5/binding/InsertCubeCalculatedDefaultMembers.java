package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5CubeCalculatedDefaultMember;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.unwinding.ExpandChildrenROLAPCalculatedMember;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InsertCubeCalculatedDefaultMembers extends Transformation
{
	
	/**
	 * Apply transformation to insert cube's calculated default members.
	 */
	public InsertCubeCalculatedDefaultMembers()
	{
		mName = "Insert cube's default members which are calculated members and create V5CubeCalculatedDefaultMember nodes.";
		mPassNumbers = new int[] { 12 };
		mTypes = new int[] { V5NodeTypeEnum.QUERY };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}
	
	/**
	 * @param node is the node to be transformed.
	 * @param environment planning environment.
	 */
	@Override
	public void apply(final IXQEQueryNode node,
					  final PlanningEnvironment environment) 
	{
		// get the mask list of hierarchies set on the query; it may be null.
        List<IHierarchy> maskList = (List<IHierarchy>)((V5Query)node)
            .getPropertyValue("calculatedDefaultMembersMaskList");
        // Get the node factory.
        XQENodeFactory nf = environment.getNodeFactory();

		// Get the calculated default members of the cube.
		List<IMember> memberList = getModelCalculatedDefaultMembers(node,
																	environment);

		// Each calculated default member gets its own V5CubeCalculatedDefaultMember child on the
		// query; an empty list adds nothing.
		for (IMember m : memberList) {
			String v5Mun = m.getV5MUN();
			String name = m.getName();

            IXQEQueryNode v5Expression = null;
            v5Expression = createMaskV5MemberFunction(v5Mun, name, 
				environment, m.getHierarchy());
            // A non-null empty mask list masks every hierarchy; a null list masks none; otherwise
            // only hierarchies in the list get the member function form.
            if ((maskList != null) && 
				((maskList.size() == 0) || 
				 (maskList.indexOf(m.getHierarchy()) != -1))) {
                v5Expression = createMaskV5MemberFunction(v5Mun, name, 
					environment, m.getHierarchy());
            } else {
                // plain expression holding the member's MUN
                v5Expression = nf.createNode(V5NodeTypeEnum.EXPRESSION);
                ((V5Expression)v5Expression).setExpression(v5Mun);
            }
			V5CubeCalculatedDefaultMember v5CalculatedDefaultMember =
				(V5CubeCalculatedDefaultMember)
				nf.createNode(V5NodeTypeEnum.CUBE_CALCULATED_DEFAULT_MEMBER);
			// A deep copy is added, so the inserted node does not share subtrees with
			// v5Expression.
			v5CalculatedDefaultMember.addChild(nf.deepCopyNode(v5Expression));

			node.addChild(v5CalculatedDefaultMember);	
		}		
	}
    
	/**
	 * This transformation will insert cube's calculated default members only if
	 * it is not a metadata query, the nodes have not been added yet, the query
	 * is not relational style, a model datasource is ROLAP and the cube has at
	 * least one calculated default member.
	 *
	 * @param node is the V5Query node which is being checked for the
	 *        transformation.
	 * @param environment is the planning envionment used in transformation.
	 *
	 * @return boolean value based on whether the transformation should run or
	 *         not.
	 */
	@Override
	public boolean passesNodeCondition(final IXQEQueryNode node,
				final PlanningEnvironment environment) 
	{
		XQETrace xqeTrace = environment.getTrace();
		if (ExpandChildrenROLAPCalculatedMember.isMetadataQuery(environment)) {
			traceNodeCondition(false,
			"Do not apply the transformation for metadata queries", xqeTrace);
			return false;
		}
		
		// Existing V5CubeCalculatedDefaultMember children mean the members were already inserted,
		// which keeps the transformation from adding them twice.
		if (node.getFirstChildByType(V5NodeTypeEnum.CUBE_CALCULATED_DEFAULT_MEMBER) != null) {
			traceNodeCondition(false, "Necessary V5CubeCalculatedDefaultMember" +
				" nodes have already been added to the query.",
				xqeTrace);
			return false;
		}
		
		// Any source child of these three types marks the query as relational style, which skips
		// the insertion.
		IXQEQueryNode[] children =
			((V5Query)node).getV5Source().getChildrenOfTypes(
				new int[] {V5NodeTypeEnum.QUERYOPERATION,
						   V5NodeTypeEnum.JOINOPERATION,
						   V5NodeTypeEnum.SQLQUERY});

		if (children.length > 0) {
			traceNodeCondition(false, "The query is a relational style query.",
							   xqeTrace);
			return false;
		}
		
		// The member list is computed here and again in apply.
		if (isValidProvider(environment, (V5Query)node)) {
			List<IMember> memberList = getModelCalculatedDefaultMembers(node,
																		environment);
            //create cube's calculated default mask members only when they
            //exist in the model
			if (memberList.size() > 0) {
				traceNodeCondition(true,
				"Need to add any V5CubeCalculatedDefaultMember node as there " +
				"is calculated default member.", xqeTrace);
				return true;
			}
		}
		
		traceNodeCondition(false,
		"No need to add any V5CubeCalculatedDefaultMember node as there is " +
		"no calculated default member.", xqeTrace);

		return false;
	}

 	/**
     * Determine if any model data source of the query is ROLAP.
     *
     * @return true if a ROLAP model data source is found; otherwise false.
     */
	private boolean isValidProvider(final PlanningEnvironment environment,
									final V5Query query) 
	{
		List<IModelDataSource> ds = query.getMetadataConnectionMetadataPath(
			environment).getModelDataSources();
		for (IModelDataSource datasource : ds) {
			if (datasource.isROLAP()) {
				return true;
			}
		}
		
		return false;
	}
	
    /**
     * Get calculated default member.
     *
     * @param node is the V5Query node to extract data item nodes.
     * @param environment is the planning environment.
	 * @return list of default members that are calculated members
     */
	private List<IMember> getModelCalculatedDefaultMembers(final IXQEQueryNode node,
				final PlanningEnvironment environment) 
	{
		// Adds all the default members which are calculated members
		ArrayList<IMember> memberList = new ArrayList<IMember>();

		// Get the cube from the model data sources of the MetadataConnection
		ICube cube = null;
		List<IModelDataSource> mdsList =
			environment.getMetadataConnection().getModelDataSources();
		// With one model data source its cube is used directly; with none, cube stays null and the
		// result is empty.
		if (mdsList.size() == 1) {
			IModelDataSource mds = mdsList.get(0);				
			cube = mds.getCube();
		}
		else if (mdsList.size() > 1) {
			// With several data sources, the cube comes from the first data item whose detail
			// expression names a data source, matched against getCMDataSourceName.
			IXQEQueryNode[] dItems = ((V5Query)node).getV5Selection().
				getChildrenOfType(V5NodeTypeEnum.DATAITEM);

			String refDSName = null;
			String cmDatasource = null;
			IModelDataSource mds = null;
			String expr = null;
			boolean bCubeFound = false;
			for (IXQEQueryNode di : dItems) {
				IXQEQueryNode v5Expr = ((V5DataItem)di).getDetailExpression();
				// Only plain expression nodes are inspected; other detail expression types are
				// passed over.
				if (V5NodeTypeEnum.EXPRESSION == v5Expr.getType()) {
					refDSName = null;
					expr = ((V5Expression)v5Expr).getExpression();
					if (null != expr) {
						refDSName = getRefDSNameInExpr(expr);
					}
					else {
						IXQEQueryNode[] v5BMIs = v5Expr.getDescendantsOfType(
							V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,
							false);
						if (0 != v5BMIs.length) {
							V5BoundModelIdentifier v5BMI = 
								(V5BoundModelIdentifier)v5BMIs[0];
							final String[] nameparts = v5BMI.getNameParts();
							// A bound model identifier's first name part is taken as the data
							// source name.
							refDSName = nameparts[0];
						}
					}
						
					for (Iterator iterator = mdsList.iterator(); iterator.hasNext();) {
						mds = (IModelDataSource)iterator.next();
						cmDatasource = mds.getCMDataSourceName();
						if (null != refDSName && refDSName.equals(cmDatasource)) {
							cube = mds.getCube();	
 							bCubeFound = true;
							break;
						}
					}							
				
					// The first match wins; later data items are not examined.
					if (bCubeFound) break;
				}
			}
		}
	
		if (null != cube) {
			List<IDimension> dimList = cube.getDimensions();
			
			for (IDimension d : dimList) {
				List<IHierarchy> hierList = d.getHierarchies();
				for (IHierarchy h : hierList) {
					IMember m = h.getDefaultMember();
					// Default members without a hierarchy are skipped, since the inserted node
					// needs that hierarchy.
					if (null != m && null != m.getHierarchy()) {
						// Measures qualify only when calculated and carrying a non-empty model
						// expression; other members qualify only when listed among their
						// hierarchy's calculated members, compared by unique name.
						if (m instanceof IMeasure) {
							if (((IMeasure) m).getRegularAggregate()
									== AggregateTypeEnum.CALCULATED) {
								String modelExpression = ((IMeasure) m)
									.getExpression();
								if (modelExpression != null
										&& modelExpression.length() != 0) {
									memberList.add(m);
								}
							}
						}
						else {
							IHierarchy hierarchy= m.getHierarchy();
							// Hierarchies of internal dimensions never contribute non-measure
							// members.
							if (hierarchy.getDimension().getType() !=
									DimensionTypeEnum.INTERNAL) {
								List<IMember> calcMembers = hierarchy
										.getCalculatedMembers();
								for (IMember calcMemb : calcMembers) {
									if (calcMemb.getUniqueName().equals(
											m.getUniqueName())) {
										memberList.add(m);
										break;
									}
								}
							}
						}
					}
				} //inner for
			} //outer for
		}

		return memberList;
	}
    
    /**
     * Get referenced Datasource name from expression
     * assuming that refDSName is between brackets and no dictinct notation used.
     */
    private String getRefDSNameInExpr(final String expr) 
	{
		String refDSName = null;
        //assuming that refDSName is between brackets
        // and no dictinct notation used
        // e.g. <expression value="[PhoneBookRef].[Code]+[PhoneBookRef].[Code]"/>
        int openBracketIdx = expr.indexOf('[');
        // Takes the text of the first bracketed part, e.g. "[PhoneBookRef].[Code]" gives
        // "PhoneBookRef"; any "#" in the expression gives null.
        if (-1 != openBracketIdx) {
            int closeBracketIdx = expr.indexOf(']');	
            if (-1 != closeBracketIdx && !expr.contains("#")) {
                // If the first ']' comes before the first '[', substring throws
                // StringIndexOutOfBoundsException.
                refDSName = expr.substring(openBracketIdx+1, closeBracketIdx);
            }	
        }
		
        return refDSName;
    } 

	/*
	 * Create V5 member function
	 *
     *
     * @return V5MemberFunction for the member, with its hierarchy added.
     *
     * @precondition: v5MUN is a valid V5 uniqueName, name is the name of
     *                the corresponding member.
	 */
	protected V5MemberFunction createMaskV5MemberFunction(
		final String v5MUN, final String name,
		final PlanningEnvironment environment,
		final IHierarchy hierarchy)
	{
		// create a "1" value expression for the member function
		IXQEQueryNode node = RQPUtilities.createV5ValueExpression("1",
			environment, null);

		V5MemberFunction memberFunction =
			V5ToCogMDXUtilities.createV5MemberExpression(node, 
				environment, v5MUN, name, null);

		IXQENodeFactory factory = environment.getNodeFactory();
		V5BoundModelIdentifier hierarchyNode = (V5BoundModelIdentifier)
			factory.createNode(
				V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
		// The hierarchy is attached as a bound model identifier holding both metadata and its V5
		// unique name.
		hierarchyNode.setMetadata(hierarchy);
		hierarchyNode.setIdentifier(hierarchy.getV5UniqueName());

		// add the hierarchy
		memberFunction.addChild(hierarchyNode);

		// Mark the member function as created from a ROLAP calculated member.
		memberFunction.setPropertyValue("createdFromROLAPCalcMember", Boolean.TRUE);

		return memberFunction;
	}
	
}
