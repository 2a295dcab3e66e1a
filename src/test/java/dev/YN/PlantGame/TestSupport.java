package dev.YN.PlantGame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

public final class TestSupport {

    private TestSupport() {
    }

    /** What the game prints on standard output while the action runs; it is printed on as well. */
    public static String output(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        old.print(buffer);
        return buffer.toString();
    }

    /** Puts one mod jar, holding these entries, in mods/ of the working directory. */
    public static void modJar(Map<String, byte[]> entries) throws IOException {
        Files.createDirectories(Path.of("mods"));
        try (OutputStream file = Files.newOutputStream(Path.of("mods", "test-mod.jar"));
             JarOutputStream jar = new JarOutputStream(file)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                jar.putNextEntry(new ZipEntry(entry.getKey()));
                jar.write(entry.getValue());
            }
        }
    }
}
