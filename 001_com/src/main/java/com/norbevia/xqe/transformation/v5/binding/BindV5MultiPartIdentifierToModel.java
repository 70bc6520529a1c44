/*
 * Resolves a dotted identifier in a V5 expression tree to a model metadata object and replaces the
 * identifier node with a bound-identifier node that carries that metadata. Before binding,
 * bindV5MultiPartIdentifierToModel works out the scope from the node's ancestors: an RM query, an
 * embedded filter's query subject, or the data item or detail filter's context. It pushes matching
 * symbol tables, a "self" entry and, in multi-model mode, a metadata connection context onto the
 * shared PlanningEnvironment. V5NameBinding then resolves the name within that scope, and a
 * finally block undoes those pushes. passesQueryCondition decides which identifier nodes reach
 * apply.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilterList;
import com.norbevia.xqe.ast.rqp.RMModelQueryAsView;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp_new2.binding.V5NameBinding;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQueryItemOfLevel;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.IMetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.symboltable.SymbolTableForQS;
import com.norbevia.xqe.util.symboltable.SymbolTableForRMQuery;
import com.norbevia.xqemoser.MoserCalculation;
import com.norbevia.xqemoser.MoserEmbeddedModuleWrapper;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserModule;
import com.norbevia.xqemoser.MoserParameterUtil;
import com.norbevia.xqemoser.MoserQueryItem;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Transformation that the planning engine runs on V5 multi-part identifier nodes; all binding
 * logic is static so other code can call it without an instance.
 */
public final class BindV5MultiPartIdentifierToModel extends Transformation
{
    /** Used to identify the possible separation of an identifier into its parts */
    private static final String STR_DOT = ".";
    /**
     * split() takes a regular expression, so the dot must be escaped; an unescaped "." would match
     * every character and produce an empty array.
     */
    private static final String STR_ESCAPE_DOT = "\\.";

    /**
     * Exact level unique name that marks a level's member-unique-name query item; compared in the
     * cube check after binding.
     */
    private static final String SAPMUN = "[MEMBER_UNIQUE_NAME]";

    /**
     * Public constructor. Sets the mName, mPassNumbers and mTypes data members
     * from the input parameters. Sets the number of times the application of
     * the transformation can be used.
     * 
     * @param passNumbers
     *            passnumbers in which the transformation applies.
     */
    public BindV5MultiPartIdentifierToModel(int[] passNumbers)
    {
        // mTypes limits the engine to multi-part identifier nodes, and UNLIMITED iterations let
        // newly created identifiers be bound in later passes; passesQueryCondition keeps failed
        // ones from being retried.
        mName = "Bind V5 multi-part identifier to the model.";
        mPassNumbers = passNumbers;
        mTypes = new int[]
        { V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }

    /**
     * Overrides the base class apply() method and binds V5 multi-part
     * identifiers. It uses one of the binding classes to find the match for the
     * identifier and it adds that model object to the tree.
     * 
     * @param node
     *            the V5 multi-part identifier.
     * @param environment
     *            the planning environment.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5MultiPartIdentifier multiPartIdentifier = (V5MultiPartIdentifier) node;
        // The returned node is not needed here because the new node has already been swapped into
        // the tree in place of the identifier.
        bindV5MultiPartIdentifierToModel(environment, multiPartIdentifier);
    }

    /**
     * Returns the new bound node, or null when binding fails on a request that tolerates failure
     * (for example a validate request); otherwise a failed lookup throws
     * BindIdentifierNotFoundException. Scope pushes made here are always undone before the method
     * returns or throws.
     */
    public static V5BoundModelIdentifier bindV5MultiPartIdentifierToModel(PlanningEnvironment environment, V5MultiPartIdentifier multiPartIdentifier)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        String identifier = multiPartIdentifier.getIdentifier();
        // An RM query ancestor takes precedence over every other scope source below, even when an
        // embedded filter list is also an ancestor.
        RMQuery rmQuery = (RMQuery) multiPartIdentifier.getAncestorOfCategory(RQPNodeTypeEnum.RMQUERY);
        RMEmbeddedFilterList embeddedFilterList = (RMEmbeddedFilterList) multiPartIdentifier.getAncestorOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST);
        // Variables use to save up the information if we need to pop symbol
        // table
        // at the end of bindV5MultiPartIdentifierToModel method
        boolean loadQSForValidate = false;
        boolean loadQIForValidate = false;
        IQuerySubject qs = null;
        // Holds at most one pushed metadata connection context; each push site checks mc == null
        // first, and the finally block closes it.
        MetadataConnectionContext mc = null;
        String modelPath = null;
        // Inside an MDX query the V5 query it references is kept so its metadata path can pick the
        // model when multi-model binding is on.
        V5Query v5QueryRefByQRD = null;
        MDXQuery mdxQuery = (MDXQuery) multiPartIdentifier.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery != null)
        {
            v5QueryRefByQRD = mdxQuery.getRefV5Query();
        }
        IMetadata metadata = null;
        try
        {
            RMQueryItem rmQueryItem = (RMQueryItem) multiPartIdentifier.getAncestorOfType(RQPNodeTypeEnum.RMQUERYITEM);

            IMetadata self = null;
            // When the identifier sits under an RM query item, that item's query item becomes the
            // "self" entry, letting the symbol table treat it as the current item.
            if (rmQueryItem != null)
                self = rmQueryItem.getQueryItem();

            if (rmQuery != null)
            {
                // Inside an embedded filter list, names may only resolve against the query
                // subject, not against other items of the RM query.
                boolean bindOnlyToQuerySubject = null != embeddedFilterList ? true : false;
                environment.pushSymbolTable(new SymbolTableForRMQuery(environment, rmQuery, self, bindOnlyToQuerySubject));
                environment.getSymbolTableStack().pushSelf(self);
            }
            else if (embeddedFilterList != null)
            {
                // Without an RM query, an embedded filter binds against its own query subject;
                // setting qs here makes the finally block pop this table.
                qs = embeddedFilterList.getQuerySubject();
                if (qs != null)
                {
                    if (mc == null && environment.isMultiModelForQueryEnabled())
                    {
                        MetadataConnection conn = qs.getConnection();
                        modelPath = conn.getModelName();
                        // In multi-model mode the query subject's connection model name decides
                        // which model's metadata the lookup uses.
                        mc = environment.pushMetadataConnectionContext(modelPath);
                    }
                    environment.pushSymbolTable(new SymbolTableForQS(qs, null, false));
                }
            }
            else if (environment.getRoot() != null)
            {
                // Context comes from the nearest data item, or failing that the nearest detail
                // filter; the identifier's own contextMetadata is used only when neither exists.
                IXQEQueryNode parent = multiPartIdentifier.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
                if (parent == null)
                    parent = multiPartIdentifier.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
                IMetadata contextMD = (IMetadata) multiPartIdentifier.getPropertyValue("contextMetadata");
                if (parent != null)
                {
                    String contextIdentifier = (String) parent.getPropertyValue("contextIdentifier");
                    // A string contextIdentifier takes priority over the parent's contextMetadata.
                    if (contextIdentifier != null)
                    {
                        if (mc == null && environment.isMultiModelForQueryEnabled())
                        {
                            V5Query query = RQPNode.getV5Query(multiPartIdentifier);
                            if (query != null)
                            {
                                modelPath = query.getMetadataPath();
                                mc = environment.pushMetadataConnectionContext(modelPath);
                            }
                        }

                        IMetadataConnection connection = environment.getMetadataConnection();
                        if (connection instanceof MoserMetadataConnection)
                        {
                            MoserModule module = ((MoserMetadataConnection) connection).getModule();
                            String moduleId = module.getUniqueName();
                            String qsIdentifier = null;
                            String qiIdentifier = null;
                            // Example: for contextIdentifier "a.b.c" in a non-embedded module with
                            // unique name M, parts is [a, b, c], qsIdentifier becomes "M.b" and
                            // qiIdentifier "M.b.c"; an embedded module wrapper gives "b" and "b.c"
                            // instead.
                            String[] parts = contextIdentifier.split(STR_ESCAPE_DOT);
                            if (parts.length > 1)
                            {
                                if (module instanceof MoserEmbeddedModuleWrapper)
                                    qsIdentifier = parts[parts.length - 2];
                                else
                                    qsIdentifier = moduleId + "." + parts[parts.length - 2];
                                qiIdentifier = qsIdentifier + "." + parts[parts.length - 1];
                            }
                            else if (parts.length == 1 && !contextIdentifier.equals(moduleId))
                            {
                                if (module instanceof MoserEmbeddedModuleWrapper)
                                    qsIdentifier = contextIdentifier;
                                else
                                    qsIdentifier = moduleId + "." + contextIdentifier;
                            }
                            if (qsIdentifier != null)
                            {
                                // The query subject table is pushed first; the query item is then
                                // pushed as "self" against it.
                                loadQSForValidate = loadQSScopeToSymbolStack(environment, qsIdentifier, qiIdentifier);
                            }
                            if (qiIdentifier != null)
                            {
                                loadQIForValidate = loadQISelfOnSymbolStack(environment, qiIdentifier);
                            }
                        }
                    }
                    else
                    {
                        // Here the parent's contextMetadata is used, not the identifier's; a
                        // non-null result means a symbol table was pushed and must be popped
                        // through qs.
                        IQuerySubject contextQS = setMetadataContext(environment, (IMetadata) parent.getPropertyValue("contextMetadata"));
                        if (contextQS != null)
                        {
                            qs = contextQS;
                            if (mc == null && environment.isMultiModelForQueryEnabled())
                            {
                                MetadataConnection conn = qs.getConnection();
                                modelPath = conn.getModelName();
                                mc = environment.pushMetadataConnectionContext(modelPath);
                            }
                        }
                    }
                }
                else
                {
                    IQuerySubject contextQS = setMetadataContext(environment, contextMD);
                    if (contextQS != null)
                    {
                        qs = contextQS;
                        if (mc == null && environment.isMultiModelForQueryEnabled())
                        {
                            MetadataConnection conn = qs.getConnection();
                            modelPath = conn.getModelName();
                            mc = environment.pushMetadataConnectionContext(modelPath);
                        }
                    }
                }
            }

            // Fallback when no branch above chose a model: the nearest V5 query's metadata path is
            // used, or the MDX-referenced query's path when it has one.
            if (mc == null && environment.isMultiModelForQueryEnabled())
            {
                V5Query query = null;
                query = RQPNode.getV5Query(multiPartIdentifier);
                if (v5QueryRefByQRD != null && v5QueryRefByQRD.getMetadataPath() != null)
                {
                    query = v5QueryRefByQRD;
                }

                if (query != null)
                {
                    modelPath = query.getMetadataPath();
                    mc = environment.pushMetadataConnectionContext(modelPath);
                }
            }

            V5NameBinding nameBinding = new V5NameBinding(environment);
            // The name is resolved against whatever symbol tables and connection context are now
            // on the environment's stacks.
            metadata = nameBinding.bindModelIdentifier(identifier, true);
        }
        finally
        {
            // Pops mirror the pushes above: the RM query branch pushed both a table and a self, a
            // set qs means one table, and otherwise the two load flags tell what was pushed.
            if (rmQuery != null)
            {
                environment.popSymbolTable();
                environment.getSymbolTableStack().popSelf();
            }
            else
            {
                if (qs != null)
                    environment.popSymbolTable();
                else
                {
                    if (loadQSForValidate)
                    {
                        environment.popSymbolTable();
                        if (loadQIForValidate)
                        {
                            environment.getSymbolTableStack().popSelf();
                        }
                    }
                }
            }
            if (mc != null)
            {
                // Closing the context presumably restores the connection that was active before
                // the push.
                mc.close();
            }
        }

        if (metadata == null)
        {
            ResponseMessage msg = null;
            // During a validateAll request, a more specific message naming the data item is sought
            // before falling back to the generic not-found message.
            if ("validateAll".equals(environment.getRequestEnvironment().getOperationName()))
            {
                IXQEQueryNode dataItem = multiPartIdentifier.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
                if (dataItem == null)
                    dataItem = multiPartIdentifier.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);

                if (dataItem != null)
                {
                    String moduleLocation = (String) dataItem.getPropertyValue("moduleLocation");
                    // Walks up through enclosing data items until one carries a moduleLocation; if
                    // none does, msg stays null and the generic message is used.
                    while (moduleLocation == null)
                    {
                        dataItem = dataItem.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
                        if (dataItem == null)
                            break;

                        moduleLocation = (String) dataItem.getPropertyValue("moduleLocation");
                    }

                    if (moduleLocation != null)
                    {
                        String diName = (String) dataItem.getPropertyValue("name");
                        IMessageKey.Param2 msgParam = XQEMessageKeys.MSR_ColumnMissingRef;
                        // The module location path picks the message: a "./calculation[" step
                        // gives the calculation message, a "/filter[" step gives the filter
                        // message, otherwise the column message.
                        if(moduleLocation.contains("./calculation["))
                        {
                            msgParam = XQEMessageKeys.MSR_CalculationMissingRef;
                        }
                        else if(moduleLocation.contains("/filter["))
                        {
                            msgParam = XQEMessageKeys.MSR_FilterMissingRef;
                        }
                        msg = new ResponseMessage(0, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, msgParam, diName, identifier);
                    }
                }
            }
            
            if(msg == null)
            {
                msg = new ResponseMessage(0, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, XQEMessageKeys.V5_IdentifierNotFound, identifier);
            }
                        
            // The message is recorded before the throw-or-continue decision, so it is reported in
            // both cases.
            environment.getRequestEnvironment().getResponseMessageFolder().appendPlanningResponseMessage(msg, multiPartIdentifier, environment.getRoot());
            
            // Without multi-model mode, only validate requests go on without an exception; with
            // it, get-parameters requests also go on. In every non-throwing case the node is
            // flagged so passesQueryCondition rejects it on later passes.
            if (!environment.getRequestEnvironment().isValidateRequest() && !environment.isMultiModelForQueryEnabled())
                throw new BindIdentifierNotFoundException(identifier);
            else if (environment.isMultiModelForQueryEnabled() && !environment.getRequestEnvironment().isValidateRequest() && !environment.getRequestEnvironment().isGetParametersRequest())
                throw new BindIdentifierNotFoundException(identifier);
            else
            {
                multiPartIdentifier.setBindToModelFailed();
                return null;
            }
        }

        // Check if the object type is QUERY_ITEM and at the same time is
        // IQueryItemOfLevel
        if (metadata.getObjectType() == MetadataType.QUERY_ITEM && (metadata instanceof IQueryItemOfLevel))
        {
            IQueryItemOfLevel queryItem = (IQueryItemOfLevel) metadata;
            ICube cube = queryItem.getDimension().getCube();
            // Check if the multipartidentifier is from a querysubject and if
            // the level unique name
            // is exactly [MEMBER_UNIQUE_NAME], and if SAP model, it's not
            // supported
            if (multiPartIdentifier.createdFromQueryItemOfQuerySubject() && queryItem.getUniqueName().equals(SAPMUN) && DataSourceTypeEnum.isSAPBW(cube.getModelDataSource().getInterface()))
            {
                throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedSAPModel);
            }
        }

        // A metadata context set on the identifier wraps the bound metadata, so later stages see
        // the wrapped object instead of the raw one.
        MetadataContext context = (MetadataContext) multiPartIdentifier.getPropertyValue("metadataContext");
        if (context != null)
            metadata = context.wrapMetadata(metadata);

        V5BoundModelIdentifier newNode = (V5BoundModelIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        newNode.setMetadata(metadata);
        // For Moser query items and calculations outside validateAll, the stored identifier comes
        // from MoserParameterUtil.getIdForExpression rather than the text as written.
        if (!("validateAll".equals(environment.getRequestEnvironment().getOperationName())) && (metadata instanceof MoserQueryItem || metadata instanceof MoserCalculation))
        {
            newNode.setIdentifier(MoserParameterUtil.getIdForExpression(metadata, identifier));
        }
        else
        {
            newNode.setIdentifier(identifier);
        }
        // The flag is carried over whenever the property is present at all, whatever its boolean
        // value.
        if (multiPartIdentifier.getBooleanPropertyValue("v5QueryIdentifier") != null)
            newNode.setPropertyValue("v5QueryIdentifier", Boolean.TRUE);
        // A parentless identifier has no place in a tree to swap into, so it is only detached and
        // the caller receives the new node.
        if (multiPartIdentifier.getParent() != null)
            multiPartIdentifier.exchange(newNode, false);
        else
            multiPartIdentifier.detach();

        // For a model query used as a view, a query item that an embedded filter refers to is
        // tagged with the string "true" so later processing can tell it is used by that filter.
        if (rmQuery instanceof RMModelQueryAsView)
        {
            if (embeddedFilterList != null)
            {
                // Mark the query item as referenced by an embedded filter of
                // the model query subject.
                RMQueryItem rmqi = rmQuery.getRMQueryItem(newNode);
                if (rmqi != null)
                    rmqi.setPropertyValue("refByEmbeddedFiltInMQS", "true");
            }
        }

        return newNode;
    }

    /**
     * Pushes a symbol table scoped to a Moser calculation's query subject and returns that
     * subject, or returns null having pushed nothing. The subject is the calculation's parent when
     * that is a query subject, or the parent query item's subject. A non-null result obliges the
     * caller to pop one symbol table.
     */
    private static IQuerySubject setMetadataContext(PlanningEnvironment environment, IMetadata md)
    {
        if (!(md instanceof MoserCalculation))
            return null;
        else
        {
            IMetadata p = ((MoserCalculation) md).getParentObject();

            IQuerySubject qs = null;
            if (p instanceof IQuerySubject)
            {
                qs = (IQuerySubject) p;
            }
            else if (p instanceof MoserQueryItem)
            {
                MoserQueryItem qItem = (MoserQueryItem) p;
                qs = qItem.getQuerySubject();
            }
            if (qs == null)
                return null;
            SymbolTableForQS t = new SymbolTableForQS(qs, null, true);
            // The calculation's own expression scopes narrow which names the table exposes.
            t.setScope(((MoserCalculation) md).getScopesForExpr());
            environment.pushSymbolTable(t);
            return qs;
        }
    }

    /**
     * Binds qsIdentifier and, if it is a query subject, pushes a symbol table for it and returns
     * true; otherwise nothing is pushed and false is returned. Only the Moser connection path also
     * binds qiIdentifier and passes the result to the table; other connections ignore
     * qiIdentifier.
     */
    private static boolean loadQSScopeToSymbolStack(PlanningEnvironment environment, String qsIdentifier, String qiIdentifier)
    {
        boolean status = false;
        MetadataConnection mc = environment.getMetadataConnection();
        IMetadata md = null;
        IMetadata mdQI = null;

        // Try binding query subject
        if (mc instanceof MoserMetadataConnection)
        {
            md = ((MoserMetadataConnection) mc).bindQuerySubjectReference(qsIdentifier);
            if (qiIdentifier != null)
            {
                mdQI = mc.bindMetadataReference(qiIdentifier);
            }
        }
        else
            md = mc.bindMetadataReference(qsIdentifier);

        if (md != null)
        {
            if (md instanceof IQuerySubject)
            {
                environment.pushSymbolTable(new SymbolTableForQS((IQuerySubject) md, mdQI, false));
                status = true;
            }
        }
        return status;
    }

    /**
     * Binds qiIdentifier and pushes it as the "self" entry only when it resolves to a query item;
     * the return value tells the caller whether a popSelf is owed.
     */
    private static boolean loadQISelfOnSymbolStack(PlanningEnvironment environment, String qiIdentifier)
    {

        boolean status = false;
        IMetadata md = environment.getMetadataConnection().bindMetadataReference(qiIdentifier);

        if (md != null)
        {
            if (md instanceof IQueryItem)
            {
                environment.getSymbolTableStack().pushSelf(md);
                status = true;
            }
        }
        return status;
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean pass;

        V5MultiPartIdentifier multiPartIdentifier = (V5MultiPartIdentifier) node;
        // A node flagged after a tolerated failure is skipped, which keeps unlimited iterations
        // from retrying it over and over; this case is not traced.
        if (multiPartIdentifier.hasBindToModelFailed())
            pass = false;
        else if (node.getAncestorOfType(V5NodeTypeEnum.V5PREPLAN) != null)
        {
            pass = true;
            traceQueryCondition(pass, "This identifier is within a prePlan query, must be bound.", trace);
        }
        else if (node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) != null)
        {
            pass = false;
            traceQueryCondition(pass, "This identifier is within a MDX Query, do not touch it.", trace);
        }
        else if (node.getParent() != null && node.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_UNIQUE_NAME)
        {
            pass = false;
            traceQueryCondition(pass, "This identifier is sub-part of a MUN, do nothing.", trace);
        }
        else
        {
            pass = true;
            traceQueryCondition(pass, "This identifier can be bound to the model.", trace);
        }
        return pass;
    }
}
