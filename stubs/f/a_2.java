// Stand-in for AndroidX Activity (ActivityResult): called members only.
package f;

public class a_2 {
}
