// Stand-in for Cordova (CordovaInterface): only the member the code calls.
package org.apache.cordova;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {
    ExecutorService getThreadPool();
}
