/*
 * Holds an Android Context in one mutable public field.
 */
package com.capacitorjs.plugins.localnotifications;

import android.content.Context;

public final class DependencyBundle {

    public Context context;

}
