/*
 * Immutable pair of username and password: both are stored as given in the constructor, with no
 * null check, and are only read back through the getters.
 */
package com.norbevia.xqe.data.providers.olap.xmla;

final class XMLACredentials {
    private final String username;
    private final String password;


    XMLACredentials(String theUsername, String thePassword) {
        this.username = theUsername;
        this.password = thePassword;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
