// Stand-in for Dagger-style Provider (datatransport).
package inject;

public interface InstanceProvider {
    Object get();
}
