/*
 * MXBean interface exposing only the name of the proxied target MBean.
 */
package com.norbevia.xqebifw.management.cogadmin;

public interface AdminConsoleProxyMXBean {

    public abstract String getProxyMBeanName();
}
