// Stand-in for Kotlin coroutines Flow (marker).
package flows;

public interface Flow {
}
