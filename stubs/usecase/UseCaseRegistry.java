// Stand-in for CameraX LifecycleCameraRepository / UseCaseAttachState (lock, bindings, removeAll, unbind).
package usecase;

import java.util.Map;
import java.util.Set;

public class UseCaseRegistry {
    public Object lock;
    public Map bindings;

    public void removeAll(Set keys) {}

    public void unbind(UseCaseBinding binding) {}
}
