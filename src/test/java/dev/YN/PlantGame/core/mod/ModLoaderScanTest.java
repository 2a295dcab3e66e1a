/*
 * Writes mods/test-mod.jar holding only TestMod's class file and no services entry, then starts a
 * game; the counts show that the jar scan found TestMod and registered it once on each side.
 */
package dev.YN.PlantGame.core.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.YN.PlantGame.StandInGame;
import dev.YN.PlantGame.TestSupport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ModLoaderScanTest {

    @Test
    void modJarWithoutServicesIsFoundByTheScan() throws IOException {
        String entry = TestMod.class.getName().replace('.', '/') + ".class";
        try (InputStream in = TestMod.class.getClassLoader().getResourceAsStream(entry)) {
            TestSupport.modJar(Map.of(entry, in.readAllBytes()));
        }
        new StandInGame();
        assertEquals(1, TestMod.servers);
        assertEquals(1, TestMod.clients);
    }
}
