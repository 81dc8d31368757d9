/*
 * Builds test input with the ASM tree API. type makes a bare class, which mixin, onlyInClient,
 * method and modEntrypoint dress with annotations and code; bytes serializes it. jar packs such
 * classes with text entries such as modsToml and mixinConfig output into a mod file, and
 * serverFolder lays out a whole mods folder from them. start runs the registered transformation
 * service on a game folder, and reportSection reads the resulting report back.
 */
package cn.renralia.client_mixin_intercept.transform;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/** Builds the classes, mod jars and server folders that the tests start the mod on. */
final class TestMods {
    /**
     * Internal, slash-separated name used as the client reference inside generated method bodies.
     */
    static final String MINECRAFT = "net/minecraft/client/Minecraft";
    static final String ONLY_IN = "Lnet/minecraftforge/api/distmarker/OnlyIn;";

    private TestMods() {
    }

    /**
     * A public class at the Java 17 class-file version; the name, superclass and interfaces are
     * internal, slash-separated names.
     */
    static ClassNode type(String name, String superName, String... interfaces) {
        ClassNode node = new ClassNode();
        node.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, superName, interfaces);
        return node;
    }

    /** A Mixin class with the given class-name targets. */
    static ClassNode mixin(String name, String... targets) {
        ClassNode node = type(name, "java/lang/Object");
        // Passing false makes the annotation invisible at run time, so it lands in
        // invisibleAnnotations. Its targets are dotted class names, one per array value.
        AnnotationVisitor list = node.visitAnnotation("Lorg/spongepowered/asm/mixin/Mixin;", false).visitArray("targets");
        for (String target : targets) list.visit(null, target);
        list.visitEnd();
        return node;
    }

    static ClassNode onlyInClient(ClassNode node) {
        // Visible, so it lands in the node's visibleAnnotations. The enum value is stored as its
        // descriptor and constant name.
        node.visitAnnotation(ONLY_IN, true).visitEnum("value", "Lnet/minecraftforge/api/distmarker/Dist;", "CLIENT");
        return node;
    }

    /** A static method whose body reads each "owner.field:descriptor" and calls each "owner.method" taking nothing. */
    static MethodNode method(ClassNode node, String name, String descriptor, String... uses) {
        MethodNode method = (MethodNode) node.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, name, descriptor, null, null);
        for (String use : uses) {
            // Splitting on dots and colons gives three parts for "owner.field:descriptor" and two
            // for "owner.method", so owners must be slash-separated. A field read is followed by
            // POP so the stack is empty again at RETURN.
            String[] parts = use.split("[.:]");
            if (parts.length == 3) {
                method.visitFieldInsn(Opcodes.GETSTATIC, parts[0], parts[1], parts[2]);
                method.visitInsn(Opcodes.POP);
            } else {
                // Example: MINECRAFT + ".getInstance" splits into the owner and getInstance, and
                // becomes a static call with descriptor ()V.
                method.visitMethodInsn(Opcodes.INVOKESTATIC, parts[0], parts[1], "()V", false);
            }
        }
        method.visitInsn(Opcodes.RETURN);
        // The zeros are placeholders; bytes uses COMPUTE_MAXS, which works out the real stack and
        // local sizes.
        method.visitMaxs(0, 0);
        return method;
    }

    /**
     * A @Mod(modId) class whose constructor checks FMLEnvironment.dist against Dist.CLIENT and holds a refusal
     * message; with throwsRefusal it also creates an UnsupportedOperationException.
     */
    static ClassNode modEntrypoint(String name, String modId, boolean throwsRefusal) {
        ClassNode entrypoint = type(name, "java/lang/Object");
        entrypoint.visitAnnotation("Lnet/minecraftforge/fml/common/Mod;", true).visit("value", modId);
        MethodNode constructor = method(entrypoint, "<init>", "()V",
                "net/minecraftforge/fml/loading/FMLEnvironment.dist:Lnet/minecraftforge/api/distmarker/Dist;",
                "net/minecraftforge/api/distmarker/Dist.CLIENT:Lnet/minecraftforge/api/distmarker/Dist;");
        // insert puts each node at the very start of the list. With throwsRefusal the body
        // therefore reads NEW, then the message LDC, then the two field reads and RETURN.
        constructor.instructions.insert(new LdcInsnNode("Client only mod, refusing to load on a server"));
        if (throwsRefusal) {
            constructor.instructions.insert(new TypeInsnNode(Opcodes.NEW, "java/lang/UnsupportedOperationException"));
        }
        return entrypoint;
    }

    static byte[] bytes(ClassNode node) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /** A mods.toml declaring modId, with a mandatory dependency for each "target:SIDE". */
    static String modsToml(String modId, String... dependencies) {
        // Example: modsToml("dependent", "tomlclient:SERVER") gives a [[mods]] block for dependent
        // and one [[dependencies.dependent]] block. That block has modId tomlclient, mandatory
        // true and side SERVER.
        StringBuilder toml = new StringBuilder("[[mods]]\nmodId = \"" + modId + "\"\n");
        for (String dependency : dependencies) {
            String[] parts = dependency.split(":");
            toml.append("[[dependencies.").append(modId).append("]]\nmodId = \"").append(parts[0])
                    .append("\"\nmandatory = true\nside = \"").append(parts[1]).append("\"\n");
        }
        return toml.toString();
    }

    /** Writes a jar: each ClassNode stands alone, any other entry is a name followed by its String or byte[] contents. */
    static Path jar(Path file, Object... entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file))) {
            for (int index = 0; index < entries.length; index++) {
                byte[] contents;
                if (entries[index] instanceof ClassNode node) {
                    jar.putNextEntry(new JarEntry(node.name + ".class"));
                    contents = bytes(node);
                } else {
                    // Reading the name moves index on to its contents, so each pair takes two
                    // slots. A name with nothing after it runs past the array, and contents that
                    // are neither String nor byte[] fail the cast.
                    jar.putNextEntry(new JarEntry((String) entries[index++]));
                    contents = entries[index] instanceof String text ? text.getBytes(StandardCharsets.UTF_8) : (byte[]) entries[index];
                }
                jar.write(contents);
            }
        }
        return file;
    }

    static String mixinConfig(String packageName, String section, String... mixins) {
        // Example: mixinConfig("com.example.heir.mixin", "mixins", "HeirMixin") gives {"package":
        // "com.example.heir.mixin", "mixins": ["HeirMixin"]}. Nothing is escaped, and with no
        // mixins the list holds one empty string.
        return "{\"package\": \"" + packageName + "\", \"" + section + "\": [\"" + String.join("\", \"", mixins) + "\"]}";
    }

    /**
     * A server folder with normalClassHandling=true and a mod for each job: common (a Mixin to sanitize, one with a
     * client target, three trusted ones), unclean (a Mixin that cannot be cleaned, over a client-only superclass) with
     * addon needing it, heir (a Mixin extending a client-target one), normal (an ordinary class with client structure), clientonly (declared) with needsclientonly.
     */
    static Path serverFolder(Path game) throws IOException {
        Path mods = game.resolve("mods");
        String level = "net.minecraft.world.level.Level";
        ClassNode levelMixin = mixin("com/example/common/mixin/LevelMixin", level);
        // LevelMixin reaches the client in three ways: a static field of Minecraft's type, render
        // calling Minecraft.getInstance, and renderLater calling render. tick touches nothing.
        levelMixin.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "minecraft", "L" + MINECRAFT + ";", null, null);
        method(levelMixin, "render", "()V", MINECRAFT + ".getInstance");
        method(levelMixin, "renderLater", "()V", "com/example/common/mixin/LevelMixin.render");
        method(levelMixin, "tick", "()V");
        ClassNode screenMixin = mixin("com/example/common/mixin/ScreenMixin", "net.minecraft.client.gui.screens.Screen");
        method(screenMixin, "render", "()V", MINECRAFT + ".getInstance");
        ClassNode pseudoMixin = mixin("com/example/common/mixin/PseudoMixin", level);
        // PseudoMixin carries @Pseudo, HudMixin sits in a client subpackage, and SidedMixin is
        // listed under the config's client section. Each of them makes the same client call.
        pseudoMixin.visitAnnotation("Lorg/spongepowered/asm/mixin/Pseudo;", false);
        method(pseudoMixin, "render", "()V", MINECRAFT + ".getInstance");
        ClassNode clientPackageMixin = mixin("com/example/common/mixin/client/HudMixin", level);
        method(clientPackageMixin, "render", "()V", MINECRAFT + ".getInstance");
        ClassNode clientSectionMixin = mixin("com/example/common/mixin/SidedMixin", level);
        method(clientSectionMixin, "render", "()V", MINECRAFT + ".getInstance");
        jar(mods.resolve("common.jar"), "META-INF/mods.toml", modsToml("common"),
                "common.mixins.json", "{\"package\": \"com.example.common.mixin\", \"mixins\": [\"LevelMixin\", \"ScreenMixin\", \"PseudoMixin\", \"client.HudMixin\"], \"client\": [\"SidedMixin\"]}",
                levelMixin, screenMixin, pseudoMixin, clientPackageMixin, clientSectionMixin);

        ClassNode widgetMixin = mixin("com/example/unclean/mixin/WidgetMixin", level);
        // The superclass is replaced by a class in the same jar marked @OnlyIn(Dist.CLIENT), and a
        // client interface is added.
        widgetMixin.superName = "com/example/unclean/ClientWidgetBase";
        widgetMixin.interfaces.add("net/minecraft/client/gui/components/Renderable");
        jar(mods.resolve("unclean.jar"), "META-INF/mods.toml", modsToml("unclean"),
                "unclean.mixins.json", mixinConfig("com.example.unclean.mixin", "mixins", "WidgetMixin"),
                widgetMixin, onlyInClient(type("com/example/unclean/ClientWidgetBase", "java/lang/Object")));
        ClassNode heirMixin = mixin("com/example/heir/mixin/HeirMixin", level);
        // HeirMixin's superclass is another Mixin in the jar, whose target is the client Screen
        // class.
        heirMixin.superName = "com/example/heir/mixin/ScreenBaseMixin";
        jar(mods.resolve("heir.jar"), "META-INF/mods.toml", modsToml("heir"),
                "heir.mixins.json", mixinConfig("com.example.heir.mixin", "mixins", "HeirMixin"),
                heirMixin, mixin("com/example/heir/mixin/ScreenBaseMixin", "net.minecraft.client.gui.screens.Screen"));
        jar(mods.resolve("addon.jar"), "META-INF/mods.toml", modsToml("addon", "unclean:BOTH"));
        jar(mods.resolve("normal.jar"), "META-INF/mods.toml", modsToml("normal"),
                type("com/example/normal/ClientScreen", "net/minecraft/client/gui/screens/Screen"));
        // clientonly needs minecraft and forge only on the client, and needsclientonly depends on
        // it for both sides.
        jar(mods.resolve("clientonly.jar"), "META-INF/mods.toml", modsToml("clientonly", "minecraft:CLIENT", "forge:CLIENT"));
        jar(mods.resolve("needsclientonly.jar"), "META-INF/mods.toml", modsToml("needsclientonly", "clientonly:BOTH"));
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/client_mixin_intercept.properties"), "normalClassHandling=true\n");
        return game;
    }

    /** The mod ids listed under a section of the game folder's ClientMixinMod.txt. */
    static List<String> reportSection(Path game, String section) throws IOException {
        List<String> lines = Files.readAllLines(game.resolve("ClientMixinMod.txt"));
        List<String> modIds = new ArrayList<>();
        // Reading starts just after the header and stops at the first blank line or the end. A
        // missing header gives index -1, so lines from the top are returned instead. Example:
        // "[A]", "x", "", "[B]" with section A gives [x].
        for (int index = lines.indexOf("[" + section + "]") + 1; index < lines.size() && !lines.get(index).isEmpty(); index++) {
            modIds.add(lines.get(index));
        }
        return modIds;
    }

    /** Starts the service that META-INF/services registers on a game folder, in ModLauncher's calls. */
    static ITransformationService start(Path game, String launchTarget) throws Exception {
        IEnvironment environment = new IEnvironment() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<T> getProperty(Key<T> key) {
                // Answers GAMEDIR with the game folder and every other key with the launch target
                // string, through an unchecked cast.
                return Optional.of((T) (key.equals(Keys.GAMEDIR.get()) ? game : launchTarget));
            }
        };
        // Only the provider whose type is the mod's service is taken, so other registered services
        // are ignored; orElseThrow fails the test if none is found.
        ITransformationService service = ServiceLoader.load(ITransformationService.class).stream()
                .filter(provider -> provider.type() == ClientMixinInterceptTransformationService.class)
                .findFirst().orElseThrow().get();
        service.initialize(environment);
        // onLoad gets a set holding only this service's own name, and any
        // IncompatibleEnvironmentException it throws reaches the test.
        service.onLoad(environment, Set.of(service.name()));
        return service;
    }
}
