/*
 * Wraps a calculation object from the model, reached through multi-request handles, and exposes
 * its properties as an ICalculation. Most values are read on demand through queryValue with a
 * model resource id, while name, ID and expression are cached in fields after their first read.
 * Subclasses check the calc type in their constructors and supply the data type. The named-set
 * subclass overrides getSet and bindMetadataToExternalNameInExpression, which throw an unsupported
 * query exception here.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.olap.XQEOlapPlanningException;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

public abstract class MFWCalculation extends MFWMetadata implements ICalculation {

    private final static BeanPropertySupport BEAN_PROPERTY_SUPPORT =
            new BeanPropertySupport(MFWCalculation.class);

    protected static final String PERIOD    = ".";
    protected static final String SPACE     = " ";
    protected static final String APOSTROPHE= "'";
    
    /**
     * These caches are filled lazily: name by getName, and dataType only by subclass overrides of
     * getDataType, so the base getDataType returns null until one of them runs.
     */
    protected String name = null;
    protected IDataType dataType = null;
    private String id = null;

    private String expression = null;

    /* cooresponds to MetaData.Calculation.calcType */
    public final String getCalcType() {
        // Read on every call with no caching; subclass constructors compare it to "macros",
        // "namedSet" or "unknown" and reject an object whose type does not match.
        return queryValue( MFWModelRes.getInstance().RID_calcType );
    }

    MFWCalculation(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);
    }
    
    public IXQEQueryNode getSet (PlanningEnvironment environment, MetadataConnection mdConnection, MDXQuery mdxQuery) throws XQEOlapPlanningException {
        /* Only named sets support this */
        throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_DoNotCallMethodOnNonNamedSet);
    }

    protected IMetadata bindMetadataToExternalNameInExpression( String uniqueName){
        /* Only named sets support this */
        throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_DoNotCallMethodOnNonNamedSet);
    }

    public MetadataType getObjectType() {
        return MetadataType.CALCULATION;
    }

    public String getRegularAggregate() {
        return queryValue(MFWModelRes.getInstance().RID_regularAggregate);
    }

    public BeanPropertySupport getBeanPropertySupport() {
        return BEAN_PROPERTY_SUPPORT;
    }

    public String getUsage() {
        return queryValue(MFWModelRes.getInstance().RID_usage);
    }
    
    public String getFormat() {
        return queryValue(MFWModelRes.getInstance().RID_format);
    }
    
    public boolean isFact() {
        // The fact, named-set and unknown checks all compare the usage string, so a null usage
        // makes each of them false.
        return MFWConstant.FACT.equals(getUsage());
    }
    
    public boolean isNamedSet() {
        return "namedSet".equals(getUsage());
    }
    
    public boolean isUnknown() {
        return "unknown".equals(getUsage());
    }

    public String getExpression() {
        // A null result from queryExpression is not kept, so the query runs again on the next
        // call.
        if (expression == null) {
            expression = queryExpression();
        }
        return expression;
    }

    public IDataType getDataType() {
        return dataType;
    }
    
    public String getName() {
        if (name == null) {
            name = queryName( );
        }
        return name;
    }
    
    public String getV5UniqueName() {
        // The V5 unique name is the model ID itself, not a path built from parent names.
        return getID();
    }
    
    public String getV5UniqueNameInExpressionLocale() {
        // Builds the name from the parent's expression-locale name plus this calculation's name;
        // the cast throws ClassCastException if the parent object is not an MFWMetadata.
        String parentName = ((MFWMetadata)(queryParentObject())).getV5UniqueNameInExpressionLocale();
        return UniqueNameGenerator.appendUniqueName(parentName, getName());   
    }

    public String getID() {
        if (id == null) {
            id = queryValue(MFWModelRes.getInstance().RID_ID);
        }
        return id;
    }
}
