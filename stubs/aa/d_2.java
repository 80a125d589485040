// Stand-in for Play Services Tasks (OnFailureListener): called members only.
package aa;

public interface d_2 {
    void i(Exception exception);
}
