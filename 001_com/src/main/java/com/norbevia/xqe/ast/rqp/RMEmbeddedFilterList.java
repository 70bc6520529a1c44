/*
 * Builds the embedded-filter children of a query subject's node list and turns metadata filters
 * into expression subtrees. deployRMEmbeddedFilterList is the entry point: it creates regular
 * filters, then preview filters, then security filters, in that order, each as an RMEmbeddedFilter
 * child holding one expression. In package mode, regular IN filters over hierarchy members are
 * rewritten into OR-of-AND comparisons on the hierarchy's query items. Security filters also get
 * identity, model-view and based-on search paths, which RMEmbeddedFilter.processSecurityFilters
 * later reads. If any security filter was added, ConvertSecurityFiltersForQSToDetail is applied to
 * the whole list.
 */
package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.ISecurityFilterBasedOn;
import com.norbevia.xqe.metadata.ISecurityObject;
import com.norbevia.xqe.metadata.provider.IMetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ConvertSecurityFiltersForQSToDetail;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.SummaryQuerySubjectUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqemoser.MoserEmbeddedFilter;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserQueryItem;
import com.norbevia.xqemoser.MoserQuerySubject;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This class represents the list of embedded filters of a query subject.
 *
 */
public class RMEmbeddedFilterList extends RQPNode
{
    public static final    String DESIGNMODE = "designMode";
    /**
     * Apply value given to every preview filter.
     */
    public static final String  ASNEEDED = "asNeeded";
    /**
     * Apply value given to every security filter; RMEmbeddedFilter.getApply also returns this when
     * no apply value was set.
     */
    public static final String  ALWAYS = "always";
    /**
     * Property key for a Boolean flag set to true on filters of a summary query subject that are
     * post-auto-aggregate filters.
     */
    public static final String  PROP_SQS_FILTER_PAA = "SQSFilterPAA";
    private static final    String PROP_OBJ_QUERY_SUBJECT="querySubject";
    
    RMEmbeddedFilterList() 
    {
    }

    @Override
    public int getType() {
                return RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST;
    }
    
    /**
     * Runs only while the list has no RMEmbeddedFilter child, so calling it again on a filled list
     * does not add duplicate filters.
     */
    public void deployRMEmbeddedFilterList(IQuerySubject querySubject, PlanningEnvironment environment)
    {
        if(!hasChildOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTER))
        {
            createRMEmbeddedFilters(querySubject, environment);
        }
    }
    

    
    private void createRMEmbeddedFilters(IQuerySubject querySubject, PlanningEnvironment environment)
    {
        // The list counts as belonging to a summary query subject when its parent carries a
        // non-null "sqsOwner" property; this flag only decides whether the post-aggregate mark is
        // set.
        boolean isSQSFilter = (IQuerySubject)getParent().getPropertyValue("sqsOwner") != null ? true : false;
        //1. Regular embedded filters
        createRMEmbeddedFiltersForRegular(environment, querySubject, querySubject.getFilters(), isSQSFilter);
        //2. Preview filters
        if(getGovernors() != null)
        {
            // Preview filters are added when no governors exist, or when the governors report
            // design mode; otherwise they are left out.
            if(getGovernors().getDesignMode())
            {
                createRMEmbeddedFiltersForPreview(environment, querySubject.getPreviewFilters(), isSQSFilter);
            }
        }
        else
        {
            createRMEmbeddedFiltersForPreview(environment, querySubject.getPreviewFilters(), isSQSFilter);
        }
        //3. Security filters
        boolean securityFilterAdded=createRMEmbeddedFiltersForSecurity(environment, querySubject.getSecurityFilters(), this);
        // The transformation runs on the whole list, so it sees the regular and preview filters
        // added before as well as the new security filters.
        if (securityFilterAdded)
        {
        	//there's a security filter added to the list do the transform now
        	ConvertSecurityFiltersForQSToDetail transformation = new ConvertSecurityFiltersForQSToDetail (new int[0]);
        	transformation.apply(this, environment);
        }
    }

    /**
     * The filter type passed in is RMEmbeddedFilter.PROP_OBJECT_FILTER, and the apply value comes
     * from the metadata filter itself.
     */
    private void createRMEmbeddedFiltersForRegular(PlanningEnvironment environment, IQuerySubject theQS, List<IEmbeddedFilter> filters, boolean isSQSFilter)
    {
        // First try to look at it as a moser filter and get the expression from there.  If that fails
        // then build the expression from the filter...
        
        for (IEmbeddedFilter filter : filters)
        {
            // create the RMEmbeddedFilters
            RMEmbeddedFilter rmEmbeddedFilter = createRMEmbeddedFilter(environment, RMEmbeddedFilter.PROP_OBJECT_FILTER, filter.getApplyAttribute());
            // The node is attached before its expression is built, and
            // RQPUtilities.createV5ExpressionFromFilter receives it as an argument; if the
            // conversion below returns null, the node is extracted again.
            addChild(rmEmbeddedFilter);
            IXQEQueryNode v5ValueExpression = null;
            if (filter instanceof MoserEmbeddedFilter)
            {
                MoserEmbeddedFilter moserFilter = (MoserEmbeddedFilter)filter;
                if (moserFilter.getFilterExpression() != null)
                {
                    // A deep copy is taken, so the subtree added to this tree is a separate node
                    // from the one the filter object holds.
                    v5ValueExpression = environment.getNodeFactory().deepCopyNode((IXQEQueryNode)moserFilter.getFilterExpression());
                }
            }
            if (v5ValueExpression == null) 
            { 
                v5ValueExpression = RQPUtilities.createV5ExpressionFromFilter(environment, filter, getParent(), rmEmbeddedFilter);
            } // end (v5ValueExpression == null) 
            // Returns the expression unchanged unless it is a hierarchy IN filter in package mode;
            // returns null when every member was "all".
            v5ValueExpression = convertHierarchyFilterToRelFilter(v5ValueExpression, environment, theQS);
            if (v5ValueExpression == null)
            {
                // A null result means the filter is always true, so the empty node is removed and
                // the loop moves to the next filter.
                rmEmbeddedFilter.extract();
                continue;
            }
            MetadataContext.flagMetadataObjectIfRequired(theQS, v5ValueExpression);
            rmEmbeddedFilter.addChild(v5ValueExpression);
            // The filter's source expression is kept so RMEmbeddedFilter can spot two security
            // filters with the same text.
            rmEmbeddedFilter.setPropertyValue("originalExpression", filter.getExpression());
            
            // if this is a SQS and it has Post Aggregate Filter then mark it as such
            if (isSQSFilter && SummaryQuerySubjectUtilities.getPostAutoAggregate(filter))
            {
                rmEmbeddedFilter.setPropertyValue(RMEmbeddedFilterList.PROP_SQS_FILTER_PAA, true);
            }
        }
    }
    
    /**
     * Rewrites "[not] in (H, mun1, mun2, ...)" as "[not] (e1 or e2 ...)", where each e compares
     * H's query items with the parts of one member's logical name. Any shape that does not fit
     * leaves the expression as it was.
     */
    private IXQEQueryNode convertHierarchyFilterToRelFilter(IXQEQueryNode v5ValueExpression, PlanningEnvironment environment, IQuerySubject theQS)
    {
        // in package mode convert a filter that is in the form of:
        //      in (Mun, Mun, Mun)
        // into 
        //      Mun &or; Mun &or; Mun
        IMetadataConnection connection = environment.getMetadataConnection();
        // Only Moser connections and query subjects supply the hierarchy query items the rewrite
        // needs.
        if (! (connection instanceof MoserMetadataConnection) || ! (theQS instanceof MoserQuerySubject) )
        {
            return v5ValueExpression;
        }
        // test if it is a IN filter search for correct pattern
        // the IN clause should have at least 2 children.
        // first child should be a MULTIPART_IDENTIFIER
        // all other children should be Mun's
        IXQEQueryNode inClause = null;
        // A logical node other than NOT leaves inClause null, and the input is returned unchanged
        // below.
        if (v5ValueExpression.getType() == V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP)
        {
            V5LogicalExpression n = (V5LogicalExpression)v5ValueExpression;
            if (n.getSubType() == V5LogicalExpression.SUBTYPE_NOT)
            {
                inClause = n.getChild(0);
            }
        }
        else
        {
            inClause = v5ValueExpression;
        }
        
        // At least two children are needed: the hierarchy identifier plus one or more members.
        if (inClause == null || inClause.getType() != V5ExpNodeTypeEnum.V5_EXP_IN_EXP  || inClause.getNumberChildren() < 2 )
        {
            return v5ValueExpression;
        }
        IXQEQueryNode[] children = inClause.getChildren();
        // check the first child
        if (children[0].getType() != V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER)
        {
            return v5ValueExpression;
        }
        String hierName = ((V5MultiPartIdentifier)children[0]).getIdentifier();
        
        // now look at the Muns
        
        MoserQuerySubject qs = (MoserQuerySubject)theQS;
        ArrayList<List<MoserQueryItem>> queryItemsMuns = new ArrayList<List<MoserQueryItem>>();
        ArrayList<String[]> literalMuns = new ArrayList<String[]>();
        int i = 1;
        // Each member must be a MUN on the same model as the identifier, with a logical part that
        // parses into parts and maps to query items; one failure abandons the whole rewrite.
        for (i = 1; i < children.length; i++)
        {
            if (children[i].getType() != V5ExpNodeTypeEnum.V5_EXP_MEMBER_UNIQUE_NAME)
            {
                return v5ValueExpression;
            }
            V5MemberUniqueName mun = (V5MemberUniqueName)children[i];
            if (! hierName.equals(mun.getModel()))
            {
                return v5ValueExpression;
            }
            String logical = mun.getLogical();
            if (logical == null)
            {   // only members with a logical part are converted
                return v5ValueExpression;                
            }
            // An "all" member matches everything, so it adds no term; if every member is "all",
            // the lists stay empty and null is returned.
            if ("all".equals(logical))
            {   // ignore the filter as it will always be true
                continue;
            }
            String[] parts = UniqueNameParser.parseNoThrow(logical);
            if (parts == null || parts.length == 0)
            {
                return v5ValueExpression;
            }
            // The number of parts picks how many hierarchy levels to fetch; for a logical name of
            // three parts, three query items are requested.
            List<MoserQueryItem> qis = qs.getHierarchyQueryItems(hierName, parts.length);
            if (qis == null || qis.isEmpty())
            {
                return v5ValueExpression;
            }
            queryItemsMuns.add(qis);
            literalMuns.add(parts);
        }
        if (queryItemsMuns.isEmpty())
        {   // as we are filtering for the 'all' element get rid of the 
            // filter
            return null;
        }
        XQENodeFactory factory =  environment.getNodeFactory();
        IXQEQueryNode filterExpr = null;
        // Terms nest to the left: for members A, B, C the result is ((A or B) or C).
        for (i = 0; i < queryItemsMuns.size(); i++)
        {
            List<MoserQueryItem> qis = queryItemsMuns.get(i);
            String[] parts = literalMuns.get(i);
            IXQEQueryNode munExpr = createMUNExpression(factory, qis, parts); 
            if (filterExpr == null)
            {
                filterExpr = munExpr;
            }
            else
            {
                V5LogicalExpression or =  (V5LogicalExpression)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
                or.setSubType(V5LogicalExpression.SUBTYPE_OR);
                or.addChild(filterExpr);
                or.addChild(munExpr);
                filterExpr = or;
            }
        }
        // When the IN sat under NOT, the OR tree replaces the IN child, so the NOT stays on top
        // and the original root is returned.
        if (inClause != v5ValueExpression) // does the new filter expression need to be wrapped in a not 
        {   
            v5ValueExpression.exchangeChildNode(inClause, filterExpr);
            return v5ValueExpression;
        }
        return filterExpr;
    }
    
    /**
     * Pairs each query item with the literal at the same index and joins the equality tests with
     * left-nested AND. For items [q0, q1] and parts [p0, p1] this gives (q0 = p0 and q1 = p1).
     */
    private IXQEQueryNode createMUNExpression(XQENodeFactory factory, List<MoserQueryItem> qis, String[] parts)
    {
        IXQEQueryNode munExpr = null;
        for (int i = 0; i < qis.size(); i++)
        {
            MoserQueryItem qi = qis.get(i);
            String literal = parts[i];
            V5ComparisonExpression compExpr = (V5ComparisonExpression)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
            compExpr.setSubType(V5ComparisonExpression.SUBTYPE_EQUAL);
            
            V5BoundModelIdentifier meta = (V5BoundModelIdentifier)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
            meta.setMetadata(qi);
            compExpr.addChild(meta);
            
            V5LiteralValue literalValue = (V5LiteralValue)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
            literalValue.setNativeName(literal);
            // The literal takes the query item's data type, so the comparison is typed like the
            // column.
            literalValue.setDataType(qi.getDataType());
            literalValue.setValue(literal);
            compExpr.addChild(literalValue);
            
            if (munExpr == null)
            {
                munExpr = compExpr;
            }
            else
            {
                V5LogicalExpression andExpr =  (V5LogicalExpression)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
                andExpr.setSubType(V5LogicalExpression.SUBTYPE_AND);
                andExpr.addChild(munExpr);
                andExpr.addChild(compExpr);
                munExpr = andExpr;
            }
        }
                    
        return munExpr;
    }
        
    /**
     * Unlike regular filters, preview expressions are built straight from the filter, with no
     * hierarchy rewrite and no null check, and always get the ASNEEDED apply value.
     */
    private void createRMEmbeddedFiltersForPreview(PlanningEnvironment environment, List<IEmbeddedFilter> filters, boolean isSQSFilter)
    {
        for (IEmbeddedFilter filter : filters)
        {
            IXQEQueryNode v5ValueExpression = RQPUtilities.createV5ExpressionFromFilter(environment, filter, getParent());
            // create the RMEmbeddedFilter
            RMEmbeddedFilter rmEmbeddedFilter = createRMEmbeddedFilter(environment, v5ValueExpression, 
                    "previewFilter", RMEmbeddedFilterList.ASNEEDED);
            addChild(rmEmbeddedFilter);
            
            rmEmbeddedFilter.setPropertyValue("originalExpression", filter.getExpression());
            // if this is a SQS and it has Post Aggregate Filter then mark it as such
            if (isSQSFilter && SummaryQuerySubjectUtilities.getPostAutoAggregate(filter))
            {
                rmEmbeddedFilter.setPropertyValue(RMEmbeddedFilterList.PROP_SQS_FILTER_PAA, true);
            }
        }
    }
    
    /**
     * Static and given the list, so any caller can add security filters to a list. Filters that
     * yield no expression are skipped, and the result is true only if at least one node was added.
     */
    public static boolean createRMEmbeddedFiltersForSecurity(PlanningEnvironment environment, List<IEmbeddedFilter> filters, RMEmbeddedFilterList list)
    {
    	boolean filterAdded = false;
        for (IEmbeddedFilter filter : filters)
        {
            IXQEQueryNode v5ValueExpression = RQPUtilities.createV5ExpressionFromFilter(environment, filter, list.getParent());
            if (v5ValueExpression != null)
            {
                // create the RMEmbeddedFilter
                RMEmbeddedFilter rmEmbeddedFilter = createRMEmbeddedFilter(environment, v5ValueExpression, 
                                                                           "securityFilterDefinition", ALWAYS);
                // With no inline expression, the text of a referenced stand-alone IFilter is used,
                // so duplicate detection in RMEmbeddedFilter still has a string to compare.
                String expression = filter.getExpression();
                if (expression == null)
                {
                    IMetadata standAloneFilter = filter.getRefObject();
                    if (standAloneFilter instanceof IFilter)
                    {
                        expression = ((IFilter)standAloneFilter).getExpression();
                    }
                }
                
                rmEmbeddedFilter.setPropertyValue("originalExpression", expression);
                List<ISecurityObject> securityObjects = filter.getSecurityObject();
                if (securityObjects != null && securityObjects.size() > 0)
                {
    	        	// Each pass overwrites the identity search path, so only the last security
    	        	// object's path stays on the node.
    	        	for (ISecurityObject securityObject : securityObjects)
    	            {
    	        		rmEmbeddedFilter.setIdentitySearchPath(securityObject.getSecurityObjectSearchPath());
    	            }
                }
                else
                {
                	// Filters without security objects are matched by model view instead;
                	// RMEmbeddedFilter.getSecurityFilters checks the identity path first and falls
                	// back to this reference.
                	rmEmbeddedFilter.setModelViewReference(filter.getModelViewReference());
                }

                // As above, only the last based-on search path remains; RMEmbeddedFilter uses it
                // to AND this filter with the filter whose identity path matches it.
                for (ISecurityFilterBasedOn securityObject : filter.getSecurityFilterBasedOn())
                {
                	rmEmbeddedFilter.setBasedOnSearchPath(securityObject.getSecurityBasedOnSearchPath());
                }
                    
                list.addChild(rmEmbeddedFilter);
                filterAdded = true;
            }
        }
        return filterAdded;
    }
    
    /**
     * Creates an empty filter node with its type and apply value set; the caller must add the
     * expression as child 0, which the security processing reads with getChild(0).
     */
    public static RMEmbeddedFilter createRMEmbeddedFilter(PlanningEnvironment environment, String type, String apply)
    {
        RMEmbeddedFilter rmEmbeddedFilter = (RMEmbeddedFilter)environment.getNodeFactory().
                                            createNode(RQPNodeTypeEnum.RMEMBEDDEDFILTER);
        rmEmbeddedFilter.setFilterType(type);
        rmEmbeddedFilter.setApply(apply);
        return rmEmbeddedFilter;
    }
    
    /**
     * Convenience overload that also attaches the expression as the node's first child.
     */
    public static RMEmbeddedFilter createRMEmbeddedFilter(PlanningEnvironment environment, IXQEQueryNode v5ValueExpression, String type, String apply)
    {
        RMEmbeddedFilter rmEmbeddedFilter = createRMEmbeddedFilter(environment, type, apply);
        rmEmbeddedFilter.addChild(v5ValueExpression);
        return rmEmbeddedFilter;
    }
    
    /**
     * Returns the query subject stored as a property, or null if setQuerySubject was never called.
     */
    public IQuerySubject getQuerySubject()
    {
        return (IQuerySubject) getPropertyValue(PROP_OBJ_QUERY_SUBJECT);
    }
    
    public void setQuerySubject(IQuerySubject querySubject)
    {
        setPropertyValue(PROP_OBJ_QUERY_SUBJECT, querySubject);
    }
}
