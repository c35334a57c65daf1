/*
 * Registers hooks in the game's methods while the game starts. Names are unique within the mod;
 * targets use dotted class names and JVM descriptors, or come from resolveMethod and resolveField.
 * Higher HookOrder priorities run first.
 */
package dev.agility.api.transform;

import java.util.List;

public interface BootstrapContext {
    String modId();
    String minecraftVersion();
    MethodTarget resolveMethod(String alias);
    FieldTarget resolveField(String alias);
    void hook(String name, MethodTarget target, HookPoint point, Runnable callback);
    void hook(String name, MethodTarget target, HookPoint point, HookOrder order, Runnable callback);
    void hook(String name, MethodTarget target, InjectionSite site, HookOrder order, Runnable callback);
    void inject(String name, MethodTarget target, InjectionCallback callback);
    void inject(String name, MethodTarget target, HookOrder order, InjectionCallback callback);
    void modifyArgument(String name, MethodTarget target, int index, ValueModifier modifier);
    void modifyArgument(String name, MethodTarget target, int index, HookOrder order, ValueModifier modifier);
    void modifyReturn(String name, MethodTarget target, ValueModifier modifier);
    void modifyReturn(String name, MethodTarget target, HookOrder order, ValueModifier modifier);
    void capture(String name, MethodTarget target, InjectionSite site, List<LocalCapture> locals, HookOrder order,
                 InstructionCallback callback);
    void redirect(String name, MethodTarget target, InjectionSite site, HookOrder order, RedirectCallback callback);
    FieldAccessor accessor(FieldTarget target);
    MethodInvoker invoker(MethodTarget target);
}
