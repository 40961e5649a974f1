/*
 * Drives the client screen for designing a mob spawn egg. A tabbed sidebar picks a section, and
 * each frame that section rebuilds a list of clickable rows from the current draft. Row actions
 * open dialogs or inline editors whose callbacks change the draft and then refresh the cached item
 * icons and the 3D mob preview. The root EggDraft holds the top mob, and the mounts stack records
 * the parent mobs while a rider is edited, so mob always names the mob on screen. Server work goes
 * through numbered StudioClient requests that share one busy flag, and capability flags gathered
 * in connect decide which tabs and actions are offered. Drops and AI settings are stored as rules
 * inside the mob's BehaviorProgram, and every change builds a fresh program.
 */
package net.evdetec.eggstudio;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.melnonix.studio.behavior.BehaviorCatalog;
import net.melnonix.studio.behavior.BehaviorCodec;
import net.melnonix.studio.behavior.BehaviorProgram;
import net.melnonix.studio.behavior.MobBehaviorCodec;
import net.evdetec.eggstudio.model.AttributeDraft;
import net.evdetec.eggstudio.model.EffectDraft;
import net.evdetec.eggstudio.model.EggDraft;
import net.evdetec.eggstudio.model.ItemDraft;
import net.evdetec.eggstudio.model.MobDraft;
import net.evdetec.eggstudio.model.MobOptions;
import net.evdetec.eggstudio.model.ModifierDraft;
import net.evdetec.eggstudio.model.Snbt;
import net.evdetec.eggstudio.model.StudioShare;

final class StudioScreen extends PanelScreen {
    /**
     * Sidebar sections. label is the button text, and the declaration order is the order in which
     * the sidebar lists them.
     */
    private enum Tab {
        MOB("Mob"), EQUIPMENT("Equipment"), BEHAVIORS("Behaviors"), AI("AI"), PHASES("Phases"),
        ATTRIBUTES("Attributes"), EFFECTS("Effects"), RIDERS("Riders"), ADVANCED("Advanced"),
        PRESETS("Presets"), DROPS("Drops");

        final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    /**
     * One entry of the row list rebuilt every frame. edit runs when the row box is clicked, and a
     * null edit makes the row read-only. other, with otherLabel, draws a small button on the
     * right. A non-null checked draws a checkbox instead of the value text. A non-null icon
     * reserves an icon inset even when the stack is empty.
     */
    private record Row(String label, String value, int valueColor, ItemStack icon, Runnable edit,
            String otherLabel, Runnable other, Boolean checked) {
    }

    /**
     * One drop decoded from a mob_loot_drop block. chance keeps the stored percent text as written
     * and is not parsed.
     */
    private record Drop(ItemDraft item, String chance) {
    }

    /**
     * TABS lists every section. DESIGN_TABS leaves out Drops, and VANILLA_TABS also leaves out AI
     * and Phases. drawNavigation picks one of the three lists from the current capabilities.
     */
    private static final List<Tab> TABS = List.of(Tab.values());
    private static final List<Tab> DESIGN_TABS = TABS.stream().filter(tab -> tab != Tab.DROPS).toList();
    private static final List<Tab> VANILLA_TABS = DESIGN_TABS.stream()
            .filter(tab -> tab != Tab.AI && tab != Tab.PHASES).toList();
    /**
     * DEFAULT_STATE colors row values equal to the word Default and heart counts of zero or less.
     * HEALTH_COLOR colors the max-health count.
     */
    private static final int DEFAULT_STATE = 0xFF9CA3AF;
    private static final int HEALTH_COLOR = 0xFFFF7B7B;
    /**
     * Trigger id and block id under which AI settings live inside the mob's behavior program.
     * aiSettings reads them and replaceAiSettings writes them.
     */
    private static final String AI_TRIGGER = "mob_ai";
    private static final String AI_SETTINGS = "mob_ai_settings";
    private static final Identifier HEALTH_HEART =
            Identifier.withDefaultNamespace("hud/heart/full");
    private static final Identifier ABSORPTION_HEART =
            Identifier.withDefaultNamespace("hud/heart/absorbing_full");
    /**
     * Entity NBT flag keys mapped to row labels. ordered keeps insertion order, so the Mob tab
     * lists the flags in this order.
     */
    private static final Map<String, String> FLAGS = ordered(
            "CustomNameVisible", "Show name", "NoAI", "Disable AI", "NoGravity", "Disable gravity",
            "PersistenceRequired", "Prevent despawning", "Silent", "Silent", "Invulnerable",
            "Invulnerable", "Glowing", "Glowing", "CanPickUpLoot", "Pick up loot",
            "LeftHanded", "Left-handed");

    /**
     * The egg being edited. mob starts as its root mob and is swapped by enter, by the Mount
     * button and by replace. Tabs edit mob, and only the egg item rows and footer actions use
     * draft directly.
     */
    private EggDraft draft = EggDraft.create("zombie");
    /**
     * Stack of parent mobs from the root down to the parent of mob. It is empty while the root mob
     * is edited, and its size is the rider depth shown in the header.
     */
    private final List<MobDraft> mounts = new ArrayList<>();
    private MobDraft mob = draft.mob();
    private Tab tab = Tab.MOB;
    /**
     * State of the nested views. slot is the open equipment key; attribute, modifier and effect
     * are the open detail entries; dropIndex is the open drop, where -1 means the drop list.
     * resetSection clears all of them.
     */
    private String slot;
    private AttributeDraft attribute;
    private ModifierDraft modifier;
    private EffectDraft effect;
    private int dropIndex = -1;
    /**
     * Cache key for dropPreviews, compared by identity. Every drop or AI change stores a new
     * BehaviorProgram, so any such change forces the decoded list to be rebuilt.
     */
    private BehaviorProgram dropPreviewProgram;
    private List<Drop> dropPreviews = List.of();
    private List<String> eggMobs = List.of();
    private List<String> presets = List.of();
    /**
     * Maps a public preset name to its public id. The case-insensitive order makes a name match
     * whatever letter case the server's listing uses.
     */
    private final Map<String, String> publicPresets = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private boolean publicPresetsCapable;
    private boolean publicPresetsReady;
    private boolean sharingPresets;
    private PresetSearch presetSearch;
    /**
     * Id lists built lazily by registry(), one per registry key. connect clears them whenever a
     * connection succeeds, so the choices follow the server's registries.
     */
    private final Map<ResourceKey<?>, List<String>> registryChoices = new HashMap<>();
    /**
     * Capability flags are set from the capability reply in connect. They stay false until that
     * reply arrives, which hides the tabs and actions that depend on them.
     */
    private boolean connected;
    private boolean mobBehaviorCapable;
    private boolean itemBehaviorCapable;
    private boolean commandCapable;
    private boolean advancedCapable;
    private boolean mobTargetsCapable;
    private boolean areaParticlesCapable;
    private boolean mobDesignCapable;
    private boolean inventoryImportCapable;
    private boolean mobDropsCapable;
    /**
     * Shared by every server request. While it is true, request and send ignore new calls and
     * several buttons are disabled, so at most one request is in flight at a time.
     */
    private boolean busy;
    private String status = "";
    private boolean error;
    /**
     * Layout rectangles recorded while drawing and read by the mouse handlers. They are recomputed
     * every frame, and modelBounds is null whenever no model is drawn.
     */
    private Rect viewport;
    private Rect navigationBounds;
    private Rect modelBounds;
    /**
     * Set only while a row's edit action runs, so that edit can open an inline editor over that
     * row's value area.
     */
    private Rect rowEditBounds;
    private StudioEquipmentGrid.Layout equipmentLayout;
    /**
     * True from a right click on the model until the button is released. While it is set, drags
     * rotate the preview instead of reaching other widgets.
     */
    private boolean rotatingModel;
    /**
     * scroll is the index of the first visible row. rowsShown and rowCount, taken from the last
     * drawRows, bound it when the mouse wheel scrolls.
     */
    private int scroll;
    private int rowsShown;
    private int rowCount;
    private int navigationScroll;
    private int navigationMaxScroll;
    private final List<Row> rows = new ArrayList<>();
    private final StudioItemIcons icons = new StudioItemIcons();
    private final StudioMobPreview mobPreview = new StudioMobPreview();

    StudioScreen() {
        super("Nest Studio · Mobs");
    }

    /**
     * Runs again on every resize or reopen. The search box is recreated with its previous text,
     * and typing in it resets the row scroll to the top.
     */
    @Override
    protected void init() {
        presetSearch = addRenderableWidget(new PresetSearch(
                this.font, this.presetSearch == null ? "" : this.presetSearch.getValue(), () -> this.scroll = 0));
        presetSearch.visible = tab == Tab.PRESETS;
    }

    /**
     * Sends two independent requests. The first marks the screen connected and loads the ids of
     * mobs offered as root choices, normalizing each line with Snbt.resourceId. The second reads
     * capability flags, and several of these need another flag as well. For example, a server
     * reporting mob_targets=1 without advanced_behaviors=1 leaves mobTargetsCapable false.
     */
    void connect() {
        StudioClient.request(StudioClient.CAPS, (success, payload) -> {
            connected = success;
            if (success) {
                eggMobs = lines(payload).stream().map(Snbt::resourceId).toList();
                registryChoices.clear();
                if (tab == Tab.PRESETS) {
                    refreshPresets();
                }
                // Clears only a connecting message or an earlier error, so an unrelated status
                // line survives a reconnect.
                if (status.equals("Connecting…") || error) status(false, "");
            } else {
                status(true, payload);
            }
        });
        StudioClient.requestItemCapabilities((success, payload) -> {
            mobBehaviorCapable = success && StudioClient.supports(payload, MobBehaviorCodec.CAPABILITY);
            itemBehaviorCapable = success && StudioClient.supports(payload, BehaviorCodec.CAPABILITY);
            commandCapable = success && StudioClient.supports(payload, BehaviorCodec.COMMAND_CAPABILITY);
            advancedCapable = success && StudioClient.supports(payload, BehaviorCodec.ADVANCED_CAPABILITY);
            mobTargetsCapable = advancedCapable && StudioClient.supports(payload, BehaviorCodec.MOB_TARGETS_CAPABILITY);
            areaParticlesCapable = advancedCapable && StudioClient.supports(payload, BehaviorCodec.AREA_PARTICLES_CAPABILITY);
            mobDesignCapable = mobBehaviorCapable && StudioClient.supports(payload, BehaviorCodec.MOB_DESIGN_CAPABILITY);
            inventoryImportCapable = success && StudioClient.supports(payload, "inventory-import-v1");
            mobDropsCapable = mobBehaviorCapable && StudioClient.supports(payload, MobBehaviorCodec.LOOT_CAPABILITY);
            publicPresetsCapable = success
                    && StudioClient.supports(payload, MobBehaviorCodec.PUBLIC_CAPABILITY);
            if (publicPresetsCapable && tab == Tab.PRESETS) refreshPublicPresets();
        });
    }

    /**
     * The sidebar is 78 pixels wide on panels narrower than 345 and 97 otherwise, and the content
     * viewport takes the remaining width minus margins. On the Presets tab the search box takes
     * the top 19 pixels and the viewport shrinks by 23.
     */
    @Override
    protected void draw(GuiGraphicsExtractor g) {
        Rect p = panel;
        renderHeader(g, p);
        int sidebar = p.w() < 345 ? 78 : 97;
        int contentY = p.y() + 32;
        int contentH = editorContentHeight(p);
        drawNavigation(g, new Rect(p.x() + 9, contentY, sidebar, contentH));
        viewport = new Rect(p.x() + sidebar + 16, contentY, p.w() - sidebar - 25, contentH);
        presetSearch.visible = tab == Tab.PRESETS;
        if (presetSearch.visible) {
            presetSearch.setRectangle(viewport.w(), 19, viewport.x(), viewport.y());
            viewport = new Rect(
                    viewport.x(), viewport.y() + 23, viewport.w(), viewport.h() - 23);
        }
        // Reset every frame and set again only by drawEquipment. The mouse handlers treat a
        // non-null layout as meaning the equipment grid is on screen.
        equipmentLayout = null;
        if (tab == Tab.EQUIPMENT && slot == null) drawEquipment(g); else drawRows(g);
        drawFooter(g, p);
    }

    /**
     * The Mount button appears only while a rider is edited. It pops the last parent off mounts,
     * makes that parent current and resets the section state, because the open selections belonged
     * to the rider.
     */
    private void renderHeader(GuiGraphicsExtractor g, Rect p) {
        int homeWidth = font.width("← Studio") + 12;
        button(g, new Rect(p.x() + 9, p.y() + 5, homeWidth, 18),
                "← Studio", BUTTON, () ->
                        StudioClient.showHome(Minecraft.getInstance()));
        int titleX = p.x() + 9 + homeWidth + 8;
        text(g, "Mobs", titleX, p.y() + 10, TEXT);
        if (!mounts.isEmpty()) {
            String label = "↑ Mount";
            int width = font.width(label) + 12;
            int end = p.right() - 33 - width;
            button(g, new Rect(end, p.y() + 5, width, 18),
                    label, BUTTON, () -> {
                        mob = mounts.removeLast();
                        resetSection();
                    });
            int tagX = titleX + font.width("Mobs") + 10;
            text(g, fit("Rider " + mounts.size(), end - tagX - 6),
                    tagX, p.y() + 10, MUTED);
        }
        button(g, new Rect(p.right() - 27, p.y() + 5, 17, 18), "×", BUTTON,
                () -> Minecraft.getInstance().gui.setScreen(null));
        g.fill(p.x() + 9, p.y() + 28, p.right() - 9, p.y() + 29, LINE);
    }

    /**
     * The row step divides the height by the tab count and is clamped to 12–24, reserving 53
     * pixels for the preview once the area is at least 160 high. Example: a height of 100 with 11
     * tabs gives (100-0-4)/11 = 8, clamped to 12, and shown = 96/12 = 8, so the maximum scroll is
     * 3. The preview then fills the height left below the last drawn tab.
     */
    private void drawNavigation(GuiGraphicsExtractor g, Rect area) {
        navigationBounds = area;
        rounded(g, area, PANEL);
        List<Tab> choices = localEditing() || mobDropsCapable
                ? TABS : mobDesignCapable ? DESIGN_TABS : VANILLA_TABS;
        int reserve = area.h() >= 160 ? 53 : 0;
        int step = Math.clamp((area.h() - reserve - 4) / choices.size(), 12, 24);
        int shown = Math.clamp((area.h() - reserve - 4) / step, 0, choices.size());
        navigationMaxScroll = choices.size() - shown;
        navigationScroll = Math.clamp(navigationScroll, 0, navigationMaxScroll);
        int y = area.y() + 2;
        for (int i = navigationScroll; i < navigationScroll + shown; i++) {
            Tab choice = choices.get(i);
            Rect button = new Rect(area.x() + 3, y, area.w() - (navigationMaxScroll == 0 ? 6 : 9), step - 1);
            button(g, button, choice.label, choice == tab ? ACCENT : PANEL,
                    () -> show(choice));
            y += step;
        }
        // The thumb is sized to the visible share. With a 96-pixel track and 8 of 11 tabs shown,
        // the thumb is 69 pixels and each scroll step moves it (96-69)/3 = 9 pixels.
        if (navigationMaxScroll > 0 && shown > 0) {
            int track = shown * step;
            int thumb = track * shown / choices.size();
            int top = area.y() + 2 + (track - thumb) * navigationScroll / navigationMaxScroll;
            g.fill(area.right() - 4, top, area.right() - 2, top + thumb, MUTED);
        }
        drawPreview(g, new Rect(area.x() + 4, y + 3, area.w() - 8, area.bottom() - y - 6));
    }

    /**
     * On the equipment grid, drawEquipment draws the model, so only the 14-pixel vitals strip is
     * drawn here. Elsewhere the model needs at least 26 pixels above the strip. When modelBounds
     * stays null, zooming and rotating are disabled.
     */
    private void drawPreview(GuiGraphicsExtractor g, Rect area) {
        modelBounds = null;
        if (area.h() < 11) return;
        boolean centeredEquipment = tab == Tab.EQUIPMENT && slot == null;
        Rect background = centeredEquipment
                ? new Rect(area.x(), area.bottom() - 14, area.w(), 14)
                : area;
        rounded(g, background, INPUT);
        int viewportHeight = area.h() - 14;
        if (!centeredEquipment && viewportHeight >= 26) {
            modelBounds = new Rect(
                    area.x() + 2, area.y() + 1, area.w() - 4, viewportHeight - 2);
            mobPreview.draw(g, mob, modelBounds.x(), modelBounds.y(),
                    modelBounds.w(), modelBounds.h());
            g.fill(area.x() + 3, area.bottom() - 14, area.right() - 3, area.bottom() - 13,
                    LINE);
        }
        // vitals may be null, and then no heart counts are drawn.
        StudioMobPreview.PreviewVitals vitals = mobPreview.vitals(mob);
        if (vitals != null) {
            int half = area.w() / 2;
            int y = area.bottom() - 11;
            drawHearts(g, "Max health", HEALTH_HEART, vitals.maxHealth(),
                    area.x() + 4, y, half - 6, HEALTH_COLOR);
            drawHearts(g, "Absorption", ABSORPTION_HEART, vitals.absorption(),
                    area.x() + half + 3, y, area.w() - half - 6, 0xFFFAC958);
        }
    }

    /**
     * points are half hearts and are halved for display. Whole results print as integers and
     * others round half-up to one decimal, so 7 points show 3.5 and 20 points show 10. A
     * non-finite value shows ?, and the tooltip uses "heart" only when the count is exactly 1.
     */
    private void drawHearts(GuiGraphicsExtractor g, String name, Identifier icon, float points,
            int x, int y, int width, int color) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, icon, x, y, 9, 9);
        float hearts = points / 2;
        String count = !Float.isFinite(hearts) ? "?"
                : hearts == (int) hearts ? Integer.toString((int) hearts)
                : BigDecimal.valueOf(hearts).setScale(1, RoundingMode.HALF_UP)
                        .stripTrailingZeros().toPlainString();
        text(g, fit(count, width - 11), x + 11, y + 1, points > 0 ? color : DEFAULT_STATE);
        if (new Rect(x, y, width, 11).contains(mouseX, mouseY)) {
            g.setTooltipForNextFrame(
                    Component.literal(name + " · " + count + (count.equals("1") ? " heart" : " hearts")),
                    mouseX, mouseY);
        }
    }

    /**
     * Rebuilds the rows from the current tab every frame, so each row's closures capture fresh
     * state. Rows are 22 pixels high and at least one is shown: a 200-high viewport shows
     * (200-8)/22 = 8 rows. scroll is clamped here because an edit can shrink the row count.
     */
    private void drawRows(GuiGraphicsExtractor g) {
        rounded(g, viewport, PANEL);
        rows.clear();
        switch (tab) {
            case MOB -> mobRows();
            case EQUIPMENT -> equipmentRows();
            case BEHAVIORS -> behaviorRows();
            case AI -> aiRows();
            case PHASES -> phaseRows();
            case ATTRIBUTES -> attributeRows();
            case EFFECTS -> effectRows();
            case RIDERS -> riderRows();
            case ADVANCED -> advancedRows();
            case PRESETS -> presetRows();
            case DROPS -> dropRows();
        }
        rowCount = rows.size();
        rowsShown = Math.max(1, (viewport.h() - 8) / 22);
        scroll = Math.clamp(scroll, 0, Math.max(0, rowCount - rowsShown));
        for (int i = 0; i < rowsShown && i + scroll < rowCount; i++) {
            Row row = rows.get(i + scroll);
            Rect box = new Rect(
                    viewport.x() + 4, viewport.y() + 4 + i * 22, viewport.w() - 12, 20);
            rounded(g, box, box.contains(mouseX, mouseY) && row.edit() != null ? BUTTON : ROW);
            // The side button grows with its label but is never narrower than 21 pixels.
            int otherWidth = row.other() == null ? 0
                    : Math.max(21, font.width(row.otherLabel()) + 9);
            int inset = 6;
            if (row.icon() != null) {
                if (!row.icon().isEmpty()) {
                    g.item(row.icon(), box.x() + 4, box.y() + 2);
                }
                inset = 24;
            }
            int contentRight = box.right() - otherWidth - 6;
            int available = contentRight - (box.x() + inset) - 2;
            // Value text gets at most half of the free width, and a checkbox row reserves 14
            // pixels for it. The label gets the rest, minus a 7-pixel gap when a value is present.
            int valueWidth = row.checked() != null ? 14
                    : Math.min(font.width(row.value()), Math.max(0, available / 2));
            int labelWidth = available - valueWidth - (valueWidth > 0 ? 7 : 0);
            Rect active = inlineBounds();
            // An inline editor open on this row takes over the value area.
            if (active != null && active.y() == box.y() + 1) {
                labelWidth = active.x() - box.x() - inset - 5;
            }
            text(g, fit(row.label(), labelWidth),
                    box.x() + inset, box.y() + 6, TEXT);
            String value = fit(row.value(), valueWidth);
            if (row.checked() != null) {
                checkbox(g, new Rect(
                        contentRight - 13, box.y() + 4, 13, 13), row.checked(), null);
            } else if (!value.isBlank()
                    && (active == null || active.y() != box.y() + 1)) {
                text(g, value, contentRight - font.width(value), box.y() + 6, row.valueColor());
            }
            // The editor leaves room for the label where it can, but it is at least 70 pixels wide
            // and never wider than the free space. Its bounds are exposed through rowEditBounds
            // only while the click action runs, and the finally block clears them even if the
            // action throws.
            if (row.edit() != null) {
                int editorWidth = Math.min(
                        available, Math.max(70, available - font.width(row.label()) - 7));
                Rect editor = new Rect(
                        contentRight - editorWidth, box.y() + 1, editorWidth, 18);
                hit(box, () -> {
                    rowEditBounds = editor;
                    try {
                        run(row.edit());
                    } finally {
                        rowEditBounds = null;
                    }
                });
            }
            if (otherWidth != 0) {
                button(g, new Rect(
                        box.right() - otherWidth - 2, box.y() + 2, otherWidth, 16),
                        row.otherLabel(), row.otherLabel().equals("×") ? DANGER : BUTTON,
                        () -> run(row.other()));
            }
        }
        // The thumb shrinks with the visible share of rows but never below 7 pixels. Its position
        // is proportional to scroll over the largest scroll value.
        if (rowCount > rowsShown) {
            double ratio = (double) rowsShown / rowCount;
            int track = viewport.h() - 8;
            int thumb = Math.max(7, (int) (ratio * track));
            int y = viewport.y() + 4 + (track - thumb) * scroll / (rowCount - rowsShown);
            g.fill(viewport.right() - 5, y, viewport.right() - 3, y + thumb, MUTED);
        }
    }

    /**
     * Footer actions always act on the whole egg in draft, even while a rider is being edited.
     */
    private void drawFooter(GuiGraphicsExtractor g, Rect p) {
        int y = p.bottom() - 28;
        int right = p.right() - 13;
        button(g, new Rect(p.x() + 9, y, 53, 19), "Import", BUTTON, () ->
                edit("Import Studio export, /give or /summon", "", true, value -> {
                    replace(StudioShare.importMob(value));
                    status(false, "Imported");
                }));
        button(g, new Rect(p.x() + 66, y, 53, 19), "Export", BUTTON, () -> run(() -> {
            Minecraft.getInstance().keyboardHandler.setClipboard(StudioShare.exportMob(draft));
            // The status text changes when any binding's program contains a preset reference, as
            // detected by StudioShare.hasPresetReference.
            boolean reference = draft.behaviorBindings().stream()
                    .anyMatch(binding -> StudioShare.hasPresetReference(binding.program()));
            status(false, reference
                    ? "Copied. Relink saved mob presets after importing."
                    : "Studio export copied");
        }));
        // When the egg has behaviors the button is labelled as copying the base egg. The copied
        // command holds only draft.expression(), while giveEgg sends the behavior bindings as a
        // separate field.
        boolean behaviorEgg = draft.hasBehaviors();
        button(g, new Rect(p.x() + 123, y, 67, 19),
                behaviorEgg ? "Copy base" : "Copy /give", BUTTON, () -> run(() -> {
                    Minecraft client = Minecraft.getInstance();
                    // Uses the @p selector when there is no local player to name.
                    String player = client.player == null
                            ? "@p"
                            : client.player.getGameProfile().name();
                    client.keyboardHandler.setClipboard(
                            "/give " + player + " " + draft.expression());
                    status(false, behaviorEgg
                            ? "Base egg copied"
                            : "Copied");
                }));
        drawEditorStatus(g, p, y, status, error);
        // Give egg is enabled only when the screen is connected, no request is pending and
        // StudioClient is not unauthorized. A null action draws the button disabled.
        button(g, new Rect(right - 66, y, 66, 19),
                busy ? "Sending…" : "Give egg", connected ? GREEN : BUTTON,
                connected && !busy && !StudioClient.unauthorized()
                        ? () -> run(this::giveEgg) : null);
    }

    /**
     * Checked in order: zoom the model under the cursor, then scroll the sidebar one tab per
     * notch, then scroll the rows three per notch. Any inline editor is finished before the rows
     * scroll, because its bounds are tied to a row position. On the equipment grid the scroll is
     * consumed without moving anything.
     */
    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (vertical != 0 && modelBounds != null && modelBounds.contains(x, y)) {
            mobPreview.zoomBy(vertical);
            return true;
        }
        if (vertical != 0 && navigationMaxScroll > 0 && navigationBounds != null
                && navigationBounds.contains(x, y)) {
            navigationScroll = Math.clamp(
                    navigationScroll - (int) Math.signum(vertical), 0, navigationMaxScroll);
            return true;
        }
        if (viewport != null && viewport.contains(x, y)) {
            finishInline();
            if (equipmentLayout != null) return true;
            scroll = Math.clamp(
                    scroll - (int) Math.signum(vertical) * 3, 0, Math.max(0, rowCount - rowsShown));
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    /**
     * Button 1, the right mouse button, pressed over the model starts rotation, and the matching
     * release ends it. Button 3 over an equipment card opens that slot's rows directly, even when
     * the slot is empty, whereas the card's own click action opens the chooser for an empty slot.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 3 && equipmentLayout != null) {
            for (StudioEquipmentGrid.Slot card : equipmentLayout.slots()) {
                if (card.bounds().contains(event.x(), event.y())) {
                    openEquipmentSlot(card.key());
                    return true;
                }
            }
        }
        if (event.button() == 1 && modelBounds != null
                && modelBounds.contains(event.x(), event.y())) {
            finishInline();
            rotatingModel = true;
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (!rotatingModel) return super.mouseDragged(event, dx, dy);
        mobPreview.rotate(dx, dy);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (!rotatingModel) return super.mouseReleased(event);
        rotatingModel = false;
        return true;
    }

    /**
     * Calls finishInline, then returns to the Studio home screen instead of closing the GUI.
     */
    @Override
    public void onClose() {
        finishInline();
        StudioClient.showHome(Minecraft.getInstance());
    }

    /**
     * Inline editor failures are shown on the status line as errors.
     */
    @Override
    protected void inlineError(String message) {
        status(true, message);
    }

    /**
     * Leaving Presets drops the search box's focus, so typed keys no longer reach the hidden box.
     * The nested selections are then cleared, and entering Presets while connected reloads the
     * preset list.
     */
    private void show(Tab choice) {
        finishInline();
        if (choice != Tab.PRESETS && getFocused() == presetSearch) setFocused(null);
        tab = choice;
        resetSection();
        if (choice == Tab.PRESETS && connected) refreshPresets();
    }

    /**
     * Clears every nested view, so a new tab or a different mob starts at its top-level list.
     * Popping a mount uses this because the open selections belonged to the rider.
     */
    private void resetSection() {
        equipmentLayout = null;
        modelBounds = null;
        slot = null;
        attribute = null;
        modifier = null;
        effect = null;
        dropIndex = -1;
        sharingPresets = false;
        scroll = 0;
    }

    private void row(String label, String value, Runnable action) {
        row(label, value, action, "", null);
    }

    private void row(String label, String value, Runnable action, String otherLabel, Runnable other) {
        itemRow(label, value, null, action, otherLabel, other);
    }

    private void itemRow(String label, String value, ItemStack icon, Runnable action) {
        itemRow(label, value, icon, action, "", null);
    }

    /**
     * Values equal to Default get DEFAULT_STATE and all others a fixed value color. Rows built
     * here never carry a checkbox, because checked is null.
     */
    private void itemRow(String label, String value, ItemStack icon, Runnable action,
            String otherLabel, Runnable other) {
        rows.add(new Row(label, value,
                value.equals("Default") ? DEFAULT_STATE : MUTED, icon, action, otherLabel, other, null));
    }

    /**
     * The root mob chooses its type from the egg mobs plus every summonable entity. A rider
     * chooses from summonable entities only.
     */
    private void mobRows() {
        itemRow("Mob type", StudioLabels.mob(mob.mobId()), icons.mob(mob.mobId()), () ->
                chooseMob("Mob type", mounts.isEmpty() ? rootChoices() : allRiders(),
                        this::setMobType));
        Map<String, String> data = mob.rawFields();
        nameRow("Name", data, "CustomName");
        // Null when the entity type has no default attribute supplier, which makes the health rows
        // show Default.
        String naturalHealth = naturalHealth(mob.mobId());
        numberRow(data, "Health", "Health (half hearts)",
                0, Float.MAX_VALUE, "f", naturalHealth);
        // Max health is edited as the minecraft:max_health attribute entry, not as a raw field.
        // The callback looks the entry up again because the attribute list may have changed since
        // the row was built. Blank text removes the entry, and values outside 1–1024 are rejected.
        AttributeDraft maxHealth = mob.attributes().stream()
                .filter(it -> it.id().equals("minecraft:max_health"))
                .findFirst()
                .orElse(null);
        String maxValue = maxHealth == null ? naturalHealth : prettyNumber(maxHealth.base());
        row("Max health (half hearts)", maxValue == null ? "Default" : maxValue,
                () -> edit("Max health (half hearts)", maxValue == null ? "" : maxValue,
                        false, value -> {
                            AttributeDraft entry = mob.attributes().stream()
                                    .filter(it -> it.id().equals("minecraft:max_health"))
                                    .findFirst()
                                    .orElse(null);
                            if (value.isBlank()) {
                                mob.attributes().remove(entry);
                            } else if (entry == null) {
                                mob.attributes().add(new AttributeDraft(
                                        "max_health", decimal(value, 1, 1024)));
                            } else {
                                entry.base(decimal(value, 1, 1024));
                            }
                        }));
        numberRow(data, "AbsorptionAmount", "Absorption",
                0, Float.MAX_VALUE, "f", "0");
        FLAGS.forEach((key, label) ->
                flagRow(label, mob.flag(key), state -> mob.flag(key, state)));
        speciesRows();
        // Browse appears only when the loot table registry has ids. Typed ids are normalized with
        // Snbt.resourceId and quoted, and blank text removes the field.
        List<String> lootTables = registry(Registries.LOOT_TABLE);
        row("Death loot table", data.getOrDefault("DeathLootTable", "Default"),
                () -> edit("Loot table ID (blank resets)",
                        stripQuotes(data.getOrDefault("DeathLootTable", "")), false, text -> {
                            if (text.isBlank()) data.remove("DeathLootTable");
                            else data.put("DeathLootTable",
                                    Snbt.quote(Snbt.resourceId(text)));
                        }), lootTables.isEmpty() ? "" : "Browse", lootTables.isEmpty() ? null
                        : () -> choose("Loot tables", lootTables,
                                id -> data.put("DeathLootTable", Snbt.quote(id))));
        // Tags are edited one per line and stored as an SNBT list of quoted strings. Blank text
        // removes the field.
        row("Scoreboard tags", data.getOrDefault("Tags", "Default"), () -> edit(
                "One scoreboard tag per line", tagLines(data.get("Tags")), true,
                text -> storeList(data, "Tags", text)));
        row("Team", stripQuotes(data.getOrDefault("Team", "")), () -> edit(
                "Mob team", stripQuotes(data.getOrDefault("Team", "")), false,
                text -> putOrRemove(data, "Team", text, Snbt::quote)));
    }

    /**
     * Adds rows only for matching species ids, which are compared with the minecraft: prefix. Two
     * baby models are used: one group of species uses the IsBaby flag, and the other stores Age,
     * where a negative value means baby.
     */
    private void speciesRows() {
        String id = mob.mobId();
        Map<String, String> data = mob.rawFields();
        if (is(id, "zombie", "husk", "drowned", "zombie_villager", "piglin", "zombified_piglin")) {
            flagRow("Baby", mob.flag("IsBaby"), state -> mob.flag("IsBaby", state));
        } else if (is(id, "cow", "chicken", "pig", "sheep", "horse", "goat", "axolotl",
                "villager", "fox", "cat", "wolf", "rabbit", "donkey", "mule", "llama",
                "camel", "turtle", "bee", "mooshroom")) {
            // Any Age starting with a minus sign counts as baby. With no Age field the checkbox
            // shows the unchecked default.
            boolean baby = data.getOrDefault("Age", "0").startsWith("-");
            flagRow("Baby", data.containsKey("Age") ? baby : null, state -> {
                if (state == null) data.remove("Age");
                else data.put("Age", state ? "-24000" : "0");
            });
        }
        if (is(id, "creeper")) {
            flagRow("Charged", mob.flag("powered"), state -> mob.flag("powered", state));
            flagRow("Ignited", mob.flag("ignited"), state -> mob.flag("ignited", state));
            // The suffix is the SNBT number type appended to the checked value, so a fuse of 45 is
            // stored as 45s and an explosion radius of 3 as 3b.
            numberRow(data, "Fuse", "Fuse (ticks)", 1, 32767, "s", "30");
            numberRow(data, "ExplosionRadius", "Explosion radius", 0, 127, "b", "3");
        }
        if (is(id, "slime", "magma_cube")) numberRow(data, "Size", "Size", 0, 127, "", "0");
        if (is(id, "phantom")) numberRow(data, "size", "Size", 0, 127, "", "0");
        if (is(id, "sheep")) {
            flagRow("Sheared", mob.flag("Sheared"), state -> mob.flag("Sheared", state));
            // Wool color is stored as the index of the name in dyeColors, written as a byte: red
            // is index 14 and is stored as 14b.
            chooseField(data, "Color", "Wool color", dyeColors(),
                    color -> Integer.toString(dyeColors().indexOf(color)) + "b");
        }
        if (is(id, "cat")) variant(Registries.CAT_VARIANT);
        if (is(id, "wolf")) variant(Registries.WOLF_VARIANT);
        if (is(id, "frog")) variant(Registries.FROG_VARIANT);
        if (is(id, "cow")) variant(Registries.COW_VARIANT);
        if (is(id, "pig")) variant(Registries.PIG_VARIANT);
        if (is(id, "chicken")) variant(Registries.CHICKEN_VARIANT);
        // The axolotl variant is stored as the index of the name in this local list, so lucy is 0
        // and blue is 4.
        if (is(id, "axolotl")) {
            List<String> colors = List.of("lucy", "wild", "gold", "cyan", "blue");
            chooseField(data, "Variant", "Variant", colors, color -> Integer.toString(colors.indexOf(color)));
        }
        // Each choice rewrites one key of the VillagerData compound, and compoundChoice fills in
        // any keys that are missing.
        if (is(id, "villager", "zombie_villager")) {
            compoundChoice(data, "VillagerData", "type", "Villager biome", registry(Registries.VILLAGER_TYPE));
            compoundChoice(data, "VillagerData", "profession", "Profession",
                    registry(Registries.VILLAGER_PROFESSION));
            // Offers text is passed through Snbt.readCompound and Snbt.compound before it is
            // stored. Blank text removes the field.
            row("Trade recipes", data.containsKey("Offers") ? "Custom" : "Default", () ->
                    edit("Trade offers SNBT", data.getOrDefault("Offers", "{Recipes:[]}"),
                            true, value -> putOrRemove(data, "Offers", value,
                                    text -> Snbt.compound(Snbt.readCompound(text)))));
        }
        if (is(id, "hoglin", "piglin", "piglin_brute")) {
            flagRow("Immune to zombification", mob.flag("IsImmuneToZombification"),
                    state -> mob.flag("IsImmuneToZombification", state));
        }
        if (is(id, "horse", "donkey", "mule", "llama")) {
            flagRow("Tamed", mob.flag("Tame"), state -> mob.flag("Tame", state));
        }
    }

    /**
     * Only the root mob's type decides the egg item, so changing a rider's type leaves the egg
     * item alone.
     */
    private void setMobType(String id) {
        mob.mobId(id);
        if (mounts.isEmpty()) setDefaultEgg();
    }

    /**
     * Looks up "<root mob id>_spawn_egg" in the item registry. When that item exists the egg item
     * is set to null; otherwise pig_spawn_egg is stored. Example: minecraft:zombie finds
     * minecraft:zombie_spawn_egg and stores null.
     */
    private void setDefaultEgg() {
        String egg = draft.mob().mobId() + "_spawn_egg";
        draft.eggItemId(BuiltInRegistries.ITEM.containsKey(
                Identifier.parse(egg)) ? null : "pig_spawn_egg");
    }

    /**
     * Variant ids come from the given registry and are stored quoted under the variant key.
     */
    private <T> void variant(ResourceKey<? extends Registry<T>> key) {
        chooseField(mob.rawFields(), "variant", "Variant", registry(key), Snbt::quote);
    }

    /**
     * Draws the grid of slot cards around the model. An empty card opens the item chooser, and a
     * filled card opens that slot's rows. Each card's ItemDraft is captured when the card is
     * drawn.
     */
    private void drawEquipment(GuiGraphicsExtractor g) {
        rounded(g, viewport, PANEL);
        equipmentLayout = StudioEquipmentGrid.layout(viewport);
        modelBounds = equipmentLayout.preview();
        rounded(g, modelBounds, INPUT);
        mobPreview.draw(g, mob, modelBounds.x(), modelBounds.y(), modelBounds.w(), modelBounds.h());
        for (StudioEquipmentGrid.Slot card : equipmentLayout.slots()) {
            ItemDraft selected = mob.equipment().get(card.key());
            ItemStack stack = selected == null ? ItemStack.EMPTY : icons.gear(selected);
            StudioEquipmentGrid.draw(this, g, card, stack);
            hit(card.bounds(), () -> run(() -> {
                if (selected == null) chooseEquipment(card.key());
                else openEquipmentSlot(card.key());
            }));
        }
    }

    /**
     * Choosing minecraft:air empties the slot and also removes its drop chance. Choosing another
     * id for a filled slot changes only the item id, keeping its components and behavior. The
     * inventory option is offered only when the server supports it and no request is pending.
     */
    private void chooseEquipment(String key) {
        ItemDraft current = mob.equipment().get(key);
        Runnable fromInventory = inventoryImportCapable && !busy
                ? () -> chooseInventoryEquipment(key) : null;
        Minecraft.getInstance().gui.setScreen(StudioDialog.equipment(this, slotName(key),
                ids(BuiltInRegistries.ITEM.keySet()), icons::item, fromInventory, refreshAfter(id -> {
            if (id.equals("minecraft:air")) {
                mob.equipment().remove(key);
                mob.dropChances().remove(key);
            } else if (current == null) {
                mob.equipment().put(key, new ItemDraft(id));
            } else {
                current.itemId(id);
            }
        })));
    }

    /**
     * Switches from the grid to the row view of one slot. Any inline editor is finished first,
     * because the row layout is about to change.
     */
    private void openEquipmentSlot(String key) {
        finishInline();
        equipmentLayout = null;
        modelBounds = null;
        slot = key;
        scroll = 0;
    }

    /**
     * selectedSlot and owner are captured so that callbacks finishing later still target the slot
     * and mob the row was built for, even if slot or mob has changed since.
     */
    private void equipmentRows() {
        row("← Equipment", slotName(slot), () -> {
            slot = null;
            scroll = 0;
        });
        String selectedSlot = slot;
        ItemDraft item = mob.equipment().get(slot);
        itemRow("Item type", item == null ? "Empty" : StudioLabels.item(item.itemId()),
                item == null ? ItemStack.EMPTY : icons.gear(item),
                () -> chooseEquipment(selectedSlot), "×", item == null ? null : () -> {
                    mob.equipment().remove(selectedSlot);
                    mob.dropChances().remove(selectedSlot);
                });
        MobDraft owner = mob;
        row("From inventory", "", inventoryImportCapable && !busy
                ? () -> chooseInventoryEquipment(selectedSlot) : null);
        // The pasted item inherits the replaced item's behavior program. An empty slot starts the
        // editor with stone SNBT as an example.
        row("Paste item", "", () -> edit("Item SNBT or /give",
                item == null ? "{id:\"minecraft:stone\",count:1}" : item.snbt(), true,
                text -> {
                    ItemDraft next = ItemDraft.parseExpression(text);
                    if (item != null) next.behavior(item.behavior());
                    owner.equipment().put(selectedSlot, next);
                }));
        row("Load item preset", "",
                connected && !busy ? () -> loadEquipmentPreset(owner, selectedSlot) : null);
        if (item == null) return;
        // Hand slots open the behaviors editor as EQUIPMENT, and every other slot as ARMOR.
        StudioBehaviorsScreen.Subject subject = selectedSlot.equals("mainhand")
                || selectedSlot.equals("offhand")
                        ? StudioBehaviorsScreen.Subject.EQUIPMENT
                        : StudioBehaviorsScreen.Subject.ARMOR;
        row("Item behaviors", chains(item.behavior()),
                () -> openBehaviors(item.behavior(), subject, item::behavior));
        row("Count", Integer.toString(item.count()), () -> edit(
                "Item count", Integer.toString(item.count()), false,
                value -> item.count(integer(value, 1, 99))));
        // A missing chance shows the default 0.085 as 8.5%. Entered percentages are divided by 100
        // and stored as floats, so 50 becomes 0.5f. Blank text removes the stored chance.
        String chance = mob.dropChances().getOrDefault(slot, Float.toString(0.085f));
        String percent = dropChancePercent(chance);
        row("Drop chance", percent + "%", () -> edit(
                "Drop chance (0–100%, blank resets)", percent, false,
                value -> putOrRemove(mob.dropChances(), slot, value,
                text -> decimal(text, 0, 100) / 100 + "f")));
        Map<String, String> data = item.components();
        nameRow("Item name", data, "minecraft:custom_name");
        loreRow("Lore", data);
        enchantments(item, false);
        // Stored enchantments get their own rows on enchanted books, and on any item that already
        // carries them.
        if (is(item.itemId(), "enchanted_book") || data.containsKey("minecraft:stored_enchantments")) {
            enchantments(item, true);
        }
        itemFlag(data, "minecraft:unbreakable", "Unbreakable", true);
        itemFlag(data, "minecraft:enchantment_glint_override", "Enchantment glint", false);
        numberRow(data, "minecraft:damage", "Damage used", 0, Integer.MAX_VALUE, "", "0");
        // Dye color takes a hex code and stores it as a decimal integer through rgb. Blank text
        // removes it.
        row("Dye color", data.containsKey("minecraft:dyed_color") ? "Custom" : "Default", () ->
                edit("RGB hex color (blank resets)",
                        data.getOrDefault("minecraft:dyed_color", ""), false,
                        value -> putOrRemove(data, "minecraft:dyed_color", value,
                                StudioScreen::rgb)));
        // Picking either trim part alone still gives a full trim, because compoundChoice fills in
        // the other part.
        compoundChoice(data, "minecraft:trim", "pattern", "Armor trim pattern",
                registry(Registries.TRIM_PATTERN));
        compoundChoice(data, "minecraft:trim", "material", "Armor trim material",
                registry(Registries.TRIM_MATERIAL));
        row("Remove armor trim", "", () -> data.remove("minecraft:trim"));
        if (is(item.itemId(), "player_head")) {
            row("Head profile",
                    data.containsKey("minecraft:profile") ? "Custom" : "Default", () ->
                            edit("Head profile SNBT",
                                    data.getOrDefault("minecraft:profile", "{name:\"Player\"}"),
                                    true, value -> putOrRemove(data, "minecraft:profile", value,
                                            Snbt::singleValue)));
        }
        row("Item components", "Advanced", () -> editMap("Item components SNBT", data));
    }

    /**
     * Opens the slot first so that the guard in importInventoryEquipment, which needs this slot
     * open, passes when the reply arrives.
     */
    private void chooseInventoryEquipment(String equipmentSlot) {
        MobDraft owner = mob;
        openEquipmentSlot(equipmentSlot);
        chooseInventoryItem(source -> importInventoryEquipment(owner, equipmentSlot, source));
    }

    /**
     * Offers the non-empty inventory indices 0 through 40, keyed by the index text, as snapshot
     * copies. On a pick the snapshot is compared with the current stack, and "Inventory changed"
     * is thrown when they differ, so a moved or altered item is never imported. Does nothing when
     * there is no local player.
     */
    private void chooseInventoryItem(Consumer<String> accept) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;
        Inventory inventory = client.player.getInventory();
        Map<String, ItemStack> stacks = new LinkedHashMap<>();
        for (int index = 0; index <= 40; index++) {
            ItemStack item = inventory.getItem(index);
            if (!item.isEmpty()) stacks.put(Integer.toString(index), item.copy());
        }
        client.gui.setScreen(StudioDialog.inventory(
                this, stacks, StudioScreen::inventoryLocation, source -> {
                    if (!ItemStack.matches(stacks.get(source),
                            inventory.getItem(Integer.parseInt(source)))) {
                        throw new IllegalArgumentException("Inventory changed");
                    }
                    accept.accept(source);
                }));
    }

    /**
     * Index 3 gives Hotbar 4 and index 12 gives Inventory 4. Indices from 36 upward are named
     * through Inventory.EQUIPMENT_SLOT_MAPPING.
     */
    private static String inventoryLocation(String source) {
        int index = Integer.parseInt(source);
        if (index < 9) return "Hotbar " + (index + 1);
        if (index < 36) return "Inventory " + (index - 9 + 1);
        return slotName(Inventory.EQUIPMENT_SLOT_MAPPING.get(index).getSerializedName());
    }

    /**
     * apply drops the result if the user has left this screen, switched mob or closed the slot in
     * the meantime. With both behavior capabilities, the reply to request 16 is decoded as an item
     * document carrying behaviors. A "Use base item import" failure retries with request 12, which
     * gives a plain expression. Without both capabilities, only request 12 is used.
     */
    private void importInventoryEquipment(MobDraft owner, String equipmentSlot, String source) {
        Consumer<ItemDraft> apply = item -> {
            if (Minecraft.getInstance().gui.screen() != this || mob != owner || !equipmentSlot.equals(slot)) return;
            owner.equipment().put(equipmentSlot, item);
            status(false, "Inventory item imported");
        };
        if (itemBehaviorCapable && mobBehaviorCapable) {
            // busy is cleared before the fallback request is made, so the fallback's own busy
            // guard in request lets it through.
            if (busy) return;
            busy = true;
            StudioClient.request(StudioClient.BEHAVIOR_HELD, (success, payload) -> {
                busy = false;
                if (success) {
                    run(() -> {
                        BehaviorCodec.ItemDocument document = BehaviorCodec.decodeItem(payload);
                        ItemDraft item = ItemDraft.parseExpression(document.expression());
                        item.behavior(document.behavior());
                        apply.accept(item);
                    });
                } else if (payload.equals(BehaviorCodec.BASE_ITEM_REQUIRED)) {
                    request(StudioClient.ITEM_HELD, base -> apply.accept(ItemDraft.parseExpression(base)), source);
                } else {
                    status(true, payload);
                }
            }, source);
            return;
        }
        request(StudioClient.ITEM_HELD, payload -> apply.accept(ItemDraft.parseExpression(payload)), source);
    }

    /**
     * Lists item preset names from request 8. The reply is ignored if the view has moved on, and
     * an empty list only sets the status.
     */
    private void loadEquipmentPreset(MobDraft owner, String equipmentSlot) {
        request(StudioClient.ITEM_LIST, payload -> {
            if (Minecraft.getInstance().gui.screen() != this || mob != owner || !equipmentSlot.equals(slot)) return;
            List<String> names = lines(payload);
            if (names.isEmpty()) {
                status(false, "No item presets");
                return;
            }
            Minecraft.getInstance().gui.setScreen(StudioDialog.presets(this, "Load item preset", names,
                    name -> loadEquipmentPreset(owner, equipmentSlot, name)));
        });
    }

    /**
     * Works like importInventoryEquipment. Without item behavior support it uses request 10 with
     * an empty program. Otherwise it decodes the reply to request 15 as an item document, and on
     * the "Use base item import" failure it falls back to request 10.
     */
    private void loadEquipmentPreset(MobDraft owner, String equipmentSlot, String name) {
        if (!itemBehaviorCapable) {
            request(StudioClient.ITEM_LOAD, payload -> setEquipmentPreset(
                    owner, equipmentSlot, payload, BehaviorProgram.EMPTY), name);
            return;
        }
        if (busy) return;
        busy = true;
        StudioClient.request(StudioClient.BEHAVIOR_LOAD, (success, payload) -> {
            busy = false;
            if (success) {
                run(() -> {
                    BehaviorCodec.ItemDocument doc = BehaviorCodec.decodeItem(payload);
                    setEquipmentPreset(owner, equipmentSlot, doc.expression(), doc.behavior());
                });
            } else if (payload.equals(BehaviorCodec.BASE_ITEM_REQUIRED)) {
                request(StudioClient.ITEM_LOAD, base -> setEquipmentPreset(owner, equipmentSlot, base, BehaviorProgram.EMPTY), name);
            } else {
                status(true, payload);
            }
        }, name);
    }

    /**
     * Replaces the slot on owner rather than on mob, so the result lands on the mob the request
     * was made for.
     */
    private void setEquipmentPreset(MobDraft owner, String equipmentSlot, String expression,
            BehaviorProgram program) {
        ItemDraft next = ItemDraft.parseExpression(expression);
        next.behavior(program);
        owner.equipment().put(equipmentSlot, next);
        status(false, "Preset loaded");
    }

    /**
     * The chain count includes only rules that the MOB subject shows.
     */
    private void behaviorRows() {
        MobDraft owner = mob;
        StudioBehaviorsScreen.Subject subject = StudioBehaviorsScreen.Subject.MOB;
        row("Edit mob behaviors", chains(owner.behavior(), subject),
                () -> openBehaviors(owner.behavior(), subject, owner::behavior));
    }

    /**
     * The phases editor is disabled unless the server supports mob design or editing is local.
     */
    private void phaseRows() {
        MobDraft owner = mob;
        StudioBehaviorsScreen.Subject subject = StudioBehaviorsScreen.Subject.PHASE;
        row("Edit phases", chains(owner.behavior(), subject),
                localEditing() || mobDesignCapable
                        ? () -> openBehaviors(owner.behavior(), subject, owner::behavior)
                        : null);
    }

    /**
     * Shows two views. When dropIndex points at a valid entry, that drop's detail rows are shown;
     * otherwise the list is shown with an Add row, capped at 16 entries. Chance edits accept a
     * trailing percent sign, so " 25% " becomes 25.
     */
    private void dropRows() {
        List<Drop> drops = dropPreviews();
        if (dropIndex >= 0 && dropIndex < drops.size()) {
            Drop drop = drops.get(dropIndex);
            ItemDraft item = drop.item();
            ItemStack stack = icons.gear(item);
            row("← Drops", "", () -> {
                dropIndex = -1;
                scroll = 0;
            });
            itemRow("Item type", StudioLabels.item(item.itemId()), stack, this::chooseDropItem);
            row("Chance %", drop.chance() + "%", () -> edit(
                    "Chance %", drop.chance(), false,
                    value -> setDrop(item, value.strip().replaceFirst("%$", "").strip())));
            row("Count", Integer.toString(item.count()), () -> edit(
                    "Count", Integer.toString(item.count()), false, value -> {
                        // A count change re-parses a copy from SNBT, so setDrop checks the new
                        // count before anything is stored. The limit is the item's max stack size.
                        ItemDraft updated = ItemDraft.parse(item.snbt());
                        updated.count(integer(value, 1, stack.getMaxStackSize()));
                        setDrop(updated, drop.chance());
                    }));
            dropSources(item);
            return;
        }
        boolean full = drops.size() >= BehaviorProgram.MAX_BLOCKS;
        row("Add drop", full ? "Limit reached" : "", full ? null : this::chooseDropItem);
        if (!full) dropSources(null);
        for (int index = 0; index < drops.size(); index++) {
            int entry = index;
            Drop drop = drops.get(index);
            ItemStack stack = icons.gear(drop.item());
            String name = stack.isEmpty()
                    ? StudioLabels.item(drop.item().itemId())
                    : stack.getHoverName().getString();
            itemRow(name, "×" + drop.item().count() + " · " + drop.chance() + "%", stack,
                    () -> {
                        dropIndex = entry;
                        scroll = 0;
                    }, "×", () -> run(() -> removeDrop(entry)));
        }
    }

    /**
     * entry and owner are captured when the action starts. applyDropItem discards the reply if the
     * user has moved to another drop, tab or mob in the meantime.
     */
    private void dropSources(ItemDraft current) {
        row("From inventory", "", inventoryImportCapable && !busy ? () -> {
            MobDraft owner = mob;
            int entry = dropIndex;
            chooseInventoryItem(source -> request(
                    StudioClient.ITEM_HELD, payload -> applyDropItem(owner, entry, payload), source));
        } : null);
        row("Paste item", "", () -> edit("Item SNBT or /give",
                current == null ? "" : current.snbt(), true,
                text -> setDropItem(ItemDraft.parseExpression(text))));
        row("Load item preset", "", connected && !busy ? this::chooseDropPreset : null);
    }

    private void chooseDropItem() {
        choose("Drop item", ids(BuiltInRegistries.ITEM.keySet()), icons::item,
                id -> setDropItem(new ItemDraft(id)));
    }

    private void chooseDropPreset() {
        MobDraft owner = mob;
        int entry = dropIndex;
        request(StudioClient.ITEM_LIST, payload -> {
            if (!editingDrop(owner, entry)) return;
            List<String> names = lines(payload);
            if (names.isEmpty()) {
                status(false, "No item presets");
                return;
            }
            Minecraft.getInstance().gui.setScreen(StudioDialog.presets(this, "Load item preset", names,
                    name -> request(StudioClient.ITEM_LOAD, source -> applyDropItem(owner, entry, source), name)));
        });
    }

    private void applyDropItem(MobDraft owner, int entry, String source) {
        if (editingDrop(owner, entry)) setDropItem(ItemDraft.parseExpression(source));
    }

    private boolean editingDrop(MobDraft owner, int entry) {
        return Minecraft.getInstance().gui.screen() == this && mob == owner
                && tab == Tab.DROPS && dropIndex == entry;
    }

    /**
     * Decodes the drop blocks only when mob's program object has changed since the last call,
     * because the rows are rebuilt every frame.
     */
    private List<Drop> dropPreviews() {
        BehaviorProgram program = mob.behavior();
        if (dropPreviewProgram != program) {
            dropPreviews = dropBlocks(program).stream().map(drop -> new Drop(
                            ItemDraft.parseExpression(drop.args().get("item")), drop.args().get("chance")))
                    .toList();
            dropPreviewProgram = program;
        }
        return dropPreviews;
    }

    /**
     * A new drop starts at 100 percent. Replacing an existing drop's item keeps that drop's
     * chance.
     */
    private void setDropItem(ItemDraft item) {
        setDrop(item, dropIndex < 0 ? "100" : dropPreviews().get(dropIndex).chance());
    }

    /**
     * Checks the item through a preview stack and the one-stack count limit. It then normalizes a
     * mob_loot_drop block and writes it at dropIndex, or appends it when dropIndex is -1. A
     * leading dot gets a zero, so .5 becomes 0.5. After an add, dropIndex points at the new entry
     * so its detail view opens, and the scroll resets.
     */
    private void setDrop(ItemDraft item, String chance) {
        ItemStack stack = StudioProductData.preview(item, ItemStack.EMPTY);
        if (stack.isEmpty()) throw new IllegalArgumentException("Invalid drop item");
        if (item.count() > stack.getMaxStackSize()) {
            throw new IllegalArgumentException("Count must fit in one stack");
        }
        if (chance.startsWith(".")) chance = "0" + chance;
        BehaviorProgram.Block entry = BehaviorCatalog.normalize(new BehaviorProgram.Block(
                BehaviorCatalog.LOOT_DROP, Map.of("item", item.snbt(), "chance", chance)));
        ArrayList<BehaviorProgram.Block> drops =
                new ArrayList<>(dropBlocks(mob.behavior()));
        int index = dropIndex;
        if (index < 0) {
            if (drops.size() >= BehaviorProgram.MAX_BLOCKS) throw new IllegalArgumentException("Drop limit reached");
            index = drops.size();
            drops.add(entry);
        } else {
            drops.set(index, entry);
        }
        replaceDrops(drops);
        if (dropIndex < 0) scroll = 0;
        dropIndex = index;
    }

    /**
     * Removing the last drop leaves an empty list, and replaceDrops then drops the mob_loot rule
     * entirely.
     */
    private void removeDrop(int index) {
        ArrayList<BehaviorProgram.Block> drops =
                new ArrayList<>(dropBlocks(mob.behavior()));
        drops.remove(index);
        replaceDrops(drops);
    }

    /**
     * Reads only the first mob_loot rule, and returns an empty list when there is none.
     */
    private static List<BehaviorProgram.Block> dropBlocks(BehaviorProgram program) {
        return program.rules().stream()
                .filter(rule -> rule.trigger().equals(BehaviorCatalog.LOOT_TRIGGER))
                .findFirst()
                .map(BehaviorProgram.Rule::blocks)
                .orElseGet(List::of);
    }

    /**
     * Builds a new program with the same settings and the mob_loot rule moved to the end. The old
     * rule is removed before the ten-rule limit check, so editing existing drops never trips the
     * limit. BehaviorCodec.encode runs before the program is stored; its result is discarded, but
     * anything it throws leaves mob.behavior unchanged.
     */
    private void replaceDrops(List<BehaviorProgram.Block> drops) {
        BehaviorProgram program = mob.behavior();
        ArrayList<BehaviorProgram.Rule> rules = new ArrayList<>(program.rules());
        rules.removeIf(rule -> rule.trigger().equals(BehaviorCatalog.LOOT_TRIGGER));
        if (!drops.isEmpty()) {
            if (rules.size() >= BehaviorProgram.MAX_RULES) throw new IllegalArgumentException("Event limit reached");
            rules.add(new BehaviorProgram.Rule(BehaviorCatalog.LOOT_TRIGGER, drops));
        }
        BehaviorProgram updated = new BehaviorProgram(program.uses(), program.cooldownTicks(),
                program.showUses(), program.consumeClick(), rules);
        BehaviorCodec.encode(updated);
        mob.behavior(updated);
    }

    /**
     * Shows nothing unless the catalog defines the AI block and either the server supports mob
     * design or editing is local. Goals from the base settings and from every phase_ai block in
     * phase rules decide which fields appear, so a goal used in only one phase still shows its
     * settings.
     */
    private void aiRows() {
        BehaviorCatalog.BlockType type = BehaviorCatalog.block(AI_SETTINGS);
        if (type == null || !(localEditing() || mobDesignCapable)) return;
        Map<String, String> args = aiSettings(mob);
        String targetMode = args.getOrDefault("target_mode", "vanilla");
        Set<String> goals = new HashSet<>();
        goals.add(args.getOrDefault("goal", "vanilla"));
        mob.behavior().rules().stream()
                .filter(rule -> BehaviorCatalog.phaseTrigger(rule.trigger()))
                .flatMap(rule -> rule.blocks().stream())
                .filter(block -> block.id().equals("phase_ai"))
                .forEach(block -> goals.add(block.args().getOrDefault("goal", "vanilla")));
        for (BehaviorCatalog.Field field : type.fields()) {
            if (!visibleAiField(field.key(), targetMode, goals)) continue;
            String value = args.getOrDefault(field.key(), field.defaultValue());
            // Two boolean keys become checkboxes, fields with choices open a chooser, and all
            // other fields use a text editor.
            Consumer<String> change = next -> setAiField(field, next);
            if (field.key().equals("require_los") || field.key().equals("retaliate")) {
                flagRow(field.label(), Boolean.parseBoolean(value),
                        checked -> change.accept(Boolean.toString(checked)));
            } else if (!field.choices().isEmpty()) {
                row(field.label(), pretty(value), () -> choose(field.label(), field.choices(), change));
            } else {
                // enemy_team shows Any when blank, and every other blank text field shows None.
                String blank = field.key().equals("enemy_team") ? "Any" : "None";
                row(field.label(), value.isBlank() ? blank : value,
                        () -> edit(field.label(), value, false, change));
            }
        }
        // Shown only when settings are stored. Passing an empty map removes the AI rule.
        if (!args.isEmpty()) row("Reset AI", "", () -> replaceAiSettings(Map.of()));
    }

    /**
     * target_kind shows for any target mode other than vanilla, and under the none mode only when
     * a flee goal exists. move_speed shows once any non-vanilla goal is used: goals {vanilla} hide
     * it, while {vanilla, patrol} show it along with wander_radius.
     */
    private static boolean visibleAiField(
            String key, String targetMode, Set<String> goals) {
        return switch (key) {
            case "target_kind" -> !targetMode.equals("vanilla")
                    && (!targetMode.equals("none") || goals.contains("flee"));
            case "wander_radius" -> goals.contains("patrol");
            case "move_speed" -> goals.size() > 1 || !goals.contains("vanilla");
            case "preferred_range" -> goals.contains("ranged");
            case "flee_health" -> goals.contains("flee");
            case "orbit_radius", "orbit_height", "dive_ticks" -> goals.contains("orbit_dive");
            case "glide_ticks" -> goals.contains("glide");
            default -> true;
        };
    }

    /**
     * Returns the args of the first AI settings block under the AI trigger. An empty map means
     * every field is at its default.
     */
    private static Map<String, String> aiSettings(MobDraft owner) {
        return owner.behavior().rules().stream()
                .filter(rule -> rule.trigger().equals(AI_TRIGGER))
                .flatMap(rule -> rule.blocks().stream())
                .filter(block -> block.id().equals(AI_SETTINGS))
                .findFirst()
                .map(BehaviorProgram.Block::args)
                .orElseGet(Map::of);
    }

    /**
     * Blank text restores the field's default. Both the edited map and a freshly created block are
     * normalized; when they match, the whole AI rule is removed instead of being stored with
     * default values.
     */
    private void setAiField(BehaviorCatalog.Field field, String value) {
        LinkedHashMap<String, String> args = new LinkedHashMap<>(aiSettings(mob));
        args.put(field.key(), value.isBlank() ? field.defaultValue() : value);
        Map<String, String> current = BehaviorCatalog.normalize(
                new BehaviorProgram.Block(AI_SETTINGS, args)).args();
        Map<String, String> defaults = BehaviorCatalog.normalize(
                BehaviorCatalog.block(AI_SETTINGS).create()).args();
        replaceAiSettings(current.equals(defaults) ? Map.of() : current);
    }

    /**
     * The old AI rule is removed before the ten-rule limit check, so updating existing settings
     * never trips it. The new rule holds a single settings block.
     */
    private void replaceAiSettings(Map<String, String> args) {
        BehaviorProgram program = mob.behavior();
        ArrayList<BehaviorProgram.Rule> rules =
                new ArrayList<>(program.rules());
        rules.removeIf(rule -> rule.trigger().equals(AI_TRIGGER));
        if (!args.isEmpty()) {
            if (rules.size() >= BehaviorProgram.MAX_RULES) throw new IllegalArgumentException("Event limit reached");
            rules.add(new BehaviorProgram.Rule(AI_TRIGGER,
                    List.of(new BehaviorProgram.Block(AI_SETTINGS, args))));
        }
        mob.behavior(new BehaviorProgram(program.uses(), program.cooldownTicks(),
                program.showUses(), program.consumeClick(), rules));
    }

    /**
     * Local editing unlocks every feature in the behaviors editor; otherwise each flag follows its
     * server capability. accept stores the edited program back on the object the editor was opened
     * for.
     */
    private void openBehaviors(BehaviorProgram behavior, StudioBehaviorsScreen.Subject subject,
            Consumer<BehaviorProgram> accept) {
        boolean local = localEditing();
        Minecraft.getInstance().gui.setScreen(new StudioBehaviorsScreen(this, behavior,
                local || commandCapable, local || advancedCapable,
                local || mobTargetsCapable, local || areaParticlesCapable,
                local || mobDesignCapable, subject, accept));
    }

    /**
     * True when offline or when StudioClient reports unauthorized.
     */
    private boolean localEditing() {
        return !connected || StudioClient.unauthorized();
    }

    /**
     * Formats a rule count, so 1 gives "1 chain" and 3 gives "3 chains".
     */
    private static String chains(BehaviorProgram behavior) {
        return chains(behavior.rules().size());
    }

    private static String chains(
            BehaviorProgram behavior, StudioBehaviorsScreen.Subject subject) {
        return chains(behavior.rules().stream().filter(subject::shows).count());
    }

    private static String chains(long n) {
        return n + (n == 1 ? " chain" : " chains");
    }

    /**
     * Adding goes through a chooser and then a level editor. The editor is scheduled with later,
     * so it opens after the chooser's callback returns. Levels are limited to 0–255, and the ×
     * button sets level 0.
     */
    private void enchantments(ItemDraft item, boolean stored) {
        row(stored ? "Add stored enchantment" : "Add enchantment", "", () ->
                choose("Enchantment", registry(Registries.ENCHANTMENT),
                        id -> later(() -> edit(
                                "Enchantment level · " + pretty(id), "1", false,
                                value -> item.enchantment(
                                        id, integer(value, 0, 255), stored)))));
        item.enchantments(stored).forEach((id, level) -> row(pretty(id), "Level " + level, () ->
                edit("Enchantment level · " + pretty(id), level.toString(), false,
                        value -> item.enchantment(id, integer(value, 0, 255), stored)),
                "×", () -> item.enchantment(id, 0, stored)));
    }

    /**
     * Three nested views: the attribute list, one attribute's base value and modifiers, and one
     * modifier. Choosing an attribute that is already present opens it instead of adding a
     * duplicate. A new entry's base is the mob type's natural value when it has one, else the
     * attribute's registry default, else 0.
     */
    private void attributeRows() {
        if (attribute == null) {
            row("Add attribute", "", () -> choose("Attribute", registry(Registries.ATTRIBUTE), id -> {
                attribute = mob.attributes().stream()
                        .filter(entry -> entry.id().equals(id))
                        .findFirst()
                        .orElse(null);
                if (attribute == null) {
                    Holder.Reference<Attribute> holder = BuiltInRegistries.ATTRIBUTE
                            .get(Identifier.parse(id))
                            .orElse(null);
                    AttributeSupplier supplier = naturalAttributes(mob.mobId());
                    double base = holder == null ? 0 : holder.value().getDefaultValue();
                    if (holder != null && supplier != null && supplier.hasAttribute(holder)) {
                        base = supplier.getBaseValue(holder);
                    }
                    attribute = new AttributeDraft(id, base);
                    mob.attributes().add(attribute);
                }
                scroll = 0;
            }));
            for (AttributeDraft entry : mob.attributes()) {
                row(pretty(entry.id()), Double.toString(entry.base()), () -> {
                    attribute = entry;
                    scroll = 0;
                }, "×", () -> mob.attributes().remove(entry));
            }
            return;
        }
        if (modifier != null) {
            row("← Attribute", pretty(attribute.id()), () -> {
                modifier = null;
                scroll = 0;
            });
            row("Modifier ID", modifier.id(), () -> edit("Modifier ID", modifier.id(), false, modifier::id));
            row("Operation", modifier.operation(), () -> choose("Modifier operation", ModifierDraft.OPERATIONS, modifier::operation));
            row("Amount", Double.toString(modifier.amount()), () -> edit("Modifier amount", Double.toString(modifier.amount()), false, value -> modifier.amount(decimal(value, -Double.MAX_VALUE, Double.MAX_VALUE))));
            return;
        }
        row("← Attributes", pretty(attribute.id()), () -> {
            attribute = null;
            scroll = 0;
        });
        row("Base value", Double.toString(attribute.base()), () -> edit("Attribute base value", Double.toString(attribute.base()), false, value -> attribute.base(decimal(value, -Double.MAX_VALUE, Double.MAX_VALUE))));
        // Suggests an id numbered one past the current modifier count. Duplicates are detected by
        // comparing with the typed id after Snbt.resourceId normalization.
        row("Add modifier", "", () -> edit("Unique modifier ID", "nestegg:modifier_" + (attribute.modifiers().size() + 1), false, id -> {
            if (attribute.modifiers().stream().anyMatch(other -> other.id().equals(Snbt.resourceId(id)))) {
                throw new IllegalArgumentException("Modifier ID already used");
            }
            modifier = new ModifierDraft(id, 0, "add_value");
            attribute.modifiers().add(modifier);
            scroll = 0;
        }));
        for (ModifierDraft entry : attribute.modifiers()) {
            row(pretty(entry.id()), entry.operation() + "  " + entry.amount(), () -> {
                modifier = entry;
                scroll = 0;
            }, "×", () -> attribute.modifiers().remove(entry));
        }
    }

    /**
     * A new effect starts at 200 ticks and amplifier 0. Choosing an effect that is already present
     * opens it.
     */
    private void effectRows() {
        if (effect == null) {
            row("Add effect", "", () -> choose("Potion effect", registry(Registries.MOB_EFFECT), id -> {
                effect = mob.effects().stream()
                        .filter(it -> it.id().equals(id))
                        .findFirst()
                        .orElse(null);
                if (effect == null) {
                    effect = new EffectDraft(id, 200, 0);
                    mob.effects().add(effect);
                }
                scroll = 0;
            }));
            for (EffectDraft entry : mob.effects()) {
                row(pretty(entry.id()), "Level " + (entry.amplifier() + 1), () -> {
                    effect = entry;
                    scroll = 0;
                }, "×", () -> mob.effects().remove(entry));
            }
            return;
        }
        row("← Effects", pretty(effect.id()), () -> {
            effect = null;
            scroll = 0;
        });
        // Level is shown one-based and stored as the amplifier, so level 3 stores 2. Levels run
        // from 1 to 256.
        row("Level", Integer.toString(effect.amplifier() + 1), () -> edit("Effect level", Integer.toString(effect.amplifier() + 1), false, value -> effect.amplifier(integer(value, 1, 256) - 1)));
        // Seconds convert to ticks at 20 per second with rounding, so 2.5 gives 50 ticks. -1 means
        // infinite and other negatives are rejected. The upper bound keeps the tick count within
        // int range.
        row("Duration (seconds)", effect.duration() == -1 ? "Infinite" : Double.toString(effect.duration() / 20.0), () -> edit("Seconds (−1 for infinite)", Double.toString(effect.duration() == -1 ? -1 : effect.duration() / 20.0), false, value -> {
            double seconds = decimal(value, -1, Integer.MAX_VALUE / 20.0);
            if (seconds < 0 && seconds != -1) {
                throw new IllegalArgumentException("Enter positive seconds or −1");
            }
            effect.duration(seconds == -1 ? -1 : (int) Math.round(seconds * 20));
        }));
        flagRow("Ambient", effect.flag("ambient"), value -> effect.flag("ambient", value));
        flagRow("Show particles", effect.flag("show_particles"), true,
                value -> effect.flag("show_particles", value));
        // Show icon defaults to checked unless show_particles is explicitly false.
        flagRow("Show icon", effect.flag("show_icon"),
                !Boolean.FALSE.equals(effect.flag("show_particles")),
                value -> effect.flag("show_icon", value));
        row("Effect data", "Advanced", () -> editMap("Effect SNBT", effect.rawFields()));
    }

    /**
     * Adding a rider appends it to the current mob's passengers and enters it at once on the Mob
     * tab.
     */
    private void riderRows() {
        row("Add rider", "", () -> chooseMob("Rider entity", allRiders(), id -> {
            MobDraft rider = MobDraft.create(id);
            mob.passengers().add(rider);
            enter(rider);
        }));
        for (MobDraft child : mob.passengers()) {
            itemRow(StudioLabels.mob(child.mobId()),
                    child.passengers().size() + " riders",
                    icons.mob(child.mobId()), () -> enter(child),
                    "×", () -> mob.passengers().remove(child));
        }
    }

    /**
     * Pushes the current mob onto mounts before switching, so the Mount button can return to it.
     */
    private void enter(MobDraft child) {
        mounts.add(mob);
        mob = child;
        show(Tab.MOB);
    }

    /**
     * Replacing the full SNBT creates a new MobDraft, so the code puts it where the old object
     * was: into the draft for the root mob, or at the same index in the parent's passenger list.
     */
    private void advancedRows() {
        row("Full entity SNBT", "", () -> edit("Full entity SNBT", mob.snbt(), true, text -> {
            MobDraft next = MobDraft.parse(text);
            if (mounts.isEmpty()) draft.mob(next);
            else {
                List<MobDraft> siblings = mounts.getLast().passengers();
                siblings.set(siblings.indexOf(mob), next);
            }
            mob = next;
        }));
        // Refuses keys that other tabs manage. The value editor is opened through later because it
        // follows from the key editor's callback. rowEditBounds is null by then, so this editor is
        // always a dialog.
        row("Set entity field", "Raw SNBT", () -> edit("Entity field name", "", false, key -> {
            if (key.isBlank()) throw new IllegalArgumentException("Enter a field name");
            if (List.of("id", "attributes", "equipment", "drop_chances",
                    "active_effects", "Passengers").contains(key)) {
                throw new IllegalArgumentException("Edit this field in its tab or full entity SNBT");
            }
            later(() -> edit(key + " SNBT (blank removes)",
                    mob.rawFields().getOrDefault(key, ""), true,
                    value -> putOrRemove(mob.rawFields(), key, value, Snbt::singleValue)));
        }));
        // Offers only item ids ending in _spawn_egg.
        itemRow("Egg item", StudioLabels.item(draft.eggItemId()),
                icons.egg(draft), () -> choose("Egg item (texture and base item)",
                        ids(BuiltInRegistries.ITEM.keySet()).stream()
                                .filter(id -> id.endsWith("_spawn_egg")).toList(),
                        icons::item, draft::eggItemId));
        row("Reset egg item", "Match mob", this::setDefaultEgg);
        nameRow("Egg item name", draft.itemComponents(), "minecraft:custom_name");
        loreRow("Egg item lore", draft.itemComponents());
        row("Egg item components", "Advanced", () -> editMap("Egg item components SNBT", draft.itemComponents()));
        // replace also clears mounts, so a new egg always starts at its root mob.
        row("New egg", "", () -> chooseMob("New egg mob", rootChoices(), id -> {
            replace(EggDraft.create(id));
            setDefaultEgg();
        }));
        // Species-specific raw fields come first, then the general ones.
        for (MobOptions.Field field : MobOptions.species(mob.mobId())) fieldRow(field);
        for (MobOptions.Field field : MobOptions.GENERAL) fieldRow(field);
    }

    /**
     * Raw SNBT field row. The editor starts from the field's example when the field is unset, and
     * blank text removes the field.
     */
    private void fieldRow(MobOptions.Field field) {
        Map<String, String> data = mob.rawFields();
        row(field.label(), data.getOrDefault(field.key(), "Default"), () -> edit(
                field.label() + " SNBT (blank resets)",
                data.getOrDefault(field.key(), field.example()), true,
                value -> putOrRemove(data, field.key(), value, Snbt::singleValue)));
    }

    /**
     * Load sends request 19 when mob behaviors are supported and request 4 otherwise. Delete asks
     * for confirmation through a chooser with a single choice. The last row explains an empty
     * result: no helper, no presets, or no search matches.
     */
    private void presetRows() {
        if (sharingPresets) {
            sharingRows();
            return;
        }
        row("Save current egg", "", connected && !busy
                ? () -> edit("Preset name", "", false, this::saveEgg) : null);
        row("Refresh presets", "", connected ? this::refreshPresets : null);
        if (publicPresetsCapable) {
            row("Public sharing", "", () -> {
                sharingPresets = true;
                scroll = 0;
                refreshPublicPresets();
            });
        }
        List<String> matches = presetSearch.filter(presets);
        for (String name : matches) {
            row(name, publicPresets.containsKey(name) ? "Public" : "Load",
                    busy ? null : () -> send(mobBehaviorCapable ? StudioClient.MOB_BEHAVIOR_LOAD : StudioClient.LOAD, name), "×",
                    busy ? null : () -> choose("Delete “" + name + "”?",
                            List.of("Delete"), ignored -> send(StudioClient.DELETE, name)));
        }
        if (matches.isEmpty()) {
            row(!connected ? "Server helper unavailable"
                    : presets.isEmpty() ? "No saved presets" : "No matches", "", null);
        }
    }

    /**
     * The toggle is disabled until the public list has loaded successfully, and Copy ID appears
     * only for public presets.
     */
    private void sharingRows() {
        row("← Presets", "", () -> {
            sharingPresets = false;
            scroll = 0;
        });
        for (String name : presetSearch.filter(presets)) {
            String id = publicPresets.get(name);
            row(name, id == null ? "Private" : "Public",
                    busy || !publicPresetsReady ? null
                            : () -> togglePublicPreset(name, id == null),
                    "Copy ID", id == null ? null : () -> {
                        Minecraft.getInstance().keyboardHandler.setClipboard(id);
                        status(false, "ID copied");
                    });
        }
    }

    /**
     * On publish, the reply is stored as the preset's public id. On unpublish, the name is removed
     * from the map.
     */
    private void togglePublicPreset(String name, boolean publish) {
        request(StudioClient.PUBLIC_MOB_SET, value -> {
            if (publish) publicPresets.put(name, value);
            else publicPresets.remove(name);
            status(false, publish ? "Public" : "Private");
        }, name, Boolean.toString(publish));
    }

    /**
     * An egg without behavior bindings is sent as request 1 with just the expression. Otherwise
     * the bindings are checked against the capabilities and sent encoded with request 17.
     */
    private void giveEgg() {
        List<MobBehaviorCodec.Binding> bindings = draft.behaviorBindings();
        if (bindings.isEmpty()) {
            send(StudioClient.GRANT, draft.expression());
        } else {
            requireBehaviorEgg(bindings);
            send(StudioClient.MOB_BEHAVIOR_GRANT, draft.expression(), MobBehaviorCodec.encodeBindings(bindings));
        }
    }

    /**
     * Rejects a blank name and sends the stripped name. Eggs with bindings are checked the same
     * way as in giveEgg.
     */
    private void saveEgg(String name) {
        if (name.isBlank()) throw new IllegalArgumentException("Enter a preset name");
        List<MobBehaviorCodec.Binding> bindings = draft.behaviorBindings();
        if (bindings.isEmpty()) {
            send(StudioClient.SAVE, name.strip(), draft.expression());
        } else {
            requireBehaviorEgg(bindings);
            send(StudioClient.MOB_BEHAVIOR_SAVE, name.strip(), draft.expression(),
                    MobBehaviorCodec.encodeBindings(bindings));
        }
    }

    /**
     * Throws, naming the missing helper, when the bindings use a feature the server lacks:
     * mob_loot rules need drops support, commands need command support, and mob design triggers or
     * if_phase blocks need mob design. It is called before sending, so nothing is sent for an egg
     * the server cannot accept.
     */
    private void requireBehaviorEgg(List<MobBehaviorCodec.Binding> bindings) {
        if (!mobBehaviorCapable) {
            throw new IllegalArgumentException("Mob behavior helper unavailable");
        }
        if (!mobDropsCapable && bindings.stream()
                .flatMap(binding -> binding.program().rules().stream())
                .anyMatch(rule -> rule.trigger().equals(BehaviorCatalog.LOOT_TRIGGER))) {
            throw new IllegalArgumentException("Drops helper unavailable");
        }
        if (!commandCapable && bindings.stream()
                .anyMatch(binding -> binding.program().hasCommands())) {
            throw new IllegalArgumentException("Command helper unavailable");
        }
        if (!mobDesignCapable && bindings.stream()
                .flatMap(binding -> binding.program().rules().stream())
                .anyMatch(rule -> BehaviorCatalog.mobDesignTrigger(rule.trigger())
                        || rule.blocks().stream().anyMatch(block -> block.id()
                                .equals("if_phase")))) {
            throw new IllegalArgumentException("Mob design helper unavailable");
        }
    }

    /**
     * Reloads the private list, and the public list too when the server supports it. A failure
     * shows on the status line and keeps the old list.
     */
    private void refreshPresets() {
        StudioClient.requestMobPresets((success, payload) -> {
            if (success) {
                presets = lines(payload);
            } else {
                status(true, payload);
            }
        });
        if (publicPresetsCapable) refreshPublicPresets();
    }

    /**
     * publicPresetsReady follows the last reply. On failure the previous map is kept, but the
     * sharing toggles are disabled.
     */
    private void refreshPublicPresets() {
        StudioClient.request(StudioClient.PUBLIC_MOB_LIST, (success, payload) -> {
            publicPresetsReady = success;
            if (!success) {
                status(true, payload);
                return;
            }
            publicPresets.clear();
            // Each line holds the public id and the preset name, separated by a tab.
            for (String line : lines(payload)) {
                int separator = line.indexOf('\t');
                if (separator > 0) {
                    publicPresets.put(line.substring(separator + 1), line.substring(0, separator));
                }
            }
        });
    }

    /**
     * Request 19 manages its own busy state because a "Use base mob import" failure retries as
     * request 4 with the same fields; busy is cleared first so the retry passes. Other actions go
     * through request. A reply to 4 is parsed as a new egg, any other reply becomes the status,
     * and 3, 18 and 5 also reload the preset list.
     */
    private void send(int action, String... fields) {
        if (action == StudioClient.MOB_BEHAVIOR_LOAD) {
            if (busy) return;
            busy = true;
            StudioClient.request(action, (success, payload) -> {
                busy = false;
                if (success) {
                    run(() -> {
                        MobBehaviorCodec.Document doc = MobBehaviorCodec.decodeDocument(payload);
                        EggDraft next = EggDraft.parse(doc.expression());
                        next.applyBehaviorBindings(doc.bindings());
                        replace(next);
                        status(false, "Preset loaded");
                    });
                } else if (payload.equals(MobBehaviorCodec.BASE_MOB_REQUIRED)) {
                    send(StudioClient.LOAD, fields);
                } else {
                    status(true, payload);
                }
            }, fields);
            return;
        }
        request(action, payload -> {
            if (action == StudioClient.LOAD) {
                replace(EggDraft.parse(payload));
                status(false, "Preset loaded");
            } else {
                status(false, payload);
            }
            if (action == StudioClient.SAVE || action == StudioClient.MOB_BEHAVIOR_SAVE || action == StudioClient.DELETE) refreshPresets();
        }, fields);
    }

    /**
     * Drops the call without notice while another request is pending. Success handlers run inside
     * run, so an IllegalArgumentException becomes the status line.
     */
    private void request(int action, Consumer<String> receive, String... fields) {
        if (busy) return;
        busy = true;
        StudioClient.request(action, (success, payload) -> {
            busy = false;
            if (success) run(() -> receive.accept(payload));
            else status(true, payload);
        }, fields);
    }

    /**
     * Swaps the whole egg, refreshes the previews, clears the rider stack and returns to the Mob
     * tab.
     */
    private void replace(EggDraft next) {
        draft = next;
        refreshPreviews();
        mounts.clear();
        mob = next.mob();
        show(Tab.MOB);
    }

    private void status(boolean failed, String message) {
        error = failed;
        status = message;
    }

    /**
     * Turns an IllegalArgumentException into an error status, using "Invalid value" when it has no
     * message. Previews are refreshed even after a failure, because the action may have changed
     * the draft before it threw.
     */
    private void run(Runnable action) {
        try {
            action.run();
        } catch (IllegalArgumentException failure) {
            status(true, Objects.toString(failure.getMessage(), "Invalid value"));
        } finally {
            refreshPreviews();
        }
    }

    private void choose(String title, List<String> choices, Consumer<String> change) {
        choose(title, choices, null, change);
    }

    /**
     * The dialog replaces this screen, and its callback runs through refreshAfter so the icons and
     * model follow the change.
     */
    private void choose(String title, List<String> choices,
            Function<String, ItemStack> icon, Consumer<String> change) {
        Minecraft.getInstance().gui.setScreen(
                new StudioDialog(this, title, choices, icon, null, refreshAfter(change)));
    }

    private void chooseMob(String title, List<String> choices, Consumer<String> change) {
        Minecraft.getInstance().gui.setScreen(new StudioDialog(
                this, title, choices, icons::mob, icons, refreshAfter(change)));
    }

    /**
     * Uses an inline editor only for single-line edits started from a row click whose editor area
     * is at least 34 pixels wide; anything else opens a dialog.
     */
    private void edit(String title, String initial, boolean multiline, Consumer<String> change) {
        if (!multiline && rowEditBounds != null && rowEditBounds.w() >= 34) {
            inline(rowEditBounds, initial, refreshAfter(change));
            return;
        }
        Minecraft.getInstance().gui.setScreen(
                new StudioDialog(this, title, initial, multiline, refreshAfter(change)));
    }

    /**
     * Wraps a change so the previews are invalidated after it succeeds. If the change throws, the
     * refresh is skipped.
     */
    private Consumer<String> refreshAfter(Consumer<String> change) {
        return value -> {
            change.accept(value);
            refreshPreviews();
        };
    }

    private void refreshPreviews() {
        icons.invalidateDraft();
        mobPreview.invalidate();
    }

    /**
     * Defers an action to the client's task queue, so it runs after the current callback has
     * returned.
     */
    private static void later(Runnable action) {
        Minecraft.getInstance().schedule(action);
    }

    /**
     * The text is parsed before the map is cleared, so text that fails to parse leaves the
     * existing values intact.
     */
    private void editMap(String title, Map<String, String> values) {
        edit(title, Snbt.compound(values), true, text -> {
            Map<String, String> parsed = Snbt.readCompound(text.strip());
            values.clear();
            values.putAll(parsed);
        });
    }

    private void flagRow(String label, Boolean current, Consumer<Boolean> change) {
        flagRow(label, current, false, change);
    }

    /**
     * A click passes the inverse of the shown state, so a missing value toggles away from its
     * default. With a false default the box shows unchecked, and a click stores true.
     */
    private void flagRow(String label, Boolean current, boolean defaultValue, Consumer<Boolean> change) {
        boolean checked = current == null ? defaultValue : current;
        rows.add(new Row(label, "", MUTED, null, () -> change.accept(!checked), "", null, checked));
    }

    /**
     * Unit flags are present or removed: checked stores key → {}, unchecked stores !key → {}.
     * Other flags store true or false, and a raw value counts as on unless it is false, 0 or 0b.
     * The default comes from the base item type. It reads the open equipment slot, so it only
     * works inside equipmentRows.
     */
    private void itemFlag(Map<String, String> data, String key, String label, boolean unit) {
        String removed = "!" + key;
        String raw = data.get(key);
        Boolean current = null;
        if (raw != null) current = unit
                || !raw.equalsIgnoreCase("false") && !raw.matches("0[bB]?");
        else if (unit && data.containsKey(removed)) current = false;
        ItemDraft item = mob.equipment().get(slot);
        ItemStack baseItem = icons.item(item.itemId());
        boolean defaultValue = unit
                ? baseItem.has(DataComponents.UNBREAKABLE)
                : baseItem.hasFoil() || !item.enchantments(false).isEmpty();
        flagRow(label, current, defaultValue, state -> {
            data.remove(key);
            data.remove(removed);
            if (unit) data.put(state ? key : removed, "{}");
            else data.put(key, state ? "true" : "false");
        });
    }

    /**
     * Shows the stored text component as plain text. The editor converts it to editable text and
     * back to SNBT, and blank text removes the key.
     */
    private void nameRow(String label, Map<String, String> data, String key) {
        String raw = data.get(key);
        row(label, StudioText.component(raw, Component.empty()).getString(), () -> edit(
                label, raw == null ? "" : StudioText.fromSnbt(raw, false), false,
                value -> {
                    if (value.isBlank()) data.remove(key);
                    else data.put(key, StudioText.toSnbt(value, false));
                }));
    }

    /**
     * Unchanged text is ignored, so confirming the editor without edits keeps the stored lore
     * exactly as it was.
     */
    private void loreRow(String label, Map<String, String> data) {
        String raw = data.get("minecraft:lore");
        row(label, raw == null ? "" : "Custom", () -> {
            String initial = StudioText.loreFromSnbt(raw);
            edit(label, initial, true, value -> {
                if (value.equals(initial)) return;
                if (value.isBlank()) data.remove("minecraft:lore");
                else data.put("minecraft:lore", StudioText.loreToSnbt(value));
            });
        });
    }

    /**
     * A null default shows Default. The f suffix selects decimal parsing; any other suffix selects
     * integer parsing with the limits cast to int. Example: health 20 is stored as 20.0f.
     */
    private void numberRow(Map<String, String> data, String key, String label,
            double min, double max, String suffix, String defaultValue) {
        String value = data.getOrDefault(key, defaultValue);
        String display = value == null ? "Default" : numberText(value);
        row(label, display, () -> edit(
                label + " (blank resets)", value == null ? "" : display, false,
                text -> putOrRemove(data, key, text, number -> suffix.equals("f")
                        ? decimal(number, min, max) + suffix
                        : integer(number, (int) min, (int) max) + suffix)));
    }

    /**
     * Returns null for an unknown id or an entity type without default attributes.
     */
    static AttributeSupplier naturalAttributes(String id) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(
                Identifier.parse(id)).orElse(null);
        return type == null || !DefaultAttributes.hasSupplier(type)
                ? null
                : DefaultAttributes.getSupplier(type);
    }

    private static String naturalHealth(String id) {
        AttributeSupplier supplier = naturalAttributes(id);
        return supplier == null || !supplier.hasAttribute(Attributes.MAX_HEALTH)
                ? null
                : prettyNumber(supplier.getBaseValue(Attributes.MAX_HEALTH));
    }

    /**
     * Stored fractions are shown as percentages, so 0.085 gives 8.5 and 0.5f gives 50. Text that
     * cannot be parsed is returned unchanged.
     */
    private static String dropChancePercent(String stored) {
        try {
            return new BigDecimal(stored.replaceFirst("(?i)[fd]$", ""))
                    .movePointRight(2)
                    .stripTrailingZeros()
                    .toPlainString();
        } catch (NumberFormatException invalid) {
            return stored;
        }
    }

    /**
     * Whole values drop the fraction, so 20.0 gives "20" while 20.5 stays "20.5".
     */
    private static String prettyNumber(double value) {
        return value == (long) value ? Long.toString((long) value) : Double.toString(value);
    }

    /**
     * Strips one type suffix, and only when it follows a digit: 20.0f gives 20 and 3b gives 3. The
     * scale check returns the raw text when the plain form would be very long, as for 1e100.
     */
    private static String numberText(String stored) {
        String raw = stored.replaceFirst("(?i)(?<=\\d)[bsilfd]$", "");
        try {
            BigDecimal decimal = new BigDecimal(raw).stripTrailingZeros();
            if (Math.abs((long) decimal.scale()) > 40) return raw;
            return decimal.toPlainString();
        } catch (NumberFormatException invalid) {
            return raw;
        }
    }

    /**
     * The chooser stores the encoded choice, and × appears only when the key is present.
     */
    private void chooseField(Map<String, String> data, String key, String label,
            List<String> options, Function<String, String> encode) {
        row(label, stripQuotes(data.getOrDefault(key, "")), () ->
                        choose(label, options, value -> data.put(key, encode.apply(value))),
                "×", data.containsKey(key) ? () -> data.remove(key) : null);
    }

    /**
     * Reads the existing compound, sets one quoted key and fills required sibling keys with
     * defaults. So a first pick of profession creates a complete VillagerData with plains type and
     * level 1.
     */
    private void compoundChoice(Map<String, String> data, String key, String part,
            String label, List<String> options) {
        row(label, "", () -> choose(label, options, value -> {
            LinkedHashMap<String, String> compound = new LinkedHashMap<>(
                    Snbt.readCompound(data.getOrDefault(key, "{}")));
            compound.put(part, Snbt.quote(value));
            if (key.equals("minecraft:trim")) {
                compound.putIfAbsent("material", Snbt.quote("minecraft:iron"));
                compound.putIfAbsent("pattern", Snbt.quote("minecraft:rib"));
            }
            if (key.equals("VillagerData")) {
                compound.putIfAbsent("type", Snbt.quote("minecraft:plains"));
                compound.putIfAbsent("profession", Snbt.quote("minecraft:none"));
                compound.putIfAbsent("level", "1");
            }
            data.put(key, Snbt.compound(compound));
        }));
    }

    /**
     * Summonable entity types, sorted by id, leaving out the four listed ones.
     */
    private static List<String> allRiders() {
        return BuiltInRegistries.ENTITY_TYPE.entrySet().stream()
                .filter(e -> e.getValue().canSummon())
                .map(e -> e.getKey().identifier().toString())
                .filter(id -> !is(id, "player", "command_block_minecart",
                        "spawner_minecart", "falling_block"))
                .sorted()
                .toList();
    }

    /**
     * Egg mobs come first in server order, followed by the remaining summonable types. The
     * LinkedHashSet removes duplicates and keeps the first position of each id.
     */
    private List<String> rootChoices() {
        LinkedHashSet<String> choices = new LinkedHashSet<>(eggMobs);
        choices.addAll(allRiders());
        return List.copyOf(choices);
    }

    /**
     * Returns an empty list without a connection. Otherwise it prefers the connection's
     * registries, falls back to the built-in registry with the same id, and caches the result per
     * key.
     */
    private <T> List<String> registry(ResourceKey<? extends Registry<T>> key) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) return List.of();
        return registryChoices.computeIfAbsent(key, ignored -> StudioProductData.registry(key));
    }

    private static List<String> ids(Set<Identifier> values) {
        return StudioProductData.ids(values);
    }

    /**
     * Splits a reply into lines and skips blank ones, so an empty reply gives an empty list.
     */
    private static List<String> lines(String value) {
        return value.lines().filter(line -> !line.isBlank()).toList();
    }

    /**
     * Candidates are bare paths, and the id must match with the minecraft: prefix.
     */
    private static boolean is(String id, String... candidates) {
        return Arrays.stream(candidates).anyMatch(candidate -> id.equals("minecraft:" + candidate));
    }

    private static String slotName(String id) {
        if (id.equals("mainhand")) return "Main hand";
        if (id.equals("offhand")) return "Off hand";
        return pretty(id);
    }

    private static String pretty(String id) {
        return StudioLabels.option(id);
    }

    /**
     * Only text that starts with a quote is unquoted through Snbt.unquote; anything else is
     * returned as is.
     */
    private static String stripQuotes(String raw) {
        if (!raw.startsWith("\"") && !raw.startsWith("'")) return raw;
        return Snbt.unquote(raw);
    }

    /**
     * Turns a stored SNBT list into one unquoted entry per line, and null into empty text.
     */
    private static String tagLines(String raw) {
        if (raw == null) return "";
        return String.join("\n", Snbt.readList(raw).stream().map(StudioScreen::stripQuotes).toList());
    }

    /**
     * Each line is quoted as one list entry.
     */
    private static void storeList(Map<String, String> data, String key, String text) {
        putOrRemove(data, key, text, value ->
                Snbt.list(value.lines().map(Snbt::quote).toList()));
    }

    /**
     * Rejects values outside the inclusive range, and text that is not a whole number, with a
     * message naming the range.
     */
    private static int integer(String value, int min, int max) {
        return Integer.parseInt(StudioProductData.integer(value, min, max));
    }

    /**
     * NaN and infinities are rejected along with out-of-range values.
     */
    private static double decimal(String value, double min, double max) {
        return Double.parseDouble(StudioProductData.decimal(value, min, max));
    }

    /**
     * Blank text removes the key; otherwise the stripped text is transformed, and an exception
     * from transform leaves the map unchanged.
     */
    private static void putOrRemove(
            Map<String, String> data, String key, String value, Function<String, String> transform) {
        if (value.isBlank()) data.remove(key);
        else data.put(key, transform.apply(value.strip()));
    }

    /**
     * The order matters because the Sheep wool color stores the index into this list.
     */
    private static List<String> dyeColors() {
        return List.of("white", "orange", "magenta", "light_blue", "yellow", "lime",
                "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown",
                "green", "red", "black");
    }

    /**
     * Accepts six hex digits with an optional leading #. For example, #FF8000 is stored as
     * 16744448.
     */
    private static String rgb(String value) {
        return StudioProductData.color(value);
    }

    /**
     * Takes alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> ordered(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
