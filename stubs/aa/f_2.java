// Stand-in for Play Services Tasks (OnSuccessListener): called members only.
package aa;

public interface f_2 {
    void e(Object value);
}
