package com.ibm.cubeservices.mdx.security;

import com.ibm.datatools.dwe.security.impl.Values;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Security settings for one dimension, with hierarchy entries keyed by name; adding a hierarchy
 * under an existing name replaces the earlier entry.
 */
public class SecDimensionResource {
	private String name;
	private ConcurrentHashMap<String, SecHierarchyResource> hierarchyMap = new ConcurrentHashMap<String, SecHierarchyResource>();

	public SecDimensionResource(String name) {
		this.name = name;
	}

	// Property accessors
	public String getName() {
		return name;
	} // end of getName

	// Hierarchy operations
	public void addHierarchy(String hierarchyName,
			SecHierarchyResource hierarchyResource) {
		hierarchyMap.put(hierarchyName, hierarchyResource);
	} // end of addHierarchy

	public Collection<SecHierarchyResource> getHierarchies() {
		return hierarchyMap.values();
	} // end of getHierarchies

	public static class SecHierarchyResource {
		private String name;
		private boolean isSecured = false;
		private ConcurrentHashMap<String, SecPolicy> policyMap = new ConcurrentHashMap<String, SecPolicy>();
		private ConcurrentHashMap<String, SecAuthorization> roleAuthorizationMap = new ConcurrentHashMap<String, SecAuthorization>();

		public SecHierarchyResource(String name) {
			this.name = name;

		} // end of SecHierarchyResource

		// property accessors
		public String getName() {
			return name;
		} // end of getName

		public boolean isSecured() {
			return isSecured;
		} // end of isSecured

		public void setSecured(boolean isSecured) {
			this.isSecured = isSecured;
		} // end of setSecured

		// Security object accessors
		public Collection<SecPolicy> getPolicies() {
			return policyMap.values();
		} // end of getPolicies

		public Collection<SecAuthorization> getAuthorizations() {
			return roleAuthorizationMap.values();
		} // end of getAuthorizations

		// Profile parse operations
		public void addAuthorization(String roleSurrogateKey, SecRole role,
				String policySurrogateKey, String policyType,
				String policyName, String policyParameters) {
			// Policies are shared by surrogate key, so one policy object can sit in many roles'
			// authorizations; the type, name and parameters of later calls with the same key are
			// ignored.
			SecPolicy policy = policyMap.get(policySurrogateKey);
			if (policy == null) { // Construct a new shared SecPolicy object
				policy = new SecPolicy(policySurrogateKey, policyType,
						policyName, policyParameters);
				policyMap.put(policySurrogateKey, policy);
			} // end if
			SecAuthorization authorization = roleAuthorizationMap
					.get(roleSurrogateKey);
			if (authorization == null) { // Construct a new SecAuthorization
											// object
				authorization = new SecAuthorization(role);
				roleAuthorizationMap.put(roleSurrogateKey, authorization);
			} // end if
			// Only the allowed-set policy type is affirmative; every other type, including null,
			// is filed as prohibitive.
			if (Values.MDX_SET_ALLOWED_POLICY_TYPE.getValue().equals(policyType)) {
				authorization.addAffirmativePolicy(policy);
			} else {
				authorization.addProhibitivePolicy(policy);
			} // end if
		} // end of addAuthorization

		public static class SecAuthorization {
			private SecRole role;
			private SecPolicy[] affirmativePolicies = new SecPolicy[0];
			private SecPolicy[] prohibitivePolicies = new SecPolicy[0];

			public SecAuthorization(SecRole role) {
				this.role = role;
			} // end of SecAuthorization

			// Property accessors
			public SecRole getRole() {
				return role;
			} // end of getRole

			// Policy operations
			public void addAffirmativePolicy(SecPolicy policy) {
				SecPolicy[] newAffirmativePolicies = new SecPolicy[affirmativePolicies.length + 1];
				System.arraycopy(affirmativePolicies, 0,
						newAffirmativePolicies, 0, affirmativePolicies.length);
				newAffirmativePolicies[affirmativePolicies.length] = policy;
				affirmativePolicies = newAffirmativePolicies;
			} // end of addAffirmativePolicy

			public void addProhibitivePolicy(SecPolicy policy) {
				SecPolicy[] newProhibitivePolicies = new SecPolicy[prohibitivePolicies.length + 1];
				System.arraycopy(prohibitivePolicies, 0,
						newProhibitivePolicies, 0, prohibitivePolicies.length);
				newProhibitivePolicies[prohibitivePolicies.length] = policy;
				prohibitivePolicies = newProhibitivePolicies;
			} // end of addProhibitivePolicy

			public SecPolicy[] getAffirmativePolicies() {
				return affirmativePolicies;
			} // end of getAffirmativePolicies

			public SecPolicy[] getProhibitivePolicies() {
				return prohibitivePolicies;
			} // end of getProhibitivePolicies
		} // end of SecAuthorization

		public static class SecPolicy {
			private String surrogateKey;
			private String type;
			private String name;
			private String parameters;

			public SecPolicy(String surrogateKey, String type, String name,
					String parameters) {
				this.surrogateKey = surrogateKey;
				this.type = type;
				this.name = name;
				this.parameters = parameters;
			} // end of SecPolicy

			// Property accessors
			public String getSurrogateKey() {
				return surrogateKey;
			} // end of getSurrogateKey

			public String getType() {
				return type;
			} // end of getType

			public String getName() {
				return name;
			} // end of getName

			public String getParameters() {
				return parameters;
			} // end of getParameters
		} // end of SecPolicy
	} // end of SecHierarchyResource

} // end of SecDimensionResource
