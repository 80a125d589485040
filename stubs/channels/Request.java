// Stand-in for Kotlin coroutines ProducerScope (marker).
package channels;

public interface Request {
}
