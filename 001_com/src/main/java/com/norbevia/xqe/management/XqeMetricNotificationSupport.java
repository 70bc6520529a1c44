package com.norbevia.xqe.management;

import com.norbevia.pogo.monitoring.jmx.MetricNotificationSupport;
import com.norbevia.xqe.bibushandler.XQEService;

import javax.management.Notification;

/**
 * Sends metric notifications asynchronously on the XQEService worker pool when it is
 * available, and on the calling thread otherwise.
 */
public class XqeMetricNotificationSupport extends MetricNotificationSupport {

  /**
   * If the XQEService has been initialized, submits the task of sending the notification to
   * XQEService's worker pool. If XQEService has not been initialized, just sends the notification
   * on the current thread.
   * {@inheritDoc}
   */
  @Override
  public void sendNotification(final Notification notification) {
    // When the service is initialized, the notification is sent later on a pool thread, so
    // listeners may see it after this call returns and in no guaranteed order relative to other
    // notifications.
    if(XQEService.isInitialized()) {
      Runnable task = new Runnable() {
        
        @Override
        public void run() {
          // The qualified super call reaches the parent class implementation. A plain
          // sendNotification call would resubmit the task to the pool over and over.
          XqeMetricNotificationSupport.super.sendNotification(notification);
        }
      };
      XQEService.getWorkerPool().submit(task);
    } else {
      super.sendNotification(notification);
    }
  }
}
