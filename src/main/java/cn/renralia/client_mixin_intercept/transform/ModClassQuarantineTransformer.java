/*
 * Watches ordinary, non-@Mixin classes from candidate mods while they are classloaded. When a
 * class's superclass, a non-exempt interface or a client-guard annotation points to client-only
 * code, it quarantines the top-level mods that own the class. Targets are fixed at construction
 * from the ownership index and exclude classes owned by this mod. The class node is returned
 * unchanged on every path, so the transformer only observes and reports.
 */
package cn.renralia.client_mixin_intercept.transform;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/** Quarantines mods whose ordinary, non-Mixin classes are classloaded with client-only structure. */
final class ModClassQuarantineTransformer implements ITransformer<ClassNode> {
	private static final String MIXIN_DESCRIPTOR = "Lorg/spongepowered/asm/mixin/Mixin;";
	private static final String OWN_MOD_ID = "client_mixin_intercept";

	private final ModOwnershipIndex ownershipIndex;
	private final ClientModQuarantine quarantine;
	/**
	 * Computed once at construction; later changes to the index do not alter it.
	 */
	private final Set<Target> targets;

	ModClassQuarantineTransformer(final ModOwnershipIndex ownershipIndex, final ClientModQuarantine quarantine) {
		this.ownershipIndex = ownershipIndex;
		this.quarantine = quarantine;
		// Classes owned by this mod are dropped so it never quarantines itself.
		this.targets = ownershipIndex.normalClassCandidates().stream()
				.filter(className -> !ownershipIndex.modIdsForClass(className).contains(OWN_MOD_ID))
				.map(Target::targetPreClass).collect(Collectors.toUnmodifiableSet());
	}

	@Override
	public ClassNode transform(final ClassNode input, final ITransformerVotingContext context) {
		// Only "classloading" passes are inspected; Mixin classes and null inputs pass through
		// untouched.
		if (context == null || !"classloading".equals(context.getReason()) || input == null || hasMixinAnnotation(input)) return input;

		final Set<String> references = structuralClientEvidence(input);
		if (references.isEmpty()) return input;

		final String className = input.name.replace('/', '.');
		final Set<String> modIds = ownershipIndex.topLevelModIdsForClass(className);
		// A class with client evidence but no top-level owning mod is left alone.
		if (modIds.isEmpty()) return input;
		quarantine.quarantine(modIds, "ordinary class " + className + " was actually classloaded with client-only structure " + references, false);
		return input;
	}

	private static Set<String> structuralClientEvidence(final ClassNode classNode) {
		// The TreeSet removes duplicate names before Set.copyOf makes the result immutable.
		final var references = new TreeSet<String>();
		if (ClientClassClassifier.isClientReferenceClass(classNode.superName)) {
			references.add(ClientClassClassifier.normalize(classNode.superName));
		}
		if (classNode.interfaces != null) {
			for (String interfaceName : classNode.interfaces) {
				if (ClientClassClassifier.isClientReferenceClass(interfaceName)
						&& !ClientClassClassifier.isSafeClientExtensionInterface(interfaceName)) {
					references.add(ClientClassClassifier.normalize(interfaceName));
				}
			}
		}
		if (EnvironmentGuardDetector.hasClientGuard(classNode)) {
			references.add("client-only environment annotation");
		}
		return Set.copyOf(references);
	}

	private static boolean hasMixinAnnotation(final ClassNode classNode) {
		return hasAnnotation(classNode.visibleAnnotations) || hasAnnotation(classNode.invisibleAnnotations);
	}

	private static boolean hasAnnotation(final List<AnnotationNode> annotations) {
		return annotations != null && annotations.stream().anyMatch(annotation -> MIXIN_DESCRIPTOR.equals(annotation.desc));
	}

	@Override
	public TransformerVoteResult castVote(final ITransformerVotingContext context) {
		// Always votes YES, so transform runs for every target.
		return TransformerVoteResult.YES;
	}

	@Override
	public Set<Target> targets() {
		return targets;
	}
}
