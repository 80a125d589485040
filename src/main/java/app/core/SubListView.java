/*
 * View of a window of a parent ImmutableList that shares the parent's backing array. Index i of
 * the view maps to parent index i + offset, after a bounds check against this view's length.
 */
package app.core;

public final class SubListView extends app.core.ImmutableList {
  public final transient int length;
  public final app.core.ImmutableList parent;
  public final transient int offset;

  public SubListView(app.core.ImmutableList parent, int offset, int length) {
    this.parent = parent;
    this.offset = offset;
    this.length = length;
  }

  @Override
  public final int endOffset() {
    // For example, a parent starting at 2 with offset 3 and length 4 gives a start of 5 and an end
    // of 9.
    return this.parent.startOffset() + this.offset + this.length;
  }

  @Override
  public final int startOffset() {
    return this.parent.startOffset() + this.offset;
  }

  @Override
  public final Object[] internalArray() {
    return this.parent.internalArray();
  }

  @Override
  public final Object get(int i) {
    // The index is checked against length rather than the parent's size, so entries past the
    // window are never exposed.
    app.core.Checks.checkIndex(i, this.length);
    return this.parent.get(i + this.offset);
  }

  @Override
  public final app.core.ImmutableList subList(int fromIndex, int toIndex) {
    app.core.Checks.checkRange(fromIndex, toIndex, this.length);
    // A nested subList is checked against this view, then delegated to the parent with both bounds
    // shifted by offset.
    return this.parent.subList(fromIndex + this.offset, toIndex + this.offset);
  }

  @Override
  public final int size() {
    return this.length;
  }
}
