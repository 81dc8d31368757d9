/*
 * Tests ClientModQuarantine, which moves a mod's jar to a ".client" file in mods/. When it cannot
 * do so, it keeps a "file<TAB>modid" line in config/client_mixin_intercept-pending-client-mods.txt
 * for the next start. It also tests ModClassQuarantineTransformer, which starts that quarantine
 * while classes load. Each test gets a fresh game folder.
 */
package cn.renralia.client_mixin_intercept.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renralia.client_mixin_intercept.report.ClientMixinReport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.ClassNode;

class ClientModQuarantineTest {
    @TempDir
    Path game;

    /**
     * Every call builds a report over the same ClientMixinMod.txt inside this test's game folder.
     */
    private ClientMixinReport report() {
        return new ClientMixinReport(game.resolve("ClientMixinMod.txt"));
    }

    @Test
    void pendingEntriesNeverOverwriteAClientFileNorReachOutsideTheModsFolder() throws Exception {
        Path mods = Files.createDirectories(game.resolve("mods"));
        Path config = Files.createDirectories(game.resolve("config"));
        Files.writeString(mods.resolve("both.jar"), "jar");
        Files.writeString(mods.resolve("both.client"), "earlier copy");
        Files.writeString(game.resolve("outside.jar"), "jar");
        // One pending entry is blocked by an existing both.client; the other uses ".." to point at
        // a jar outside mods/.
        Files.writeString(config.resolve("client_mixin_intercept-pending-client-mods.txt"), "both.jar\tboth\n../outside.jar\toutside\n");

        ClientModQuarantine.restoreAndApplyPending(game, report());

        // Neither entry is carried out: the earlier copy stays, both jars stay, and nothing is
        // created outside mods/.
        assertEquals("earlier copy", Files.readString(mods.resolve("both.client")));
        assertTrue(Files.exists(mods.resolve("both.jar")));
        assertTrue(Files.exists(game.resolve("outside.jar")));
        assertFalse(Files.exists(game.resolve("outside.client")));
        // The blocked entry stays pending for a later start while the entry pointing outside mods/
        // is dropped; no disabled-mods list is written since nothing moved.
        assertEquals(List.of("both.jar\tboth"), Files.readAllLines(config.resolve("client_mixin_intercept-pending-client-mods.txt")));
        assertFalse(Files.exists(config.resolve("client_mixin_intercept-disabled-client-mods.txt")));
    }

    @Test
    void renameOntoAnExistingClientFileIsLeftPending() throws Exception {
        Path mods = game.resolve("mods");
        TestMods.jar(mods.resolve("taken.jar"), "META-INF/mods.toml", TestMods.modsToml("taken"));
        Files.writeString(mods.resolve("taken.client"), "earlier copy");
        // The index is scanned from mods/ so the quarantine can map the mod id "taken" to
        // taken.jar.
        ClientModQuarantine quarantine = new ClientModQuarantine(game, ModOwnershipIndex.scan(mods), report());

        // false reports that the rename did not happen; the jar stays and its entry goes to the
        // pending list instead.
        assertFalse(quarantine.quarantine(Set.of("taken"), "a test", true));
        assertTrue(Files.exists(mods.resolve("taken.jar")));
        assertEquals(List.of("taken.jar\ttaken"), Files.readAllLines(game.resolve("config/client_mixin_intercept-pending-client-mods.txt")));
    }

    @Test
    void classLoadingTransformerIgnoresSafeClientExtensionsAndMixins() throws Exception {
        Path mods = game.resolve("mods");
        // The three classes are a Forge client item extension, a mixin whose superclass is a
        // client Screen, and a plain class implementing the client Renderable interface.
        ClassNode extension = TestMods.type("com/example/Ext", "java/lang/Object", "net/minecraftforge/client/extensions/common/IClientItemExtensions");
        ClassNode mixin = TestMods.mixin("com/example/ScreenMixin", "com.example.Target");
        mixin.superName = "net/minecraft/client/gui/screens/Screen";
        ClassNode renderable = TestMods.type("com/example/Widget", "java/lang/Object", "net/minecraft/client/gui/components/Renderable");
        TestMods.jar(mods.resolve("ext.jar"), "META-INF/mods.toml", TestMods.modsToml("ext"), extension, mixin, renderable);
        ModOwnershipIndex index = ModOwnershipIndex.scan(mods, true);
        ModClassQuarantineTransformer transformer = new ModClassQuarantineTransformer(index, new ClientModQuarantine(game, index, report()));

        transformer.transform(extension, () -> "classloading");
        transformer.transform(mixin, () -> "classloading");
        // Neither the extension nor the mixin moves the jar.
        assertTrue(Files.exists(mods.resolve("ext.jar")));
        transformer.transform(renderable, () -> "classloading");
        // Loading the Renderable class renames ext.jar to ext.client during the same transform
        // call.
        assertTrue(Files.exists(mods.resolve("ext.client")));
    }
}
