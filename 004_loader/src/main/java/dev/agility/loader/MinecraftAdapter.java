/*
 * Rewrites client game classes at load time so that they call static hook classes. Every class
 * name, method name and descriptor comes from a properties map under keys of the form
 * "<namespace>.<role>". transform routes each class by name: event classes go to EventAdapter, the
 * client class gets hooks after its tick and frame methods, and the keyboard, HUD and title
 * classes are patched by transformUi. Every rewrite counts its matches and throws unless the
 * expected number was found, so a mismatched client fails loudly instead of running half-patched.
 */
package dev.agility.loader;

import dev.agility.api.Environment;
import dev.agility.api.transform.MethodTarget;
import dev.agility.asm.ClassReader;
import dev.agility.asm.ClassVisitor;
import dev.agility.asm.ClassWriter;
import dev.agility.asm.Label;
import dev.agility.asm.MethodVisitor;
import dev.agility.asm.Opcodes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class MinecraftAdapter implements GameAdapter {
    static final String VERSION = "1.21.11";
    static final String HOOKS = "dev/agility/loader/ClientHooks";
    final String clientClass;
    private final String version;
    private final String namespace;
    private final Properties mappings;
    private final String tickMethod;
    private final String frameMethod;
    private final List<String> targets;
    private final EventAdapter events;

    /**
     * Falls back to the pinned version and the bundled property file that defaults() loads for it.
     */
    MinecraftAdapter(String sourceNamespace) {
        this(VERSION, sourceNamespace, defaults());
    }

    MinecraftAdapter(String pinnedVersion, String sourceNamespace,
                     Properties sourceMappings) {
        // mappings and namespace are assigned before the symbol calls below, because symbol reads
        // both of them.
        version = pinnedVersion;
        namespace = sourceNamespace;
        mappings = sourceMappings;
        clientClass = symbol("client");
        tickMethod = symbol("tick");
        frameMethod = symbol("frame");
        events = new EventAdapter(sourceMappings, sourceNamespace, false);
        // The target list holds internal slash-separated names: the client, keyboard, HUD and
        // title classes, then every class EventAdapter claims. It is copied into an unmodifiable
        // list.
        ArrayList<String> values = new ArrayList<>(List.of(
                clientClass, symbol("keyboard"), symbol("hud"), symbol("title")));
        values.addAll(events.targets());
        targets = List.copyOf(values);
    }

    /**
     * Runs inside the constructor chain, so a missing resource turns into an unchecked
     * IllegalStateException at construction.
     */
    private static Properties defaults() {
        try {
            return AdapterRegistry.properties("/dev/agility/adapters/" + VERSION + ".properties");
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override public String version() {
        return version;
    }

    @Override
    public Environment environment() {
        return Environment.CLIENT;
    }

    @Override
    public String entryClass() {
        return clientClass;
    }

    @Override
    public boolean hasAlias(String alias) {
        return alias.equals("client.tick") || alias.equals("client.frame");
    }

    /**
     * Builds the key as namespace plus "." plus role. With namespace "n" and role "tick", the key
     * is "n.tick". A missing or blank value throws, so the constructor fails early for any
     * required role.
     */
    private String symbol(String role) {
        String value = mappings.getProperty(namespace + "." + role);
        if (value == null || value.isBlank())
            throw new IllegalArgumentException("Missing adapter symbol "
                    + namespace + "." + role);
        return value;
    }

    @Override
    public MethodTarget method(String alias) {
        // Mappings store internal names such as "a/b/C", while MethodTarget takes the dotted form
        // "a.b.C". The fixed descriptors match the ones transform checks.
        return switch (alias) {
            case "client.tick" -> new MethodTarget(
                    clientClass.replace('/', '.'), tickMethod, "()V");
            case "client.frame" -> new MethodTarget(
                    clientClass.replace('/', '.'), frameMethod, "(Z)V");
            default -> throw new IllegalArgumentException(
                    "Unknown method alias: " + alias);
        };
    }

    @Override
    public byte[] transform(byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        // Event classes are checked first and never reach the client or UI rewrites.
        if (events.targets().contains(reader.getClassName()))
            return events.transform(bytes);
        // Any class that is not the client class goes to transformUi, which throws for classes
        // outside targets().
        if (!reader.getClassName().equals(clientClass))
            return transformUi(reader);
        // The writer is built with flags 0, so nothing recomputes maxes or frames. The inserted
        // call here takes and leaves nothing on the stack, so it needs neither.
        ClassWriter writer = new ClassWriter(reader, 0);
        // These are one-element-per-hook arrays, because the anonymous visitors can only change
        // state held in effectively final variables. Index 0 is tick and index 1 is frame.
        int[] counts = new int[2];
        int[] returns = new int[2];
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int accessFlags, String name,
                                             String descriptor, String signature,
                                             String[] exceptions) {
                MethodVisitor visitor = super.visitMethod(
                        accessFlags, name, descriptor, signature, exceptions);
                int index;
                String hook;
                if (name.equals(tickMethod) && descriptor.equals("()V")) {
                    index = 0;
                    hook = "afterTick";
                } else if (name.equals(frameMethod)
                        && descriptor.equals("(Z)V")) {
                    index = 1;
                    hook = "afterFrame";
                } else {
                    return visitor;
                }
                // Static, native and abstract methods are rejected before any rewriting.
                if ((accessFlags & (Opcodes.ACC_STATIC | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) != 0)
                    throw new IllegalArgumentException(
                            "Unsupported Minecraft hook method " + name);
                counts[index]++;
                return new MethodVisitor(Opcodes.ASM9, visitor) {
                    @Override
                    public void visitInsn(int opcode) {
                        // The hook call goes in front of every void RETURN, so it runs on each
                        // normal exit path but not when the method throws.
                        if (opcode == Opcodes.RETURN) {
                            returns[index]++;
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS,
                                    hook, "()V", false);
                        }
                        super.visitInsn(opcode);
                    }
                };
            }
        }, 0);
        // Each hook method must appear exactly once and must have at least one RETURN that
        // received the call. Otherwise the whole class is refused.
        if (counts[0] != 1 || counts[1] != 1
                || returns[0] == 0 || returns[1] == 0)
            throw new IllegalArgumentException("Minecraft " + version
                    + " hook mismatch; expected tick() and runTick(boolean). "
                    + "Use a clean supported client.");
        return writer.toByteArray();
    }

    @Override
    public List<String> targets() {
        return targets;
    }

    /**
     * Each patched class must end with exactly one match across the three rewrites. A keyboard
     * class lacking keyPress ends with count 0 and throws, and two matching drawString calls in
     * the title renderer end with count 2 and throw.
     */
    private byte[] transformUi(ClassReader reader) {
        String owner = reader.getClassName();
        if (!targets().contains(owner))
            throw new IllegalArgumentException(
                    "Unsupported Minecraft hook class: " + owner);
        String graphics = symbol("graphics");
        // keyEvent is optional (a missing key gives null, unlike symbol), and it picks which key
        // hook shape is injected.
        String keyEvent = mappings.getProperty(namespace + ".keyEvent");
        String delta = symbol("delta");
        String bridge = "dev/agility/bridge/GameHooks";
        ClassWriter writer = new ClassWriter(reader, 0);
        int[] count = new int[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name,
                                             String descriptor, String signature,
                                             String[] exceptions) {
                MethodVisitor visitor = super.visitMethod(
                        access, name, descriptor, signature, exceptions);
                // symbol is called on every method visit, so a missing keyboard, HUD or title role
                // throws during the rewrite itself.
                if (owner.equals(symbol("keyboard"))
                        && name.equals(symbol("keyPress"))
                        && descriptor.equals(symbol("keyPressDescriptor"))) {
                    count[0]++;
                    return new MethodVisitor(Opcodes.ASM9, visitor) {
                        @Override
                        public void visitCode() {
                            super.visitCode();
                            // With keyEvent set, the hook gets the object in slot 4 and the int in
                            // slot 3. Otherwise it gets the four ints in slots 3 to 6. These slot
                            // numbers must match the mapped keyPress parameters.
                            if (keyEvent != null) {
                                super.visitVarInsn(Opcodes.ALOAD, 4);
                                super.visitVarInsn(Opcodes.ILOAD, 3);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, bridge,
                                        "key", "(L" + keyEvent + ";I)Z", false);
                            } else {
                                for (int i = 3; i <= 6; i++)
                                    super.visitVarInsn(Opcodes.ILOAD, i);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "key",
                                        "(IIII)Z", false);
                            }
                            Label pass = new Label();
                            // IFEQ jumps to pass when the hook returns false. A true result
                            // returns at once, which skips the whole original method body.
                            super.visitJumpInsn(Opcodes.IFEQ, pass);
                            super.visitInsn(Opcodes.RETURN);
                            super.visitLabel(pass);
                            // The frame is written by hand because the writer computes none. Just
                            // after the early return, the locals are unchanged and the stack is
                            // empty, which F_SAME records for the branch target.
                            super.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                        }

                        @Override
                        public void visitMaxs(int maxStack, int maxLocals) {
                            // The hook without keyEvent pushes four ints, so the method needs a
                            // stack of at least 4 even if its own body used less.
                            super.visitMaxs(Math.max(4, maxStack), maxLocals);
                        }
                    };
                }
                if (owner.equals(symbol("hud"))
                        && name.equals(symbol("render"))
                        && descriptor.equals("(L" + graphics + ";L" + delta + ";)V")) {
                    count[0]++;
                    return new MethodVisitor(Opcodes.ASM9, visitor) {
                        @Override
                        public void visitCode() {
                            super.visitCode();
                            // Slot 1 holds the graphics parameter of the instance render method.
                            // It is passed to beginHud before the original body runs.
                            super.visitVarInsn(Opcodes.ALOAD, 1);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, bridge,
                                    "beginHud", "(L" + graphics + ";)V", false);
                        }

                        @Override
                        public void visitInsn(int opcode) {
                            // hud() runs before every RETURN, so it always follows beginHud on
                            // each normal exit.
                            if (opcode == Opcodes.RETURN)
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, bridge,
                                        "hud", "()V", false);
                            super.visitInsn(opcode);
                        }

                        @Override
                        public void visitMaxs(int maxStack, int maxLocals) {
                            super.visitMaxs(Math.max(1, maxStack), maxLocals);
                        }
                    };
                }
                if (owner.equals(symbol("title"))
                        && name.equals(symbol("render"))
                        && descriptor.equals("(L" + graphics + ";IIF)V")) {
                    return new MethodVisitor(Opcodes.ASM9, visitor) {
                        @Override
                        public void visitMethodInsn(int opcode, String receiver,
                                                    String methodName,
                                                    String methodDescriptor,
                                                    boolean isInterface) {
                            // The matching drawString call becomes a static call with the graphics
                            // type added as its first parameter. substring(1) drops the leading
                            // "(", so "(X)V" becomes "(Lg;X)V". The receiver already on the stack
                            // becomes that first argument, so the stack layout stays the same.
                            String drawDescriptor = symbol("drawStringDescriptor");
                            if (opcode == Opcodes.INVOKEVIRTUAL
                                    && receiver.equals(graphics)
                                    && methodName.equals(symbol("drawString"))
                                    && methodDescriptor.equals(drawDescriptor)) {
                                count[0]++;
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, bridge, "version",
                                        "(L" + graphics + ";" + drawDescriptor.substring(1),
                                        false);
                            } else {
                                super.visitMethodInsn(opcode, receiver, methodName,
                                        methodDescriptor, isInterface);
                            }
                        }
                    };
                }
                return visitor;
            }
        }, 0);
        if (count[0] != 1)
            throw new IllegalArgumentException("Minecraft " + version
                    + " UI hook mismatch in " + owner + ": " + count[0]);
        return writer.toByteArray();
    }
}
