// Stand-in for CameraX use-case key (marker).
package usecase;

public class UseCaseKey {
}
