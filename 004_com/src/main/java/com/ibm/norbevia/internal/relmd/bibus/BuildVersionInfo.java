package com.ibm.norbevia.internal.relmd.bibus;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;

import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class BuildVersionInfo {
	private static int m_buildNumber = -1;
	private static String m_versionInfo[] = null;
	private static Attributes m_attributes = null;

	private BuildVersionInfo(final Manifest mf) {
		// Prevents creation of class instances
	}

	public static int getBuildNumber() {
		// Caching depends on m_versionInfo, so once a version string has been split the build
		// number is never read again, even if parsing left it at -1.
		if (m_versionInfo == null) {
			final String fullBuildNumStr = getBuildNumStr();

			if (fullBuildNumStr != null && fullBuildNumStr.length() > 4) {
				String buildNum = fullBuildNumStr;
				m_versionInfo = buildNum.split("\\.");

				// Get the build number - it's in the 3rd element since the
				// string is of the form: 10.1.2.344
				if(m_versionInfo.length > 2) {
					try {
						m_buildNumber = Integer.parseInt(m_versionInfo[2]);
					} catch (NumberFormatException nfe) {
						// Build number stays -1 if it is not numeric
					}
				}
			}
		}

		return m_buildNumber;
	}

	/**
	 * Only the first call reads the manifest; every later call returns null because m_attributes
	 * is already set. Any failure, such as a missing jar or section, returns null.
	 */
	private static String getBuildNumStr() {
		if (m_attributes == null) {
			String versionProperty = null;

			JarFile mdsrvJarFile = null;

			try {

				mdsrvJarFile = new JarFile(CCLConfigurationFactory.getInstance().resolveEffectivePath("../../webapps/p2pd/WEB-INF/lib/metadataService.jar"));
				Manifest mdsrvManifest = mdsrvJarFile.getManifest();

				m_attributes = mdsrvManifest.getAttributes("com/norbevia/mdsrv");

				versionProperty = m_attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
			} catch (Exception e) {
				// Ignore this error as it is not fatal
			} finally {
				// The jar is closed in every case, and a failure to close does not mask the value
				// already read.
				if (mdsrvJarFile != null)
					try {
						mdsrvJarFile.close();
					} catch (IOException e) { /* ignore */
					}
			}
			return versionProperty;
		}

		return null;
	}
}
