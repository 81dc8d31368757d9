/*
 * Mixin error handler that passes each prepare and apply failure to DirectMixinFailureRegistry,
 * together with the mixin class name, the target class on apply, and Mixin's proposed action. It
 * returns whichever action the registry chooses.
 */
package cn.renralia.client_mixin_intercept.transform;

import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class ClientMixinErrorHandler implements IMixinErrorHandler {
    @Override
    public ErrorAction onPrepareError(
            IMixinConfig config,
            Throwable failure,
            IMixinInfo mixin,
            ErrorAction action) {
        return DirectMixinFailureRegistry.handlePrepare(mixin.getClassName(), failure, action);
    }

    @Override
    public ErrorAction onApplyError(
            String targetClassName,
            Throwable failure,
            IMixinInfo mixin,
            ErrorAction action) {
        return DirectMixinFailureRegistry.handleApply(
                mixin.getClassName(), targetClassName, failure, action);
    }
}
