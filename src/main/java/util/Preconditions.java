package util;

public abstract class Preconditions {

    /**
     * Throws only when toIndex exceeds size. Equal values pass, so toIndex may point one past
     * the last element.
     */
    public static final void checkToIndex(int toIndex, int size) {
        if (toIndex > size) {
            StringBuilder message = new StringBuilder("toIndex (");
            message.append(toIndex);
            message.append(") is greater than size (");
            message.append(size);
            message.append(").");

            throw new IndexOutOfBoundsException(message.toString());
        }
    }

}
