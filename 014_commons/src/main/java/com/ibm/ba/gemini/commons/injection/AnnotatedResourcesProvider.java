/*
 * Builds a key-to-resource registry from a set of resource objects, reading the keys from an
 * annotation on each resource's class. Subclasses pick the annotation type and extract keys from
 * it. setUp fills the map and must run before provide is used.
 */
package com.ibm.ba.gemini.commons.injection;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.map.DefaultedMap;

public abstract class AnnotatedResourcesProvider<K, T, A extends Annotation> {

	private final Map<K, T> resourceMap;

	private final Iterable<T> resources;

	private final Class<A> annotationClass;

	protected AnnotatedResourcesProvider(final Class<A> annotationClass) {
		// With no resources, setUp adds nothing, so this read-only empty map is never written and
		// provide returns null for every key.
		this.resourceMap = Collections.emptyMap();
		this.resources = Collections.emptyList();
		this.annotationClass = annotationClass;
	}

	protected AnnotatedResourcesProvider(final Class<A> annotationClass, final Iterable<T> resources, final T defaultResource) {
		// Keys that no resource claims map to defaultResource instead of null.
		this.resourceMap = new DefaultedMap(defaultResource);
		this.resources = resources;
		this.annotationClass = annotationClass;
	}

	@PostConstruct
	public void setUp() {
		for (final Iterator<T> resourceIterator = resources.iterator(); resourceIterator.hasNext();) {
			final T resource = resourceIterator.next();

			final A annotation = resource.getClass().getAnnotation(annotationClass);
			List<K> resourceKeys = Collections.emptyList();
			if (annotation != null) {
				resourceKeys = getKeyValues(annotation);
			}

			for (final K resourceKey : resourceKeys) {
				// A key claimed by several resources ends up with the one iterated last.
				resourceMap.put(resourceKey, resource);
			}
		}
	}

	protected abstract List<K> getKeyValues(A annotation);

	public T provide(final K resourceKey) {
		return resourceMap.get(resourceKey);
	}
}
