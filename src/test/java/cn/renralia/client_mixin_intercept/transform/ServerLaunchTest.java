/*
 * Starts one dedicated-server launch over a folder from TestMods.serverFolder, then checks its
 * effects through Mixin's provider, the registered error handler, the report and the files in
 * mods/. All tests share the static game folder, report and provider, so a test that renames a jar
 * changes what later tests find. The mod's effects shown are stripped client members, eased
 * errors, pending quarantines, side-selecting mixins left as they are, refused client-only classes
 * and quarantine at class loading.
 */
package cn.renralia.client_mixin_intercept.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler;
import org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler.ErrorAction;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.MixinService;

/** Jobs 1 and 5 to 10 on one dedicated server, started once: the Mixin provider is wrapped once per JVM. */
class ServerLaunchTest {
    @TempDir
    static Path game;
    static ITransformationService service;
    static IClassBytecodeProvider provider;

    @BeforeAll
    static void startServer() throws Exception {
        TestMods.serverFolder(game);
        // A fresh copy of the same folder for the README's example launch.
        Path example = Path.of("target", "example-server");
        if (Files.exists(example)) {
            try (Stream<Path> files = Files.walk(example)) {
                // Reverse order visits children before their parents, so every directory is
                // already empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        TestMods.serverFolder(example);

        // The side is set before start so the service sees a dedicated server.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        service = TestMods.start(game, "forgeserver");
        List<URL> urls = new ArrayList<>();
        // The "*.jar" glob leaves ".client" files off the class loader.
        for (Path jar : Files.newDirectoryStream(game.resolve("mods"), "*.jar")) {
            urls.add(jar.toUri().toURL());
        }
        Thread.currentThread().setContextClassLoader(new URLClassLoader(urls.toArray(URL[]::new), ServerLaunchTest.class.getClassLoader()));
        // Fetched after start and after the context loader is set, so it is whatever start
        // installed; the first test checks its type.
        provider = MixinService.getService().getBytecodeProvider();
    }

    private static List<String> methods(ClassNode node) {
        return node.methods.stream().map(method -> method.name).toList();
    }

    @Test
    void startReplacesTheBytecodeProviderAndRegistersTheErrorHandler() {
        assertInstanceOf(InterceptingMixinBytecodeProvider.class, provider);
        assertTrue(Mixins.getErrorHandlerClasses().contains(ClientMixinErrorHandler.class.getName()));
    }

    @Test
    void commonTargetMixinLosesItsClientMembers() throws Exception {
        ClassNode mixin = provider.getClassNode("com.example.common.mixin.LevelMixin", true);

        // With transformers run, LevelMixin loses every field and keeps only tick.
        assertTrue(mixin.fields.isEmpty());
        assertEquals(List.of("tick"), methods(mixin));
        assertTrue(TestMods.reportSection(game, "CLIENT_REFERENCE").contains("common"));
    }

    @Test
    void fatalErrorsOfClientTargetMixinBecomeWarnings() throws Exception {
        String mixin = "com.example.common.mixin.ScreenMixin";
        assertEquals(List.of("render"), methods(provider.getClassNode(mixin, true)));
        // The first registered handler class is created through its public no-argument
        // constructor.
        IMixinErrorHandler handler = (IMixinErrorHandler) Class.forName(Mixins.getErrorHandlerClasses().iterator().next())
                .getConstructor().newInstance();
        // The proxy answers every IMixinInfo call with the mixin's name.
        IMixinInfo info = (IMixinInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMixinInfo.class},
                (proxy, method, arguments) -> mixin);
        Throwable failure = new ClassNotFoundException("net.minecraft.client.gui.screens.Screen");

        assertEquals(ErrorAction.WARN, handler.onApplyError("net.minecraft.client.gui.screens.Screen", failure, info, ErrorAction.ERROR));
        assertEquals(ErrorAction.WARN, handler.onPrepareError(null, failure, info, ErrorAction.ERROR));
        assertEquals(ErrorAction.ERROR, handler.onApplyError("net.minecraft.world.level.Level", failure, info, ErrorAction.ERROR));
        // An ERROR on the client Screen target and a prepare error become WARN, a common Level
        // target keeps ERROR, and NONE is never raised.
        assertEquals(ErrorAction.NONE, handler.onApplyError("net.minecraft.client.gui.screens.Screen", failure, info, ErrorAction.NONE));
        assertEquals(List.of("common"), TestMods.reportSection(game, "DIRECT_CLIENT_TARGET"));
    }

    @Test
    void uncleanableModsAreScheduledWithTheirDependents() throws Exception {
        ClassNode widget = provider.getClassNode("com.example.unclean.mixin.WidgetMixin", true);
        ClassNode heir = provider.getClassNode("com.example.heir.mixin.HeirMixin", true);

        // The unclean mixin still implements the client Renderable and the heir mixin still
        // extends another mixin, so neither was cleaned.
        assertTrue(widget.interfaces.contains("net/minecraft/client/gui/components/Renderable"));
        assertEquals("com/example/heir/mixin/ScreenBaseMixin", heir.superName);
        assertEquals(List.of("addon.jar\taddon", "heir.jar\their", "unclean.jar\tunclean"),
                Files.readAllLines(game.resolve("config/client_mixin_intercept-pending-client-mods.txt")));
        assertTrue(Files.exists(game.resolve("mods/unclean.jar")));
        assertTrue(TestMods.reportSection(game, "NORMAL_CLASS_REFERENCE").containsAll(List.of("addon", "heir", "unclean")));
    }

    @Test
    void mixinsThatSelectTheirSideComeBackUnchanged() throws Exception {
        for (String mixin : List.of("SidedMixin", "PseudoMixin", "client.HudMixin")) {
            // Each of the three mixins comes back with its render method untouched.
            assertEquals(List.of("render"), methods(provider.getClassNode("com.example.common.mixin." + mixin, true)), mixin);
        }
    }

    @Test
    void metadataOfClientOnlyClassIsRecoveredFromTheModJar() throws Exception {
        String name = "com.example.unclean.ClientWidgetBase";

        // Without transformers the provider recovers the class's metadata from the mod jar.
        assertEquals("com/example/unclean/ClientWidgetBase", provider.getClassNode(name).name);
        // Asking with transformers run is refused, with a message naming the dedicated-server
        // side.
        RuntimeException refusal = assertThrows(RuntimeException.class, () -> provider.getClassNode(name, true));
        assertTrue(refusal.getMessage().contains("invalid dist DEDICATED_SERVER"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void ordinaryClassLoadedWithClientStructureQuarantinesItsMod() throws Exception {
        // The service's first transformer must target the plain client-screen class for this test
        // to reach it.
        ITransformer<ClassNode> transformer = (ITransformer<ClassNode>) service.transformers().get(0);
        ClassNode screen = TestMods.type("com/example/normal/ClientScreen", "net/minecraft/client/gui/screens/Screen");
        assertTrue(transformer.targets().contains(ITransformer.Target.targetPreClass("com.example.normal.ClientScreen")));

        // Under "computing_frames" the node comes back unchanged and the jar stays.
        assertSame(screen, transformer.transform(screen, () -> "computing_frames"));
        assertTrue(Files.exists(game.resolve("mods/normal.jar")));
        assertSame(screen, transformer.transform(screen, () -> "classloading"));
        // Under "classloading" the same node is returned, but normal.jar becomes normal.client and
        // the mod is reported.
        assertFalse(Files.exists(game.resolve("mods/normal.jar")));
        assertTrue(Files.exists(game.resolve("mods/normal.client")));
        assertTrue(TestMods.reportSection(game, "NORMAL_CLASS_REFERENCE").contains("normal"));
    }
}
