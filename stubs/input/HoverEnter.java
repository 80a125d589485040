// Stand-in for Compose foundation (HoverInteraction.Enter, marker).
package input;

public class HoverEnter implements Interaction {
}
