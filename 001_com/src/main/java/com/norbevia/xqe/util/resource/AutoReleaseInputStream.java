package com.norbevia.xqe.util.resource;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.InputStream;

/**
 * <p>
 * Race-condition-free close for input streams (as benign resources). The stream is closed when this resource is released.
 * </p>
 */
public final class AutoReleaseInputStream
  extends AutoReleaseResource
  {
    /*
     * Constructor/release.
     */

    /**
     * Constructor.
     * 
     * @param theStream
     *          The stream that will be closed on release.
     * @param theParent
     *          The parent asset that owns the stream.
     */
    public AutoReleaseInputStream(final InputStream theStream,
                                  final Object theParent)
      {
        // Passes false, so a release done by the background service is not logged as a leak.
        super(theParent, false);
        mStream = theStream;
      }

    /*
     * Class methods.
     */

    /**
     * Accesses the stream.
     * 
     * @return The stream.
     */
    public InputStream getStream()
      {
        return mStream;
      }

    /*
     * AutoReleaseResource implementation.
     */

    /**
     * Closes the stream, logging any error.
     *
     * @see com.norbevia.xqe.util.resource.AutoReleaseResource#releaseImpl()
     */
    @Override
    protected void releaseImpl()
      {
        // A null stream is allowed and makes release a no-op.
        if (null != mStream)
          {
            try
              {
                mStream.close();
              }
            catch (final Throwable ex)
              {
                // Close failures are swallowed after logging so release() always completes.
                ERROR_LOGGER.log(ex);
              }
          }
      }

    /*
     * Utilities.
     */

    /**
     * The logger for error messages.
     */
    private static final XQELogger ERROR_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Resources", LogLevel.ERROR);

    /*
     * Data members.
     */

    /**
     * Tracks and holds reference to the stream.
     */
    private final InputStream mStream;
  }
