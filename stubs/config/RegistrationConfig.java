// Stand-in for Firebase Messaging Metadata (marker).
package config;

public class RegistrationConfig {
}
