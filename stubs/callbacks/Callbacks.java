// Stand-in for a Guava-style FutureCallback (onFailure).
package callbacks;

public interface Callbacks {
    void onFailure(Throwable t);
}
