package unnamed;

/** The order in which a FileWalk yields a folder and what lies below it. */
public enum WalkDirection {
    /** Children before their parents, the starting folder last. */
    BOTTOM_UP
}
