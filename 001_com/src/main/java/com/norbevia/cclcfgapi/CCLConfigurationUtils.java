package com.norbevia.cclcfgapi;

/**
 * Static shortcuts over the shared configuration.
 */
public class CCLConfigurationUtils
{
    public static String resolveEffectivePath(String path)
    {
        // Goes through the shared instance, which is created and loaded on the first call.
        return CCLConfigurationFactory.getInstance().resolveEffectivePath(path);
    }
}
