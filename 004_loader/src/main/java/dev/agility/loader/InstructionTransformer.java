/*
 * Rewrites one class so that hook specs run at chosen instructions of the methods they target. The
 * bytes are parsed into a tree with expanded frames, and every spec must name exactly one method
 * by name and descriptor. For each targeted method, each spec's site is resolved against a
 * snapshot of the original instructions. Where any spec captures locals, a data-flow pass types
 * every slot. A single pass over the snapshot then swaps redirected instructions for helper calls
 * and inserts dispatch code before, after or in a prologue. The writer recomputes only maximum
 * stack and locals.
 */
package dev.agility.loader;

import dev.agility.api.transform.InjectionSite;
import dev.agility.api.transform.LocalCapture;
import dev.agility.api.transform.MethodTarget;
import dev.agility.asm.ClassReader;
import dev.agility.asm.ClassWriter;
import dev.agility.asm.Label;
import dev.agility.asm.MethodVisitor;
import dev.agility.asm.Opcodes;
import dev.agility.asm.Type;
import dev.agility.asm.tree.AbstractInsnNode;
import dev.agility.asm.tree.ClassNode;
import dev.agility.asm.tree.FieldInsnNode;
import dev.agility.asm.tree.FieldNode;
import dev.agility.asm.tree.FrameNode;
import dev.agility.asm.tree.InsnList;
import dev.agility.asm.tree.IntInsnNode;
import dev.agility.asm.tree.LabelNode;
import dev.agility.asm.tree.LdcInsnNode;
import dev.agility.asm.tree.MethodInsnNode;
import dev.agility.asm.tree.MethodNode;
import dev.agility.asm.tree.TypeInsnNode;
import dev.agility.asm.tree.analysis.Analyzer;
import dev.agility.asm.tree.analysis.AnalyzerException;
import dev.agility.asm.tree.analysis.BasicInterpreter;
import dev.agility.asm.tree.analysis.BasicValue;
import dev.agility.asm.tree.analysis.Frame;
import dev.agility.asm.tree.analysis.Interpreter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Applies instruction-level hooks to a class: injected dispatch calls, local captures and redirects
 * through synthetic helper methods ({@code $agility$redirect$<id>}) called in place of the original
 * field access or call. Two redirects at the same instruction are refused rather than silently ordered.
 */
final class InstructionTransformer {
    /**
     * One hook request. The id is the key pushed to the dispatcher and the suffix of redirect
     * helper names. Priority orders specs within one method, highest first. Redirect and capture
     * choose which code is emitted, and locals lists the slots that are read, and written back,
     * when capture is set.
     */
    record Spec(
            int id,
            String name,
            MethodTarget target,
            InjectionSite site,
            List<LocalCapture> locals,
            boolean redirect,
            boolean capture,
            int priority) {}

    /**
     * Returned by constant() for instructions that push no constant; it must differ from null
     * because ACONST_NULL yields a real null constant.
     */
    private static final Object NOT_CONSTANT = new Object();
    /**
     * Internal, slash-separated names of the dispatcher and its redirect result type, used as
     * owners in every emitted call.
     */
    private static final String DISPATCH = "dev/agility/loader/MethodHooks";
    private static final String RESULT = "dev/agility/loader/MethodHooks$RedirectResult";

    private InstructionTransformer() {}

    /**
     * Returns the rewritten class bytes, or throws IllegalArgumentException on the first spec that
     * cannot be applied. Specs whose method is abstract or native, whose site matches nothing,
     * whose redirects collide, or whose captures fail type checks are all rejected this way.
     */
    static byte[] transform(byte[] bytes, List<Spec> specs) {
        ClassNode classNode = new ClassNode(Opcodes.ASM9);
        // EXPAND_FRAMES turns every FrameNode into a full frame, so
        // CaptureAnalyzer.newControlFlowEdge can read complete local and stack lists.
        new ClassReader(bytes).accept(classNode, ClassReader.EXPAND_FRAMES);
        for (Spec spec : specs) {
            // Every spec is checked before any method is rewritten; a count of zero means the
            // named method does not exist in this class.
            long count = classNode.methods.stream().filter(m -> matches(m, spec)).count();
            if (count != 1) throw fail(spec, "expected exactly one enclosing method, got " + count);
        }
        // A copy is iterated because redirect() appends helper methods to classNode.methods;
        // iterating the live list would fail, and the helpers themselves must never be matched.
        for (MethodNode method : List.copyOf(classNode.methods)) {
            List<Spec> applicable = specs.stream()
                    .filter(s -> matches(method, s))
                    .sorted(Comparator.comparingInt(Spec::priority).reversed())
                    .toList();
            if (applicable.isEmpty()) continue;
            // Abstract and native methods have no instructions to inject into.
            if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0)
                throw fail(applicable.getFirst(), "abstract/native method has no executable sites");

            // Snapshot taken before any edit. Sites are resolved against it, so inserted code is
            // never matched. Analyzer frames are indexed the same way, so frames[idx] always
            // describes originals[idx].
            AbstractInsnNode[] originals = method.instructions.toArray();
            // Keyed by node identity, so two instructions that look alike stay separate entries.
            Map<AbstractInsnNode, List<Spec>> actions = new IdentityHashMap<>();
            for (Spec spec : applicable) {
                List<AbstractInsnNode> sites = select(originals, spec.site);
                // A negative ordinal keeps every match, while a non-negative one picks a single
                // zero-based match. With three matching calls, ordinal 1 picks the second and
                // ordinal 3 yields an empty list, which fails below.
                if (spec.site.ordinal() >= 0)
                    sites = spec.site.ordinal() < sites.size() ? List.of(sites.get(spec.site.ordinal())) : List.of();
                if (sites.isEmpty()) throw fail(spec, "selector/ordinal matched no original instructions");
                for (AbstractInsnNode insn : sites) {
                    List<Spec> list = actions.computeIfAbsent(insn, k -> new ArrayList<>());
                    if (spec.redirect) {
                        // Only specs added earlier are in the list, but every pair of redirects
                        // meets here in one order or the other.
                        for (Spec other : list)
                            if (other.redirect)
                                throw fail(
                                        spec,
                                        "redirect conflicts with " + other.name + " at the same instruction");
                        // The receiver of a constructor or super call cannot be handed to a
                        // separate static method, so such sites cannot be redirected.
                        if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESPECIAL)
                            throw fail(spec, "INVOKESPECIAL/constructor redirects are unsupported");
                    }
                    // The list keeps priority order, which decides the emission order below.
                    list.add(spec);
                }
            }

            // Frames are needed only by captures.
            Frame<BasicValue>[] frames = null;
            // The same interpreter is used for analysis and for stepping AFTER frames, so NEW
            // values stay Uninitialized in both.
            CaptureInterpreter interpreter = new CaptureInterpreter();
            if (applicable.stream().anyMatch(Spec::capture)) {
                try {
                    // frames[i] is the state before instruction i, or null where the instruction
                    // is unreachable.
                    frames = new CaptureAnalyzer(interpreter).analyze(classNode.name, method);
                } catch (AnalyzerException e) {
                    throw new IllegalArgumentException(
                            "Cannot analyze local captures in " + classNode.name + "." + method.name, e);
                }
            }
            // Collects HEAD code from every spec. It is inserted at the very start after the loop,
            // so it runs before any label, line number or instruction of the method.
            InsnList prologue = new InsnList();
            for (int idx = 0; idx < originals.length; idx++) {
                AbstractInsnNode insn = originals[idx];
                List<Spec> specsHere = actions.get(insn);
                if (specsHere == null) continue;
                // Starts as the original instruction and becomes the helper call if a redirect
                // applies. Before and after code is placed around the final anchor, so it
                // surrounds the helper call no matter where the redirect sits in the list.
                AbstractInsnNode anchor = insn;
                InsnList before = new InsnList();
                InsnList after = new InsnList();
                for (Spec spec : specsHere) {
                    if (spec.redirect) {
                        anchor = redirect(classNode, insn, spec);
                        // The helper call takes the instruction's position. From here on the
                        // original node is no longer in the list, which is why insertions use the
                        // anchor.
                        method.instructions.set(insn, anchor);
                        continue;
                    }
                    MethodNode synthetic = new MethodNode(Opcodes.ASM9);
                    if (spec.capture) {
                        // The frame describes state before the instruction. For AFTER sites the
                        // instruction is stepped on a copy, so captured types reflect its effect:
                        // after ISTORE 3, slot 3 is int, and after a constructor call, copies of
                        // the new object count as initialized.
                        Frame<BasicValue> frame = frames[idx];
                        if (frame == null) throw fail(spec, "cannot capture locals at unreachable code");
                        if (spec.site.shift() == InjectionSite.Shift.AFTER) {
                            // The copy keeps the shared analysis result intact for other specs at
                            // this index.
                            frame = new CaptureFrame(frame);
                            try {
                                frame.execute(insn, interpreter);
                            } catch (AnalyzerException e) {
                                throw fail(spec, "cannot analyze AFTER site: " + e.getMessage());
                            }
                        }
                        // The validated types, not the declared descriptors, drive the Class array
                        // and the unboxing on write-back.
                        emitCapture(synthetic, method, frame, spec, validateLocals(spec, frame));
                    } else {
                        // Pushes the id and consumes it in the call, a net stack effect of zero,
                        // so the code can go before or after any instruction.
                        synthetic.visitLdcInsn(spec.id);
                        synthetic.visitMethodInsn(Opcodes.INVOKESTATIC, DISPATCH, "invoke", "(I)V", false);
                    }
                    if (spec.site.kind() == InjectionSite.Kind.HEAD) prologue.add(synthetic.instructions);
                    else if (spec.site.shift() == InjectionSite.Shift.BEFORE) before.add(synthetic.instructions);
                    else after.add(synthetic.instructions);
                }
                // Adding an InsnList moves its nodes, leaving before and after empty; fresh lists
                // are built for each instruction.
                method.instructions.insertBefore(anchor, before);
                method.instructions.insert(anchor, after);
            }
            // Inserting with no anchor places the prologue ahead of every existing node.
            method.instructions.insert(prologue);
        }

        // Only maximum stack and locals are recomputed, not stack map frames. Code injected into
        // host methods therefore contains no branches, and each helper declares its own frame at
        // its single branch target.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        classNode.accept(writer);
        return writer.toByteArray();
    }

    private static boolean matches(MethodNode node, Spec spec) {
        // Only name and descriptor are compared, since every method checked here belongs to this
        // one class.
        return node.name.equals(spec.target.methodName()) && node.desc.equals(spec.target.descriptor());
    }

    /**
     * Returns rather than throws, so callers write "throw fail(...)" and the compiler sees that
     * the branch ends.
     */
    private static IllegalArgumentException fail(Spec spec, String reason) {
        return new IllegalArgumentException("Hook " + spec.name + " on " + spec.target + ": " + reason);
    }

    private static List<AbstractInsnNode> select(AbstractInsnNode[] nodes, InjectionSite site) {
        List<AbstractInsnNode> sites = new ArrayList<>();
        for (AbstractInsnNode node : nodes) {
            // Negative opcodes mark labels, line numbers and frames, which never count as sites.
            if (node.getOpcode() < 0) continue;
            boolean matches =
                    switch (site.kind()) {
                        // HEAD matches the first real instruction, and the break below stops the
                        // scan there.
                        case HEAD -> sites.isEmpty();
                        // IRETURN through RETURN is a contiguous opcode range covering all six
                        // return forms; ATHROW is not included.
                        case RETURN, TAIL -> node.getOpcode() >= Opcodes.IRETURN
                                && node.getOpcode() <= Opcodes.RETURN;
                        case INVOKE -> node instanceof MethodInsnNode mi
                                && mi.owner.equals(site.method().className().replace('.', '/'))
                                && mi.name.equals(site.method().methodName())
                                && mi.desc.equals(site.method().descriptor());
                        // Comparing two booleans lets READ match GETSTATIC and GETFIELD, while any
                        // other operation matches PUTSTATIC and PUTFIELD.
                        case FIELD -> node instanceof FieldInsnNode fi
                                && fi.owner.equals(site.field().className().replace('.', '/'))
                                && fi.name.equals(site.field().fieldName())
                                && fi.desc.equals(site.field().descriptor())
                                && ((fi.getOpcode() == Opcodes.GETSTATIC || fi.getOpcode() == Opcodes.GETFIELD)
                                        == (site.operation() == InjectionSite.FieldOperation.READ));
                        // The sentinel test comes first, so a null site constant matches only
                        // ACONST_NULL. Boxed types must agree: a site constant of Long 5 never
                        // matches ICONST_5, which yields Integer 5.
                        case CONSTANT -> constant(node) != NOT_CONSTANT
                                && Objects.equals(constant(node), site.constant());
                    };
            if (matches) sites.add(node);
            if (matches && site.kind() == InjectionSite.Kind.HEAD) break;
        }
        // TAIL keeps the last return in instruction order, which need not be the last one
        // executed.
        return site.kind() == InjectionSite.Kind.TAIL && !sites.isEmpty()
                ? List.of(sites.getLast())
                : sites;
    }

    /**
     * Maps constant-pushing instructions to boxed values. ICONST_M1 through ICONST_5 are
     * contiguous, so subtracting ICONST_0 gives -1 to 5. BIPUSH and SIPUSH yield Integer. LDC
     * counts only for numbers and strings; class and handle constants return the sentinel.
     */
    private static Object constant(AbstractInsnNode node) {
        int opcode = node.getOpcode();
        if (opcode == Opcodes.ACONST_NULL) return null;
        if (opcode >= Opcodes.ICONST_M1 && opcode <= Opcodes.ICONST_5) return opcode - Opcodes.ICONST_0;
        if (opcode >= Opcodes.LCONST_0 && opcode <= Opcodes.LCONST_1) return (long) (opcode - Opcodes.LCONST_0);
        if (opcode >= Opcodes.FCONST_0 && opcode <= Opcodes.FCONST_2) return (float) (opcode - Opcodes.FCONST_0);
        if (opcode >= Opcodes.DCONST_0 && opcode <= Opcodes.DCONST_1) return (double) (opcode - Opcodes.DCONST_0);
        if (node instanceof IntInsnNode i && (opcode == Opcodes.BIPUSH || opcode == Opcodes.SIPUSH))
            return i.operand;
        if (node instanceof LdcInsnNode l && (l.cst instanceof Number || l.cst instanceof String)) return l.cst;
        return NOT_CONSTANT;
    }

    /**
     * Checks each requested slot against the analysed frame. A slot passes on an exact type match,
     * when both types are int-like, or when both are references and either analysis saw null or
     * the descriptor is Object. The result holds the analysed type, so a boolean local is reported
     * as int. For example, a slot merged to Object fails a String descriptor but passes an Object
     * one.
     */
    private static List<Type> validateLocals(Spec spec, Frame<BasicValue> frame) {
        List<Type> semantic = new ArrayList<>(spec.locals.size());
        for (LocalCapture local : spec.locals) {
            if (local.slot() >= frame.getLocals()) throw fail(spec, "local slot " + local.slot() + " is out of range");
            BasicValue value = frame.getLocal(local.slot());
            Type actual = value == null ? null : value.getType();
            Type expected = Type.getType(local.descriptor());
            // UNINITIALIZED_VALUE has no type, so unset slots, conflicting merges and the second
            // half of a long or double all fail through the null check. Uninitialized values from
            // NEW, and this before a constructor's super call, fail explicitly.
            boolean assignable = !(value instanceof Uninitialized)
                    && actual != null
                    && (actual.equals(expected)
                            || (isInt(actual) && isInt(expected))
                            || (reference(actual)
                                    && reference(expected)
                                    && (actual.equals(BasicInterpreter.NULL_TYPE)
                                            || expected.equals(Type.getType(Object.class)))));
            if (!assignable)
                throw fail(
                        spec,
                        "local slot "
                                + local.slot()
                                + " expected "
                                + expected
                                + " but analysis found "
                                + actual
                                + " (uninitialized, merged or mismatched locals cannot be captured)");
            // The null pseudo-type is replaced by the declared type, so the Class array and
            // unboxing get a concrete class.
            semantic.add(actual.equals(BasicInterpreter.NULL_TYPE) ? expected : actual);
        }
        return List.copyOf(semantic);
    }

    private static boolean reference(Type type) {
        return type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY;
    }

    private static boolean isInt(Type type) {
        // Sorts BOOLEAN through INT are contiguous and all travel as int on the JVM stack.
        return type.getSort() >= Type.BOOLEAN && type.getSort() <= Type.INT;
    }

    /**
     * Emits a call to the dispatcher's capture method with the id, the receiver or null (also
     * before a constructor's super call, where the frame holds this as Uninitialized), parallel
     * arrays of slot numbers, boxed values and classes, and then stores every returned local back.
     * The context is kept on the stack across the write-back loop with DUP and popped at the end,
     * so the net effect is zero.
     */
    private static void emitCapture(
            MethodVisitor m, MethodNode method, Frame<BasicValue> frame, Spec spec, List<Type> semanticLocals) {
        m.visitLdcInsn(spec.id);
        if ((method.access & Opcodes.ACC_STATIC) == 0 && !(frame.getLocal(0) instanceof Uninitialized))
            m.visitVarInsn(Opcodes.ALOAD, 0);
        else m.visitInsn(Opcodes.ACONST_NULL);
        m.visitLdcInsn(spec.locals.size());
        m.visitIntInsn(Opcodes.NEWARRAY, Opcodes.T_INT);
        for (int i = 0; i < spec.locals.size(); i++) {
            m.visitInsn(Opcodes.DUP);
            m.visitLdcInsn(i);
            // Slot numbers let the dispatcher find values by slot, the same key local(int) is
            // later called with.
            m.visitLdcInsn(spec.locals.get(i).slot());
            m.visitInsn(Opcodes.IASTORE);
        }
        m.visitLdcInsn(spec.locals.size());
        m.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
        for (int i = 0; i < spec.locals.size(); i++) {
            LocalCapture local = spec.locals.get(i);
            Type type = semanticLocals.get(i);
            m.visitInsn(Opcodes.DUP);
            m.visitLdcInsn(i);
            // The load boxes with the analysed type, the same one the Class array and the
            // write-back below use, so a boolean local travels as an Integer both ways.
            m.visitVarInsn(type.getOpcode(Opcodes.ILOAD), local.slot());
            HookRegistry.box(m, type);
            m.visitInsn(Opcodes.AASTORE);
        }
        m.visitLdcInsn(spec.locals.size());
        m.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Class");
        for (int i = 0; i < spec.locals.size(); i++) {
            Type semantic = semanticLocals.get(i);
            m.visitInsn(Opcodes.DUP);
            m.visitLdcInsn(i);
            // Sorts BOOLEAN through DOUBLE are the primitives. An LDC class constant cannot name a
            // primitive, so its Class comes from the wrapper's TYPE field; INT, for example, loads
            // Integer.TYPE.
            if (semantic.getSort() >= Type.BOOLEAN && semantic.getSort() <= Type.DOUBLE) {
                String wrapper =
                        switch (semantic.getSort()) {
                            case Type.BOOLEAN -> "java/lang/Boolean";
                            case Type.CHAR -> "java/lang/Character";
                            case Type.BYTE -> "java/lang/Byte";
                            case Type.SHORT -> "java/lang/Short";
                            case Type.INT -> "java/lang/Integer";
                            case Type.FLOAT -> "java/lang/Float";
                            case Type.LONG -> "java/lang/Long";
                            default -> "java/lang/Double";
                        };
                m.visitFieldInsn(Opcodes.GETSTATIC, wrapper, "TYPE", "Ljava/lang/Class;");
            } else m.visitLdcInsn(semantic);
            m.visitInsn(Opcodes.AASTORE);
        }
        m.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                DISPATCH,
                "capture",
                "(ILjava/lang/Object;[I[Ljava/lang/Object;[Ljava/lang/Class;)Ldev/agility/api/transform/InstructionContext;",
                false);
        // Every captured slot is overwritten from the context, so a change the dispatcher makes to
        // a local is visible to the method after the site.
        for (int i = 0; i < spec.locals.size(); i++) {
            LocalCapture local = spec.locals.get(i);
            Type type = semanticLocals.get(i);
            m.visitInsn(Opcodes.DUP);
            m.visitLdcInsn(local.slot());
            m.visitMethodInsn(
                    Opcodes.INVOKEVIRTUAL,
                    "dev/agility/api/transform/InstructionContext",
                    "local",
                    "(I)Ljava/lang/Object;",
                    false);
            HookRegistry.unbox(m, type);
            m.visitVarInsn(type.getOpcode(Opcodes.ISTORE), local.slot());
        }
        m.visitInsn(Opcodes.POP);
    }

    /**
     * Builds a private static helper with the same stack shape as the instruction: the receiver
     * first when there is one, then the arguments or the written value, returning the call's
     * result or the field's value. The helper asks the dispatcher first and returns its value when
     * it replaced the operation. Otherwise it performs the original instruction. The returned
     * INVOKESTATIC takes the instruction's place.
     */
    private static AbstractInsnNode redirect(ClassNode classNode, AbstractInsnNode insn, Spec spec) {
        boolean virtual;
        String owner;
        Type[] parameters;
        Type returnType;
        if (insn instanceof MethodInsnNode call) {
            // INVOKESPECIAL never reaches here, so any non-static call takes a receiver.
            virtual = call.getOpcode() != Opcodes.INVOKESTATIC;
            owner = call.owner;
            parameters = Type.getArgumentTypes(call.desc);
            returnType = Type.getReturnType(call.desc);
        } else {
            FieldInsnNode field = (FieldInsnNode) insn;
            owner = field.owner;
            virtual = field.getOpcode() == Opcodes.GETFIELD || field.getOpcode() == Opcodes.PUTFIELD;
            boolean write = field.getOpcode() == Opcodes.PUTFIELD || field.getOpcode() == Opcodes.PUTSTATIC;
            // A PUTFIELD of a long on a/B gives the helper descriptor (La/B;J)V, and a GETSTATIC
            // of an int gives ()I.
            parameters = write ? new Type[] {Type.getType(field.desc)} : new Type[0];
            returnType = write ? Type.VOID_TYPE : Type.getType(field.desc);
        }

        List<Type> invokeArguments = new ArrayList<>();
        if (virtual) invokeArguments.add(Type.getObjectType(owner));
        invokeArguments.addAll(List.of(parameters));
        String helperDesc = Type.getMethodDescriptor(returnType, invokeArguments.toArray(Type[]::new));
        String helperName = "$agility$redirect$" + spec.id;
        // Appends "$" until no method of that name exists; only names are compared, so
        // $agility$redirect$7 becomes $agility$redirect$7$ if the first is taken.
        while (true) {
            final String candidate = helperName;
            if (classNode.methods.stream().noneMatch(m -> m.name.equals(candidate))) break;
            helperName += "$";
        }
        // Private static methods in interfaces need class file version 53, which is Java 9.
        if ((classNode.access & Opcodes.ACC_INTERFACE) != 0 && classNode.version < Opcodes.V9)
            throw fail(spec, "redirect helpers require Java 9+ interfaces");

        MethodNode helper = new MethodNode(
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, helperName, helperDesc, null, null);
        helper.visitCode();
        // The dispatcher receives the id, the receiver or null, and the boxed non-receiver
        // arguments.
        helper.visitLdcInsn(spec.id);
        if (virtual) helper.visitVarInsn(Opcodes.ALOAD, 0);
        else helper.visitInsn(Opcodes.ACONST_NULL);
        helper.visitLdcInsn(parameters.length);
        helper.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
        int slot = virtual ? 1 : 0;
        for (int i = 0; i < parameters.length; i++) {
            Type type = parameters[i];
            helper.visitInsn(Opcodes.DUP);
            helper.visitLdcInsn(i);
            helper.visitVarInsn(type.getOpcode(Opcodes.ILOAD), slot);
            HookRegistry.box(helper, type);
            helper.visitInsn(Opcodes.AASTORE);
            slot += type.getSize();
        }
        helper.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                DISPATCH,
                "redirect",
                "(ILjava/lang/Object;[Ljava/lang/Object;)L" + RESULT + ";",
                false);
        // DUP keeps a copy of the result for value() after replaced() consumes the other.
        helper.visitInsn(Opcodes.DUP);
        helper.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RESULT, "replaced", "()Z", false);
        Label fallback = new Label();
        helper.visitJumpInsn(Opcodes.IFEQ, fallback);
        if (returnType.getSort() == Type.VOID) helper.visitInsn(Opcodes.POP);
        else {
            helper.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RESULT, "value", "()Ljava/lang/Object;", false);
            HookRegistry.unbox(helper, returnType);
        }
        helper.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
        helper.visitLabel(fallback);
        // The fallback label is a branch target, and the writer computes no frames, so a frame is
        // declared here: the entry locals plus one result on the stack.
        helper.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] {RESULT});
        // Discards the result and reruns the original instruction on the helper's own parameters.
        helper.visitInsn(Opcodes.POP);

        // Walks the helper parameters in order; the final value is their total slot count, used as
        // max locals.
        int load = 0;
        // A protected member declared in another package may only be accessed through a receiver of
        // the host class, so the receiver is cast to the host class in that case.
        boolean protectedParent =
                virtual && protectedReceiver(classNode.name, owner, insn, new HashSet<>());
        for (Type type : invokeArguments) {
            helper.visitVarInsn(type.getOpcode(Opcodes.ILOAD), load);
            if (load == 0 && protectedParent) {
                helper.visitTypeInsn(Opcodes.CHECKCAST, classNode.name);
            }
            load += type.getSize();
        }
        // The clone keeps the opcode, owner, name, descriptor and interface flag of the original.
        // No label mapping is needed because field and method instructions hold no labels.
        insn.clone(Map.of()).accept(helper);
        helper.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
        // A max stack of 0 is replaced, because the writer recomputes maximum sizes.
        helper.visitMaxs(0, load);
        helper.visitEnd();
        classNode.methods.add(helper);
        // The interface flag must be set when the host is an interface, since the helper is
        // declared there.
        return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                classNode.name,
                helperName,
                helperDesc,
                (classNode.access & Opcodes.ACC_INTERFACE) != 0);
    }

    /**
     * Finds the first declaration of the member by name and descriptor, starting at owner and then
     * searching the superclass before the interfaces. Returns true when that declaration is
     * protected and in another package than the caller. The package is the text before the last
     * slash: "a/b/C" gives "a/b" and "C" gives "". The seen set stops repeat visits through shared
     * interfaces.
     */
    private static boolean protectedReceiver(String caller, String owner, AbstractInsnNode insn, Set<String> seen) {
        if (caller.equals(owner) || !seen.add(owner)) return false;
        Class<?> platform = platformClass(owner);
        // Platform classes are read by reflection; their hierarchy search starts a fresh seen set.
        if (platform != null) return protectedPlatformMember(caller, platform, insn, new HashSet<>());
        try {
            byte[] bytes = GameResources.read(
                    InstructionTransformer.class.getClassLoader(), owner + ".class");
            // A class whose bytes cannot be found is treated as not declaring a protected member.
            if (bytes == null) return false;
            ClassNode node = new ClassNode(Opcodes.ASM9);
            new ClassReader(bytes).accept(
                    node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            Integer access = null;
            if (insn instanceof MethodInsnNode call) {
                for (MethodNode method : node.methods)
                    if (method.name.equals(call.name) && method.desc.equals(call.desc)) {
                        access = method.access;
                        break;
                    }
            } else {
                FieldInsnNode field = (FieldInsnNode) insn;
                for (FieldNode candidate : node.fields)
                    if (candidate.name.equals(field.name) && candidate.desc.equals(field.desc)) {
                        access = candidate.access;
                        break;
                    }
            }
            if (access != null)
                return (access & Opcodes.ACC_PROTECTED) != 0
                        && !caller.substring(0, Math.max(0, caller.lastIndexOf('/')))
                                .equals(owner.substring(0, Math.max(0, owner.lastIndexOf('/'))));
            if (node.superName != null && protectedReceiver(caller, node.superName, insn, seen)) return true;
            for (String iface : node.interfaces)
                if (protectedReceiver(caller, iface, insn, seen)) return true;
            return false;
        } catch (IOException e) {
            // Read failures are reported as IllegalArgumentException, like all other rejections
            // here.
            throw new IllegalArgumentException("Cannot inspect redirect member " + owner, e);
        }
    }

    private static Class<?> platformClass(String internalName) {
        try {
            // Passing false for initialize means no static initializer runs; names the platform
            // loader cannot resolve return null.
            return Class.forName(
                    internalName.replace('/', '.'), false, ClassLoader.getPlatformClassLoader());
        } catch (ClassNotFoundException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Same search as protectedReceiver, done through reflection. Each method's descriptor is
     * rebuilt for comparison, and getSuperclass returning null ends the walk at Object and at
     * interfaces.
     */
    private static boolean protectedPlatformMember(
            String caller, Class<?> owner, AbstractInsnNode insn, Set<Class<?>> seen) {
        if (owner == null || !seen.add(owner)) return false;
        Integer modifiers = null;
        if (insn instanceof MethodInsnNode call) {
            for (Method method : owner.getDeclaredMethods())
                if (method.getName().equals(call.name)
                        && Type.getMethodDescriptor(method).equals(call.desc)) {
                    modifiers = method.getModifiers();
                    break;
                }
        } else {
            FieldInsnNode field = (FieldInsnNode) insn;
            for (Field declared : owner.getDeclaredFields())
                if (declared.getName().equals(field.name)
                        && Type.getDescriptor(declared.getType()).equals(field.desc)) {
                    modifiers = declared.getModifiers();
                    break;
                }
        }
        if (modifiers != null) {
            String ownerName = owner.getName().replace('.', '/');
            return Modifier.isProtected(modifiers)
                    && !caller.substring(0, Math.max(0, caller.lastIndexOf('/')))
                            .equals(ownerName.substring(0, Math.max(0, ownerName.lastIndexOf('/'))));
        }
        if (protectedPlatformMember(caller, owner.getSuperclass(), insn, seen)) return true;
        for (Class<?> iface : owner.getInterfaces())
            if (protectedPlatformMember(caller, iface, insn, seen)) return true;
        return false;
    }

    /** Allocation identity is the key; equality is not value equality between distinct news. */
    private static final class Uninitialized extends BasicValue {
        /**
         * The NEW instruction that produced the value, or null for a constructor's own receiver;
         * every copy of one allocation in any frame compares equal to the others.
         */
        final AbstractInsnNode allocation;

        Uninitialized(Type type, AbstractInsnNode allocation) {
            super(type);
            this.allocation = allocation;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Uninitialized value && allocation == value.allocation;
        }

        @Override
        public int hashCode() {
            // Consistent with identity-based equals.
            return System.identityHashCode(allocation);
        }
    }

    /**
     * After a constructor call on an Uninitialized receiver, replaces every copy of that
     * allocation in locals and stack with a plain value of the same type. For example, after NEW
     * X, DUP and INVOKESPECIAL X.<init>, the remaining copy becomes an initialized X.
     */
    private static final class CaptureFrame extends Frame<BasicValue> {
        CaptureFrame(int locals, int stack) {
            super(locals, stack);
        }

        CaptureFrame(Frame<? extends BasicValue> frame) {
            super(frame);
        }

        @Override
        public void execute(AbstractInsnNode insn, Interpreter<BasicValue> interpreter)
                throws AnalyzerException {
            Uninitialized initialized = null;
            if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESPECIAL
                    && call.name.equals("<init>")) {
                // Stack entries are values, not slots, so the receiver sits one entry below the
                // arguments, whatever their sizes.
                int receiver = getStackSize() - Type.getArgumentTypes(call.desc).length - 1;
                if (receiver >= 0 && getStack(receiver) instanceof Uninitialized u) initialized = u;
            }
            // The receiver is looked up before executing, because execution pops it.
            super.execute(insn, interpreter);
            if (initialized != null) {
                BasicValue initializedValue = new BasicValue(initialized.getType());
                for (int slot = 0; slot < getLocals(); slot++)
                    if (initialized.equals(getLocal(slot))) setLocal(slot, initializedValue);
                for (int slot = 0; slot < getStackSize(); slot++)
                    if (initialized.equals(getStack(slot))) setStack(slot, initializedValue);
            }
        }
    }

    /**
     * Analyzer whose frames are CaptureFrames and which trusts the class's own stack map frames:
     * when an edge reaches a FrameNode, the frame there is overwritten with the declared types
     * instead of the analyzer's merged ones.
     */
    private static final class CaptureAnalyzer extends Analyzer<BasicValue> {
        private AbstractInsnNode[] instructions;

        CaptureAnalyzer(CaptureInterpreter interpreter) {
            super(interpreter);
        }

        @Override
        protected void init(String owner, MethodNode method) {
            // Keeps the instruction array so edge targets can be tested for FrameNode by index.
            instructions = method.instructions.toArray();
            // In a constructor, this is Uninitialized until the super or this call initializes it.
            if (method.name.equals("<init>"))
                getFrames()[0].setLocal(0, new Uninitialized(Type.getObjectType(owner), null));
        }

        @Override
        protected void newControlFlowEdge(int source, int target) {
            // Edges into ordinary instructions keep the analyzer's merged frame.
            if (!(instructions[target] instanceof FrameNode frame)) return;
            Frame<BasicValue> actual = getFrames()[target];
            int slot = 0;
            for (Object marker : frame.local) {
                BasicValue actualValue = actual.getLocal(slot);
                BasicValue declared = declared(marker, actualValue);
                actual.setLocal(slot++, declared);
                // Wide locals take one frame entry but two slots; the second slot is marked unset.
                if (declared.getSize() == 2 && slot < actual.getLocals())
                    actual.setLocal(slot++, BasicValue.UNINITIALIZED_VALUE);
            }
            // Slots beyond the declared locals are cleared.
            while (slot < actual.getLocals()) actual.setLocal(slot++, BasicValue.UNINITIALIZED_VALUE);
            // Stack entries are replaced one for one; full frames list the whole stack.
            for (int i = 0; i < frame.stack.size(); i++)
                actual.setStack(i, declared(frame.stack.get(i), actual.getStack(i)));
        }

        /** Converts a declared frame entry into an analysis value. */
        private static BasicValue declared(Object marker, BasicValue current) {
            // Strings are internal names; an array descriptor beginning with "[" also becomes an
            // array type here.
            if (marker instanceof String name) return new BasicValue(Type.getObjectType(name));
            // A label marks an object created by the NEW at that label, and UNINITIALIZED_THIS a
            // constructor's receiver, so an existing Uninitialized value is kept; anything else
            // becomes unset.
            if (marker instanceof LabelNode || marker.equals(Opcodes.UNINITIALIZED_THIS))
                return current instanceof Uninitialized ? current : BasicValue.UNINITIALIZED_VALUE;
            if (marker.equals(Opcodes.INTEGER)) return BasicValue.INT_VALUE;
            if (marker.equals(Opcodes.FLOAT)) return BasicValue.FLOAT_VALUE;
            if (marker.equals(Opcodes.LONG)) return BasicValue.LONG_VALUE;
            if (marker.equals(Opcodes.DOUBLE)) return BasicValue.DOUBLE_VALUE;
            if (marker.equals(Opcodes.NULL)) return new BasicValue(BasicInterpreter.NULL_TYPE);
            // TOP falls through to unset.
            return BasicValue.UNINITIALIZED_VALUE;
        }

        @Override
        protected Frame<BasicValue> newFrame(int locals, int stack) {
            return new CaptureFrame(locals, stack);
        }

        @Override
        protected Frame<BasicValue> newFrame(Frame<? extends BasicValue> other) {
            return new CaptureFrame(other);
        }
    }

    /**
     * Interpreter for capture analysis. It keeps exact reference types instead of one generic
     * reference value and gives each NEW its own Uninitialized value. Its merge rules decide what
     * validateLocals can accept where control flow joins.
     */
    private static final class CaptureInterpreter extends BasicInterpreter {
        CaptureInterpreter() {
            super(Opcodes.ASM9);
        }

        @Override
        public BasicValue newValue(Type type) {
            // Reference values keep their exact type instead of the generic reference value.
            if (type != null && reference(type)) return new BasicValue(type);
            return super.newValue(type);
        }

        @Override
        public BasicValue newOperation(AbstractInsnNode insn) throws AnalyzerException {
            if (insn instanceof TypeInsnNode type && insn.getOpcode() == Opcodes.NEW)
                return new Uninitialized(Type.getObjectType(type.desc), insn);
            return super.newOperation(insn);
        }

        @Override
        public BasicValue merge(BasicValue first, BasicValue second) {
            // Copies of the same allocation merge to themselves; any other mix with an
            // Uninitialized value becomes unset.
            if (first instanceof Uninitialized || second instanceof Uninitialized)
                return first instanceof Uninitialized && first.equals(second)
                        ? first
                        : BasicValue.UNINITIALIZED_VALUE;
            if (first.equals(second)) return first;
            // Null merged with a reference keeps the reference. Two different references widen to
            // Object, so merging String and Integer gives Object, which only an Object descriptor
            // can capture.
            if (first.isReference() && second.isReference()) {
                if (first.getType().equals(NULL_TYPE)) return second;
                if (second.getType().equals(NULL_TYPE)) return first;
                return new BasicValue(Type.getType(Object.class));
            }
            // Any other mismatch, such as int with float, becomes unset and cannot be captured.
            return BasicValue.UNINITIALIZED_VALUE;
        }
    }
}
