// Stand-in for Compose runtime (State holder, marker).
package state;

public class Store {
}
