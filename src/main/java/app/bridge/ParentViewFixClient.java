package app.bridge;

import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.l0_2;

import viewsupport.ViewInsets;

public final class ParentViewFixClient extends l0_2 {
  @Override
  public void b(WebView view) {
    // Parent views that are not View instances are skipped.
    if (view.getParent() instanceof View) ViewInsets.requestApplyInsets((View) view.getParent());
  }
}
