// Stand-in for Kotlin Continuation (marker).
package coroutines;

public interface Continuation {
}
