/*
 * Records one start time for a listener under the aggregated on-device barcode event. If the
 * session's throttle then allows it, the task stamps the dispatch time and runs the callback on
 * the background executor.
 */
package app.core;

public final class ScanDispatchTask implements Runnable {
  public final ScanSession owner;
  public final ScanListener listener;
  public final long startTime;
  public final scanning.ScanCallback callback;

  public ScanDispatchTask(ScanSession owner, ScanListener listener, long startTime, scanning.ScanCallback barcodeCallback) {
    this.owner = owner;
    var scanEvent = app.core.ScanEvent.UNKNOWN_EVENT;
    this.listener = listener;
    this.startTime = startTime;
    this.callback = barcodeCallback;
  }

  @Override
  public final void run() {
    var event = app.core.ScanEvent.AGGREGATED_ON_DEVICE_BARCODE_DETECTION;
    var session = this.owner;
    var map = session.trackers;
    // The event's tracker is created on first use, and later runs add to the same tracker.
    if (!map.containsKey(event)) {
      map.put(event, new ScanTracker());
    }
    var tracker = (ScanTracker) map.get(event);
    var currentListener = this.listener;
    var time = this.startTime;
    var listenerTimes = (java.util.Collection) tracker.timesByListener.get(currentListener);
    if (listenerTimes == null) {
      // A new listener gets its own list seeded with this time, and an existing list is appended
      // to.
      var newTimes = new java.util.ArrayList(3);
      var added = newTimes.add(Long.valueOf(time));
      if (!added) {
        throw new java.lang.AssertionError("New Collection violated the Collection spec");
      }
      tracker.timesByListener.put(currentListener, newTimes);
    } else {
      listenerTimes.add(Long.valueOf(time));
    }
    var elapsedRealtime = android.os.SystemClock.elapsedRealtime();
    // When shouldDispatch refuses, the start time recorded above stays in the tracker and no
    // callback runs.
    if (!session.shouldDispatch(event, elapsedRealtime)) {
      return;
    }
    // The dispatch time stored is the same clock reading that passed the throttle check, and it is
    // stored before the callback is queued.
    session.lastDispatch.put(event, Long.valueOf(elapsedRealtime));
    executors.BackgroundExecutor.INSTANCE.execute(new dispatch.CallbackRunnable(session, this.callback));
  }
}
