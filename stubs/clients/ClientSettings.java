// Stand-in for Play Services ClientSettings (marker).
package clients;

public class ClientSettings {
}
