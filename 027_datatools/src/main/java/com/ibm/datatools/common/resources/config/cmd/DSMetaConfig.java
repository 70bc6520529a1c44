/*
 * Command-line entry point that passes its arguments to DSMetaConfigImpl.doConfig and ends the JVM
 * with the returned code.
 */
package com.ibm.datatools.common.resources.config.cmd;

import com.ibm.datatools.common.resources.config.cmd.impl.DSMetaConfigImpl;

public class DSMetaConfig
{
    public static void main(String[] args)
    {
        DSMetaConfigImpl cfg = new DSMetaConfigImpl();
        int exitCode = cfg.doConfig(args);
        System.exit(exitCode);
    }

}
