/*
 * Renames client-only mod jars in the game's mods directory to a ".client" extension and keeps two
 * tab-separated registries in the config directory: one lists files already disabled, the other
 * lists disables still to be done. At startup, restoreAndApplyPending re-reports the disabled
 * files and then carries out the pending renames. While running, quarantine renames matching jars
 * at once, and schedule only adds them to the pending registry. Both expand the requested mod ids
 * through the ownership index, drop this mod's own id, and share a set of handled jar paths, so
 * one instance acts on each jar at most once.
 */
package cn.renralia.client_mixin_intercept.transform;

import cn.renralia.client_mixin_intercept.report.ClientMixinReport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

final class ClientModQuarantine {
    private static final String OWN_MOD_ID = "client_mixin_intercept";
    /**
     * Both registry names carry the own mod id as a prefix and are resolved against
     * configDirectory, never against modsDirectory.
     */
    private static final String DISABLED_REGISTRY = OWN_MOD_ID + "-disabled-client-mods.txt";
    private static final String PENDING_REGISTRY = OWN_MOD_ID + "-pending-client-mods.txt";

    private final Path modsDirectory;
    private final Path configDirectory;
    private final ModOwnershipIndex ownershipIndex;
    private final ClientMixinReport report;
    /**
     * Holds normalized absolute jar paths already taken by quarantine or schedule. A path goes in
     * before its mod ids are checked or a rename is tried, so a jar with no other ids, or a failed
     * rename, is not tried again on this instance. A failed rename is retried through the pending
     * registry instead.
     */
    private final Set<Path> handledSources = new HashSet<>();

    ClientModQuarantine(Path gameDirectory, ModOwnershipIndex ownershipIndex, ClientMixinReport report) {
        // Both directories are absolute and normalized so that the startsWith checks and
        // relativize calls below compare like with like.
        this.modsDirectory = gameDirectory.resolve("mods").toAbsolutePath().normalize();
        this.configDirectory = gameDirectory.resolve("config").toAbsolutePath().normalize();
        this.ownershipIndex = ownershipIndex;
        this.report = report;
    }

    /**
     * The disabled registry is restored before pending entries are applied. applyPending writes
     * its own renames into the disabled registry and reports them, so running the restore
     * afterwards would report those files a second time.
     */
    static void restoreAndApplyPending(Path gameDirectory, ClientMixinReport report) {
        Path modsDirectory = gameDirectory.resolve("mods").toAbsolutePath().normalize();
        Path configDirectory = gameDirectory.resolve("config").toAbsolutePath().normalize();
        restoreDisabledReport(modsDirectory, configDirectory, report);
        applyPending(modsDirectory, configDirectory, report);
    }

    /**
     * Returns false without touching files when the index declares no client-only ids other than
     * this mod's own.
     */
    synchronized boolean quarantineDeclaredClientMods() {
        Set<String> declared = new TreeSet<>(ownershipIndex.declaredClientOnlyModIds());
        declared.remove(OWN_MOD_ID);
        if (declared.isEmpty()) {
            return false;
        }

        return quarantine(declared, "whole-jar explicit client-only evidence or a server-refusing Forge entrypoint", true);
    }

    /**
     * Returns true when at least one jar was renamed, or when its .client file was found already
     * in place. A false result can still leave entries in the pending registry after a failed
     * move.
     */
    synchronized boolean quarantine(Set<String> roots, String reason, boolean beforeForgeLoading) {
        Set<String> requested = new TreeSet<>(roots);
        requested.remove(OWN_MOD_ID);
        if (requested.isEmpty()) {
            return false;
        }

        // The own id is removed again because the closure computed by the index may bring it back.
        Set<String> affected = new TreeSet<>(ownershipIndex.mandatoryServerDependentClosure(requested));
        affected.remove(OWN_MOD_ID);
        // Sorting the jar paths gives a repeatable order for the renames, the log lines and the
        // report entries.
        Set<Path> sources = new TreeSet<>(ownershipIndex.jarPathsForModIds(affected));
        boolean changed = false;
        for (Path source : sources) {
            Path normalized = source.toAbsolutePath().normalize();
            // Because of the short-circuit, only paths that pass isSafeSource are ever added to
            // handledSources.
            if (!isSafeSource(normalized) || !handledSources.add(normalized)) {
                continue;
            }
            // The ids come from the whole jar, not just from the requested set, so the report and
            // the log name every mod the renamed file carries.
            Set<String> jarModIds = new TreeSet<>(ownershipIndex.modIdsForJar(normalized));
            jarModIds.remove(OWN_MOD_ID);
            if (jarModIds.isEmpty()) {
                continue;
            }
            Path target = clientPath(normalized);
            if (moveToClient(normalized, target, jarModIds)) {
                changed = true;
                report.record(ClientMixinReport.ProblemType.NORMAL_CLASS_REFERENCE, jarModIds,
                        normalized.getFileName().toString());
                ClientMixinInterceptTransformationService.LOGGER.warn(
                        "Disabled client-only mod file {} -> {} because {}; modid={}",
                        normalized.getFileName(), target.getFileName(), reason, String.join(",", jarModIds));
            }
        }
        // The banner is logged once per call, after all files, and only if something changed.
        if (changed) {
            ClientMixinInterceptTransformationService.LOGGER.warn("============================================================");
            if (beforeForgeLoading) {
                ClientMixinInterceptTransformationService.LOGGER.warn("Client-only mod file(s) were renamed to .client before Forge mod loading.");
            } else {
                ClientMixinInterceptTransformationService.LOGGER.warn("Client-only mod file(s) were renamed to .client. Restart the server to finish disabling them.");
            }
            ClientMixinInterceptTransformationService.LOGGER.warn("Set normalClassHandling=false, then change .client back to .jar to restore a disabled file.");
            ClientMixinInterceptTransformationService.LOGGER.warn("============================================================");
        }
        return changed;
    }

    /**
     * Uses the same selection as quarantine but renames nothing. Each jar is written to the
     * pending registry for applyPending to rename on the next startup. Because handledSources is
     * shared, a jar already quarantined here is not scheduled.
     */
    synchronized boolean schedule(Set<String> roots, String reason) {
        Set<String> requested = new TreeSet<>(roots);
        requested.remove(OWN_MOD_ID);
        if (requested.isEmpty()) {
            return false;
        }

        Set<String> affected = new TreeSet<>(ownershipIndex.mandatoryServerDependentClosure(requested));
        affected.remove(OWN_MOD_ID);
        Set<Path> sources = new TreeSet<>(ownershipIndex.jarPathsForModIds(affected));
        boolean changed = false;
        for (Path source : sources) {
            Path normalized = source.toAbsolutePath().normalize();
            if (!isSafeSource(normalized) || !handledSources.add(normalized)) {
                continue;
            }
            Set<String> jarModIds = new TreeSet<>(ownershipIndex.modIdsForJar(normalized));
            jarModIds.remove(OWN_MOD_ID);
            if (jarModIds.isEmpty()) {
                continue;
            }
            // rememberPending merges these ids into any entry already stored for the same relative
            // path.
            rememberPending(normalized, jarModIds);
            changed = true;
            report.record(ClientMixinReport.ProblemType.NORMAL_CLASS_REFERENCE, jarModIds,
                    normalized.getFileName().toString());
            ClientMixinInterceptTransformationService.LOGGER.warn(
                    "Scheduled client-only mod file {} for disable on the next startup because {}; modid={}",
                    normalized.getFileName(), reason, String.join(",", jarModIds));
        }
        if (changed) {
            ClientMixinInterceptTransformationService.LOGGER.warn("============================================================");
            ClientMixinInterceptTransformationService.LOGGER.warn("Client-only mod file(s) will be renamed to .client before Forge loading on the next startup.");
            ClientMixinInterceptTransformationService.LOGGER.warn("Restart the server to finish disabling them.");
            ClientMixinInterceptTransformationService.LOGGER.warn("============================================================");
        }
        return changed;
    }

    /**
     * Returns true only when the .client file is known to exist afterwards. A target that is
     * already present, or an I/O error, sends the source to the pending registry instead.
     */
    private boolean moveToClient(Path source, Path target, Set<String> modIds) {
        try {
            // A missing source next to an existing .client file counts as already disabled, so it
            // is recorded and true is returned for logging.
            if (!Files.exists(source)) {
                if (Files.isRegularFile(target)) {
                    rememberDisabled(target, modIds);
                    return true;
                }
                return false;
            }
            if (!Files.isRegularFile(source)) {
                return false;
            }
            // An existing target is never overwritten; the jar stays pending so a later startup
            // can retry once the clash is gone.
            if (Files.exists(target)) {
                ClientMixinInterceptTransformationService.LOGGER.error(
                        "Cannot disable {} because {} already exists", source, target);
                rememberPending(source, modIds);
                return false;
            }
            Files.move(source, target);
            rememberDisabled(target, modIds);
            // After a successful move, any older pending entry for the same jar is stale and is
            // removed.
            removePending(source);
            return true;
        } catch (IOException ex) {
            rememberPending(source, modIds);
            ClientMixinInterceptTransformationService.LOGGER.error(
                    "Could not rename client-only mod {} to {}. It will be retried on the next startup.", source, target, ex);
            return false;
        }
    }

    /**
     * Accepts a file strictly inside the mods directory whose name ends in ".jar" in any case. For
     * example, mods/Foo.JAR passes, while the mods directory itself or a file outside it fails.
     */
    private boolean isSafeSource(Path source) {
        String name = source.getFileName().toString().toLowerCase(Locale.ROOT);
        return source.startsWith(modsDirectory) && !source.equals(modsDirectory) && name.endsWith(".jar");
    }

    /**
     * Reads, merges and rewrites the whole registry on each call. The key is the .client path
     * relative to mods, with forward slashes.
     */
    private void rememberDisabled(Path target, Set<String> modIds) {
        Map<String, Set<String>> records = readRegistry(configDirectory.resolve(DISABLED_REGISTRY));
        records.computeIfAbsent(relativePath(modsDirectory, target), unused -> new TreeSet<>()).addAll(modIds);
        writeRegistry(configDirectory.resolve(DISABLED_REGISTRY), records);
    }

    private void rememberPending(Path source, Set<String> modIds) {
        Map<String, Set<String>> records = readRegistry(configDirectory.resolve(PENDING_REGISTRY));
        records.computeIfAbsent(relativePath(modsDirectory, source), unused -> new TreeSet<>()).addAll(modIds);
        writeRegistry(configDirectory.resolve(PENDING_REGISTRY), records);
    }

    /**
     * The registry file is rewritten only when an entry was actually removed.
     */
    private void removePending(Path source) {
        Path registry = configDirectory.resolve(PENDING_REGISTRY);
        Map<String, Set<String>> records = readRegistry(registry);
        if (records.remove(relativePath(modsDirectory, source)) != null) {
            writeRegistry(registry, records);
        }
    }

    /**
     * Keeps only entries whose .client file still exists, so a file renamed back to .jar or
     * deleted drops out of the registry. Ids read from the file take precedence over the stored
     * ones. The registry is rewritten only if something changed, and an empty result deletes it.
     */
    private static void restoreDisabledReport(Path modsDirectory, Path configDirectory, ClientMixinReport report) {
        Path registry = configDirectory.resolve(DISABLED_REGISTRY);
        Map<String, Set<String>> records = readRegistry(registry);
        Map<String, Set<String>> retained = new TreeMap<>();
        for (Map.Entry<String, Set<String>> record : records.entrySet()) {
            // A key that resolves outside mods, for example "../x.client", gives null and is
            // dropped from the registry.
            Path target = resolveSafe(modsDirectory, record.getKey(), ".client");
            if (target != null && Files.isRegularFile(target)) {
                Set<String> topLevelModIds = ModOwnershipIndex.readModIds(target);
                Set<String> reportedModIds = topLevelModIds.isEmpty() ? record.getValue() : topLevelModIds;
                retained.put(record.getKey(), new TreeSet<>(reportedModIds));
                report.record(ClientMixinReport.ProblemType.NORMAL_CLASS_REFERENCE, reportedModIds,
                        target.getFileName().toString());
            }
        }
        if (!retained.equals(records)) {
            writeRegistry(registry, retained);
        }
    }

    /**
     * Every pending entry is either moved into the disabled registry and reported, kept for a
     * later startup, or dropped when its key is unsafe. The pending registry is then rewritten
     * from the kept entries, which deletes it when none remain.
     */
    private static void applyPending(Path modsDirectory, Path configDirectory, ClientMixinReport report) {
        Path pendingRegistry = configDirectory.resolve(PENDING_REGISTRY);
        Map<String, Set<String>> pending = readRegistry(pendingRegistry);
        Map<String, Set<String>> retained = new TreeMap<>();

        for (Map.Entry<String, Set<String>> record : pending.entrySet()) {
            // Entries that are unsafe or do not end in ".jar" are skipped and therefore not kept.
            Path source = resolveSafe(modsDirectory, record.getKey(), ".jar");
            if (source == null) {
                continue;
            }
            Path target = clientPath(source);
            try {
                // If both files exist, no rename happens and the entry stays pending, as in
                // moveToClient, so a later startup can retry it.
                if (Files.isRegularFile(source) && !Files.exists(target)) {
                    Files.move(source, target);
                }
                // Success is judged by the files on disk, so a rename done earlier by hand also
                // counts as applied.
                if (Files.isRegularFile(target) && !Files.isRegularFile(source)) {
                    Set<String> topLevelModIds = ModOwnershipIndex.readModIds(target);
                    Set<String> reportedModIds = topLevelModIds.isEmpty() ? record.getValue() : topLevelModIds;
                    Map<String, Set<String>> disabled = readRegistry(configDirectory.resolve(DISABLED_REGISTRY));
                    disabled.computeIfAbsent(relativePath(modsDirectory, target), unused -> new TreeSet<>()).addAll(reportedModIds);
                    writeRegistry(configDirectory.resolve(DISABLED_REGISTRY), disabled);
                    report.record(ClientMixinReport.ProblemType.NORMAL_CLASS_REFERENCE, reportedModIds,
                            target.getFileName().toString());
                    ClientMixinInterceptTransformationService.LOGGER.warn("Applied pending client-mod disable: {} -> {}",
                            source.getFileName(), target.getFileName());
                } else {
                    // The rename could not be confirmed, so the entry stays pending for a later
                    // startup.
                    retained.put(record.getKey(), new TreeSet<>(record.getValue()));
                }
            } catch (IOException ex) {
                retained.put(record.getKey(), new TreeSet<>(record.getValue()));
                ClientMixinInterceptTransformationService.LOGGER.error(
                        "Could not apply pending client-mod disable for {}", source, ex);
            }
        }
        writeRegistry(pendingRegistry, retained);
    }

    // Each registry line holds a path relative to the mods directory, a tab, then comma-separated mod ids.
    private static Map<String, Set<String>> readRegistry(Path path) {
        // A missing file gives an empty map. An unreadable file logs an error and also gives an
        // empty map, because readAllLines fails before any line is parsed.
        Map<String, Set<String>> result = new TreeMap<>();
        if (!Files.isRegularFile(path)) {
            return result;
        }
        try {
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                // Lines without a tab or with a blank path are skipped, and repeated paths merge
                // their ids. For example, "sub/foo.client\ta, b,,c" yields {a, b, c}, because
                // blanks are dropped and the ids are trimmed, while the path is kept as written.
                String[] parts = line.split("\\t", 2);
                if (parts.length != 2 || parts[0].isBlank()) {
                    continue;
                }
                Set<String> modIds = result.computeIfAbsent(parts[0], unused -> new TreeSet<>());
                for (String value : parts[1].split(",")) {
                    if (!value.isBlank()) {
                        modIds.add(value.trim());
                    }
                }
            }
        } catch (IOException ex) {
            ClientMixinInterceptTransformationService.LOGGER.error("Could not read client-mod quarantine registry {}", path, ex);
        }
        return result;
    }

    /**
     * An empty map deletes the file instead of writing it, and lines are written sorted by path
     * and id. I/O errors are logged and not thrown, so callers continue either way.
     */
    private static void writeRegistry(Path path, Map<String, Set<String>> records) {
        try {
            Files.createDirectories(path.getParent());
            if (records.isEmpty()) {
                Files.deleteIfExists(path);
                return;
            }
            List<String> lines = new ArrayList<>();
            new TreeMap<>(records).forEach((relativePath, modIds) ->
                    lines.add(relativePath + "\t" + String.join(",", new TreeSet<>(modIds))));
            Files.write(path, lines, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        } catch (IOException ex) {
            ClientMixinInterceptTransformationService.LOGGER.error("Could not write client-mod quarantine registry {}", path, ex);
        }
    }

    private static Path resolveSafe(Path modsDirectory, String relativePath, String requiredExtension) {
        // Registry keys use '/', which is turned into the platform separator before resolving.
        // Normalizing then lets the startsWith check catch ".." segments.
        Path result = modsDirectory.resolve(relativePath.replace('/', File.separatorChar)).toAbsolutePath().normalize();
        String normalizedName = result.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!result.startsWith(modsDirectory) || result.equals(modsDirectory) || !normalizedName.endsWith(requiredExtension)) {
            return null;
        }
        return result;
    }

    private static String relativePath(Path modsDirectory, Path path) {
        // The result uses forward slashes whatever the platform separator. Callers pass paths
        // inside mods, since the sources passed isSafeSource and the targets are their siblings.
        return modsDirectory.relativize(path.toAbsolutePath().normalize()).toString().replace(File.separatorChar, '/');
    }

    private static Path clientPath(Path source) {
        String name = source.getFileName().toString();
        // Strips the last four characters, which callers have checked to be ".jar" in any case.
        // For example, "Foo-1.2.JAR" becomes "Foo-1.2.client" in the same directory.
        String clientName = name.substring(0, name.length() - ".jar".length()) + ".client";
        return source.resolveSibling(clientName);
    }
}
