// Stand-in for AndroidX activity-compose (launcher wrapper): only the constructor the code calls.
package view.outline;

public class Outline {
    public Outline(int kind, pipeline.Holder holder) {}
}
