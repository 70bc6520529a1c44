package com.ibm.bi.rs;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.qs.common.services.UserProfileService;

import java.io.IOException;
import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Lets a call to an endpoint marked {@link ICapabilitiesFilter} through only when the calling
 * user holds every capability named there (on the class and on the method); otherwise answers
 * 403. The user's capabilities come from the user profile service of the server the request came
 * to.
 */
@Provider
@ICapabilitiesFilter
public class CapabilitiesFilter implements ContainerRequestFilter {

    @Context
    private ResourceInfo resourceInfo;

    @Context
    private HttpServletRequest httpServletRequest;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        List<String> required = new ArrayList<>();
        // Class and method capabilities add up, so a caller needs both sets, not either one.
        addCapabilities(resourceInfo.getResourceClass(), required);
        addCapabilities(resourceInfo.getResourceMethod(), required);
        // When no capability is named, the user profile service is never asked.
        if (required.isEmpty()) {
            return;
        }
        JsonArray held = new UserProfileService(httpServletRequest).getUserCapabilities();
        for (String capability : required) {
            // A null capability list fails every required capability.
            if (null == held || !held.contains(capability)) {
                // Answers for the first missing capability, in class-then-method order. The rest
                // are not checked.
                requestContext.abortWith(Response.status(Response.Status.FORBIDDEN)
                        .entity("The capability " + capability + " is required").build());
                return;
            }
        }
    }

    private static void addCapabilities(AnnotatedElement element, List<String> into) {
        // A null element adds nothing.
        ICapabilitiesFilter annotation = null == element ? null : element.getAnnotation(ICapabilitiesFilter.class);
        if (null != annotation) {
            for (String capability : annotation.capabilities()) {
                into.add(capability);
            }
        }
    }
}
