/*
 * Tests MixinProtectionIndex.scan over a mods folder. Entries in a config's "client" section are
 * always protected. Entries in "mixins" and "server" are protected only when the config's plugin
 * decides in shouldApplyMixin by reaching FMLEnvironment.dist. Configs inside jars nested under
 * META-INF/jarjar are scanned too.
 */
package cn.renralia.client_mixin_intercept.transform;

import static cn.renralia.client_mixin_intercept.transform.TestMods.jar;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.ClassNode;

class MixinProtectionIndexTest {
    @Test
    void clientSectionIsAlwaysTrustedAndOtherSectionsOnlyBehindAPluginThatChecksTheSide(@TempDir Path mods) throws Exception {
        ClassNode sidedPlugin = TestMods.type("com/example/SidedPlugin", "java/lang/Object");
        // The side check is one call deep: shouldApplyMixin calls isServer, which reads
        // FMLEnvironment.dist, and the scan still finds it.
        TestMods.method(sidedPlugin, "shouldApplyMixin", "()Z", "com/example/SidedPlugin.isServer");
        TestMods.method(sidedPlugin, "isServer", "()V", "net/minecraftforge/fml/loading/FMLEnvironment.dist:Lnet/minecraftforge/api/distmarker/Dist;");
        ClassNode blindPlugin = TestMods.type("com/other/BlindPlugin", "java/lang/Object");
        TestMods.method(blindPlugin, "shouldApplyMixin", "()Z");
        jar(mods.resolve("sided.jar"), sidedPlugin, "sided.mixins.json",
                "{\"package\": \"com.example\", \"plugin\": \"com.example.SidedPlugin\", \"mixins\": [\"A\"], \"server\": [\"B\"], \"client\": [\"C\"]}");
        jar(mods.resolve("blind.jar"), blindPlugin, "blind.mixins.json",
                "{\"package\": \"com.other\", \"plugin\": \"com.other.BlindPlugin\", \"mixins\": [\"D\"], \"client\": [\"com.other.E\"]}");
        // inner.zip lives in a subfolder and is not a .jar, so its config is found only through
        // the copy embedded in outer.jar.
        Path inner = jar(mods.resolve("build/inner.zip"), "nested.mixins.json", TestMods.mixinConfig("com.nested", "client", "F"));
        jar(mods.resolve("outer.jar"), "META-INF/jarjar/inner.jar", Files.readAllBytes(inner));

        MixinProtectionIndex index = MixinProtectionIndex.scan(mods);

        for (String mixin : List.of("com.example.A", "com.example.B", "com.example.C", "com/other/E", "com.nested.F")) {
            assertTrue(index.isProtected(mixin), mixin);
        }
        // D sits behind a plugin that never looks at the side, so it is not protected.
        assertFalse(index.isProtected("com.other.D"));
    }
}
