// Stand-in for Dagger-style Provider (datatransport).
package supply;

public interface DependencySupplier {
    Object get();
}
