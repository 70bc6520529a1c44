/*
 * Builds one required detail filter on the detail query of a master-detail link node. Its
 * expression compares the detail's referenced data item with a parameter named after the link.
 * passesNodeCondition waits until the link has been processed into a provider link. It skips links
 * that are already handled, parameter links whose parameter name equals the detail data item, and
 * parameter-schema requests. apply registers the link with the request's master-detail provider
 * and reads the resulting link back by its internal id. It then adds the filter to the detail
 * query and marks the link node so the filter is not created again.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5MasterDetailLink;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5ExpressionProcessor;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.masterdetail.MasterDetailLink;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameParser;

/**
 * This transformation creates the master-detail link filter on detail query.
 * When applying the creation of master-detail link filter on a detail, a "detail" master prompt
 * is also created on the detail query.
 */
public class CreateMasterDetailLinkFilter
    extends Transformation
{
    /**
     * These delimiters build both the filter expression and the link description;
     * CLOSE_BRACKET_PERIOD separates a query name from a data item name.
     */
    private static final String OPEN_BRACKET         = "["; //$NON-NLS-1$
    private static final String CLOSE_BRACKET        = "]"; //$NON-NLS-1$
    private static final String CLOSE_BRACKET_PERIOD = "]."; //$NON-NLS-1$

    /**
     * Constructor.
     */
    public CreateMasterDetailLinkFilter()
    {
        mName = "Create master-detail link filter";
        mPassNumbers = new int[] {7};
        mTypes = new int[] {V5NodeTypeEnum.MASTERDETAILLINK};
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment environment)
    {
        V5QuerySet v5QuerySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        MasterDetailProvider masterDetailProvider =
            environment.getRequestEnvironment().getMasterDetailProvider();

        V5MasterDetailLink v5Link = (V5MasterDetailLink)node;
        V5QueryResultDefinition qrd = (V5QueryResultDefinition) node.getParent();
        // addLink returns the internal id under which the provider stores the link. The same id
        // names the prompt parameter in the filter expression and is stored on the expression
        // node.
        String internalId = masterDetailProvider.addLink(qrd, v5Link, v5QuerySet);
        MasterDetailLink link = masterDetailProvider.getLink(internalId);
        String detailQueryName = link.getDetailQueryName();
        // The detail query is looked up by the name held on the provider's link, not by a property
        // of the V5 link node.
        V5Query detailQuery = v5QuerySet.getV5Query(detailQueryName);
        
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        V5DetailFilter detailFilterNode = (V5DetailFilter) nodeFactory.createV5Node("detailFilter");
        detailFilterNode.setPropertyValue("qrdName", link.getDetailQrdName());
        detailQuery.addChild(detailFilterNode);

        // build the parameter expression: [ref data item name] = ?masterDetailLinkName?
        StringBuilder expBuf = new StringBuilder();
        // Square brackets inside the data item name are escaped so the name stays one bracketed
        // identifier; for a detail item Sales and id L1, the text reads [Sales] = ?L1?.
        String escapedName = UniqueNameParser.escapeSquareBrackets(link.getDetailRefDataItem());
        expBuf.append(CreateMasterDetailLinkFilter.OPEN_BRACKET).append(escapedName).append(CreateMasterDetailLinkFilter.CLOSE_BRACKET)
            .append(" = ?").append(internalId).append("?");

        // The expression text is parsed with the request's expression locale, in the context of
        // the new filter node, which was already added to the detail query above.
        IXQEQueryNode expNode =  V5ExpressionProcessor.process(expBuf.toString(), environment,
            environment.getRequestEnvironment().getExpressionLocale(), detailFilterNode);
        
        detailFilterNode.setPropertyValue("use", "required");
        detailFilterNode.setPropertyValue("masterDetailDFilter", Boolean.TRUE);
        detailFilterNode.setPropertyValue("masterDetailSectionedXtab", link.isSectionedCrosstab());
        detailFilterNode.addChild(expNode);
        setMasterDetailLinkDescription(link, detailFilterNode);

        expNode.setPropertyValue("masterDetailLinkName", internalId);
        // passesNodeCondition checks this flag, so a later pass does not create a second filter
        // for this link.
        v5Link.setPropertyValue("detailMDFilterCreated", true);
    }

    /**
     * Stores a description of the link on the filter node, of the form:
     *         [masterQueryNameOriginal].[masterRefDataItem]<=>[detailQueryNameOriginal].[detailRefDataItem]
     */
    private void setMasterDetailLinkDescription(MasterDetailLink link, V5DetailFilter filterNode)
    {
        // Unlike the filter expression, these names are not escaped, and the query names come from
        // getMasterQueryNameOrig and getDetailQueryNameOrig, giving for example
        // [Master].[Id]<=>[Detail].[MasterId].
        StringBuilder sb = new StringBuilder();
        sb.append(CreateMasterDetailLinkFilter.OPEN_BRACKET);
        sb.append(link.getMasterQueryNameOrig());
        sb.append(CreateMasterDetailLinkFilter.CLOSE_BRACKET_PERIOD);
        sb.append(CreateMasterDetailLinkFilter.OPEN_BRACKET);
        sb.append(link.getMasterRefDataItem());
        sb.append(CreateMasterDetailLinkFilter.CLOSE_BRACKET);
        sb.append("<=>");
        sb.append(CreateMasterDetailLinkFilter.OPEN_BRACKET);
        sb.append(link.getDetailQueryNameOrig());
        sb.append(CreateMasterDetailLinkFilter.CLOSE_BRACKET_PERIOD);
        sb.append(CreateMasterDetailLinkFilter.OPEN_BRACKET);
        sb.append(link.getDetailRefDataItem());
        sb.append(CreateMasterDetailLinkFilter.CLOSE_BRACKET);
        filterNode.setMasterDetailLinkDescription(sb.toString());
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode       node,
                                       final PlanningEnvironment environment) 
    {
        XQETrace trace = environment.getTrace();
        
        // don't apply transformation if the detail filter has already been created.
        boolean status = (node.getBooleanPropertyValue("detailMDFilterCreated") != null);
        // Any stored value, true or false, counts as already created, because only a non-null
        // result is tested.
        if (status)
        {
            traceQueryCondition(false, "The master-detail link already contains the detail filter.", trace);
            return false;
        }

        MasterDetailLink link = ((V5MasterDetailLink) node).getMDProviderLink();
        
        // wait until the link has been processed
        if (link == null)
        {
            traceQueryCondition(false, "The link has not been processed yet.", trace); 
            return false;
        }

        // no filter is needed when the parameter link's refDataItem equals the parameterName,
        // or when it's a parameter schema generation request
        if ((link.isParameterLink() && link.getParameterName().equals(link.getDetailRefDataItem())) 
            || environment.getRequestEnvironment().isGetParametersRequest())
        {
            traceQueryCondition(false, "The master-detail filter is not required.", trace);
            return false;
        }

        traceQueryCondition(true, "The detail query requires a new detail filter with a prompt.", trace);
        return true;
    }
}
