/*
 * Tests MixinClientReferenceSanitizer.sanitize on mixins with a common target. It removes methods
 * that mention client classes in their signatures or code, along with methods that call removed
 * ones. It reports the counts and the client class names it saw, and leaves a mixin guarded as a
 * whole untouched.
 */
package cn.renralia.client_mixin_intercept.transform;

import static cn.renralia.client_mixin_intercept.transform.TestMods.MINECRAFT;
import static cn.renralia.client_mixin_intercept.transform.TestMods.method;
import static cn.renralia.client_mixin_intercept.transform.TestMods.mixin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cn.renralia.client_mixin_intercept.transform.MixinClientReferenceSanitizer.SanitizationResult;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.tree.ClassNode;

class MixinClientReferenceSanitizerTest {
    private static final String LEVEL = "net.minecraft.world.level.Level";

    @Test
    void keepsGuardedOverwriteAndCallbackMethodsAndRemovesDependentsInAnyOrder() {
        ClassNode node = mixin("com/example/M", LEVEL);
        // first calls second, which calls unsafe, so removing unsafe must cascade up through both,
        // whatever their order in the class.
        method(node, "first", "()V", "com/example/M.second");
        method(node, "second", "()V", "com/example/M.unsafe");
        method(node, "unsafe", "()V", MINECRAFT + ".getInstance");
        method(node, "declared", "(L" + MINECRAFT + ";)V");
        method(node, "overwritten", "(L" + MINECRAFT + ";)V").visitAnnotation("Lorg/spongepowered/asm/mixin/Overwrite;", false);
        method(node, "sided", "()V", "net/minecraft/world/level/Level.isClientSide", MINECRAFT + ".getInstance");
        method(node, "initializeClient", "(Ljava/util/function/Consumer;)V", MINECRAFT + ".getInstance");
        method(node, "safe", "()V");

        SanitizationResult result = MixinClientReferenceSanitizer.sanitize(node);

        assertEquals(List.of("overwritten", "sided", "initializeClient", "safe"), node.methods.stream().map(method -> method.name).toList());
        // declared (Minecraft in its descriptor) is the one removed declaration, unsafe the one
        // removed body, and first and second the two removed dependents. overwritten stays because
        // of @Overwrite, sided because it checks Level.isClientSide, and initializeClient as a
        // callback.
        assertEquals(List.of(1, 1, 2), List.of(result.removedDeclarations(), result.removedBodies(), result.removedDependencies()));
        assertEquals(Set.of("net.minecraft.client.Minecraft"), result.clientReferences());
        // Minecraft was seen, and nothing referencing it is left after removal.
        assertEquals(Set.of(), result.remainingReferences());
    }

    @Test
    void classGuardLeavesTheWholeMixinAlone() {
        // The class-level client guard makes sanitize change nothing, so the unsafe method is
        // still there.
        ClassNode node = TestMods.onlyInClient(mixin("com/example/Sided", LEVEL));
        method(node, "unsafe", "()V", MINECRAFT + ".getInstance");

        assertFalse(MixinClientReferenceSanitizer.sanitize(node).changed());
        assertEquals(1, node.methods.size());
    }
}
