/*
 * Hooks a server build of the game into the loader. Class, method and descriptor names come from a
 * symbol table keyed as "namespace.key", and missing entries fail at construction. `transform`
 * hands event classes to `EventAdapter`. For the server, player-list and commands classes, it
 * injects static calls into `ServerHooks` at method entry and before each plain return. Each
 * injection site must match exactly one method, or the class is rejected instead of being returned
 * half-patched.
 */
package dev.agility.loader;

import dev.agility.api.Environment;
import dev.agility.api.transform.MethodTarget;
import dev.agility.asm.ClassReader;
import dev.agility.asm.ClassVisitor;
import dev.agility.asm.ClassWriter;
import dev.agility.asm.MethodVisitor;
import dev.agility.asm.Opcodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class ServerAdapter implements GameAdapter {
    /**
     * The internal name that every injected `INVOKESTATIC` instruction targets.
     */
    static final String HOOKS = "dev/agility/loader/ServerHooks";
    private final String version;
    private final String namespace;
    private final Properties symbols;
    private final String server;
    private final String playerList;
    private final String commands;
    private final EventAdapter events;
    private final List<String> targets;

    ServerAdapter(String version, String namespace, Properties symbols) {
        this.version = version;
        this.namespace = namespace;
        this.symbols = symbols;
        this.server = symbol("server");
        this.playerList = symbol("playerList");
        this.commands = symbol("commands");
        this.events = new EventAdapter(symbols, namespace, true);
        // The three core hook classes come first in the target list, followed by the event
        // adapter's classes.
        List<String> all = new ArrayList<>(List.of(server, playerList, commands));
        all.addAll(events.targets());
        this.targets = List.copyOf(all);
    }

    private String symbol(String key) {
        // With namespace "x" and key "server", the lookup reads property "x.server"; a missing or
        // blank value throws.
        String value = symbols.getProperty(namespace + '.' + key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing adapter symbol " + namespace + '.' + key);
        }
        return value;
    }

    @Override public String version() { return version; }
    @Override public Environment environment() { return Environment.SERVER; }
    @Override public List<String> targets() { return targets; }
    @Override public String entryClass() { return server; }
    /**
     * "server.tick" is the only method alias this adapter resolves.
     */
    @Override public boolean hasAlias(String alias) { return alias.equals("server.tick"); }

    @Override
    public MethodTarget method(String alias) {
        if (!hasAlias(alias)) {
            throw new IllegalArgumentException("Unknown method alias: " + alias);
        }
        return new MethodTarget(server.replace('/', '.'),
                symbol("serverTick"), symbol("serverTickDescriptor"));
    }

    @Override
    public byte[] transform(byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        String owner = reader.getClassName();
        // Event classes are handled before the core checks, so a class listed by the event adapter
        // never reaches the site matching below.
        if (events.targets().contains(owner)) {
            return events.transform(bytes);
        }
        List<Site> sites;
        if (owner.equals(server)) {
            // Each site lists a symbol key, an entry hook, the local slot passed to it (-1 for
            // none), an exit hook, and whether the exit call passes `this`. For example,
            // `placeNewPlayer` calls "joining" with local 2 on entry and "joined" with no argument
            // before each return.
            sites = List.of(new Site("serverTick", "beforeTick", 0, "afterTick", false),
                    new Site("serverStop", "stopping", -1, null, false));
        } else if (owner.equals(playerList)) {
            sites = List.of(new Site("placeNewPlayer", "joining", 2, "joined", false),
                    new Site("removePlayer", "leaving", 1, null, false));
        } else if (owner.equals(commands)) {
            // `commandsInit` matches the constructor; before each return it calls
            // "commandsCreated" with the new instance.
            sites = List.of(new Site("commandsInit", null, -1, "commandsCreated", true));
        } else {
            throw new IllegalArgumentException("Unsupported Minecraft server hook class: " + owner);
        }
        int[] matches = new int[sites.size()];
        // Flag 0 means the writer recomputes neither maximums nor frames, which is why the method
        // visitor raises the maximum stack itself.
        ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String genericSignature, String[] exceptions) {
                MethodVisitor target = super.visitMethod(access, name, descriptor,
                        genericSignature, exceptions);
                for (int index = 0; index < sites.size(); index++) {
                    Site site = sites.get(index);
                    if (!site.matches(name, descriptor, ServerAdapter.this)) {
                        continue;
                    }
                    // A matched method must be an instance method with a body. Otherwise the class
                    // is rejected rather than left unpatched.
                    if ((access & (Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
                        throw new IllegalArgumentException("Unsupported Minecraft server hook method "
                                + owner + '.' + name);
                    }
                    matches[index]++;
                    // The first matching site wraps the method. Its count rises so that duplicates
                    // are caught after the pass.
                    return site.visitor(target);
                }
                return target;
            }
        }, 0);
        for (int index = 0; index < matches.length; index++) {
            // Zero matches or more than one for any site throws, so no rewritten bytes are
            // returned for that class.
            if (matches[index] != 1) {
                throw new IllegalArgumentException("Minecraft " + version
                        + " server hook mismatch in " + owner + ": " + sites.get(index).method
                        + ". Use a clean supported server.");
            }
        }
        return writer.toByteArray();
    }

    private record Site(String method, String head, int headSlot, String exit, boolean exitReceiver) {
        boolean matches(String name, String descriptor, ServerAdapter adapter) {
            // The constructor site matches by the name "<init>", and all other sites by their
            // symbol. The descriptor always comes from the key with "Descriptor" appended.
            return name.equals(method.equals("commandsInit")
                    ? "<init>" : adapter.symbol(method)) && descriptor.equals(adapter.symbol(method + "Descriptor"));
        }

        MethodVisitor visitor(MethodVisitor target) {
            return new MethodVisitor(Opcodes.ASM9, target) {
                @Override public void visitCode() {
                    super.visitCode();
                    if (head != null) {
                        call(head, headSlot);
                    }
                }

                @Override public void visitInsn(int opcode) {
                    // Only the void `RETURN` opcode gets an exit call; exceptional exits and
                    // value-returning opcodes do not.
                    if (exit != null && opcode == Opcodes.RETURN) {
                        call(exit, exitReceiver ? 0 : -1);
                    }
                    super.visitInsn(opcode);
                }

                // Slot -1 emits a no-argument call. Any other slot loads that local as an object
                // reference and passes it to an `(Object)V` hook.
                private void call(String name, int slot) {
                    if (slot == -1) {
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, name, "()V", false);
                    } else {
                        super.visitVarInsn(Opcodes.ALOAD, slot);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, name,
                                "(Ljava/lang/Object;)V", false);
                    }
                }

                @Override public void visitMaxs(int stack, int locals) {
                    // The injected load pushes one reference, so the maximum stack is raised to at
                    // least 1.
                    super.visitMaxs(Math.max(1, stack), locals);
                }
            };
        }
    }

}
