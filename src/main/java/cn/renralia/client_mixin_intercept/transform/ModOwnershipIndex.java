/*
 * Builds a lookup of which mods own which classes by walking a mods directory for jars that carry
 * META-INF/mods.toml, reading mod ids and dependency entries with line-based regexes, and
 * recursing into jars nested inside them. Scan results accumulate in a mutable IndexData, then
 * freeze decides which jars are wholly client-only and copies everything into immutable
 * collections held by the index. Class names are stored dotted, and lookups accept either slash or
 * dotted form. With normal class data enabled, class bytes are also searched for client-only
 * constant strings and for a constructor that refuses to run outside the client.
 */
package cn.renralia.client_mixin_intercept.transform;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

final class ModOwnershipIndex {
    /**
     * Only lowercase ids of 2 to 64 characters that start with a letter are captured, with an
     * optional trailing comment; for example, modId="examplemod" # main yields examplemod, while
     * modId="Example" does not match because this pattern, unlike the next two, is case-sensitive.
     */
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*[\\\"']([a-z][a-z0-9_]{1,63})[\\\"']\\s*(?:#.*)?$");
    private static final Pattern MANDATORY = Pattern.compile("^\\s*mandatory\\s*=\\s*(true|false)\\s*(?:#.*)?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern SIDE = Pattern.compile("^\\s*side\\s*=\\s*[\\\"'](CLIENT|SERVER|BOTH)[\\\"']\\s*(?:#.*)?$", Pattern.CASE_INSENSITIVE);
    /**
     * Matches array headers such as [[dependencies.examplemod]] or [[dependencies."examplemod"]];
     * group 1 is the mod that declares the dependency, not its target.
     */
    private static final Pattern DEPENDENCY_SECTION = Pattern.compile("^\\s*\\[\\[\\s*dependencies\\.[\\\"']?([a-z][a-z0-9_]{1,63})[\\\"']?\\s*]]\\s*(?:#.*)?$");
    /**
     * Searched with find over the raw JSON text rather than parsed, so the key-value pair counts
     * wherever it appears in the file.
     */
    private static final Pattern FABRIC_CLIENT_ENVIRONMENT = Pattern.compile("[\\\"']environment[\\\"']\\s*:\\s*[\\\"']client[\\\"']", Pattern.CASE_INSENSITIVE);
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";
    // Raw constant-pool substrings that indicate a class touches client-only code.
    private static final List<String> CLIENT_MARKERS = List.of(
            "net/minecraft/client/", "net.minecraftforge.client.", "net/minecraftforge/client/",
            "net.minecraft.client.", "com/mojang/blaze3d/", "com.mojang.blaze3d.",
            "com/mojang/realmsclient/", "com.mojang.realmsclient.",
            "org/lwjgl/", "org.lwjgl.",
            "net/minecraftforge/api/distmarker/OnlyIn", "net/neoforged/api/distmarker/OnlyIn",
            "net/fabricmc/api/Environment");

    /**
     * Dotted class name to the mod ids of every jar, top-level or nested, that contains a class of
     * that name.
     */
    private final Map<String, Set<String>> classOwners;
    /**
     * Like classOwners but filled only from classes stored directly in the outer jars on disk.
     */
    private final Map<String, Set<String>> topLevelClassOwners;
    /**
     * First source seen for each class name; later duplicates are ignored by putIfAbsent.
     */
    private final Map<String, RawClassSource> rawClassSources;
    /**
     * Classes whose bytes contain one of CLIENT_MARKERS; filled only when normal class data is
     * scanned.
     */
    private final Set<String> normalClassCandidates;
    /**
     * Mods found inside nested jars are mapped to the outer jar on disk, since a nested jar has no
     * path of its own.
     */
    private final Map<String, Set<Path>> modJarPaths;
    /**
     * Keys are absolute, normalized paths of outer jars only; values are their top-level mod ids.
     */
    private final Map<Path, Set<String>> jarModIds;
    /**
     * Reverse edges: a dependency target maps to the mods that mandatorily need it on a side other
     * than CLIENT.
     */
    private final Map<String, Set<String>> mandatoryServerDependents;
    private final Set<String> declaredClientOnlyModIds;

    private ModOwnershipIndex(
            Map<String, Set<String>> classOwners,
            Map<String, Set<String>> topLevelClassOwners,
            Map<String, RawClassSource> rawClassSources,
            Set<String> normalClassCandidates,
            Map<String, Set<Path>> modJarPaths,
            Map<Path, Set<String>> jarModIds,
            Map<String, Set<String>> mandatoryServerDependents,
            Set<String> declaredClientOnlyModIds) {
        // Everything is copied into immutable collections, so later changes to the scan
        // accumulator cannot reach the index and callers cannot modify the returned sets.
        this.classOwners = immutableSetMap(classOwners);
        this.topLevelClassOwners = immutableSetMap(topLevelClassOwners);
        this.rawClassSources = Map.copyOf(rawClassSources);
        this.normalClassCandidates = Set.copyOf(normalClassCandidates);
        this.modJarPaths = immutableSetMap(modJarPaths);
        this.jarModIds = immutableSetMap(jarModIds);
        this.mandatoryServerDependents = immutableSetMap(mandatoryServerDependents);
        this.declaredClientOnlyModIds = Set.copyOf(declaredClientOnlyModIds);
    }

    static ModOwnershipIndex scan(Path modsDirectory) {
        // Defaults to reading class bytes, so marker and entrypoint detection are on.
        return scan(modsDirectory, true);
    }

    /**
     * Passing false skips reading class bytes, so no marker candidates, no entrypoint-based
     * client-only detection and no raw sources for nested classes are produced; top-level raw
     * sources are still recorded because they hold only a path. A missing directory yields an
     * empty index.
     */
    static ModOwnershipIndex scan(Path modsDirectory, boolean includeNormalClassData) {
        IndexData data = new IndexData();
        if (!Files.isDirectory(modsDirectory)) {
            return data.freeze();
        }

        List<Path> jars = new ArrayList<>();
        // The walk descends at most four levels; if it fails partway, the error is logged and the
        // jars collected before the failure are still indexed.
        try (Stream<Path> paths = Files.walk(modsDirectory, 4)) {
            paths.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .forEach(jars::add);
        } catch (IOException | UncheckedIOException exception) {
            ClientMixinInterceptTransformationService.LOGGER.error("Could not enumerate mods in {}", modsDirectory, exception);
        }

        // Sorting fixes the indexing order, which matters because rawClassSources keeps the first
        // jar that supplies a class name.
        Collections.sort(jars);
        for (Path jarPath : jars) {
            indexJar(jarPath.toAbsolutePath().normalize(), data, includeNormalClassData);
        }
        return data.freeze();
    }

    Set<String> modIdsForClass(String className) {
        // Unknown classes give an empty set rather than null.
        return classOwners.getOrDefault(className.replace('/', '.'), Set.of());
    }

    Set<String> topLevelModIdsForClass(String className) {
        return topLevelClassOwners.getOrDefault(className.replace('/', '.'), Set.of());
    }

    /**
     * Each call re-reads the bytes and parses a fresh ClassNode, so callers may modify the result;
     * read or parse failures are logged at debug and return null, exactly like an unindexed class.
     */
    ClassNode rawClassNode(String className) {
        RawClassSource source = rawClassSources.get(className.replace('/', '.'));
        if (source == null) {
            return null;
        }
        try {
            ClassNode node = new ClassNode();
            new ClassReader(source.read()).accept(node, 0);
            return node;
        } catch (IOException | RuntimeException exception) {
            ClientMixinInterceptTransformationService.LOGGER.debug("Could not read raw class {}", className, exception);
            return null;
        }
    }

    Set<String> normalClassCandidates() {
        return normalClassCandidates;
    }

    Set<String> declaredClientOnlyModIds() {
        return declaredClientOnlyModIds;
    }

    Set<Path> jarPathsForModIds(Set<String> modIds) {
        Set<Path> result = new HashSet<>();
        // Unknown mod ids contribute nothing, so an empty or unmatched input returns an empty set.
        for (String modId : modIds) result.addAll(modJarPaths.getOrDefault(modId, Set.of()));
        return Set.copyOf(result);
    }

    Set<String> modIdsForJar(Path jarPath) {
        // The path is normalized the same way as during indexing, so relative or unnormalized
        // paths still find their entry.
        return jarModIds.getOrDefault(jarPath.toAbsolutePath().normalize(), Set.of());
    }

    // Breadth-first walk collecting every mod that mandatorily depends (server side) on one of the roots.
    Set<String> mandatoryServerDependentClosure(Set<String> roots) {
        // The roots themselves are always part of the result. For example, roots {a}, where b
        // mandatorily needs a and c needs b, yield {a, b, c}. The growing list acts as a queue,
        // and add returning false stops cycles from being revisited.
        Set<String> result = new TreeSet<>(roots);
        List<String> queue = new ArrayList<>(roots);
        for (int index = 0; index < queue.size(); index++) {
            String dependency = queue.get(index);
            for (String dependent : mandatoryServerDependents.getOrDefault(dependency, Set.of())) {
                if (result.add(dependent)) queue.add(dependent);
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Reads only the top-level mods.toml, ignoring nested jars; a missing file or any I/O failure
     * gives an empty set.
     */
    static Set<String> readModIds(Path jarPath) {
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            JarEntry modsToml = jar.getJarEntry("META-INF/mods.toml");
            if (modsToml == null) return Set.of();
            try (InputStream stream = jar.getInputStream(modsToml)) {
                return readMetadata(stream).modIds();
            }
        } catch (IOException exception) {
            return Set.of();
        }
    }

    /**
     * Jars without mods.toml, or whose mods.toml lists no ids under [[mods]], are skipped
     * entirely, including their classes and nested jars.
     */
    private static void indexJar(Path jarPath, IndexData data, boolean includeNormalClassData) {
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            JarEntry modsToml = jar.getJarEntry("META-INF/mods.toml");
            if (modsToml == null) {
                return;
            }

            ModMetadata metadata;
            try (InputStream stream = jar.getInputStream(modsToml)) {
                metadata = readMetadata(stream);
            }
            if (metadata.modIds().isEmpty()) {
                return;
            }
            data.addTopLevelMetadata(jarPath, metadata);
            // A jar becomes a client-only candidate through any of three routes: client-side
            // minecraft and forge dependencies in mods.toml, a client environment in
            // fabric.mod.json, or a refusing @Mod constructor found below.
            data.addClientOnlyCandidates(jarPath, metadata.declaredClientOnlyModIds());
            JarEntry fabricMetadata = jar.getJarEntry("fabric.mod.json");
            if (fabricMetadata != null) {
                try (InputStream stream = jar.getInputStream(fabricMetadata)) {
                    if (isFabricClientOnly(stream.readAllBytes())) {
                        // The Fabric marker makes every mod id in the jar a candidate at once.
                        data.addClientOnlyCandidates(jarPath, metadata.modIds());
                    }
                }
            }

            for (JarEntry entry : Collections.list(jar.entries())) {
                if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
                    String name = className(entry.getName());
                    // Each class is attributed to all mod ids of the jar, so a jar with two mods
                    // gives both ids to every class.
                    data.classOwners.computeIfAbsent(name, ignored -> new HashSet<>()).addAll(metadata.modIds());
                    data.topLevelClassOwners.computeIfAbsent(name, ignored -> new HashSet<>()).addAll(metadata.modIds());
                    // Top-level sources store only the path and entry name, and the bytes are
                    // re-read on demand.
                    data.rawClassSources.putIfAbsent(name, new RawClassSource(jarPath, entry.getName(), null));
                    byte[] classBytes = null;
                    if (includeNormalClassData) {
                        try (InputStream stream = jar.getInputStream(entry)) {
                            classBytes = stream.readAllBytes();
                        }
                        if (containsClientMarker(classBytes)) {
                            data.normalClassCandidates.add(name);
                        }
                        // Only the single id named in the class's @Mod annotation becomes a
                        // candidate, and only if the jar's mods.toml declares it.
                        serverRefusingEntrypointModId(classBytes, metadata.modIds())
                                .ifPresent(modId -> data.addClientOnlyCandidates(jarPath, Set.of(modId)));
                    }
                }
            }

            // A second pass over all entries handles nested jars after the outer jar's classes
            // have been attributed.
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (!entry.isDirectory() && entry.getName().endsWith(".jar")) {
                    try (InputStream nested = jar.getInputStream(entry)) {
                        indexNestedJar(nested, jarPath, metadata.modIds(), data, includeNormalClassData);
                    }
                }
            }
        } catch (IOException exception) {
            // An I/O failure leaves whatever this jar had already added in place and continues
            // with the next jar.
            ClientMixinInterceptTransformationService.LOGGER.warn("Could not index mod jar {}", jarPath, exception);
        }
    }

    /**
     * JarInputStream is read in one sequential pass, so class and nested jar bytes are buffered
     * until mods.toml, which may come later, has been seen. Nested classes go only into
     * classOwners, never topLevelClassOwners, and a nested jar's dependencies and client-only
     * declarations are not recorded.
     */
    private static void indexNestedJar(
            InputStream input, Path outerJarPath, Set<String> fallbackModIds, IndexData data,
            boolean includeNormalClassData) throws IOException {
        byte[] modsToml = null;
        List<IndexedClass> classes = new ArrayList<>();
        List<byte[]> nestedJars = new ArrayList<>();

        try (JarInputStream jar = new JarInputStream(input)) {
            JarEntry entry;
            while ((entry = jar.getNextJarEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                if ("META-INF/mods.toml".equals(entry.getName())) {
                    modsToml = jar.readAllBytes();
                } else if (entry.getName().endsWith(".class")) {
                    classes.add(new IndexedClass(className(entry.getName()), jar.readAllBytes()));
                } else if (entry.getName().endsWith(".jar")) {
                    nestedJars.add(jar.readAllBytes());
                }
            }
        }

        // Nested jars without their own mod ids are attributed to the enclosing mod.
        ModMetadata metadata = modsToml == null
                ? ModMetadata.fallback(fallbackModIds)
                : readMetadata(new ByteArrayInputStream(modsToml));
        // A mods.toml with no [[mods]] ids also falls back to the enclosing ids.
        if (metadata.modIds().isEmpty()) {
            metadata = ModMetadata.fallback(fallbackModIds);
        }
        // Only maps the nested mod ids to the outer jar's path on disk.
        data.addNestedMetadata(outerJarPath, metadata);

        for (IndexedClass indexedClass : classes) {
            data.classOwners.computeIfAbsent(indexedClass.name(), ignored -> new HashSet<>()).addAll(metadata.modIds());
            if (includeNormalClassData) {
                // Nested raw sources keep the bytes in memory because they cannot be reopened by
                // path.
                data.rawClassSources.putIfAbsent(indexedClass.name(), new RawClassSource(null, null, indexedClass.bytes()));
                if (containsClientMarker(indexedClass.bytes())) {
                    data.normalClassCandidates.add(indexedClass.name());
                }
            }
        }
        for (byte[] nestedJar : nestedJars) {
            // Deeper levels inherit this jar's ids when they lack their own, so attribution passes
            // down through any nesting depth.
            indexNestedJar(new ByteArrayInputStream(nestedJar), outerJarPath, metadata.modIds(), data, includeNormalClassData);
        }
    }

    private static boolean isFabricClientOnly(byte[] contents) {
        return FABRIC_CLIENT_ENVIRONMENT.matcher(new String(contents, StandardCharsets.UTF_8)).find();
    }

    private static boolean containsClientMarker(byte[] contents) {
        // ISO-8859-1 maps each byte to exactly one char, so ASCII names stored in the constant
        // pool can be found by substring search; a hit anywhere in the file counts, including
        // string literals.
        String constants = new String(contents, StandardCharsets.ISO_8859_1);
        for (String marker : CLIENT_MARKERS) if (constants.contains(marker)) return true;
        return false;
    }

    private static Optional<String> serverRefusingEntrypointModId(byte[] contents, Set<String> availableModIds) {
        String constants = new String(contents, StandardCharsets.ISO_8859_1);
        // A cheap substring check avoids a full ASM parse for classes that never mention the @Mod
        // type.
        if (!constants.contains("net/minecraftforge/fml/common/Mod")) return Optional.empty();
        try {
            ClassNode node = new ClassNode();
            new ClassReader(contents).accept(node, 0);
            String modId = modAnnotationValue(node.visibleAnnotations);
            if (modId == null) modId = modAnnotationValue(node.invisibleAnnotations);
            // A missing id, or one the jar's mods.toml does not list, is ignored; malformed class
            // bytes are also treated as no match.
            if (modId == null || !availableModIds.contains(modId)) return Optional.empty();
            return isServerRefusingModEntrypoint(node) ? Optional.of(modId) : Optional.empty();
        } catch (RuntimeException exception) {
            return Optional.empty();
        }
    }

    private static String modAnnotationValue(List<AnnotationNode> annotations) {
        if (annotations == null) return null;
        for (AnnotationNode annotation : annotations) {
            if (!MOD_ANNOTATION.equals(annotation.desc) || annotation.values == null) continue;
            // Annotation values alternate between name and value.
            for (int index = 0; index + 1 < annotation.values.size(); index += 2) {
                if ("value".equals(annotation.values.get(index)) && annotation.values.get(index + 1) instanceof String modId) {
                    return modId;
                }
            }
        }
        return null;
    }

    // Detects a constructor that checks FMLEnvironment.dist against Dist.CLIENT and throws an
    // UnsupportedOperationException with a client/server refusal message.
    private static boolean isServerRefusingModEntrypoint(ClassNode node) {
        // The four flags accumulate across all constructors together, so the field reads, the
        // exception type and the message need not share a constructor or appear in any order. For
        // example, "Client-only mod refused on server" sets refusal, while "This mod is client
        // only" does not, because it lacks "server".
        boolean environment = false;
        boolean client = false;
        boolean refusal = false;
        boolean exception = false;
        for (MethodNode method : node.methods) {
            if (!"<init>".equals(method.name)) continue;
            for (var instruction : method.instructions) {
                if (instruction instanceof FieldInsnNode field) {
                    environment |= "net/minecraftforge/fml/loading/FMLEnvironment".equals(field.owner)
                            && "dist".equals(field.name);
                    client |= "net/minecraftforge/api/distmarker/Dist".equals(field.owner)
                            && "CLIENT".equals(field.name);
                } else if (instruction instanceof TypeInsnNode type) {
                    exception |= "java/lang/UnsupportedOperationException".equals(type.desc);
                } else if (instruction instanceof LdcInsnNode constant && constant.cst instanceof String message) {
                    String lower = message.toLowerCase(Locale.ROOT);
                    refusal |= lower.contains("client") && lower.contains("server")
                            && (lower.contains("only") || lower.contains("refus"));
                }
            }
        }
        return environment && client && refusal && exception;
    }

    /**
     * A line-based reader, not a full TOML parser: only [[...]] headers change the section, and
     * single-bracket table headers leave the current section unchanged. Multi-line values and
     * inline tables are not understood.
     */
    private static ModMetadata readMetadata(InputStream input) throws IOException {
        Set<String> modIds = new HashSet<>();
        List<Dependency> dependencies = new ArrayList<>();
        Section section = Section.OTHER;
        MutableDependency currentDependency = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // Any array header ends the dependency being built, so each dependency collects
                // only the lines that follow its own header.
                if (trimmed.startsWith("[[")) {
                    if (currentDependency != null) {
                        dependencies.add(currentDependency.freeze());
                        currentDependency = null;
                    }
                    if (trimmed.matches("\\[\\[\\s*mods\\s*]](?:\\s*#.*)?")) {
                        section = Section.MODS;
                        continue;
                    }
                    Matcher dependencySection = DEPENDENCY_SECTION.matcher(trimmed);
                    if (dependencySection.matches()) {
                        section = Section.DEPENDENCY;
                        currentDependency = new MutableDependency(dependencySection.group(1));
                        continue;
                    }
                    // Any other array header stops modId, mandatory and side lines from being read
                    // until the next recognized header.
                    section = Section.OTHER;
                    continue;
                }

                // The untrimmed line is matched; the pattern itself tolerates leading whitespace.
                Matcher modId = MOD_ID.matcher(line);
                if (section == Section.MODS && modId.matches()) {
                    modIds.add(modId.group(1));
                } else if (section == Section.DEPENDENCY && currentDependency != null) {
                    if (modId.matches()) {
                        // Inside a dependency section, modId names the dependency target, not a
                        // mod of this jar.
                        currentDependency.modId = modId.group(1);
                    } else {
                        Matcher mandatory = MANDATORY.matcher(line);
                        if (mandatory.matches()) {
                            currentDependency.mandatory = Boolean.parseBoolean(mandatory.group(1));
                        } else {
                            Matcher side = SIDE.matcher(line);
                            if (side.matches()) {
                                // Side is upper-cased because the pattern accepts any case, so
                                // later comparisons against "CLIENT" work for "client" too.
                                currentDependency.side = side.group(1).toUpperCase(Locale.ROOT);
                            }
                        }
                    }
                }
            }
        }
        // Flushes the final dependency, which no later header has closed.
        if (currentDependency != null) {
            dependencies.add(currentDependency.freeze());
        }

        // A mod is declared client-only when both its minecraft and forge dependencies are mandatory on the client side.
        Set<String> declaredClientOnly = new HashSet<>();
        // Only dependencies whose owner is this mod count. For example, a mod with mandatory
        // minecraft and forge dependencies both marked side="CLIENT" is declared client-only, but
        // if either says BOTH it is not.
        for (String modId : modIds) {
            boolean clientMinecraft = dependencies.stream().anyMatch(dependency ->
                    dependency.owner().equals(modId) && dependency.mandatory()
                            && dependency.modId().equals("minecraft") && dependency.side().equals("CLIENT"));
            boolean clientForge = dependencies.stream().anyMatch(dependency ->
                    dependency.owner().equals(modId) && dependency.mandatory()
                            && dependency.modId().equals("forge") && dependency.side().equals("CLIENT"));
            if (clientMinecraft && clientForge) {
                declaredClientOnly.add(modId);
            }
        }

        return new ModMetadata(Set.copyOf(modIds), List.copyOf(dependencies), Set.copyOf(declaredClientOnly));
    }

    private static String className(String entryName) {
        // For example, "com/example/Foo.class" becomes "com.example.Foo"; the caller must pass a
        // name ending in .class.
        return entryName.substring(0, entryName.length() - ".class".length()).replace('/', '.');
    }

    /**
     * Copies both levels, so the outer map and every value set become immutable.
     */
    private static <K, V> Map<K, Set<V>> immutableSetMap(Map<K, Set<V>> source) {
        Map<K, Set<V>> immutable = new HashMap<>();
        source.forEach((key, values) -> immutable.put(key, Set.copyOf(values)));
        return Map.copyOf(immutable);
    }

    private enum Section { MODS, DEPENDENCY, OTHER }

    /**
     * Defaults apply when a line is absent: an empty target id, not mandatory, and side BOTH.
     */
    private static final class MutableDependency {
        private final String owner;
        private String modId = "";
        private boolean mandatory;
        private String side = "BOTH";

        private MutableDependency(String owner) {
            this.owner = owner;
        }

        private Dependency freeze() {
            return new Dependency(owner, modId, mandatory, side);
        }
    }

    /**
     * Mutable accumulator used only during a scan; clientOnlyCandidatesByJar exists only here and
     * is consumed by freeze.
     */
    private static final class IndexData {
        private final Map<String, Set<String>> classOwners = new HashMap<>();
        private final Map<String, Set<String>> topLevelClassOwners = new HashMap<>();
        private final Map<String, RawClassSource> rawClassSources = new HashMap<>();
        private final Set<String> normalClassCandidates = new HashSet<>();
        private final Map<String, Set<Path>> modJarPaths = new HashMap<>();
        private final Map<Path, Set<String>> jarModIds = new HashMap<>();
        private final Map<String, Set<String>> mandatoryServerDependents = new HashMap<>();
        private final Set<String> declaredClientOnlyModIds = new HashSet<>();
        private final Map<Path, Set<String>> clientOnlyCandidatesByJar = new HashMap<>();

        /**
         * Only top-level jars contribute jarModIds and dependency edges.
         */
        private void addTopLevelMetadata(Path jarPath, ModMetadata metadata) {
            Path normalized = jarPath.toAbsolutePath().normalize();
            jarModIds.computeIfAbsent(normalized, ignored -> new HashSet<>()).addAll(metadata.modIds());
            addModPaths(normalized, metadata.modIds());
            addServerDependencies(metadata);
        }

        private void addClientOnlyCandidates(Path jarPath, Set<String> modIds) {
            clientOnlyCandidatesByJar.computeIfAbsent(jarPath.toAbsolutePath().normalize(), ignored -> new HashSet<>()).addAll(modIds);
        }

        private void addNestedMetadata(Path jarPath, ModMetadata metadata) {
            addModPaths(jarPath.toAbsolutePath().normalize(), metadata.modIds());
        }

        private void addModPaths(Path normalized, Set<String> modIds) {
            for (String modId : modIds) modJarPaths.computeIfAbsent(modId, ignored -> new HashSet<>()).add(normalized);
        }

        private void addServerDependencies(ModMetadata metadata) {
            for (Dependency dependency : metadata.dependencies()) {
                // Sides BOTH and SERVER both count, while entries with no target id are skipped.
                // Edges point from target to owner, so the closure walk can find dependents.
                if (!dependency.modId().isEmpty() && dependency.mandatory()
                        && !dependency.side().equals("CLIENT")) {
                    mandatoryServerDependents.computeIfAbsent(dependency.modId(), ignored -> new HashSet<>()).add(dependency.owner());
                }
            }
        }

        private ModOwnershipIndex freeze() {
            // A jar's mods count as client-only only when every top-level mod id in it is a candidate.
            for (Map.Entry<Path, Set<String>> entry : jarModIds.entrySet()) {
                Set<String> topLevelModIds = entry.getValue();
                Set<String> candidates = clientOnlyCandidatesByJar.getOrDefault(entry.getKey(), Set.of());
                // For example, a jar with ids {a, b} and candidates {a} marks neither as
                // client-only, while candidates {a, b} marks both; a jar with no ids is never
                // marked.
                if (!topLevelModIds.isEmpty() && candidates.containsAll(topLevelModIds)) {
                    declaredClientOnlyModIds.addAll(topLevelModIds);
                }
            }
            return new ModOwnershipIndex(classOwners, topLevelClassOwners, rawClassSources, normalClassCandidates,
                    modJarPaths, jarModIds, mandatoryServerDependents, declaredClientOnlyModIds);
        }
    }

    /**
     * owner comes from the section header and modId from the modId line inside it.
     */
    private record Dependency(String owner, String modId, boolean mandatory, String side) {}

    private record ModMetadata(Set<String> modIds, List<Dependency> dependencies, Set<String> declaredClientOnlyModIds) {
        private static ModMetadata fallback(Set<String> modIds) {
            // Fallback metadata carries ids only, with no dependencies and no client-only
            // declarations.
            return new ModMetadata(Set.copyOf(modIds), List.of(), Set.of());
        }
    }

    private record IndexedClass(String name, byte[] bytes) {}

    /**
     * Holds either in-memory bytes (nested classes) or a jar path and entry name (top-level
     * classes); read reopens the jar on every call.
     */
    private record RawClassSource(Path jarPath, String entryName, byte[] bytes) {
        private byte[] read() throws IOException {
            if (bytes != null) return bytes;
            try (JarFile jar = new JarFile(jarPath.toFile())) {
                JarEntry entry = jar.getJarEntry(entryName);
                // An entry that has gone from the jar since indexing is reported as an
                // IOException, which rawClassNode turns into null.
                if (entry == null) throw new IOException("Missing class entry " + entryName);
                try (InputStream stream = jar.getInputStream(entry)) {
                    return stream.readAllBytes();
                }
            }
        }
    }
}
