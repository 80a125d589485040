package util;

public abstract class Preconditions {

    /**
     * Throws only when toIndex n exceeds size n2. Equal values pass, so toIndex may point one past
     * the last element.
     */
    public static final void checkToIndex(int n, int n2) {
        if (n > n2) {
            StringBuilder string = new StringBuilder("toIndex (");
            string.append(n);
            string.append(") is greater than size (");
            string.append(n2);
            string.append(").");

            throw new IndexOutOfBoundsException(string.toString());
        }
    }

}
