// Stand-in for OutSystems barcode (ML Kit helper): called members only.
package nc;

public class d_2 {
    public void b() {
    }
}
