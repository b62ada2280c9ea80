/*
 * Before every Schematicannon tick, the cannon's flyingBlocks value and its level are handed to
 * VisualMontageFlight.bindLevel. Both are reached by reflection. findField and findMethod search
 * from the runtime class up through each superclass, make the member accessible and return null
 * when no class declares it.
 */
package dev.evletia.sableschematics.mixin;

import dev.evletia.sableschematics.restore.VisualMontageFlight;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.simibubi.create.content.schematics.cannon.SchematicannonBlockEntity")
public abstract class SchematicannonPlaceholderContextMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void sable$bindPlaceholderLevel(CallbackInfo ci) {
        try {
            // At runtime this is the cannon block entity itself, so getClass starts the search
            // from its real class.
            Object cannon = this;
            Field flyingBlocksField = findField(cannon.getClass(), "flyingBlocks");
            Method getLevelMethod = findMethod(cannon.getClass(), "getLevel");
            // If either member is not found, binding is skipped for this tick without an error.
            if (flyingBlocksField != null && getLevelMethod != null) {
                VisualMontageFlight.bindLevel(flyingBlocksField.get(cannon), getLevelMethod.invoke(cannon));
            }
        } catch (ReflectiveOperationException e) {
            // A reflective access or invoke failure is rethrown unchecked, which aborts this tick.
            throw new IllegalStateException("Unable to bind Schematicannon montage level", e);
        }
    }

    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                // getDeclaredField sees only fields declared on one class, so on failure the loop
                // moves up to the superclass.
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private static Method findMethod(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                // Only a no-argument method with this name can match.
                Method method = current.getDeclaredMethod(name);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }
}
