/*
 * Lays out and draws an equipment editor: layout splits a viewport into two columns of four slot
 * boxes with a preview area between them, and draw renders one slot with its item or an empty-slot
 * sprite and a label. Slot order comes from APPEARANCES, so the first four entries fill the left
 * column and the rest fill the right. draw finds the appearance by the slot's key, so it expects
 * slots built by layout. Labels go through fit, which adds an ellipsis when a name is too wide.
 */
package net.evdetec.eggstudio;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

final class StudioEquipmentGrid {
  private static final int ROWS = 4;
  record Slot(String key, PanelScreen.Rect bounds) {}
  record Layout(PanelScreen.Rect preview, List<Slot> slots) {}
  private record Appearance(String key, String label, Identifier sprite) {
    Appearance(String key, String label, String sprite) {
      this(key, label, Identifier.withDefaultNamespace("container/slot/" + sprite));
    }
  }
  /**
   * Order decides placement: indexes 0–3 fill the left column top to bottom and 4–7 the right.
   * Keys must be unique, since draw takes the first match.
   */
  private static final List<Appearance> APPEARANCES = List.of(
      new Appearance("head", "Head", "helmet"), new Appearance("chest", "Chest", "chestplate"),
      new Appearance("legs", "Legs", "leggings"), new Appearance("feet", "Feet", "boots"),
      new Appearance("mainhand", "Main hand", "sword"), new Appearance("offhand", "Off hand", "shield"),
      new Appearance("body", "Body armor", "horse_armor"), new Appearance("saddle", "Saddle", "saddle")
  );
  private StudioEquipmentGrid() {}

  static Layout layout(PanelScreen.Rect viewport) {
    // The margin is a thirtieth of the shorter side, capped at 7; for example, a 300×150 viewport
    // gives 150/30 = 5.
    int margin = Math.min(7, Math.max(0, Math.min(viewport.w(), viewport.h()) / 30));
    int width = Math.max(0, viewport.w() - 2 * margin), height = Math.max(0, viewport.h() - 2 * margin);
    int gap = Math.min(9, width / 24), rowGap = Math.min(7, height / 30);
    // Each column takes 27% of the width left after two gaps, at most 110. For example, width 290
    // gives gap 9 and (290-18)*27/100 = 73.
    int columnWidth = Math.min(110, (width - 2 * gap) * 27 / 100);
    // Four rows share the height left after three row gaps, capped at 60. The stack can therefore
    // be shorter than the viewport, and top centres it.
    int slotHeight = Math.min(60, (height - rowGap * (ROWS - 1)) / ROWS);
    int totalHeight = ROWS * slotHeight + rowGap * (ROWS - 1);
    int top = viewport.y() + margin + (height - totalHeight) / 2;
    int left = viewport.x() + margin;
    int right = left + width - columnWidth;
    // The preview fills the space between the columns, less one gap on each side, and matches the
    // slot stack's top and height.
    var preview = new PanelScreen.Rect(left + columnWidth + gap, top,
        width - 2 * (columnWidth + gap), totalHeight);
    var slots = new ArrayList<Slot>(APPEARANCES.size());
    for (int index = 0; index < APPEARANCES.size(); index++) {
      int slotLeft = index < ROWS ? left : right;
      // index % ROWS restarts the row count for the right column, so index 4 lines up with index
      // 0.
      int slotTop = top + index % ROWS * (slotHeight + rowGap);
      slots.add(new Slot(APPEARANCES.get(index).key(),
          new PanelScreen.Rect(slotLeft, slotTop, columnWidth, slotHeight)));
    }
    return new Layout(preview, List.copyOf(slots));
  }

  static void draw(PanelScreen screen, GuiGraphicsExtractor g, Slot slot, ItemStack stack) {
    var bounds = slot.bounds();
    // Slots too small to hold a border and a line of text are skipped entirely.
    if (bounds.w() < 6 || bounds.h() < 9) return;
    // A key missing from APPEARANCES throws NoSuchElementException here.
    var appearance = APPEARANCES.stream().filter(value -> value.key().equals(slot.key()))
        .findFirst().orElseThrow();
    boolean present = stack != null && !stack.isEmpty();
    boolean hovered = bounds.contains(screen.mouseX, screen.mouseY);
    // The inner box, inset by one pixel, paints over the outer one and leaves a one-pixel outline
    // that turns blue on hover.
    PanelScreen.rounded(g, bounds, hovered ? PanelScreen.ACCENT : PanelScreen.LINE);
    PanelScreen.rounded(g, new PanelScreen.Rect(bounds.x() + 1, bounds.y() + 1,
        bounds.w() - 2, bounds.h() - 2), hovered ? PanelScreen.ROW : PanelScreen.INPUT);

    // Slots under 26 pixels tall use a 3/4-scale label with tighter spacing; the label height is 9
    // at full scale and ceil(6.75) = 7 when compact.
    boolean compact = bounds.h() < 26;
    float labelScale = compact ? .75F : 1F;
    int labelHeight = (int) Math.ceil(9F * labelScale), lineGap = compact ? 1 : 2;
    int padding = compact ? 2 : 3;
    // The icon is square and limited by the width less 6 and the height left after label, gap and
    // padding, clamped to 1..30. For example, 40×30 full-scale gives min(34, 30-9-2-3) = 16.
    int icon = Math.max(1, Math.min(30, Math.min(bounds.w() - 6,
        bounds.h() - labelHeight - lineGap - padding)));
    int centerX = bounds.x() + bounds.w() / 2;
    int iconX = centerX - icon / 2;
    // Centres the icon, gap and label together vertically.
    int iconY = bounds.y() + (bounds.h() - icon - lineGap - labelHeight) / 2;
    if (present) {
      g.pose().pushMatrix();
      try {
        // Items render at 16 pixels, so scaling by icon/16 fills the icon square; popping in
        // finally keeps the pose stack balanced if rendering throws.
        g.pose().translate(iconX, iconY).scale(icon / 16F);
        g.item(stack, 0, 0);
      } finally { g.pose().popMatrix(); }
    } else {
      g.blitSprite(RenderPipelines.GUI_TEXTURED, appearance.sprite(), iconX, iconY, icon, icon);
    }

    var font = Minecraft.getInstance().font;
    var full = present ? stack.getHoverName() : Component.literal(appearance.label());
    // The width is divided by the scale because the text is measured before scaling, so a 0.75
    // label gets 4/3 as many units; 8 pixels are reserved for side padding.
    int labelWidth = (int) ((bounds.w() - 8) / labelScale);
    var line = fit(font, full, labelWidth);
    g.pose().pushMatrix();
    try {
      g.pose().translate(centerX, iconY + icon + lineGap).scale(labelScale);
      // Offsetting by half the text width centres the label on centerX.
      g.text(font, line, -font.width(line) / 2, 0, present ? PanelScreen.TEXT : PanelScreen.MUTED, false);
    } finally { g.pose().popMatrix(); }
    if (hovered && present) g.setTooltipForNextFrame(font, stack, screen.mouseX, screen.mouseY);
    else if (hovered) g.setTooltipForNextFrame(full, screen.mouseX, screen.mouseY);
  }
  /**
   * Returns the whole text if it fits. Otherwise it trims to the width minus the ellipsis and
   * appends the ellipsis in the component's style, or returns EMPTY when not even the ellipsis
   * fits.
   */
  private static FormattedCharSequence fit(Font font, Component full, int width) {
    var whole = full.getVisualOrderText();
    if (font.width(whole) <= width) return whole;
    String ellipsis = "…";
    int ellipsisWidth = font.width(ellipsis);
    if (width <= ellipsisWidth) return FormattedCharSequence.EMPTY;
    var shortened = font.substrByWidth(full, width - ellipsisWidth);
    var marked = FormattedText.composite(shortened, FormattedText.of(ellipsis, full.getStyle()));
    return Language.getInstance().getVisualOrder(marked);
  }
}
