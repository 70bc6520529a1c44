package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Used by activity that samples metadata in order build a where clause. 
 */
public class AdvisorSampleFilterPartGenerator {
    
	/**
	 * columnIndex picks which column of each sampled row holds the member value.
	 */
	AdvisorSampleFilterPartGenerator(ROLAPMetaAttribute samplingAttribute,int columnIndex){
		mSamplingAttribute = samplingAttribute;
		mAttributeOrdinal = columnIndex;
	}
    /**
     * Returns that part of filter for a sql query which specifies exactly which slice
     * should be queried. 
     * @param sampledData result set from a query on metadata.
     * @return the part of filter for a sql query which specifies exactly which slice
     * should be queried. 
     */
    public String getSamplingFilterPart( List<IValue[]> sampledData) {
        // Null means no filter clause should be added, both when no attribute is set and when
        // there are no samples.
        if (null == mSamplingAttribute) { 
            return null;
        }
        // no sampled members, no filter
        if (sampledData.isEmpty()) {
            return null;
        }

        StringBuilder filterBuilder = new StringBuilder();
        // Implies we will quote string and date members in our sampling set 
        String qoute = "'";
        boolean firstTimeProcessMember = true;
        filterBuilder.append(mSamplingAttribute.getQueryItem());
        filterBuilder.append(" IN ("); // open paren
        Set<String> uniqueness = new HashSet<String>();
        for( IValue[] dataRow : sampledData) {
        	// A single empty or null row cancels the whole filter instead of producing a partial
        	// list.
        	if( null == dataRow || dataRow.length == 0 ) {
        		return null;
        	}
        	IValue value = dataRow[mAttributeOrdinal];
        	String member = value.toString();
        	// Duplicate member texts are written only once, for example samples A, B, A give IN
        	// ('A','B').
        	if(!uniqueness.contains(member)){
        		uniqueness.add(member);
	            if (!firstTimeProcessMember) {
	                filterBuilder.append(",");
	            } else {
	                // look at the member type for the first member. If its numeric then
	                // don't bother quoting elements in our sampling set
	                if (value.getDataType().isNumeric()) {
	                    // Quoting is decided once from the first member and applied to all of
	                    // them, so the sample is assumed to hold a single data type.
	                    qoute = "";
	                }
	            }
	            // embedded quotes are doubled so the literal stays intact
	            filterBuilder.append(String.format("%s%s%s",qoute,member.replace("'", "''"),qoute));
        	}
            firstTimeProcessMember = false;
        }
        filterBuilder.append(") "); // close paren
        return filterBuilder.toString();
    }
    
    ROLAPMetaAttribute mSamplingAttribute = null;
    int mAttributeOrdinal = 0;
}
