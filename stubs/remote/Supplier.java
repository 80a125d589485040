// Stand-in for a bundled library supplier interface.
package remote;

public interface Supplier {
    Object get();
}
