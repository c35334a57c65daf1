/*
 * Rewrites the bytecode of the game classes named by symbol properties so that chosen methods call
 * static hooks at their very start. The class's own name picks the mode: the connection class gets
 * its send and receive methods prefixed with a cancellable packet hook, and the level renderer
 * gets a world-render call. Any other class is treated as the entity dispatcher and gets an
 * entity-render call built from configured local slots. A method is hooked only when both its name
 * and its descriptor match symbols. After the pass, each expected method must have matched exactly
 * once, or the class is rejected. On a server, targets lists only the connection class.
 */
package dev.agility.loader;

import dev.agility.asm.ClassReader;
import dev.agility.asm.ClassVisitor;
import dev.agility.asm.ClassWriter;
import dev.agility.asm.Label;
import dev.agility.asm.MethodVisitor;
import dev.agility.asm.Opcodes;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/// Version-specific event method instrumentation.
final class EventAdapter {
    /**
     * Keys are looked up as "namespace.name", so one properties file can hold symbols for several
     * namespaces.
     */
    private final Properties symbols;
    private final String namespace;
    private final boolean server;

    /// Creates an adapter from a version symbol resource.
    ///
    /// @param symbols symbol properties
    /// @param namespace symbol namespace
    EventAdapter(Properties symbols, String namespace, boolean server) {
        this.symbols = symbols;
        this.namespace = namespace;
        this.server = server;
    }

    /**
     * A missing key throws instead of returning null, so a symbol file without an entry fails
     * loudly and never silently skips a hook.
     */
    private String symbol(String name) {
        String value = symbols.getProperty(namespace + "." + name);
        if (value == null) {
            throw new IllegalArgumentException("Missing event symbol " + name);
        }
        return value;
    }

    List<String> targets() {
        return server
                ? List.of(symbol("connection"))
                : List.of(symbol("connection"), symbol("levelRenderer"), symbol("entityDispatcher"));
    }

    byte[] transform(byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        String owner = reader.getClassName();
        // The connection test comes first, and everything that is neither connection nor level
        // renderer falls into entity mode. That mode needs the entitySubmit symbols.
        boolean connection = owner.equals(this.symbol("connection"));
        boolean world = !connection && owner.equals(this.symbol("levelRenderer"));
        String[] methods = connection
                ? new String[] {"packetSend", "packetReceive"}
                : world ? new String[] {"worldRender"} : new String[] {"entitySubmit"};
        int[] found = new int[methods.length];
        // This is only used in world mode. It defaults to local slot 4 when the namespace gives no
        // worldRenderCameraSlot.
        int cameraLocal = Integer.parseInt(symbols.getProperty(namespace + ".worldRenderCameraSlot", "4"));
        // This is parsed only in entity mode, so other modes need no entitySubmitSlots symbol. The
        // comma list gives one local slot per entityRender argument in order, so it needs seven
        // entries for the descriptor to match the pushed values.
        int[] renderSlots = connection || world ? null : Arrays.stream(symbol("entitySubmitSlots").split(","))
                .mapToInt(Integer::parseInt).toArray();
        // Flags 0 means no frames or max stack are computed, so the injected code supplies its own
        // frame, and visitMaxs raises the stack limit by hand.
        ClassWriter writer = new ClassWriter(reader, 0);
        ClassVisitor visitor = new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(
                int access, String name, String descriptor, String signature, String[] exceptions
            ) {
                MethodVisitor output = super.visitMethod(access, name, descriptor, signature, exceptions);
                // Linear search over this mode's hook names; the first entry whose name and
                // descriptor symbols both match wins.
                int selected = -1;
                for (int index = 0; index < methods.length; index++) {
                    if (name.equals(EventAdapter.this.symbol(methods[index]))
                        && descriptor.equals(EventAdapter.this.symbol(methods[index] + "Descriptor"))) {
                        selected = index;
                        break;
                    }
                }
                if (selected < 0) {
                    return output;
                }
                // Abstract and native methods have no code to prefix, and the injected loads treat
                // slot 0 as the receiver, which a static method lacks.
                if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) != 0) {
                    throw new IllegalArgumentException("Unsupported event method " + owner + "." + name);
                }
                int hook = selected;
                // The count lets the check after accept reject a class where a hook matched zero
                // times or more than once.
                found[selected]++;
                return new MethodVisitor(Opcodes.ASM9, output) {
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        if (connection) {
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            // For packetSend (hook 0) the hook gets local 1 and outbound true; for
                            // packetReceive it gets local 2 and false.
                            super.visitVarInsn(Opcodes.ALOAD, hook == 0 ? 1 : 2);
                            super.visitInsn(hook == 0 ? Opcodes.ICONST_1 : Opcodes.ICONST_0);
                            super.visitMethodInsn(
                                Opcodes.INVOKESTATIC,
                                EventAdapter.this.server ? "dev/agility/loader/ServerHooks" : "dev/agility/bridge/GameHooks",
                                "packet",
                                "(Ljava/lang/Object;Ljava/lang/Object;Z)Z",
                                false
                            );
                            // The hook returning true (nonzero) falls through to a plain RETURN,
                            // cancelling the original body; false jumps past it. A plain RETURN
                            // means both methods are expected to return void.
                            Label allow = new Label();
                            super.visitJumpInsn(Opcodes.IFEQ, allow);
                            super.visitInsn(Opcodes.RETURN);
                            super.visitLabel(allow);
                            // The writer computes no frames, so the jump target needs an explicit
                            // frame: locals unchanged and an empty stack once IFEQ has popped the
                            // result.
                            super.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                        } else if (world) {
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitVarInsn(Opcodes.ALOAD, cameraLocal);
                            super.visitMethodInsn(
                                Opcodes.INVOKESTATIC, "dev/agility/loader/ClientHooks", "worldRender",
                                "(Ljava/lang/Object;Ljava/lang/Object;)V", false
                            );
                        } else {
                            for (int index = 0; index < renderSlots.length; index++) {
                                // Argument positions 2 to 4 are the three doubles of the
                                // entityRender descriptor, so they load with DLOAD. A slot of 0
                                // pushes null instead of loading the receiver.
                                boolean wide = index >= 2 && index <= 4;
                                if (renderSlots[index] == 0) {
                                    super.visitInsn(Opcodes.ACONST_NULL);
                                } else {
                                    super.visitVarInsn(wide ? Opcodes.DLOAD : Opcodes.ALOAD, renderSlots[index]);
                                }
                            }
                            super.visitMethodInsn(
                                Opcodes.INVOKESTATIC, "dev/agility/loader/ClientHooks", "entityRender",
                                "(Ljava/lang/Object;Ljava/lang/Object;DDDLjava/lang/Object;Ljava/lang/Object;)V",
                                false
                            );
                        }
                    }

                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        // The injected calls need this much stack: connection pushes two
                        // references and an int (3), world pushes two references (2), and entity
                        // pushes four references plus three doubles at two slots each (10).
                        super.visitMaxs(Math.max(connection ? 3 : world ? 2 : 10, maxStack), maxLocals);
                    }
                };
            }
        };
        // The visitor is chained in front of the writer, so unmatched methods pass through
        // unchanged.
        reader.accept(visitor, 0);
        // Any hook seen zero or several times throws, so no partially instrumented class is
        // returned.
        for (int index = 0; index < found.length; index++) {
            if (found[index] != 1) {
                throw new IllegalArgumentException("Event hook mismatch in " + owner + ": " + methods[index]);
            }
        }
        return writer.toByteArray();
    }
}
