// Stand-in for CameraX (merged item type): called members only.
package app.callbacks;

public class v1_2 {
}
