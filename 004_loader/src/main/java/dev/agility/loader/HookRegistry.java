/*
 * Collects the hooks that mods register at startup, checks them, and rewrites class bytes so that
 * hooked methods call back into MethodHooks by hook index. bootstrap runs each mod's
 * AgilityBootstrap with a context that prefixes every name with the mod id and forwards to the
 * register methods, all of which end in add. add accepts calls only on the constructing thread and
 * only until freeze. freeze installs the dispatch objects in list order, so a hook's position in
 * the list is the same integer that the rewritten bytecode pushes. transform applies
 * instruction-sited hooks through InstructionTransformer first, then weaves HEAD and RETURN hooks
 * with ASM, and each callback runs inside a Scoped wrapper that disables it after its first
 * exception.
 */
package dev.agility.loader;

import dev.agility.api.transform.AgilityBootstrap;
import dev.agility.api.transform.BootstrapContext;
import dev.agility.api.transform.FieldAccessor;
import dev.agility.api.transform.FieldTarget;
import dev.agility.api.transform.HookOrder;
import dev.agility.api.transform.HookPoint;
import dev.agility.api.transform.InjectionCallback;
import dev.agility.api.transform.InjectionContext;
import dev.agility.api.transform.InjectionSite;
import dev.agility.api.transform.InstructionCallback;
import dev.agility.api.transform.InstructionContext;
import dev.agility.api.transform.LocalCapture;
import dev.agility.api.transform.MethodInvoker;
import dev.agility.api.transform.MethodTarget;
import dev.agility.api.transform.RedirectCallback;
import dev.agility.api.transform.RedirectContext;
import dev.agility.api.transform.ValueModifier;
import dev.agility.asm.ClassReader;
import dev.agility.asm.ClassVisitor;
import dev.agility.asm.ClassWriter;
import dev.agility.asm.Label;
import dev.agility.asm.MethodVisitor;
import dev.agility.asm.Opcodes;
import dev.agility.asm.Type;

import java.io.IOException;
import java.lang.constant.MethodTypeDesc;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/** Indexes and composes hooks before classes are defined. All mutation is startup-thread only. */
final class HookRegistry {
    /**
     * Kind decides which bytecode is emitted and which pairs count as conflicts; SITE, CAPTURE and
     * REDIRECT always carry an InjectionSite and are woven by the instruction pass, the other
     * kinds by transformMethods.
     */
    private enum Kind { OBSERVER, INJECTION, ARGUMENT, RETURN_VALUE, SITE, CAPTURE, REDIRECT }
    /**
     * argument is the parameter index for ARGUMENT hooks and -1 otherwise; site is null and locals
     * is empty unless addSite replaced the record after add appended it.
     */
    private record Hook(String name, MethodTarget target, HookPoint point, Kind kind,
            int argument, int priority, MethodHooks.Dispatch dispatch,
            InjectionSite site, List<LocalCapture> locals) {}

    /**
     * A hook's position here is its runtime identity: freeze installs dispatches in this order and
     * woven code pushes the same index, so entries are only ever appended, never removed or
     * reordered.
     */
    private final List<Hook> hooks = new ArrayList<>();
    /**
     * Full names of the form mod id, slash, local name, so one mod's local name never collides
     * with the same local name in another mod.
     */
    private final Set<String> names = new HashSet<>();
    /**
     * Stored in internal form with slashes, so a target class a.b.C is recorded as a/b/C, and
     * targets(String) must be asked in that form.
     */
    private final Set<String> targets = new HashSet<>();
    /**
     * Captured when the registry is built; add rejects registration from any other thread.
     */
    private final Thread owner = Thread.currentThread();
    /**
     * Passed to every HookMetric this registry creates; zero is the default and negatives are
     * rejected in the constructor.
     */
    private final int sampleEvery;
    /**
     * Set by freeze; from then on add throws for every registration.
     */
    private boolean frozen;

    HookRegistry() {
        this(0);
    }

    HookRegistry(int sampleEvery) {
        if (sampleEvery < 0) throw new IllegalArgumentException("Hook sampling must be >= 0");
        this.sampleEvery = sampleEvery;
    }

    /**
     * Runs the bootstrap class of every active mod, one after another, each with that mod's class
     * loader as the thread context loader. A mod whose mappings value is non-empty must equal the
     * adapter's environment name in lower case, otherwise the whole bootstrap stops with an
     * IOException. An empty mappings value skips this check.
     */
    void bootstrap(List<ModDescriptor> activeMods, ModLayer layer, GameAdapter adapter) throws IOException {
        var environment = adapter.environment().name().toLowerCase(Locale.ROOT);
        for (var mod : activeMods) {
            // Mods without a bootstrap class are skipped entirely, including the mappings check.
            if (mod.bootstrap().isEmpty()) continue;
            if (!mod.mappings().isEmpty() && !mod.mappings().equals(environment))
                throw new IOException(mod.id() + " was remapped with " + mod.mappings()
                        + " mappings and cannot hook the " + environment + "; build a separate " + environment + " JAR");
            // The caller's context loader is saved so the finally block can restore it even when
            // the bootstrap throws.
            var current = Thread.currentThread();
            var previous = current.getContextClassLoader();
            try {
                var loader = layer.loader(mod.id());
                // Scoped captures the context loader when it is constructed, so callbacks
                // registered synchronously from onBootstrap later run with this mod's loader as
                // well.
                current.setContextClassLoader(loader);
                // initialize is true, so static initializers run under the mod loader; asSubclass
                // throws ClassCastException for a class that is not an AgilityBootstrap, and the
                // catch below wraps that too.
                var bootstrap = Class.forName(mod.bootstrap(), true, loader)
                        .asSubclass(AgilityBootstrap.class).getDeclaredConstructor().newInstance();
                var mapped = new MappedTargets(mod);
                bootstrap.onBootstrap(new BootstrapContext() {
                    // Turns a local name into a registry-wide one, for example mod foo and local
                    // name tick give foo/tick; a null or blank local name is rejected here, before
                    // add sees it.
                    private String name(String local) {
                        if (local == null || local.isBlank())
                            throw new IllegalArgumentException("Hook name is required");
                        return mod.id() + '/' + local;
                    }
                    @Override public String modId() { return mod.id(); }
                    @Override public String minecraftVersion() { return adapter.version(); }
                    @Override public MethodTarget resolveMethod(String alias) {
                        // Adapter aliases take precedence; only an alias the adapter does not know
                        // falls through to the mod's own mappings.
                        return adapter.hasAlias(alias) ? adapter.method(alias) : mapped.method(alias);
                    }
                    @Override public FieldTarget resolveField(String alias) { return mapped.field(alias); }
                    @Override public void hook(String name, MethodTarget target, HookPoint point,
                            Runnable callback) { register(name(name), target, point, callback); }
                    @Override public void inject(String name, MethodTarget target, InjectionCallback callback) {
                        registerInjection(name(name), target, callback);
                    }
                    @Override public void modifyArgument(String name, MethodTarget target, int index,
                            ValueModifier modifier) { registerArgument(name(name), target, index, modifier); }
                    @Override public void modifyReturn(String name, MethodTarget target,
                            ValueModifier modifier) { registerReturn(name(name), target, modifier); }

                    @Override
                    public void hook(String name, MethodTarget target, HookPoint point,
                            HookOrder order, Runnable callback) {
                        HookRegistry.this.register(name(name), target, point, order, callback);
                    }

                    @Override
                    public void inject(String name, MethodTarget target, HookOrder order,
                            InjectionCallback callback) {
                        HookRegistry.this.registerInjection(name(name), target, order, callback);
                    }

                    @Override
                    public void modifyArgument(String name, MethodTarget target, int index,
                            HookOrder order, ValueModifier modifier) {
                        HookRegistry.this.registerArgument(name(name), target, index, order, modifier);
                    }

                    @Override
                    public void modifyReturn(String name, MethodTarget target, HookOrder order,
                            ValueModifier modifier) {
                        HookRegistry.this.registerReturn(name(name), target, order, modifier);
                    }

                    @Override
                    public void hook(String name, MethodTarget target, InjectionSite site,
                            HookOrder order, Runnable callback) {
                        registerSite(name(name), target, site, order, callback);
                    }

                    @Override
                    public void capture(String name, MethodTarget target, InjectionSite site,
                            List<LocalCapture> locals, HookOrder order, InstructionCallback callback) {
                        registerCapture(name(name), target, site, locals, order, callback);
                    }

                    @Override
                    public void redirect(String name, MethodTarget target, InjectionSite site,
                            HookOrder order, RedirectCallback callback) {
                        registerRedirect(name(name), target, site, order, callback);
                    }

                    @Override
                    public FieldAccessor accessor(FieldTarget target) {
                        return MemberAccess.accessor(target);
                    }

                    @Override
                    public MethodInvoker invoker(MethodTarget target) {
                        return MemberAccess.invoker(target);
                    }
                });
            } catch (Exception e) {
                // Any failure, including an IllegalArgumentException from add for a duplicate or
                // invalid hook, is reported with the mod id and stops the loop, so later mods are
                // not bootstrapped.
                throw new IOException("Failed to bootstrap " + mod.id(), e);
            } finally {
                current.setContextClassLoader(previous);
            }
        }
    }

    /**
     * Overloads without a HookOrder use HookOrder.DEFAULT and otherwise behave exactly like the
     * ordered forms.
     */
    void register(String name, MethodTarget target, HookPoint point, Runnable callback) {
        register(name, target, point, HookOrder.DEFAULT, callback);
    }

    void register(String name, MethodTarget target, HookPoint point, HookOrder order,
            Runnable callback) {
        Objects.requireNonNull(callback, "callback");
        // scoped and MethodHooks read observer, modifier and injection from the Dispatch slots
        // filled by the three-argument form; capture and redirect use the five-argument form.
        add(name, target, point, Kind.OBSERVER, -1, order,
                new MethodHooks.Dispatch(new Observer(name, new HookMetric(sampleEvery), callback),
                        null, null));
    }

    void registerInjection(String name, MethodTarget target, InjectionCallback callback) {
        registerInjection(name, target, HookOrder.DEFAULT, callback);
    }

    void registerInjection(String name, MethodTarget target, HookOrder order,
            InjectionCallback callback) {
        Objects.requireNonNull(callback, "callback");
        // Validated before Type parses the descriptor, so a malformed descriptor is reported as
        // invalid instead of failing inside Type; add validates again.
        validate(target);
        // A constructor's receiver cannot leave it, nor can it return, before the super call.
        if (target.methodName().equals("<init>"))
            throw new IllegalArgumentException("Cannot inject into a constructor");
        // Injections always run at HEAD; the return type is kept so that a cancelled injection's
        // return value can be checked at runtime.
        add(name, target, HookPoint.HEAD, Kind.INJECTION, -1, order,
                new MethodHooks.Dispatch(null, null, new Injection(name, new HookMetric(sampleEvery), callback,
                        Type.getReturnType(target.descriptor()))));
    }

    void registerArgument(String name, MethodTarget target, int index, ValueModifier modifier) {
        registerArgument(name, target, index, HookOrder.DEFAULT, modifier);
    }

    void registerArgument(String name, MethodTarget target, int index, HookOrder order,
            ValueModifier modifier) {
        Objects.requireNonNull(modifier, "callback");
        validate(target);
        // index counts parameters, not local slots: for descriptor (JI)V indexes 0 and 1 are
        // valid, and the slot layout is computed only while weaving.
        var argumentTypes = Type.getArgumentTypes(target.descriptor());
        if (index < 0 || index >= argumentTypes.length)
            throw new IllegalArgumentException("Argument index out of range: " + index);
        add(name, target, HookPoint.HEAD, Kind.ARGUMENT, index, order,
                new MethodHooks.Dispatch(null, new Modifier(name, new HookMetric(sampleEvery), modifier,
                        argumentTypes[index]), null));
    }

    void registerReturn(String name, MethodTarget target, ValueModifier modifier) {
        registerReturn(name, target, HookOrder.DEFAULT, modifier);
    }

    void registerReturn(String name, MethodTarget target, HookOrder order,
            ValueModifier modifier) {
        Objects.requireNonNull(modifier, "callback");
        validate(target);
        var result = Type.getReturnType(target.descriptor());
        // A void method has no value on the stack before its return, so a RETURN_VALUE modifier
        // would have nothing to box.
        if (result.getSort() == Type.VOID)
            throw new IllegalArgumentException("Cannot modify a void return");
        // RETURN hooks are emitted before every return instruction of the method, so each normal
        // exit passes through the modifier.
        add(name, target, HookPoint.RETURN, Kind.RETURN_VALUE, -1, order,
                new MethodHooks.Dispatch(null, new Modifier(name, new HookMetric(sampleEvery), modifier,
                        result), null));
    }

    void registerSite(String name, MethodTarget target, InjectionSite site, HookOrder order,
            Runnable callback) {
        Objects.requireNonNull(callback);
        addSite(name, target, site, Kind.SITE, List.of(), order,
                new MethodHooks.Dispatch(new Observer(name, new HookMetric(sampleEvery), callback),
                        null, null));
    }

    void registerCapture(String name, MethodTarget target, InjectionSite site,
            List<LocalCapture> locals, HookOrder order, InstructionCallback callback) {
        Objects.requireNonNull(callback);
        var captured = List.copyOf(locals);
        // Slots must be unique: slots 1, 2, 1 give two distinct values against a size of three and
        // are rejected. List.copyOf above already throws for a null list or a null element.
        if (captured.stream().map(LocalCapture::slot).distinct().count() != captured.size())
            throw new IllegalArgumentException("Duplicate captured slot");
        addSite(name, target, site, Kind.CAPTURE, captured, order,
                new MethodHooks.Dispatch(null, null, null,
                        new Capture(name, new HookMetric(sampleEvery), callback), null));
    }

    void registerRedirect(String name, MethodTarget target, InjectionSite site,
            HookOrder order, RedirectCallback callback) {
        Objects.requireNonNull(callback);
        Objects.requireNonNull(site);
        // Only BEFORE shifts on INVOKE or FIELD sites are accepted; other kinds or shifts are
        // rejected before anything is recorded.
        if ((site.kind() != InjectionSite.Kind.INVOKE && site.kind() != InjectionSite.Kind.FIELD)
                || site.shift() != InjectionSite.Shift.BEFORE)
            throw new IllegalArgumentException("Redirect requires a BEFORE INVOKE or FIELD site");
        // The expected callback result is the invoked method's return type, void for a field
        // write, and the field's type for a field read; Redirect checks callback results against
        // it.
        var result = site.kind() == InjectionSite.Kind.INVOKE
                ? Type.getReturnType(site.method().descriptor())
                : site.operation() == InjectionSite.FieldOperation.WRITE ? Type.VOID_TYPE
                : Type.getType(site.field().descriptor());
        addSite(name, target, site, Kind.REDIRECT, List.of(), order,
                new MethodHooks.Dispatch(null, null, null, null,
                        new Redirect(name, new HookMetric(sampleEvery), callback, result)));
    }

    /**
     * Reuses every check in add, then swaps the appended record for one carrying the site and
     * locals, because records cannot be changed in place. The HEAD point is only a placeholder:
     * transformMethods skips hooks with a site, and profiles show the site instead of the point.
     * If add throws, the list is left untouched.
     */
    private void addSite(String name, MethodTarget target, InjectionSite site, Kind kind,
            List<LocalCapture> locals, HookOrder order, MethodHooks.Dispatch dispatch) {
        Objects.requireNonNull(site);
        // MethodTypeDesc.ofDescriptor throws IllegalArgumentException for a malformed descriptor,
        // so a bad site method is rejected at registration rather than during weaving.
        if (site.method() != null) MethodTypeDesc.ofDescriptor(site.method().descriptor());
        add(name, target, HookPoint.HEAD, kind, -1, order, dispatch);
        int last = hooks.size() - 1;
        var hook = hooks.get(last);
        hooks.set(last, new Hook(hook.name, hook.target, hook.point, hook.kind, hook.argument,
                hook.priority, hook.dispatch, site, locals));
    }

    private void add(String name, MethodTarget target, HookPoint point, Kind kind, int argument,
            HookOrder order, MethodHooks.Dispatch dispatch) {
        // The frozen and thread checks come before any validation, so late or foreign-thread
        // registration always fails with IllegalStateException.
        if (frozen || Thread.currentThread() != owner)
            throw new IllegalStateException("Hook registration is startup-thread only");
        validate(target);
        Objects.requireNonNull(order, "order");
        Objects.requireNonNull(point, "point");
        // A name ending in a slash, such as mod/ with an empty local part, is rejected even when
        // it was passed in directly rather than built by the bootstrap context.
        if (name == null || name.isBlank() || name.endsWith("/"))
            throw new IllegalArgumentException("Hook name is required");
        // Because of the order of checks, a duplicate name leaves hooks and targets unchanged.
        if (!names.add(name)) throw new IllegalArgumentException("Duplicate hook: " + name);
        hooks.add(new Hook(name, target, point, kind, argument, order.priority(), dispatch,
                null, List.of()));
        targets.add(target.className().replace('.', '/'));
    }

    /**
     * Checks the owner through MemberAccess, then matches the descriptor against a plain JVM
     * method grammar. Primitives, object types made of letters, digits, underscore, dollar and
     * slash, and arrays of either are accepted, so (I[Ljava/lang/String;)V passes, while generic
     * syntax such as (Ljava/util/List<X>;)V or a void parameter fails.
     */
    static void validate(MethodTarget target) {
        Objects.requireNonNull(target, "target");
        MemberAccess.checkOwner(target.className());
        var type = "(?:[ZBCSIJFD]|L[A-Za-z0-9_$/]+;|\\[+(?:[ZBCSIJFD]|L[A-Za-z0-9_$/]+;))";
        if (!target.descriptor().matches("\\(" + type + "*\\)(?:V|" + type + ")"))
            throw new IllegalArgumentException("Invalid method descriptor: " + target.descriptor());
    }

    /**
     * Array index i is hooks index i, which matches the LDC constant that the woven code passes to
     * MethodHooks.
     */
    void freeze() {
        frozen = true;
        MethodHooks.install(hooks.stream().map(Hook::dispatch)
                .toArray(MethodHooks.Dispatch[]::new));
    }
    /**
     * Returns a copy, so callers cannot add or remove targets through it.
     */
    Set<String> targets() { return Set.copyOf(targets); }
    boolean targets(String internalName) { return targets.contains(internalName); }
    int size() { return hooks.size(); }

    /** Snapshot of one hook for diagnostics. */
    record HookProfile(String mod, String name, String kind, String target, String point,
            boolean active, HookMetric.Snapshot metric) {}

    /**
     * Splits the full name at its first slash: foo/tick gives mod foo and name tick, while a name
     * without a slash gives an empty mod. The kind becomes lower case with dashes, so RETURN_VALUE
     * reads return-value. active reflects the live flag, which turns false once a callback has
     * failed.
     */
    List<HookProfile> profiles() {
        var profiles = new ArrayList<HookProfile>(hooks.size());
        for (var hook : hooks) {
            var active = scoped(hook.dispatch);
            int slash = hook.name.indexOf('/');
            profiles.add(new HookProfile(slash < 0 ? "" : hook.name.substring(0, slash),
                    slash < 0 ? hook.name : hook.name.substring(slash + 1),
                    hook.kind.name().toLowerCase(Locale.ROOT).replace('_', '-'),
                    hook.target.className() + '.' + hook.target.methodName() + hook.target.descriptor(),
                    hook.site == null ? hook.point.name() : hook.site.toString(),
                    active.active.get(), active.metric.snapshot()));
        }
        return profiles;
    }

    /**
     * Returns the first non-null Dispatch slot; every Dispatch built in this class fills exactly
     * one slot, with a Scoped subclass, so the cast holds for registered hooks.
     */
    private static Scoped scoped(MethodHooks.Dispatch dispatch) {
        return (Scoped) (dispatch.observer() != null ? dispatch.observer() : dispatch.modifier() != null
                ? dispatch.modifier() : dispatch.injection() != null ? dispatch.injection()
                : dispatch.capture() != null ? dispatch.capture() : dispatch.redirect());
    }

    /**
     * Builds a JSON array by hand, one object per hook in registration order, with strings quoted
     * through ProfileReport.quote. argumentIndex is null unless the hook is an ARGUMENT hook, and
     * captureSlots stays empty unless locals were captured.
     */
    String diagnostics() {
        var json = new StringBuilder("[");
        for (int i = 0; i < hooks.size(); i++) {
            if (i > 0) json.append(',');
            var hook = hooks.get(i);
            json.append("{\"name\":").append(ProfileReport.quote(hook.name)).append(",\"target\":")
                    .append(ProfileReport.quote(hook.target.toString())).append(",\"kind\":")
                    .append(ProfileReport.quote(hook.kind.name())).append(",\"point\":")
                    .append(ProfileReport.quote(hook.point.name())).append(",\"priority\":")
                    .append(hook.priority).append(",\"site\":").append(hook.site == null
                    ? "null" : ProfileReport.quote(hook.site.toString())).append(",\"argumentIndex\":")
                    .append(hook.argument < 0 ? "null" : Integer.toString(hook.argument))
                    .append(",\"captureSlots\":[");
            for (int j = 0; j < hook.locals.size(); j++) {
                if (j > 0) json.append(',');
                var capture = hook.locals.get(j);
                json.append("{\"slot\":").append(capture.slot()).append(",\"descriptor\":")
                        .append(ProfileReport.quote(capture.descriptor())).append('}');
            }
            json.append("],\"estimatedCost\":").append(ProfileReport.quote(estimatedCost(hook)))
                    .append('}');
        }
        return json.append(']').toString();
    }

    /**
     * OBSERVER, SITE and CAPTURE hooks are not counted here, so conflicts never reports them.
     */
    private static boolean mutates(Hook hook) {
        return hook.kind == Kind.INJECTION || hook.kind == Kind.ARGUMENT
                || hook.kind == Kind.RETURN_VALUE || hook.kind == Kind.REDIRECT;
    }

    private static String estimatedCost(Hook hook) {
        return switch (hook.kind) {
            case OBSERVER, SITE -> "callback dispatch; no per-site event allocation";
            case INJECTION -> "allocates context and argument snapshot; boxes primitive arguments";
            case ARGUMENT, RETURN_VALUE -> "callback dispatch; primitive values are boxed";
            case CAPTURE -> "allocates slot/value/type arrays and context; boxes primitive locals";
            case REDIRECT -> "allocates operand array and result; boxes primitive operands/results";
        };
    }

    /**
     * Two sites overlap only when they are equal, and then only if either ordinal is negative or
     * both ordinals are the same.
     */
    private static boolean overlappingInstructionSites(Hook first, Hook second) {
        if (first.site == null || second.site == null || !first.site.equals(second.site)) return false;
        return first.site.ordinal() < 0 || second.site.ordinal() < 0
                || first.site.ordinal() == second.site.ordinal();
    }

    /**
     * Checks every unordered pair once, since the inner loop starts after the outer index, and
     * skips pairs that hook different methods or where either hook is not a mutating kind. Because
     * && binds tighter than ||, an INJECTION conflicts with any other mutating hook on the same
     * method, ARGUMENT hooks conflict only on the same index, any two RETURN_VALUE hooks conflict,
     * and REDIRECT hooks conflict only on overlapping sites. For example, ARGUMENT hooks on
     * indexes 0 and 1 are not reported, and neither is an ARGUMENT paired with a RETURN_VALUE.
     */
    List<String> conflicts() {
        var conflicts = new ArrayList<String>();
        for (int first = 0; first < hooks.size(); first++) {
            var left = hooks.get(first);
            for (int right = first + 1; right < hooks.size(); right++) {
                var other = hooks.get(right);
                if (!left.target.equals(other.target) || !mutates(left) || !mutates(other)) continue;
                boolean conflict = left.kind == Kind.INJECTION || other.kind == Kind.INJECTION
                        || left.kind == other.kind && left.kind == Kind.ARGUMENT
                        && left.argument == other.argument
                        || left.kind == Kind.RETURN_VALUE && other.kind == Kind.RETURN_VALUE
                        || left.kind == Kind.REDIRECT && other.kind == Kind.REDIRECT
                        && overlappingInstructionSites(left, other);
                if (conflict) conflicts.add(left.name + " and " + other.name
                        + " both modify " + left.target + "; priorities "
                        + left.priority + " and " + other.priority
                        + "; higher priority runs first, ties use dependency/registration order; cancellation skips later hooks");
            }
        }
        return List.copyOf(conflicts);
    }

    byte[] transform(byte[] classfile) {
        // Instruction-sited hooks are expanded before method-boundary hooks.
        return transformMethods(transformInstructions(classfile));
    }

    /**
     * Compares against a dotted class name, since MethodTarget class names are dotted. Each Spec
     * carries the hook's list index, the same one installed by freeze. A class with no site hooks
     * is returned as the same array, unchanged.
     */
    byte[] transformInstructions(byte[] classfile) {
        var instructions = new ArrayList<InstructionTransformer.Spec>();
        String binaryName = new ClassReader(classfile).getClassName().replace('/', '.');
        for (int i = 0; i < hooks.size(); i++) {
            var hook = hooks.get(i);
            if (hook.site == null || !hook.target.className().equals(binaryName)) continue;
            instructions.add(new InstructionTransformer.Spec(i, hook.name, hook.target,
                    hook.site, hook.locals, hook.kind == Kind.REDIRECT,
                    hook.kind == Kind.CAPTURE, hook.priority));
        }
        return instructions.isEmpty() ? classfile
                : InstructionTransformer.transform(classfile, instructions);
    }

    /**
     * Weaves HEAD and RETURN hooks for one class and returns the input array itself when none
     * target it. matched counts how many visited methods each hook matched, and emitted counts how
     * many call sites were written for it; both are checked after the whole class has been
     * visited.
     */
    byte[] transformMethods(byte[] classfile) {
        var reader = new ClassReader(classfile);
        var className = reader.getClassName().replace('/', '.');
        var selected = new ArrayList<Integer>();
        for (int i = 0; i < hooks.size(); i++)
            if (hooks.get(i).site == null && hooks.get(i).target.className().equals(className)) selected.add(i);
        if (selected.isEmpty()) return classfile;
        var matched = new int[hooks.size()];
        var emitted = new int[hooks.size()];
        // COMPUTE_MAXS recomputes maximum stack and locals for the added instructions, but not
        // stack map frames, which is why inject writes its own frame.
        var writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        // Parsing flags of 0 pass the existing frames through as they are, so the only frame added
        // is the one emitted in inject.
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                    String signature, String[] exceptions) {
                var child = super.visitMethod(access, name, descriptor, signature, exceptions);
                // Hooks match on exact name and descriptor and are ordered by descending priority.
                // The sort is stable, so equal priorities keep registration order: a, b and c with
                // priorities 0, 10 and 10 run as b, c, a.
                var matchingHooks = selected.stream().filter(index -> hooks.get(index).target
                        .methodName().equals(name) && hooks.get(index).target.descriptor()
                        .equals(descriptor)).sorted(Comparator.comparingInt((Integer index) ->
                        hooks.get(index).priority).reversed()).toList();
                if (matchingHooks.isEmpty()) return child;
                // Abstract and native methods are rejected only when a hook actually targets them,
                // since they have no code to weave into.
                if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0)
                    throw new IllegalArgumentException("Cannot hook abstract/native method "
                            + className + '.' + name);
                matchingHooks.forEach(index -> ++matched[index]);
                return new MethodVisitor(Opcodes.ASM9, child) {
                    private final Type[] arguments = Type.getArgumentTypes(descriptor);
                    private final Type result = Type.getReturnType(descriptor);

                    // Converts a parameter index into a local slot: instance methods reserve slot
                    // 0 for this, and long and double take two slots. For an instance method
                    // (JI)V, argument 0 is slot 1 and argument 1 is slot 3.
                    private int slot(int argument) {
                        int slot = (access & Opcodes.ACC_STATIC) == 0 ? 1 : 0;
                        for (int i = 0; i < argument; i++) slot += arguments[i].getSize();
                        return slot;
                    }

                    // Expects a value of the given type on the stack and leaves one of the same
                    // type, so the surrounding code is unaffected. The value is boxed, passed with
                    // the hook index to MethodHooks.modify, then cast and unboxed again.
                    private void modify(int hook, Type type) {
                        HookRegistry.box(mv, type);
                        super.visitLdcInsn(hook);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, "dev/agility/loader/MethodHooks",
                                "modify", "(Ljava/lang/Object;I)Ljava/lang/Object;", false);
                        HookRegistry.unbox(mv, type);
                    }

                    // Builds the call arguments on the stack as hook index, receiver (null for
                    // static methods), and an Object array of boxed parameters read from their
                    // current slots, so argument modifiers with higher priority have already
                    // stored their changes. The returned InjectionContext decides whether the
                    // original body runs.
                    private void inject(int hook) {
                        super.visitLdcInsn(hook);
                        if ((access & Opcodes.ACC_STATIC) == 0) super.visitVarInsn(Opcodes.ALOAD, 0);
                        else super.visitInsn(Opcodes.ACONST_NULL);
                        super.visitLdcInsn(arguments.length);
                        super.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
                        for (int i = 0; i < arguments.length; i++) {
                            super.visitInsn(Opcodes.DUP);
                            super.visitLdcInsn(i);
                            super.visitVarInsn(arguments[i].getOpcode(Opcodes.ILOAD), slot(i));
                            HookRegistry.box(mv, arguments[i]);
                            super.visitInsn(Opcodes.AASTORE);
                        }
                        var context = "dev/agility/api/transform/InjectionContext";
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, "dev/agility/loader/MethodHooks",
                                "enter", "(ILjava/lang/Object;[Ljava/lang/Object;)L" + context + ";",
                                false);
                        // The context is duplicated so that one copy survives the cancelled() test
                        // for either branch.
                        super.visitInsn(Opcodes.DUP);
                        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, context, "cancelled", "()Z", false);
                        var run = new Label();
                        super.visitJumpInsn(Opcodes.IFEQ, run);
                        // On cancellation a void method drops the context and returns, while
                        // others unbox the context's return value. This return is written through
                        // super, so it bypasses the RETURN hooks of this visitor.
                        if (result.getSort() == Type.VOID) super.visitInsn(Opcodes.POP);
                        else {
                            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, context, "returnValue",
                                    "()Ljava/lang/Object;", false);
                            HookRegistry.unbox(mv, result);
                        }
                        super.visitInsn(result.getOpcode(Opcodes.IRETURN));
                        super.visitLabel(run);
                        // At HEAD the previous frame is the method's implicit initial frame, so
                        // F_SAME1 describes unchanged locals and a single InjectionContext on the
                        // stack, which the following POP removes.
                        super.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] {context});
                        super.visitInsn(Opcodes.POP);
                    }

                    // Writes every matching hook for the given point in priority order, so hooks
                    // at the same point can see each other's effects; for RETURN it runs once per
                    // return instruction.
                    private void emit(HookPoint point) {
                        for (int hook : matchingHooks) {
                            var current = hooks.get(hook);
                            if (current.point != point) continue;
                            ++emitted[hook];
                            switch (current.kind) {
                                case OBSERVER -> {
                                    super.visitLdcInsn(hook);
                                    super.visitMethodInsn(Opcodes.INVOKESTATIC,
                                            "dev/agility/loader/MethodHooks", "invoke", "(I)V", false);
                                }
                                case INJECTION -> inject(hook);
                                case ARGUMENT -> {
                                    var type = arguments[current.argument];
                                    // The modified value is stored back into the parameter slot,
                                    // so both the method body and lower-priority HEAD hooks read
                                    // the replacement.
                                    super.visitVarInsn(type.getOpcode(Opcodes.ILOAD), slot(current.argument));
                                    modify(hook, type);
                                    super.visitVarInsn(type.getOpcode(Opcodes.ISTORE), slot(current.argument));
                                }
                                case RETURN_VALUE -> modify(hook, result);
                                // Unreachable for selected hooks, since hooks with a site were
                                // filtered out when selected was built.
                                case SITE, CAPTURE, REDIRECT -> throw new IllegalStateException(
                                        "Unexpected instruction hook");
                            }
                        }
                    }

                    @Override public void visitCode() { super.visitCode(); emit(HookPoint.HEAD); }
                    @Override public void visitInsn(int opcode) {
                        // IRETURN through RETURN covers all six return opcodes. ATHROW is not
                        // included, so methods that exit by throwing skip RETURN hooks.
                        if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) emit(HookPoint.RETURN);
                        super.visitInsn(opcode);
                    }
                };
            }
        }, 0);
        // Each hook must match exactly one method and write at least one call site; a RETURN hook
        // on a method that never returns normally has emitted equal to zero and fails here.
        for (int hook : selected) if (matched[hook] != 1 || emitted[hook] == 0)
            throw new IllegalArgumentException("Hook " + hooks.get(hook).name
                    + " did not match exactly one executable method: " + hooks.get(hook).target);
        return writer.toByteArray();
    }

    /**
     * Returns null for object, array and void types, which box and unbox treat as references.
     */
    private static String wrapper(Type type) {
        return switch (type.getSort()) {
            case Type.BOOLEAN -> "java/lang/Boolean";
            case Type.CHAR -> "java/lang/Character";
            case Type.BYTE -> "java/lang/Byte";
            case Type.SHORT -> "java/lang/Short";
            case Type.INT -> "java/lang/Integer";
            case Type.FLOAT -> "java/lang/Float";
            case Type.LONG -> "java/lang/Long";
            case Type.DOUBLE -> "java/lang/Double";
            default -> null;
        };
    }

    /** Boxes a primitive value on the stack; reference values are left unchanged. */
    static void box(MethodVisitor method, Type type) {
        var boxed = wrapper(type);
        // Uses the wrapper's static valueOf, for example Integer.valueOf(I)Ljava/lang/Integer; for
        // an int.
        if (boxed != null) method.visitMethodInsn(Opcodes.INVOKESTATIC, boxed,
                "valueOf", "(" + type.getDescriptor() + ")L" + boxed + ';', false);
    }

    /**
     * For a primitive, casts to its wrapper and calls the matching accessor, such as int giving
     * intValue; a null in that position makes the call throw NullPointerException. Reference types
     * only receive a CHECKCAST to their own internal name.
     */
    static void unbox(MethodVisitor method, Type type) {
        var wrapper = wrapper(type);
        method.visitTypeInsn(Opcodes.CHECKCAST, wrapper == null ? type.getInternalName() : wrapper);
        if (wrapper != null) method.visitMethodInsn(Opcodes.INVOKEVIRTUAL, wrapper,
                type.getClassName() + "Value", "()" + type.getDescriptor(), false);
    }

    /** Per-hook runtime isolation: a failing callback is disabled and reported. */
    private abstract static class Scoped {
        final String name;
        final HookMetric metric;
        /**
         * Read when the wrapper is constructed, which during bootstrap is the registering mod's
         * loader.
         */
        final ClassLoader scope = Thread.currentThread().getContextClassLoader();
        final AtomicBoolean active = new AtomicBoolean(true);
        Scoped(String name, HookMetric metric) { this.name = name; this.metric = metric; }
        /**
         * Switches only when the loader differs and returns the previous one, which the caller
         * must pass to exit in a finally block.
         */
        final ClassLoader enter() {
            var current = Thread.currentThread();
            var previous = current.getContextClassLoader();
            if (previous != scope) current.setContextClassLoader(scope);
            return previous;
        }
        final void exit(ClassLoader previous) {
            if (Thread.currentThread().getContextClassLoader() != previous)
                Thread.currentThread().setContextClassLoader(previous);
        }
        /**
         * Every failure is counted, but the message and stack trace are printed only on the switch
         * from active to inactive, so concurrent failures are reported once.
         */
        final void fail(Exception e) {
            metric.failed();
            if (active.compareAndSet(true, false)) {
                System.err.println("[Agility] Disabled failing method hook " + name);
                e.printStackTrace(System.err);
            }
        }
    }

    private static final class Observer extends Scoped implements Runnable {
        private final Runnable callback;
        Observer(String name, HookMetric metric, Runnable callback) {
            super(name, metric); this.callback = callback; }
        @Override public void run() {
            // A disabled observer returns before the metric starts, so disabled calls are not
            // timed. Only Exception is caught, so an Error still propagates.
            if (!active.get()) return; long started = metric.begin();
            var previous = enter();
            try { callback.run(); } catch (Exception e) { fail(e); }
            finally { exit(previous); metric.end(started); }
        }
    }

    private static final class Modifier extends Scoped implements UnaryOperator<Object> {
        private final ValueModifier callback;
        private final Type type;
        Modifier(String name, HookMetric metric, ValueModifier callback, Type type) {
            super(name, metric); this.callback = callback; this.type = type; }
        @Override public Object apply(Object value) {
            // The original value is returned unchanged when the hook is disabled, when the
            // callback throws, or when RuntimeTypes.check rejects the replacement.
            if (!active.get()) return value; long started = metric.begin();
            var previous = enter();
            try {
                var modified = callback.modify(value);
                RuntimeTypes.check(type, modified);
                return modified;
            } catch (Exception e) { fail(e); return value; }
            finally { exit(previous); metric.end(started); }
        }
    }

    private static final class Capture extends Scoped implements Consumer<InstructionContext> {
        private final InstructionCallback callback;
        Capture(String name, HookMetric metric, InstructionCallback callback) {
            super(name, metric); this.callback = callback;
        }

        @Override
        public void accept(InstructionContext context) {
            // A disabled capture does nothing and leaves the context untouched.
            if (!active.get()) return;
            long started = metric.begin();
            var previous = enter();
            try { callback.at(context); }
            catch (Exception exception) {
                // Drop any changes the callback made before it threw.
                context.discardChanges();
                fail(exception);
            }
            finally { exit(previous); metric.end(started); }
        }
    }

    private static final class Redirect extends Scoped
            implements BiFunction<Object, Object[], MethodHooks.RedirectResult> {
        /**
         * Shared result with a false flag and a null value, returned whenever the hook is disabled
         * or its callback fails.
         */
        private static final MethodHooks.RedirectResult ORIGINAL =
                new MethodHooks.RedirectResult(false, null);
        private final RedirectCallback callback;
        private final Type result;
        Redirect(String name, HookMetric metric, RedirectCallback callback, Type result) {
            super(name, metric); this.callback = callback; this.result = result;
        }

        @Override
        public MethodHooks.RedirectResult apply(Object receiver, Object[] arguments) {
            if (!active.get()) return ORIGINAL;
            long started = metric.begin();
            var previous = enter();
            try {
                var redirected = callback.redirect(new RedirectContext(receiver, arguments));
                RuntimeTypes.check(result, redirected);
                // The flag is true only after the callback returned and its value passed the type
                // check against the expected result type.
                return new MethodHooks.RedirectResult(true, redirected);
            } catch (Exception exception) {
                fail(exception); return ORIGINAL;
            } finally { exit(previous); metric.end(started); }
        }
    }

    private static final class Injection extends Scoped
            implements BiFunction<Object, Object[], InjectionContext> {
        private final InjectionCallback callback;
        private final Type result;
        Injection(String name, HookMetric metric, InjectionCallback callback, Type result) {
            super(name, metric); this.callback = callback; this.result = result; }
        @Override public InjectionContext apply(Object receiver, Object[] arguments) {
            // The context is created before the active check, so a disabled hook still returns a
            // fresh, uncancelled context and the woven cancelled() call never sees null.
            var context = new InjectionContext(receiver, arguments);
            if (!active.get()) return context; long started = metric.begin();
            var previous = enter();
            try {
                callback.inject(context);
                // The return value is type-checked only on cancellation, because only then does
                // the woven code unbox it and return it from the method.
                if (context.cancelled()) RuntimeTypes.check(result, context.returnValue());
                return context;
            } catch (Exception e) {
                fail(e);
                // A failed callback must not leave partial edits or a cancellation behind.
                return new InjectionContext(receiver, arguments);
            } finally { exit(previous); metric.end(started); }
        }
    }

}
