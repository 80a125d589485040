/*
 * A Runnable with two behaviours, chosen by kind, which each constructor sets. Kind 0 loads a
 * configuration for a business context, merges its payload into a PaymentConfig, stores the result
 * as JSON in preferences, and logs the flag and value. Kind 1 optionally queues a task on the
 * Cordova thread pool and then loads a URL in the web view's engine. The untyped fields hold
 * different objects for each kind and are cast back in run().
 */
package app.payment;

import android.content.Context;

import shared.ConfigResult;

import org.apache.cordova.CordovaWebViewImpl;
import org.json.JSONObject;

import loader.ConfigLoader;

import environment.ConfigEnvironment;

import logging.PaymentLog;

import errors.ErrorReporter;

import biz.BizContext;

import storage.PreferenceStore;

import tasks.ThreadPoolTask;

public final class PayTask2 implements Runnable {
	public final Object owner;
	public final Object argument;
	public final Object payload;
	public final boolean flag;
	public final int value;
	public final int kind;

	public PayTask2(PaymentConfig paymentConfig, BizContext bizContext, Context context, boolean flag, int value) {
		this.kind = 0;
		this.owner = paymentConfig;
		this.payload = bizContext;
		this.argument = context;
		this.flag = flag;
		this.value = value;
	}

	public PayTask2(CordovaWebViewImpl webView, int value, ThreadPoolTask task, String url, boolean flag) {
		this.kind = 1;
		this.owner = webView;
		this.value = value;
		this.argument = task;
		this.payload = url;
		this.flag = flag;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0:
				PaymentConfig paymentConfig = (PaymentConfig) this.owner;
				BizContext bizContext = (BizContext) this.payload;
				try {
					Context context = (Context) this.argument;
					ConfigResult configResult = new ConfigLoader(1).load(bizContext, context, "");
					// A null load result ends the task without updating, storing or logging
					// anything.
					if (configResult == null) return;
					PaymentConfig.update(paymentConfig, bizContext, configResult.payload);
					// A failure to persist is reported without stopping the task, so the log line
					// is still written.
					try {
						JSONObject json = paymentConfig.toJson();
						PreferenceStore.put(ConfigEnvironment.getInstance().context, "alipay_cashier_dynamic_config", json.toString(), null);
					} catch (Exception e) {
						ErrorReporter.report(e);
					}
					// Example: flag true with value 3 logs "offcfg|true|3".
					PaymentLog.log( bizContext, "offcfg|" + this.flag + "|" + this.value);
					return;
				} catch (Throwable error) {
					ErrorReporter.report(error);
					return;
				}
			default:
				CordovaWebViewImpl webView = (CordovaWebViewImpl) this.owner;
				int value = this.value;
				// The task is queued only when value is positive, and the URL is loaded in every
				// case.
				if (value > 0) webView.cordova.getThreadPool().execute((ThreadPoolTask) this.argument);
				webView.engine.loadUrl((String) this.payload, this.flag);
				return;
		}
	}
}
