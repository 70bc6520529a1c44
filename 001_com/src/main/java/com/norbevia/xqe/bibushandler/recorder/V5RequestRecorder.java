/*
 * Records request and response traffic into per-session directories on disk and lets a JMX client
 * start and stop recording sessions. initialize creates the root directory, the dump thread pool
 * and the MBean registration, and it must run before any request is recorded, because dumps go to
 * that pool. startSession opens a session_N directory; then, per request thread, startRequest
 * opens an Event kept in a thread-local, the dataset callbacks attach identifiers to it, and
 * endRequest files it in the session log. endSession writes session.xml. Every public method locks
 * the recorder, which guards the shared session, directory and calendar, while envelope files are
 * written on pool threads.
 */
package com.norbevia.xqe.bibushandler.recorder;

import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.management.XqeMBeanServer;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public final class V5RequestRecorder extends NotificationBroadcasterSupport implements V5RequestRecorderMBean
{
  private static final String DOT_XML = ".xml";
  private static final String MBEAN_NAME = "com.norbevia.xqe:type=V5RequestRecorder";
  private static final String BOOLEAN = "boolean";
  private static final String SESSION_STARTED = "SessionStarted";
  private static final String ERRMSG_NO_REQUEST_IN_PROGRESS = "No request was in progress.";
  /**
   * Holds the last issued session id; startSession increments it first, so ids start at 1, and
   * getSessionId reports it only while a session is active.
   */
  private final AtomicLong mSessionCounter = new AtomicLong(0);
  /**
   * Sequence number for the attribute change notifications; it is incremented once per start or
   * end notification.
   */
  private final AtomicLong mNotificationSequenceNumber = new AtomicLong(0);
  /**
   * Resolves to the configured logs directory plus requestDumps, for example logs/requestDumps;
   * initialize creates it.
   */
  private final File mRootDirectory;
  /**
   * Non-null exactly while a session is active; every entry point checks it to decide whether to
   * record at all.
   */
  private Session mCurrentSession = null;
  private File mCurrentSessionDirectory = null;
  /**
   * One open request per thread, so concurrent request threads can each sit between startRequest
   * and endRequest without clashing.
   */
  private final ThreadLocal<Event> mCurrentEvent = new ThreadLocal<Event>();
  /**
   * Shared calendar that converts the current time into the Date values stored on sessions and
   * events; it is mutated only under the instance lock.
   */
  private final Calendar mCalendar = Calendar.getInstance();
  /**
   * Created by initialize and shut down by terminate.
   */
  private ExecutorService mDumpService = null;

  /**
   * Only computes the root path; the directory itself is created by initialize.
   */
  public V5RequestRecorder()
  {
    final XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
    final StringBuilder dirBuilder = new StringBuilder(xqeConfig.getXqeLogsDirectory());
    dirBuilder.append(File.separatorChar).append("requestDumps");
    mRootDirectory = new File(dirBuilder.toString());
  }

  /**
   * Advertises the single notification type that startSession and endSession send.
   */
  @Override
  public MBeanNotificationInfo[] getNotificationInfo()
  {
    final String[] types = {AttributeChangeNotification.ATTRIBUTE_CHANGE};
    final String name = AttributeChangeNotification.class.getName();
    final String description = "The session state has changed";
    final MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);
    return new MBeanNotificationInfo[] {info};
  }

  /**
   * If registration fails, the wrapped runtime exception leaves the directory and thread pool
   * already created.
   */
  public synchronized void initialize()
  {
    mkdirs(mRootDirectory);
    mDumpService = Executors.newCachedThreadPool();
    try
    {
      final ObjectName name = new ObjectName(MBEAN_NAME);
      final MBeanServer mbs = XqeMBeanServer.getInstance();
      mbs.registerMBean(this, name);
    }
    catch (Exception ex)
    {
      throw XQERuntimeException.wrap(ex);
    }
  }

  /**
   * Unregistration failures are only printed, so an active session is still saved and the pool
   * still shut down; shutdown lets dumps that were already queued run to completion.
   */
  public synchronized void terminate()
  {
    try
    {
      final MBeanServer mbs = XqeMBeanServer.getInstance();
      final ObjectName name = new ObjectName(MBEAN_NAME);
      mbs.unregisterMBean(name);
    }
    catch (Throwable ex)
    {
      ex.printStackTrace(XQEDebugLog.err);
    }
    if (isSessionStarted())
    {
      endSession();
    }
    if (null != mDumpService)
    {
      mDumpService.shutdown();
    }
  }

  @Override
  public synchronized boolean isSessionStarted()
  {
    return null != mCurrentSession;
  }

  /**
   * Returns -1 when no session is active; otherwise the counter value is the current id, since
   * only startSession changes it and it does so under the same lock.
   */
  @Override
  public synchronized long getSessionId()
  {
    if (null == mCurrentSession)
    {
      return -1;
    }
    return mSessionCounter.get();
  }

  /**
   * Throws if a session is already active. Example: after one earlier session, the new id is 2 and
   * its directory is root/session_2.
   */
  @Override
  public synchronized void startSession()
  {
    if (null != mCurrentSession)
    {
      throw new IllegalStateException("A session was already in progress.");
    }
    final long sessionId = mSessionCounter.incrementAndGet();
    XQELog.logConsole("Starting a V5 recording session with id="+sessionId);
    mCurrentSession = new Session(sessionId);
    mCalendar.setTimeInMillis(System.currentTimeMillis());
    mCurrentSession.setStartDate(mCalendar.getTime());
    StringBuilder pathBuilder = new StringBuilder(mRootDirectory.getAbsolutePath());
    pathBuilder.append(File.separatorChar).append("session_").append(Long.toString(sessionId));
    mCurrentSessionDirectory = new File(pathBuilder.toString());
    mkdirs(mCurrentSessionDirectory);
    // Reports the SessionStarted attribute changing from false to true.
    final Notification n = new AttributeChangeNotification(this,
          mNotificationSequenceNumber.incrementAndGet(),
          System.currentTimeMillis(),
          "A new session was started.",
          SESSION_STARTED,
          BOOLEAN,
          false,
          true);
    sendNotification(n);
  }

  /**
   * Throws if no session is active. The finally block clears the session and sends the true to
   * false notification even when saveSession throws, so a failed write cannot leave recording
   * stuck on; the exception still propagates.
   */
  @Override
  public synchronized void endSession()
  {
    if (null == mCurrentSession)
    {
      throw new IllegalStateException("No session was in progress.");
    }
    // Logged before the session is cleared, because getSessionId returns -1 afterwards.
    XQELog.logConsole("Ending the V5 recording session with id="+getSessionId());
    try
    {
      mCalendar.setTimeInMillis(System.currentTimeMillis());
      mCurrentSession.setEndDate(mCalendar.getTime());
      saveSession();
    }
    finally
    {
      mCurrentSession = null;
      mCurrentSessionDirectory = null;
      final Notification n = new AttributeChangeNotification(this,
            mNotificationSequenceNumber.incrementAndGet(),
            System.currentTimeMillis(),
            "The current session was ended.",
            SESSION_STARTED,
            BOOLEAN,
            true,
            false);
      sendNotification(n);
    }
  }

  /**
   * Does nothing when no session is active. A thread that already holds an open request must end
   * it before starting another.
   */
  public synchronized void startRequest(String requestType, String requestId, SOAPEnvelope requestEnvelope)
  {
    if (null == mCurrentSession)
    {
      return;
    }
    if (mCurrentEvent.get() != null)
    {
      throw new IllegalStateException("A request was already in progress.");
    }

    // Numbering is per session and shared across request types. Example: the third request in
    // session 2 with type T dumps to session_2/T/Request_3.xml, with its response going to
    // session_2/T/Response_3.xml.
    final long requestNum = mCurrentSession.incrementAndGetRequestCount();

    StringBuilder pathBuilder = new StringBuilder(mCurrentSessionDirectory.getAbsolutePath());
    pathBuilder.append(File.separatorChar).append(requestType).append(File.separatorChar).append("Request_").append(Long.toString(requestNum)).append(DOT_XML);
    final File requestDumpFile = new File(pathBuilder.toString());
    // Only the request file's parent is created; the response file lives in the same directory.
    mkdirs(requestDumpFile.getParentFile());

    pathBuilder.delete(0, pathBuilder.length()).append(mCurrentSessionDirectory.getAbsolutePath()).append(File.separatorChar).append(requestType).append(File.separatorChar).append("Response_").append(Long.toString(requestNum)).append(DOT_XML);
    final File responseDumpFile = new File(pathBuilder.toString());

    final Event event = new Event();
    event.setRequestType(requestType);
    event.setRequestDump(requestDumpFile);
    event.setResponseDump(responseDumpFile);
    event.setRequestId(requestId);
    event.setThreadId(Thread.currentThread().getId());
    mCalendar.setTimeInMillis(System.currentTimeMillis());
    event.setStartTime(mCalendar.getTime());

    startAsyncDump(requestDumpFile, requestEnvelope);
    mCurrentEvent.set(event);
  }

  /**
   * If the session ended after startRequest, the thread-local is cleared and the adapter is
   * returned unwrapped. Otherwise the event is cleared before the null check, so the thread is
   * free for its next request even when this call throws.
   */
  public synchronized ResponseAdapter endRequest(ResponseAdapter responseAdapter, boolean isFault)
  {
    if (null == mCurrentSession)
    {
      mCurrentEvent.set(null);
      return responseAdapter;
    }
    final Event event = mCurrentEvent.get();
    mCurrentEvent.set(null);
    if (event == null)
    {
      throw new IllegalStateException(ERRMSG_NO_REQUEST_IN_PROGRESS);
    }
    if (isFault)
    {
      event.setFault(true);
      mCurrentSession.incrementAndGetFaultCount();
    }
    else
    {
      event.setFault(false);
    }
    mCalendar.setTimeInMillis(System.currentTimeMillis());
    event.setEndTime(mCalendar.getTime());
    // Only finished requests reach the session log; requests still open when endSession runs are
    // not saved.
    mCurrentSession.getEventLog().add(event);

    startAsyncDump(event.getResponseDump(), responseAdapter.getSOAPResponse());
    // The caller receives a wrapper that carries the event, in place of the adapter it passed in.
    return new RecordingResponseAdapter(responseAdapter, event);
  }



  /**
   * Must be called on the same thread between startRequest and endRequest; it copies the dataset's
   * unique id, name and ref query name.
   */
  public synchronized void addDatasetCreated(RSAPIDataset dataset)
  {
    if (null == mCurrentSession)
    {
      mCurrentEvent.set(null);
      return;
    }
    final Event event = mCurrentEvent.get();
    if (event == null)
    {
      throw new IllegalStateException(ERRMSG_NO_REQUEST_IN_PROGRESS);
    }
    final DatasetIdentifier info = new DatasetIdentifier();
    info.setId(dataset.getUniqueID());
    info.setName(dataset.getName());
    info.setRefQuery(dataset.getRefQueryName());
    event.getDatasetsCreated().add(info);
  }

  public synchronized void addDatasetReleased(RSAPIDataset dataset)
  {
    if (null == mCurrentSession)
    {
      mCurrentEvent.set(null);
      return;
    }
    final Event event = mCurrentEvent.get();
    if (event == null)
    {
      throw new IllegalStateException(ERRMSG_NO_REQUEST_IN_PROGRESS);
    }
    final DatasetIdentifier info = new DatasetIdentifier();
    info.setId(dataset.getUniqueID());
    info.setName(dataset.getName());
    info.setRefQuery(dataset.getRefQueryName());
    event.getDatasetsReleased().add(info);
  }

  /**
   * A partial dataset is identified by its own id and the id of its master dataset.
   */
  public synchronized void addPartialDatasetCreated(RSAPIPartialDataset partialDataset)
  {
    if (null == mCurrentSession)
    {
      mCurrentEvent.set(null);
      return;
    }
    final Event event = mCurrentEvent.get();
    if (event == null)
    {
      throw new IllegalStateException(ERRMSG_NO_REQUEST_IN_PROGRESS);
    }
    final PartialDatasetIdentifier info = new PartialDatasetIdentifier();
    info.setId(partialDataset.getUniqueID());
    info.setMasterId(partialDataset.getMasterDataset().getUniqueID());
    event.getPartialDatasetsCreated().add(info);
  }

  public synchronized void addPartialDatasetReleased(RSAPIPartialDataset partialDataset)
  {
    if (null == mCurrentSession)
    {
      mCurrentEvent.set(null);
      return;
    }
    final Event event = mCurrentEvent.get();
    if (event == null)
    {
      throw new IllegalStateException(ERRMSG_NO_REQUEST_IN_PROGRESS);
    }
    final PartialDatasetIdentifier info = new PartialDatasetIdentifier();
    info.setId(partialDataset.getUniqueID());
    info.setMasterId(partialDataset.getMasterDataset().getUniqueID());
    event.getPartialDatasetsReleased().add(info);
  }

  /**
   * Writes root/session_N/session.xml from Session.serialize. An open failure is thrown at once. A
   * stream error is kept while the file is still closed, and a close error is thrown only if
   * nothing failed before it, so the first failure is the one the caller sees.
   */
  private void saveSession()
  {
    final StringBuilder pathBuilder = new StringBuilder(mCurrentSessionDirectory.getAbsolutePath());
    pathBuilder.append(File.separatorChar).append("session").append(DOT_XML);
    final File sessionLogFile = new File(pathBuilder.toString());
    FileOutputStream fos = null;
    try
    {
      fos = new FileOutputStream(sessionLogFile);
    }
    catch (IOException ex)
    {
      throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, ex);
    }
    XQERuntimeException exception = null;
    XMLStreamWriter xmlWriter = null;
    try
    {
      xmlWriter = StaxUtil.createXMLStreamWriter(fos);
      xmlWriter.writeStartDocument();
      mCurrentSession.serialize(xmlWriter);
      xmlWriter.writeEndDocument();
      xmlWriter.close();
    }
    catch (XMLStreamException ex)
    {
      exception = new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, ex);
    }
    try
    {
      fos.close();
    }
    catch (IOException ex)
    {
      if (null == exception)
      {
        exception = new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, ex);
      }
    }

    if (null != exception)
    {
      throw exception;
    }
  }

  /**
   * The envelope is turned into a string on the calling thread while the lock is held, so the pool
   * task never touches the envelope itself. A null envelope writes no file.
   */
  private void startAsyncDump(File dumpFile, SOAPEnvelope envelope)
  {
    if(null != envelope)
    {
      mDumpService.execute(new AsyncEnvelopeDump(dumpFile, envelope.toString()));
    }
  }

  /**
   * An existing directory is accepted; if creation fails, an exception carrying the absolute path
   * is thrown.
   */
  private static void mkdirs(File directory)
  {
    if (!directory.exists() && !directory.mkdirs())
    {
      throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Could not make directory: "+directory.getAbsolutePath());
    }
  }

  /**
   * Writes one envelope string to its dump file on a pool thread. Failures are only printed to the
   * debug log and are never reported back to the recorder.
   */
  private static final class AsyncEnvelopeDump implements Runnable
  {
    private final File mDumpFile;
    private final String mEnvelope;

    private AsyncEnvelopeDump(File dumpFile, String envelope)
    {
      mDumpFile = dumpFile;
      mEnvelope = envelope;
    }

    @Override
    public void run()
    {
      OutputStream os = null;
      try
      {
        os = new BufferedOutputStream(new FileOutputStream(mDumpFile));
      }
      catch (IOException ex)
      {
        ex.printStackTrace(XQEDebugLog.err);
        return;
      }
      try
      {
        // Without an explicit charset, the writer encodes with the platform default charset.
        final OutputStreamWriter writer = new OutputStreamWriter(os);
        writer.append(mEnvelope);
        writer.close();
      }
      catch (IOException ex)
      {
        ex.printStackTrace(XQEDebugLog.err);
      }
      finally
      {
        // Closes the underlying stream even when the writer failed before its own close call.
        try
        {
          os.close();
        }
        catch (IOException ex)
        {
          ex.printStackTrace(XQEDebugLog.err);
        }
      }
    }
  }
}
