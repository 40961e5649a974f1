/*
 * Base for the studio's movable, resizable panel screens. Each frame, extractRenderState records
 * the mouse position and recomputes the panel rectangle from the shared saved layout. It then
 * paints the background and calls the subclass's draw, which paints controls and registers click
 * areas through hit, button and checkbox. Clicks run against those areas. The right and bottom
 * edges, the corner grip and the title strip instead start move or resize drags, which rewrite the
 * saved rectangle and write it to a config file on release. One inline EditBox at a time can be
 * laid over any area; outside clicks, certain keys, a resize or opening another field commit or
 * discard it.
 */
package net.evdetec.eggstudio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

abstract class PanelScreen extends Screen {
	static final int BG = 0xF0313338, PANEL = 0xFF2B2D31, ROW = 0xFF34363B, INPUT = 0xFF1E1F22;
	static final int TEXT = 0xFFF2F3F5, MUTED = 0xFFB5BAC1, LINE = 0xFF3F4147, ACCENT = 0xFF5865F2,
		GREEN = 0xFF248046, DANGER = 0xFFDA373C, BUTTON = 0xFF4E5058;

	/**
	 * The grab modes are bit flags: MOVE stands alone, while RESIZE_X and RESIZE_Y combine to 6
	 * for the corner. EDGE is the width in pixels of the right and bottom resize strips, and GRIP
	 * is the side of the corner square.
	 */
	private static final int MOVE = 1, RESIZE_X = 2, RESIZE_Y = 4, EDGE = 5, GRIP = 11;
	private static final int MIN_W = 290, MIN_H = 155;

	private static final Path LAYOUT = FabricLoader.getInstance().getConfigDir().resolve("nest-studio-window.txt");
	private static final Path OLD_LAYOUT = LAYOUT.resolveSibling("nest-egg-studio-window.txt");
	/**
	 * Loaded once when the class initialises and shared by every subclass, so all panel screens
	 * use the same window rectangle; null means the default centered layout.
	 */
	private static Rect saved = load();

	record Rect(int x, int y, int w, int h) {
		int right() { return x + w; }
		int bottom() { return y + h; }
		boolean contains(double px, double py) { return px >= x && py >= y && px < right() && py < bottom(); }
	}
	private record Hit(Rect box, Runnable action) {}

	private final List<Hit> hits = new ArrayList<>();
	protected Rect panel;
	protected int mouseX, mouseY;
	/**
	 * The panel and pointer position at press time, which every later drag event is measured
	 * against.
	 */
	private Rect anchor;
	private int grab;
	private double startX, startY;
	private InlineField inlineField;

	private record InlineField(Rect bounds, EditBox widget, String initial, Consumer<String> change) {}

	PanelScreen(String title) {
		super(Component.literal(title));
	}

	@Override public boolean isPauseScreen() { return false; }
	@Override public void extractBackground(GuiGraphicsExtractor g, int x, int y, float delta) {}

	@Override public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float delta) {
		mouseX = x;
		mouseY = y;
		// Hit areas are rebuilt from scratch by draw every frame, and the panel is recomputed each
		// time, so the layout follows screen size changes.
		hits.clear();
		panel = layout();
		rounded(g, panel, BG);
		draw(g);
		// Corner resize grip.
		Rect p = panel;
		// Six 2x2 dots, stacked 3, 2 and 1 per row upward and right-aligned, draw a triangle over
		// the corner resize square.
		for (int i = 0; i < 3; i++) g.fill(p.right() - 4 - i * 3, p.bottom() - 4, p.right() - 2 - i * 3, p.bottom() - 2, MUTED);
		g.fill(p.right() - 4, p.bottom() - 7, p.right() - 2, p.bottom() - 5, MUTED);
		g.fill(p.right() - 7, p.bottom() - 7, p.right() - 5, p.bottom() - 5, MUTED);
		g.fill(p.right() - 4, p.bottom() - 10, p.right() - 2, p.bottom() - 8, MUTED);
		// Called last so widgets such as the inline EditBox are painted over the panel.
		super.extractRenderState(g, x, y, delta);
	}

	protected abstract void draw(GuiGraphicsExtractor g);

	protected void drawAuthorization(GuiGraphicsExtractor g, Rect p, int y) {
		if (StudioClient.unauthorized()) text(g, StudioClient.UNAUTHORIZED, p.x() + 9, y, 0xFFFF9799);
	}

	protected int editorContentHeight(Rect p) {
		// Reserves 78 pixels for the header and footer, and 12 more when the authorization line is
		// shown.
		return p.h() - (StudioClient.unauthorized() ? 90 : 78);
	}

	protected void drawEditorStatus(GuiGraphicsExtractor g, Rect p, int footerY, String status, boolean error) {
		drawAuthorization(g, p, footerY - 24);
		// Statuses that would repeat the authorization line, or read "No access", are not shown a
		// second time.
		if (status.isBlank() || status.equals(StudioClient.UNAUTHORIZED) || status.equals("No access")) return;
		text(g, fit(status, p.w() - 18), p.x() + 9, footerY - 12, error ? 0xFFFF9799 : MUTED);
	}

	protected final Rect layout() {
		return constrain(saved);
	}

	protected void layoutChanged() {}

	@Override public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
		// Only button 0, the left button, drives the panel logic; other buttons go straight to the
		// default screen handling, as does any click before the first frame has set panel.
		if (e.button() != 0 || panel == null) return super.mouseClicked(e, doubled);
		if (inlineField != null && !inlineField.bounds().contains(e.x(), e.y())) {
			Rect field = inlineField.bounds();
			finishInline();
			// A click left of the field on the same row only dismisses the editor.
			if (panel.contains(e.x(), e.y()) && e.y() >= field.y() - 1 && e.y() <= field.bottom() && e.x() < field.x()) return true;
		}

		Rect p = panel;
		if (p.contains(e.x(), e.y())) {
			// Edge checks run before widgets and hit areas, so the last 5 pixels of the right and
			// bottom edges always start a resize, even over a control.
			if (e.x() >= p.right() - GRIP && e.y() >= p.bottom() - GRIP) return begin(e, RESIZE_X | RESIZE_Y);
			if (e.x() >= p.right() - EDGE) return begin(e, RESIZE_X);
			if (e.y() >= p.bottom() - EDGE) return begin(e, RESIZE_Y);
		}
		if (super.mouseClicked(e, doubled)) return true;
		// Areas are searched newest first, so a control registered later in draw, and painted over
		// earlier ones, takes the click. The areas come from the last frame drawn.
		for (int i = hits.size() - 1; i >= 0; i--) {
			Hit hit = hits.get(i);
			if (hit.box().contains(e.x(), e.y())) { hit.action().run(); return true; }
		}
		// Dragging the title area moves the panel; double-clicking it resets the layout.
		if (p.contains(e.x(), e.y()) && e.y() < p.y() + 28) {
			if (doubled) {
				// Writing a null layout leaves an empty file, which load reads back as null.
				// Because the new file then exists, the old-named file is no longer read, so the
				// default layout persists across restarts.
				saved = null;
				save();
				layoutChanged();
				return true;
			}
			return begin(e, MOVE);
		}
		return false;
	}

	@Override public boolean keyPressed(KeyEvent event) {
		// Enter (257) and keypad Enter (335) commit the inline edit, and Escape (256) discards it;
		// either way the key is consumed and never reaches the field.
		if (inlineField != null && (event.key() == 257 || event.key() == 335)) { finishInline(); return true; }
		if (inlineField != null && event.key() == 256) { removeInline(); return true; }
		return super.keyPressed(event);
	}

	/**
	 * Opens an editable field over the given bounds; the change callback runs when the edit
	 * is committed.
	 */
	protected final void inline(Rect bounds, String initial, Consumer<String> change) {
		// Commits any field already open, so at most one inline editor exists and a pending change
		// is not dropped.
		finishInline();
		EditBox widget = new EditBox(font, bounds.x(), bounds.y(), bounds.w(), bounds.h(), Component.empty());
		// The length limit is raised before setValue so the initial text is not cut at the EditBox
		// default limit.
		widget.setMaxLength(8192);
		widget.setValue(initial);
		// Keep the end of long text visible and select all of it.
		widget.moveCursorToEnd(false);
		widget.setHighlightPos(0);
		inlineField = new InlineField(bounds, widget, initial, change);
		addRenderableWidget(widget);
		setFocused(widget);
	}

	/**
	 * Commits the edit if the value changed; an IllegalArgumentException from the callback is
	 * reported through inlineError. Escape discards the edit instead.
	 */
	protected final void finishInline() {
		InlineField field = inlineField;
		if (field == null) return;
		String value = field.widget().getValue();
		// The field is removed before the callback runs, so the callback can open a new inline
		// editor without meeting the old one. An unchanged value fires no callback at all.
		removeInline();
		if (value.equals(field.initial())) return;
		try {
			field.change().accept(value);
		} catch (IllegalArgumentException error) {
			inlineError(error.getMessage() == null ? "Invalid value" : error.getMessage());
		}
	}

	protected final Rect inlineBounds() { return inlineField == null ? null : inlineField.bounds(); }

	private void removeInline() {
		if (inlineField == null) return;
		EditBox widget = inlineField.widget();
		inlineField = null;
		// Focus is cleared only if it still points at this widget, leaving focus that moved
		// elsewhere untouched.
		if (getFocused() == widget) setFocused(null);
		removeWidget(widget);
	}

	protected void inlineError(String message) {}

	@Override public void resize(int width, int height) {
		// Commits the pending value before the screen is rebuilt for the new size, so it is kept
		// rather than lost with the old widget.
		finishInline();
		super.resize(width, height);
	}

	private boolean begin(MouseButtonEvent e, int mode) {
		grab = mode;
		// Drags apply the total offset from the press point to this snapshot, so rounding does not
		// accumulate over many small moves.
		anchor = panel;
		startX = e.x();
		startY = e.y();
		return true;
	}

	@Override public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
		if (grab == 0) return super.mouseDragged(e, dx, dy);
		int x = (int) Math.round(e.x() - startX);
		int y = (int) Math.round(e.y() - startY);
		// MOVE shifts only the position, and the RESIZE bits grow only the width or height, so the
		// top-left corner stays put. Example: anchor width 400 under RESIZE_X, with the pointer 30
		// pixels right of the start, gives width 430 before constrain caps it to the screen.
		saved = constrain(new Rect(
			anchor.x() + (grab == MOVE ? x : 0),
			anchor.y() + (grab == MOVE ? y : 0),
			anchor.w() + ((grab & RESIZE_X) == 0 ? 0 : x),
			anchor.h() + ((grab & RESIZE_Y) == 0 ? 0 : y)));
		return true;
	}

	@Override public boolean mouseReleased(MouseButtonEvent e) {
		if (grab == 0) return super.mouseReleased(e);
		grab = 0;
		// The file is written once per gesture, on release, not on every drag event.
		save();
		layoutChanged();
		return true;
	}

	private Rect constrain(Rect requested) {
		// The size is kept at least 4 pixels smaller than the screen, and the position is clamped
		// so the panel stays fully on screen. Example: on a 400x300 screen with nothing saved,
		// maxW is 396, the width is clamp(540, 290, 396) = 396, the height is 296, and the
		// centered x and y are both 2. When the screen is narrower than MIN_W plus 4, the minimum
		// drops to maxW so the bounds never cross.
		int maxW = Math.max(1, width - 4), maxH = Math.max(1, height - 4);
		int w = Math.clamp(requested == null ? 540L : requested.w(), Math.min(MIN_W, maxW), maxW);
		int h = Math.clamp(requested == null ? 362L : requested.h(), Math.min(MIN_H, maxH), maxH);
		return new Rect(Math.clamp(requested == null ? (width - w) / 2L : requested.x(), 0, width - w),
			Math.clamp(requested == null ? (height - h) / 2L : requested.y(), 0, height - h), w, h);
	}

	private static Rect load() {
		try {
			// The new file is read if it exists, otherwise the old-named one. A missing file
			// throws IOException, and anything but exactly four space-separated integers gives
			// null. An empty file strips to one empty token, so it also gives null.
			String[] parts = Files.readString(Files.exists(LAYOUT) ? LAYOUT : OLD_LAYOUT).strip().split(" ");
			if (parts.length != 4) return null;
			return new Rect(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
		} catch (IOException | NumberFormatException ignored) { return null; }
	}

	private static void save() {
		try {
			if (saved == null) Files.writeString(LAYOUT, "");
			else Files.writeString(LAYOUT, "%d %d %d %d".formatted(saved.x(), saved.y(), saved.w(), saved.h()));
		} catch (IOException ignored) {}
	}

	protected void hit(Rect box, Runnable action) { hits.add(new Hit(box, action)); }
	protected void text(GuiGraphicsExtractor g, String text, int x, int y, int color) { g.text(font, text, x, y, color, false); }

	protected String fit(String text, int w) {
		if (font.width(text) <= w) return text;
		// Too-wide text is cut to leave room for the ellipsis, and under 12 pixels nothing is
		// shown. Example: for w 60, the text keeps as many characters as fit in 60 minus the
		// ellipsis width.
		return w < 12 ? "" : font.plainSubstrByWidth(text, w - font.width("…")) + "…";
	}

	protected void button(GuiGraphicsExtractor g, Rect b, String label, int color, Runnable action) {
		if (b.w() <= 3 || b.h() <= 3) return;
		// The hover uses the mouse position stored this frame and applies only to active buttons.
		// A null action also mutes the label and registers no hit area.
		boolean hot = b.contains(mouseX, mouseY) && action != null;
		rounded(g, b, hot ? hover(color) : color);
		String show = fit(label, b.w() - 6);
		// Centers the label horizontally by its measured width, and vertically as an 8-pixel line.
		text(g, show, b.x() + (b.w() - font.width(show)) / 2, b.y() + (b.h() - 8) / 2, action == null ? MUTED : TEXT);
		if (action != null) hit(b, action);
	}

	protected void checkbox(GuiGraphicsExtractor g, Rect box, boolean checked, Runnable change) {
		rounded(g, box, LINE);
		rounded(g, new Rect(box.x() + 1, box.y() + 1, box.w() - 2, box.h() - 2), INPUT);
		if (checked) {
			// The check mark is five 2x2 squares stepped through a 7x7 area centered in the box: a
			// short stroke downward, then a longer one rising to the right.
			int x = box.x() + (box.w() - 7) / 2, y = box.y() + (box.h() - 7) / 2, white = 0xFFFFFFFF;
			g.fill(x, y + 3, x + 2, y + 5, white);
			g.fill(x + 1, y + 4, x + 4, y + 6, white);
			g.fill(x + 3, y + 3, x + 5, y + 5, white);
			g.fill(x + 4, y + 2, x + 6, y + 4, white);
			g.fill(x + 5, y + 1, x + 7, y + 3, white);
		}
		if (change != null) hit(box, change);
	}

	protected static void rounded(GuiGraphicsExtractor g, Rect b, int color) {
		if (b.w() <= 4 || b.h() <= 4) return;
		// Three overlapping fills, inset 2 horizontally, 2 vertically and 1 on both axes, leave
		// three pixels unpainted at each corner and give a one-step rounded outline. Boxes of 4
		// pixels or less in either size are skipped.
		g.fill(b.x() + 2, b.y(), b.right() - 2, b.bottom(), color);
		g.fill(b.x(), b.y() + 2, b.right(), b.bottom() - 2, color);
		g.fill(b.x() + 1, b.y() + 1, b.right() - 1, b.bottom() - 1, color);
	}

	private static int hover(int c) {
		// Lightens each color channel by 18, capped at 255, and forces full opacity. Example:
		// BUTTON 0xFF4E5058 becomes 0xFF60626A.
		return 0xFF000000 | Math.min(255, ((c >> 16) & 255) + 18) << 16
			| Math.min(255, ((c >> 8) & 255) + 18) << 8 | Math.min(255, (c & 255) + 18);
	}
}
