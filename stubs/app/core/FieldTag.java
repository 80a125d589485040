// Stand-in for a bundled library field annotation type (marker).
package app.core;

public class FieldTag {
}
