// Stand-in for Compose foundation (FocusInteraction.Focus, marker).
package input;

public class FocusGained implements Interaction {
}
