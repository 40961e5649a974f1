/*
 * Modal editor that hands a string to a caller's callback, either from a text box (single or
 * multiline, optionally with a completion list, usage line and sound preview) or by picking from a
 * searchable list or card grid. values being null selects text editing and a non-null complete
 * adds completions; the factories fix these choices through two private constructors. draw
 * recomputes shown and columns on every frame, and scrolling, keys and the range counter rely on
 * those together with filtered, scroll and highlighted. A value is committed only through apply,
 * which keeps the dialog open with an error when the callback rejects it, and closing always
 * returns to parent.
 */
package net.evdetec.eggstudio;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

final class StudioDialog extends PanelScreen {
    private static final int CARD_GAP = 6;
    private static final int CARD_WIDTH = 94;
    private static final int MOB_CARD_HEIGHT = 66;

    private final PanelScreen parent;
    private final String heading;
    private final String initial;
    private final List<Choice> values;
    private final Consumer<String> accept;
    private final Function<String, ItemStack> icon;
    private final StudioItemIcons mobModels;
    private final Function<String, List<String>> complete;
    /**
     * Not final so particles can swap in particle labels after construction; other completion
     * dialogs show values unchanged.
     */
    private Function<String, String> completionLabel = Function.identity();
    private final Function<String, String> preview;
    private final boolean multiline;
    private final boolean commandInput;
    private final Runnable fromInventory;
    private final boolean inventoryItems;
    private static final int ITEM_CARD_HEIGHT = 50;

    private EditBox single;
    private MultiLineEditBox multi;
    /**
     * Choices currently listed: the search result when picking, the completions when editing text;
     * stays null for plain text editing.
     */
    private List<Choice> filtered;
    /**
     * scroll is the first visible row (a row holds columns choices) and shown the rows that fit,
     * both refreshed while drawing; highlighted indexes filtered and matters only with
     * completions.
     */
    private int scroll, shown, columns = 1, highlighted;
    private String error = "";

    StudioDialog(
        PanelScreen parent,
        String heading,
        String initial,
        boolean multiline,
        Consumer<String> accept
    ) {
        this(parent, heading, initial, multiline, false, null, null, accept);
    }

    StudioDialog(
        PanelScreen parent,
        String heading,
        String initial,
        Function<String, List<String>> complete,
        Consumer<String> accept
    ) {
        this(parent, heading, initial, false, false, complete, null, accept);
    }

    static StudioDialog sound(
        PanelScreen parent,
        String heading,
        String initial,
        Function<String, List<String>> complete,
        Function<String, String> preview,
        Consumer<String> accept
    ) {
        return new StudioDialog(parent, heading, initial, false, false, complete, preview, accept);
    }

    /**
     * The command completer also turns on the usage line, usage labels for command names and rows
     * that fill the box instead of applying.
     */
    static StudioDialog command(
        PanelScreen parent,
        String initial,
        Consumer<String> accept
    ) {
        return new StudioDialog(
            parent,
            "Run command",
            initial,
            false,
            true,
            StudioCommandSuggestions::complete,
            null,
            accept
        );
    }

    static StudioDialog particles(
        PanelScreen parent,
        String initial,
        Function<String, List<String>> complete,
        Consumer<String> accept
    ) {
        StudioDialog dialog = new StudioDialog(
            parent,
            "Particle",
            initial,
            complete,
            accept
        );
        dialog.completionLabel = StudioBehaviorSuggestions::particleLabel;
        return dialog;
    }

    /**
     * Text constructor: values stays null, which draw, keyPressed and mouseScrolled use to tell
     * text editing from picking.
     */
    private StudioDialog(
        PanelScreen parent,
        String heading,
        String initial,
        boolean multiline,
        boolean commandInput,
        Function<String, List<String>> complete,
        Function<String, String> preview,
        Consumer<String> accept
    ) {
        super(heading);
        this.parent = parent;
        this.heading = heading;
        this.initial = initial;
        this.multiline = multiline;
        this.commandInput = commandInput;
        this.accept = accept;
        this.complete = complete;
        this.preview = preview;
        this.icon = null;
        this.mobModels = null;
        this.values = null;
        this.fromInventory = null;
        this.inventoryItems = false;
    }

    /**
     * Labels come from the mob, item or plain option formatter depending on which of mobModels and
     * icon is given; a non-null icon makes the picker draw cards instead of rows.
     */
    StudioDialog(
        PanelScreen parent,
        String heading,
        List<String> values,
        Function<String, ItemStack> icon,
        StudioItemIcons mobModels,
        Consumer<String> accept
    ) {
        this(
            parent,
            heading,
            choices(
                values,
                mobModels != null ? StudioLabels::mob : icon != null ? StudioLabels::item : StudioLabels::option
            ),
            icon,
            mobModels,
            accept,
            null,
            false
        );
    }

    static StudioDialog presets(
        PanelScreen parent,
        String heading,
        List<String> values,
        Consumer<String> accept
    ) {
        return new StudioDialog(
            parent,
            heading,
            choices(values, Function.identity()),
            null,
            null,
            accept,
            null,
            false
        );
    }

    static StudioDialog equipment(
        PanelScreen parent,
        String heading,
        List<String> values,
        Function<String, ItemStack> icon,
        Runnable fromInventory,
        Consumer<String> accept
    ) {
        return new StudioDialog(
            parent,
            heading,
            choices(values, StudioLabels::item),
            icon,
            null,
            accept,
            fromInventory,
            false
        );
    }

    /**
     * Labels join each stack's name and the location text for its key, the search text also holds
     * the item's registry id, and inventoryItems enables stack tooltips and the "Inventory empty"
     * message.
     */
    static StudioDialog inventory(
        PanelScreen parent,
        Map<String, ItemStack> stacks,
        Function<String, String> location,
        Consumer<String> accept
    ) {
        List<Choice> choices = stacks.entrySet().stream()
            .map(entry -> {
                ItemStack stack = entry.getValue();
                String label = stack.getHoverName().getString()
                    + " · " + location.apply(entry.getKey());
                String search = StudioLabels.search(label + " "
                    + BuiltInRegistries.ITEM.getKey(stack.getItem()));
                return new Choice(entry.getKey(), label, search);
            })
            .toList();
        return new StudioDialog(
            parent,
            "From inventory",
            choices,
            stacks::get,
            null,
            accept,
            null,
            true
        );
    }

    /**
     * Picker constructor: filtered starts as all values so the full list shows before any search.
     */
    private StudioDialog(
        PanelScreen parent,
        String heading,
        List<Choice> values,
        Function<String, ItemStack> icon,
        StudioItemIcons mobModels,
        Consumer<String> accept,
        Runnable fromInventory,
        boolean inventoryItems
    ) {
        super(heading);
        this.parent = parent;
        this.heading = heading;
        this.values = values;
        this.filtered = this.values;
        this.accept = accept;
        this.icon = icon;
        this.mobModels = mobModels;
        this.complete = null;
        this.preview = null;
        this.initial = "";
        this.multiline = false;
        this.commandInput = false;
        this.fromInventory = fromInventory;
        this.inventoryItems = inventoryItems;
    }

    @Override
    protected void init() {
        if (multiline) {
            // init runs again whenever widgets are rebuilt, so the previous box's text is carried
            // over instead of the initial value.
            String content = multi == null ? initial : multi.getValue();
            multi = MultiLineEditBox.builder().build(
                font,
                Math.max(32, layout().w() - 24),
                Math.max(24, layout().h() - 74),
                Component.literal(heading)
            );
            multi.setCharacterLimit(65568);
            multi.setValue(content);
            addRenderableWidget(multi);
            setInitialFocus(multi);
        } else {
            boolean first = single == null;
            String content = first ? initial : single.getValue();
            single = new EditBox(font, 0, 0, 100, 19, Component.literal(heading));
            // Length cap depends on mode: 768 for commands, 128 for completion fields, 30000 for
            // free text and 120 for search boxes.
            single.setMaxLength(
                commandInput
                    ? 768
                    : complete != null
                    ? 128
                    : values == null
                    ? 30000
                    : 120
            );
            if (values != null) {
                single.setHint(Component.literal("Search"));
                // A choice stays only if every query token occurs in its search text; results
                // restart at the top.
                single.setResponder(query -> {
                    String[] tokens = StudioLabels.search(query).split(" ");
                    filtered = values.stream()
                        .filter(option -> matches(option, tokens))
                        .toList();
                    scroll = 0;
                });
            }
            // When picking, this fires the search responder and restores the filter after a
            // rebuild; with completions the responder is installed only afterwards.
            single.setValue(content);
            if (complete != null) {
                // On first open the empty query lists every completion, so the current value can
                // be found and highlighted below; later rebuilds keep completions for the typed
                // text.
                updateCompletions(first ? "" : content);
                single.setResponder(this::updateCompletions);
                if (first) {
                    // Sound dialogs also match the value with a minecraft: namespace added, so an
                    // unprefixed starting value still finds its entry.
                    for (int i = 0; i < filtered.size(); i++) {
                        String value = filtered.get(i).value();
                        if (
                            value.equals(content)
                                || preview != null && value.equals("minecraft:" + content)
                        ) {
                            highlighted = i;
                            scroll = i;
                            break;
                        }
                    }
                    // Cursor at the end with the anchor at 0 selects the whole text, so typing
                    // replaces the starting value.
                    single.moveCursorToEnd(false);
                    single.setHighlightPos(0);
                }
            }
            addRenderableWidget(single);
            setInitialFocus(single);
        }
    }

    @Override
    protected void layoutChanged() {
        // The multiline box is built at the layout's size, so it is rebuilt; init keeps its text.
        if (multiline) rebuildWidgets();
    }

    @Override
    protected void draw(GuiGraphicsExtractor g) {
        int x = panel.x() + 12;
        int y = panel.y() + 12;
        int w = panel.w() - 24;
        text(g, fit(heading, w), x, y, TEXT);
        // Footer row, 29 px above the panel bottom, holds the buttons, the range counter, the Tab
        // hint and the error.
        int footer = panel.bottom() - 29;
        if (multi != null) {
            multi.setRectangle(w, Math.max(24, footer - y - 33), x, y + 19);
        }
        if (single != null) {
            single.setRectangle(w, 19, x, y + 19);
        }
        button(g, new Rect(x, footer, 58, 19), "Back", BUTTON, this::onClose);
        if (fromInventory != null) {
            button(g, new Rect(x + 65, footer, 85, 19), "From inventory", BUTTON, fromInventory);
        }
        if (values == null) {
            button(
                g,
                new Rect(x + w - 65, footer, 65, 19),
                "Apply",
                ACCENT,
                () -> apply(multiline ? multi.getValue() : single.getValue())
            );
            if (preview != null) {
                button(
                    g,
                    new Rect(x + w - 128, footer, 57, 19),
                    "Preview",
                    BUTTON,
                    this::preview
                );
            }
            if (complete != null) {
                int start = y + 43;
                // With Preview and w at most 254, the error moves to the line at y + 42, so the
                // list starts 12 px lower to clear it.
                if (preview != null && w <= 254 && !error.isBlank()) start += 12;
                String usage = commandInput
                    ? StudioCommandSuggestions.usage(single.getValue())
                    : "";
                if (!usage.isEmpty()) {
                    text(g, fit(usage, w), x, start, MUTED);
                    if (
                        new Rect(x, start, w, 11).contains(mouseX, mouseY)
                            && font.width(usage) > w
                    ) {
                        g.setTooltipForNextFrame(Component.literal(usage), mouseX, mouseY);
                    }
                    start += 14;
                }
                // Once a command shows its usage and nothing more is suggested, the empty list and
                // its message are hidden.
                if (usage.isEmpty() || !filtered.isEmpty()) {
                    drawList(g, new Rect(x, start, w, footer - start - 4));
                }
                // With Preview, the hint must fit the same w - 199 px footer gap the error uses.
                if (
                    error.isBlank()
                        && !filtered.isEmpty()
                        && (preview == null || font.width("Tab to complete") <= w - 199)
                ) {
                    text(g, "Tab to complete", x + 65, footer + 5, MUTED);
                }
            }
        } else {
            int start = y + 43;
            Rect area = new Rect(x, start, w, footer - start - 4);
            if (icon == null) drawList(g, area);
            else drawCards(g, area);
            // Shows the 1-based range on screen: 40 choices in 4 columns with 3 rows shown at
            // scroll 2 read 9–20 / 40.
            if (filtered.size() > shown * columns) {
                int first = scroll * columns + 1;
                int last = Math.min(filtered.size(), (scroll + shown) * columns);
                text(g, first + "–" + last + " / " + filtered.size(), x + 70, footer + 5, MUTED);
            }
        }
        if (!error.isBlank()) {
            // Gap between Back and the right-hand buttons: 72 px is left for Apply alone, 134 with
            // Preview; when that gap is 55 px or less with Preview, the error takes the line under
            // the box instead.
            int errorWidth = w - 65 - (preview == null ? 72 : 134);
            if (preview != null && errorWidth <= 55) {
                text(g, fit(error, w), x, y + 42, 0xFFFF9799);
            } else {
                text(
                    g,
                    fit(error, Math.max(0, errorWidth)),
                    x + 65,
                    footer + 5,
                    0xFFFF9799
                );
            }
        }
    }

    private static List<Choice> choices(List<String> values, Function<String, String> labels) {
        return values.stream()
            .map(value -> {
                String label = labels.apply(value);
                // Search text joins the raw value and its label so either can be searched.
                return new Choice(value, label, StudioLabels.search(value + " " + label));
            })
            .toList();
    }

    private static boolean matches(Choice option, String[] tokens) {
        for (String token : tokens) {
            if (!option.search().contains(token)) return false;
        }
        return true;
    }

    /**
     * Runs on every edit: list position, highlight and any old error are reset for the new text.
     * Completions get an empty search text since tokens never filter them.
     */
    private void updateCompletions(String query) {
        filtered = complete.apply(query).stream()
            .map(value -> new Choice(
                value,
                commandInput
                    ? StudioCommandSuggestions.label(value)
                    : completionLabel.apply(value),
                ""
            ))
            .toList();
        scroll = 0;
        highlighted = 0;
        error = "";
    }

    private void fillCompletion(Choice choice) {
        // setValue fires updateCompletions, so the list moves on to the next word; focus returns
        // to the box so typing continues after a click.
        single.setValue(choice.value());
        single.moveCursorToEnd(false);
        setFocused(single);
    }

    private void drawList(GuiGraphicsExtractor g, Rect area) {
        columns = 1;
        // Rows are 19 px apart; at least one row counts as shown even in a tiny area.
        shown = Math.max(1, area.h() / 19);
        clampScroll();
        if (filtered.isEmpty()) {
            text(g, commandInput ? "No supported commands" : "No matches", area.x(), area.y() + 4, MUTED);
        }
        for (int i = 0; i < shown && i + scroll < filtered.size(); i++) {
            Choice option = filtered.get(i + scroll);
            Rect row = new Rect(area.x(), area.y() + i * 19, area.w(), 17);
            boolean selected = complete != null && i + scroll == highlighted;
            rounded(
                g,
                row,
                selected ? ACCENT : row.contains(mouseX, mouseY) ? BUTTON : ROW
            );
            text(g, fit(option.label(), row.w() - 16), row.x() + 8, row.y() + 4, TEXT);
            if (
                complete != null
                    && row.contains(mouseX, mouseY)
                    && font.width(option.label()) > row.w() - 16
            ) {
                g.setTooltipForNextFrame(Component.literal(option.label()), mouseX, mouseY);
            }
            // Clicking a command row only fills the box; other rows apply their value at once.
            hit(
                row,
                commandInput
                    ? () -> fillCompletion(option)
                    : () -> apply(option.value())
            );
        }
    }

    private void drawCards(GuiGraphicsExtractor g, Rect area) {
        // Columns are as many 94 px slots as fit, counting one trailing gap, limited to 2 to 8: a
        // 300 px area gives 306 / 94 = 3.
        columns = Math.clamp((area.w() + CARD_GAP) / CARD_WIDTH, 2, 8);
        int preferredHeight = mobModels == null ? ITEM_CARD_HEIGHT : MOB_CARD_HEIGHT;
        int cardHeight = Math.min(preferredHeight, Math.max(30, area.h()));
        shown = Math.max(1, (area.h() + CARD_GAP) / (cardHeight + CARD_GAP));
        clampScroll();
        if (filtered.isEmpty()) {
            text(g, inventoryItems && values.isEmpty() ? "Inventory empty" : "No matches",
                area.x(), area.y() + 4, MUTED);
            return;
        }
        // One gap stays free on the right for the scroll bar; three columns in 300 px are (294 -
        // 12) / 3 = 94 px wide.
        int usableWidth = area.w() - CARD_GAP;
        int cardWidth = (usableWidth - (columns - 1) * CARD_GAP) / columns;
        int first = scroll * columns;
        for (int i = 0; i < shown * columns && first + i < filtered.size(); i++) {
            Rect card = new Rect(
                area.x() + i % columns * (cardWidth + CARD_GAP),
                area.y() + i / columns * (cardHeight + CARD_GAP),
                cardWidth,
                cardHeight
            );
            drawCard(g, card, filtered.get(first + i));
        }
        // Thumb length follows the visible share of rows, at least 8 px, and its offset follows
        // scroll over the largest scroll: 10 rows, 3 shown and 50 px cards give a 162 px track and
        // 48 px thumb that reaches the bottom at scroll 7.
        int total = rowCount();
        if (total > shown) {
            int track = shown * (cardHeight + CARD_GAP) - CARD_GAP;
            int thumb = Math.max(8, track * shown / total);
            int y = area.y() + (track - thumb) * scroll / (total - shown);
            g.fill(area.right() - 2, area.y(), area.right(), area.y() + track, LINE);
            g.fill(area.right() - 2, y, area.right(), y + thumb, MUTED);
        }
    }

    private void drawCard(GuiGraphicsExtractor g, Rect card, Choice option) {
        boolean hover = card.contains(mouseX, mouseY);
        rounded(g, card, hover ? ACCENT : LINE);
        rounded(
            g,
            new Rect(card.x() + 1, card.y() + 1, card.w() - 2, card.h() - 2),
            hover ? BUTTON : PANEL
        );
        int artHeight = card.h() - 20;
        ItemStack stack = icon.apply(option.value());
        // drawMob's result picks the layout: when the model is drawn, the item shrinks to the
        // top-left corner; otherwise the item is centered at up to 32 px, scaled from its 16 px
        // size.
        boolean showModel = hover
            && mobModels != null
            && mobModels.drawMob(
                g,
                option.value(),
                card.x() + 5,
                card.y() + 2,
                card.w() - 10,
                artHeight
            );
        if (!stack.isEmpty()) {
            if (hover && inventoryItems) {
                g.setTooltipForNextFrame(font, stack, mouseX, mouseY);
            }
            if (showModel) {
                drawItem(g, stack, card.x() + 5, card.y() + 5, 0.75F);
            } else {
                int size = Math.min(32, Math.min(card.w() - 8, artHeight - 2));
                drawItem(
                    g,
                    stack,
                    card.x() + (card.w() - size) / 2,
                    card.y() + (artHeight - size) / 2 + 1,
                    size / 16.0F
                );
            }
        }
        List<FormattedCharSequence> lines = font.split(
            Component.literal(option.label()),
            card.w() - 8
        );
        // Labels that wrap to more than two lines are cut to one line instead.
        if (lines.size() > 2) {
            String label = fit(option.label(), card.w() - 8);
            text(
                g,
                label,
                card.x() + (card.w() - font.width(label)) / 2,
                card.bottom() - 14,
                TEXT
            );
        } else {
            // Wrapped lines sit at the card bottom; a two-line label starts 5 px higher.
            int y = card.bottom() - (lines.size() == 2 ? 19 : 14);
            for (FormattedCharSequence line : lines) {
                g.text(
                    font,
                    line,
                    card.x() + (card.w() - font.width(line)) / 2,
                    y,
                    TEXT,
                    false
                );
                y += 9;
            }
        }
        hit(card, () -> apply(option.value()));
    }

    // Draws an item at the given position, scaled from its top-left corner.
    private static void drawItem(
        GuiGraphicsExtractor g,
        ItemStack stack,
        int x,
        int y,
        float scale
    ) {
        // Popping in finally keeps the pose stack balanced even if item drawing throws.
        g.pose().pushMatrix();
        try {
            g.pose().translate(x, y).scale(scale);
            g.item(stack, 0, 0);
        } finally {
            g.pose().popMatrix();
        }
    }

    private int rowCount() {
        return Math.ceilDiv(filtered.size(), columns);
    }

    private void clampScroll() {
        // The largest scroll puts the last row at the bottom; when everything fits it is 0.
        scroll = Math.clamp(scroll, 0, Math.max(0, rowCount() - shown));
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Plain text dialogs and wheel events outside the panel keep the default handling.
        if (values == null && complete == null || panel == null || !panel.contains(x, y) || vertical == 0) {
            return super.mouseScrolled(x, y, horizontal, vertical);
        }
        // Only the wheel's sign counts: each step moves 3 rows in lists and 1 row in card grids.
        scroll -= (int) Math.signum(vertical) * (icon == null ? 3 : 1);
        clampScroll();
        // Keep the highlighted completion within the visible rows.
        if (complete != null && !filtered.isEmpty()) {
            highlighted = Math.clamp(
                highlighted,
                scroll,
                Math.min(filtered.size() - 1, scroll + shown - 1)
            );
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Tab (258) fills the highlighted completion; Up (265) and Down (264) move the highlight.
        if (complete != null && !filtered.isEmpty() && getFocused() == single) {
            if (event.key() == 258) {
                fillCompletion(filtered.get(highlighted));
                return true;
            }
            if (
                event.key() == 265
                    || event.key() == 264
            ) {
                int direction = event.key() == 265 ? -1 : 1;
                // floorMod wraps around, so Up on the first entry goes to the last.
                highlighted = Math.floorMod(highlighted + direction, filtered.size());
                int page = Math.max(1, shown);
                // Scroll moves only as far as needed to show the highlight: with 5 rows shown,
                // highlighted 7 and scroll 0, scroll becomes 3.
                scroll = Math.clamp(scroll, Math.max(0, highlighted - page + 1), highlighted);
                return true;
            }
        }
        // Enter (257) and keypad Enter (335) apply the value.
        if (
            event.key() != 257 && event.key() != 335
                || multiline
        ) {
            // Other keys, and every key in multiline dialogs, go to the default handling, so Enter
            // never applies a multiline dialog.
            return super.keyPressed(event);
        }
        // Text editing applies the typed text, not the highlighted completion; picking applies the
        // first match and does nothing when none match.
        if (values == null) apply(single.getValue());
        else if (!filtered.isEmpty()) apply(filtered.getFirst().value());
        return true;
    }

    private void apply(String value) {
        // The callback rejects a value by throwing IllegalArgumentException; onClose runs only
        // after success, so the dialog stays open showing the message.
        try {
            accept.accept(value);
            onClose();
        } catch (IllegalArgumentException failure) {
            error = failure.getMessage() == null ? "Invalid value" : failure.getMessage();
        }
    }

    private void preview() {
        // Previews the highlighted completion, or the typed text when there are none; a returned
        // message becomes the error and null clears it.
        String value = filtered.isEmpty()
            ? single.getValue()
            : filtered.get(highlighted).value();
        try {
            String failure = preview.apply(value);
            error = failure == null ? "" : failure;
        } catch (IllegalArgumentException failure) {
            error = failure.getMessage() == null ? "Invalid sound" : failure.getMessage();
        }
    }

    @Override
    public void onClose() {
        // Any preview sound is stopped before returning to parent.
        if (preview != null) {
            StudioBehaviorPreview.stopSound();
        }
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * value goes to the callback, label is displayed, and search holds the normalized text for
     * filtering, empty for completions.
     */
    private record Choice(String value, String label, String search) {
    }
}
