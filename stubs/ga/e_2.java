// Stand-in for a Capacitor plugin fragment (permission result callback): called members only.
package ga;

public interface e_2 {
    void f(Boolean granted);
}
