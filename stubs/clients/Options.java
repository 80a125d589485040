// Stand-in for Play Services API client options (marker).
package clients;

public class Options {
}
