// Stand-in for CameraX (CallbackToFutureAdapter.Completer): called members only.
package d4;

public class i_2 {
}
