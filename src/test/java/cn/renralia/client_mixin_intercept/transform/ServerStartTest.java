/*
 * Starts the mod's transformation service on a fresh temporary game folder through TestMods.start,
 * then reads back what the start leaves behind. That covers the ClientMixinMod.txt report, the
 * properties setting, jars renamed to .client, and the pending and disabled lists. The banner test
 * does not start the service: it sets FMLEnvironment.dist and FMLPaths itself, builds
 * Client_mixin_intercept and captures System.err.
 */
package cn.renralia.client_mixin_intercept.transform;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import cn.renralia.client_mixin_intercept.Client_mixin_intercept;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.ClassNode;

/** Jobs 1 to 4 and 11: what a start does to the game folder before any Mixin is loaded, and the banner. */
class ServerStartTest {
    /**
     * JUnit makes a new empty folder for each test, so one test's files never reach another.
     */
    @TempDir
    Path game;

    @Test
    void dedicatedServerStartRewritesTheReportAndOtherLaunchesLeaveEverythingOff() throws Exception {
        // The stale line lets the test show that the start replaces the report rather than
        // appending to it.
        Files.writeString(game.resolve("ClientMixinMod.txt"), "stalemod\n");
        TestMods.start(game, "forgeserver");

        String report = Files.readString(game.resolve("ClientMixinMod.txt"));
        assertFalse(report.contains("stalemod"));
        // With no mods folder at all, all three section headers must still appear, each with no
        // ids under it.
        for (String section : List.of("DIRECT_CLIENT_TARGET", "CLIENT_REFERENCE", "NORMAL_CLASS_REFERENCE")) {
            assertTrue(report.contains("[" + section + "]"));
            assertEquals(List.of(), TestMods.reportSection(game, section));
        }

        // Each other launch target starts in its own empty subfolder, so the files from the server
        // start cannot count. Such a start must return no transformers and write neither a report
        // nor a config folder.
        for (String launchTarget : List.of("forgeclient", "forgedataserver")) {
            Path other = Files.createDirectory(game.resolve(launchTarget));
            assertEquals(List.of(), TestMods.start(other, launchTarget).transformers());
            assertFalse(Files.exists(other.resolve("ClientMixinMod.txt")));
            assertFalse(Files.exists(other.resolve("config")));
        }
    }

    @Test
    void settingIsWrittenOnFirstStartAndReadFromFileOrProperty() throws Exception {
        Path setting = game.resolve("config/client_mixin_intercept.properties");
        // The first start finds no setting file, writes it as false and, with that value, returns
        // no transformer.
        assertTrue(TestMods.start(game, "forgeserver").transformers().isEmpty());
        assertEquals("normalClassHandling=false" + System.lineSeparator(), Files.readString(setting));

        // The property, given in capitals, outweighs the file's false; finally clears it so later
        // starts in the run don't see it.
        System.setProperty(NormalClassHandlingConfig.SYSTEM_PROPERTY, "TRUE");
        try {
            assertEquals(1, TestMods.start(game, "forgeserver").transformers().size());
        } finally {
            System.clearProperty(NormalClassHandlingConfig.SYSTEM_PROPERTY);
        }

        // With the property gone, spaces around the equals sign are accepted, and true in the file
        // alone gives one transformer.
        Files.writeString(setting, "normalClassHandling = true\n");
        assertEquals(1, TestMods.start(game, "forgeserver").transformers().size());
    }

    @Test
    void anUnreadableFolderInModsDoesNotStopTheStart() throws Exception {
        Path locked = Files.createDirectories(game.resolve("mods/locked"));
        // An empty permission set leaves even the owner unable to read the folder; assumeFalse
        // skips the test when it is still readable.
        Files.setPosixFilePermissions(locked, Set.of());
        assumeFalse(Files.isReadable(locked), "a superuser reads every folder");

        assertDoesNotThrow(() -> TestMods.start(game, "forgeserver"));
    }

    @Test
    void declaredClientOnlyModsAndTheirDependentsAreRenamedAtStart() throws Exception {
        Path mods = game.resolve("mods");
        // tomlclient needs minecraft and forge only on the client, and fabricclient declares a
        // client environment. refusing has an entrypoint that builds a refusal, and dependent
        // needs tomlclient. common needs refusing only on the client, so it must stay.
        ClassNode entrypoint = TestMods.modEntrypoint("com/example/refusing/RefusingMod", "refusing", true);
        TestMods.jar(mods.resolve("tomlclient.jar"), "META-INF/mods.toml", TestMods.modsToml("tomlclient", "minecraft:CLIENT", "forge:CLIENT"));
        TestMods.jar(mods.resolve("fabricclient.jar"), "META-INF/mods.toml", TestMods.modsToml("fabricclient"),
                "fabric.mod.json", "{\"environment\": \"client\"}");
        TestMods.jar(mods.resolve("refusing.jar"), "META-INF/mods.toml", TestMods.modsToml("refusing"), entrypoint);
        TestMods.jar(mods.resolve("dependent.jar"), "META-INF/mods.toml", TestMods.modsToml("dependent", "tomlclient:SERVER"));
        TestMods.jar(mods.resolve("common.jar"), "META-INF/mods.toml", TestMods.modsToml("common", "minecraft:CLIENT", "forge:BOTH", "refusing:CLIENT"));
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/client_mixin_intercept.properties"), "normalClassHandling=true\n");

        TestMods.start(game, "forgeserver");

        // Renaming swaps .jar for .client, as pending.jar becoming pending.client shows below. The
        // disabled list pairs each new file name with its mod id, separated by a tab.
        List<String> disabled = List.of("dependent", "fabricclient", "refusing", "tomlclient");
        for (String modId : disabled) {
            assertTrue(Files.exists(mods.resolve(modId + ".client")), modId);
        }
        assertTrue(Files.exists(mods.resolve("common.jar")));
        assertEquals(disabled.stream().map(modId -> modId + ".client\t" + modId).toList(),
                Files.readAllLines(game.resolve("config/client_mixin_intercept-disabled-client-mods.txt")));
        assertEquals(disabled, TestMods.reportSection(game, "NORMAL_CLASS_REFERENCE"));
    }

    @Test
    void nextStartFinishesPendingDisablesAndReportsDisabledFilesAgain() throws Exception {
        Path mods = game.resolve("mods");
        Path config = game.resolve("config");
        TestMods.jar(mods.resolve("pending.jar"), "META-INF/mods.toml", TestMods.modsToml("pending"));
        TestMods.jar(mods.resolve("old.client"), "META-INF/mods.toml", TestMods.modsToml("old"));
        Files.createDirectories(config);
        Files.writeString(config.resolve("client_mixin_intercept.properties"), "normalClassHandling=true\n");
        // gone.client is listed as disabled but has no file in mods, while old.client does.
        Files.writeString(config.resolve("client_mixin_intercept-pending-client-mods.txt"), "pending.jar\tpending\n");
        Files.writeString(config.resolve("client_mixin_intercept-disabled-client-mods.txt"), "gone.client\tgone\nold.client\told\n");

        TestMods.start(game, "forgeserver");

        // The start completes the pending rename and deletes the pending list. The disabled list
        // then keeps old.client, loses gone.client and gains pending.client.
        assertFalse(Files.exists(mods.resolve("pending.jar")));
        assertTrue(Files.exists(mods.resolve("pending.client")));
        assertFalse(Files.exists(config.resolve("client_mixin_intercept-pending-client-mods.txt")));
        assertEquals(List.of("old.client\told", "pending.client\tpending"),
                Files.readAllLines(config.resolve("client_mixin_intercept-disabled-client-mods.txt")));
        assertEquals(List.of("old", "pending"), TestMods.reportSection(game, "NORMAL_CLASS_REFERENCE"));
    }

    @Test
    void bannerCountsDistinctReportedModsInTheZonesLanguage() throws Exception {
        // The constructor prints the banner, so the test sets the dist and game folder it reads
        // instead of starting the service.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        FMLPaths.loadAbsolutePaths(game);
        assertTrue(banner("UTC").contains("Handled 0 mod(s)"));

        // alpha is in two sections and beta in one, so the distinct count is 2, not 3.
        Files.writeString(game.resolve("ClientMixinMod.txt"), "[DIRECT_CLIENT_TARGET]\nalpha\n[CLIENT_REFERENCE]\nalpha\nbeta\n");
        assertTrue(banner("UTC").contains("Handled 2 mod(s)"));
        // The zone picks the language: Asia/Shanghai gives the Chinese text with the same count.
        assertTrue(banner("Asia/Shanghai").contains("已处理 2 个"));

        // On a client dist nothing at all is printed.
        FMLEnvironment.dist = Dist.CLIENT;
        assertEquals("", banner("UTC"));
    }

    private static String banner(String zone) {
        // Captures System.err in a UTF-8 buffer and sets user.timezone while the constructor runs.
        // Both are restored in finally before the captured text is read.
        PrintStream err = System.err;
        String zoneBefore = System.getProperty("user.timezone");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setErr(new PrintStream(output, true, StandardCharsets.UTF_8));
        System.setProperty("user.timezone", zone);
        try {
            new Client_mixin_intercept();
        } finally {
            System.setErr(err);
            System.setProperty("user.timezone", zoneBefore);
        }
        return output.toString(StandardCharsets.UTF_8);
    }
}
