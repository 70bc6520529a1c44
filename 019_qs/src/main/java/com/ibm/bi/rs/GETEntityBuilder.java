package com.ibm.bi.rs;

import java.util.Date;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;

/**
 * Builds the entity of a GET response; its entity tag and last-modified date let
 * {@link ResponseBuilderFactory#createGET} answer a conditional request without building it.
 */
public interface GETEntityBuilder {

    /** @return the entity; built only when the request's preconditions pass */
    Object build() throws Exception;

    /** @return the cache control of the response, or null for the one given to the factory */
    CacheControl getCacheControl();

    /** @return the resource's entity tag, or null for none */
    EntityTag getEtagFromResource() throws Exception;

    /** @return when the resource last changed, or null when not known */
    Date getLastModifiedFromResource() throws Exception;
}
