/*
 * Collects the ids of mods whose code was handled, in three sorted sets keyed by problem type.
 * Each time a set gains an id, record rewrites the whole report file and then logs a console
 * summary if the total of distinct ids changed. reset and record are synchronized and are the only
 * callers of write and announceChangedCount, so the sets and the counter change under one lock.
 * The static affectedModCount turns a written file back into a count without needing an instance.
 */
package cn.renralia.client_mixin_intercept.report;

import cn.renralia.client_mixin_intercept.transform.ClientMixinInterceptTransformationService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public final class ClientMixinReport {
    /**
     * Matches a whole trimmed line of 2 to 64 characters that starts with a lowercase letter; the
     * '#' comment lines and '[SECTION]' header lines never match, so only listed ids are counted.
     */
    private static final Pattern MOD_ID = Pattern.compile("[a-z][a-z0-9_]{1,63}");

    public enum ProblemType {
        DIRECT_CLIENT_TARGET,
        CLIENT_REFERENCE,
        NORMAL_CLASS_REFERENCE
    }

    private final Path path;
    private final Set<String> directTargetModIds = new TreeSet<>();
    private final Set<String> clientReferenceModIds = new TreeSet<>();
    private final Set<String> normalClassReferenceModIds = new TreeSet<>();
    /**
     * Size of the union of the three sets when it was last logged, so a summary is logged only
     * when that size changes.
     */
    private int announcedModCount;

    public ClientMixinReport(Path path) {
        this.path = path;
    }

    public Path path() {
        return path;
    }

    /**
     * Leaves a file with headers only, replacing whatever an earlier run wrote.
     */
    public synchronized void reset() {
        directTargetModIds.clear();
        clientReferenceModIds.clear();
        normalClassReferenceModIds.clear();
        announcedModCount = 0;
        write();
    }

    public synchronized void record(ProblemType type, Set<String> owners, String className) {
        if (owners.isEmpty()) {
            ClientMixinInterceptTransformationService.LOGGER.error(
                    "Could not determine the modid that owns handled class or file {}", className);
            return;
        }

        Set<String> destination = switch (type) {
            case DIRECT_CLIENT_TARGET -> directTargetModIds;
            case CLIENT_REFERENCE -> clientReferenceModIds;
            case NORMAL_CLASS_REFERENCE -> normalClassReferenceModIds;
        };
        // addAll returns false when every owner is already in this set, which skips both the
        // rewrite and the log.
        if (destination.addAll(owners)) {
            write();
            announceChangedCount();
        }
    }

    /**
     * Ids are deduplicated across sections, so 'foo' listed under two headers counts once. A
     * missing file or an IOException gives 0.
     */
    public static int affectedModCount(Path reportPath) {
        if (!Files.isRegularFile(reportPath)) return 0;
        Set<String> modIds = new HashSet<>();
        try {
            for (String line : Files.readAllLines(reportPath, StandardCharsets.UTF_8)) {
                String candidate = line.trim();
                if (MOD_ID.matcher(candidate).matches()) {
                    modIds.add(candidate);
                }
            }
        } catch (IOException exception) {
            return 0;
        }
        return modIds.size();
    }

    private void write() {
        String newline = System.lineSeparator();
        StringBuilder contents = new StringBuilder()
                .append("# Client Mixin Intercept Report / 客户端代码拦截报告").append(newline)
                .append("# Fatal direct client targets / 导致致命错误的直接客户端目标").append(newline)
                .append("[DIRECT_CLIENT_TARGET]").append(newline);
        directTargetModIds.forEach(modId -> contents.append(modId).append(newline));

        contents.append(newline)
                .append("# Common-target Mixin client references / 公共目标 Mixin 的客户端引用").append(newline)
                .append("[CLIENT_REFERENCE]").append(newline);
        clientReferenceModIds.forEach(modId -> contents.append(modId).append(newline));

        contents.append(newline)
                .append("# Disabled client-only mod files / 已禁用的纯客户端模组文件").append(newline)
                .append("[NORMAL_CLASS_REFERENCE]").append(newline);
        normalClassReferenceModIds.forEach(modId -> contents.append(modId).append(newline));
        try {
            // A write failure is logged, not thrown; the in-memory sets keep their ids and the
            // next successful write includes them.
            Files.writeString(path, contents, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        } catch (IOException exception) {
            ClientMixinInterceptTransformationService.LOGGER.error(
                    "Could not write client interception report {}", path, exception);
        }
    }

    private void announceChangedCount() {
        Set<String> affected = new HashSet<>(directTargetModIds);
        affected.addAll(clientReferenceModIds);
        affected.addAll(normalClassReferenceModIds);
        // An id that is new to one set but already in another leaves the union size unchanged, so
        // nothing is logged. For example, 'foo' recorded as DIRECT_CLIENT_TARGET and later as
        // CLIENT_REFERENCE.
        if (affected.size() == announcedModCount) return;
        announcedModCount = affected.size();
        ClientMixinInterceptTransformationService.LOGGER.warn(
                "============================================================");
        ClientMixinInterceptTransformationService.LOGGER.warn(
                LocalizedSummary.message(announcedModCount));
        ClientMixinInterceptTransformationService.LOGGER.warn(
                "============================================================");
    }
}
