// Stand-in for a Firebase Messaging installation/options type (marker).
package camera;

public class ClientOptions {
}
