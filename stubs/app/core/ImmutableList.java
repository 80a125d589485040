// Stand-in for Guava-style ImmutableList (ML Kit shaded): only the members SubListView overrides.
package app.core;

public abstract class ImmutableList {
    public abstract int startOffset();

    public abstract int endOffset();

    public abstract Object[] internalArray();

    public abstract Object get(int i);

    public abstract ImmutableList subList(int fromIndex, int toIndex);

    public abstract int size();
}
