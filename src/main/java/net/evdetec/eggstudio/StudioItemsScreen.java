/*
 * Builds the client-side item editor: a mutable ItemDraft holding component overrides, plus a
 * BehaviorProgram, shown as tabbed lists of fields, checkboxes and pickers. Every frame, draw lays
 * out the header, the tab column with a live preview, the row list and the footer, and rebuilds
 * the rows from the current draft so edits appear at once. Edits go through set and setPart, which
 * write SNBT strings into the draft's component map; effective merges those overrides with the
 * base item's prototype values. connect must run first to learn which helper features exist, and
 * send and readPresets then talk to the helper asynchronously, with one busy flag guarding send.
 */
package net.evdetec.eggstudio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.melnonix.studio.behavior.BehaviorCodec;
import net.melnonix.studio.behavior.BehaviorProgram;
import net.evdetec.eggstudio.model.ItemDraft;
import net.evdetec.eggstudio.model.ModifierDraft;
import net.evdetec.eggstudio.model.Snbt;
import net.evdetec.eggstudio.model.StudioShare;

final class StudioItemsScreen extends PanelScreen {
    /**
     * The order of the constants is the order of the navigation buttons, and their count divides
     * the column height in navigation.
     */
    private enum Tab {
        ITEM("Item"), BEHAVIORS("Behaviors"), ENCHANTMENTS("Enchantments"), ATTRIBUTES("Attributes"),
        COMBAT("Combat"), CONSUMABLES("Consumables"), APPEARANCE("Appearance"),
        COMPONENTS("Components"), PRESETS("Presets");

        final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    /**
     * One drawn line of the editor list. edit receives the rectangle of the row's value area, and
     * a null edit makes the row inert. checked is null for ordinary rows; a non-null value makes
     * rows() draw a checkbox instead of the value text. A non-null secondary adds a small button
     * at the right end.
     */
    private record Row(String label, String value, ItemStack icon, Consumer<PanelScreen.Rect> edit,
            String secondaryLabel, Runnable secondary, Boolean checked) {
    }

    /**
     * Serialized names of every use animation, offered by the consumable animation picker.
     */
    private static final List<String> ANIMATIONS = Arrays.stream(ItemUseAnimation.values())
            .map(ItemUseAnimation::getSerializedName).toList();
    /**
     * Default fields that setPart merges in when it creates a compound component from nothing. It
     * also re-inserts them when the user clears one of these fields, so such a component always
     * keeps them. Keys are the short component ids passed to setPart.
     */
    private static final Map<String, Map<String, String>> NEW_COMPOUNDS = Map.of(
            "food", Map.of("nutrition", "4", "saturation", "0.3f"),
            "equippable", Map.of("slot", "\"head\""),
            "trim", Map.of("material", "\"minecraft:iron\"", "pattern", "\"minecraft:sentry\""),
            "tool", Map.of("rules", "[]"), "use_cooldown", Map.of("seconds", "1.0f"),
            "death_protection", Map.of("death_effects", "[]"));

    /**
     * Full component keys used directly with effective and set; shorter ids elsewhere go through
     * StudioProductData.key.
     */
    private static final String NAME = "minecraft:custom_name";
    private static final String ITEM_NAME = "minecraft:item_name";
    private static final String LORE = "minecraft:lore";
    private static final String MODIFIERS = "minecraft:attribute_modifiers";

    /**
     * Supplies base-item icons and the rendered draft stack; changed() calls invalidateDraft after
     * every edit.
     */
    private final StudioItemIcons icons = new StudioItemIcons();
    /**
     * Preview stacks per model id for the model picker, filled lazily by modelIcon and emptied on
     * connect.
     */
    private final Map<String, ItemStack> modelIcons = new HashMap<>();
    /**
     * Editable text for name components, keyed by component key; changed() empties it so the text
     * is rebuilt from the new SNBT.
     */
    private final Map<String, String> editableNames = new HashMap<>();
    /**
     * Registry id lists per registry key, loaded on first use by registryChoices and cleared on
     * connect so a new connection reloads them.
     */
    private final Map<ResourceKey<?>, List<String>> registryChoices = new HashMap<>();
    /**
     * Every item id except air, used by the base-item, new-item, projectile and remainder pickers.
     */
    private final List<String> itemIds = StudioProductData.ids(BuiltInRegistries.ITEM.keySet())
            .stream().filter(id -> !id.equals("minecraft:air")).toList();
    private final List<String> componentIds = StudioProductData.ids(BuiltInRegistries.DATA_COMPONENT_TYPE.keySet());
    private final List<Row> rows = new ArrayList<>();
    /**
     * The item being edited: replace() swaps it wholesale on import, preset load or New item,
     * while set and removeComponent mutate its component map in place.
     */
    private ItemDraft draft = new ItemDraft("stone");
    private BehaviorProgram behavior = BehaviorProgram.EMPTY;
    /**
     * Default component values of the current base item; effective falls back to them for
     * components the draft does not override.
     */
    private Map<String, String> prototype = Map.of();
    /**
     * Item id that prototype was computed for; null forces draw to recompute on the next frame.
     */
    private String prototypeId;
    private Tab tab = Tab.ITEM;
    /**
     * presets holds names from the last successful read, and presetSearch filters them, visible
     * only on the Presets tab. connected becomes true after a successful capability request.
     */
    private List<String> presets = List.of(); private PresetSearch presetSearch; private boolean connected;
    /**
     * Capability flags set by connect; each one depends on an earlier one, so the command and
     * advanced flags are false whenever behaviorCapable is.
     */
    private boolean behaviorCapable;
    private boolean commandCapable;
    private boolean advancedCapable;
    private boolean mobTargetsCapable; private boolean areaParticlesCapable;
    /**
     * True while a send request is outstanding; send ignores new calls until its callback clears
     * it, and buttons that send are disabled meanwhile.
     */
    private boolean busy;
    private boolean error;
    private String status = "";
    /**
     * Row-list area computed in draw; it stays null until the first frame, which mouseScrolled
     * checks for.
     */
    private PanelScreen.Rect viewport;
    /**
     * Index of the first visible row; rows() clamps it against rows.size() minus shown.
     */
    private int scroll;
    private int shown;
    /**
     * detail names a nested page ("stored", "projectiles", "potion_effects", "modifier") and
     * detailIndex picks one list entry, -1 for none; detail() resets scroll whenever they change.
     */
    private int detailIndex = -1;
    private String detail = "";

    StudioItemsScreen() {
        super("Nest Studio · Items");
    }

    @Override
    protected void init() {
        // init can run again for the same screen, so the old search text is carried into the new
        // widget; typing resets scroll so filtered results start at the top.
        presetSearch = addRenderableWidget(new PresetSearch(font, presetSearch == null ? "" : presetSearch.getValue(),
                () -> scroll = 0));
        presetSearch.visible = tab == Tab.PRESETS;
    }

    /**
     * Clears the registry-derived caches and forces the prototype to be recomputed, then asks the
     * helper for its capabilities. In the callback each flag holds only if its prerequisite does:
     * a payload with mob_targets=1 but no advanced_behaviors=1 leaves mobTargetsCapable false. A
     * success clears an earlier error, a failure shows the payload as the error, and on the
     * Presets tab the list is refreshed.
     */
    void connect() {
        registryChoices.clear();
        modelIcons.clear();
        editableNames.clear();
        prototypeId = null;
        StudioClient.requestItemCapabilities((success, payload) -> {
            connected = success;
            behaviorCapable = success && StudioClient.supports(payload, BehaviorCodec.CAPABILITY);
            commandCapable = behaviorCapable && StudioClient.supports(payload, BehaviorCodec.COMMAND_CAPABILITY);
            advancedCapable = behaviorCapable && StudioClient.supports(payload, BehaviorCodec.ADVANCED_CAPABILITY);
            mobTargetsCapable = advancedCapable && StudioClient.supports(payload, BehaviorCodec.MOB_TARGETS_CAPABILITY);
            areaParticlesCapable = advancedCapable && StudioClient.supports(payload, BehaviorCodec.AREA_PARTICLES_CAPABILITY);
            if (success && error) status(false, "");
            if (!success) status(true, payload);
            if (success && tab == Tab.PRESETS) readPresets();
        });
    }

    @Override
    protected void draw(GuiGraphicsExtractor g) {
        // Recomputes the base item's defaults only when the item type has changed since the last
        // frame, since effective reads them for every row.
        if (!draft.itemId().equals(prototypeId)) {
            prototype = StudioProductData.prototype(icons.item(draft.itemId()));
            prototypeId = draft.itemId();
        }
        PanelScreen.Rect p = panel;
        header(g, p);
        // Panels narrower than 355 pixels get a 79-pixel tab column instead of 100.
        int side = p.w() < 355 ? 79 : 100;
        PanelScreen.Rect navigation = new PanelScreen.Rect(p.x() + 9, p.y() + 32, side, editorContentHeight(p));
        // The row list takes the remaining width: with a panel at x 0 and 400 wide, navigation
        // ends at 109, so the viewport starts at 116 and is 400 - 109 - 16 = 275 wide.
        viewport = new PanelScreen.Rect(navigation.right() + 7, navigation.y(),
                p.right() - navigation.right() - 16, navigation.h());
        presetSearch.visible = tab == Tab.PRESETS;
        // On the Presets tab the search box takes the top of the viewport, and the rows start 23
        // pixels lower.
        if (presetSearch.visible) {
            presetSearch.setRectangle(viewport.w(), 19, viewport.x(), viewport.y());
            viewport = new PanelScreen.Rect(viewport.x(), viewport.y() + 23, viewport.w(), viewport.h() - 23);
        }
        navigation(g, navigation);
        rows(g);
        footer(g, p);
    }

    private void header(GuiGraphicsExtractor g, PanelScreen.Rect p) {
        // The back button is its label width plus 12 pixels, and the title starts 8 pixels after
        // it.
        int homeWidth = font.width("← Studio") + 12;
        button(g, new PanelScreen.Rect(p.x() + 9, p.y() + 5, homeWidth, 18), "← Studio", BUTTON, this::onClose);
        int titleX = p.x() + 17 + homeWidth;
        text(g, "Items", titleX, p.y() + 10, TEXT);
        // Closes the whole GUI, unlike onClose, which returns to the Studio home screen.
        button(g, new PanelScreen.Rect(p.right() - 27, p.y() + 5, 17, 18), "×", BUTTON,
                () -> Minecraft.getInstance().gui.setScreen(null));
        g.fill(p.x() + 9, p.y() + 28, p.right() - 9, p.y() + 29, LINE);
    }

    private void navigation(GuiGraphicsExtractor g, PanelScreen.Rect area) {
        rounded(g, area, PANEL);
        // Space kept under the tabs for the preview: 56 pixels when the column is at least 154
        // tall, 32 when it is at least 124, none below that.
        int space = area.h() >= 154 ? 56 : area.h() >= 124 ? 32 : 0;
        // Splits the remaining height evenly over the nine tabs, clamped to 9..23 pixels; for
        // example a height of 250 gives (250 - 56 - 4) / 9 = 21.
        int step = Math.min(23, Math.max(9, (area.h() - space - 4) / Tab.values().length));
        int y = area.y() + 2;
        for (Tab next : Tab.values()) {
            button(g, new PanelScreen.Rect(area.x() + 3, y, area.w() - 6, step - 1), next.label,
                    next == tab ? ACCENT : PANEL, () -> show(next));
            y += step;
        }
        // The preview fills whatever is left below the last tab; below 25 pixels it is skipped.
        PanelScreen.Rect preview = new PanelScreen.Rect(area.x() + 4, y + 3, area.w() - 8,
                area.bottom() - y - 7);
        if (preview.h() < 25) return;
        rounded(g, preview, INPUT);
        ItemStack stack = icons.gear(draft);
        if (stack.isEmpty()) return;
        int artHeight = preview.h() - 13;
        // Scales the 16-pixel item art to at most 44 pixels and to fit both the box width and the
        // height above the 13-pixel name line. Example: a 92x80 preview gives artHeight 67 and
        // size min(44, 86, 64) = 44, a scale of 2.75.
        int size = Math.min(44, Math.min(preview.w() - 6, artHeight - 3));
        // Scissor and matrix are undone in finally blocks, so a failure while drawing cannot leave
        // clipping or the transform active for later drawing.
        g.enableScissor(preview.x() + 2, preview.y() + 2, preview.right() - 2, preview.bottom() - 2);
        try {
            g.pose().pushMatrix();
            try {
                g.pose().translate(preview.x() + (preview.w() - size) / 2,
                        preview.y() + (artHeight - size) / 2).scale(size / 16F);
                g.item(stack, 0, 0);
            } finally {
                g.pose().popMatrix();
            }
            StudioText.centered(g, font, stack.getStyledHoverName(), preview.x() + 4, preview.bottom() - 11,
                    preview.w() - 8, TEXT);
        } finally {
            g.disableScissor();
        }
        // Hovering the preview shows the full stack tooltip.
        if (preview.contains(mouseX, mouseY))
            g.setTooltipForNextFrame(font, stack, mouseX, mouseY);
    }

    private void rows(GuiGraphicsExtractor g) {
        // Rows are rebuilt from scratch every frame for the active tab, so the list always
        // reflects the current draft.
        rounded(g, viewport, PANEL);
        rows.clear();
        switch (tab) {
            case ITEM -> itemRows();
            case BEHAVIORS -> behaviorRows();
            case ENCHANTMENTS -> enchantmentRows();
            case ATTRIBUTES -> modifierRows();
            case COMBAT -> combatRows();
            case CONSUMABLES -> consumableRows();
            case APPEARANCE -> appearanceRows();
            case COMPONENTS -> componentRows();
            case PRESETS -> presetRows();
            default -> { }
        }
        // Each row takes 22 pixels after a 4-pixel margin, and at least one row always counts as
        // shown. Clamping here keeps scroll valid when the list shrinks: with 30 rows and 10
        // shown, scroll stays within 0..20.
        shown = Math.max(1, (viewport.h() - 8) / 22);
        scroll = Math.clamp(scroll, 0, Math.max(0, rows.size() - shown));
        for (int i = 0; i < shown && scroll + i < rows.size(); i++) {
            Row row = rows.get(i + scroll);
            PanelScreen.Rect box = new PanelScreen.Rect(viewport.x() + 4, viewport.y() + 4 + 22 * i,
                    viewport.w() - 12, 20);
            // Only rows with an edit action get the hover highlight.
            rounded(g, box, box.contains(mouseX, mouseY) && row.edit() != null ? BUTTON : ROW);
            int inset = 6;
            if (row.icon() != null) {
                g.item(row.icon(), box.x() + 4, box.y() + 2);
                inset = 24;
            }
            // The secondary button is its label width plus 7 pixels, and never less than 21.
            int secondaryWidth = row.secondary() == null ? 0 : Math.max(21, font.width(row.secondaryLabel()) + 7);
            int available = Math.max(0, box.w() - inset - secondaryWidth - 7);
            // The label takes all the space when there is no value and no checkbox; otherwise it
            // takes half, but at least 45 pixels.
            int labelWidth = row.value().isBlank() && row.checked() == null
                    ? available : Math.max(45, available / 2);
            text(g, fit(row.label(), labelWidth), box.x() + inset, box.y() + 6, TEXT);
            // field is the value area handed to edit, so inline editors open over it; its width is
            // at least 20.
            PanelScreen.Rect field = new PanelScreen.Rect(box.x() + inset + labelWidth, box.y() + 1,
                    Math.max(20, available - labelWidth + 2), 18);
            if (row.checked() != null) {
                // Both the row box and the checkbox run the toggle, each through perform so
                // validation errors become status text.
                if (row.edit() != null) hit(box, () -> perform(() -> row.edit().accept(field)));
                checkbox(g, new PanelScreen.Rect(box.right() - secondaryWidth - 21, box.y() + 3, 14, 14),
                        row.checked(), () -> perform(() -> row.edit().accept(field)));
            } else {
                // The value is shortened to fit and right-aligned before the secondary button.
                String value = fit(row.value(), available - labelWidth);
                text(g, value, box.right() - secondaryWidth - 6 - font.width(value), box.y() + 6, MUTED);
                if (row.edit() != null) hit(box, () -> perform(() -> row.edit().accept(field)));
            }
            if (secondaryWidth > 0)
                button(g, new PanelScreen.Rect(box.right() - secondaryWidth - 2, box.y() + 2, secondaryWidth, 16),
                        row.secondaryLabel(), row.secondaryLabel().equals("×") ? DANGER : BUTTON,
                        () -> perform(row.secondary()));
            // The full value appears as a tooltip only when it is wider than its space and so was
            // shortened.
            if (box.contains(mouseX, mouseY) && !row.value().isBlank()
                    && font.width(row.value()) > available - labelWidth)
                g.setTooltipForNextFrame(Component.literal(row.value()), mouseX, mouseY);
        }
        // The scrollbar thumb is proportional to the visible share, at least 6 pixels, and its
        // offset maps scroll 0..rows-shown onto the free track. Example: a 200-pixel track with 10
        // of 40 rows shown gives a 50-pixel thumb, and scroll 15 puts it 150 * 15 / 30 = 75 pixels
        // down.
        if (rows.size() > shown) {
            int track = viewport.h() - 8;
            int thumb = Math.max(6, shown * track / rows.size());
            int y = viewport.y() + 4 + (track - thumb) * scroll / (rows.size() - shown);
            g.fill(viewport.right() - 5, y, viewport.right() - 3, y + thumb, MUTED);
        }
    }

    private void footer(GuiGraphicsExtractor g, PanelScreen.Rect p) {
        int y = p.bottom() - 28;
        button(g, new PanelScreen.Rect(p.x() + 9, y, 43, 19), "Import", BUTTON,
                () -> edit("Import Studio export, /give or stack SNBT", "", true, value -> {
                    ItemDraft item = StudioShare.importItem(value);
                    replace(item, item.behavior());
                    status(false, "Imported");
                }));
        button(g, new PanelScreen.Rect(p.x() + 56, y, 49, 19), "Use held", BUTTON,
                connected && !busy ? () -> send(behaviorCapable ? StudioClient.BEHAVIOR_HELD : StudioClient.ITEM_HELD) : null);
        // The label changes when behavior rules exist, because the copied /give command carries
        // only the base item expression.
        button(g, new PanelScreen.Rect(p.x() + 109, y, 55, 19),
                behavior.rules().isEmpty() ? "Copy /give" : "Copy base", BUTTON, this::copyCommand);
        button(g, new PanelScreen.Rect(p.x() + 168, y, 42, 19), "Export", BUTTON,
                () -> perform(() -> {
            Minecraft.getInstance().keyboardHandler.setClipboard(
                    StudioShare.exportItem(draft, behavior));
            // The status warns when the export references saved mob presets, per
            // StudioShare.hasPresetReference.
            status(false, StudioShare.hasPresetReference(behavior)
                    ? "Copied. Relink saved mob presets after importing." : "Studio export copied");
        }));
        button(g, new PanelScreen.Rect(p.right() - 76, y, 63, 19), busy ? "Working…" : "Give item",
                connected ? GREEN : BUTTON,
                connected && !busy && !StudioClient.unauthorized() ? () -> perform(this::giveItem) : null);
        drawEditorStatus(g, p, y, status, error);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Wheel scrolling over the list moves three rows per notch, after finishing any open
        // inline editor; events elsewhere go to the base class.
        if (viewport != null && viewport.contains(x, y)) {
            finishInline();
            scroll = Math.clamp(scroll - (int) Math.signum(vertical) * 3, 0, Math.max(0, rows.size() - shown));
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public void onClose() {
        // Inline edits are finished before returning to the Studio home screen.
        finishInline();
        StudioClient.showHome(Minecraft.getInstance());
    }

    @Override
    protected void inlineError(String message) {
        // Inline editor failures show as an error status.
        status(true, message);
    }

    /**
     * Switching tabs finishes inline editing, takes focus away from the search box unless Presets
     * is next, and resets the sub-page and scroll. Presets refreshes its list when connected, and
     * Behaviors immediately opens the behavior editor screen on top of this one.
     */
    private void show(Tab next) {
        finishInline();
        if (next != Tab.PRESETS && getFocused() == presetSearch) setFocused(null);
        tab = next;
        detail("", -1);
        if (next == Tab.PRESETS && connected) readPresets();
        if (next == Tab.BEHAVIORS) openBehaviors();
    }

    private void detail(String next, int index) {
        detail = next;
        detailIndex = index;
        scroll = 0;
    }

    /**
     * Shorthand for a plain clickable row with no icon and no secondary button.
     */
    private void row(String label, String value, Runnable action) {
        row(label, value, null, action, "", null);
    }

    private void row(String label, String value, ItemStack icon, Runnable action, String secondaryLabel,
            Runnable secondary) {
        // The action ignores the row rectangle, and a null action gives a row that cannot be
        // clicked.
        rows.add(new Row(label, value, icon, action == null ? null : box -> action.run(), secondaryLabel, secondary, null));
    }

    private void field(String label, String value, Function<String, String> validation, Consumer<String> accept) {
        field(label, value, value, validation, accept);
    }

    /**
     * display is the text shown and value the editor's initial text; a blank display reads
     * "Default". Blank input commits null, which callers treat as clearing. Otherwise the stripped
     * text goes through validation, and whatever it returns, or throws, decides what accept
     * receives.
     */
    private void field(String label, String display, String value, Function<String, String> validation,
            Consumer<String> accept) {
        rows.add(new Row(label, display.isBlank() ? "Default" : display, null, box -> inline(box, value,
                text -> {
                    accept.accept(text.isBlank() ? null : validation.apply(text.strip()));
                    changed();
                }), "", null, null));
    }

    /**
     * The row shows checked and accept receives its inverse, so each click toggles against the
     * value drawn in that frame.
     */
    private void check(String label, boolean checked, Consumer<Boolean> accept) {
        rows.add(new Row(label, "", null, box -> {
            accept.accept(!checked);
            changed();
        }, "", null, checked));
    }

    /**
     * Loading a plain item this way also drops any behavior program.
     */
    private void replace(ItemDraft next) {
        replace(next, BehaviorProgram.EMPTY);
    }

    /**
     * Clears prototypeId only when the item type differs, so the prototype is recomputed on the
     * next frame; then the Item tab is shown.
     */
    private void replace(ItemDraft next, BehaviorProgram program) {
        draft = next;
        behavior = program;
        if (!draft.itemId().equals(prototypeId)) prototypeId = null;
        changed();
        show(Tab.ITEM);
    }

    private void openBehaviors() {
        // While disconnected or unauthorized every behavior feature is allowed in the editor;
        // otherwise each one follows its capability flag. The callback replaces behavior with the
        // edited program.
        boolean local = !connected || StudioClient.unauthorized();
        Minecraft.getInstance().gui.setScreen(new StudioBehaviorsScreen(this, behavior,
                local || commandCapable, local || advancedCapable, local || mobTargetsCapable,
                local || areaParticlesCapable, false, StudioBehaviorsScreen.Subject.ITEM, program -> {
            behavior = program;
            changed();
        }));
    }

    private void behaviorRows() {
        int chains = behavior.rules().size();
        row("Edit behaviors", chains + (chains == 1 ? " chain" : " chains"), this::openBehaviors);
        if (chains > 0) {
            // A uses value of 0 displays as Unlimited; these info rows have no action.
            row("Uses", behavior.uses() == 0 ? "Unlimited" : Integer.toString(behavior.uses()), null);
            row("Cooldown", behavior.cooldownTicks() + " ticks", null);
        }
    }

    /**
     * Without behavior rules the item expression goes out as request 7; with rules, the helper
     * capabilities are checked first and request 13 adds the encoded program.
     */
    private void giveItem() {
        if (behavior.rules().isEmpty()) send(StudioClient.ITEM_GRANT, StudioProductData.expression(draft));
        else {
            requireBehaviors();
            send(StudioClient.BEHAVIOR_GRANT, StudioProductData.expression(draft), BehaviorCodec.encode(behavior));
        }
    }

    /**
     * Throws IllegalArgumentException, which perform shows as status, when behaviors are not
     * supported, or when the program contains commands and commands are not supported.
     */
    private void requireBehaviors() {
        if (!behaviorCapable) throw new IllegalArgumentException("Behavior helper unavailable");
        if (!commandCapable && behavior.hasCommands())
            throw new IllegalArgumentException("Command helper unavailable");
    }

    /**
     * Runs after every edit: the draft icon and cached name text are rebuilt, and any earlier
     * error status is cleared.
     */
    private void changed() {
        icons.invalidateDraft();
        editableNames.clear();
        if (error) status(false, "");
    }

    /**
     * A null message is stored as an empty string.
     */
    private void status(boolean error, String message) {
        this.error = error;
        status = message == null ? "" : message;
    }

    /**
     * Only IllegalArgumentException is caught and turned into error status, using "Invalid value"
     * when it has no message; other exceptions pass through.
     */
    private void perform(Runnable action) {
        try {
            action.run();
        } catch (IllegalArgumentException invalid) {
            status(true, invalid.getMessage() == null ? "Invalid value" : invalid.getMessage());
        }
    }

    /**
     * Opens a picker dialog over this screen; an empty list reports an error status instead. The
     * chosen value runs the caller's action, then changed().
     */
    private void choose(String title, List<String> values, Function<String, ItemStack> icon,
            Consumer<String> accept) {
        if (values.isEmpty()) {
            status(true, "No registry entries available");
            return;
        }
        Minecraft.getInstance().gui.setScreen(new StudioDialog(this, title, values, icon, null,
                value -> {
            accept.accept(value);
            changed();
        }));
    }

    private void choose(String title, List<String> values, Consumer<String> accept) {
        choose(title, values, null, accept);
    }

    /**
     * Opens a text dialog over this screen; the confirmed text runs the caller's action, then
     * changed().
     */
    private void edit(String title, String initial, boolean multiline, Consumer<String> accept) {
        Minecraft.getInstance().gui.setScreen(new StudioDialog(this, title, initial, multiline,
                value -> {
            accept.accept(value);
            changed();
        }));
    }

    /**
     * Lists a registry's entries once per key and reuses them until connect clears the cache.
     */
    private <T> List<String> registryChoices(ResourceKey<? extends Registry<T>> key) {
        return registryChoices.computeIfAbsent(key, ignored -> StudioProductData.registry(key));
    }

    /**
     * Resolves a component's current SNBT. A "!"-prefixed key marks a removal and gives null even
     * when the base item has the component. Otherwise the draft's override wins over the prototype
     * value, and absent from both gives null.
     */
    private String effective(String id) {
        String key = StudioProductData.key(id);
        if (draft.components().containsKey("!" + key)) return null;
        return draft.components().getOrDefault(key, prototype.get(key));
    }

    /**
     * Writing a component always clears its removal marker; a null value drops the override so the
     * prototype value shows again.
     */
    private void set(String id, String value) {
        String key = StudioProductData.key(id);
        draft.components().remove("!" + key);
        if (value == null) draft.components().remove(key);
        else draft.components().put(key, Snbt.singleValue(value));
    }

    /**
     * Reads one field of a compound component from its effective value; null when the component or
     * field is absent.
     */
    private String part(String component, String field) {
        return StudioProductData.fields(effective(component)).get(field);
    }

    /**
     * Edits one field of a compound component, starting from its effective value, including one
     * inherited from the prototype. Nothing is written when the component is absent and the value
     * is null. A new component first gets its NEW_COMPOUNDS defaults: setting food's
     * can_always_eat on an item without food writes nutrition 4, saturation 0.3f and
     * can_always_eat. Clearing a field listed there restores its default instead of removing it.
     */
    private void setPart(String component, String field, String value) {
        String old = effective(component);
        if (old == null && value == null) return;
        Map<String, String> fields = StudioProductData.fields(old);
        if (old == null) fields.putAll(NEW_COMPOUNDS.getOrDefault(component, Map.of()));
        if (value == null) fields.remove(field);
        else fields.put(field, value);
        String required = NEW_COMPOUNDS.getOrDefault(component, Map.of()).get(field);
        if (required != null && value == null) fields.put(field, required);
        set(component, Snbt.compound(fields));
    }

    /**
     * Edits a whole component as one value; clearing it drops the override.
     */
    private void componentNumber(String label, String component, Function<String, String> validation) {
        field(label, StudioProductData.unquote(effective(component)), validation,
                value -> set(component, value));
    }

    /**
     * Edits one numeric field of a compound component through setPart.
     */
    private void numberPart(String label, String component, String tag, Function<String, String> validation) {
        field(label, StudioProductData.unquote(part(component, tag)), validation,
                value -> setPart(component, tag, value));
    }

    /**
     * The chosen id is quoted before storing; the × button appears only while the field has a
     * value and removes just that field.
     */
    private void registryPart(String label, String component, String tag, List<String> values) {
        row(label, StudioProductData.unquote(part(component, tag)), null,
                () -> choose(label, values, value -> setPart(component, tag, Snbt.quote(value))),
                "×", part(component, tag) == null ? null : () -> {
                    setPart(component, tag, null);
                    changed();
                });
    }

    /**
     * Values over 120 characters show as their first 119 plus an ellipsis. The × button appears
     * only when the draft itself overrides or removes the component, not when the value comes from
     * the prototype.
     */
    private void raw(String label, String component) {
        String key = StudioProductData.key(component);
        String value = effective(key);
        String display = value == null ? "Default"
                : value.length() <= 120 ? value : value.substring(0, 119) + "…";
        row(label, display, null,
                () -> edit(label + " SNBT", value == null ? "" : value, true,
                        text -> set(key, text.isBlank() ? null : Snbt.singleValue(text))),
                "×", draft.components().containsKey(key) || draft.components().containsKey("!" + key)
                        ? () -> {
                            set(key, null);
                            changed();
                        } : null);
    }

    private void itemRows() {
        // Changing the item type keeps all component overrides, while the New item row replaces
        // the whole draft and drops overrides and behaviors.
        row("Item type", StudioLabels.item(draft.itemId()), icons.item(draft.itemId()),
                () -> choose("Base item", itemIds, icons::item, draft::itemId), "", null);
        // Count accepts 1..99, and clearing it sets 1.
        field("Count", Integer.toString(draft.count()), whole(1, 99),
                value -> draft.count(value == null ? 1 : Integer.parseInt(value)));
        // The rendered stack supplies the shown names and the default glint state.
        ItemStack rendered = icons.gear(draft);
        nameField("Custom name", NAME, rendered.get(DataComponents.CUSTOM_NAME), true);
        nameField("Base display name", ITEM_NAME, rendered.get(DataComponents.ITEM_NAME), false);
        // Lore is rewritten only when the edited text differs from the converted original, so
        // confirming unchanged text keeps the stored SNBT; empty text removes the override.
        String lore = effective(LORE);
        row("Lore", StudioProductData.values(lore).size() + " lines", () -> {
            String initial = StudioText.loreFromSnbt(lore);
            edit("Lore (one line per line)", initial, true, lines -> {
                if (!initial.equals(lines)) set(LORE, lines.isEmpty() ? null : StudioText.loreToSnbt(lines));
            });
        });
        row("Rarity", StudioLabels.option(StudioProductData.unquote(effective("rarity"))),
                () -> choose("Rarity", List.of("common", "uncommon", "rare", "epic"),
                        rarity -> set("rarity", Snbt.quote(rarity))));
        // Without an override, the checkbox follows whether the rendered stack has foil.
        check("Enchantment glint",
                StudioProductData.flag(effective("enchantment_glint_override"), rendered.hasFoil()),
                value -> set("enchantment_glint_override", value.toString()));
        check("Hide tooltip", StudioProductData.flag(part("tooltip_display", "hide_tooltip"), false),
                value -> setPart("tooltip_display", "hide_tooltip", value.toString()));
        // Max stack size accepts 1..99.
        componentNumber("Max stack size", "max_stack_size", whole(1, 99));
        row("New item", "", () -> choose("New item", itemIds, icons::item, id -> replace(new ItemDraft(id))));
    }

    /**
     * The editable text is converted from SNBT once and kept in editableNames until the next
     * change. The displayed name prefers the rendered stack's component and otherwise parses the
     * raw SNBT. defaultItalic is true only for the custom name.
     */
    private void nameField(String label, String component, Component rendered, boolean defaultItalic) {
        String raw = effective(component);
        String editable = editableNames.computeIfAbsent(component, ignored -> StudioText.fromSnbt(raw, defaultItalic));
        Component name = rendered == null ? StudioText.component(raw, Component.empty()) : rendered;
        field(label, name.getString(), editable, Function.identity(),
                value -> set(component, value == null ? null : StudioText.toSnbt(value, defaultItalic)));
    }

    private void enchantmentRows() {
        // The first row toggles between enchantments and stored_enchantments, and the other rows
        // work on whichever is selected. Each existing entry becomes a level field accepting
        // 1..255, and clearing it passes level 0, which removes the entry.
        boolean stored = detail.equals("stored");
        row(stored ? "Stored enchantments" : "Active enchantments",
                stored ? "Enchanted books" : "Equipment and items", () -> detail(stored ? "" : "stored", -1));
        String component = stored ? "stored_enchantments" : "enchantments";
        row("Add enchantment", "",
                () -> choose("Enchantment", registryChoices(Registries.ENCHANTMENT),
                        id -> addEnchantment(component, id)));
        StudioProductData.fields(effective(component)).forEach((id, level) -> {
            String enchantment = Snbt.resourceId(id);
            field(StudioLabels.option(enchantment), level, whole(1, 255), value ->
                    enchant(component, enchantment, value == null ? 0 : Integer.parseInt(value)));
        });
    }

    /**
     * Ids are compared after Snbt.resourceId normalization, so an enchantment already present
     * keeps its level instead of being reset to 1.
     */
    private void addEnchantment(String component, String id) {
        Map<String, String> current = StudioProductData.fields(effective(component));
        if (current.keySet().stream().noneMatch(name -> Snbt.resourceId(name).equals(id)))
            enchant(component, id, 1);
    }

    /**
     * Rebuilds the map with normalized keys in their original order, then level 0 deletes the
     * entry and any other level sets it. Example: a single entry for an id at level 3, given level
     * 0, becomes an empty compound.
     */
    private void enchant(String component, String id, int level) {
        Map<String, String> entries = new LinkedHashMap<>();
        StudioProductData.fields(effective(component)).forEach((name, value) ->
                entries.put(Snbt.resourceId(name), value)); if (level == 0) entries.remove(id);
        else entries.put(id, Integer.toString(level));
        set(component, Snbt.compound(entries));
    }

    private void modifierRows() {
        List<String> modifiers = StudioProductData.values(effective(MODIFIERS));
        // A detailIndex inside the list shows the editor for that one modifier; an index past the
        // end falls back to the overview.
        if (detailIndex >= 0 && detailIndex < modifiers.size()) {
            int index = detailIndex; Map<String, String> modifier = StudioProductData.fields(modifiers.get(index));
            row("← Attributes", "", () -> detail("", -1));
            row("Attribute", StudioLabels.option(StudioProductData.unquote(modifier.get("type"))),
                    () -> choose("Attribute", registryChoices(Registries.ATTRIBUTE),
                            value -> changeModifier(index, "type", Snbt.quote(value))));
            // The amount accepts any finite double, and clearing it writes 0.0.
            field("Amount", StudioProductData.unquote(modifier.get("amount")),
                    real(-Double.MAX_VALUE, Double.MAX_VALUE), value ->
                            changeModifier(index, "amount", value == null ? "0.0" : value));
            row("Operation", StudioLabels.option(StudioProductData.unquote(modifier.get("operation"))),
                    () -> choose("Modifier operation", ModifierDraft.OPERATIONS,
                            value -> changeModifier(index, "operation", Snbt.quote(value))));
            // A missing slot shows as "any", and choosing "any" removes the slot field.
            row("Slot", StudioLabels.option(StudioProductData.unquote(modifier.getOrDefault("slot", "\"any\""))),
                    () -> choose("Apply in slot", Arrays.stream(EquipmentSlotGroup.values())
                            .map(EquipmentSlotGroup::getSerializedName).toList(),
                            value -> changeModifier(index, "slot", value.equals("any") ? null : Snbt.quote(value))));
            // The ID is normalized and quoted by validation; clearing it throws, so the entry
            // always keeps an id.
            field("Modifier ID", StudioProductData.unquote(modifier.get("id")),
                    value -> Snbt.quote(Snbt.resourceId(value)), value -> {
                        if (value == null) throw new IllegalArgumentException("Modifier ID is required");
                        changeModifier(index, "id", value);
                    });
            row("Modifier SNBT", "", () -> edit("Modifier SNBT", modifiers.get(index), true,
                    value -> changeListEntry(MODIFIERS, index, Snbt.compound(Snbt.readCompound(value)))));
            return;
        }
        // A new modifier gets the id neststudio:<attribute path>_<n> with the lowest free n;
        // adding minecraft:armor while neststudio:armor_1 exists gives neststudio:armor_2. It
        // starts at amount 0.0, add_value, any slot, and opens in the detail view.
        row("Add attribute modifier", "", () -> choose("Attribute", registryChoices(Registries.ATTRIBUTE), type -> {
            List<String> list = StudioProductData.values(effective(MODIFIERS));
            String prefix = "neststudio:" + type.substring(type.indexOf(':') + 1) + "_";
            HashSet<String> ids = new HashSet<>();
            for (String entry : list)
                ids.add(StudioProductData.unquote(StudioProductData.fields(entry).get("id")));
            int suffix = 1;
            while (ids.contains(prefix + suffix)) suffix++;
            String id = prefix + suffix;
            list.add(Snbt.compound(Map.of("type", Snbt.quote(type), "id", Snbt.quote(id),
                    "amount", "0.0", "operation", "\"add_value\"", "slot", "\"any\"")));
            set(MODIFIERS, Snbt.list(list));
            detail("modifier", list.size() - 1);
        }));
        for (int i = 0; i < modifiers.size(); i++) {
            int index = i; Map<String, String> fields = StudioProductData.fields(modifiers.get(i));
            String name = StudioLabels.option(StudioProductData.unquote(fields.get("type")));
            String description = fields.getOrDefault("amount", "0") + " · "
                    + StudioProductData.unquote(fields.getOrDefault("slot", "\"any\""));
            row(name, description, null, () -> detail("modifier", index),
                    "×", () -> changeListEntry(MODIFIERS, index, null));
        }
    }

    /**
     * Rewrites one field of the modifier at index; a null value removes that field.
     */
    private void changeModifier(int index, String field, String value) {
        Map<String, String> modifier = StudioProductData.fields(StudioProductData.values(effective(MODIFIERS)).get(index));
        if (value == null) modifier.remove(field); else modifier.put(field, value);
        changeListEntry(MODIFIERS, index, Snbt.compound(modifier));
    }

    /**
     * Reads the effective list, so editing an inherited list writes the whole edited list as an
     * override; a null next deletes the entry.
     */
    private void changeListEntry(String component, int index, String next) {
        List<String> values = StudioProductData.values(effective(component));
        if (next == null) values.remove(index);
        else values.set(index, next);
        set(component, Snbt.list(values));
        changed();
    }

    private void combatRows() {
        // The charged-projectiles sub-page replaces the whole combat list.
        if (detail.equals("projectiles")) { projectileRows(); return; }
        // Bounds per field: damage and repair cost from 0, max durability from 1, and attack
        // charge within 0..1.
        componentNumber("Damage taken", "damage", whole(0, Integer.MAX_VALUE));
        componentNumber("Max durability", "max_damage", whole(1, Integer.MAX_VALUE));
        unit("Unbreakable", "unbreakable");
        componentNumber("Repair cost", "repair_cost", whole(0, Integer.MAX_VALUE));
        numberPart("Durability per hit", "weapon", "item_damage_per_attack", whole(0, Integer.MAX_VALUE));
        numberPart("Disable shields · sec", "weapon", "disable_blocking_for_seconds",
                real(0, Double.MAX_VALUE));
        componentNumber("Minimum attack charge", "minimum_attack_charge", real(0, 1));
        // × appears only while the draft itself sets a damage type and then clears the override.
        row("Damage type", StudioLabels.option(StudioProductData.unquote(effective("damage_type"))),
                null, () -> choose("Damage type", registryChoices(Registries.DAMAGE_TYPE),
                value -> set("damage_type", Snbt.quote(value))), "×",
                draft.components().containsKey("minecraft:damage_type")
                        ? () -> { set("damage_type", null); changed(); } : null);
        // Reach values and hitbox margin accept 0..64.
        numberPart("Min attack reach", "attack_range", "min_reach", real(0, 64));
        numberPart("Max attack reach", "attack_range", "max_reach", real(0, 64));
        numberPart("Min creative reach", "attack_range", "min_creative_reach", real(0, 64));
        numberPart("Max creative reach", "attack_range", "max_creative_reach", real(0, 64));
        numberPart("Hitbox margin", "attack_range", "hitbox_margin", real(0, 64));
        numberPart("Tool mining speed", "tool", "default_mining_speed", real(0, Double.MAX_VALUE));
        numberPart("Tool damage per block", "tool", "damage_per_block", whole(0, Integer.MAX_VALUE));
        raw("Tool rules", "tool"); raw("Shield behavior", "blocks_attacks");
        raw("Kinetic weapon", "kinetic_weapon"); raw("Piercing weapon", "piercing_weapon");
        raw("Damage resistance", "damage_resistant");
        row("Charged projectiles", StudioProductData.values(effective("charged_projectiles")).size() + " items",
                () -> detail("projectiles", -1));
    }

    /**
     * Presence toggle: checking writes an empty compound, and unchecking writes a removal marker
     * so the component is off even when the base item has it.
     */
    private void unit(String label, String component) {
        check(label, effective(component) != null, checked -> {
            if (checked) set(component, "{}");
            else removeComponent(component);
        });
    }

    /**
     * Drops any override and records a "!" removal marker, which effective reports as absent.
     */
    private void removeComponent(String component) {
        String id = StudioProductData.key(component);
        draft.components().remove(id);
        draft.components().put("!" + id, "{}");
    }

    private void projectileRows() {
        // Add reads the current list when the pick is accepted, not the list captured for this
        // frame.
        row("← Combat", "", () -> detail("", -1));
        List<String> projectiles = StudioProductData.values(effective("charged_projectiles"));
        row("Add projectile", "", () -> choose("Projectile item", itemIds, icons::item, itemId -> {
            List<String> list = StudioProductData.values(effective("charged_projectiles"));
            list.add(new ItemDraft(itemId).snbt());
            set("charged_projectiles", Snbt.list(list));
        }));
        unit("Intangible projectile", "intangible_projectile");
        for (int i = 0; i < projectiles.size(); i++) {
            int index = i; String data = projectiles.get(i);
            String id = StudioProductData.unquote(StudioProductData.fields(data).get("id"));
            // Each entry is labeled by its item id, or by its position when the id is blank;
            // editing accepts SNBT or a /give expression and stores the parsed stack's SNBT.
            row(id.isBlank() ? "Projectile " + (i + 1) : StudioLabels.item(id), "", icons.item(id),
                    () -> edit("Projectile item SNBT or /give", data, true, next ->
                            changeListEntry("charged_projectiles", index, ItemDraft.parseExpression(next).snbt())),
                    "×", () -> changeListEntry("charged_projectiles", index, null));
        }
        raw("All projectiles SNBT", "charged_projectiles");
    }

    private void consumableRows() {
        if (detail.equals("potion_effects")) { potionEffectRows(); return; }
        numberPart("Food nutrition", "food", "nutrition", whole(0, Integer.MAX_VALUE));
        numberPart("Food saturation", "food", "saturation", real(0, Double.MAX_VALUE));
        check("Can always eat", StudioProductData.flag(part("food", "can_always_eat"), false),
                value -> setPart("food", "can_always_eat", value.toString()));
        // Enabling also adds a default food compound when there is none; disabling marks both food
        // and consumable as removed.
        check("Consumable", effective("consumable") != null, enabled -> {
            if (enabled) {
                if (effective("food") == null) set("food", Snbt.compound(NEW_COMPOUNDS.get("food")));
                set("consumable", "{}");
            } else {
                removeComponent("food"); removeComponent("consumable");
            }
        });
        numberPart("Use time · sec", "consumable", "consume_seconds", real(0, Double.MAX_VALUE));
        registryPart("Use animation", "consumable", "animation", ANIMATIONS);
        registryPart("Use sound", "consumable", "sound", registryChoices(Registries.SOUND_EVENT));
        // Consume particles default to on when the field is absent.
        check("Use particles", StudioProductData.flag(part("consumable", "has_consume_particles"), true),
                value -> setPart("consumable", "has_consume_particles", value.toString()));
        // Each added effect becomes its own apply_effects entry holding a single default effect.
        row("Add effect when used", "", () -> choose("Effect", registryChoices(Registries.MOB_EFFECT), id -> {
            List<String> effects = StudioProductData.values(part("consumable", "on_consume_effects"));
            effects.add(Snbt.compound(Map.of("type", "\"minecraft:apply_effects\"", "effects",
                    Snbt.list(List.of(effect(id))))));
            setPart("consumable", "on_consume_effects", Snbt.list(effects));
        }));
        raw("Use actions", "consumable");
        row("Remainder item", StudioLabels.item(StudioProductData.unquote(
                StudioProductData.fields(effective("use_remainder")).get("id"))),
                () -> choose("Use remainder item", itemIds, icons::item,
                        id -> set("use_remainder", new ItemDraft(id).snbt())));
        // Use cooldown must be at least 0.001 seconds.
        numberPart("Use cooldown · sec", "use_cooldown", "seconds", real(0.001, Double.MAX_VALUE));
        field("Cooldown group", StudioProductData.unquote(part("use_cooldown", "cooldown_group")),
                value -> Snbt.quote(Snbt.resourceId(value)),
                value -> setPart("use_cooldown", "cooldown_group", value));
        registryPart("Base potion", "potion_contents", "potion", registryChoices(Registries.POTION));
        // StudioProductData.color validates and converts the typed color.
        field("Potion color", StudioProductData.unquote(part("potion_contents", "custom_color")),
                StudioProductData::color, value -> setPart("potion_contents", "custom_color", value));
        componentNumber("Potion duration scale", "potion_duration_scale",
                real(0, Float.MAX_VALUE));
        // Opens the sub-page listing custom potion effects.
        row("Custom potion effects", StudioProductData.values(part("potion_contents", "custom_effects")).size()
                + " effects", () -> detail("potion_effects", -1));
        raw("Death protection", "death_protection"); raw("Use effects", "use_effects");
        raw("Suspicious stew effects", "suspicious_stew_effects");
    }

    private void potionEffectRows() {
        String field = "custom_effects";
        List<String> effects = StudioProductData.values(part("potion_contents", field));
        // As for modifiers, a valid detailIndex edits one effect and anything else shows the list.
        if (detailIndex >= 0 && detailIndex < effects.size()) {
            int index = detailIndex; Map<String, String> effect = StudioProductData.fields(effects.get(index));
            row("← Potion effects", "", () -> detail("potion_effects", -1));
            row("Effect", StudioLabels.option(StudioProductData.unquote(effect.get("id"))),
                    () -> choose("Effect", registryChoices(Registries.MOB_EFFECT),
                            id -> changeEffect(index, "id", Snbt.quote(id))));
            // Duration accepts -1 or more, and the amplifier 0..255.
            field("Duration in ticks (-1 infinite)", StudioProductData.unquote(effect.get("duration")),
                    whole(-1, Integer.MAX_VALUE), value -> changeEffect(index, "duration", value));
            field("Amplifier (0 = level I)", StudioProductData.unquote(effect.get("amplifier")),
                    whole(0, 255), value -> changeEffect(index, "amplifier", value));
            // Without its own value, show_icon follows show_particles, so its checkbox defaults to
            // the particles state.
            boolean particles = StudioProductData.flag(effect.get("show_particles"), true);
            check("Ambient", StudioProductData.flag(effect.get("ambient"), false),
                    value -> changeEffect(index, "ambient", value.toString()));
            check("Show particles", particles,
                    value -> changeEffect(index, "show_particles", value.toString()));
            check("Show icon", StudioProductData.flag(effect.get("show_icon"), particles),
                    value -> changeEffect(index, "show_icon", value.toString()));
            return;
        }
        row("← Consumables", "", () -> detail("", -1));
        // The new effect is appended, and its editor opens at once through its index.
        row("Add potion effect", "", () -> choose("Effect", registryChoices(Registries.MOB_EFFECT), id -> {
            List<String> next = StudioProductData.values(part("potion_contents", field)); next.add(effect(id));
            setPart("potion_contents", field, Snbt.list(next)); detail("potion_effects", next.size() - 1);
        }));
        for (int i = 0; i < effects.size(); i++) {
            int index = i; Map<String, String> effect = StudioProductData.fields(effects.get(i));
            row(StudioLabels.option(StudioProductData.unquote(effect.get("id"))),
                    effect.getOrDefault("duration", "0") + " ticks", null,
                    () -> detail("potion_effects", index), "×", () -> {
                        List<String> next = StudioProductData.values(part("potion_contents", field));
                        next.remove(index); setPart("potion_contents", field, Snbt.list(next)); changed();
                    });
        }
    }

    /**
     * A new effect lasts 200 ticks at amplifier 0.
     */
    private static String effect(String id) {
        return Snbt.compound(Map.of("id", Snbt.quote(id), "duration", "200", "amplifier", "0"));
    }

    /**
     * Rewrites one field of the custom effect at index; a null value removes that field.
     */
    private void changeEffect(int index, String key, String value) {
        List<String> effects = StudioProductData.values(part("potion_contents", "custom_effects"));
        Map<String, String> entry = StudioProductData.fields(effects.get(index));
        if (value == null) entry.remove(key);
        else entry.put(key, value);
        effects.set(index, Snbt.compound(entry));
        setPart("potion_contents", "custom_effects", Snbt.list(effects));
    }

    private void appearanceRows() {
        String model = StudioProductData.unquote(effective("item_model"));
        // The × button appears only when the draft itself sets item_model.
        row("Item model", model, null, () -> {
            choose("Item model", StudioProductData.models(), this::modelIcon,
                    value -> set("item_model", Snbt.quote(value)));
        }, "×", draft.components().containsKey("minecraft:item_model")
                ? () -> {
                    set("item_model", null);
                    changed();
                } : null);
        // The model can also be typed as an id, which is normalized and quoted.
        field("Item model ID", model, value -> Snbt.quote(Snbt.resourceId(value)),
                value -> set("item_model", value));
        raw("Custom model data", "custom_model_data");
        registryPart("Armor trim pattern", "trim", "pattern", registryChoices(Registries.TRIM_PATTERN));
        registryPart("Armor trim material", "trim", "material", registryChoices(Registries.TRIM_MATERIAL));
        field("Dye color", StudioProductData.unquote(effective("dyed_color")),
                StudioProductData::color, value -> set("dyed_color", value));
        registryPart("Equipment slot", "equippable", "slot", Arrays.stream(EquipmentSlot.values())
                .map(EquipmentSlot::getSerializedName).toList());
        registryPart("Equip sound", "equippable", "equip_sound", registryChoices(Registries.SOUND_EVENT));
        field("Equipment asset", StudioProductData.unquote(part("equippable", "asset_id")),
                value -> Snbt.quote(Snbt.resourceId(value)), value -> setPart("equippable", "asset_id", value));
        check("Equip on interaction", StudioProductData.flag(part("equippable", "equip_on_interact"), false),
                value -> setPart("equippable", "equip_on_interact", value.toString()));
        // Damage on hurt defaults to on when the field is absent.
        check("Damage when hurt", StudioProductData.flag(part("equippable", "damage_on_hurt"), true),
                value -> setPart("equippable", "damage_on_hurt", value.toString()));
        unit("Elytra-style gliding", "glider"); raw("Equipment options", "equippable");
        raw("Head profile or texture", "profile"); raw("Banner patterns", "banner_patterns");
        raw("Tooltip style", "tooltip_style"); raw("Tooltip hidden components", "tooltip_display");
    }

    /**
     * Each model preview is a paper stack with the item_model override, built once per model id.
     */
    private ItemStack modelIcon(String model) {
        return modelIcons.computeIfAbsent(model, which -> {
            ItemDraft item = new ItemDraft("paper");
            item.components().put("minecraft:item_model", Snbt.quote(which));
            return StudioProductData.preview(item, icons.item("minecraft:paper"));
        });
    }

    private void componentRows() {
        row("Set component", "", () -> choose("Item component", componentIds, componentName -> {
            String initial = effective(componentName);
            // The SNBT dialog is deferred with schedule, so it opens after the picker callback
            // returns; blank text clears the override.
            Minecraft.getInstance().schedule(() -> edit(componentName + " SNBT",
                    initial == null ? "" : initial, true,
                    value -> set(componentName, value.isBlank() ? null : value)));
        }));
        row("Remove a built-in component", "",
                () -> choose("Removed component", componentIds, componentName ->
                        removeComponent(componentName)));
        // Replaces every override, including removal markers, with the entries parsed from the
        // edited compound.
        row("All overrides SNBT", draft.components().size() + " overrides",
                () -> edit("Item component overrides SNBT", Snbt.compound(draft.components()), true,
                        value -> {
                            Map<String, String> next = StudioProductData.patch(value);
                            draft.components().clear();
                            draft.components().putAll(next);
                        }));
        // Reparses the whole stack but keeps the current behavior program.
        row("Full item stack SNBT", "", () -> edit("Item stack SNBT", draft.snbt(), true,
                value -> replace(ItemDraft.parseExpression(value), behavior)));
        for (Map.Entry<String, String> component : draft.components().entrySet()) {
            String key = component.getKey(); String value = component.getValue();
            // Removal markers show as "Removed", and their × drops the marker; real overrides get
            // raw rows keyed by their full key.
            if (key.startsWith("!")) row(StudioLabels.option(key.substring(1)), "Removed", null, null,
                    "×", () -> {
                        draft.components().remove(key); changed();
                    });
            else raw(StudioLabels.option(key), key);
        }
    }

    private void presetRows() {
        // Saving is offered only while connected and idle, and needs a non-blank name. A program
        // equal to EMPTY saves with request 9; otherwise the capabilities are checked and request
        // 14 adds the encoded program.
        row("Save item preset", "", connected && !busy ? () -> edit("Preset name", "", false, name -> {
            if (name.isBlank()) throw new IllegalArgumentException("Enter a preset name");
            if (behavior.equals(BehaviorProgram.EMPTY))
                send(StudioClient.ITEM_SAVE, name.strip(), StudioProductData.expression(draft));
            else {
                requireBehaviors();
                send(StudioClient.BEHAVIOR_SAVE, name.strip(), StudioProductData.expression(draft), BehaviorCodec.encode(behavior));
            }
        }) : null);
        row("Refresh presets", "", connected && !busy ? this::readPresets : null);
        List<String> matches = presetSearch.filter(presets);
        // The empty-list label tells apart no connection, no presets and no search matches.
        if (matches.isEmpty())
            row(!connected ? "Nest helper unavailable"
                    : presets.isEmpty() ? "No item presets" : "No matches", "", null);
        else for (String preset : matches) row(preset, "Load", null,
                busy ? null : () -> send(behaviorCapable ? StudioClient.BEHAVIOR_LOAD : StudioClient.ITEM_LOAD, preset), "×",
                busy ? null : () -> choose("Delete “" + preset + "”?", List.of("Delete"),
                        ignored -> send(StudioClient.ITEM_DELETE, preset)));
    }

    private void copyCommand() {
        perform(() -> {
            Minecraft client = Minecraft.getInstance();
            // Uses @p when there is no local player.
            String player = client.player == null ? "@p" : client.player.getGameProfile().name();
            client.keyboardHandler.setClipboard("/give " + player + " "
                    + StudioProductData.expression(draft));
            status(false, behavior.rules().isEmpty() ? "Copied" : "Base item copied");
        });
    }

    private void readPresets() {
        // Blank lines are dropped, and each remaining line of the reply is a preset name; this
        // request does not touch busy.
        StudioClient.request(StudioClient.ITEM_LIST, (success, payload) -> {
            if (success) presets = payload.lines().filter(line -> !line.isBlank()).toList();
            else status(true, payload);
        });
    }

    /**
     * Only one request may be in flight. When the reply is the failure "Use base item import", 16
     * retries as 12 and 15 as 10 with the same arguments, and busy has already been cleared so the
     * retry goes through. Replies to 10 and 12 parse as an item expression; 15 and 16 decode an
     * item document with behaviors; any other success shows the payload, and 9, 14 and 11 also
     * refresh the preset list.
     */
    private void send(int op, String... args) {
        if (busy) return;
        busy = true;
        StudioClient.request(op, (success, payload) -> {
            busy = false;
            if (!success) {
                if (payload.equals(BehaviorCodec.BASE_ITEM_REQUIRED)) {
                    if (op == StudioClient.BEHAVIOR_HELD) send(StudioClient.ITEM_HELD);
                    else if (op == StudioClient.BEHAVIOR_LOAD) send(StudioClient.ITEM_LOAD, args);
                    else status(true, payload);
                    return;
                }
                status(true, payload);
                return;
            }
            if (op == StudioClient.ITEM_LOAD || op == StudioClient.ITEM_HELD) {
                perform(() -> {
                    replace(ItemDraft.parseExpression(payload));
                    status(false, op == StudioClient.ITEM_HELD ? "Held item imported" : "Preset loaded");
                });
            } else if (op == StudioClient.BEHAVIOR_LOAD || op == StudioClient.BEHAVIOR_HELD) {
                perform(() -> {
                    BehaviorCodec.ItemDocument doc = BehaviorCodec.decodeItem(payload);
                    replace(ItemDraft.parseExpression(doc.expression()), doc.behavior());
                    status(false, op == StudioClient.BEHAVIOR_HELD ? "Held item imported" : "Preset loaded");
                });
            } else {
                status(false, payload);
                if (op == StudioClient.ITEM_SAVE || op == StudioClient.BEHAVIOR_SAVE || op == StudioClient.ITEM_DELETE) readPresets();
            }
        }, args);
    }

    /**
     * Validation that StudioProductData.integer applies within min..max.
     */
    private static Function<String, String> whole(int min, int max) {
        return text -> StudioProductData.integer(text, min, max);
    }

    /**
     * Validation that StudioProductData.decimal applies within min..max.
     */
    private static Function<String, String> real(double min, double max) {
        return text -> StudioProductData.decimal(text, min, max);
    }

}
