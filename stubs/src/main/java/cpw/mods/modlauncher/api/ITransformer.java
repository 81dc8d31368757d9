// Stand-in for ModLauncher's ITransformer (the host, not served by Maven Central): only what the mod calls.
package cpw.mods.modlauncher.api;

import java.util.Set;

public interface ITransformer<T> {
    T transform(T input, ITransformerVotingContext context);

    TransformerVoteResult castVote(ITransformerVotingContext context);

    Set<Target> targets();

    /** Names the class, in dotted form, whose loading the transformer wants to see. */
    record Target(String className) {
        /**
         * Keeps only the class name, unlike ModLauncher's Target, which also records the target
         * type.
         */
        public static Target targetPreClass(String className) {
            return new Target(className);
        }
    }
}
