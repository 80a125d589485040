// Stand-in for Play Services Tasks (Task): called members only.
package aa;

public class i_2 {
}
