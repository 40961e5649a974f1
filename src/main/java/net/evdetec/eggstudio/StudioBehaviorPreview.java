/*
 * Plays client-only previews of behavior blocks. play normalizes a block through BehaviorCatalog,
 * then plays a sound, spawns particles in front of the camera or checks that an effect exists, and
 * returns a message when it cannot. caption and effectTexture build the text lines and icon path
 * for message, title and effect blocks. The only shared state is the last previewed sound, which
 * each new sound preview stops first and stopSound clears.
 */
package net.evdetec.eggstudio;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ParticleUtils;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.melnonix.studio.behavior.BehaviorCatalog;
import net.melnonix.studio.behavior.BehaviorProgram;

/** Client-side previews of behavior blocks. */
final class StudioBehaviorPreview {
	private static SoundInstance previousSound;

	private StudioBehaviorPreview() {}

	/**
	 * message, broadcast, title and action_bar play nothing and return null from play; their
	 * preview text comes from caption.
	 */
	static boolean supports(String id) {
		return switch (id) {
			case "sound", "particle", "potion", "clear_effect",
				"message", "broadcast", "title", "action_bar" -> true;
			default -> false;
		};
	}

	/** Previews the block in the client; returns a user-facing reason when it can't, or null. */
	static String play(BehaviorProgram.Block draft) {
		BehaviorProgram.Block block;
		// A normalization failure becomes the returned message instead of propagating.
		try { block = BehaviorCatalog.normalize(draft); }
		catch (IllegalArgumentException invalid) { return invalid.getMessage(); }
		Map<String, String> args = block.args();
		var client = Minecraft.getInstance();

		return switch (block.id()) {
			case "sound" -> sound(client, args);
			case "particle" -> {
				String id = args.get("particle");
				if (id.equals(BehaviorCatalog.MACE_SMASH_PARTICLE)) yield maceSmash(client);
				ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse(id));
				// Only simple particle types can be built from the id alone; types that need extra
				// options report that instead of spawning.
				yield type == null ? "Unknown particle"
					: type instanceof SimpleParticleType particle
					? burst(client, particle, Integer.parseInt(args.get("count")), Double.parseDouble(args.get("spread")))
					: "Particle needs extra data";
			}
			case "potion", "clear_effect" -> effect(args) == null ? "Unknown effect" : null;
			case "message", "broadcast", "title", "action_bar" -> null;
			default -> "Preview unavailable";
		};
	}

	static List<Component> caption(BehaviorProgram.Block draft) {
		// Unlike in play, a normalization failure here is not caught, and the
		// IllegalArgumentException reaches the caller.
		BehaviorProgram.Block block = BehaviorCatalog.normalize(draft);
		Map<String, String> args = block.args();
		return switch (block.id()) {
			case "message", "broadcast", "action_bar" -> List.of(formatted(args.get("text")));
			case "title" -> args.get("subtitle").isBlank()
				? List.of(formatted(args.get("text")))
				: List.of(formatted(args.get("text")), formatted(args.get("subtitle")));
			case "potion", "clear_effect" -> effectCaption(block.id(), args);
			default -> List.of();
		};
	}

	static Identifier effectTexture(BehaviorProgram.Block block) {
		if (!block.id().equals("potion") && !block.id().equals("clear_effect")) return null;
		Identifier id = Identifier.tryParse(BehaviorCatalog.normalize(block).args().get("effect"));
		// The texture sits in the effect's own namespace: an id such as minecraft:speed maps to
		// minecraft:textures/mob_effect/speed.png. An unparsable id gives null.
		return id == null ? null : id.withPath("textures/mob_effect/" + id.getPath() + ".png");
	}

	private static List<Component> effectCaption(String id, Map<String, String> args) {
		Holder<MobEffect> effect = effect(args);
		if (effect == null) return List.of();
		MutableComponent name = effect.value().getDisplayName().copy();
		if (id.equals("clear_effect")) return List.of(name, Component.literal("Remove effect"));

		int amplifier = Integer.parseInt(args.get("amplifier"));
		// The amplifier is zero-based: 0 shows I, 1 to 9 use the game's potency translations, and
		// higher values print amplifier plus one, so 14 shows 15.
		MutableComponent level = switch (amplifier) {
			case 0 -> Component.literal("I");
			case 1, 2, 3, 4, 5, 6, 7, 8, 9 -> Component.translatable("potion.potency." + amplifier);
			default -> Component.literal(Integer.toString(amplifier + 1));
		};
		name.append(" ").append(level);
		if (effect.value().isInstantaneous()) return List.of(name, Component.literal("Instant"));
		int ticks = Integer.parseInt(args.get("ticks"));
		if (ticks == -1) return List.of(name, Component.literal("Infinite"));

		// Dividing by 20 always gives a terminating decimal, so no rounding context is needed. 30
		// ticks becomes 1.5s, and 40 ticks becomes 2s once trailing zeros are stripped.
		String duration = BigDecimal.valueOf(ticks).divide(BigDecimal.valueOf(20))
			.stripTrailingZeros().toPlainString();
		return List.of(name, Component.literal(duration + "s"));
	}

	private static Holder<MobEffect> effect(Map<String, String> args) {
		// An unregistered id gives null, which play turns into "Unknown effect" and effectCaption
		// into no lines.
		return BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(args.get("effect"))).orElse(null);
	}

	private static Component formatted(String text) {
		// Backslashes are doubled first so that the backslashes added before section signs and
		// angle brackets are not doubled again.
		String legacy = text.replace("\\", "\\\\")
			.replace("\u00A7", "\\\u00A7")
			.replace("<", "\\<");
		return StudioText.component(StudioText.toSnbt(legacy, false), Component.literal(text));
	}

	private static String sound(Minecraft client, Map<String, String> args) {
		Identifier id = Identifier.parse(args.get("sound"));
		SoundManager manager = client.getSoundManager();
		// An unknown sound is rejected before anything is stopped, so the previous preview keeps
		// playing.
		if (manager.getSoundEvent(id) == null) return "Sound unavailable in this client";
		stopSound();
		// The sound does not loop, has no delay, uses no attenuation and has a relative position
		// of 0,0,0, so it plays at the listener wherever the player stands.
		SimpleSoundInstance playing = new SimpleSoundInstance(id, SoundSource.PLAYERS,
			Float.parseFloat(args.get("volume")), Float.parseFloat(args.get("pitch")),
			SoundInstance.createUnseededRandom(), false, 0,
			SoundInstance.Attenuation.NONE, 0, 0, 0, true);
		SoundEngine.PlayResult result = manager.play(playing);
		// Any started sound, even a silent one, is remembered so stopSound can end it.
		previousSound = result == SoundEngine.PlayResult.NOT_STARTED ? null : playing;
		return switch (result) {
			case STARTED -> null;
			case STARTED_SILENTLY -> "Sound muted";
			case NOT_STARTED -> "Could not play sound";
		};
	}

	/** Stops the last previewed sound, if any. */
	static void stopSound() {
		if (previousSound == null) return;
		Minecraft.getInstance().getSoundManager().stop(previousSound);
		previousSound = null;
	}

	private static String maceSmash(Minecraft client) {
		if (client.level == null || client.player == null) return "Join a world to preview";
		final Camera camera = client.gameRenderer.mainCamera();
		if (!camera.isInitialized()) return "Camera unavailable";
		final Vec3 eye = camera.position();
		// Casts a 6-block ray from the camera against colliders. A hit on the top face of a block
		// is the floor; anything else falls back to the block under the player.
		final Vec3 ahead = eye.add(new Vec3(camera.forwardVector()).scale(6));
		BlockHitResult hit = client.level.clip(new ClipContext(
			eye, ahead, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player));
		BlockPos floor = hit.getType() == HitResult.Type.BLOCK
			&& hit.getDirection() == Direction.UP ? hit.getBlockPos() : client.player.getOnPos();
		if (client.level.getBlockState(floor).isAir()) return "Look at the ground to preview";
		ParticleUtils.spawnSmashAttackParticles(client.level, floor, BehaviorCatalog.MACE_SMASH_COUNTS);
		return null;
	}

	private static String burst(Minecraft client, ParticleOptions particle, int count, double spread) {
		if (client.level == null || client.player == null) return "Join a world to preview";

		final Camera camera = client.gameRenderer.mainCamera();
		if (!camera.isInitialized()) return "Camera unavailable";
		Vec3 eye = camera.position();
		Vec3 forward = new Vec3(camera.forwardVector());
		// Aims 2.5 blocks ahead. If a visible block is closer, the point is pulled 0.25 back from
		// the hit but kept at least 0.2 from the eye, so a hit 1.0 away gives 0.75 and one 0.3
		// away gives 0.2.
		Vec3 point = eye.add(forward.scale(2.5));
		BlockHitResult hit = client.level.clip(new ClipContext(
			eye, point, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, client.player));
		if (hit.getType() == HitResult.Type.BLOCK) point = eye.add(forward.scale(Math.max(0.2, eye.distanceTo(hit.getLocation()) - 0.25)));

		final RandomSource random = RandomSource.create();
		boolean visible = false;
		for (int i = 0; i < count; i++) {
			// Each particle is offset on every axis by a Gaussian scaled by spread, and has zero
			// velocity.
			Particle made = client.particleEngine.createParticle(particle,
				point.x() + random.nextGaussian() * spread,
				point.y() + random.nextGaussian() * spread,
				point.z() + random.nextGaussian() * spread, 0, 0, 0);
			visible |= made != null;
		}
		// Success needs at least one particle created, so a count of 0 reports the particle as
		// unavailable.
		return visible ? null : "Particle unavailable in this client";
	}
}
