package com.norbevia.xqe.config;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.text.StrLookup;

/**
 * String lookup implementation that uses environment variables. The
 * result is $${prefix:key} if the environment variable is not set.
 */
public class EnvironmentVariableStrLookup extends StrLookup
{
    /**
     * Logger.
     */
    static final Logger LOG = Logger.getLogger(EnvironmentVariableStrLookup.class.getName());

    /**
     * Key prefix.
     */
    private String prefix;

    /**
     * Default constructor.
     * @param thePrefix prefix to insert
     */
    public EnvironmentVariableStrLookup(String thePrefix)
    {
        this.prefix = thePrefix;
    }

    /**
     * {@inheritDoc}
     */
    public String lookup(String key)
    {
        // A null result means the variable is not set; an empty value is returned as it stands.
        String answer = System.getenv(key);
        if (answer == null)
        {
            // "$$" keeps the placeholder escaped, so an unset variable resolves to literal text
            // instead of being substituted again.
            answer = String.format("$${%s:%s}", prefix, key);
        }

        if (LOG.isLoggable(Level.FINEST))
        {
            // Guarded at FINEST but written at CONFIG level, so it appears only when FINEST is
            // enabled.
            LOG.config(String.format("EnvironmentVariableStrLookup$StrLookup(${%s:%s}) = %s",
                prefix, key, answer));
        }
        return answer;
    }
}
