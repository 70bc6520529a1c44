package com.ibm.cubeservices;

import com.ibm.cubeservices.metadata.api.MetaObjectRoot;
import com.ibm.cubeservices.repository.api.DatabaseServiceProvider;
import com.ibm.cubeservices.repository.api.FileServiceProvider;
import com.ibm.cubeservices.repository.api.JNDIProvider;

import java.io.File;

/**
 * The CommonServices class is used to hold the to-be-shared common services. The repository service is started
 * upon the instantiation of the helper class itself, and the services can be accessed via the earlier created
 * helper object.
 *
 */
public class CommonServices
  {
// MEMBER VARIABLES
    private JNDIProvider mRepositoryProvider;
    /**
     * Never assigned in this class, so getMetadataServer always returns null unless a subclass or
     * same-package code sets it.
     */
    private MetaObjectRoot mMetaObjectRoot;
    /**
     * Selector values for the repositoryType argument; any other value leaves no provider created
     * and reports the service as not started.
     */
    public static final int FILE = 0;
    public static final int DATABASE = 1;

// PUBLIC METHODS
/**
 * Constructor for the CommonServices class
 *
 * @param repositoryType  The storage type of the repository (FILE or DATABASE)
 * @param bTest  A boolean flag used to indicate whether it is a test scenario
 */
    public CommonServices(int repositoryType, boolean bTest)
      {
        // The repository is started inside the constructor, so a failure to start does not throw;
        // callers must check getRepositoryServer for null.
        initialize(repositoryType, bTest);
      }

/**
 * Method to initialize the object's data members and some setups
 *
 * @param repositoryType  The storage type of the repository (FILE or DATABASE)
 * @param bTest  A boolean flag used to indicate whether it is a test scenario
 */
    void initialize(int repositoryType, boolean bTest)
      {
        //Initialize the implemented services.
        mRepositoryProvider = null;

        // start the repository service
        this.startRepository(repositoryType, bTest);
      }

/**
 * Method to perform resource cleaning up task before the object is garbage collected.
 */
    protected void finalize()
      {
        // end the repository service
        this.endRepository();
      }

/**
 * Method used to return the inside repository service provider.
 *
 * @return   JNDIProvider  The repository provider object
 */
    public JNDIProvider getRepositoryServer()
      {
        // May be null when the type was unknown, the test folder could not be created, or the
        // provider constructor or its start threw.
        return mRepositoryProvider;
      }

/**
 * Method used to return the inside metadata service provider.
 *
 * @return   MetaObjectRoot  The metadata provider object
 */
    public MetaObjectRoot getMetadataServer()
      {
        return mMetaObjectRoot;
      }

/**
 * Method used to start the repository service and report the starting progress
 *
 * @param type The storage type of the repository (FILE or DATABASE)
 * @param bTest A boolean flag used to indicate whether it is a test scenario
 */
    void startRepository(int type, boolean bTest)
      {
        // create the repository service
        try {

            // In test mode a fixed local folder is used and created on demand; otherwise the
            // provider picks its own location.
            if(type == CommonServices.FILE)
              {
                System.out.println("## About to start a file-based repository. ##");
                if(bTest)
                  {
                    File myRepositoryFile = new File("C:\\temp\\repository");

                    // A plain file at that path fails isDirectory, so mkdirs is attempted and then
                    // fails, returning before any provider is assigned.
                    if(!myRepositoryFile.exists() || !myRepositoryFile.isDirectory())
                      {
                        if(!myRepositoryFile.mkdirs())
                          {
                            System.out.println("## Failed to create a file-based repository folder. ##");
                            // This return skips the final status message, so nothing reports "not
                            // started" for this path.
                            return;
                          }
                      }

                    mRepositoryProvider = new FileServiceProvider(myRepositoryFile);
                  }
                else
                  {
                    mRepositoryProvider = new FileServiceProvider();
                  }
              }
            else if(type == CommonServices.DATABASE)
              {
                System.out.println("## About to start a database-based repository. ##");
                mRepositoryProvider = new DatabaseServiceProvider();
              }

            // If start() throws, the provider is dropped, so the status below says it is not
            // started.
            if (mRepositoryProvider != null)
              {
                mRepositoryProvider.start();
              }
          }
        catch(Exception e)
          {
            e.printStackTrace();
            mRepositoryProvider = null;
          }

        // examine the execution results.
        if (mRepositoryProvider != null)
          {
            System.out.println("## The Repository Service is started successfully. ##\r\n");
          }
        else
          {
            System.out.println("## The Repository Service is not started. ##\r\n");
          }
      }

/**
 * Method to end the repository service and report the stopping progress
 */
    void endRepository()
      {
        // stop the repository service
        if (mRepositoryProvider != null)
          {
            // After close, a null context is read as a clean stop; only then is the provider
            // reference dropped.
            mRepositoryProvider.close();
          }

        // examine the execution results.
        if (mRepositoryProvider == null || mRepositoryProvider.getContext() == null)
          {
            // Clearing the field makes a second call, such as from finalize after an explicit end,
            // report success without closing again.
            mRepositoryProvider = null;
            System.out.println("## The Repository Service is stopped successfully. ##\r\n");
          }
        else
          {
            System.out.println("## The Repository Service is not stopped. ##\r\n");
          }
      }
  }
