/*
 * Test mod: a bootstrap that hooks the stand-in client in every way the API offers, with targets
 * from the adapter's aliases and from its own agility.targets.properties.
 */
package e2e;

import dev.agility.api.AgilityMod;
import dev.agility.api.ModContext;
import dev.agility.api.transform.AgilityBootstrap;
import dev.agility.api.transform.BootstrapContext;
import dev.agility.api.transform.FieldAccessor;
import dev.agility.api.transform.FieldTarget;
import dev.agility.api.transform.HookOrder;
import dev.agility.api.transform.HookPoint;
import dev.agility.api.transform.InjectionSite;
import dev.agility.api.transform.InjectionSite.FieldOperation;
import dev.agility.api.transform.LocalCapture;
import dev.agility.api.transform.MethodInvoker;
import dev.agility.api.transform.MethodTarget;

import java.util.List;

/**
 * Transforms are registered in onBootstrap; onInitialize then calls textWidth from the HUD, so the
 * width hooks below show up in what it prints.
 */
public final class HookMod implements AgilityBootstrap, AgilityMod {
    private static final String CLIENT = "net.minecraft.client.Minecraft";

    private static void say(String text) {
        System.out.println("[hook] " + text);
    }

    @Override
    public void onInitialize(ModContext context) {
        // textWidth("cancel") meets the cancel injection and "ab" does not, so the two widths show
        // how cancel and the return modifiers combine.
        context.onHud("hud", canvas -> say("hud width " + canvas.textWidth("cancel") + " " + canvas.textWidth("ab")));
    }

    @Override
    public void onBootstrap(BootstrapContext context) {
        MethodTarget tick = context.resolveMethod("client.tick");
        MethodTarget frame = context.resolveMethod("client.frame");
        MethodTarget width = context.resolveMethod("width");
        FieldTarget hidden = context.resolveField("hidden");
        // The resolved names are printed so a test can check what each alias maps to.
        say("aliases " + tick.methodName() + " " + frame.methodName() + " " + width.className() + "." + width.methodName()
                + " " + hidden.className() + "." + hidden.fieldName());
        // The two HEAD hooks differ only in HookOrder, so the printed sequence shows which order
        // value runs first.
        context.hook("low", tick, HookPoint.HEAD, new HookOrder(-5), () -> say("head low"));
        context.hook("high", tick, HookPoint.HEAD, new HookOrder(5), () -> say("head high"));
        context.hook("return", tick, HookPoint.RETURN, () -> say("return"));
        context.inject("cancel", width, injection -> {
            // For the argument "cancel", cancel(99) ends the call with 99 as its result.
            if (injection.arguments()[0].equals("cancel")) injection.cancel(99);
        });
        context.modifyReturn("double", width, value -> (Integer) value * 2);
        context.modifyReturn("wrong", width, new HookOrder(-1), value -> "wide");
        // Argument index 1 is the String in the descriptor, after the Font at index 0; it is
        // uppercased before text receives it.
        context.modifyArgument("upper", new MethodTarget("net.minecraft.client.gui.GuiGraphicsExtractor", "text",
                "(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)V"), 1, value -> value.toString().toUpperCase());
        MethodTarget render = new MethodTarget("net.minecraft.client.gui.Gui", "render",
                "(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/DeltaTracker;)V");
        // Runs just before frame's call to Gui.render; the next hook, through after(), runs just
        // after that call.
        context.hook("before-render", frame, InjectionSite.invoke(render), HookOrder.DEFAULT, () -> say("before render"));
        context.hook("after-render", frame, InjectionSite.invoke(render).after(), HookOrder.DEFAULT, () -> say("after render"));
        // withOrdinal(1) picks the second read of frameTimes in frame, counting from zero.
        context.hook("second-read", frame, InjectionSite.field(new FieldTarget(CLIENT, "frameTimes", "Ljava/util/Deque;"),
                FieldOperation.READ).withOrdinal(1), HookOrder.DEFAULT, () -> say("second frame times read"));
        context.hook("write", tick, InjectionSite.field(new FieldTarget(CLIENT, "ticks", "J"), FieldOperation.WRITE),
                HookOrder.DEFAULT, () -> say("ticks written"));
        context.hook("constant", frame, InjectionSite.constant(320), HookOrder.DEFAULT, () -> say("constant 320"));
        context.hook("tail", frame, InjectionSite.tail(), HookOrder.DEFAULT, () -> say("tail"));
        // The local slots fit an instance method: slot 0 is this, the long handle takes 1 and 2,
        // the int takes 3 and the KeyEvent takes 4.
        context.capture("repeat", new MethodTarget("net.minecraft.client.KeyboardHandler", "keyPress",
                "(JILnet/minecraft/client/input/KeyEvent;)V"), InjectionSite.head(), List.of(new LocalCapture(3, "I"),
                new LocalCapture(4, "Lnet/minecraft/client/input/KeyEvent;")), HookOrder.DEFAULT, capture -> {
                    say(capture.local(4) + " action " + capture.local(3));
                    // Action 2, REPEAT in InputConstants, is rewritten to 1, PRESS, so the rest of
                    // keyPress sees a repeat as a press.
                    if (capture.local(3).equals(2)) capture.setLocal(3, 1);
                });
        // isHidden's read of the hidden field is replaced by false.
        context.redirect("shown", new MethodTarget("net.minecraft.client.gui.Hud", "isHidden", "()Z"),
                InjectionSite.field(hidden, FieldOperation.READ), HookOrder.DEFAULT, redirect -> false);
        context.redirect("entities", new MethodTarget("net.minecraft.client.renderer.LevelRenderer", "renderLevel",
                "(Lnet/minecraft/client/DeltaTracker;ZLnet/minecraft/world/level/Level;Lnet/minecraft/client/Camera;)V"),
                InjectionSite.invoke(new MethodTarget("net.minecraft.client.renderer.entity.EntityRenderDispatcher", "submit",
                        "(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/client/Camera;DDD)V")), HookOrder.DEFAULT,
                redirect -> {
                    // Index 3 is the second of the three doubles in submit's descriptor, after the
                    // entity and the camera.
                    say("entity at camera height " + redirect.arguments()[3]);
                    return null;
                });
        // The accessor and invoker are made during bootstrap and used later, inside the leave
        // injection.
        FieldAccessor ticks = context.accessor(new FieldTarget(CLIENT, "ticks", "J"));
        MethodInvoker player = context.invoker(new MethodTarget("net.minecraft.client.main.Main", "player",
                "(Lnet/minecraft/client/Minecraft;)Lnet/minecraft/client/player/LocalPlayer;"));
        context.inject("leave", new MethodTarget(CLIENT, "leave", "()V"), injection -> {
            try {
                // A null receiver is passed to Main.player, which takes the client as its
                // argument.
                say("ticks " + ticks.get(injection.instance()) + " player " + player.invoke(null, injection.instance()).getClass().getSimpleName());
            } catch (Throwable error) {
                // Any error from the read or the invoke is rethrown unchecked.
                throw new IllegalStateException(error);
            }
            // The write comes after the print, so the printed ticks are the value from before it
            // is set to 100.
            ticks.set(injection.instance(), 100L);
        });
    }
}
