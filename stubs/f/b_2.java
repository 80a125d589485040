// Stand-in for AndroidX Activity (ActivityResultCallback): called members only.
package f;

public interface b_2 {
    void g(Object value);
}
