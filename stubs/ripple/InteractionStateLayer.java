// Stand-in for Compose material ripple (StateLayer): the fields the code reads and sets.
package ripple;

public class InteractionStateLayer {
    public boolean bounded;
    public Object alphaSource;
    public Object alphaAnimation;
    public Object interactions;
    public Object currentInteraction;
}
