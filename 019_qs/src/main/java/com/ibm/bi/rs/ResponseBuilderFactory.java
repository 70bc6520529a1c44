package com.ibm.bi.rs;

import java.io.Closeable;
import java.util.Date;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

/**
 * Makes the JAX-RS responses of the REST endpoints from entity builders.
 */
public final class ResponseBuilderFactory {

    private ResponseBuilderFactory() {
    }

    /**
     * A GET response: when the request's preconditions (If-None-Match, If-Modified-Since) match
     * the entity tag and last-modified date, a 304 or 412 without building the entity (a
     * Closeable builder is then closed); otherwise a 200 with the built entity.
     *
     * @param request the request, or null to skip the precondition check
     * @param entityTag the entity tag, or null for the builder's
     * @param lastModified the last-modified date, or null for the builder's
     * @param cacheControl the cache control, used when the builder gives none
     */
    public static ResponseBuilder createGET(Request request, EntityTag entityTag, Date lastModified,
            CacheControl cacheControl, GETEntityBuilder entityBuilder) throws Exception {
        // The builder's tag and date are asked for even when request is null, because they still
        // go on the response.
        EntityTag tag = null != entityTag ? entityTag : entityBuilder.getEtagFromResource();
        Date modified = null != lastModified ? lastModified : entityBuilder.getLastModifiedFromResource();

        ResponseBuilder builder = null;
        if (null != request) {
            // Picks the evaluatePreconditions overload by what is known. With neither tag nor
            // date, every request gets the full entity.
            if (null != tag && null != modified) {
                builder = request.evaluatePreconditions(modified, tag);
            } else if (null != tag) {
                builder = request.evaluatePreconditions(tag);
            } else if (null != modified) {
                builder = request.evaluatePreconditions(modified);
            }
        }
        // A non-null builder means a precondition answered, so build() is skipped.
        if (null != builder) {
            if (entityBuilder instanceof Closeable) {
                ((Closeable) entityBuilder).close();
            }
        } else {
            builder = Response.ok(entityBuilder.build());
        }
        // Tag and date go on a 304 or 412 too, not only on the 200.
        if (null != tag) {
            builder = builder.tag(tag);
        }
        if (null != modified) {
            builder = builder.lastModified(modified);
        }
        // The builder's cache control wins over the parameter.
        CacheControl cc = null != entityBuilder.getCacheControl() ? entityBuilder.getCacheControl() : cacheControl;
        if (null != cc) {
            builder = builder.cacheControl(cc);
        }
        return builder;
    }

    /**
     * A POST response: the resource is created, then the builder fills in a 201 response.
     *
     * @param request the request (not used for preconditions: a POST has none here)
     * @param cacheControl the cache control of the response, or null
     */
    public static ResponseBuilder createPOST(Request request, CacheControl cacheControl,
            POSTEntityBuilder entityBuilder) throws Exception {
        // The order is fixed: tag and date follow creation, and wrapResponse comes last, after all
        // three.
        entityBuilder.createResource();
        entityBuilder.createEtag();
        entityBuilder.createLastModified();
        // Always 201. The request is not consulted.
        ResponseBuilder builder = Response.status(Status.CREATED);
        if (null != cacheControl) {
            builder = builder.cacheControl(cacheControl);
        }
        return entityBuilder.wrapResponse(builder);
    }
}
