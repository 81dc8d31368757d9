/*
 * Strips client-linked members from a Mixin ClassNode in place and reports what it removed.
 * Nothing is touched when the class itself carries a client guard. First fields with client
 * references are removed. Then methods whose declaration refers to client types are removed unless
 * they are @Overwrite, as are methods whose client references lie only in the body. A repeated
 * pass then removes methods that still use removed members of the same class. Client references
 * the structural scan still finds are returned separately as remainingReferences. Guarded methods
 * and safe client callbacks are skipped in both method passes.
 */
package cn.renralia.client_mixin_intercept.transform;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Applies the narrow Mixin bytecode transformations needed for mixed common/client classes. */
final class MixinClientReferenceSanitizer {
    /**
     * Checked in both visible and invisible annotation lists.
     */
    private static final String OVERWRITE_DESCRIPTOR = "Lorg/spongepowered/asm/mixin/Overwrite;";

    private MixinClientReferenceSanitizer() {
    }

    static SanitizationResult sanitize(ClassNode classNode) {
        // A class-level guard returns the empty result, whose changed() is false, so the caller
        // keeps the original class.
        if (EnvironmentGuardDetector.hasClientGuard(classNode)) {
            return SanitizationResult.empty();
        }

        // TreeSets keep references and keys sorted and unique; MemberKey implements Comparable for
        // this reason.
        Set<String> references = new TreeSet<>();
        Set<MemberKey> removedFieldKeys = new TreeSet<>();
        Set<MemberKey> removedMethodKeys = new TreeSet<>();
        int removedFields = removeUnsafeFields(classNode, references, removedFieldKeys);
        int removedDeclarations = 0;
        int removedBodies = 0;
        if (classNode.methods != null) {
            Iterator<MethodNode> methods = classNode.methods.iterator();
            while (methods.hasNext()) {
                MethodNode method = methods.next();
                if (EnvironmentGuardDetector.hasClientGuard(method) || ClientCallbackDetector.isSafeClientCallback(method)) {
                    continue;
                }

                Set<String> declarationReferences = ClientReferenceScanner.findMethodDeclarationClientReferences(method);
                Set<String> bodyReferences = ClientReferenceScanner.findMethodBodyClientReferences(method);
                // An @Overwrite method whose declaration refers to client types is kept, because
                // removeUnsafeBody also requires the declaration set to be empty.
                boolean removeDeclaredInjection = !declarationReferences.isEmpty() && !hasOverwriteAnnotation(method);
                boolean removeUnsafeBody = declarationReferences.isEmpty() && !bodyReferences.isEmpty();
                if (!removeDeclaredInjection && !removeUnsafeBody) {
                    continue;
                }
                references.addAll(declarationReferences);
                references.addAll(bodyReferences);
                removedMethodKeys.add(new MemberKey(method.name, method.desc));
                // Removing through the iterator is what allows the list to be changed during
                // iteration.
                methods.remove();
                if (declarationReferences.isEmpty()) {
                    removedBodies++;
                } else {
                    removedDeclarations++;
                }
            }
        }

        // Runs only after every direct removal, so it sees the complete set of removed field and
        // method keys.
        int removedDependencies = removeDependentMethods(classNode, removedFieldKeys, removedMethodKeys);
        // These references also go into the overall reference set, so the report includes them.
        Set<String> remainingReferences = ClientReferenceScanner.findStructuralClientReferences(classNode);
        references.addAll(remainingReferences);
        return new SanitizationResult(Set.copyOf(references), Set.copyOf(remainingReferences),
            removedFields, removedDeclarations, removedBodies, removedDependencies);
    }

    private static int removeUnsafeFields(ClassNode classNode, Set<String> references,
                                          Set<MemberKey> removedFieldKeys) {
        if (classNode.fields == null) {
            return 0;
        }
        int removedFields = 0;
        Iterator<FieldNode> fields = classNode.fields.iterator();
        while (fields.hasNext()) {
            FieldNode field = fields.next();
            if (EnvironmentGuardDetector.hasClientGuard(field)) {
                continue;
            }
            Set<String> fieldReferences = ClientReferenceScanner.findFieldClientReferences(field);
            if (fieldReferences.isEmpty()) {
                continue;
            }
            references.addAll(fieldReferences);
            removedFieldKeys.add(new MemberKey(field.name, field.desc));
            fields.remove();
            removedFields++;
        }
        return removedFields;
    }

    /**
     * Repeats until a pass removes nothing. For example, A was removed, B calls A and C calls B,
     * with C listed before B. The first pass removes B, the second removes C and the third finds
     * nothing and ends.
     */
    private static int removeDependentMethods(ClassNode classNode, Set<MemberKey> removedFields,
                                              Set<MemberKey> removedMethods) {
        if (classNode.methods == null) {
            return 0;
        }
        int removed = 0;
        boolean changed;
        do {
            changed = false;
            Iterator<MethodNode> methods = classNode.methods.iterator();
            while (methods.hasNext()) {
                MethodNode method = methods.next();
                if (EnvironmentGuardDetector.hasClientGuard(method)
                    || ClientCallbackDetector.isSafeClientCallback(method)
                    || !linksRemovedMember(classNode.name, method, removedFields, removedMethods)) {
                    continue;
                }
                removedMethods.add(new MemberKey(method.name, method.desc));
                methods.remove();
                removed++;
                changed = true;
            }
        } while (changed);
        return removed;
    }

    private static boolean hasOverwriteAnnotation(MethodNode method) {
        return hasAnnotation(method.visibleAnnotations) || hasAnnotation(method.invisibleAnnotations);
    }

    private static boolean hasAnnotation(List<AnnotationNode> annotations) {
        return annotations != null && annotations.stream().anyMatch(annotation ->
            OVERWRITE_DESCRIPTOR.equals(annotation.desc));
    }

    /**
     * Only field and method instructions whose owner is this class count, and members are matched
     * by name plus descriptor.
     */
    private static boolean linksRemovedMember(String owner, MethodNode method,
                                              Set<MemberKey> removedFields, Set<MemberKey> removedMethods) {
        if (method.instructions == null) {
            return false;
        }
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof FieldInsnNode fieldInsn
                && owner.equals(fieldInsn.owner)
                && removedFields.contains(new MemberKey(fieldInsn.name, fieldInsn.desc))) {
                return true;
            }
            if (instruction instanceof MethodInsnNode methodInsn
                && owner.equals(methodInsn.owner)
                && removedMethods.contains(new MemberKey(methodInsn.name, methodInsn.desc))) {
                return true;
            }
        }
        return false;
    }

    /**
     * remainingReferences is a subset of clientReferences; the four counts feed changed() and the
     * caller's log message.
     */
    record SanitizationResult(Set<String> clientReferences, Set<String> remainingReferences,
                              int removedFields, int removedDeclarations, int removedBodies,
                              int removedDependencies) {
        static SanitizationResult empty() {
            return new SanitizationResult(Set.of(), Set.of(), 0, 0, 0, 0);
        }

        int removedMethods() {
            return this.removedDeclarations + this.removedBodies + this.removedDependencies;
        }

        boolean changed() {
            return this.removedFields > 0 || this.removedMethods() > 0;
        }
    }

    /**
     * Sorted by name, then by descriptor; equality and hashing come from the record components.
     */
    private record MemberKey(String name, String descriptor) implements Comparable<MemberKey> {
        @Override
        public int compareTo(MemberKey other) {
            int nameOrder = this.name.compareTo(other.name);
            return nameOrder != 0 ? nameOrder : this.descriptor.compareTo(other.descriptor);
        }
    }
}
