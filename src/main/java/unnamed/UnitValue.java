package unnamed;

/** The result of a function that has none. */
public enum UnitValue {
    INSTANCE
}
