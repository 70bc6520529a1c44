/*
 * Builds the single shared capability set for SQL data sources from a sql.properties file. The
 * file is looked up through a search path made of the xqe subdirectory of the configured config
 * directory and the classpath location /META-INF/xqe/configuration/xqe/. The constructor loads the
 * file into a combined configuration, initializes the value caches, and assigns the result to the
 * inherited config field. It then sets the delimiters and the function cache, and getInstance
 * returns the instance that was created eagerly.
 */
package com.norbevia.xqe.data.providers.relational;

import com.norbevia.xqe.bibushandler.datasource.DataSourceCapabilities;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.ResourceLocator;

import java.io.File;
import java.net.URL;

import org.apache.commons.configuration2.CombinedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.convert.DisabledListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.tree.NodeCombiner;
import org.apache.commons.configuration2.tree.OverrideCombiner;

public final class SQLCapabilities extends DataSourceCapabilities {

	/**
	 * Created during class initialization, so a sql.properties that is missing or fails to load
	 * surfaces as an error the first time this class is used.
	 */
	private static SQLCapabilities instance = new SQLCapabilities();

	private SQLCapabilities() {

		// OverrideCombiner gives precedence to configurations added earlier; only the one loaded
		// properties file is added here.
		NodeCombiner combiner = new OverrideCombiner();
		CombinedConfiguration combinedConfig = new CombinedConfiguration(
				combiner);
		// Lookups of missing keys throw instead of returning null; the properties configuration
		// built below is set up the same way.
		combinedConfig.setThrowExceptionOnMissing(true);
		// Configuration Manager
		XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance()
				.getConfiguration(ServiceEnumeration.XQE);

		// Search path
		File rootDir = new File(new File(xqeConfig.getConfigDirectory()), "xqe");

		@SuppressWarnings("rawtypes")
		ResourceLocator.IResourceMatcher[] resourceSearchPath = {
				new ResourceLocator.DirectoryResourceMatcher(rootDir),
				new ResourceLocator.ClassResourceMatcher(getClass(),
						"/META-INF/xqe/configuration/xqe/") };

		// Obtain the URL for the configuration file using the specified name
		// and the different search paths
		try {
			final URL url = ResourceLocator.findURL("sql.properties",
					resourceSearchPath);
			// Load the properties file found on the search path
			Configurations confs = new Configurations();
			confs.getParameters().fileBased().setURL(url);

			// List delimiter handling is disabled, so property values containing commas stay
			// single strings instead of being split into lists.
			FileBasedConfigurationBuilder<PropertiesConfiguration> builder = new FileBasedConfigurationBuilder<>(
					PropertiesConfiguration.class).configure(
					new Parameters().fileBased()
							.setListDelimiterHandler(
									new DisabledListDelimiterHandler())
							.setThrowExceptionOnMissing(true).setURL(url));

			PropertiesConfiguration conf = builder.getConfiguration();
			// Add the configuration to the combined configuration
			combinedConfig.addConfiguration(conf);

		} catch (ConfigurationException e) {
			// Load failures are wrapped in an unchecked exception because this constructor runs
			// from a static initializer, which cannot throw checked exceptions.
			throw new XQERuntimeException(
					XQEMessageKeys.GEN_UnexpectedException, e);
		}

		initValueCaches();

		copied = true;
		config = combinedConfig;

		super.setDelimiters();
		super.initFunctionCache();
	}

	public static SQLCapabilities getInstance() {
		return instance;
	}

}
