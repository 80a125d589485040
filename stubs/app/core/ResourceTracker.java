// Stand-in for CameraX Threads/resource check helper (release).
package app.core;

public class ResourceTracker {
    public static void release() {}
}
