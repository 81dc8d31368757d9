/*
 * Decides, during Mixin error handling, whether a fatal failure of a registered mixin is
 * downgraded to a warning, recording each downgrade once in a ClientMixinReport and logging it.
 * initialize must run first to set the report and clear state, then register is called per mixin,
 * and handlePrepare and handleApply are called from the error handler callbacks. State is static
 * and held in concurrent collections, and class names are normalized by replacing '/' with '.', so
 * slashed and dotted forms find the same entry. A prepare failure is downgraded only when all of a
 * mixin's targets are client targets, an apply failure only when the failing target is one of
 * them.
 */
package cn.renralia.client_mixin_intercept.transform;

import cn.renralia.client_mixin_intercept.report.ClientMixinReport;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler;

final class DirectMixinFailureRegistry
{
    /**
     * Keyed by dotted mixin name; registering the same mixin again replaces the earlier entry.
     */
    private static final Map<String, Candidate> CANDIDATES = new ConcurrentHashMap<>();
    /**
     * Holds "mixin\0target" or "mixin\0prepare" keys for failures already reported and logged.
     */
    private static final Set<String> HANDLED = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so handler threads see the report set by initialize; while it is null, failures are
     * still downgraded and logged but not recorded.
     */
    private static volatile ClientMixinReport report;

    private DirectMixinFailureRegistry() { }

    /**
     * Clears both tables, so any registration made before this call is lost.
     */
    static void initialize(ClientMixinReport clientMixinReport)
    {
        report = clientMixinReport;
        CANDIDATES.clear();
        HANDLED.clear();
    }

    static void register(String mixinClassName, Set<String> modIds, List<String> clientTargets, int totalTargets)
    {
        // A mixin with no client targets is not stored, so both handlers return its action
        // unchanged.
        if (clientTargets.isEmpty())
        {
            return;
        }

        // The set drops duplicates after normalizing, so ["a/B", "a.B"] with totalTargets 2 counts
        // as one target and allTargetsClient is false; with 3 targets of which 2 are client, apply
        // failures on those 2 are downgraded but prepare failures are not.
        Set<String> targets = ConcurrentHashMap.newKeySet();
        clientTargets.stream()
                .map(DirectMixinFailureRegistry::normalize)
                .forEach(targets::add);

        CANDIDATES.put(normalize(mixinClassName), new Candidate(
                Set.copyOf(modIds),
                Set.copyOf(targets),
                targets.size() == totalTargets));
    }

    static IMixinErrorHandler.ErrorAction handlePrepare(String mixinClassName, Throwable failure,
                                                        IMixinErrorHandler.ErrorAction action)
    {
        Candidate candidate = CANDIDATES.get(normalize(mixinClassName));

        // Only ERROR actions are changed; any other action, or a mixin not fully on client
        // targets, keeps its action.
        if (action != IMixinErrorHandler.ErrorAction.ERROR || candidate == null || !candidate.allTargetsClient())
        {
            return action;
        }

        return handle(mixinClassName, null, candidate, failure);
    }

    static IMixinErrorHandler.ErrorAction handleApply(String mixinClassName, String targetClassName, Throwable failure,
                                                      IMixinErrorHandler.ErrorAction action)
    {
        Candidate candidate = CANDIDATES.get(normalize(mixinClassName));
        String normalizedTarget = normalize(targetClassName);

        // allTargetsClient is not needed here, only that this particular target was registered as
        // a client target.
        if (action != IMixinErrorHandler.ErrorAction.ERROR || candidate == null
                || !candidate.clientTargets().contains(normalizedTarget))
        {
            return action;
        }

        return handle(mixinClassName, normalizedTarget, candidate, failure);
    }

    private static IMixinErrorHandler.ErrorAction handle(String mixinClassName, String targetClassName,
                                                         Candidate candidate, Throwable failure)
    {
        String normalizedMixin = normalize(mixinClassName);
        String key = normalizedMixin + "\0" + (targetClassName == null ? "prepare" : targetClassName);

        // report and log each mixin/target failure only once
        if (HANDLED.add(key))
        {
            // Read once into a local so a concurrent initialize cannot change the report between
            // the null check and its use.
            ClientMixinReport currentReport = DirectMixinFailureRegistry.report;
            if (currentReport != null)
            {
                currentReport.record(ClientMixinReport.ProblemType.DIRECT_CLIENT_TARGET,
                        candidate.modIds(), normalizedMixin);
            }

            // For prepare failures the log shows the whole client target set, since no single
            // target is known.
            ClientMixinInterceptTransformationService.LOGGER.warn(
                    "Downgraded fatal direct client-target Mixin failure to WARN: mixin={}, target={}, modid={}, failure={}",
                    normalizedMixin,
                    targetClassName == null ? candidate.clientTargets() : targetClassName,
                    candidate.modIds().isEmpty() ? "unknown" : String.join(",", candidate.modIds()),
                    failure.toString());
        }

        // Returned on every matching call, including repeats, so a repeated failure stays a
        // warning.
        return IMixinErrorHandler.ErrorAction.WARN;
    }

    private static String normalize(String className)
    {
        // Mapping null to "" keeps ConcurrentHashMap lookups from throwing on a null key.
        return className == null ? "" : className.replace('/', '.');
    }

    /**
     * Set.copyOf makes both sets unmodifiable snapshots.
     */
    private record Candidate(Set<String> modIds, Set<String> clientTargets, boolean allTargetsClient)
    {
    }
}
