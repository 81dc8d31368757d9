/*
 * Builds a set of protected Mixin class names by scanning jars under a mods directory for JSON
 * entries whose names contain "mixin". It parses those entries with Gson and reads plugin bytecode
 * with ASM, so no Mixin or plugin class is loaded. scan walks up to four directory levels, sorts
 * the jars and hands each one to scanJar, which recurses into embedded jars through scanNestedJar.
 * For each config with a non-blank package, its "client" entries are always added. Its "mixins"
 * and "server" entries are added only when the named plugin, or code reachable from its
 * shouldApplyMixin methods, carries a client guard according to EnvironmentGuardDetector.
 */
package cn.renralia.client_mixin_intercept.transform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Reads Mixin configuration metadata without loading or instantiating Mixin classes. */
final class MixinProtectionIndex {
	/**
	 * Dotted fully qualified class names, immutable once constructed.
	 */
	private final Set<String> protectedMixins;

	private MixinProtectionIndex(final Set<String> protectedMixins) {
		this.protectedMixins = Set.copyOf(protectedMixins);
	}

	static MixinProtectionIndex scan(final Path modsDirectory) {
		final var protectedMixins = new HashSet<String>();
		// A missing path, or a path that is not a directory, yields an empty index instead of an
		// error.
		if (!Files.isDirectory(modsDirectory)) return new MixinProtectionIndex(protectedMixins);

		final var jars = new ArrayList<Path>();
		// Depth 4 finds jars at most four levels below modsDirectory. If enumeration fails, the
		// error is logged and any jars already collected are still scanned.
		try (var paths = Files.walk(modsDirectory, 4)) {
			paths.filter(Files::isRegularFile).filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")).forEach(jars::add);
		} catch (IOException | UncheckedIOException exception) {
			ClientMixinInterceptTransformationService.LOGGER.error("Could not enumerate Mixin configurations in {}", modsDirectory, exception);
		}

		// Sorting makes the scan order, and therefore the order of any warnings, deterministic.
		Collections.sort(jars);
		for (Path jarPath : jars) scanJar(jarPath, protectedMixins);
		return new MixinProtectionIndex(protectedMixins);
	}

	/**
	 * Accepts internal or dotted names, so "a/b/C" is looked up as "a.b.C".
	 */
	boolean isProtected(final String mixinClassName) {
		return protectedMixins.contains(mixinClassName.replace('/', '.'));
	}

	/**
	 * Entries are buffered before any config is parsed. pluginReader reads from the open JarFile,
	 * so it must run inside the try-with-resources block. An IOException skips the rest of this
	 * jar with a warning, but names already added stay in the set.
	 */
	private static void scanJar(final Path jarPath, final Set<String> protectedMixins) {
		try (var jar = new JarFile(jarPath.toFile())) {
			final var configs = new ArrayList<byte[]>();
			final var nestedJars = new ArrayList<byte[]>();
			for (JarEntry entry : Collections.list(jar.entries())) {
				if (entry.isDirectory()) continue;
				if (isJson(entry.getName())) {
					try (InputStream input = jar.getInputStream(entry)) {
						configs.add(input.readAllBytes());
					}
				} else if (entry.getName().endsWith(".jar")) {
					try (InputStream input = jar.getInputStream(entry)) {
						nestedJars.add(input.readAllBytes());
					}
				}
			}

			// Returns null when the plugin class is absent or unreadable, and
			// pluginHasEnvironmentSelection treats that as "no guard".
			final Function<String, byte[]> pluginReader = pluginClassName -> {
				final JarEntry pluginEntry = jar.getJarEntry(pluginClassName.replace('.', '/') + ".class");
				if (pluginEntry == null) return null;
				try (InputStream input = jar.getInputStream(pluginEntry)) {
					return input.readAllBytes();
				} catch (IOException ignored) {
					return null;
				}
			};

			for (byte[] config : configs) scanMixinConfig(config, protectedMixins, pluginReader);
			// A nested jar's configs resolve plugins only from classes inside that same nested
			// jar, not from the outer jar.
			for (byte[] nestedJar : nestedJars) scanNestedJar(new ByteArrayInputStream(nestedJar), protectedMixins);
		} catch (IOException exception) {
			ClientMixinInterceptTransformationService.LOGGER.warn("Could not scan Mixin configurations in {}", jarPath, exception);
		}
	}

	/**
	 * Class bytes are collected up front because JarInputStream reads forward only and cannot seek
	 * back later for plugin lookups. Recursion into deeper jars has no depth limit. A read or
	 * runtime error abandons this jar silently, so none of its configs are scanned.
	 */
	private static void scanNestedJar(final InputStream input, final Set<String> protectedMixins) throws IOException {
		final var classes = new HashMap<String, byte[]>();
		final var configs = new ArrayList<byte[]>();
		final var nestedJars = new ArrayList<byte[]>();
		try (var jar = new JarInputStream(input)) {
			JarEntry entry;
			while ((entry = jar.getNextJarEntry()) != null) {
				if (entry.isDirectory()) continue;
				if (isJson(entry.getName())) {
					configs.add(jar.readAllBytes());
				} else if (entry.getName().endsWith(".class")) {
					classes.put(entry.getName(), jar.readAllBytes());
				} else if (entry.getName().endsWith(".jar")) {
					nestedJars.add(jar.readAllBytes());
				}
			}
		} catch (IOException | RuntimeException ignored) {
			return;
		}

		// Plugin names are dotted, while map keys are entry paths such as "a/b/P.class".
		for (byte[] config : configs) scanMixinConfig(config, protectedMixins, pluginClassName -> classes.get(pluginClassName.replace('.', '/') + ".class"));
		for (byte[] nestedJar : nestedJars) scanNestedJar(new ByteArrayInputStream(nestedJar), protectedMixins);
	}

	/**
	 * Skips unparseable JSON, non-object roots and configs without a non-blank string "package".
	 * Example: package "com.x.mixin" with client ["render.A"] adds "com.x.mixin.render.A".
	 */
	private static void scanMixinConfig(final byte[] contents, final Set<String> protectedMixins, final Function<String, byte[]> pluginReader) {
		final JsonElement parsed;
		try {
			parsed = JsonParser.parseReader(new InputStreamReader(new ByteArrayInputStream(contents), StandardCharsets.UTF_8));
		} catch (RuntimeException ignored) {
			return;
		}
		if (!parsed.isJsonObject()) return;
		final JsonObject config = parsed.getAsJsonObject();
		final String packageName = stringValue(config, "package");
		if (packageName == null || packageName.isBlank()) return;
		addSection(config, "client", packageName, protectedMixins);

		final String plugin = stringValue(config, "plugin");
		if (plugin != null && !plugin.isBlank() && pluginHasEnvironmentSelection(plugin, pluginReader)) {
			addSection(config, "mixins", packageName, protectedMixins);
			addSection(config, "server", packageName, protectedMixins);
		}
	}

	/**
	 * First checks the plugin class itself for a client guard, then searches the call graph of
	 * every shouldApplyMixin overload. The cache and visited set are shared across overloads, so
	 * each class is parsed once and each method is entered once.
	 */
	private static boolean pluginHasEnvironmentSelection(final String pluginClassName, final Function<String, byte[]> classReader) {
		ClassNode plugin = readClass(classReader.apply(pluginClassName));
		if (plugin == null) return false;
		if (EnvironmentGuardDetector.hasClientGuard(plugin)) return true;

		final var cache = new HashMap<String, ClassNode>();
		cache.put(plugin.name, plugin);
		final var visited = new HashSet<String>();
		for (MethodNode method : plugin.methods) {
			if ("shouldApplyMixin".equals(method.name) && methodHasEnvironmentSelection(plugin.name, method, classReader, cache, visited, 0)) return true;
		}
		return false;
	}

	private static boolean methodHasEnvironmentSelection(final String owner, final MethodNode method, final Function<String, byte[]> classReader,
			final Map<String, ClassNode> cache, final Set<String> visited, final int depth) {
		final String key = owner + "." + method.name + method.desc;
		// The key owner.name+desc stops cycles. A method reached a second time by another path
		// returns false.
		if (!visited.add(key)) return false;
		if (EnvironmentGuardDetector.hasClientGuard(method)) return true;
		// shouldApplyMixin is depth 0, so calls are followed at most six levels deep.
		if (depth >= 6 || method.instructions == null) return false;

		for (AbstractInsnNode instruction : method.instructions) {
			if (!(instruction instanceof MethodInsnNode invocation)) continue;
			// computeIfAbsent stores nothing when readClass returns null, so unreadable owners are
			// looked up again on each call.
			final ClassNode calledClass = cache.computeIfAbsent(invocation.owner, className -> readClass(classReader.apply(className.replace('/', '.'))));
			if (calledClass == null) continue;
			// A client guard on the called class counts, even when the called method itself has
			// none.
			if (EnvironmentGuardDetector.hasClientGuard(calledClass)) return true;
			// Methods are matched by name and descriptor only within the owner class, so inherited
			// methods are not followed.
			for (MethodNode calledMethod : calledClass.methods) {
				if (invocation.name.equals(calledMethod.name) && invocation.desc.equals(calledMethod.desc)
						&& methodHasEnvironmentSelection(calledClass.name, calledMethod, classReader, cache, visited, depth + 1)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Malformed bytes yield null instead of an exception.
	 */
	private static ClassNode readClass(final byte[] classBytes) {
		if (classBytes == null) return null;
		try {
			final var node = new ClassNode();
			new ClassReader(classBytes).accept(node, 0);
			return node;
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	private static void addSection(final JsonObject config, final String key, final String packageName, final Set<String> protectedMixins) {
		final JsonElement value = config.get(key);
		if (value == null || !value.isJsonArray()) return;
		final JsonArray mixins = value.getAsJsonArray();
		for (JsonElement mixin : mixins) {
			if (!mixin.isJsonPrimitive() || !mixin.getAsJsonPrimitive().isString()) continue;
			final String className = mixin.getAsString().replace('/', '.');
			// A name already prefixed by the package is kept as is, so "com.x.mixin.A" is not
			// doubled to "com.x.mixin.com.x.mixin.A".
			protectedMixins.add(className.startsWith(packageName + ".") ? className : packageName + "." + className);
		}
	}

	private static String stringValue(final JsonObject object, final String key) {
		final JsonElement value = object.get(key);
		return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : null;
	}

	/**
	 * Matches case-insensitively, so "Foo.MIXINS.JSON" qualifies. Any JSON whose path contains
	 * "mixin" is read, and entries that are not objects with a string package are dropped later.
	 */
	private static boolean isJson(final String entryName) {
		final String normalized = entryName.toLowerCase(Locale.ROOT);
		return normalized.endsWith(".json") && normalized.contains("mixin");
	}
}
