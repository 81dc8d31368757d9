/*
 * String tests that sort class names by whether they belong to client-side code. They accept
 * dotted, slash-separated or L...; descriptor forms, and a null or blank name is never a client
 * class.
 */
package cn.renralia.client_mixin_intercept.transform;

import java.util.List;

final class ClientClassClassifier {
    private static final List<String> CLIENT_PREFIXES = List.of(
            "net.minecraft.client.",
            "net.minecraftforge.client.",
            "com.mojang.blaze3d.",
            "com.mojang.realmsclient.",
            "org.lwjgl.");

    private ClientClassClassifier() {
    }

    /**
     * Broader than isClientReferenceClass: 'com.example.client.Foo' is a client target because of
     * its .client. segment, but it is not a client reference, which needs one of the platform
     * prefixes.
     */
    static boolean isClientTargetClass(String className) {
        String normalized = normalizedOrNull(className);
        return normalized != null
                && (isPlatformClientClass(normalized) || normalized.contains(".client."));
    }

    static boolean isClientReferenceClass(String className) {
        String normalized = normalizedOrNull(className);
        return normalized != null && isPlatformClientClass(normalized);
    }

    /**
     * Matches the IClient extension interfaces in the common package of either Forge or NeoForge.
     */
    static boolean isSafeClientExtensionInterface(String className) {
        String normalized = normalizedOrNull(className);
        return normalized != null
                && (normalized.startsWith("net.minecraftforge.client.extensions.common.IClient")
                || normalized.startsWith("net.neoforged.neoforge.client.extensions.common.IClient"));
    }

    private static boolean isPlatformClientClass(String normalized) {
        for (String prefix : CLIENT_PREFIXES) {
            if (normalized.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static String normalizedOrNull(String className) {
        if (className == null || className.isBlank()) return null;
        String normalized = className.replace('/', '.');
        // For example, 'Lnet/minecraft/client/Minecraft;' becomes
        // 'net.minecraft.client.Minecraft'.
        if (normalized.startsWith("L") && normalized.endsWith(";")) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Unlike normalizedOrNull, this only swaps slashes for dots: it neither strips the L...;
     * wrapper nor accepts null.
     */
    static String normalize(String className) {
        return className.replace('/', '.');
    }
}
