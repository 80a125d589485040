// Stand-in for AndroidX WebKit boundary interface (WebViewProviderBoundaryInterface, marker).
package org.chromium.support_lib_boundary;

public interface WebViewProviderBoundaryInterface {
}
