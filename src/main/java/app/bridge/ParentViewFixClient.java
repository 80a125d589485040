/*
 * After each page load, asks the WebView's parent to reapply window insets when the parent is a
 * View.
 */
package app.bridge;

import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.WebViewListener;

import viewsupport.ViewInsets;

public final class ParentViewFixClient extends WebViewListener {
  @Override
  public void onPageLoaded(WebView view) {
    if (view.getParent() instanceof View) ViewInsets.requestApplyInsets((View) view.getParent());
  }
}
