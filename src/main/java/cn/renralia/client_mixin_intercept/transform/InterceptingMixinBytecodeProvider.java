/*
 * Wraps another Mixin class-bytecode provider so that every class node it hands back is inspected
 * before Mixin uses it. Non-Mixin classes pass through unchanged. So do Mixins that are protected,
 * sit in a client namespace or carry runtime selection. For the remaining Mixins, the value and
 * targets entries are split into client and retained targets. If a Mixin inherits an
 * all-client-target Mixin, or its structure still refers to client classes after a copy is
 * sanitized, its top-level mods are scheduled for quarantine and it is returned unchanged. When
 * the delegate fails with an invalid-dist error, raw bytecode from the ownership index is
 * inspected in its place.
 */
package cn.renralia.client_mixin_intercept.transform;

import cn.renralia.client_mixin_intercept.report.ClientMixinReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.service.IClassBytecodeProvider;

/** Inspects a Mixin only after Forge has produced the metadata used for Mixin matching. */
final class InterceptingMixinBytecodeProvider implements IClassBytecodeProvider {
    /**
     * Matched against annotation descriptors. inspect searches only invisibleAnnotations, while
     * inheritedClientTargets also falls back to visibleAnnotations.
     */
    private static final String MIXIN_DESCRIPTOR = "Lorg/spongepowered/asm/mixin/Mixin;";

    private final IClassBytecodeProvider delegate;
    private final ModOwnershipIndex ownershipIndex;
    private final MixinProtectionIndex protectionIndex;
    private final ClientMixinReport report;
    /**
     * May be null; scheduleWholeMod checks for that and logs an error instead of scheduling.
     */
    private final ClientModQuarantine clientModQuarantine;

    InterceptingMixinBytecodeProvider(IClassBytecodeProvider delegate, ModOwnershipIndex ownershipIndex,
                                      MixinProtectionIndex protectionIndex, ClientMixinReport report,
                                      ClientModQuarantine clientModQuarantine) {
        this.delegate = delegate;
        this.ownershipIndex = ownershipIndex;
        this.protectionIndex = protectionIndex;
        this.report = report;
        this.clientModQuarantine = clientModQuarantine;
    }

    /**
     * Any RuntimeException from the delegate goes to recoverMetadata, which rethrows it unless it
     * is an invalid-dist failure with raw bytecode available.
     */
    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        try {
            return this.inspect(name, this.delegate.getClassNode(name));
        } catch (RuntimeException exception) {
            return this.recoverMetadata(name, exception);
        }
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        try {
            return this.inspect(name, this.delegate.getClassNode(name, runTransformers));
        } catch (RuntimeException exception) {
            // Raw bytecode is substituted only when untransformed class data was requested; a
            // request that runs transformers rethrows the original failure.
            if (runTransformers) {
                throw exception;
            }
            return this.recoverMetadata(name, exception);
        }
    }

    /**
     * Rethrows the caller's original exception when either check fails. A recovered raw node goes
     * through the same inspect path, so it can still be sanitized or trigger quarantine.
     */
    private ClassNode recoverMetadata(String name, RuntimeException failure) {
        if (!isInvalidDistFailure(failure)) {
            throw failure;
        }
        ClassNode rawClass = this.ownershipIndex.rawClassNode(name);
        if (rawClass == null) {
            throw failure;
        }
        ClientMixinInterceptTransformationService.LOGGER.debug(
            "Using raw bytecode metadata for {} after Forge rejected transformed metadata on the server",
            name);
        return this.inspect(name, rawClass);
    }

    /**
     * Walks the cause chain and matches on two message fragments rather than on an exception type.
     * A throwable that is its own cause ends the walk.
     */
    private static boolean isInvalidDistFailure(Throwable failure) {
        for (Throwable current = failure; current != null; current = current.getCause()) {
            String message = current.getMessage();
            if (message != null && message.contains("Attempted to load class ")
                    && message.contains(" for invalid dist ")) {
                return true;
            }
            if (current.getCause() == current) {
                break;
            }
        }
        return false;
    }

    private ClassNode inspect(String requestedName, ClassNode classNode) {
        if (classNode == null) {
            return null;
        }
        // ASM names are internal names with slashes, for example "a/b/C"; the indexes are queried
        // with the dotted form "a.b.C". The requested name is used only when the node has no name.
        String className = classNode.name == null ? requestedName.replace('/', '.') : classNode.name.replace('/', '.');
        AnnotationNode mixin = findAnnotation(classNode.invisibleAnnotations, MIXIN_DESCRIPTOR);
        if (mixin == null) {
            return classNode;
        }
        // Each of these three exemptions returns before any target filtering, so an exempted Mixin
        // never reaches the failure registry, the sanitizer or quarantine.
        if (this.protectionIndex.isProtected(className)) {
            ClientMixinInterceptTransformationService.LOGGER.debug(
                "Trusting Mixin {} because its configuration has verified physical-side selection",
                className);
            return classNode;
        }
        if (isClientMixinNamespace(className)) {
            ClientMixinInterceptTransformationService.LOGGER.debug(
                "Trusting Mixin {} because its class is in a client namespace", className);
            return classNode;
        }
        if (MixinSafetyDetector.hasRuntimeSelection(classNode)) {
            ClientMixinInterceptTransformationService.LOGGER.debug(
                "Trusting Mixin {} because it has runtime environment or optional-target selection",
                className);
            return classNode;
        }

        // "value" holds Type entries and "targets" holds strings. For example, value [ClientX,
        // CommonY] gives removed [ClientX] and retained [CommonY]. That means removedTargets=1 and
        // retainedTargets=1, so the class goes on to sanitization.
        TargetFilterResult valueResult = filterTypes(annotationList(mixin, "value"));
        TargetFilterResult targetsResult = filterStrings(annotationList(mixin, "targets"));
        int removedTargets = valueResult.removedTargets().size() + targetsResult.removedTargets().size();
        int retainedTargets = valueResult.retainedValues().size() + targetsResult.retainedValues().size();

        // Runs before the direct-target handling, so a subclass of an all-client-target Mixin is
        // quarantined even when its own targets are all retained.
        List<String> inheritedClientTargets = this.inheritedClientTargets(classNode.superName);
        if (!inheritedClientTargets.isEmpty()) {
            this.scheduleWholeMod(className, "Mixin " + className
                + " inherits a client-target Mixin " + inheritedClientTargets);
            return classNode;
        }

        if (removedTargets > 0) {
            Set<String> modIds = this.ownershipIndex.modIdsForClass(className);
            List<String> clientTargets = new ArrayList<>(valueResult.removedTargets());
            clientTargets.addAll(targetsResult.removedTargets());
            // The total target count is passed together with the client targets, so the registry
            // sees how many of all targets were client ones.
            DirectMixinFailureRegistry.register(
                className, modIds, clientTargets, removedTargets + retainedTargets);
        }
        // When every target is a client class, the class is returned unchanged and Mixin's own
        // target resolution is left to handle it.
        if (removedTargets > 0 && retainedTargets == 0) {
            ClientMixinInterceptTransformationService.LOGGER.debug(
                "Deferring direct client-target Mixin {} to Mixin's target resolution", className);
            return classNode;
        }

        // Sanitizing a copy keeps the original node intact for the unchanged returns below, when
        // references remain or nothing changed.
        ClassNode sanitizedClass = copy(classNode);
        MixinClientReferenceSanitizer.SanitizationResult sanitization =
            MixinClientReferenceSanitizer.sanitize(sanitizedClass);
        if (!sanitization.remainingReferences().isEmpty()) {
            this.scheduleWholeMod(className, "Mixin " + className
                + " has unfilterable client structure "
                + sanitization.remainingReferences());
            return classNode;
        }
        if (!sanitization.changed()) {
            return classNode;
        }

        // Reports use modIdsForClass, while quarantine in scheduleWholeMod uses
        // topLevelModIdsForClass.
        Set<String> modIds = this.ownershipIndex.modIdsForClass(className);
        this.report.record(ClientMixinReport.ProblemType.CLIENT_REFERENCE, modIds, className);
        logSanitization(className, modIds, sanitization);
        return sanitizedClass;
    }

    /**
     * Falls back to the error log when there is no quarantine or schedule returns false; in either
     * case the caller still returns the original Mixin.
     */
    private void scheduleWholeMod(String className, String reason) {
        Set<String> modIds = this.ownershipIndex.topLevelModIdsForClass(className);
        if (this.clientModQuarantine != null && this.clientModQuarantine.schedule(modIds, reason)) {
            return;
        }
        ClientMixinInterceptTransformationService.LOGGER.error(
            "Cannot safely rewrite Mixin {} and could not schedule its physical mod for disable; "
                + "the original Mixin is left unchanged", className);
    }

    /**
     * Replaying the source through the visitor API builds an independent tree that the sanitizer
     * can remove members from.
     */
    private static ClassNode copy(ClassNode source) {
        ClassNode result = new ClassNode();
        source.accept(result);
        return result;
    }

    /**
     * Follows superclasses through raw nodes and stops at null, java/lang/Object, a name already
     * visited, or a parent the index cannot supply. Ancestors that are not Mixins, or that keep a
     * non-client target, are skipped and the walk goes upward. The first ancestor whose targets
     * are all client classes supplies the result.
     */
    private List<String> inheritedClientTargets(String superName) {
        List<String> targets = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        for (String current = superName; current != null
                && !"java/lang/Object".equals(current)
                && visited.add(current);
             ) {
            ClassNode parent = this.ownershipIndex.rawClassNode(current);
            if (parent == null) {
                break;
            }
            AnnotationNode parentMixin = findAnnotation(parent.invisibleAnnotations, MIXIN_DESCRIPTOR);
            if (parentMixin == null) {
                parentMixin = findAnnotation(parent.visibleAnnotations, MIXIN_DESCRIPTOR);
            }
            if (parentMixin != null) {
                TargetFilterResult values = filterTypes(annotationList(parentMixin, "value"));
                TargetFilterResult strings = filterStrings(annotationList(parentMixin, "targets"));
                int removed = values.removedTargets().size() + strings.removedTargets().size();
                int retained = values.retainedValues().size() + strings.retainedValues().size();
                if (removed > 0 && retained == 0) {
                    targets.addAll(values.removedTargets());
                    targets.addAll(strings.removedTargets());
                    return List.copyOf(targets);
                }
            }
            current = parent.superName;
        }
        return List.of();
    }

    /**
     * The dots added at both ends make ".client." match a whole package segment anywhere,
     * including the first or last one. "com.x.Client.Foo" matches after lowercasing, but
     * "com.clientside.Foo" does not.
     */
    private static boolean isClientMixinNamespace(String className) {
        return ("." + className.toLowerCase(Locale.ROOT) + ".").contains(".client.");
    }

    private static void logSanitization(String className, Set<String> modIds,
                                        MixinClientReferenceSanitizer.SanitizationResult result) {
        ClientMixinInterceptTransformationService.LOGGER.warn(
            "Sanitized Mixin {}: removed {} client-linked field(s), {} declaration(s), {} unsafe method body/bodies and {} dependent method(s); references={} (modid: {})",
            className, result.removedFields(), result.removedDeclarations(), result.removedBodies(),
            result.removedDependencies(), result.clientReferences(),
            modIds.isEmpty() ? "unknown" : String.join(",", modIds));
    }

    /**
     * Values that are not Type instances are always retained; removed entries are recorded as
     * dotted class names.
     */
    private static TargetFilterResult filterTypes(List<Object> values) {
        List<Object> retained = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof Type type && ClientClassClassifier.isClientTargetClass(type.getClassName())) {
                removed.add(type.getClassName());
                continue;
            }
            retained.add(value);
        }
        return new TargetFilterResult(retained, removed);
    }

    /**
     * Slashes become dots before classification. Removed targets are kept in dotted form, while
     * retained values keep their original form.
     */
    private static TargetFilterResult filterStrings(List<Object> values) {
        List<Object> retained = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        for (Object value : values) {
            String target = value instanceof String string ? string.replace('/', '.') : null;
            if (target != null && ClientClassClassifier.isClientTargetClass(target)) {
                removed.add(target);
            } else {
                retained.add(value);
            }
        }
        return new TargetFilterResult(retained, removed);
    }

    private static AnnotationNode findAnnotation(List<AnnotationNode> annotations, String descriptor) {
        if (annotations == null) {
            return null;
        }
        for (AnnotationNode annotation : annotations) {
            if (descriptor.equals(annotation.desc)) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * ASM stores annotation values as a flat list of alternating name and value. A missing key, a
     * non-list value or a null values list gives an empty list; a match is returned as a mutable
     * copy.
     */
    private static List<Object> annotationList(AnnotationNode annotation, String key) {
        if (annotation.values == null) {
            return List.of();
        }
        for (int index = 0; index < annotation.values.size(); index += 2) {
            if (key.equals(annotation.values.get(index))) {
                Object value = annotation.values.get(index + 1);
                if (value instanceof List<?> list) {
                    return new ArrayList<>(list);
                }
            }
        }
        return List.of();
    }

    private record TargetFilterResult(List<Object> retainedValues, List<String> removedTargets) {
    }
}
