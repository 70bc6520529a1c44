package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds sampled rows together with the attribute used to turn them into an IN filter.
 */
public class AdvisorSampleInformation {

    /**
     * Returns the sampled rows.
     * @return the sampled rows.
     */
    private List<IValue[]> getSampledData() {
        return mSampleOfMembers;
    }

    private void addColumnData(IValue[] value) {
        mSampleOfMembers.add(value);
    }
    
    /**
     * Clears both the rows and the attribute, after which getSamplingFilter returns null until an
     * attribute is set again.
     */
    private void reset() { 
        mSampleOfMembers = new ArrayList<IValue[]>();
        mSamplingAttribute = null;
    }

    /**
     * Returns a string suitable for inclusion in a where clause that will
     * service our sampling needs.
     * @return sql filter string to service our sampling needs.
     */
    private String getSamplingFilter( ) {
        // Null means no filter should be applied, either because no attribute is set or because
        // there are no samples.
        if (null == mSamplingAttribute) { 
            return null;
        }        
        // no sampled members, no filter
        if (mSampleOfMembers.isEmpty()) {
            return null;
        }
        
        StringBuilder filterBuilder = new StringBuilder();
        boolean firstTimeProcessMember = true;
        filterBuilder.append(mSamplingAttribute.getQueryItem());
        filterBuilder.append(" IN ("); // open paren
        for( IValue[] dataRow : mSampleOfMembers ) {
        	// A single empty or null row cancels the whole filter.
        	if( null == dataRow || dataRow.length == 0 ) {
        		return null;
        	}
        	// only the first value of each row is used
        	IValue value = dataRow[0];
	            if (!firstTimeProcessMember) {
	                filterBuilder.append(",");
	            }	            
	            // Values are written without quotes and without removing duplicates, unlike
	            // AdvisorSampleFilterPartGenerator.
	            filterBuilder.append(value.toString());	        
            firstTimeProcessMember = false;
        }
        filterBuilder.append(") "); // close paren
        return filterBuilder.toString();
    }
    
    private void setSamplingAttribute(ROLAPMetaAttribute samplingAttribute){
    	mSamplingAttribute = samplingAttribute;
    }
    
    private ROLAPMetaAttribute mSamplingAttribute = null;
    private List<IValue[]> mSampleOfMembers = new ArrayList<IValue[]>();
}
