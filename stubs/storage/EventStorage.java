// Stand-in for Firebase datatransport (EventStore, marker).
package storage;

public class EventStorage {
}
