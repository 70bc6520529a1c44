/*
 * Wraps a child ResponseAdapter so that each attachment the caller reads is also copied into a
 * dump file beside the event's response dump. The constructor drains the child's attachment
 * iterator at once and replaces each stream with a ForwardingInputStream that writes into its own
 * file, recording that file on the Event. The SOAP response comes straight from the child. clean
 * closes the wrapped streams after the child cleans up.
 */
package com.norbevia.xqe.bibushandler.recorder;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.io.ForwardingInputStream;
import com.norbevia.xqe.util.resource.AutoReleaseInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A special version of the ResponseAdapter that transparently wraps child adapter
 * instances.
 */
public final class RecordingResponseAdapter extends ResponseAdapter {

	private static final String DOT_XML = ".xml";

	private final ResponseAdapter mAdapter;
	private final Event mEvent;
	private final String mBaseFileName;
	private final List<InputStream> mWrappedAttachments = new ArrayList<InputStream>();
	private final List<AutoReleaseInputStream> mTrackedStreams = new ArrayList<AutoReleaseInputStream>();

	/**
	 * Constructor
	 * @param adapter The child adapter instance
	 * @param event The associated {@link Event}
	 */
	public RecordingResponseAdapter(ResponseAdapter adapter, Event event) {

		mAdapter = adapter;
		mEvent = event;
		String tmp = event.getResponseDump().getAbsolutePath();
		// Drops the last four characters of the response dump path, so the name is expected to end
		// in .xml; for example, /tmp/req_7.xml gives /tmp/req_7.
		mBaseFileName = tmp.substring(0, tmp.length() - ".xml".length());
		wrapAttachmentsForRecording();
	}

	@Override
	public Iterator<? extends InputStream> getAttachmentIterator() {

		return mWrappedAttachments.iterator();
	}

	@Override
	public SOAPEnvelope getSOAPResponse() {

		return mAdapter.getSOAPResponse();
	}

	@Override
	public void clean(MessageContext context) {

		mAdapter.clean(context);
		// Each stream is closed in its own try, so a failure on one is logged and the remaining
		// streams are still closed.
		for (InputStream stream : mWrappedAttachments) {
			try {
				stream.close();
			} catch (IOException ioe) {
				ioe.printStackTrace(XQEDebugLog.err);
			}
		}
	}

	private void wrapAttachmentsForRecording() {

		Iterator<? extends InputStream> iter = mAdapter.getAttachmentIterator();

		// Numbering starts at 1. The number advances even when a dump file cannot be created, so
		// later attachments keep their position in the file name.
		int attachmentNo = 1;
		while (iter.hasNext()) {
			// Advance the iterator first so a failing dump file cannot stall the loop.
			InputStream attachment = iter.next();
			try {
				final OutputStream dumpStream = createAttachmentDumpStream(attachmentNo++);
				InputStream recordingStream = new ForwardingInputStream(attachment, dumpStream);
				mWrappedAttachments.add(recordingStream);
				// Also keeps an AutoReleaseInputStream over the recording stream, tied to this
				// adapter. It is held in mTrackedStreams and is not handed out by
				// getAttachmentIterator.
				mTrackedStreams.add(new AutoReleaseInputStream(recordingStream, this));
			} catch (IOException ex) {
				ex.printStackTrace(XQEDebugLog.err);
				// If the dump file cannot be opened, the original stream is passed on unrecorded,
				// so the attachment count and order stay the same as the child's.
				mWrappedAttachments.add(attachment);
			}
		}
	}

	private OutputStream createAttachmentDumpStream(int attachmentNo) throws IOException {

		StringBuilder pathBuilder = new StringBuilder(mBaseFileName);
		// With the base /tmp/req_7 and attachment 2, this builds /tmp/req_7_attachment_2.xml. The
		// file is added to the event's attachment dumps before it is opened.
		pathBuilder.append("_attachment_").append(Integer.toString(attachmentNo)).append(".xml");
		File dumpFile = new File(pathBuilder.toString());
		mEvent.getAttachmentDumps().add(dumpFile);
		return new FileOutputStream(dumpFile);
	}
}
