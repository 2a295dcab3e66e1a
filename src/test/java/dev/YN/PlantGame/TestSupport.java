package dev.YN.PlantGame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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
}
