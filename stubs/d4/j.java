// Stand-in for CameraX (CallbackToFutureAdapter.Resolver): called members only.
package d4;

public interface j {
    Object c(i_2 completer);
}
