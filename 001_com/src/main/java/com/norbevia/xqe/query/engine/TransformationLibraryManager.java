/*
 * Keeps a single process-wide library manager and fills it with transformation libraries: first an
 * optional test library found on the classpath, then each library class listed in the XQE
 * configuration, built reflectively. Creating the instance also reads the node index mode from
 * configuration and applies it to QTENodeIndex, so that setting takes effect on the first
 * getInstance call. dumpTransformations writes to a trace which passes have transformations
 * registered.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.config.XQESubConfiguration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTENodeIndex;
import com.norbevia.xqeqte.QTEPassTransformations;
import com.norbevia.xqeqte.QTETransformationLibraryManager;

import java.lang.reflect.Constructor;
import java.util.Collections;

public final class TransformationLibraryManager
    extends
    QTETransformationLibraryManager<IXQEQueryNode, IPlanningEnvironment>
{
    private static TransformationLibraryManager instance;


    private TransformationLibraryManager()
    {

    }


    /**
     * Synchronized so that concurrent first callers cannot create two instances or apply the index
     * mode twice; later calls just return the stored instance.
     */
    public synchronized static TransformationLibraryManager getInstance()
    {
        if (instance == null)
        {
            instance = new TransformationLibraryManager();

            XQEConfiguration config = XQEConfigurationManager
                    .getInstance()
                    .getConfiguration(
                                      ServiceEnumeration.XQE);


            // Defaults to true when "queryPlanning.newIndexMode" is absent from the configuration.
            boolean newIndexMode =
                    config.getBooleanProperty("queryPlanning.newIndexMode",
                                              true);

            XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
                                                "Configuration", LogLevel.INFO);
            if (logger.isOn(LogLevel.INFO))
            {
                logger.log("QTENodeIndex newIndexMode=" + newIndexMode);
            }

            QTENodeIndex.setUseNewIndexMode(newIndexMode);
        }

        return instance;
    }


    /**
     * Loads the test library first, so when it is present the maximum pass number is already 1 by
     * the time the configured libraries are constructed, and each of them receives 1.
     */
    protected void loadTransformationLibraries()
    {
        loadTestLibrary();

        XQEConfiguration config = XQEConfigurationManager
                .getInstance()
                .getConfiguration(
                                  ServiceEnumeration.XQE);

        XQESubConfiguration library = config.getChildren(
                                                         "TransformationLibraryManager.libraries.library");
        while (library.hasNext())
        {
            library.next();

            // A library entry without a name attribute yields null, which makes Class.forName
            // fail; that failure is rethrown like any other.
            String className = library.getString("[@name]", null);

            try
            {

                Class<TransformationLibrary> clazz = (Class<TransformationLibrary>)Class
                        .forName(className);

                // Each configured class needs a public constructor that takes a single int, which
                // receives the current maximum pass number.
                Constructor<TransformationLibrary> constructor = clazz
                        .getConstructor(int.class);

                TransformationLibrary transformationLibrary = constructor
                        .newInstance(getMaximumPassNumber());

                addTransformationLibraryToList(transformationLibrary);
            }
            catch (Exception e)
            {
                // Any failure to load or construct one library aborts loading of the remaining
                // ones.
                throw new RuntimeException(e);
            }
        }

        // Callers see the loaded list as read-only.
        transformationLibraries = Collections
                .unmodifiableList(getLibraryList());
    }


    public void loadTestLibrary()
    {
        TransformationLibrary library = null;

        try
        {
            Class<?> testClass = Class
                    .forName("com.norbevia.xqe.test.transformations.TestTransformationLibrary");

            // Uses the no-argument constructor; any exception, including the class not being on
            // the classpath, is swallowed and leaves library null.
            library = (TransformationLibrary)testClass.newInstance();
        }
        catch (Exception exception)
        {
            library = null;
        }

        // Only add if we have a real transformation library - this is
        // only available in a test environment!
        //
        if (library != null)
        {
            addTransformationLibraryToList(library);
            setMaximumPassNumber(1);
        }
    }


    public void dumpTransformations(XQETrace trace)
    {
        trace.beginElement("TransformationLibraryContents");

        if (transformsByPass.size() > 0)
        {
            trace.beginElement("passSpecificTransformations");
            trace.attribute("maximumPassNumber", mMaximumPassNumber);

            // Walks pass numbers 0 through the maximum inclusive and writes an empty pass element
            // only where the map has an entry; with a maximum of 3 and entries for passes 1 and 3,
            // two pass elements are written.
            for (int i = 0; i <= mMaximumPassNumber; i++)
            {
                Integer key = Integer.valueOf(i);
                QTEPassTransformations<IXQEQueryNode, IPlanningEnvironment> passTransformations = transformsByPass
                        .get(key);

                if (passTransformations != null)
                {
                    trace.beginElement("pass");
                    trace.attribute("passNumber", i);
                    trace.endElement();
                }
            }

            trace.endElement();
        }

        trace.endElement();
    }
}
