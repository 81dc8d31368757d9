/*
 * Runs the host's share of a Forge dedicated-server start against a real game directory, so the
 * mod's transformation service, Mixin bytecode provider and error handler act on the jars in
 * mods/. main sets Forge's side and paths, then initializes and loads every ModLauncher
 * transformation service. It then collects class bytes and Mixin configs from mods/ and asks
 * Mixin's provider for each listed mixin. Every other class goes to each transformer that targets
 * it and votes yes, and the mod is constructed. The provider is fetched only after every service's
 * onLoad has run, so it is whatever those services left in place.
 */
package cn.renralia.client_mixin_intercept.example;

import cn.renralia.client_mixin_intercept.Client_mixin_intercept;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.MixinService;

/**
 * Plays the part of a Forge dedicated server on a game directory, in the hosts' order: Forge's
 * loader, ModLauncher, mod discovery, Mixin, class loading, mod construction. Only the host's part
 * is done here; the mod's own classes do the rest. Arguments: the game directory, then optionally
 * the launch target ("forgeserver" when absent).
 */
public final class ServerLaunchExample {
    private ServerLaunchExample() {
    }

    /**
     * The unchecked and raw warnings come from the Optional cast in getProperty and the raw List
     * cast of each service's transformers.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void main(String[] args) throws Exception {
        // args[0] is required; normalizing the absolute path makes the directory handed to
        // FMLPaths and ModLauncher the same resolved path.
        Path gameDirectory = Path.of(args[0]).toAbsolutePath().normalize();
        // The target also picks the side below: any value containing "server" in any case, such as
        // "forgeserver", gives DEDICATED_SERVER, and anything else, such as "forgeclient", gives
        // CLIENT.
        String launchTarget = args.length > 1 ? args[1] : "forgeserver";
        Path modsDirectory = gameDirectory.resolve("mods");

        // 1. Forge's loader: the side and the game directory.
        FMLEnvironment.dist = launchTarget.toLowerCase(Locale.ROOT).contains("server") ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        FMLPaths.loadAbsolutePaths(gameDirectory);

        // 2. ModLauncher: every transformation service that META-INF/services registers.
        Map<IEnvironment.Key<?>, Object> properties = Map.of(
                IEnvironment.Keys.LAUNCHTARGET.get(), launchTarget, IEnvironment.Keys.GAMEDIR.get(), gameDirectory);
        // Answers only the launch target and game directory keys from properties; every other key
        // yields an empty Optional.
        IEnvironment environment = new IEnvironment() {
            @Override
            public <T> Optional<T> getProperty(Key<T> key) {
                return Optional.ofNullable((T) properties.get(key));
            }
        };
        List<ITransformationService> services = new ArrayList<>();
        // Both hasNext and next can throw ServiceConfigurationError for a bad provider entry, so
        // the calls sit inside the try and that entry is logged and skipped while the loop moves
        // on to the rest.
        Iterator<ITransformationService> found = ServiceLoader.load(ITransformationService.class).iterator();
        while (true) {
            try {
                if (!found.hasNext()) break;
                services.add(found.next());
            } catch (ServiceConfigurationError error) {
                System.out.println("Skipped a transformation service: " + error);
            }
        }
        // All names are gathered before any onLoad because onLoad receives the full set; the
        // LinkedHashSet keeps discovery order and drops a repeated name.
        Set<String> names = new LinkedHashSet<>();
        for (ITransformationService service : services) {
            names.add(service.name());
            System.out.println("Transformation service " + service.name());
            // Every service is initialized in this first pass before any of them is loaded in the
            // second.
            service.initialize(environment);
        }
        List<ITransformer<ClassNode>> transformers = new ArrayList<>();
        for (ITransformationService service : services) {
            service.onLoad(environment, names);
            // The raw cast treats every returned transformer as a ClassNode transformer, which
            // step 5 relies on when it passes ClassNodes.
            transformers.addAll((List) service.transformers());
        }

        // 3. Mod discovery: the jars still in mods/ go on the class loader that Mixin reads through.
        List<URL> urls = new ArrayList<>();
        // A TreeMap gives step 5 class names in sorted order; a class present in two jars keeps
        // the bytes from the jar that sorts later.
        Map<String, byte[]> classes = new TreeMap<>();
        List<JsonObject> mixinConfigs = new ArrayList<>();
        for (Path jar : files(modsDirectory)) {
            // Files without the .jar suffix, such as a renamed "x.client", are neither put on the
            // class loader nor scanned.
            if (!jar.getFileName().toString().endsWith(".jar")) continue;
            urls.add(jar.toUri().toURL());
            try (JarFile file = new JarFile(jar.toFile())) {
                for (JarEntry entry : Collections.list(file.entries())) {
                    String name = entry.getName();
                    if (name.endsWith(".class")) {
                        // The entry "com/example/A.class" becomes the key "com.example.A"; jars
                        // nested inside a jar are not opened here.
                        classes.put(name.substring(0, name.length() - ".class".length()).replace('/', '.'), file.getInputStream(entry).readAllBytes());
                    } else if (name.endsWith(".json") && name.toLowerCase(Locale.ROOT).contains("mixin")) {
                        // Any JSON entry whose path contains "mixin" in any case is parsed as a
                        // Mixin config.
                        mixinConfigs.add(JsonParser.parseReader(new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8)).getAsJsonObject());
                    }
                }
            }
        }
        // The mod jars are layered over this class's loader and made the context loader, so
        // lookups through it see both the mod jars and the launcher's own classes.
        ClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ServerLaunchExample.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);

        // 4. Mixin on a dedicated server: the "mixins" and "server" sections of each config.
        IClassBytecodeProvider provider = MixinService.getService().getBytecodeProvider();
        // Records every listed mixin name, so step 5 leaves those classes to Mixin.
        Set<String> mixins = new LinkedHashSet<>();
        for (JsonObject config : mixinConfigs) {
            // Only the sections a dedicated server applies are read; "client" sections are never
            // loaded here. With "package": "com.example" and an entry "A", the mixin is
            // "com.example.A".
            for (String section : List.of("mixins", "server")) {
                if (!config.has(section)) continue;
                for (JsonElement entry : config.getAsJsonArray(section)) {
                    String mixin = config.get("package").getAsString() + "." + entry.getAsString();
                    mixins.add(mixin);
                    try {
                        loadMixin(provider, loader, mixin);
                    } catch (Exception | LinkageError failure) {
                        System.out.println("Mixin " + mixin + " failed: " + failure);
                    }
                }
            }
        }

        // 5. ModLauncher's class loading: the other classes that a transformer targets.
        ITransformerVotingContext classLoading = () -> "classloading";
        for (Map.Entry<String, byte[]> entry : classes.entrySet()) {
            if (mixins.contains(entry.getKey())) continue;
            for (ITransformer<ClassNode> transformer : transformers) {
                if (transformer.targets().contains(ITransformer.Target.targetPreClass(entry.getKey()))
                        && transformer.castVote(classLoading) == TransformerVoteResult.YES) {
                    System.out.println("Class loading " + entry.getKey() + " through " + transformer.getClass().getSimpleName());
                    // Each call gets a freshly read ClassNode, so one transformer's changes never
                    // reach the next; the result is dropped because only the side effects, such as
                    // renamed jars, are observed afterwards.
                    transformer.transform(read(entry.getValue()), classLoading);
                }
            }
        }

        // 6. Forge's mod construction.
        new Client_mixin_intercept();

        // 7. What is left.
        System.out.println("Files in mods/: " + files(modsDirectory).stream().map(path -> path.getFileName().toString()).toList());
        // The report is looked for directly in the game directory, where the mod's report is
        // written.
        Path report = gameDirectory.resolve("ClientMixinMod.txt");
        System.out.println(Files.isRegularFile(report) ? Files.readString(report) : "No ClientMixinMod.txt");
    }

    private static void loadMixin(IClassBytecodeProvider provider, ClassLoader loader, String mixin) throws Exception {
        ClassNode node = provider.getClassNode(mixin, true);
        System.out.println("Mixin " + mixin + ": fields " + node.fields.stream().map(field -> field.name).toList()
                + ", methods " + node.methods.stream().map(method -> method.name + method.desc).toList());
        // java/lang/Object is skipped since every class without a declared parent names it.
        if (node.superName != null && !"java/lang/Object".equals(node.superName)) {
            System.out.println("  superclass " + provider.getClassNode(node.superName).name);
        }
        // A proxy IMixinInfo that answers getClassName and getName with the mixin name and returns
        // null for every other call.
        IMixinInfo info = (IMixinInfo) Proxy.newProxyInstance(loader, new Class<?>[] {IMixinInfo.class},
                (proxy, method, arguments) -> "getClassName".equals(method.getName()) || "getName".equals(method.getName()) ? mixin : null);
        for (String target : targets(node)) {
            try {
                // initialize=false only checks that the class exists, without running its static
                // initializers.
                Class.forName(target, false, loader);
            } catch (ClassNotFoundException missing) {
                for (String handlerName : Mixins.getErrorHandlerClasses()) {
                    // Each handler class is instantiated fresh through its public no-argument
                    // constructor for every missing target.
                    IMixinErrorHandler handler = (IMixinErrorHandler) Class.forName(handlerName, true, loader)
                            .getConstructor().newInstance();
                    System.out.println("  target " + target + " missing: " + handlerName + " answers "
                            + handler.onApplyError(target, missing, info, IMixinErrorHandler.ErrorAction.ERROR));
                }
            }
        }
    }

    private static List<String> targets(ClassNode node) {
        List<String> targets = new ArrayList<>();
        for (AnnotationNode annotation : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations) {
            // A @Mixin with no values contributes no targets.
            if (!"Lorg/spongepowered/asm/mixin/Mixin;".equals(annotation.desc) || annotation.values == null) continue;
            for (int index = 0; index < annotation.values.size(); index += 2) {
                if (!List.of("value", "targets").contains(annotation.values.get(index))) continue;
                for (Object value : (List<?>) annotation.values.get(index + 1)) {
                    targets.add(value instanceof Type type ? type.getClassName() : ((String) value).replace('/', '.'));
                }
            }
        }
        return targets;
    }

    private static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        // Flags 0 keep method code, frames and debug information in the node.
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    /**
     * Gives an empty list when the directory is absent, and names in sorted order otherwise, so
     * jar order and printed output repeat from run to run; the try closes the directory stream.
     */
    private static List<Path> files(Path directory) throws Exception {
        if (!Files.isDirectory(directory)) return List.of();
        try (Stream<Path> files = Files.list(directory)) {
            return files.sorted().toList();
        }
    }
}
