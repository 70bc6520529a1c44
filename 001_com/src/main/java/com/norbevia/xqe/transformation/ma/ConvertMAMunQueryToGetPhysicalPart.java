package com.norbevia.xqe.transformation.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.member.response.XMAGenerateMemberResponse;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

/**
 * A XQE transformation which converts a metadata wrapping (ma) query for a mun to a
 * V5 query block.
 * 
 * The query block is added to a member response under the member collection and
 * fetches the physical part of a logical mun.
 * 
 * */
public class ConvertMAMunQueryToGetPhysicalPart extends ConvertMAMunQueryToV5Query
{
    private final static int HIERARCHY_PART = 3;

    /**
	 * Closes the RoleValue call and opens the quoted business key.
	 */
	private static final String END_ROLEVALUE = ") = '";
	
	/**
	 * Closes the quoted business key and the filter call.
	 */
	private static final String END_FILTER = "')";
	
    /**
     * Constructor for ConvertMAMunQueryToGetPhysicalPart 
     */
    public ConvertMAMunQueryToGetPhysicalPart()
    {

    }

    /**
     * Determines whether or not we need to fetch the physical part of the 
     * <code>MUN</code> from the server.
     * @param node The <code>QTE Node</code> to be modified.
     * @param environment A <code>PlanningEnvironment</code>.
     * @return true if the <code>MAMetadataQuery</code>'s mun query is "logical"
     */
    public boolean passesNodeCondition(IXQEQueryNode node, 
            PlanningEnvironment environment)
    {
        // The base checks run first because they reject nodes with no metadata query or a null MUN
        // query, so the equals call below never sees null.
        if(!super.passesNodeCondition(node, environment)){
            return false;
        }
                
		XQETrace trace = environment.getTrace();
        // Only the exact, case-sensitive value "logical" qualifies; any other MUN query value is
        // left to other transformations.
        if (!getMAMetadataQuery(node).getMunQuery().equals("logical")) {
            this.traceNodeCondition(false,
                    "The MUN query does not need to get the physical part of the MUN.",
                    trace);
            return false;
        }

        this.traceNodeCondition(true, 
                "The MUN query needs to get the physical part of the MUN.",
                trace);
        return true;
    }

    /**
     * Converts the <code>MUN</code> query to a <code>V5Query</code> ast element.
     * @param node The <code>QTE Node</code> to be modified.
     * @param environment A <code>PlanningEnvironment</code>.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQENodeFactory factory = environment.getNodeFactory();
        MAMetadataQuery maMetadataQuery = getMAMetadataQuery(node);
        MACollection memberCollection = getMemberCollection(node);
        // The member response is created from the same node type (501113) that the base condition
        // looks for, so once it is added under the collection this transformation no longer
        // matches the node.
        XMAGenerateMemberResponse xMemberResponse = (XMAGenerateMemberResponse)factory.createXNode(XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE);
        // The response must be attached to the member collection before the sub query is added,
        // since initializeMemberResponse is what places it in the tree.
        initializeMemberResponse(xMemberResponse, environment, maMetadataQuery, memberCollection);
        String expression = createExpression(maMetadataQuery.getStartAtRefValue(),environment);
        IXQEQueryNode subQuery = V5SubQueryBuilder.createSingleExpressionQuery(expression, environment);
        xMemberResponse.addChild(subQuery);
    }

    
    /**
     * From a <code>MUN</code> create the following filter expression
     * <code>
     * filter(members(paymentMethod),RoleValue('_businessKey',paymentMethod) = '57/Electronic Check/Y')
     * </code>
     * and for each further member part of the mun wrap the previous expression
     * <code>
     * filter(generate(
     *          previousExpression,
     *          descendants(currentmember(SalesOrganization),1)),
     *      RoleValue('_businessKey',SalesOrganization) = '0001 US East')
     * </code>
     * @param norbeviaMUN The <code>MUN</code> to build the expression from.
     * @param environment A <code>PlanningEnvironment</code>.
     * @return A String representing the filter expression
     */
    private String createExpression(String norbeviaMUN, PlanningEnvironment environment)
    {
        String startingMethod = "filter(members(";
        String startingRole = "),RoleValue('_businessKey',";
		String currentMemberMiddle = "currentmember(";
		String descendantsPart1 = ",descendants(";
		String descendantsPart2 = "),1)";		
        StringBuffer expression = new StringBuffer();
        try {
            // get the hierarchy and the member parts
            String[] hierarchyParts =  UniqueNameParser.parse(
                    UniqueNameGenerator.extractLeftPartFromNorbeviaMUN(norbeviaMUN), HIERARCHY_PART);
            String[] logicalParts =
                UniqueNameParser.parse(UniqueNameGenerator.extractLogicalPartFromNorbeviaMUN(norbeviaMUN));
            String hierarchyName = UniqueNameGenerator.createUniqueName(hierarchyParts);            
            // Each logical part wraps the whole previous expression, so the first part is the
            // outermost level and the last part ends up innermost in the filter chain.
            for (String businessKey : logicalParts) {
                // in case of SAPBW, we need to create a new businessKey (joining the hierarchy's uniquename and the member).
                IModelDataSource queryDataSource = environment.getMADataSource();
                
                // For SAP BW sources the business key is the hierarchy's unique name joined with
                // the member's unique name, not the raw logical part.
                if (queryDataSource != null && DataSourceTypeEnum.isSAPBW(queryDataSource.getInterface())) {
                    MAMetadataItem metadataItem = new MAMetadataItem();
					metadataItem.bindInModel(environment, hierarchyName);
					IHierarchy hierarchy = metadataItem.getHierarchy();
					String member = UniqueNameGenerator.createUniqueName(businessKey);
					businessKey = UniqueNameGenerator.join(hierarchy.getUniqueName(), member);
                }
                
                businessKey = businessKey.replace("'", "''");
                // the first part filters the members, later parts filter the children of the previous result
                if(expression.length() == 0){
                    expression.append(startingMethod).append(hierarchyName).append(startingRole).append(hierarchyName ).append(END_ROLEVALUE).append(businessKey).append(END_FILTER);
                } else {
                    // Prefixing "filter(generate(" and appending the descendants and RoleValue
                    // parts nests the earlier filter as the generate input, so each level filters
                    // the children one level below the previous match.
                    expression.insert(0, "filter(generate(").
									   append(descendantsPart1).append(currentMemberMiddle).
									   append(hierarchyName).append(descendantsPart2).
									    append(startingRole).append(hierarchyName ).append(END_ROLEVALUE).append(businessKey).append(END_FILTER);
                }
            }   
            
        } catch (UniqueNameParserException e) {
            // A malformed MUN surfaces as a planning parsing error that carries the MUN text.
            throw new XQERuntimeException(XQEMessageKeys.PLN_ParsingException, e, norbeviaMUN);
        }
        return expression.toString();

    }
}
