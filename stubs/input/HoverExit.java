// Stand-in for Compose foundation (HoverInteraction.Exit): only the member the code calls.
package input;

public class HoverExit implements Interaction {
    public Object enter;
}
