// Stand-in for Play Services service proxy (marker).
package clients;

public class ServiceProxy extends ipc.Proxy {
}
