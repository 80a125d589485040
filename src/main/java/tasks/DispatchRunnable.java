/*
 * Packs many small deferred jobs into one Runnable: the constructor stores an int kind and a
 * target object, and run switches on kind, casts target to the type that kind expects and performs
 * one action on it. Kind 0 calls a cancel listener under its lock, kind 7 empties a
 * SequentialExecutor through drain, and kind 18 loops a TaskRunner. Kinds 20, 21 and 24 repost
 * this same instance so it repeats. The remaining kinds make a single call, such as finishing an
 * activity or cancelling a future, and any kind outside 0 to 26 runs the default branch.
 */
package tasks;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import api.ApiClient;

import base.Logger;
import base.PendingCallback;

import client.ApiConnection;
import client.ConnectionHandler;

import com.alipay.sdk.app.PayResultActivity;
import com.getcapacitor.JSObject;
import com.xq.app.ChatRealtimeService;
import com.xq.app.VoiceMessageAudioPlugin;

import common.ValueHolder;

import dispatch.ClearableRef;

import errors.ErrorReporter;

import executor.CancellableRunnable;
import executor.SequentialExecutor;

import fragment.BaseFragment;
import fragment.DialogHost;
import fragment.PendingActionRunner;

import futures.CancelableFuture;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

import jobs.BackgroundJob;

import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.engine.SystemWebViewEngine;

import app.core.TaskLog;
import app.dialog.ConnectionResult;

import power.ManagedWakeLock;

import scheduler.ScheduledTask;
import scheduler.TaskQueue;
import scheduler.TaskRunner;

import screens.ActivityHolder;

import scroll.AutoScroller;
import scroll.ScrollAnimator;

import ui.HostView;

import util.Adapter;

import widget.MenuPresenter;
import widget.PopupListView;

/**
 * Runnable whose work is selected by {@code kind}.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch of run; 1 to 26 have their own cases in the second switch, 0 returns from
     * the first, and every other value falls to the default branch.
     */
    public final int kind;
    /**
     * Cast in run to the type its kind needs without a prior check, so a wrong pairing of kind and
     * target throws ClassCastException.
     */
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Builds a kind-19 runnable whose target is the adapter.
     */
    public DispatchRunnable(Adapter adapter, int unused) {
        kind = 19;
        this.target = adapter;
    }

    /**
     * Runs queued runnables until the queue is empty, restoring the interrupt flag afterwards.
     */
    public void drain() {
        // running records whether this call has claimed the executor by setting state 4;
        // interrupted gathers any interrupt flag cleared between tasks so it can be restored at
        // the end.
        boolean running;
        boolean interrupted;
        running = false;
        interrupted = false;
        try {
            while (true) {
                Runnable runnable;
                // The queue lock guards state, runCount and the poll together, so a second caller
                // sees state 4 and leaves instead of running tasks in parallel with this one.
                synchronized (((SequentialExecutor) this.target).queue) {
                    if (!running) {
                        // State 4 is what this method sets while it runs tasks, so finding it on
                        // entry means the queue is already being drained and this call returns
                        // without running anything.
                        if (((SequentialExecutor) this.target).state == 4) {
                            return;
                        }
                        ((SequentialExecutor) this.target).runCount = ((SequentialExecutor) this.target).runCount + 1L;
                        ((SequentialExecutor) this.target).state = 4;
                        running = true;
                    }
                    // An empty queue ends the loop with state set to 1 before the lock is dropped,
                    // giving up the claim taken above.
                    runnable = (Runnable) ((SequentialExecutor) this.target).queue.poll();
                    if (runnable == null) {
                        ((SequentialExecutor) this.target).state = 1;
                        return;
                    }
                }
                // Thread.interrupted clears the flag before each task so one task's interrupt does
                // not carry into the next; the OR keeps whether any was seen.
                interrupted = Thread.interrupted() | interrupted;
                try {
                    // Runs outside the queue lock so a task can enqueue more work without blocking
                    // on it.
                    runnable.run();
                } catch (RuntimeException e) {
                    // A RuntimeException from one task is logged and the loop moves on to the
                    // next; an Error escapes to case 7 of run.
                    Logger.error("SequentialExecutor", "Exception while executing runnable " + runnable, e);
                }
            }
        }finally{
            // Restores the interrupt status swallowed between tasks, including when an Error ends
            // the loop.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public final void run() {
        int action;
        long startNanos;
        Object previous;
        switch (kind) {
            // Kind 0 is handled in its own switch and returns before the main one; the cancel
            // callback runs while holding the ExecutorListener's lock.
            case 0:
                synchronized (((ExecutorListener) target).lock) {
                    ((CancelListener) ((ExecutorListener) target).listener).onCanceled();
                }
                return;

        }
        switch (kind) {
            case 1:
                ((ApiConnection) target).connect();
                break;
            case 2:
                // The reason string is the client's class name followed by the fixed sign-out
                // text.
                ApiClient apiClient = ((ApiConnection) ((ValueHolder) target).value).client;
                apiClient.disconnect(apiClient.getClass().getName().concat(" disconnecting because it was signed out."));
                break;
            case 3:
                ((ConnectionHandler) target).callbacks.onConnectionResult(new ConnectionResult(4));
                break;
            case 4:
                ((HostView) target).removeCallbacks(this);
                MotionEvent motionEvent = ((HostView) this.target).previousMotionEvent;
                if (motionEvent != null) {
                    boolean isMouse = motionEvent.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE;
                    action = motionEvent.getActionMasked();
                    // A mouse stream counts as ended at HOVER_EXIT or UP, other tools only at UP;
                    // only an unended stream is replayed. Example: a mouse HOVER_MOVE is resent as
                    // HOVER_MOVE, while a finger DOWN is resent as MOVE.
                    if (isMouse ? action != MotionEvent.ACTION_HOVER_EXIT && action != MotionEvent.ACTION_UP : action != MotionEvent.ACTION_UP) {
                        ((HostView) this.target).sendSimulatedEvent(motionEvent, action != MotionEvent.ACTION_HOVER_MOVE && action != MotionEvent.ACTION_HOVER_ENTER ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_HOVER_MOVE, ((HostView) this.target).lastEventTime, false);
                        break;

                    }
                }
                break;
            case 5:
                ((PayResultActivity) this.target).finish();
                break;
            case 6:
                Handler handler = (Handler) ((PendingCallback) this.target).handler;
                // getAndSet(null) takes the pending value atomically, so of several racing runs
                // only the first sees non-null and removes the callback from the handler.
                previous = ((CancellableRunnable) ((PendingCallback) this.target).callback).pending.getAndSet(null);
                if (previous != null) {
                    handler.removeCallbacks((CancellableRunnable) ((PendingCallback) this.target).callback);
                }
                break;
            case 7:
                try {
                    // An Error escaping drain would leave state at 4, and drain returns early on
                    // state 4, so the queue is reset to 1 under its lock before the Error is
                    // rethrown.
                    drain();
                } catch (Error e) {
                    synchronized (((SequentialExecutor) this.target).queue) {
                        ((SequentialExecutor) this.target).state = 1;
                        throw e;
                    }
                }
                break;
            case 8:
                ((CancelableFuture) this.target).cancel(true);
                break;
            case 9:
                ((ClearableRef) this.target).first = null;
                ((ClearableRef) this.target).second = null;
                break;
            case 10:
                ((DialogHost) this.target).dismissListener.onDismiss(((DialogHost) this.target).dialog);
                break;
            case 11:
                // ensurePendingInfo runs only when pendingInfo is already non-null.
                if (((BaseFragment) target).pendingInfo != null) {
                    ((BaseFragment) this.target).ensurePendingInfo();
                }

                break;
            case 12:
                ((PendingActionRunner) this.target).execPendingActions(true);
                break;
            case 13:
                ((PopupListView) this.target).hoverRunnable = null;
                ((PopupListView) this.target).drawableStateChanged();
                break;
            case 14:
                // When s is true, asks the input method manager to show the keyboard for this view
                // and then sets s to false, so the request is made once per time s is set.
                if (((SearchView.SearchAutoComplete) this.target).s) {
                    ((InputMethodManager) ((SearchView.SearchAutoComplete) this.target).getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .showSoftInput((SearchView.SearchAutoComplete) this.target, 0);
                    ((SearchView.SearchAutoComplete) this.target).s = false;
                }
                break;
            case 15:
                // showOverflowMenu is called only when both a and its m0 are non-null; otherwise
                // nothing happens.
                ActionMenuView actionMenuView = ((Toolbar) this.target).a;
                if (actionMenuView != null) {
                    MenuPresenter presenter = actionMenuView.m0;
                    if (presenter != null) {
                        presenter.showOverflowMenu();
                        break;

                    }
                }
                break;
            case 16:
                ((ActivityHolder) this.target).activity.finish();
                break;
            case 17:
                ((View) this.target).setEnabled(true);
                break;
            case 18:
                while (true) {
                    // Only picking the next task happens under the runner's monitor; runTask is
                    // called after the monitor is released.
                    TaskRunner taskRunner = (TaskRunner) this.target;
                    ScheduledTask scheduledTask;
                    synchronized (taskRunner) {
                        scheduledTask = taskRunner.awaitTaskToRun();
                    }
                    // A null from awaitTaskToRun ends this loop and lets the thread leave run.
                    if (scheduledTask == null) {
                        break;
                    }
                    TaskQueue taskQueue = scheduledTask.queue;
                    // The FINE check is made once per task so starting and finishing logs pair up;
                    // -1 marks startNanos as not measured when logging is off.
                    boolean loggable = TaskRunner.logger.isLoggable(Level.FINE);
                    if (loggable) {
                        startNanos = System.nanoTime();
                        TaskLog.log(scheduledTask, taskQueue, "starting");
                    } else {
                        startNanos = -1L;
                    }
                    try {
                        // If runTask throws, this same runnable is handed to the backend pool
                        // before the throwable propagates, and the elapsed time is logged as a
                        // failed run in the finally block.
                        TaskRunner.runTask(taskRunner, scheduledTask);
                    } catch (Throwable e) {
                        try {
                            // keep the runner alive on another thread before rethrowing
                            ((ThreadPoolExecutor) taskRunner.backend.executor).execute(this);
                            throw e;
                        } finally {
                            if (loggable) {
                                TaskLog.log(scheduledTask, taskQueue, "failed a run in " + TaskLog.formatDuration(System.nanoTime() - startNanos));
                            }
                        }
                    }
                    if (loggable) {
                        // Logged only for a normal return; a failed run was already logged above.
                        TaskLog.log(scheduledTask, taskQueue, "finished run in " + TaskLog.formatDuration(System.nanoTime() - startNanos));
                    }
                }
                break;
            case 19:
                Object value = ((Adapter) this.target).target;
                break;
            case 20:
                // Sends a JSON ping only when a socket exists, ignoring any send error.
                if (((ChatRealtimeService) this.target).socket != null) {
                    try {
                        ((ChatRealtimeService) this.target).socket.send("{\"type\":\"ping\"}");
                    } catch (Exception ignored) {
                    }
                }
                ((ChatRealtimeService) this.target).handler.postDelayed(this, 25 * 1000);
                break;
            case 21:
                // A null player ends the polling, since the repost below is skipped.
                MediaPlayer player = VoiceMessageAudioPlugin.getPlayer((VoiceMessageAudioPlugin) this.target);
                if (player == null) break;
                try {
                    // A stopped player also ends the polling without reposting.
                    if (!player.isPlaying()) break;
                    JSObject params = new JSObject();
                    params.put("url", VoiceMessageAudioPlugin.getCurrentUrl((VoiceMessageAudioPlugin) this.target) != null
                            ? VoiceMessageAudioPlugin.getCurrentUrl((VoiceMessageAudioPlugin) this.target) : "");
                    // Positions are converted from milliseconds to seconds, for example 1500 ms
                    // becomes 1.5; a negative duration is clamped to 0 first.
                    params.put("currentTime", player.getCurrentPosition() / 1000.0);
                    params.put("duration", Math.max(0, player.getDuration()) / 1000.0);
                    ((VoiceMessageAudioPlugin) this.target).notifyListeners("timeupdate", params);
                } catch (Exception ignored) {
                    // Any exception while reading the player or notifying ends the polling without
                    // reposting.
                    break;
                }
                // Reposts every 200 ms on the main handler while playback continues.
                VoiceMessageAudioPlugin.getMainHandler().postDelayed(this, 200);
                break;

            case 22:
                try {
                    BackgroundJob.execute((BackgroundJob) this.target);
                } catch (Exception e) {
                    // Exceptions from the job go to ErrorReporter instead of escaping run.
                    ErrorReporter.report(e);
                }
                break;
            case 23:
                ((Activity) this.target).finish();
                break;
            case 24:
                AutoScroller autoScroller = (AutoScroller) this.target;
                PopupListView scrollView = autoScroller.view;
                ScrollAnimator animator = autoScroller.animator;
                // Nothing happens unless animating is set. The first pass after needsReset
                // restarts the ramp from now, with stopTime -1 meaning no stop has been requested
                // and deltaTime seeded with the start time.
                if (autoScroller.animating) {
                    if (autoScroller.needsReset) {
                        autoScroller.needsReset = false;
                        animator.startTime = AnimationUtils.currentAnimationTimeMillis();
                        animator.stopTime = -1L;
                        animator.deltaTime = animator.startTime;
                        animator.stopValue = 0.5f;
                    }
                    // Stops once a requested stop time plus the ramp-down duration has passed, or
                    // when shouldAnimate is false; clearing animating and returning without a
                    // repost ends the loop.
                    if ((animator.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > animator.stopTime + animator.rampDownDuration) || !autoScroller.shouldAnimate()) {
                        autoScroller.animating = false;
                        return;
                    } else {
                        // Sends one ACTION_CANCEL at (0, 0) to the view the first time through,
                        // then recycles the event it obtained.
                        if (autoScroller.needsCancel) {
                            autoScroller.needsCancel = false;
                            long uptime = SystemClock.uptimeMillis();
                            MotionEvent cancelEvent = MotionEvent.obtain(uptime, uptime, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
                            scrollView.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }
                        // A deltaTime of 0 means no start time was recorded, so no frame interval
                        // can be measured.
                        if (animator.deltaTime == 0) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }
                        long now = AnimationUtils.currentAnimationTimeMillis();
                        float scrollValue = animator.getValueAt(now);
                        // elapsed is the time since the previous frame; deltaTime moves to now so
                        // the next frame measures from here.
                        long elapsed = now - animator.deltaTime;
                        animator.deltaTime = now;
                        // 4v - 4v² is 0 at v = 0 and v = 1 and peaks at 1 when v = 0.5. Example:
                        // elapsed 16, value 0.5 and velocity 2 give 16 × 1 × 2 = 32, cast to int.
                        int delta = (int) (elapsed * (scrollValue * 4.0f + -4.0f * scrollValue * scrollValue) * animator.velocity);
                        autoScroller.listView.scrollListBy(delta);
                        // Posts this runnable again for the next animation frame; the loop
                        // continues until the stop test above returns.
                        scrollView.postOnAnimation(this);

                    }
                }
                break;

            case 25:
                IOException timeout = new IOException("TIMEOUT");
                // trySetException returns false when the task is already complete, so the warning
                // is logged only when this timeout actually completed it.
                if (((RpcTaskSource) this.target).trySetException(timeout)) {
                    Log.w("Rpc", "No response");
                }
                break;
            case 26:
                ManagedWakeLock wakeLock = (ManagedWakeLock) this.target;
                // Under the wake lock's own lock, a lock still held at timeout is logged and its
                // references reset. If it is still held after that, refCount is forced to 1 so the
                // single release call runs against a count of exactly one.
                synchronized (wakeLock.lock) {
                    if (wakeLock.isHeld()) {
                        Log.e("WakeLock", String.valueOf(wakeLock.tag).concat(" ** IS FORCE-RELEASED ON TIMEOUT **"));
                        wakeLock.resetReferences();
                        if (wakeLock.isHeld()) {
                            wakeLock.refCount = 1;
                            wakeLock.release();
                        }
                    }
                }

                break;
            default:
                NativeToJsMessageQueue.OnlineEventsBridgeMode onlineEventsBridgeMode = (NativeToJsMessageQueue.OnlineEventsBridgeMode) this.target;
                // Sets b to false and c to true, then calls setNetworkAvailable(true) on the
                // engine's WebView reached through a, skipping the call when that WebView is null.
                onlineEventsBridgeMode.b = false;
                onlineEventsBridgeMode.c = true;
                WebView webView = ((SystemWebViewEngine) ((ValueHolder) onlineEventsBridgeMode.a).value).a;
                if (webView != null) {
                    webView.setNetworkAvailable(true);
                }
        }
    }

}
