/*
 * Gathers a whole file tree into a list when iterator() is called and then iterates that list, so
 * later changes on disk are not seen by an iterator already made.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A file or folder and everything below it, in the order of the given direction. */
public final class FileWalk implements Iterable<File> {
    private final File start;
    private final WalkDirection direction;

    public FileWalk(File start, WalkDirection direction) {
        this.start = start;
        this.direction = direction;
    }

    @Override
    public Iterator<File> iterator() {
        final List<File> files = new ArrayList<>();
        switch (direction) {
            case BOTTOM_UP:
                addBottomUp(start, files);
                break;
        }
        return files.iterator();
    }

    private static void addBottomUp(File file, List<File> files) {
        // listFiles gives null for a plain file or an unreadable folder, which then counts as a
        // leaf.
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                addBottomUp(child, files);
            }
        }
        // Added after everything below it, so a tree a/b/c yields a/b/c, a/b, a.
        files.add(file);
    }
}
