/*
 * Stand-in for the Essbase Java API (com.essbase.api), a vendor client library that no public
 * repository serves. Only the members the Essbase data provider calls are here; they are served by
 * the in-memory stand-in server in com.essbase.api.standin (the Essbase server itself cannot run
 * here).
 */
package com.essbase.api.session;

import com.essbase.api.base.EssException;
import com.essbase.api.domain.IEssDomain;
import com.essbase.api.standin.StandInSession;

public interface IEssbase {
    String JAPI_VERSION = StandInSession.API_VERSION;

    final class Home {
        private Home() {
        }

        public static IEssbase create(String version) throws EssException {
            return new StandInSession(version);
        }
    }

    IEssDomain signOn(String userName, String password, boolean passwordIsToken, String userNameAs, String provider)
            throws EssException;

    boolean isSignedOn();

    void signOff() throws EssException;

    String getApiVersionDetail() throws EssException;
}
