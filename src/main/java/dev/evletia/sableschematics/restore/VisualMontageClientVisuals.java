/*
 * Reaches into Create's schematicannon renderer and its launched items by reflection, so items
 * marked visual-only stay where they land and their blocks are drawn there. `freezeAtLanding` pins
 * such an item's `ticksRemaining` at 1. `collect` picks the visual-only items sitting at exactly 1
 * tick and turns each into a block state plus an offset from the renderer's block position.
 * `render` draws those plans through the client block renderer. Fields and methods are found by
 * name at run time across class hierarchies, with a small argument-type matcher standing in for
 * overload resolution.
 */
package dev.evletia.sableschematics.restore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Bridge to Create's client rough landing hologram. */
public final class VisualMontageClientVisuals {
	/**
	 * Set on the first render failure, so later failures are not printed again.
	 */
	private static boolean renderFailureLogged;

	private VisualMontageClientVisuals() {
	}

	/**
	 * The offsets are in blocks, from the renderer's position to the item's target. For example,
	 * origin (10,64,10) and target (12,65,9) give (2,1,-1).
	 */
	public record RenderPlan(Object state, double dx, double dy, double dz) {
	}

	/**
	 * Returns true only when it held the item. Items that are not visual-only, have no
	 * `ticksRemaining` field, or have more than 1 tick left return false. A count of 0 or below is
	 * raised to 1.
	 */
	public static boolean freezeAtLanding(Object rendering) {
		if (!(rendering instanceof VisualOnlyLaunchedItem marked) || !marked.sableSchematics$isVisualOnly()) {
			return false;
		}
		try {
			Field ticks = findField(rendering.getClass(), "ticksRemaining");
			if (ticks == null) {
				return false;
			}

			// Hold a visual-only item on its last flight tick so it stays at
			// the target.
			if (ticks.getInt(rendering) > 1) {
				return false;
			}
			ticks.setInt(rendering, 1);
			return true;
		} catch (ReflectiveOperationException e) {
			// Reflective failures are rethrown unchecked and are not caught here.
			throw new IllegalStateException("Unable to freeze visual-only Schematicannon landing", e);
		}
	}

	public static List<RenderPlan> collect(Object renderer) {
		if (renderer == null) {
			return Collections.emptyList();
		}
		try {
			Field flyingField = findField(renderer.getClass(), "flyingBlocks");
			if (flyingField == null) {
				return Collections.emptyList();
			}
			Object flyingObject = flyingField.get(renderer);
			if (!(flyingObject instanceof List<?> flyingBlocks) || flyingBlocks.isEmpty()) {
				return Collections.emptyList();
			}

			// With no `getBlockPos` method, or a null result, there is no origin to measure
			// offsets from, so nothing is drawn.
			Object origin = invokeNoArgs(renderer, "getBlockPos");
			if (origin == null) {
				return Collections.emptyList();
			}
			int ox = coord(origin, "getX");
			int oy = coord(origin, "getY");
			int oz = coord(origin, "getZ");

			List<RenderPlan> result = new ArrayList<>();
			for (Object launched : flyingBlocks) {
				if (!(launched instanceof VisualOnlyLaunchedItem visual) || !visual.sableSchematics$isVisualOnly()) {
					continue;
				}
				Field ticksField = findField(launched.getClass(), "ticksRemaining");
				// Only items at exactly 1 tick are drawn, which is the value `freezeAtLanding`
				// holds.
				if (ticksField == null || ticksField.getInt(launched) != 1) {
					continue;
				}
				Field stateField = findField(launched.getClass(), "state");
				Field targetField = findField(launched.getClass(), "target");
				if (stateField == null || targetField == null) {
					continue;
				}

				Object state = stateField.get(launched);
				Object target = targetField.get(launched);
				if (state == null || target == null || hasBlockEntity(state) || isAir(state)) {
					// Block-entity states and air are not drawn.
					continue;
				}

				result.add(new RenderPlan(
						state,
						coord(target, "getX") - ox,
						coord(target, "getY") - oy,
						coord(target, "getZ") - oz
				));
			}
			return result;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Unable to collect client rough Schematicannon visuals", e);
		}
	}

	/**
	 * Returns how many blocks were drawn. It returns 0 when there are no plans or when anything
	 * fails, so callers never see an exception from here.
	 */
	public static int render(Object renderer, Object poseStack, Object bufferSource, int light, int overlay) {
		List<RenderPlan> plans = collect(renderer);
		if (plans.isEmpty()) {
			return 0;
		}
		try {
			// Client and Ponder classes are looked up by name when the method is called, so this
			// class has no compile-time reference to them.
			Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
			Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);
			Object blockRenderer = minecraftClass.getMethod("getBlockRenderer").invoke(minecraft);
			Object modelData = Class.forName("net.createmod.ponder.render.VirtualRenderHelper")
					.getField("VIRTUAL_DATA").get(null);
			Method push = findCompatibleMethod(poseStack.getClass(), "pushPose");
			Method pop = findCompatibleMethod(poseStack.getClass(), "popPose");
			// Matched with three `Double` arguments, so only a `translate` taking doubles or
			// reference types fits; `compatible` maps `Double` only to `double`, which rules out
			// float overloads.
			Method translate = findCompatibleMethod(poseStack.getClass(), "translate", 0.0d, 0.0d, 0.0d);
			int rendered = 0;
			for (RenderPlan plan : plans) {
				// `popPose` in the `finally` block matches every push, so the pose stack stays
				// balanced even when `translate` or rendering throws.
				push.invoke(poseStack);
				try {
					translate.invoke(poseStack, plan.dx(), plan.dy(), plan.dz());
					// Model data comes from Ponder's virtual renderer; the last
					// argument is passed as null.
					Object[] args = new Object[] {
							plan.state(), poseStack, bufferSource, light,
							overlay, modelData, null
					};
					// Looked up per plan, because matching depends on the runtime classes of the
					// arguments. A plan with no matching overload is skipped and not counted.
					Method renderState = findCompatibleMethod(blockRenderer.getClass(), "renderSingleBlock", args);
					if (renderState != null) {
						renderState.invoke(blockRenderer, args);
						rendered++;
					}
				} finally {
					pop.invoke(poseStack);
				}
			}
			return rendered;
		} catch (ReflectiveOperationException | RuntimeException e) {
			if (!renderFailureLogged) {
				renderFailureLogged = true;
				System.err.println("[Sable Schematics] Rough montage renderer failed: "
						+ e.getClass().getSimpleName() + ": " + e.getMessage());
			}
			return 0;
		}
	}

	private static boolean hasBlockEntity(Object state) throws ReflectiveOperationException {
		Method method = findCompatibleMethod(state.getClass(), "hasBlockEntity");
		// A missing method counts as false.
		return method != null && Boolean.TRUE.equals(method.invoke(state));
	}

	private static boolean isAir(Object state) throws ReflectiveOperationException {
		Method method = findCompatibleMethod(state.getClass(), "isAir");
		return method != null && Boolean.TRUE.equals(method.invoke(state));
	}

	private static Object invokeNoArgs(Object target, String name) throws ReflectiveOperationException {
		Method method = findCompatibleMethod(target.getClass(), name);
		return method == null ? null : method.invoke(target);
	}

	/**
	 * Unlike `invokeNoArgs`, a missing getter throws here. The result is read through `Number`, so
	 * any numeric return type is accepted.
	 */
	private static int coord(Object blockPos, String name) throws ReflectiveOperationException {
		Method method = findCompatibleMethod(blockPos.getClass(), name);
		if (method == null) {
			throw new NoSuchMethodException(blockPos.getClass().getName() + "." + name + "()");
		}
		return ((Number) method.invoke(blockPos)).intValue();
	}

	/**
	 * Walks up from the given class through its superclasses, so private fields of a superclass
	 * are found too. It makes the first match accessible and returns null when no class declares
	 * the field.
	 */
	private static Field findField(Class<?> owner, String name) {
		Class<?> current = owner;
		while (current != null) {
			try {
				Field field = current.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException ignored) {
				current = current.getSuperclass();
			}
		}
		return null;
	}

	/**
	 * Searches declared methods of any visibility up the superclass chain first, then the public
	 * methods of `owner`, which include interface methods. The first name, arity and argument-type
	 * match wins, in reflection's listing order. For example, `translate(float,float,float)` is
	 * skipped for `Double` arguments.
	 */
	private static Method findCompatibleMethod(Class<?> owner, String name, Object... args) {
		for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
			for (Method method : current.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					Class<?>[] types = method.getParameterTypes();
					boolean compatible = true;
					for (int i = 0; i < types.length; i++) {
						if (!compatible(types[i], args[i])) {
							compatible = false;
							break;
						}
					}
					if (compatible) {
						method.setAccessible(true);
						return method;
					}
				}
			}
		}
		for (Method method : owner.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				Class<?>[] types = method.getParameterTypes();
				boolean compatible = true;
				for (int i = 0; i < types.length; i++) {
					if (!compatible(types[i], args[i])) {
						compatible = false;
						break;
					}
				}
				if (compatible) {
					return method;
				}
			}
		}
		return null;
	}

	private static boolean compatible(Class<?> parameter, Object argument) {
		if (argument == null) {
			// A null argument fits any reference parameter but no primitive one.
			return !parameter.isPrimitive();
		}
		Class<?> actual = argument.getClass();
		if (!parameter.isPrimitive()) {
			return parameter.isAssignableFrom(actual);
		}
		// Primitive parameters accept only their exact wrapper, with no widening: an `Integer`
		// does not match `long`.
		return parameter == int.class && actual == Integer.class
				|| parameter == long.class && actual == Long.class
				|| parameter == float.class && actual == Float.class
				|| parameter == double.class && actual == Double.class
				|| parameter == boolean.class && actual == Boolean.class
				|| parameter == byte.class && actual == Byte.class
				|| parameter == short.class && actual == Short.class
				|| parameter == char.class && actual == Character.class;
	}
}
