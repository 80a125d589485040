// Stand-in for Firebase datatransport (merged function): called members only.
package ab;

public class b_2 {
    public b_2(int kind) {
    }
}
