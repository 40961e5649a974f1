/*
 * Landing screen of the studio. It draws a header with a close button and divider, then two
 * centred cards that open the mob or item views through StudioClient, and an authorization line
 * near the bottom. Each card registers its rectangle and action with hit on every draw.
 */
package net.evdetec.eggstudio;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class StudioHomeScreen extends PanelScreen {
  StudioHomeScreen() { super("Nest Studio"); }

  @Override protected void draw(GuiGraphicsExtractor g) {
    text(g, "Nest Studio", panel.x() + 12, panel.y() + 11, TEXT);
    button(g, new Rect(panel.right() - 28, panel.y() + 5, 17, 18), "×", BUTTON, this::onClose);
    g.fill(panel.x() + 10, panel.y() + 29, panel.right() - 10, panel.y() + 30, LINE);

    int gap = 12;
    // Two cards sit side by side with a gap on each side and between them, capped at 170×132. The
    // height leaves room for the 30-pixel header and the footer.
    int cardWidth = Math.min(170, (panel.w() - gap * 3) / 2), cardHeight = Math.min(132, panel.h() - 57);
    int contentWidth = cardWidth * 2 + gap;
    int x = panel.x() + (panel.w() - contentWidth) / 2;
    // Centres the cards between the divider at y+30 and a 15-pixel footer strip.
    int y = panel.y() + 30 + (panel.h() - 45 - cardHeight) / 2;
    card(g, new Rect(x, y, cardWidth, cardHeight), Items.ZOMBIE_SPAWN_EGG.getDefaultInstance(),
        "Mobs", () -> StudioClient.showMobs(Minecraft.getInstance()));
    card(g, new Rect(x + cardWidth + gap, y, cardWidth, cardHeight), Items.MACE.getDefaultInstance(),
        "Items", () -> StudioClient.showItems(Minecraft.getInstance()));
    drawAuthorization(g, panel, panel.bottom() - 17);
  }
  private void card(GuiGraphicsExtractor g, Rect r, ItemStack stack, String label, Runnable action) {
    boolean hovered = r.contains(mouseX, mouseY);
    rounded(g, r, hovered ? ACCENT : LINE);
    rounded(g, new Rect(r.x() + 1, r.y() + 1, r.w() - 2, r.h() - 2),
        hovered ? BUTTON : PANEL);
    // The icon keeps 34 pixels for the label and spacing, at most 48. Subtracting 20 in the
    // translate centres it above the label row at bottom-20.
    int icon = Math.min(48, r.h() - 34);
    g.pose().pushMatrix();
    try {
      g.pose().translate(r.x() + (r.w() - icon) / 2, r.y() + (r.h() - icon - 20) / 2).scale(icon / 16F);
      g.item(stack, 0, 0);
    } finally { g.pose().popMatrix(); }
    text(g, label, r.x() + (r.w() - font.width(label)) / 2, r.bottom() - 20, TEXT);
    hit(r, action);
  }
}
