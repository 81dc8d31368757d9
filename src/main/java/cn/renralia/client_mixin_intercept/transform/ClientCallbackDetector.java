/*
 * Treats a method as a client callback only when its name is initializeClient and its descriptor
 * is exactly one Consumer parameter returning void.
 */
package cn.renralia.client_mixin_intercept.transform;

import org.objectweb.asm.tree.MethodNode;

final class ClientCallbackDetector {
    private static final String CONSUMER_CALLBACK = "(Ljava/util/function/Consumer;)V";

    private ClientCallbackDetector() {
    }

    static boolean isSafeClientCallback(MethodNode method) {
        return "initializeClient".equals(method.name)
                && CONSUMER_CALLBACK.equals(method.desc);
    }
}
