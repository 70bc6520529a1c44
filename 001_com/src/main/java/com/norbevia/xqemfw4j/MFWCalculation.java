/*
 * Abstract base for calculation metadata whose properties are each read from the metadata
 * connection on first access and then cached in a field. The usage string drives the isFact,
 * isNamedSet and isUnknown tests. getSet and bindMetadataToExternalNameInExpression always throw
 * here, so a subclass needing them has to override them. The V5 unique name is built from the
 * nearest non-folder parent's V5 unique name plus this calculation's name. dataType is not filled
 * in this class, so getDataType returns whatever a subclass stores.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataConstants;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.olap.XQEOlapPlanningException;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

/**
 * Base class for calculations whose properties are queried lazily from MFW4J.
 */
abstract class MFWCalculation extends MFWMetadata implements ICalculation {

    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWCalculation.class);

    final protected static String PERIOD = "."; //$NON-NLS-1$
    final protected static String SPACE = " "; //$NON-NLS-1$
    final protected static String APOSTROPHE = "'"; //$NON-NLS-1$

    /**
     * The name of this calculation.
     */
    protected String name = null;
    /**
     * Cached result of getV5UniqueName, built once from the parent.
     */
    private String v5UniqueName = null;
    

    /**
     * The data type of this calculation, after type-checking.
     */
    protected IDataType dataType = null;
    
    private String id = null;

    /**
     * Whether the expression has already been fetched from MFW4J;
     * needed because a fetched expression may be null.
     */
    private boolean exprFetchedFromMFW4J = false;

   
    /**
     * Each of these stays null until its getter runs. A null query result is re-queried on the
     * next call, unlike expression, which is guarded by exprFetchedFromMFW4J.
     */
    private String expression = null;
    private String calcType = null;
	private String regularAggregate = null;
	private String usage = null;
	private String format = null;
	private String currency = null;
	

    /**
 	 * @return Returns the type of calculation (membername, rowcount, rank, etc.).
 	 */
    @Override
    public final String getCalcType() {
    	// Because this method is final, a subclass constructor that checks the calc type always
    	// gets the value read from RID_calcType.
    	if (calcType == null) {
    		calcType = queryValue(MFWModelRes.getInstance().RID_calcType);
    	}
    	return calcType;
    }

    MFWCalculation(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle ) {
        super(mfwConnection, mfwHandle);
    }

    @Override
    public IXQEQueryNode getSet(PlanningEnvironment environment, MetadataConnection mdConnection, MDXQuery mdxQuery) throws XQEOlapPlanningException {
        // Always throws PLN_DoNotCallMethodOnNonNamedSet, whatever the arguments.
        throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_DoNotCallMethodOnNonNamedSet);
    }
    
    protected IMetadata bindMetadataToExternalNameInExpression(String uniqueName) {
      throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_DoNotCallMethodOnNonNamedSet);  
    }
    
    @Override
    public MetadataType getObjectType() {
        return MetadataType.CALCULATION;
    }

    @Override
    public String getRegularAggregate() {
        if (regularAggregate == null) {
            regularAggregate = queryValue(MFWModelRes.getInstance().RID_regularAggregate);
        }
        return  regularAggregate;
    }

    @Override
    public BeanPropertySupport getBeanPropertySupport() {
        return BEAN_PROPERTY_SUPPORT;
    }

    @Override
    public String getUsage() {
        if (usage == null) {
            usage = queryValue(MFWModelRes.getInstance().RID_usage);
        }
        return usage;
    }

    @Override
    public String getFormat() {
        if (format == null) {
            format = queryValue(MFWModelRes.getInstance().RID_format);
        }
        return format;
    }

    @Override
    public String getCurrency() {
        if (currency == null) {
            currency = queryValue(MFWModelRes.getInstance().RID_currency);
        }
        return currency;
    }

    @Override
    public boolean isFact(){
      // Putting the constant first makes a null usage count as not fact instead of throwing;
      // isNamedSet and isUnknown follow the same pattern.
      return MetadataConstants.FACT.equals(this.getUsage());
    }

    public boolean isNamedSet(){
        return "namedSet".equals(this.getUsage());
    }
    
    public boolean isUnknown(){
      return "unknown".equals(this.getUsage());
    }
    
	@Override
	public String getExpression() {
		// The flag, not a null check, guards the query, so an expression that comes back null is
		// still fetched only once.
		if ( !this.exprFetchedFromMFW4J) {
	      expression = queryExpression();
	      exprFetchedFromMFW4J = true;
	    }
	    return expression;
		}
	
	@Override
	public IDataType getDataType() {
	    // Returns null unless a subclass has assigned the protected dataType field.
	    return dataType;
	}

    @Override
    public String getName() {
        if (name == null) {
            name = queryName();
        }
        return name;
    }
  
	/**
     *@return Returns the description or null if none is set.
     */
    @Override
	public String getDescription() {
        // Uses the inherited description field, so a value already stored there is returned
        // without querying.
        if (description == null) {
            description = queryDescription();
        }
        return description;
    }
    
    /**
     *@return Returns the screen tip or null if none is set.
     */
    @Override
	public String getScreenTip() {
        if (screenTip == null) {
            screenTip = queryScreenTip();
        }
        return screenTip;
    }

	
    @Override
	public String getV5UniqueName(){
	    if (v5UniqueName == null){
	        // Throws ClassCastException if the nearest non-folder parent is not an MFWMetadata,
	        // and NullPointerException if there is no such parent.
	        String parentV5UniqueName = ((MFWMetadata) this.getParentObjectSkipFolders()).getV5UniqueName();
	        
	        // The parent's V5 unique name and this calculation's name are joined by
	        // UniqueNameGenerator.appendUniqueName.
	        String calcV5UniqueName= UniqueNameGenerator.appendUniqueName(parentV5UniqueName, this.getName());
	      
	        v5UniqueName = calcV5UniqueName;

	    }
	    return v5UniqueName;
	}
	

	@Override
	public String getID() {
	    if (id == null) {
	        // Like the other lazily read properties, a null ID is queried again on each call.
	        id = queryValue(MFWModelRes.getInstance().RID_ID);
	    }
	    return id;
	}
	
}
