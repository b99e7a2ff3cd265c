/*
 * Tests where the shared sync folder lives and which copy of a file a read picks. Reads choose
 * between the copy in the shared folder and a legacy copy in the instances folder; the legacy copy
 * wins only when strictly newer. A second test starts a separate JVM whose working directory is
 * deep and not inside an instances folder, and expects the folder under java.io.tmpdir.
 */
package us.belrevan.smp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedSyncDirTest {
    @Test
    void sharedDirSitsBesideInstancesAndReadsPreferAStrictlyNewerLegacyCopy() throws Exception {
        // The folder two levels above the test's working directory is treated as the instances
        // folder; DIR must be its sibling named emma-shared.
        Path instances = Path.of("").toAbsolutePath().getParent().getParent();
        assertEquals(instances.resolveSibling("emma-shared"), SharedSyncDir.DIR);
        String name = "sync_dir_test.txt";
        Path current = SharedSyncDir.file(name);
        Path legacy = instances.resolve(name);
        try {
            Files.writeString(current, "current");
            assertEquals(current, SharedSyncDir.read(name));
            Files.delete(current);
            Files.writeString(legacy, "legacy");
            assertEquals(legacy, SharedSyncDir.read(name), "the only copy");
            Files.writeString(current, "current");
            // A fixed timestamp on both files makes an exact tie.
            FileTime t = FileTime.fromMillis(1_700_000_000_000L);
            Files.setLastModifiedTime(current, t);
            Files.setLastModifiedTime(legacy, t);
            assertEquals(current, SharedSyncDir.read(name), "a tie goes to the current copy");
            // Making the legacy copy newer by 1000 ms makes it the one read.
            Files.setLastModifiedTime(legacy, FileTime.fromMillis(t.toMillis() + 1000));
            assertEquals(legacy, SharedSyncDir.read(name));
        } finally {
            // Both copies are deleted even when an assertion fails, so later runs start without
            // them.
            Files.deleteIfExists(current);
            Files.deleteIfExists(legacy);
        }
    }

    @Test
    void aDeepWorkingDirectoryOutsideAnInstancesFolderFallsBackToTemp(@TempDir Path tmp) throws Exception {
        // A single-file source program printing DIR, run by the java launcher directly from its
        // path.
        Path main = Files.writeString(tmp.resolve("Main.java"),
                "void main() { IO.println(us.belrevan.smp.client.SharedSyncDir.DIR); }");
        // The child inherits the test classpath, gets tmp as java.io.tmpdir, and runs in
        // tmp/a/b/c/d.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.io.tmpdir=" + tmp, "-cp", System.getProperty("java.class.path"), main.toString())
                .directory(Files.createDirectories(tmp.resolve("a/b/c/d")).toFile()).start();
        assertEquals(tmp.resolve("emma-shared").toString(),
                new String(game.getInputStream().readAllBytes()).strip());
    }
}
