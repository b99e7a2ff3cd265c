/*
 * Picks a directory shared by all launcher instances: the parent of the instances folder, found
 * from the working directory, or the system temp dir if that layout is absent. The directory is
 * resolved and created once at class load. read() also checks a copy of the same file name in the
 * instances folder itself and prefers it when it is the only copy or is newer. Writers use file(),
 * which always points at the current location.
 */
package us.belrevan.smp.client;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A shared directory outside the per-instance game dir ({@code .../instances/<id>/minecraft/}),
 * falling back to the system temp dir when that layout cannot be found.
 */
public final class SharedSyncDir {
    public static final String DIR_NAME = "emma-shared";
    /** Current location: {@code emma-shared} beside the {@code instances} directory. */
    public static final Path DIR = resolve();
    /** Older location: the {@code instances} directory itself. */
    private static final Path LEGACY = resolveLegacy();

    private SharedSyncDir() {
    }

    private static Path resolveLegacy() {
        try {
            // For a working directory of .../instances/abc/minecraft this yields .../instances; a
            // root or one-level path, or a grandparent not named instances, gives null.
            Path cwd = Path.of("").toAbsolutePath();
            // .../instances/<id>/minecraft -> skip "minecraft" and the "<id>" segment.
            if (cwd.getParent() == null || cwd.getParent().getParent() == null
                    || !cwd.getParent().getParent().endsWith("instances")) return null;
            return cwd.getParent().getParent();
        } catch (Exception e) {
            return null;
        }
    }

    private static Path resolve() {
        Path instances = resolveLegacy();
        Path dir;
        if (instances != null && instances.getParent() != null) {
            // With instances at /x/instances this becomes /x/emma-shared; an instances dir with no
            // parent falls back to the temp dir.
            dir = instances.getParent().resolve(DIR_NAME);
        } else {
            dir = Path.of(System.getProperty("java.io.tmpdir", "/tmp")).resolve(DIR_NAME);
        }
        try {
            // A failure here is swallowed, so DIR may name a directory that does not exist, and
            // later file access surfaces the error.
            Files.createDirectories(dir);
        } catch (Exception ignored) {
           // best effort
        }
        return dir;
    }

    public static Path file(String name) {
        return DIR.resolve(name);
    }

    /**
     * The path to READ: the legacy copy if it is the only one or strictly newer than the
     * current one; otherwise the current shared location.
     */
    public static Path read(String name) {
        Path current = DIR.resolve(name);
        if (LEGACY == null) return current;
        Path old = LEGACY.resolve(name);
        try {
            boolean hasCurrent = Files.isRegularFile(current);
            boolean hasOld = Files.isRegularFile(old);
            if (!hasOld) return current;                    // nothing legacy to resume (normal)
            if (!hasCurrent) return old;                    // legacy is the only copy
            // Ties go to the current copy; only a strictly later legacy timestamp wins.
            return Files.getLastModifiedTime(old).compareTo(Files.getLastModifiedTime(current)) > 0
                    ? old : current;                        // newer copy wins
        } catch (Exception e) {
            // Any I/O error while checking falls back to the current location.
            return current;
        }
    }
}
