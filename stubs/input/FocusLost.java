// Stand-in for Compose foundation (FocusInteraction.Unfocus): only the member the code calls.
package input;

public class FocusLost implements Interaction {
    public Object focus;
}
