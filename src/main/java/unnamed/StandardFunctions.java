package unnamed;

public final class StandardFunctions {
    private StandardFunctions() {
    }

    /** True when an element of the array equals the value (whole names, not substrings). */
    public static <T> boolean contains(T[] array, T value) {
        for (T element : array) {
            if (element == null ? value == null : element.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
