/*
 * Installs each entry of component site directories into the OSGi framework as a bundle, records
 * the kept bundles by symbolic name and the names per site, then starts them. bootstrap drives the
 * flow: it picks component directories, optionally filtered through install metadata, and passes
 * them to installDSComponentUnder, which calls addInstallSite per directory; installPlugins then
 * installs each file found. addBundleToMap settles duplicate symbolic names using overrideMode,
 * which bootstrap switches around the override pass. After installing, the reserved pre-start
 * bundle is started and its IPreStartService awaited before every bundle in bundleMap is started.
 */
package com.ibm.datatools.common.services.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.Vector;

import org.eclipse.osgi.framework.internal.core.FrameworkProperties;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Installs the bundles found under component install sites into OSGi and
 * starts them during bootstrap.
 *
 */
public class InstallManagement implements IBundleProvider {

	
	protected Bundle installBundle (String location) throws BundleException {
		BundleContext bc = OSGiServicesUtil.getServicesUtilBundleContext();
		// The path is prefixed with "file:" to form the install location; the framework throws
		// BundleException if it cannot install it.
		return bc.installBundle("file:"+location);
	}
	
	
	/**
	 * Default constructor.
	 * 
	 */
	public InstallManagement() {
	}

	
	protected void uninstallBundle (Bundle toBeRemoved) {
		try {
			// Failures are printed and swallowed so one rejected duplicate does not stop the rest
			// of the install pass.
			toBeRemoved.uninstall() ;
		} catch (BundleException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Keeps at most one bundle per symbolic name and uninstalls the loser, so bundleMap never
	 * holds two bundles for one name.
	 */
	protected void addBundleToMap (String bundleName, Bundle bundle) {
		Bundle addBundle = null;
		Bundle existing = bundleMap.get(bundleName);
		if (overrideMode) {
			// In override mode the newcomer always wins, whatever its version.
			addBundle = bundle;
			if (existing != null) {
				uninstallBundle(existing);
			}
		} else {
			if (existing != null) {
				String currVersion = OSGiUtil.getBundleVersion(existing);
				String addVersion = OSGiUtil.getBundleVersion(bundle);
				// Versions are compared as plain strings, so ordering is lexicographic; only a
				// strictly greater string replaces, e.g. "1.0.0" vs "1.1.0" keeps the new bundle,
				// while equal versions keep the existing one.
				if ( currVersion.compareTo(addVersion) < 0) {
					addBundle= bundle;
					uninstallBundle(existing) ;
				} else {
					uninstallBundle(bundle) ;
				}
			} else {
				addBundle= bundle;
			}
		}
		// addBundle stays null only when the new bundle lost, leaving the existing entry in place.
		if (addBundle != null) {
			bundleMap.put(bundleName,addBundle);
		}
	}

	
	/**
	 * Tries every directory entry as a bundle; an entry that fails to install is appended to the
	 * returned message and skipped.
	 */
	protected String installPlugins(String siteID, String pluginsDir) {
		File srcDir = new File (pluginsDir);
		StringBuffer message = new StringBuffer();
		List<String> siteBundles = new Vector<String>();
		if (srcDir.isDirectory()) {
			message.append("loading: "+pluginsDir);
			String bundleFiles[] = srcDir.list();
			for (int bIdx=0;bIdx<bundleFiles.length;bIdx++) {
				String location = bundleFiles[bIdx];
				Bundle addedBundle = null;
					try {
						addedBundle = installBundle(pluginsDir+File.separatorChar+location);
					} catch (Exception e) {
						message.append(location+": \n"+e.getMessage());
					}
				if (addedBundle!=null) {
					String bundleName = addedBundle.getSymbolicName();
					addBundleToMap(bundleName,addedBundle);
					// The name is recorded for the site even if addBundleToMap discarded this
					// bundle in favour of an existing one.
					siteBundles.add(bundleName);
				}
			}
		} else {
			message.append("Bad location: "+pluginsDir+"\n");
		}
		// A missing directory still records the site, with an empty list; a repeated siteID
		// replaces its earlier list.
		sitePluginMap.put(siteID, siteBundles);
		return message.toString();
	}

	/**
	 * Installs the plugins of the site, looking in eclipse/plugins, then
	 * plugins, then the site directory itself.
	 */
	public String addInstallSite (String siteID, String siteDir) {
		// For a site directory S this tries S/eclipse/plugins, then S/plugins, then S itself.
		String pluginsDir = siteDir+File.separatorChar+"eclipse"+File.separatorChar+"plugins";
		File srcDir = new File (pluginsDir);
		if (srcDir.isDirectory()) {
		} else {
			pluginsDir = siteDir+File.separatorChar+"plugins";
			srcDir = new File (pluginsDir);
			if (srcDir.isDirectory()) {
			} else {
				// S is not checked here; if it is not a directory installPlugins reports "Bad
				// location".
				pluginsDir = siteDir;
			}
		}
		String msg = installPlugins(siteID, pluginsDir);
		System.out.println(msg);
		return msg ;
	}


	public String removeInstallSite (String siteID) {
		return null ; // TBD
	}



	/**
	 * Site ID to the symbolic names installed from it, in the order sites were added.
	 */
	protected LinkedHashMap<String, List<String>> sitePluginMap = new LinkedHashMap<String, List<String>>();

	/**
	 * @return the symbolic names of the bundles installed per site ID
	 */
	public LinkedHashMap<String, List<String>> getSitePluginMap() {
		return sitePluginMap;
	}


	/**
	 * Symbolic name to the kept bundle; replacing a value keeps the key's first insertion
	 * position, which sets the start order in bootstrap.
	 */
	protected LinkedHashMap<String, Bundle> bundleMap = new LinkedHashMap<String, Bundle>();
	
	public Bundle getBundle (String bundleName) {
		// Returns null for a name that was never installed or was dropped.
		return bundleMap.get(bundleName);
	}

	
	public static String BOOTSTRAP_KEY = "dscomponents.bootstrap";
	public static String DSCOMPONENTS_DIRS_KEY = "dscomponents.directories";
	public static String DSCOMPONENTS_DIRS_SEPARATOR = ",";
	public static String DSCOMPONENTS_DEFAULT_DIR = "dscomponents";
	public static String DSCOMPONENTS_OVERRIDE_SUFFIX = ".override";
	public static String DSCOMPONENTS_DSINSTALLMETA_DIR = "dsinstallmeta";
	public static String DSCOMPONENTS_PROPERTIES_FILE = "dscomponents.properties";
	public static String DSCOMPONENTS_FEATURE_KEY = "FEATURE_COMPONENTS";


	/**
	 * Bundle started first during bootstrap; the IPreStartService is then
	 * waited for before the remaining bundles are started.
	 */
	public static String RESERVED_PRESTART_PLUGIN = "com.ibm.datatools.shared.services.util";

	/**
	 * If true, a newly installed bundle replaces an existing one of the same
	 * name; otherwise the higher version is kept.
	 */
	protected boolean overrideMode = true;


	/**
	 * Bootstrap the different registries. Update existing components or install
	 * new plugins into osgi.
	 * 
	 */
	public void bootstrap() {
		String dshome = OSGiServicesUtil.getDSInstallHomeValue();
		// Any non-null value of this property turns on the start phase, as do the install home and
		// extra directories below.
		String doBootStrap = FrameworkProperties.getProperty(BOOTSTRAP_KEY);
		if (dshome != null) {
			dshome = dshome.trim();
			System.out.println("dshome:<" + dshome + ">");
			doBootStrap = "t";
			String dscompRootDir = dshome + File.separator + DSCOMPONENTS_DEFAULT_DIR;
			// A null filter makes installDSComponentUnder install every entry of the root; an
			// empty map installs none.
			LinkedHashMap<String, String> compDirsMap = filterComponentDirsToBootStrap();
			installDSComponentUnder(dscompRootDir,compDirsMap);
			String dscompOverrideRootDir = dscompRootDir
					+ DSCOMPONENTS_OVERRIDE_SUFFIX;
			// The override directory is installed with overrideMode on so its bundles replace
			// same-named ones regardless of version; it is then switched off so the extra
			// directories below keep the higher version.
			overrideMode = true;
			installDSComponentUnder(dscompOverrideRootDir,null);
			overrideMode = false;
		}
		String addlDirs = FrameworkProperties
				.getProperty(DSCOMPONENTS_DIRS_KEY);
		if (addlDirs != null) {
			doBootStrap = "t";
			// E.g. "a,b" gives sites "a" and "b", each path used as both site ID and directory;
			// entries are not trimmed.
			String[] extraDirs = addlDirs.split(DSCOMPONENTS_DIRS_SEPARATOR);
			for (int exIdx = 0; exIdx < extraDirs.length; exIdx++) {
				String currExtraDir = extraDirs[exIdx];
				addInstallSite(currExtraDir,currExtraDir);
			}
		}
		if (doBootStrap != null) {
			Bundle preStartPlugin = bundleMap.get(InstallManagement.RESERVED_PRESTART_PLUGIN);
			if (preStartPlugin != null) {
				OSGiServicesUtil.startBundle(preStartPlugin, true);
				// Waits up to 5000 ms for the pre-start sentinel service before starting the rest;
				// the loop below visits this bundle again since it is in bundleMap.
				OSGiServicesUtil.waitAndGetService(IPreStartService.class, 5000L);
			}
			Collection<Bundle> bundlesToBeStarted = bundleMap.values();
			Iterator siteBundleIter = bundlesToBeStarted.iterator();
			while (siteBundleIter.hasNext()) {
				Bundle currSiteBundle = (Bundle) siteBundleIter.next();
				OSGiServicesUtil.startBundle(currSiteBundle, true);
			}
		}
	}

	/**
	 * @return the feature component directories listed in the install metadata
	 *         of the configured components, or null if the components
	 *         properties file is not readable
	 */
	public LinkedHashMap<String, String> filterComponentDirsToBootStrap() {

		// Keys of the components properties file name metadata files; each FEATURE_COMPONENTS
		// value is a comma list of directories. E.g. key "core" reads
		// dsinstallmeta/core.properties with FEATURE_COMPONENTS=a,b, giving {a=a, b=b}.
		LinkedHashMap<String, String> compDirsMap = new LinkedHashMap<String, String>();

		String cfgDir = OSGiServicesUtil.getDSConfigDir();
		Enumeration<String> dsCompDirs = null;
		if ( cfgDir!= null ) {
			String bstrapProp = cfgDir + File.separator+DSCOMPONENTS_PROPERTIES_FILE;
			File bstrapPropFile = new File (bstrapProp);
			if (bstrapPropFile.canRead()) {
				try {
					PropertyResourceBundle resBun = new PropertyResourceBundle(new FileInputStream(bstrapPropFile));
					dsCompDirs = resBun.getKeys();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Null makes the caller install all subdirectories unfiltered.
				return null;
			}
		}
		if (dsCompDirs == null ) {
			// Reached when no config directory is known or loading the file failed.
			return compDirsMap;
		}
		
		String insHomeDir = OSGiServicesUtil.getDSInstallHomeValue();
		if (insHomeDir != null) {
			String insMetaDir = insHomeDir+File.separator+DSCOMPONENTS_DEFAULT_DIR+File.separator+DSCOMPONENTS_DSINSTALLMETA_DIR;
			File insMetaDirFile = new File(insMetaDir);
			// Without a readable metadata directory the empty map is returned, so nothing is
			// installed from the main root.
			if (insMetaDirFile.isDirectory() && insMetaDirFile.canRead()) {
				while (dsCompDirs.hasMoreElements()) {
					String currDsCompDir = dsCompDirs.nextElement();
					// A missing metadata file for a key is printed and skipped.
					File currCompMeta = new File (insMetaDirFile,currDsCompDir+".properties");
					try {
						PropertyResourceBundle currDSMetaPropBun = new PropertyResourceBundle(new FileInputStream(currCompMeta));
						String featsVal = (String) currDSMetaPropBun.handleGetObject(DSCOMPONENTS_FEATURE_KEY);
						if (featsVal != null) {
							// Values are not trimmed, so "a, b" yields " b".
							String feats[] = featsVal.split(",");
							for (int currFeatIdx=0;currFeatIdx<feats.length;currFeatIdx++) {
								String currFeat = feats[currFeatIdx];
								// Features named by several metadata files are kept once, in
								// first-seen order.
								if (!compDirsMap.containsKey(currFeat)) {
									compDirsMap.put(currFeat,currFeat);
								}
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}					
				}
				
				return compDirsMap;
			}
		}
		
		
		return compDirsMap;
	}


	/**
	 * @param dscompRootDir
	 * @param restrictToCompDirs if non-null than the directories are restricted to the list of directories defined by the keys of this map
	 */
	public void installDSComponentUnder(String dscompRootDir, LinkedHashMap<String, String> restrictToCompDirs) {
		File srcDir = new File(dscompRootDir);
		// A missing root installs nothing; without a filter every listed entry, files included,
		// becomes a site named after itself.
		if (srcDir.isDirectory()) {
			if (restrictToCompDirs == null) {
				String sites[] = srcDir.list();
				for (int subDirIdx = 0; subDirIdx < sites.length; subDirIdx++) {
					String currSubDir = sites[subDirIdx];
					addInstallSite(currSubDir, dscompRootDir + File.separator
						+ currSubDir);
				}
			} else {
				Collection<String> comps = restrictToCompDirs.keySet();
				Iterator compsIter = comps.iterator();
				while(compsIter.hasNext()) {
					String currComp = (String) compsIter.next();
					// Filter keys need not exist on disk; such sites end up reported as bad
					// locations.
					addInstallSite(currComp, dscompRootDir + File.separator
						+ currComp);
				}
			}
		}
	}
}
