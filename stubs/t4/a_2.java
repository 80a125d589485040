// Stand-in for AndroidX Core (util.Consumer): called members only.
package t4;

public interface a_2 {
    void accept(Object value);
}
