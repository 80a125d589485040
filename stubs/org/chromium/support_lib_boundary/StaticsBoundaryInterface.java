// Stand-in for AndroidX WebKit boundary interface (StaticsBoundaryInterface, marker).
package org.chromium.support_lib_boundary;

public interface StaticsBoundaryInterface {
}
