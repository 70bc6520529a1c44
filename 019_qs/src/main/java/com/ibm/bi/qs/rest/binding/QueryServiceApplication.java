/*
 * Registers the JAX-RS application under the "v1" path and gives the runtime the complete set of
 * classes to use. That set covers the query, dataset, command and admin endpoints, an exception
 * mapper, a JSON marshaller, a buffered multipart provider, and the request-time and capabilities
 * filters.
 */
package com.ibm.bi.qs.rest.binding;

import com.ibm.ba.gemini.commons.rs.binding.GeminiServiceExceptionMapper;
import com.ibm.ba.gemini.commons.rs.binding.JsonMessageEntityMarshaller;
import com.ibm.bi.qs.rest.endpoints.AdminEndPoint;
import com.ibm.bi.qs.rest.endpoints.DAASEndPoint;
import com.ibm.bi.qs.rest.endpoints.MoserCommandEndPoint;
import com.ibm.bi.qs.rest.endpoints.QueryServiceEndPoint;
import com.ibm.bi.rs.CapabilitiesFilter;
import com.ibm.bi.rs.RequestTimeFilter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

import org.apache.wink.common.internal.providers.multipart.BufferedInMultiPartProvider;

@ApplicationPath("v1")
public class QueryServiceApplication extends Application {

    public QueryServiceApplication() {

    }

    /**
     * Builds a new set from the fixed array on each call. Because it is a HashSet, a class listed
     * twice is kept only once, and the order of the array is not preserved, so nothing here sets
     * the order in which classes are registered.
     */
    public Set<Class<?>> getClasses() {
        Class<?>[] classes = {
                                // endpoints
                                QueryServiceEndPoint.class, DAASEndPoint.class, MoserCommandEndPoint.class,
                                // boundary exception handlers and response
                                // marshallers
                                GeminiServiceExceptionMapper.class, JsonMessageEntityMarshaller.class,
                                BufferedInMultiPartProvider.class,
                                // intercepters
                                RequestTimeFilter.class,
                                // admin
                                AdminEndPoint.class,
                                // Capabilities Filter
                                CapabilitiesFilter.class, };
        return new HashSet<Class<?>>(Arrays.asList(classes));
    }

}
