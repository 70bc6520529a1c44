package com.ibm.datatools.dwe.security.xml;

import com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider;
import com.ibm.datatools.dwe.security.impl.DWEAuthenticationProvider;
import com.ibm.datatools.dwe.security.impl.DWEMaintenancePolicy;
import com.ibm.datatools.dwe.security.impl.DWEResource;
import com.ibm.datatools.dwe.security.impl.DWERole;
import com.ibm.datatools.dwe.security.impl.DWESecurityException;
import com.ibm.datatools.dwe.security.impl.SecStatus;
import com.ibm.datatools.dwe.security.impl.SecurityServices;
import com.ibm.datatools.dwe.security.impl.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The security metadata of an XML file (see {@link SecurityMetadataXMLUtility}) held in memory,
 * to be checked and saved to the repository tables.
 */
public class SecurityMetadataXMLData {

	/** saveOption: keep a policy that is already in the repository. */
	public static final int KEEP_EXISTING = 0;
	/** saveOption: replace a policy that is already in the repository. */
	public static final int OVERWRITE_EXISTING = 1;

	private static class Grant {
		String cube;
		String role;
		String hierarchy;
		boolean allowed;
		String set;
		boolean skipped;
	}

	private final Locale locale;
	private final List<String> cubes = new ArrayList<String>();
	private final List<Grant> grants = new ArrayList<Grant>();
	private final ArrayList<String> validationWarnings = new ArrayList<String>();

	SecurityMetadataXMLData(Locale locale, Element root) {
		this.locale = locale;
		for (Element cube : children(root, "cube")) {
			String cubeName = cube.getAttribute("name");
			cubes.add(cubeName);
			for (Element role : children(cube, "role")) {
				for (Element h : children(role, "hierarchy")) {
					Grant g = new Grant();
					g.cube = cubeName;
					g.role = role.getAttribute("name");
					g.hierarchy = h.getAttribute("name");
					g.allowed = !"denied".equalsIgnoreCase(h.getAttribute("access"));
					g.set = h.getAttribute("set");
					grants.add(g);
				}
			}
		}
	}

	public String[] getCubes() {
		return cubes.toArray(new String[cubes.size()]);
	}

	/**
	 * Checks the metadata of the given cubes: names must be given (else IllegalArgumentException);
	 * a hierarchy outside its cube, an empty set or a role given twice for a hierarchy is a warning
	 * and is not saved.
	 */
	public void validate(String[] cubeNames) {
		validationWarnings.clear();
		List<String> wanted = Arrays.asList(cubeNames);
		List<String> seen = new ArrayList<String>();
		for (String cube : cubes)
			if (cube.length() == 0)
				throw new IllegalArgumentException("a cube has no name");
		for (Grant g : grants) {
			g.skipped = false;
			if (g.role.length() == 0 || g.hierarchy.length() == 0)
				throw new IllegalArgumentException("a role or hierarchy of cube " + g.cube + " has no name");
			String key = g.role + "\u0000" + g.hierarchy;
			if (!wanted.contains(g.cube))
				validationWarnings.add("Cube " + g.cube + " is not imported.");
			else if (!g.hierarchy.startsWith("[" + g.cube + "].[") || !g.hierarchy.endsWith("]"))
				validationWarnings.add("Hierarchy " + g.hierarchy + " of role " + g.role + " is not a hierarchy of cube "
						+ g.cube + ".");
			else if (g.set.trim().length() == 0)
				validationWarnings.add("Hierarchy " + g.hierarchy + " of role " + g.role + " has no member set.");
			else if (seen.contains(key))
				validationWarnings.add("Hierarchy " + g.hierarchy + " is given twice for role " + g.role + ".");
			else {
				seen.add(key);
				continue;
			}
			g.skipped = true; // left out of the save
		}
	}

	public ArrayList<String> getValidationWarnings() {
		return validationWarnings;
	}

	/**
	 * Saves the metadata of the given cubes: each cube resource, its roles (checked by the
	 * authority of the data source) and, per role and hierarchy, a hierarchy resource and an MDX
	 * set policy granted to the role.
	 */
	public void saveToRepository(JNDIProvider repository, String[] cubeNames, String dataSourceName,
			String dataSourceURL, String auditUID, int saveOption) throws DWESecurityException {
		SecurityServices services = SecurityServices.getInstance(repository, auditUID,
				Values.ALL_DOMAIN_ROLE.getValue(), true);
		services.initialize(false, true);
		DWEMaintenancePolicy defaultPolicy = services.getDefaultPolicy();
		DWEAuthenticationProvider authority = services.getLocalAuthenticator();
		if (dataSourceName != null && dataSourceName.length() > 0) {
			authority = services.getAuthenticationProvider(dataSourceName);
			if (authority == null)
				authority = services.createAuthenticationProvider(dataSourceName, dataSourceURL == null ? ""
						: dataSourceURL, "authentication authority for database", defaultPolicy);
		}
		List<String> wanted = Arrays.asList(cubeNames);
		for (String cube : cubes) {
			if (wanted.contains(cube) && services.getResource(cube, Values.CUBE_RESOURCE) == null)
				services.createResource(cube, Values.CUBE_RESOURCE, "cube " + cube, defaultPolicy);
		}
		for (Grant g : grants) {
			if (g.skipped || !wanted.contains(g.cube))
				continue;
			DWERole role = services.getRole(g.role, Values.USER_ROLE_TYPE);
			if (role == null)
				role = services.createRole(g.role, Values.USER_ROLE_TYPE, authority, defaultPolicy, "role " + g.role);
			DWEResource hierarchy = services.getResource(g.hierarchy, Values.HIERARCHY_RESOURCE);
			if (hierarchy == null)
				hierarchy = services.createResource(g.hierarchy, Values.HIERARCHY_RESOURCE, "hierarchy " + g.hierarchy,
						defaultPolicy);
			Values type = g.allowed ? Values.MDX_SET_ALLOWED_POLICY_TYPE : Values.MDX_SET_DENIED_POLICY_TYPE;
			String policyName = g.hierarchy + ":" + g.role;
			DWEMaintenancePolicy policy = null;
			for (DWEMaintenancePolicy p : services.getMaintenancePolicyList(policyName, "MSA|MSD"))
				policy = p;
			if (policy != null) {
				if (saveOption != OVERWRITE_EXISTING)
					continue;
				policy.prepareUpdate();
				policy.delete();
			}
			policy = services.createMaintenancePolicy(policyName, type, Values.READ_ACCESS, g.set, g.role + " "
					+ type.getValue() + " " + g.hierarchy);
			services.grantPolicy(hierarchy, role, policy, defaultPolicy, policyName);
		}
		SecStatus status = services.saveSecurityMetadata();
		if (status != SecStatus.OK)
			throw new DWESecurityException.DWESecurityExceptionObject(status.getRC(), services.getErrSummary());
	}

	Locale getLocale() {
		return locale;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(((Element) n).getTagName()))
				list.add((Element) n);
		return list;
	}
}
