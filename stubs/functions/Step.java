// Stand-in for a Kotlin function type (Function1).
package functions;

public interface Step {
    Object apply(Object input);
}
