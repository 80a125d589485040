// Stand-in for Compose foundation (PressInteraction, marker).
package input;

public class PressInteraction implements Interaction {
}
