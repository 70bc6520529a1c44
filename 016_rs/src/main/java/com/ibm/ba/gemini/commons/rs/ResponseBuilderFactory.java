package com.ibm.ba.gemini.commons.rs;

import com.ibm.ba.gemini.commons.api.ContentEntity;

import java.io.Closeable;
import java.util.Date;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.apache.commons.io.IOUtils;

/**
 * A simple, light-weight and functional factory for {@link ResponseBuilder} instances.<br>
 * Enables creating an HTTP OK response with the most common cross-cutting features:<br>
 * <ul>
 * <li>Entity tag setup and precondition evaluation</li>
 * <li>Last-Modified taken from the entity builder</li> 
 * <li>Cache control configured by {@link CacheControlDirective}s</li>
 * <li>Seamless connection to streams given by {@link ContentEntity}s</li>
 * </ul>
 * <p>
 * The return value has the type of a {@link ResponseBuilder}, which allows for configuring 
 * even more meta-data to the response.<br>
 * For example: 
 * <pre>
 * factory.create(request, etag, entity).header("Transfer-Encoding", "chunked").build();
 * </pre>
 */
@ApplicationScoped
@Default
public class ResponseBuilderFactory {

	ResponseBuilderFactory() {
	}

	/**
	 * Each overload ends in the EntityTag/EntityBuilder variant, so precondition and cache rules
	 * live in one place.
	 */
	public ResponseBuilder create(Request request, String entityTagValue, EntityBuilder entityBuilder, CacheControlDirective... cacheControlDirectives) {
		return create(request, new EntityTag(entityTagValue), entityBuilder, cacheControlDirectives);
	}
	
	public ResponseBuilder create(Request request, String entityTagValue, Object entity, CacheControlDirective... cacheControlDirectives) {
		return create(request, new EntityTag(entityTagValue), entity, cacheControlDirectives);
	}
	
	public ResponseBuilder create(Request request, EntityTag entityTag, Object entity, CacheControlDirective... cacheControlDirectives) {
		// ContentEntity gets a closeable builder so its stream can be released when a 304 or 412
		// is returned instead.
		EntityBuilder entityBuilder = null;
		if (entity instanceof ContentEntity) {
			entityBuilder = new ContentEntityBuilder((ContentEntity) entity);
		} else {
			entityBuilder = new SimpleEntityBuilder(entity);
		}
		return create(request, entityTag, entityBuilder, cacheControlDirectives);
	}
	
	public ResponseBuilder create(Request request, EntityTag entityTag, EntityBuilder entityBuilder, CacheControlDirective... cacheControlDirectives) {
		// Null means the preconditions passed and a full 200 body is needed; otherwise the
		// returned builder already holds 304 or 412.
		ResponseBuilder builder = request.evaluatePreconditions(entityTag);
		if (builder == null) {
			// build() is only called on the success path, so no body is produced for a
			// precondition response.
			builder = Response.ok(entityBuilder.build())
					.lastModified(new Date(entityBuilder.getLastModified()))
						.header("expires", "-1");
		} else {
			// No body goes out here, so a ContentEntity would never reach the writer that closes
			// it.
			closeIfPossible(entityBuilder);
		}

		// must-revalidate is always set, even with no directives; MUST_REVALIDATE only repeats it.
		CacheControl cc = new CacheControl();
		cc.setMustRevalidate(true);
		// A null varargs array (explicit null) is skipped; an empty one loops zero times.
		if (cacheControlDirectives != null) {
			configureCacheControl(cc, cacheControlDirectives);
		}
		// The tag and cache control are added on both paths so a 304 still carries them.
		return builder.cacheControl(cc).tag(entityTag);
	}
	
	private void closeIfPossible(EntityBuilder entityBuilder) {
		if (entityBuilder instanceof Closeable) {
			// Close errors are swallowed so a precondition response is still returned.
			IOUtils.closeQuietly((Closeable) entityBuilder);
		}
	}
	
	/**
	 * Directives only switch flags on, so duplicates and order make no difference.
	 */
	void configureCacheControl(CacheControl cc, CacheControlDirective... cacheControlDirectives) {
		for (CacheControlDirective cacheControlDirective : cacheControlDirectives) {
			switch (cacheControlDirective) {
				case PRIVATE:
					cc.setPrivate(true);
					break;
				case MUST_REVALIDATE:
					cc.setMustRevalidate(true);
					break;
				case NO_CACHE:
					cc.setNoCache(true);
					break;
				case NO_STORE:
					cc.setNoStore(true);
					break;
				case ALLOW_TRANSFORM:
					// CacheControl defaults to no-transform; this clears it.
					cc.setNoTransform(false);
					break;
				case PROXY_REVALIDATE:
					cc.setProxyRevalidate(true);
					break;
				default:
					break;
			}
		}
	}
	
}
