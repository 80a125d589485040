/*
 * Runs one of several small jobs chosen by taskType, and each job casts payload to the type it
 * expects. The jobs are: persisting a joined list through SharedPreferences, flushing a pending
 * capture batch, closing a camera device, setting a capture session's camera active or inactive,
 * notifying camera callbacks, showing the soft keyboard, unbinding all camera use cases, finishing
 * a timed-out messaging intent and cancelling a pending request. A payload that does not match its
 * taskType throws ClassCastException when run. Any type without its own case goes to the
 * pending-request cancel.
 */
package app.bridge;

import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.util.Iterator;

import app.core.ResourceTracker;

public final class MainThreadTask implements Runnable {

  public final int taskType;
  public final Object payload;

  public MainThreadTask(int taskType, Object payload) {
    this.taskType = taskType;
    this.payload = payload;
  }

  @Override
  public void run() {
    switch (taskType) {
      case 9:
        {
          var queue = (com.getcapacitor.e_2) payload;
          // The set's own monitor is held while joining, so code that locks the same set cannot
          // change it mid-write.
          synchronized (queue.g) {
            android.content.SharedPreferences.Editor edit =
                queue.b.edit();
            String key = queue.c;
            StringBuilder sb = new StringBuilder();
            Iterator it = queue.g.iterator();
            while (it.hasNext()) {
              // Each element is followed by the delimiter, so elements a and b with ";" produce
              // "a;b;", ending with a delimiter.
              sb.append((String) it.next()).append(queue.d);
            }
            // commit writes synchronously, so run blocks until the preferences are stored.
            edit.putString(key, sb.toString()).commit();
          }
          return;
        }
      case 3:
        {
          var batch = (camera.CaptureBatch) payload;
          synchronized (batch.lock) {
            if (!batch.pending.isEmpty()) {
              // The finally clears pending even when process throws, so a failing batch is dropped
              // rather than run again.
              try {
                batch.process(batch.pending);
              } finally {
                batch.pending.clear();
              }
            }
          }
          return;
        }
      case 8:
        ((com.getcapacitor.i_2) payload).a();
        return;
      case 10:
        {
          var intentTimeout = (messaging.IntentTimeout) payload;
          StringBuilder sb = new StringBuilder("Service took too long to process intent: ");
          sb.append(intentTimeout.intent.getAction()).append(" finishing.");
          Log.w("FirebaseMessaging", sb.toString());
          // Completing with null releases whatever waits on the completer once the timeout has
          // been logged.
          intentTimeout.completer.setResult(null);
          return;
        }
      case 7:
        ((InputMethodManager) ((android.view.View) payload).getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE))
            .showSoftInput((android.view.View) payload, 0);
        return;
      case 1:
        ((android.hardware.camera2.CameraDevice) payload).close();
        return;
      case 2:
        {
          var captureSession = (camera.CaptureSession) payload;
          // A released session is skipped, so a late post cannot change camera state.
          if (captureSession.released) {
            return;
          }
          checks.StateAssert.check(null, captureSession.controller.camera.state == 8 || captureSession.controller.camera.state == 7);
          if (captureSession.controller.isActive()) {
            captureSession.controller.camera.setActive(true);
            return;
          } else {
            captureSession.controller.camera.setInactive(true);
            return;
          }
        }
      case 5:
        ((access.CameraAccessCallbacks) payload).callback.onCameraAccessPrioritiesChanged();
        return;
      case 4:
        for (camera.CameraCallback cameraCallback : (java.util.LinkedHashSet<camera.CameraCallback>) payload) {
          cameraCallback.dispatchCameraState(cameraCallback);
        }
        return;
      case 6:
        {
          var cameraBinder = (com.getcapacitor.w_2) payload;
          // The finally ends the trace section even when a release step throws, so begin and end
          // stay paired.
          android.os.Trace.beginSection(tracing.TraceNames.label("CX:unbindAll"));
          try {
            ResourceTracker.release();
            com.getcapacitor.w_2.c(cameraBinder, 0);
            ((usecase.UseCaseRegistry) cameraBinder.e).removeAll((java.util.HashSet) cameraBinder.i);
          } finally {
            android.os.Trace.endSection();
          }
          var registry = (usecase.UseCaseRegistry) cameraBinder.e;
          java.util.Set set = (java.util.HashSet) cameraBinder.i;
          // The registry lock is held for the whole loop, so bindings is read and unbound as one
          // step.
          synchronized (registry.lock) {
            // Without explicit keys every bound use case is released.
            set = set != null ? set : registry.bindings.keySet();
            for (Object key : set) {
              var useCaseKey = (usecase.UseCaseKey) key;
              // Keys with no binding are skipped.
              if (registry.bindings.containsKey(useCaseKey)) {
                var useCaseBinding = (usecase.UseCaseBinding) registry.bindings.get(useCaseKey);
                registry.unbind(useCaseBinding);
              }
            }
          }
          return;
        }
      default:
        {
          var pendingRequest = (pending.PendingRequest) payload;
          var cancellable = pendingRequest.cancellable;
          // Clearing the field after the cancel makes a second run of the same request do nothing.
          if (cancellable != null) {
            cancellable.cancel(null);
            pendingRequest.cancellable = null;
          }
          return;
        }
    }
  }
}
