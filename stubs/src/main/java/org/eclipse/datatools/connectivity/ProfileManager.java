// Stand-in for the Eclipse Data Tools Platform connectivity API (org.eclipse.datatools.connectivity),
// which Maven Central does not serve: only the members the data tools connection management calls.
// Profiles are kept in memory for the life of the process (there is no Eclipse workspace here).
package org.eclipse.datatools.connectivity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/** The registry of connection profiles, by name. */
public class ProfileManager {
	private static final ProfileManager INSTANCE = new ProfileManager();

	private final Map<String, IConnectionProfile> profiles = new LinkedHashMap<String, IConnectionProfile>();

	public static ProfileManager getInstance() {
		return INSTANCE;
	}

	public synchronized IConnectionProfile[] getProfiles() {
		return profiles.values().toArray(new IConnectionProfile[0]);
	}

	public synchronized IConnectionProfile getProfileByName(String name) {
		return profiles.get(name);
	}

	/**
	 * Creates and registers a profile; the name must be new.
	 */
	public synchronized IConnectionProfile createProfile(String name, String description, String providerID,
			Properties baseProperties, String parentProfile, boolean autoConnect) throws ConnectionProfileException {
		if (name == null || name.trim().length() == 0)
			throw new ConnectionProfileException("A connection profile needs a name"); //$NON-NLS-1$
		if (profiles.containsKey(name))
			throw new ConnectionProfileException("Connection profile already exists: " + name); //$NON-NLS-1$
		Profile p = new Profile(name);
		p.setBaseProperties(baseProperties == null ? new Properties() : baseProperties);
		profiles.put(name, p);
		return p;
	}

	/** Records the changed profile under its name. */
	public synchronized void modifyProfile(IConnectionProfile profile) throws ConnectionProfileException {
		if (profile == null)
			throw new ConnectionProfileException("No connection profile to modify"); //$NON-NLS-1$
		profiles.put(profile.getName(), profile);
	}

	public synchronized void deleteProfile(IConnectionProfile profile) throws ConnectionProfileException {
		if (profile == null || profiles.remove(profile.getName()) == null)
			throw new ConnectionProfileException("No such connection profile: " //$NON-NLS-1$
					+ (profile == null ? null : profile.getName()));
	}

	private static class Profile implements IConnectionProfile {
		private final String name;
		private Properties base = new Properties();
		private final Map<String, Properties> other = new LinkedHashMap<String, Properties>();

		Profile(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public Properties getBaseProperties() {
			return base;
		}

		public void setBaseProperties(Properties props) {
			base = props;
		}

		public synchronized Properties getProperties(String propertiesID) {
			Properties p = other.get(propertiesID);
			if (p == null) {
				p = new Properties();
				other.put(propertiesID, p);
			}
			return p;
		}

		/** Connections are opened through factories, never held by the profile itself. */
		public int getConnectionState() {
			// Always DISCONNECTED_STATE in this stub, unlike DTP, where a profile reports
			// CONNECTED_STATE while it is connected.
			return DISCONNECTED_STATE;
		}
	}
}
