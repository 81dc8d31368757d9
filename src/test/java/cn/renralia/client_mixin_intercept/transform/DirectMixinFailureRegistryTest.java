/*
 * Tests DirectMixinFailureRegistry, which holds mixins registered with their owning mod ids and
 * client target names. It turns ERROR into WARN only when that mixin fails to apply on one of its
 * listed client targets, and records the owning mods under DIRECT_CLIENT_TARGET.
 */
package cn.renralia.client_mixin_intercept.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler.ErrorAction.ERROR;
import static org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler.ErrorAction.WARN;

import cn.renralia.client_mixin_intercept.report.ClientMixinReport;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectMixinFailureRegistryTest {
    @Test
    void mixedTargetMixinIsDowngradedOnlyOnItsClientTarget(@TempDir Path game) throws Exception {
        DirectMixinFailureRegistry.initialize(new ClientMixinReport(game.resolve("ClientMixinMod.txt")));
        DirectMixinFailureRegistry.register("com/example/Mixed", Set.of("mixed"), List.of("net.minecraft.client.Minecraft"), 2);
        Throwable failure = new IllegalStateException();

        // A prepare failure is not eased for this mixin, nor is an apply on its common Level
        // target.
        assertEquals(ERROR, DirectMixinFailureRegistry.handlePrepare("com.example.Mixed", failure, ERROR));
        assertEquals(ERROR, DirectMixinFailureRegistry.handleApply("com.example.Mixed", "net.minecraft.world.level.Level", failure, ERROR));
        // An unregistered mixin keeps ERROR even on a client target.
        assertEquals(ERROR, DirectMixinFailureRegistry.handleApply("com.example.Other", "net.minecraft.client.Minecraft", failure, ERROR));
        // Names match in either form: the registered internal name matches the dotted mixin name,
        // and the slash target matches the registered dotted target.
        assertEquals(WARN, DirectMixinFailureRegistry.handleApply("com.example.Mixed", "net/minecraft/client/Minecraft", failure, ERROR));
        assertEquals(List.of("mixed"), TestMods.reportSection(game, "DIRECT_CLIENT_TARGET"));
    }
}
