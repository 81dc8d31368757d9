/*
 * Tests ModOwnershipIndex built from the jars in mods/. It covers which jars hold only mods that
 * need Minecraft and Forge on the client, and the closure of mods that mandatorily need a given
 * mod outside the client. It also checks that classes in nested jars belong to the outer mod
 * without counting as top-level classes.
 */
package cn.renralia.client_mixin_intercept.transform;

import static cn.renralia.client_mixin_intercept.transform.TestMods.jar;
import static cn.renralia.client_mixin_intercept.transform.TestMods.modsToml;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.ClassNode;

class ModOwnershipIndexTest {
    @TempDir
    Path mods;

    @Test
    void wholeJarIsClientOnlyWhenEveryModNeedsMinecraftAndForgeOnTheClient() throws Exception {
        ClassNode entrypoint = TestMods.modEntrypoint("com/example/Quiet", "quiet", false);
        jar(mods.resolve("client.jar"), "META-INF/mods.toml", modsToml("client", "minecraft:CLIENT", "forge:CLIENT"));
        jar(mods.resolve("half.jar"), "META-INF/mods.toml", modsToml("half", "minecraft:CLIENT", "forge:BOTH"));
        // pair.jar holds a second mod, "common", with no client-only needs, so the jar as a whole
        // is not client-only; half needs Forge on both sides, and quiet declares no dependencies.
        jar(mods.resolve("pair.jar"), "META-INF/mods.toml", modsToml("paired", "minecraft:CLIENT", "forge:CLIENT") + modsToml("common"));
        jar(mods.resolve("quiet.jar"), "META-INF/mods.toml", modsToml("quiet"), entrypoint);

        assertEquals(Set.of("client"), ModOwnershipIndex.scan(mods, true).declaredClientOnlyModIds());
    }

    @Test
    void dependentsAreThoseThatNeedAModMandatorilyOffTheClient() throws Exception {
        jar(mods.resolve("a.jar"), "META-INF/mods.toml", modsToml("aa", "cc:BOTH"));
        jar(mods.resolve("b.jar"), "META-INF/mods.toml", modsToml("bb", "aa:BOTH"));
        jar(mods.resolve("c.jar"), "META-INF/mods.toml", modsToml("cc", "bb:SERVER"));
        jar(mods.resolve("d.jar"), "META-INF/mods.toml", modsToml("dd", "aa:CLIENT"));
        jar(mods.resolve("e.jar"), "META-INF/mods.toml", modsToml("ee", "aa:BOTH").replace("mandatory = true", "mandatory = false"));

        // Starting from aa: bb needs aa on BOTH, and cc needs bb on SERVER, so both join. dd needs
        // aa only on CLIENT and ee's need is not mandatory, so both stay out. aa's own need of cc
        // forms a cycle, and the closure still ends.
        assertEquals(Set.of("aa", "bb", "cc"), ModOwnershipIndex.scan(mods).mandatoryServerDependentClosure(Set.of("aa")));
    }

    @Test
    void classesOfNestedJarsBelongToTheOuterModButNotAtTopLevel() throws Exception {
        Path inner = jar(mods.resolve("build/inner.zip"), TestMods.type("com/example/Inner", "java/lang/Object"));
        jar(mods.resolve("outer.jar"), "META-INF/mods.toml", modsToml("outer"),
                "META-INF/jarjar/inner.jar", Files.readAllBytes(inner), TestMods.type("com/example/Outer", "java/lang/Object"));
        ModOwnershipIndex index = ModOwnershipIndex.scan(mods);

        // modIdsForClass takes the internal name, while topLevelModIdsForClass and rawClassNode
        // take the dotted name; the nested class is still readable through rawClassNode.
        assertEquals(Set.of("outer"), index.modIdsForClass("com/example/Inner"));
        assertEquals(Set.of(), index.topLevelModIdsForClass("com.example.Inner"));
        assertEquals(Set.of("outer"), index.topLevelModIdsForClass("com.example.Outer"));
        assertEquals("com/example/Inner", index.rawClassNode("com.example.Inner").name);
    }
}
