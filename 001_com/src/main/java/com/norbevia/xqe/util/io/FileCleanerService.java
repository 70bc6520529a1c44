/*
 * Runs a single background daemon thread, shared by the whole process, that deletes files handed
 * to it and retries any that fail. deleteLater adds entries to a lock-free queue and interrupts
 * the cleaner thread to wake it. cleanerTask takes one entry per pass, tries the delete, and puts
 * failures back at the tail with a growing attempt count. Each entry's optional listener is told
 * of every success or failed attempt. release, which a shutdown hook also calls, ends the loop by
 * clearing the shared cleanerThread field and interrupting the thread.
 */
package com.norbevia.xqe.util.io;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class FileCleanerService {

    /**
     * Callbacks for a queued file; except for files already missing at registration, they run on
     * the cleaner thread, not on the caller's.
     */
    public static interface IFileDeleteListener {

        void onDelete(final File toBeDeleted);

        /**
         * attemptCount is the number of earlier failed attempts, so the first failure reports 0.
         */
        void onDeleteFailed(final File toBeDeleted, int attemptCount);
    }

    /**
     * Created eagerly, so loading this class starts the cleaner thread and registers its shutdown
     * hook.
     */
    private static final FileCleanerService INSTANCE =
        new FileCleanerService();

    /**
     * A file is given up on once its failure count goes above this, which allows 11 attempts in
     * all (counts 0 through 10).
     */
    private static final int RETRY_COUNT = 10;

    /**
     * Pause in milliseconds before each retry of a file that has already failed.
     */
    private static final long DELAY_INTERVAL = 5 * 1000;

    private final ConcurrentLinkedQueue<FileToDelete> deleteQueue =
        new ConcurrentLinkedQueue<FileToDelete>();

    /**
     * Volatile because release writes it from another thread; the loop runs only while this still
     * points at the running thread, so setting it to null stops the loop.
     */
    private volatile Thread cleanerThread = null;

    private final XQELogger logger =
        XQELog.getLogger(
            ServiceEnumeration.XQE,
            "XQE",
            "FileCleanerService",
            LogLevel.INFO);

    private FileCleanerService() {

        startCleanerThread();
    }

    public static FileCleanerService getInstance() {

        return(FileCleanerService.INSTANCE);
    }

    public void deleteLater(final File fileToDelete) {
        deleteLater(fileToDelete, null);
    }
    
    /**
     * listener may be null. For a directory, each child is registered recursively with the same
     * listener, and only the files end up queued; the directory entry itself is not queued.
     */
    public void deleteLater(
            final File fileToDelete,
            final IFileDeleteListener listener) {
        
        if (logger.isOn(LogLevel.TRACE)) {
            final StringBuilder buffer = new StringBuilder();
            buffer.append("Registering file for deletion: ");
            buffer.append(fileToDelete.getAbsolutePath());
            logger.log(LogLevel.TRACE, buffer.toString());
        }

        //
        //  If we have a directory reference then forward on each child of
        //  that directory otherwise add the file handle to the delete queue
        //  and cause the cleaner task to recheck the queue.
        //

        if (fileToDelete.isDirectory()) {

            for (final File f : fileToDelete.listFiles()) {
                deleteLater(f, listener);
            }
        }
        else {
            // A file already missing fires onDelete directly on the calling thread, outside
            // fireOnDelete, so an exception from the listener reaches the caller.
            if (!fileToDelete.exists()) {
                //
                //  Nothing to delete; report it as deleted right away.
                //
                if (null != listener) {
                    listener.onDelete(fileToDelete);
                }
                return;
            }

            deleteQueue.add(new FileToDelete(fileToDelete, listener));

            // Read once into a local so that a concurrent release cannot set the field to null
            // between the check and the interrupt.
            final Thread thread = cleanerThread;

            if (null != thread) {

                thread.interrupt();
            }
        }
    }

    /**
     * Clears the field before interrupting so that the woken loop sees the change and exits;
     * entries still in the queue are left there.
     */
    public void release() {

        final Thread thread = this.cleanerThread;
        this.cleanerThread = null;

        if (null != thread) {

            thread.interrupt();
        }
    }

    private void startCleanerThread() {

        logger.log("Starting FileCleanerService");

        cleanerThread =
            new Thread(
                new Runnable() {

                    @Override
                    public void run() {

                        cleanerTask();
                    }
                },
                "FileCleanerThread");

        // Daemon, so an endless sleep here never keeps the JVM from exiting.
        cleanerThread.setDaemon(true);
        cleanerThread.setUncaughtExceptionHandler(
            new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException(
                        final Thread thread,
                        final Throwable throwable) {

                    logger.log(
                        LogLevel.ERROR,
                        "CleanerThread caught unhandled exception: ",
                        throwable);
                }
            });
        cleanerThread.start();

        // On shutdown, release stops the loop.
        Runtime.getRuntime().addShutdownHook(
            new Thread() {

                @Override
                public void run() {

                    FileCleanerService.getInstance().release();
                }
            });

        logger.log("Started FileCleanerService");
    }

    private void cleanerTask() {

        final Thread thisThread = Thread.currentThread();

        // Each pass handles at most one entry.
        while (cleanerThread == thisThread) {

            logger.log(LogLevel.TRACE, "Polling queue");

            //
            //  Enter into a dormant state as we have nothing to do right now.
            //

            try {
                // The thread sleeps until interrupted, but only while the queue is empty. When
                // entries are waiting, any pending interrupt is cleared and the next is handled.
                if (deleteQueue.isEmpty()) {
                    Thread.sleep(Long.MAX_VALUE);
                }
                else {
                    Thread.interrupted();
                }
            }
            catch (final InterruptedException ignore) {
            }

            //
            //  Now if we have an element in our queue then process it right
            //  away.
            //

            final FileToDelete fileToDelete = deleteQueue.poll();

            // An interrupt with nothing queued, for example from release, simply goes back to the
            // loop test.
            if (null == fileToDelete) {
                continue;
            }

            // Only retries wait; the wait ends early if deleteLater interrupts the thread, and the
            // retry then goes ahead at once.
            if (0 < fileToDelete.getAttemptCounter().get()) {
                try {
                    Thread.sleep(DELAY_INTERVAL);
                }
                catch (final InterruptedException ignore) {
                }
            }

            // Trace: failures raise the count 0→1…→11; at 11, which is above 10, the file is left
            // for deleteOnExit and dropped from the queue for good.
            if (!deleteFile(fileToDelete)) {

                if (fileToDelete.getAttemptCounter().incrementAndGet()
                        > RETRY_COUNT) {

                    if (logger.isOn(LogLevel.WARN)) {
                        
                        final StringBuilder buffer = new StringBuilder();
                        buffer.append("Exceeded maximum attempts (");
                        buffer.append(RETRY_COUNT);
                        buffer.append(") to delete file: ");
                        buffer.append(fileToDelete.getFile().getAbsolutePath());
                        logger.log(LogLevel.WARN, buffer.toString());                       
                    }

                    fileToDelete.getFile().deleteOnExit();
                }
                else {

                    //
                    //  Push the failed delete attempt to the back of the queue and
                    //  wait a little bit before trying again.
                    //

                    deleteQueue.add(fileToDelete);
                    // Re-sets the interrupt flag; on the next pass the queue is not empty, so the
                    // flag is cleared rather than sleeping.
                    thisThread.interrupt();
                }
            }
        }
    }
    
    /**
     * Returns true when the file is gone, whether it was already missing or just deleted; each
     * outcome fires the matching listener event before returning.
     */
    private boolean deleteFile(final FileToDelete file) {

        boolean success = false;

        if (!file.getFile().exists()) {

            if (logger.isOn(LogLevel.INFO)) {
                
                final StringBuilder buffer = new StringBuilder();
                buffer.append("Non-existent file: ");
                buffer.append(file.getFile().getAbsolutePath());
                logger.log(LogLevel.INFO, buffer.toString());                
            }

            success = true;
            file.fireOnDelete();
        }
        else if (file.getFile().delete()) {

            if (logger.isOn(LogLevel.INFO)) {

                final StringBuilder buffer = new StringBuilder();
                buffer.append("Deleted file: ");
                buffer.append(file.getFile().getAbsolutePath());                
                logger.log(LogLevel.INFO, buffer.toString());
            }

            success = true;
            file.fireOnDelete();
        }
        else {
            if (logger.isOn(LogLevel.WARN)) {

                final StringBuilder buffer = new StringBuilder();
                buffer.append("Failed attempt ");
                // Logs the count before it is incremented, so the first failure reads "Failed
                // attempt 0".
                buffer.append(file.getAttemptCounter().get());
                buffer.append(" to delete file: ");
                buffer.append(file.getFile().getAbsolutePath());                
                logger.log(LogLevel.WARN, buffer.toString());                
            }
            
            success = false;
            file.fireOnDeleteFailed();
        }

        return(success);
    }

    /**
     * Inner rather than static so its fire methods can use the service's logger.
     */
    private final class FileToDelete {

        private final File file;

        /**
         * Atomic, but changed only by the cleaner thread; it survives requeueing because the same
         * object goes back on the queue.
         */
        private final AtomicInteger attemptCounter = new AtomicInteger();
        
        private final IFileDeleteListener listener;

        FileToDelete(
                final File theFile,
                final IFileDeleteListener theListener) {
            file = theFile;
            listener = theListener;
        }

        public File getFile() {

            return(this.file);
        }

        /**
         * Catches every Throwable so that a faulty listener cannot end the cleaner thread.
         */
        public void fireOnDelete() {
            if (null != listener) {
                try {
                    listener.onDelete(file);
                }
                catch (final Throwable ex) {
                    if (logger.isOn(LogLevel.ERROR)) {
                        logger.log(LogLevel.ERROR,
                                "Exception caught from onDelete event of IFileDeleteListener: ", 
                                ex);
                    }
                }
            }
        }
        
        public void fireOnDeleteFailed() {
            if (null != listener) {
                try {
                    listener.onDeleteFailed(file, attemptCounter.get());
                }
                catch (final Throwable ex) {
                    if (logger.isOn(LogLevel.ERROR)) {
                        logger.log(LogLevel.ERROR,
                                "Exception caught from onDeleteFailed event of IFileDeleteListener: ", 
                                ex);
                    }
                }
            }
        }
        
        public AtomicInteger getAttemptCounter() {

            return(this.attemptCounter);
        }
    }
}
