// Stand-in for an ML Kit factory passed to common.FieldDecoder (used by util.Adapter).
package checks;

public class Checker {
    public Checker(int kind) {}
}
