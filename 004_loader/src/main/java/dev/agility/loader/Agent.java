/*
 * The start: the Java agent. premain finds the side the game runs as, discovers and checks the mods
 * in agility/mods, runs their bootstraps, hands the runtime to the game hooks and registers the
 * transformer that weaves the game's classes as they load. Any failure stops the start, and a class
 * that cannot be woven stops the JVM, so the game never runs half-patched.
 */
package dev.agility.loader;

import dev.agility.api.Environment;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.List;

public final class Agent {
    private static final Path ROOT = Path.of("agility");

    private Agent() {
    }

    public static void premain(String arguments, Instrumentation instrumentation) {
        try {
            Environment environment = ClassLoader.getSystemResource("net/minecraft/client/main/Main.class") != null
                    ? Environment.CLIENT : Environment.SERVER;
            GameAdapter adapter = AdapterRegistry.adapter(environment);
            GameEnvironment.select(adapter);
            List<ModDescriptor> mods = ModDiscovery.discover(ROOT.resolve("mods"), adapter.version(), environment);
            ModLayer layer = new ModLayer(mods);
            int every = Integer.getInteger("agility.profileEvery", 0);
            HookRegistry hooks = new HookRegistry(every);
            hooks.bootstrap(mods, layer, adapter);
            hooks.freeze();
            for (String conflict : hooks.conflicts()) {
                System.out.println("[Agility] Warning: " + conflict);
            }
            Files.writeString(ROOT.resolve("hooks.json"), hooks.diagnostics());
            LoaderRuntime runtime = new LoaderRuntime(mods, layer, every, ROOT.resolve("profile.json"), environment, hooks);
            if (environment == Environment.CLIENT) {
                ClientHooks.install(runtime);
            } else {
                ServerHooks.install(runtime);
            }
            Branding.install(mods.size());
            Runtime.getRuntime().addShutdownHook(new Thread(runtime::shutdown, "agility-shutdown"));
            instrumentation.addTransformer(new ClassFileTransformer() {
                @Override
                public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                                        ProtectionDomain domain, byte[] bytes) {
                    if (name == null) {
                        return null;
                    }
                    try {
                        byte[] result = adapter.targets().contains(name) ? adapter.transform(bytes) : bytes;
                        if (hooks.targets(name)) {
                            result = hooks.transform(result);
                        }
                        return result == bytes ? null : result;
                    } catch (Throwable error) {
                        System.err.println("[Agility] Cannot weave " + name + "; stopping the game");
                        error.printStackTrace(System.err);
                        Runtime.getRuntime().halt(1);
                        return null;
                    }
                }
            });
        } catch (Exception error) {
            System.err.println("[Agility] Cannot start: " + error.getMessage());
            error.printStackTrace(System.err);
            System.exit(1);
        }
    }
}
