// Stand-in for CameraX (merged callback interface): called members only.
package app.callbacks;

public interface j0_2 {
    void b(v1_2 item);
}
