// Stand-in for CameraX (futures AsyncFunction): called members only.
package j0;

public interface a_2 {
    ca.a_2 apply(Object input);
}
