/*
 * Builds the key under which cube contexts are cached and decides when two such keys match. The
 * full constructor reads the model path and design mode from a cube wrapper, renders each
 * non-model detail filter to text, collects embedded relational filter expressions from the
 * pre-plan, and records the current request value of every parameter those filters or the request
 * reference. The short constructor makes a key with no filters or parameters; the dimension cache
 * uses it with a dimension unique name as the model path. equals and hashCode decide cache hits,
 * and toString gives a compact, mostly hashed form.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.rqp.RQPPrePlan;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.PrePlanUtilities;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/*
 * Key identifying a cube context: model path, member storage timestamp, locale, security context, relational and
 * detail filters with their parameter values, design mode and any additional key:value pairs in keyMap.
 */
public final class CubeContextKey {
    private static final int NUMBER_31 = 31;
    private final String modelPath;
    private final List<String> detailFilters;
    private final List<String> relationalFilters;
    private String memberStoreTS;
    private String locale;
    private final SecurityContext securityContext;
    private final Map<String, String> filterParameters;
    private final boolean designMode;
    private final long modelModificationTime;
    /**
     * Extra key:value pairs; equals compares only the keys both maps share, and hashCode does not
     * use them.
     */
    TreeMap<String, String> keyMap;
    
    public CubeContextKey(CubeWrapper _modelCube, SecurityContext secContext, String memberStorageTS, String lLocale,
                          long lastModTime, TreeMap<String, String> map) {
    		// The caller's map is stored by reference, so later changes to it also change this
    		// key.
    		keyMap = map; 
        // Parameter values are read from the request of the current execution environment, so the
        // key reflects the values in force when it is built.
        MultiRequestContext multiRequestContext =
            ExecutionEnvironmentContext.getExecutionEnvironment().getMultiRequestContext();
        Parameters parameters = multiRequestContext.getRequestParameters().getParameters();

        modelPath = _modelCube.getConnection().getModelPath();
        detailFilters = new ArrayList<String>();
        relationalFilters = new ArrayList<String>();
        filterParameters = new HashMap<String, String>();

        List<String> parameterNames = new ArrayList<String>();
        designMode = _modelCube.isDesignMode();

        // Bound parameter names are gathered from every detail filter, model filters included, but
        // only non-model filters contribute text.
        for (final CogMDXDetailFilter filter : _modelCube.getDetailFilters()) {

            // 201127 is the node type of bound parameters
            for (IXQEQueryNode param : filter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, false)) {
                parameterNames.add(((V5BoundParameter)param).getParameterName());
            }

            if (!filter.isModelFilter()) {

                // The filter text is the formatted expression followed by its
                // post-auto-aggregation setting and two property values, so filters that differ
                // only in those settings give different keys.
                StringBuilder sb = new StringBuilder();
                filter.writeFormattedText(sb);
                sb.append(filter.getPostAutoAggregation());
                sb.append(filter.getPropertyValue("masterDetailDFilter"));
                sb.append(filter.getPropertyValue("dmrSlicer"));
                detailFilters.add(sb.toString());
            }
        }

        RQPPrePlan prePlan = _modelCube.getRQPPrePlanQuery();

        // Without a pre-plan, no prompts or relational filters are added.
        if (prePlan != null) {

            parameterNames.addAll(PrePlanUtilities.getInvolvedPrompts(prePlan));

            for (IEmbeddedFilter embeddedFilter : PrePlanUtilities.getInvolvedEmbeddedFilters(prePlan)) {

                // Embedded filters with no expression are left out.
                if (embeddedFilter.getExpression() != null) {
                    relationalFilters.add(embeddedFilter.getExpression());
                }
            }
        }

        for (Map.Entry<String, Parameter> parameterEntry : parameters.entrySet()) {
            Parameter parameter = parameterEntry.getValue();
            // Request parameters flagged as replaced by value join the list even when no filter
            // names them.
            if (parameter.parameterReplacedByValue()) {
                parameterNames.add(parameter.getName());
            }
        }

        for (String parameterName : parameterNames) {
            // A name that appears more than once is looked up only the first time, so duplicates
            // from filters, prompts and request parameters give one entry; the stored value is the
            // parameter's value items rendered as a DOM string under "values".
            if (filterParameters.get(parameterName) == null) {
                Parameter parameter = parameters.getParameter(parameterName);
                String parameterValue = parameter.getParameterValueItems().asDOMString("values");
                filterParameters.put(parameterName, parameterValue);
            }
        }

        securityContext = secContext;
        memberStoreTS = memberStorageTS;
        locale = lLocale;
        modelModificationTime = lastModTime;
    }

    public CubeContextKey(String modelPathString, boolean isDesignMode, SecurityContext secContext,
                          String memberStorageTS, String lLocale, long lastModTime) {
    	
        // Keys from this constructor carry no extra pairs, and their detail filters and parameters
        // are immutable empty collections.
        keyMap = new TreeMap<String, String>(); 
        	
        modelPath = modelPathString;
        detailFilters = Collections.emptyList();
        relationalFilters = new ArrayList<String>();
        filterParameters = Collections.emptyMap();
        designMode = isDesignMode;
        securityContext = secContext;
        memberStoreTS = memberStorageTS;
        locale = lLocale;
        modelModificationTime = lastModTime;
    }

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof CubeContextKey)) {
            return false;
        }

        CubeContextKey other = (CubeContextKey)o;
        
        // Only keys present in both keyMaps are compared, so a key in just one map is ignored:
        // {a:1} matches {a:1, b:2}, while {a:1} and {a:2} differ.
        Set<String> set = new HashSet<String>(((CubeContextKey)o).keyMap.keySet()); 
        set.retainAll(keyMap.keySet());
          for (String key: set) { 
        	String otherValue = ((CubeContextKey)o).keyMap.get(key);
        	String thisValue = keyMap.get(key);
        	if (!otherValue.equals(thisValue)) {
        		return false; 
        	}
        }
        if (!other.modelPath.equals(modelPath)) {
            return false;
        }
        if (!other.memberStoreTS.equals(memberStoreTS)) {
            return false;
        }
        if (!other.locale.equals(locale)) {
            return false;
        }

        // Two null security contexts match and null against non-null does not; otherwise the
        // contexts' own equals decides.
        if (other.securityContext == null) {
            if (securityContext != null) {
                return false;
            }
        }
        else if (securityContext == null) {
            return false;
        }
        else {
            if (!other.securityContext.equals(securityContext)) {
                return false;
            }
        }

        // Relational and detail filters are compared as collections regardless of order: sizes
        // must agree and every filter of the other key must occur in this one, so [x, y] matches
        // [y, x].
        if (other.relationalFilters.size() != relationalFilters.size()) {
            return false;
        }
        List<String> myRelationalFilters = new ArrayList<String>(relationalFilters);
        for (String otherFilter : other.relationalFilters) {
            if (!myRelationalFilters.contains(otherFilter)) {
                return false;
            }
        }
		
		if (other.detailFilters.size() != detailFilters.size()) {
            return false;
        }

        List<String> myDetailFilters = new ArrayList<String>(detailFilters);
        for (String otherFilter : other.detailFilters) {
            if (!myDetailFilters.contains(otherFilter)) {
                return false;
            }
        }

        // Parameter maps must hold the same names with the same rendered values.
        if (other.filterParameters.size() != filterParameters.size()) {
            return false;
        }

        if (!other.filterParameters.equals(filterParameters)) {
            return false;
        }

        // The model modification time is not compared, so keys that differ only in it are equal.
        return other.designMode == designMode;
    }

    @Override
    public int hashCode() {

        // Fields are combined with the multiplier 31, starting from 1; for model path "a" (hash
        // 97) with an empty timestamp and locale, the value goes 1*31+97=128, then 128*31=3968,
        // then 3968*31=123008 before the filters are added. Design mode is left out here, and a
        // null security context adds nothing.
        int hash = 1;

        hash = hash * NUMBER_31 + modelPath.hashCode(); 
        hash = hash * NUMBER_31 + memberStoreTS.hashCode(); 
        hash = hash * NUMBER_31 + locale.hashCode(); 

        for (String filter : relationalFilters) {
            hash = hash * NUMBER_31 + filter.hashCode();
        }

        for (String filter : detailFilters) {
            hash = hash * NUMBER_31 + filter.hashCode();
        }

        for (Map.Entry<String, String> filterParameter : filterParameters.entrySet()) {
            hash = hash * NUMBER_31 + filterParameter.hashCode();
        }

        if (securityContext != null) {
            hash = hash * NUMBER_31 + securityContext.hashCode();
        }

        return hash;
    }

    public String getModelPath() {
        return modelPath;
    }

    public String getLocaleStr(){
        return locale;
    }

    @Override
    public String toString() {

        // Filters and parameter entries appear only as hash codes, each followed by ".", then the
        // locale if non-null, the security context, the design mode, and the keyMap pairs as
        // key:value.
        String separator = ".";

        StringBuilder sb = new StringBuilder();

        for (String filter : relationalFilters) {
            sb.append(filter.hashCode());
            sb.append(separator);
        }

        for (String filter : detailFilters) {
            sb.append(filter.hashCode());
            sb.append(separator);
        }

        for (Map.Entry<String, String> filterParameter : filterParameters.entrySet()) {
            sb.append(filterParameter.hashCode());
            sb.append(separator);
        }

        if (locale != null) {
            sb.append(locale);
            sb.append(separator);
        }

        if (securityContext != null) {
            sb.append(securityContext);
        }

        sb.append(separator);
        sb.append(designMode);
        
        for (Map.Entry<String, String> entry: keyMap.entrySet()) {
        	sb.append(entry.getKey()+ ":" + entry.getValue());
        	sb.append(separator); 
        }

        return sb.toString();
    }

    public  long getModelModificationTime() {
        return modelModificationTime;
    }


}
