/*
 * Tells whether a Mixin class chooses its side at run time. That is true when
 * EnvironmentGuardDetector finds a client guard on the class itself, or when @Pseudo appears with
 * either retention, which makes its targets optional.
 */
package cn.renralia.client_mixin_intercept.transform;

import java.util.List;

import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

final class MixinSafetyDetector {
    private static final String PSEUDO_DESCRIPTOR = "Lorg/spongepowered/asm/mixin/Pseudo;";

    private MixinSafetyDetector() {
    }

    /**
     * A Mixin selects its side at run time when the class itself carries a client environment
     * guard, or when @Pseudo makes its targets optional.
     */
    static boolean hasRuntimeSelection(ClassNode mixin) {
        return EnvironmentGuardDetector.hasClientGuard(mixin)
                || hasPseudo(mixin.invisibleAnnotations) || hasPseudo(mixin.visibleAnnotations);
    }

    /**
     * A null list means the class has no annotations of that retention.
     */
    private static boolean hasPseudo(List<AnnotationNode> annotations) {
        return annotations != null && annotations.stream().anyMatch(annotation ->
                PSEUDO_DESCRIPTOR.equals(annotation.desc));
    }
}
