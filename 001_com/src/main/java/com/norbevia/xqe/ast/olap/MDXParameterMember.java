/*
 * Represents a request parameter used where an MDX member is expected, keeping its name,
 * identifier, could-be-empty flag, bound levels and an optional replacement member as node
 * properties rather than fields. When rendered as text or as an XML trace, it looks up the
 * parameter's current external values through the execution environment's multi-request context
 * and writes them in place. When there are no values it writes a ?name? placeholder instead, and
 * the text form also uses the placeholder during local query processing. Hierarchy and level
 * answers all come from the levels stored by bindLevels, with the first bound level giving the
 * hierarchy, so levels must be bound before those queries run.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.parameters.RequestParameters;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * MDX member that represents a request parameter.
 */
public final class MDXParameterMember extends BaseMember
        implements
        IMDXParameterValue {
    /**
     * Written for any external value that is null or empty, so a missing value still produces a
     * visible token in the output.
     */
    private static final String NULL                    = "null";                               //$NON-NLS-1$
    /**
     * Keys into the node's property store; every property of this node is read and written through
     * these keys or the literal identifier key.
     */
    public static final String PROP_STRING_NAME         = "name";                               //$NON-NLS-1$
    private static final String PROP_STRING_COULDBEEMPTY  = "couldBeEmpty";                         //$NON-NLS-1$
    private static final String PROP_ILEVELS            = "levels";                             //$NON-NLS-1$
    private static final String PROP_MEMBER_REPLACEMENT = "replacementMDXMember";               //$NON-NLS-1$

    /**
     * Default constructor
     */
    public MDXParameterMember() {
    }

    @Override
    public void setName(String name) {
        setPropertyValue(PROP_STRING_NAME, name);
    }

    @Override
    public String getName() {
        return (String) getPropertyValue(PROP_STRING_NAME);
    }
    
    @Override
    public void setIdentifier(String identifier) {
        setPropertyValue("identifier", identifier); //$NON-NLS-1$
    }

    @Override
    public String getIdentifier() {
        return (String) getPropertyValue("identifier"); //$NON-NLS-1$
    }


    /**
     * Set if this parameter could be empty.
     * 
     * @param value <code>true</code> if this parameter could be empty,
     *            otherwise <code>false</code>
     */
    public void setCouldBeEmpty(boolean value) {
        setPropertyValue(PROP_STRING_COULDBEEMPTY, new Boolean(value));
    }

    /**
     * Returns if this member could be empty.
     * 
     * @return <code>true</code> if this parameter could be empty, otherwise
     *         <code>false</code>
     */
    public boolean couldBeEmpty() {
        // An unset flag reads as false, so a member is only treated as possibly empty after
        // setCouldBeEmpty(true).
        Boolean value = (Boolean) getPropertyValue(PROP_STRING_COULDBEEMPTY);
        if (value == null) {
            return false;
        }
        return value.booleanValue();
    }

    /**
     * This method returns the parameter member node type
     * 
     * @return The AST node type
     */
    @Override
    public int getType() {
        return OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER;
    }
    
    /**
     * Determine if a node is of specific category
     * 
     * @param category The category to check for
     * @return True if the category matches the parameter category otherwise
     *         false
     */
    @Override
    public boolean isOfCategory(int category) {
        if (category == OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER) {
            return true;
        }
        return super.isOfCategory(category);
    }

        
    @Override
    public int isValidPlannedQuery() {
        // Always reports -1 for this node, whatever its state.
        int status = -1;
        return status;
    }
    @Override
    public void writeFormattedText(StringBuilder buffer) {
        List<String> extNames  = getExternalValues();
        // Values are inlined only when the request supplies at least one and processing is not
        // local; otherwise the placeholder branch runs. For example, values a, empty and b give a,
        // null, b, while a parameter named p with no values gives ?p?.
        if( !extNames.isEmpty() && !isLocalQueryProcessing() ){
            Iterator<String> it = extNames.iterator();
            String mun = it.next();
            if(mun == null ||  mun.isEmpty() ) {
                mun = NULL;
            }
            buffer.append(mun);
            while (it.hasNext()) {
                mun = it.next();
                if( mun == null || mun.isEmpty() ){
                    mun = NULL;                  
                }
                buffer.append(", ") ;//$NON-NLS-1$
                buffer.append(mun);
            }            
        } else {
            buffer.append('?');
            buffer.append(getName());
            buffer.append('?');
        }
    }

    @Override
    public void dumpFormattedXMLQuery(XQETrace trace) {
        List<String> extNames  = getExternalValues();
        // Unlike writeFormattedText, the trace does not check local query processing: if any value
        // is present, each one gets its own ci element typed qs:member, with null or empty values
        // written as the null token.
        if ( extNames.isEmpty()) {
          trace.beginElement ("ci", -1);//$NON-NLS-1$
          trace.attribute( "type", "qs:member");//$NON-NLS-1$
          StringBuilder buffer = new StringBuilder();
          buffer.append('?');
          buffer.append(getName());
          buffer.append('?');
          trace.data(buffer.toString());
          trace.endElement();            
        } else {
            Iterator<String> it = extNames.iterator();
            while (it.hasNext()) {
                String mun = it.next();
                if( mun == null || mun.isEmpty() ){
                    mun = NULL;                  
                }
                trace.beginElement ("ci", -1);//$NON-NLS-1$
                trace.attribute( "type", "qs:member");//$NON-NLS-1$
                trace.data(mun);
                trace.endElement();            
            }
        }
    }

    @Override
    public String[] getSyntaxProperties() {
        // Only the name is listed, so the identifier, levels, couldBeEmpty flag and replacement
        // member are not part of this list.
        return new String[] {
                PROP_STRING_NAME
            };
    }

    @Override
    public List<String> getExternalValues() {
        // Starts empty, so a name with no matching request parameter returns an empty list, which
        // sends both writers to their placeholder branch.
        List<String> externalValues = new ArrayList<String>();
        // Values come from the request parameters of the current execution environment, not from
        // anything stored on this node, so the result can differ between requests.
        MultiRequestContext multiRequestContext = ExecutionEnvironmentContext.
        getExecutionEnvironment().getMultiRequestContext();
        RequestParameters requestParameters =
                                    multiRequestContext.getRequestParameters();
        Parameter parameter =
        requestParameters.getParameters().getParameter(getName());
        if ( parameter != null ) {
            ParameterValues parameterValues =
                 requestParameters.getParameterValueItems(parameter);
            externalValues = parameterValues.getExternalValues(true);
        }
        return externalValues;
    }

  
    @Override
    public boolean isRootMember(){
        // A parameter member never reports itself as a root member.
        return false;
    }
    public void bindLevels(List<ILevel> levels) {
       // The list is stored as given; getLevel, getHierarchy and the level-info methods all read
       // it later.
       setPropertyValue(PROP_ILEVELS, levels);
    }
    public List<ILevel> getLevels() {
        return (List<ILevel>) getPropertyValue(PROP_ILEVELS);
    }

    @Override
    public ILevel getLevel() {
        List<ILevel> levels = getLevels();
        // An empty level list is an internal error; otherwise the first bound level stands for the
        // member.
        if( levels.size() == 0){
            throwInternalError("Parameter member has no level information."); //$NON-NLS-1$
        }
        return levels.get(0);
    }
    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {       
        MDXLevelInfo exprInfo = new MDXLevelInfo();

        // A null hierarchy means any hierarchy; for a different hierarchy the returned info stays
        // empty.
        if (hierarchy == null || getHierarchy().equals(hierarchy)) {
            exprInfo.addProjectedLevels(getLevels());
        }

        return exprInfo;
    }
    @Override
    public IHierarchy getHierarchy() {
        List<ILevel> levels = getLevels();
        if( levels.size() == 0){
            // The hierarchy is taken from the first bound level, so a member without levels cannot
            // answer and raises a runtime error instead.
            throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL,
                "AbstractMDXMember.getHierarchy requires level");  //$NON-NLS-1$
        }
        return levels.get(0).getHierarchy();
    }
    @Override
    public ILevel getLowestReferencedLevel(IHierarchy hierarchy) {
            MDXLevelInfo levelInfo = new MDXLevelInfo();

            // Builds a fresh info from every bound level and lets it pick the lowest level within
            // the given hierarchy.
            levelInfo.addProjectedLevels(getLevels());
            return levelInfo.getLowestProjectedLevel(hierarchy);       
    }
    @Override
    public ILevel getHighestReferencedLevel(IHierarchy hierarchy) {
        MDXLevelInfo levelInfo = new MDXLevelInfo();

        // Same as the lowest-level case, but picks the highest projected level.
        levelInfo.addProjectedLevels(getLevels());
        return levelInfo.getHighestProjectedLevel(hierarchy);
        
    }
    /**
     * Returns the parameter indicates if linked to master detail or not.
     * 
     * @return <code>true</code> if this parameter is master detail link parameter,
     *              otherwise <code>false</code>
     */
    public boolean isMasterDetailParameter() {
        // Reads the parameter from the planning environment's request environment, not from the
        // multi-request context used by getExternalValues; a parameter with this name must exist
        // there.
        RequestEnvironment requestEnv = (RequestEnvironment) 
            this.getPlanningEnvironment().getRequestEnvironment();
        Parameters parameters = requestEnv.getRequestParameters();
        Parameter parameter = parameters.getParameter(this.getName());
        return parameter.isMasterDetailLinkParameter();
    }    

    /**
     * <p>
     * This method will check if the query node expression (and sub-expressions)
     * are equivalent to the current query node.
     * </p>
     * 
     * @param node
     *            The query node expression to check if equivalent
     * @param compareCalcDefiniton
     *            If true, definition strings of supporting calculations are
     *            also compared.
     * @return If true, the query node expressions are equivalent
     */
    @Override
    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) {
        boolean status = false;
        // The same instance is always equivalent; otherwise node type, child count and syntax
        // properties must all match before any children are compared.
        if( this== node ) 
            return true;

        if (getNodeType() == node.getNodeType()
                && getNumberChildren() == node.getNumberChildren()
                && isSameSyntaxProperties(node)) {
            status = true;
            // Children are compared pairwise by position, and the loop stops at the first pair
            // that differs.
            for (int idx = 0; status && idx < getNumberChildren(); ++idx) {
                status = ((XQEBaseQueryNode)getChild(idx))
                     .isSameExpression(node.getChild(idx),compareCalcDefiniton);
            }
        }
        return status;
    }

    /**
     * 
     * @return the replacement AbstractMDXMember
     */
    public AbstractMDXMember getReplacementMDXMember(){
        // Returns null until setReplacementMDXMember has stored a member.
        return (AbstractMDXMember) getPropertyValue(PROP_MEMBER_REPLACEMENT);
    }
    /**
     * Sets the replacement member
     * 
     * @param member the replacement member
     */
    public void setReplacementMDXMember(AbstractMDXMember member){
         setPropertyValue(PROP_MEMBER_REPLACEMENT, member);
    }
}
