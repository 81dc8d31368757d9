/*
 * Collects the names of client classes that a compiled class refers to, reading an ASM ClassNode
 * and keeping only names that ClientClassClassifier.isClientReferenceClass accepts.
 * findClientReferences merges four scans: the class header, each field, each method declaration
 * and each method body. Each scan feeds descriptors, internal names, constants and annotation
 * values through shared helpers that all end in addClassName, which stores the normalized form in
 * a TreeSet, so results are sorted and free of duplicates. Descriptors are parsed with ASM's Type,
 * falling back to a regex scan for generic signatures, and annotation string values are searched
 * for embedded class names. Values of the Mixin annotation itself are not scanned.
 */
package cn.renralia.client_mixin_intercept.transform;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.RecordComponentNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;

final class ClientReferenceScanner
{
    /**
     * addAnnotations still records this annotation's own type, but skips its element values, so
     * the classes a mixin lists as targets are not collected as references.
     */
    private static final String MIXIN_DESCRIPTOR = "Lorg/spongepowered/asm/mixin/Mixin;";
    /**
     * Captures the text after each 'L' up to ';' or '<', so "Ljava/util/List<Lfoo/Bar;>;" yields
     * "java/util/List" and then "foo/Bar".
     */
    private static final Pattern SIGNATURE_CLASS = Pattern.compile("L([^;<]+)");
    /**
     * Needs at least two identifier segments joined by '.' or '/', and a leading 'L' is consumed
     * outside the group; "Lnet/foo/Bar;" yields "net/foo/Bar", while a lone word such as "Bar"
     * never matches.
     */
    private static final Pattern CLASS_NAME_IN_TEXT = Pattern.compile("(?:L)?((?:[A-Za-z_$][A-Za-z0-9_$]*[./])+(?:[A-Za-z_$][A-Za-z0-9_$]*))");

    private ClientReferenceScanner() { }

    /**
     * Reuses the set returned by the structural scan as the accumulator; null field or method
     * lists contribute nothing.
     */
    static Set<String> findClientReferences(ClassNode node)
    {
        Set<String> names = findStructuralClientReferences(node);

        if (node.fields != null)
        {
            for (FieldNode field : node.fields)
            {
                names.addAll(findFieldClientReferences(field));
            }
        }

        if (node.methods != null)
        {
            for (MethodNode method : node.methods)
            {
                names.addAll(findMethodDeclarationClientReferences(method));
                names.addAll(findMethodBodyClientReferences(method));
            }
        }

        return names;
    }

    /**
     * Covers everything declared outside field and method bodies; each helper ignores null, so
     * absent attributes such as a null superName add nothing.
     */
    static Set<String> findStructuralClientReferences(ClassNode node)
    {
        Set<String> names = new TreeSet<>();

        addInternalName(names, node.superName);
        addInternalName(names, node.outerClass);
        addInternalName(names, node.nestHostClass);
        addInternalNames(names, node.interfaces);
        addInternalNames(names, node.nestMembers);
        addInternalNames(names, node.permittedSubclasses);
        addDescriptor(names, node.outerMethodDesc);
        addAnnotations(names, node.visibleAnnotations);
        addAnnotations(names, node.invisibleAnnotations);
        addAnnotations(names, node.visibleTypeAnnotations);
        addAnnotations(names, node.invisibleTypeAnnotations);

        if (node.innerClasses != null)
        {
            for (InnerClassNode innerClass : node.innerClasses)
            {
                // The InnerClasses attribute can list both nested classes of this class and other
                // nested classes it uses, so both the entry and its outer class are checked;
                // outerName is null for local and anonymous classes and is skipped.
                addInternalName(names, innerClass.name);
                addInternalName(names, innerClass.outerName);
            }
        }

        if (node.recordComponents != null)
        {
            for (RecordComponentNode component : node.recordComponents)
            {
                addDescriptor(names, component.descriptor);
                addAnnotations(names, component.visibleAnnotations);
                addAnnotations(names, component.invisibleAnnotations);
                addAnnotations(names, component.visibleTypeAnnotations);
                addAnnotations(names, component.invisibleTypeAnnotations);
            }
        }

        return names;
    }

    static Set<String> findFieldClientReferences(FieldNode field)
    {
        Set<String> names = new TreeSet<>();
        addDescriptor(names, field.desc);
        // Only a Type, Handle or ConstantDynamic adds names, so ordinary number or String constant
        // values add nothing.
        addConstant(names, field.value);
        addAnnotations(names, field.visibleAnnotations);
        addAnnotations(names, field.invisibleAnnotations);
        addAnnotations(names, field.visibleTypeAnnotations);
        addAnnotations(names, field.invisibleTypeAnnotations);
        return names;
    }

    static Set<String> findMethodDeclarationClientReferences(MethodNode method)
    {
        Set<String> names = new TreeSet<>();
        // A method descriptor such as "(Lfoo/A;[Lfoo/B;)V" is split by addType into void
        // (ignored), foo.A and the array element foo.B.
        addDescriptor(names, method.desc);
        addInternalNames(names, method.exceptions);
        // annotationDefault is only set on elements of annotation interfaces; null is passed
        // through and adds nothing.
        addAnnotationValue(names, method.annotationDefault);
        addAnnotations(names, method.visibleAnnotations);
        addAnnotations(names, method.invisibleAnnotations);
        addAnnotations(names, method.visibleTypeAnnotations);
        addAnnotations(names, method.invisibleTypeAnnotations);
        addAnnotationArrays(names, method.visibleParameterAnnotations);
        addAnnotationArrays(names, method.invisibleParameterAnnotations);
        return names;
    }

    static Set<String> findMethodBodyClientReferences(MethodNode method)
    {
        Set<String> names = new TreeSet<>();

        addAnnotations(names, method.visibleLocalVariableAnnotations);
        addAnnotations(names, method.invisibleLocalVariableAnnotations);

        if (method.localVariables != null)
        {
            for (LocalVariableNode local : method.localVariables)
            {
                addDescriptor(names, local.desc);
            }
        }

        if (method.tryCatchBlocks != null)
        {
            for (TryCatchBlockNode block : method.tryCatchBlocks)
            {
                // type is null for catch-all handlers used by finally blocks, which
                // addInternalName skips.
                addInternalName(names, block.type);
                addAnnotations(names, block.visibleTypeAnnotations);
                addAnnotations(names, block.invisibleTypeAnnotations);
            }
        }

        // The tables scanned above still count when there is no instruction list.
        if (method.instructions == null)
        {
            return names;
        }

        for (AbstractInsnNode instruction : method.instructions)
        {
            if (instruction instanceof TypeInsnNode typeInsn)
            {
                // NEW, ANEWARRAY, CHECKCAST and INSTANCEOF carry an internal name here rather than
                // a descriptor.
                addInternalName(names, typeInsn.desc);
            }
            else if (instruction instanceof FieldInsnNode fieldInsn)
            {
                addInternalName(names, fieldInsn.owner);
                addDescriptor(names, fieldInsn.desc);
            }
            else if (instruction instanceof MethodInsnNode methodInsn)
            {
                addInternalName(names, methodInsn.owner);
                addDescriptor(names, methodInsn.desc);
            }
            else if (instruction instanceof InvokeDynamicInsnNode dynamicInsn)
            {
                // Bootstrap arguments go through addConstant, so method types (Type) and
                // implementation handles (Handle) add names, while String and number arguments add
                // nothing.
                addDescriptor(names, dynamicInsn.desc);
                addHandle(names, dynamicInsn.bsm);

                for (Object argument : dynamicInsn.bsmArgs)
                {
                    addConstant(names, argument);
                }
            }
            else if (instruction instanceof LdcInsnNode ldcInsn)
            {
                // Class literals, method handles and dynamic constants add names; an LDC of a
                // String such as "net.foo.Bar" adds nothing, unlike a String annotation value.
                addConstant(names, ldcInsn.cst);
            }
            else if (instruction instanceof MultiANewArrayInsnNode arrayInsn)
            {
                // The descriptor is an array type such as "[[Lfoo/Bar;", reduced by addType to its
                // element class foo.Bar.
                addDescriptor(names, arrayInsn.desc);
            }
            else if (instruction instanceof FrameNode frame)
            {
                // String entries are internal names of reference types; Integer codes for
                // primitives, top and null, and LabelNode entries for uninitialized values, are
                // skipped by addFrameValues.
                addFrameValues(names, frame.local);
                addFrameValues(names, frame.stack);
            }

            // Checked for every instruction whatever its kind, including labels and line numbers.
            addAnnotations(names, instruction.visibleTypeAnnotations);
            addAnnotations(names, instruction.invisibleTypeAnnotations);
        }

        return names;
    }

    /**
     * One list per parameter; a null entry for an unannotated parameter is skipped by
     * addAnnotations.
     */
    private static void addAnnotationArrays(Set<String> names, List<AnnotationNode>[] arrays)
    {
        if (arrays == null)
        {
            return;
        }

        for (List<AnnotationNode> annotations : arrays)
        {
            addAnnotations(names, annotations);
        }
    }

    private static void addAnnotations(Set<String> names, Collection<? extends AnnotationNode> annotations)
    {
        if (annotations == null)
        {
            return;
        }

        for (AnnotationNode annotation : annotations)
        {
            addDescriptor(names, annotation.desc);
            if (annotation.values == null || MIXIN_DESCRIPTOR.equals(annotation.desc))
            {
                continue;
            }

            // values alternate name, value; only the values are scanned
            for (int i = 1; i < annotation.values.size(); i += 2)
            {
                // For values ["targets", list, "priority", 1000] the loop visits index 1 and then
                // index 3.
                addAnnotationValue(names, annotation.values.get(i));
            }
        }
    }

    /**
     * Dispatches on ASM's annotation value forms: a nested AnnotationNode, a List for arrays, a
     * String[] pair for enum constants, plain String text, and anything else such as a Type.
     */
    private static void addAnnotationValue(Set<String> names, Object value)
    {
        if (value instanceof AnnotationNode annotation)
        {
            // Wrapping the nested annotation lets it pass through addAnnotations, so its own type
            // is recorded and the Mixin skip still applies.
            addAnnotations(names, List.of(annotation));
            return;
        }

        if (value instanceof List<?> list)
        {
            for (Object item : list)
            {
                addAnnotationValue(names, item);
            }
            return;
        }

        if (value instanceof String[] enumValue)
        {
            if (enumValue.length > 0)
            {
                // Only the enum type descriptor at index 0 is checked; for {"Lnet/foo/Dist;",
                // "CLIENT"} that is net/foo/Dist, and the constant name is ignored.
                addDescriptor(names, enumValue[0]);
            }
            return;
        }

        if (value instanceof String stringValue)
        {
            // Every match in the text is checked, so "a.b.C and x/y/Z" gives two candidates.
            addClassNamesInText(names, stringValue);
            return;
        }

        // Class literals arrive here as Type; boxed primitives fall through addConstant and add
        // nothing.
        addConstant(names, value);
    }

    private static void addConstant(Set<String> names, Object value)
    {
        if (value instanceof Type type)
        {
            // The Type may be an object, array or method type, and addType handles all three.
            addType(names, type);
        }
        else if (value instanceof Handle handle)
        {
            addHandle(names, handle);
        }
        else if (value instanceof ConstantDynamic dynamic)
        {
            addDescriptor(names, dynamic.getDescriptor());
            addHandle(names, dynamic.getBootstrapMethod());

            for (int i = 0; i < dynamic.getBootstrapMethodArgumentCount(); i++)
            {
                // Arguments are scanned recursively, so a dynamic constant nested inside another
                // is also covered.
                addConstant(names, dynamic.getBootstrapMethodArgument(i));
            }
        }
    }

    private static void addHandle(Set<String> names, Handle handle)
    {
        if (handle == null)
        {
            return;
        }

        addInternalName(names, handle.getOwner());
        // Field handles carry a field descriptor and method handles a method descriptor;
        // addDescriptor parses both.
        addDescriptor(names, handle.getDesc());
    }

    private static void addDescriptor(Set<String> names, String descriptor)
    {
        if (descriptor == null || descriptor.isBlank())
        {
            return;
        }

        try
        {
            // When Type.getType rejects the text with IllegalArgumentException, the catch below
            // scans it with SIGNATURE_CLASS.
            addType(names, Type.getType(descriptor));
        }
        catch (IllegalArgumentException ignored)
        {
            // not a plain descriptor, treat it as a generic signature
            addSignature(names, descriptor);
        }
    }

    private static void addType(Set<String> names, Type type)
    {
        // Recurses until an object type is reached; primitive and void types add nothing, so "[[I"
        // yields no names.
        if (type.getSort() == Type.METHOD)
        {
            addType(names, type.getReturnType());
            for (Type argument : type.getArgumentTypes())
            {
                addType(names, argument);
            }
        }
        else if (type.getSort() == Type.ARRAY)
        {
            addType(names, type.getElementType());
        }
        else if (type.getSort() == Type.OBJECT)
        {
            // getClassName gives the dotted form, for example "net.foo.Bar" or "net.foo.Bar$Inner"
            // for a nested class.
            addClassName(names, type.getClassName());
        }
    }

    private static void addSignature(Set<String> names, String signature)
    {
        if (signature == null)
        {
            return;
        }

        Matcher matcher = SIGNATURE_CLASS.matcher(signature);
        while (matcher.find())
        {
            addInternalName(names, matcher.group(1));
        }
    }

    private static void addClassNamesInText(Set<String> names, String text)
    {
        Matcher matcher = CLASS_NAME_IN_TEXT.matcher(text);
        while (matcher.find())
        {
            addInternalName(names, matcher.group(1));
        }
    }

    private static void addFrameValues(Set<String> names, List<Object> values)
    {
        if (values == null)
        {
            return;
        }

        for (Object value : values)
        {
            if (value instanceof String internalName)
            {
                addInternalName(names, internalName);
            }
        }
    }

    private static void addInternalNames(Set<String> names, Collection<String> internalNames)
    {
        if (internalNames == null)
        {
            return;
        }

        for (String internalName : internalNames)
        {
            addInternalName(names, internalName);
        }
    }

    private static void addInternalName(Set<String> names, String internalName)
    {
        if (internalName != null)
        {
            // The name is normalized here and again in addClassName before it is stored.
            addClassName(names, ClientClassClassifier.normalize(internalName));
        }
    }

    private static void addClassName(Set<String> names, String className)
    {
        if (ClientClassClassifier.isClientReferenceClass(className))
        {
            // The classifier sees the name as received, but the set stores its normalized form, so
            // slashed and dotted spellings of one class collapse into one entry.
            names.add(ClientClassClassifier.normalize(className));
        }
    }
}
