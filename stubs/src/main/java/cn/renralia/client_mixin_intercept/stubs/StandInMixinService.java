// Stand-in for the Mixin service that ModLauncher's Mixin provides on a Forge server (the host, not served here).
// Its bytecode provider reads classes through the thread's context class loader, and, as Forge does, refuses a class
// marked @OnlyIn(Dist.CLIENT) with an invalid-dist failure while transformers run on a dedicated server.
package cn.renralia.client_mixin_intercept.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class StandInMixinService extends MixinServiceAbstract {
    private static final String ONLY_IN = "Lnet/minecraftforge/api/distmarker/OnlyIn;";

    private IClassBytecodeProvider bytecodeProvider = new ContextLoaderBytecodeProvider();

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return bytecodeProvider;
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    @Override
    public IClassProvider getClassProvider() {
        return null;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    private static final class ContextLoaderBytecodeProvider implements IClassBytecodeProvider {
        @Override
        public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
            return getClassNode(name, true);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            ClassNode node = new ClassNode();
            try (InputStream input = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (input == null) {
                    throw new ClassNotFoundException(name);
                }
                new ClassReader(input.readAllBytes()).accept(node, 0);
            }
            // Only a class whose own annotation is @OnlyIn(Dist.CLIENT) is refused, and only when
            // runTransformers is set. Forge's RuntimeDistCleaner also strips client-only fields
            // and methods from other classes, which this stub leaves in place.
            if (runTransformers && FMLEnvironment.dist == Dist.DEDICATED_SERVER && isClientOnly(node)) {
                throw new RuntimeException("Attempted to load class " + name + " for invalid dist DEDICATED_SERVER");
            }
            return node;
        }

        private static boolean isClientOnly(ClassNode node) {
            if (node.visibleAnnotations == null) {
                return false;
            }
            for (AnnotationNode annotation : node.visibleAnnotations) {
                if (ONLY_IN.equals(annotation.desc) && annotation.values != null
                        && annotation.values.get(1) instanceof String[] value && "CLIENT".equals(value[1])) {
                    return true;
                }
            }
            return false;
        }
    }
}
