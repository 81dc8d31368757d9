/*
 * Decides whether a class, field or method is marked or guarded for the client side, and can strip
 * client-side marker annotations from a class. An annotation counts when it is a listed side
 * annotation holding a CLIENT enum value, or when a client annotation is nested in its values. A
 * method also counts when any instruction touches a listed environment API type or an isClientSide
 * member under the level or entity packages. The class keeps no state.
 */
package cn.renralia.client_mixin_intercept.transform;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

final class EnvironmentGuardDetector
{
    /**
     * Compared exactly against annotation.desc.
     */
    private static final Set<String> ENVIRONMENT_ANNOTATIONS = Set.of(
            "Lnet/minecraftforge/api/distmarker/OnlyIn;",
            "Lnet/neoforged/api/distmarker/OnlyIn;",
            "Lnet/fabricmc/api/Environment;");
    /**
     * Compared with startsWith against owner internal names, so nested classes whose names extend
     * a prefix, such as a name followed by '$', also match.
     */
    private static final List<String> ENVIRONMENT_API_PREFIXES = List.of(
            "net/minecraftforge/fml/loading/FMLEnvironment",
            "net/minecraftforge/fml/loading/FMLLoader",
            "net/minecraftforge/fml/DistExecutor",
            "net/minecraftforge/api/distmarker/Dist",
            "net/neoforged/fml/loading/FMLEnvironment",
            "net/neoforged/fml/loading/FMLLoader",
            "net/neoforged/fml/DistExecutor",
            "net/neoforged/api/distmarker/Dist",
            "net/fabricmc/loader/api/FabricLoader",
            "net/fabricmc/api/EnvType",
            "dev/architectury/platform/Platform");

    private EnvironmentGuardDetector() { }

    /**
     * Classes and fields are checked by their annotations only, with no instruction scan.
     */
    static boolean hasClientGuard(ClassNode node)
    {
        return hasClientAnnotation(node.visibleAnnotations)
                || hasClientAnnotation(node.invisibleAnnotations)
                || hasClientAnnotation(node.visibleTypeAnnotations)
                || hasClientAnnotation(node.invisibleTypeAnnotations);
    }

    /**
     * Changes the node's lists in place, removing an annotation of any type whose values contain a
     * client annotation, together with the direct markers.
     */
    static void removeClientGuards(ClassNode node)
    {
        removeClientAnnotations(node.visibleAnnotations);
        removeClientAnnotations(node.invisibleAnnotations);
        removeClientAnnotations(node.visibleTypeAnnotations);
        removeClientAnnotations(node.invisibleTypeAnnotations);
    }

    static boolean hasClientGuard(FieldNode field)
    {
        return hasClientAnnotation(field.visibleAnnotations)
                || hasClientAnnotation(field.invisibleAnnotations)
                || hasClientAnnotation(field.visibleTypeAnnotations)
                || hasClientAnnotation(field.invisibleTypeAnnotations);
    }

    static boolean hasClientGuard(MethodNode method)
    {
        if (hasClientAnnotation(method.visibleAnnotations)
                || hasClientAnnotation(method.invisibleAnnotations)
                || hasClientAnnotation(method.visibleTypeAnnotations)
                || hasClientAnnotation(method.invisibleTypeAnnotations))
        {
            return true;
        }

        if (method.instructions == null)
        {
            return false;
        }

        // any use of an environment API or a logical side check counts as a guard
        for (AbstractInsnNode instruction : method.instructions)
        {
            if (instruction instanceof FieldInsnNode fieldInsn
                    && (isEnvironmentApi(fieldInsn.owner) || isLogicalSideCheck(fieldInsn.owner, fieldInsn.name)))
            {
                return true;
            }
            if (instruction instanceof MethodInsnNode methodInsn
                    && (isEnvironmentApi(methodInsn.owner) || isLogicalSideCheck(methodInsn.owner, methodInsn.name)))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isEnvironmentApi(String owner)
    {
        for (String prefix : ENVIRONMENT_API_PREFIXES)
        {
            if (owner.startsWith(prefix))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires the exact name and accepts owners in these packages and their subpackages, as
     * either a field or a method.
     */
    private static boolean isLogicalSideCheck(String owner, String name)
    {
        return "isClientSide".equals(name)
                && (owner.startsWith("net/minecraft/world/level/")
                || owner.startsWith("net/minecraft/world/entity/"));
    }

    private static boolean hasClientAnnotation(Collection<? extends AnnotationNode> annotations)
    {
        if (annotations == null)
        {
            return false;
        }

        for (AnnotationNode annotation : annotations)
        {
            if (isClientAnnotation(annotation))
            {
                return true;
            }
        }
        return false;
    }

    private static void removeClientAnnotations(List<? extends AnnotationNode> annotations)
    {
        if (annotations != null)
        {
            annotations.removeIf(EnvironmentGuardDetector::isClientAnnotation);
        }
    }

    private static boolean isClientAnnotation(AnnotationNode annotation)
    {
        // @OnlyIn(Dist.CLIENT) has values ["value", {"Lnet/minecraftforge/api/distmarker/Dist;",
        // "CLIENT"}] and matches; an OnlyIn whose enum value names another constant does not.
        return (ENVIRONMENT_ANNOTATIONS.contains(annotation.desc) && containsClientValue(annotation.values))
                || containsClientAnnotation(annotation.values);
    }

    /**
     * Scans names and values alike; name Strings fail the String[] test, and an enum inside an
     * array is not examined.
     */
    private static boolean containsClientValue(List<Object> values)
    {
        if (values == null)
        {
            return false;
        }

        // enum values are stored as { descriptor, constant name }
        for (Object value : values)
        {
            // Only the constant name is compared, so a CLIENT constant of any enum type counts.
            if (value instanceof String[] enumValue && enumValue.length > 1 && "CLIENT".equals(enumValue[1]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Recurses through hasClientAnnotation and isClientAnnotation, so annotations nested at any
     * depth are found, while arrays are searched one level.
     */
    private static boolean containsClientAnnotation(List<Object> values)
    {
        if (values == null)
        {
            return false;
        }

        for (Object value : values)
        {
            if (value instanceof AnnotationNode annotation && hasClientAnnotation(List.of(annotation)))
            {
                return true;
            }

            // Covers arrays of annotations, such as a container annotation holding several
            // markers.
            if (value instanceof List<?> list)
            {
                for (Object item : list)
                {
                    if (item instanceof AnnotationNode annotation && hasClientAnnotation(List.of(annotation)))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
