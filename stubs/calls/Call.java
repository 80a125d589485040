// Stand-in for AndroidX activity (ActivityResultLauncher, marker).
package calls;

public class Call {
}
