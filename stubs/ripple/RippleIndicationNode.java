// Stand-in for Compose material ripple (RippleNode): only the members the code calls.
package ripple;

import java.util.List;

public class RippleIndicationNode {
    public boolean isSized;
    public List<Object> pendingPresses;
    public InteractionStateLayer stateLayer;
    public boolean bounded;
    public Object alphaSource;

    public void handlePress(input.PressInteraction interaction) {}
}
