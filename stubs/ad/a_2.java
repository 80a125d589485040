// Stand-in for CameraX (merged function): called members only.
package ad;

public class a_2 {
    public Object i(Object input) {
        return null;
    }
}
