// Stand-in for CameraX use-case binding (marker).
package usecase;

public class UseCaseBinding {
}
