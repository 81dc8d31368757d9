// Stand-in for ModLauncher's IEnvironment (the host, not served by Maven Central): only what the mod calls.
package cpw.mods.modlauncher.api;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

public interface IEnvironment {
    <T> Optional<T> getProperty(Key<T> key);

    record Key<T>(String name) {
    }

    final class Keys {
        public static final Supplier<Key<String>> LAUNCHTARGET = key("launchtarget");
        public static final Supplier<Key<Path>> GAMEDIR = key("gamedir");

        private Keys() {
        }

        private static <T> Supplier<Key<T>> key(String name) {
            Key<T> key = new Key<>(name);
            return () -> key;
        }
    }
}
