// Stand-in for Compose foundation (Interaction).
package input;

public interface Interaction {
}
