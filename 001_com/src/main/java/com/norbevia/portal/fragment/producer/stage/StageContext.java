package com.norbevia.portal.fragment.producer.stage;

import com.norbevia.portal.fragment.producer.helpers.Preferences;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.XMLString;

import java.io.IOException;
import java.io.Reader;

/**
 * What a stage of a fragment pipeline gets for one request, and where it puts its response.
 */
public interface StageContext
{
    /**
     * The request's own parameters, in order; a name may repeat and getValue returns only the
     * first.
     */
    public Parameters getRequestParameters();

    /** Parameters kept for the length of the request only. */
    public Parameters getTransientParams();

    /**
     * Server variables and cookie, kept apart from the request parameters.
     */
    public StageEnvironment getEnv();

    public Preferences getPreferences();

    /** The BI bus header of the request, or null. */
    public XMLString getBusHeader();

    /** The fragment the response markup goes into. */
    public Fragment getFragment();

    /** A named input of the pipeline (such as the page template, "markup"). */
    public Reader getInputAsReader(String name) throws IOException;
}
