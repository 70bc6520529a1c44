package com.norbevia.xqebifw.adminconsole;

import java.io.Reader;
import java.io.StringReader;

import com.norbevia.pogo.bibus.CryptoFacility;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.helpers.Preferences;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.fragment.producer.stage.StageEnvironment;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.schemas.fragments.Markup;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.XMLString;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.registration.AdminConsoleAutoRegistration;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration.RenderUI;
import com.norbevia.xqebifw.adminconsole.qsat.fragmentproducer.ui.configuration.RenderQSATUI;

/**
 * The host's part of the admin console, as the BI portal plays it: its fragment pipeline runs a
 * stage of the console (qsat: the query service administration task page, RenderQSATUI;
 * servergroups: the server groups page, RenderUI) with a StageContext holding the request's
 * parameters (NAME=VALUE, such as ui.options or mode), the bus header with the user's passport,
 * the user's preferences (locales en-us) and the pipeline input "markup"
 * (&lt;div&gt;&lt;jest:content id="page"/&gt;&lt;/div&gt;), then prints the fragment's markups;
 * the content manager's auto-registration (register) runs the console's plug-in and prints what
 * it answers. The process's security factory (CryptoFacility) is the portal's service's (CPS), with
 * the installation's key. Run from the installation's bin folder, with -Dccl.config.file naming its startup.xml.
 * <p>
 * args: qsat|servergroups PASSPORT [NAME=VALUE...], or register
 */
public class AdminConsoleHost
{
    static final ServiceLogger LOGGER = new ServiceLogger("AdminConsoleHost");

    public static void main(String[] args) throws Exception
    {
        System.out.print(run(args));
    }

    /** What the host prints for the arguments. */
    public static String run(String... args) throws Exception
    {
        // the host's process holds the installation's security factory, for the portal's service
        CryptoFacility.getCAMFactory().initialize("<initializeDocument><serviceID>CPS</serviceID></initializeDocument>".getBytes());
        // "register" reads no further arguments.
        if (args[0].equals("register"))
        {
            return "registered: " + new AdminConsoleAutoRegistration().execute(LOGGER) + "\n";
        }
        Parameters parameters = new Parameters();
        // Arguments from the third on are NAME=VALUE, split at the first '=', so a value may
        // itself contain '='. Each one must contain an '='.
        for (int i = 2; i < args.length; i++)
        {
            parameters.add(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        // Any first argument other than "qsat" runs RenderUI, the server groups page.
        Context context = new Context(parameters, args[1]);
        (args[0].equals("qsat") ? new RenderQSATUI(LOGGER) : (Stage) new RenderUI(LOGGER)).execute(context);
        StringBuilder out = new StringBuilder();
        // Each markup of the fragment the stage filled is printed on its own line.
        for (Markup markup : context.fragment.getMarkups())
        {
            out.append(markup.getMarkupString()).append('\n');
        }
        return out.toString();
    }

    /** One fragment request of a user holding the given passport. */
    public static class Context implements StageContext, StageEnvironment
    {
        final Parameters parameters;
        final String passport;
        /**
         * Public so run can read the markups after the stage has written them.
         */
        public final Fragment fragment = new Fragment();

        public Context(Parameters parameters, String passport)
        {
            this.parameters = parameters;
            this.passport = passport;
        }

        public Parameters getRequestParameters()
        {
            return parameters;
        }

        /**
         * A new empty set on every call, so nothing a stage stores here survives to its next call.
         */
        public Parameters getTransientParams()
        {
            return new Parameters();
        }

        public StageEnvironment getEnv()
        {
            return this;
        }

        public Preferences getPreferences()
        {
            return new Preferences("corporate", "en-us", "en-us");
        }

        public XMLString getBusHeader()
        {
            // The passport goes into the header XML as is, so it must not contain XML markup
            // characters.
            return new XMLString("<bus:biBusHeader xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"><CAM><CAMPassport><id>"
                    + passport + "</id></CAMPassport></CAM><hdrSession/></bus:biBusHeader>");
        }

        public Fragment getFragment()
        {
            return fragment;
        }

        public Reader getInputAsReader(String name)
        {
            // Only the input "markup" has content; every other input name reads as empty.
            return new StringReader("markup".equals(name) ? "<div><jest:content id=\"page\"/></div>" : "");
        }

        public String getParameter(String name)
        {
            // Always null. A stage sees the request's values only through getRequestParameters.
            return null;
        }

        public String getPassportCookie()
        {
            // The cookie is the same passport the bus header carries.
            return passport;
        }

        public String getProductLocale()
        {
            return "en-us";
        }
    }
}
