/*
 * Stand-in for the game's GUI drawing: no pixels are drawn, but each frame records its texts with
 * their screen position (through the pose and inside any scissor), item icons, entity previews
 * and tooltips, so the stand-in game can print them and tests can read them.
 */
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class GuiGraphicsExtractor {
    public record Text(String text, int x, int y, int width, int color) {
    }

    public record Icon(String id, int x, int y, float scale) {
    }

    public record EntityPreview(String id, int x, int y, int width, int height, float scale, float yaw, float pitch,
            String name, List<String> equipment) {
    }

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    public final List<Text> texts = new ArrayList<>();
    public final List<Icon> items = new ArrayList<>();
    public final List<Icon> sprites = new ArrayList<>();
    public final List<EntityPreview> entities = new ArrayList<>();
    public final List<String> tooltips = new ArrayList<>();

    public Matrix3x2fStack pose() {
        return pose;
    }

    private Vector2f at(float x, float y) {
        return pose.transformPosition(new Vector2f(x, y));
    }

    private float scale() {
        return pose.m00();
    }

    /** Whether a screen point lies inside the innermost scissor, if any. */
    public boolean visible(float x, float y) {
        int[] box = scissors.peek();
        return box == null || x >= box[0] && y >= box[1] && x < box[2] && y < box[3];
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text.isEmpty()) return;
        Vector2f point = at(x, y);
        if (visible(point.x, point.y)) {
            texts.add(new Text(text, Math.round(point.x), Math.round(point.y), Math.round(font.width(text) * scale()), color));
        }
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.text(), x, y, color, shadow);
    }

    public void item(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        Vector2f point = at(x, y), centre = at(x + 8, y + 8);
        if (visible(centre.x, centre.y)) {
            items.add(new Icon(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), Math.round(point.x), Math.round(point.y), scale()));
        }
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        Vector2f point = at(x, y);
        // Sprites are recorded here even when they fall outside the scissor, unlike texts and
        // items. In the game, the scissor clips every draw.
        sprites.add(new Icon(sprite.toString(), Math.round(point.x), Math.round(point.y), scale()));
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        blitSprite(pipeline, texture, x, y, width, height);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector2f from = at(x1, y1), to = at(x2, y2);
        int[] box = {Math.round(from.x), Math.round(from.y), Math.round(to.x), Math.round(to.y)};
        int[] outer = scissors.peek();
        if (outer != null) box = new int[]{Math.max(box[0], outer[0]), Math.max(box[1], outer[1]),
                Math.min(box[2], outer[2]), Math.min(box[3], outer[3])};
        scissors.push(box);
    }

    public void disableScissor() {
        scissors.pop();
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
        // Each call adds another entry here. In the game, a later tooltip for the same frame
        // replaces the earlier one, so only one is shown.
        tooltips.add(text.getString());
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        tooltips.add(stack.getHoverName().getString());
    }

    public void entity(EntityPreview preview) {
        entities.add(preview);
    }
}
