// Stand-in for an ML Kit factory passed to common.FieldDecoder (used by util.Adapter).
package parsing;

public class Parser {
    public Parser(int kind) {}
}
