// Stand-in for AndroidX activity (ActivityResultContract, marker).
package factories;

public class Factory {
}
