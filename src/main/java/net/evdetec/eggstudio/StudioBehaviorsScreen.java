/*
 * Edits a BehaviorProgram by drag and drop: a palette of event, condition and action cards sits on
 * the left, and a board of rules sits on the right, each rule being one trigger followed by a list
 * of blocks. Every frame, draw rebuilds the sources list of hit regions for the cards it paints. A
 * button-0 press on a source starts a Drag. On release, the drag is handled either as a click or
 * as a move to the Drop computed by destination. All edits work on a copy that holds only the
 * rules the current Subject shows. Done merges that copy back into the original rules and passes
 * the program to the apply callback. The nested Fields screen edits one block's arguments and
 * returns the block through a consumer, and ParticlePreview shows an empty, non-pausing screen for
 * a short time.
 */
package net.evdetec.eggstudio;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.melnonix.studio.behavior.BehaviorCatalog;
import net.melnonix.studio.behavior.BehaviorProgram;

final class StudioBehaviorsScreen extends PanelScreen {
    /**
     * Card fill colors for the three sections. They are also used as Section.color, and placed
     * blocks use CHECK or ACTION depending on whether their catalog type is a condition.
     */
    private static final int EVENT = 0xFF7258A5;
    private static final int CHECK = 0xFF216E66;
    private static final int ACTION = 0xFF3E5B91;
    /**
     * Color of the three grip dots that drawCard paints near the left edge of every card.
     */
    private static final int HANDLE = 0x55FFFFFF;
    /**
     * Color of the two-pixel insertion line drawn on the board while a drag is over it.
     */
    private static final int INSERT = 0xFF9DD7FF;
    private static final int PAD = 5;
    /**
     * Vertical step between palette cards. Cards are 20 pixels high, which leaves a 3-pixel gap.
     * It is also the unit used for palette scrolling.
     */
    private static final int PALETTE_ROW = 23;
    /**
     * Space above a rule's blocks that holds its trigger card. It is also the palette's offset
     * below the tab row, and the row height passed to focus.
     */
    private static final int HEADER = 24;
    /**
     * Vertical step for each block inside a chain. Block cards are 21 pixels high.
     */
    private static final int BLOCK_ROW = 24;
    /**
     * Space after a rule's last block for the append strip and the gap to the next chain. With
     * HEADER and BLOCK_ROW, an empty rule is 24+0+21=45 pixels tall and a rule with two blocks is
     * 24+48+21=93.
     */
    private static final int CHAIN_END = 21;
    /**
     * Trigger whose new rules start with a PHASE_THRESHOLD block already in place; see insertRule.
     */
    private static final String HEALTH_PHASE = "mob_phase_health";
    /**
     * Block the palette never offers. It gets no remove button, destination refuses it as a drag
     * source, and blockDestination keeps other blocks from being dropped above it.
     */
    private static final String PHASE_THRESHOLD = "phase_at_health";
    /**
     * The only triggers offered when advancedCapable is false. The PHASE subject skips this
     * filter.
     */
    private static final Set<String> CLASSIC_EVENTS = Set.of(
            "right_click", "hit_entity", "hit_player", "damaged", "hurt_by_player", "sneak");
    /**
     * Blocks left out of the palette unless advancedCapable is set. Blocks of these kinds already
     * on the board stay there and stay editable.
     */
    private static final Set<String> ADVANCED_BLOCKS = Set.of("if_holding", "damage", "attribute",
            "launch_projectile", "replace_projectile", "move_relative", "spawn_entity",
            "place_block", "disguise", "clear_disguise"
    );

    private final Screen parent;
    /**
     * Receives the merged program only when Done succeeds. Leaving through the back button or
     * onClose never calls it.
     */
    private final Consumer<BehaviorProgram> apply;
    /**
     * Capability flags supplied by the caller. They decide which palette cards, field rows and
     * field editors are offered, and which checks normalizedDraft adds.
     */
    private final boolean commandCapable;
    private final boolean advancedCapable;
    private final boolean mobTargetsCapable;
    private final boolean areaParticlesCapable;
    private final boolean mobDesignCapable;
    /**
     * Chooses which rules are loaded for editing, which triggers and blocks the palette offers,
     * and whether the settings row is shown.
     */
    private final Subject subject;

    /**
     * Palette tab. It holds the short tab label, the tooltip name, and the color used for the
     * active tab and its cards.
     */
    private enum Section {
        EVENTS("When", "Event blocks", EVENT),
        CHECKS("If", "Conditions", CHECK),
        ACTIONS("Do", "Action blocks", ACTION);

        final String tab;
        final String name;
        final int color;

        Section(String tab, String name, int color) {
            this.tab = tab;
            this.name = name;
            this.color = color;
        }
    }

    /**
     * What a Source is: an event card in the palette, a block card in the palette, a rule's
     * trigger card on the board, or a block already placed in a rule.
     */
    private enum Kind { NEW_EVENT, NEW_BLOCK, RULE, BLOCK }

    // Each subject shows only its own rules. Rules that do not belong remain
    // in the draft and are merged back on apply.
    enum Subject {
        /**
         * ITEM, EQUIPMENT and ARMOR share one label and the same shown rules. They differ only in
         * the triggers that supports allows.
         */
        ITEM("Item"),
        EQUIPMENT("Item"),
        ARMOR("Item"),
        /**
         * MOB and PHASE share a label. PHASE also swaps the title, hides the settings row and
         * validates on Done.
         */
        MOB("Mob"),
        PHASE("Mob");

        final String label;

        Subject(String label) {
            this.label = label;
        }

        /**
         * PHASE shows only phase triggers. Every other subject shows every rule whose trigger is
         * not a mob-design trigger, so the item subjects and MOB all load the same rules.
         */
        boolean shows(BehaviorProgram.Rule rule) {
            return this == PHASE
                    ? BehaviorCatalog.phaseTrigger(rule.trigger())
                    : !BehaviorCatalog.mobDesignTrigger(rule.trigger());
        }

        /**
         * Order matters here. PHASE returns first, then mob-design triggers are refused for
         * everyone else. ARMOR takes only the two damage triggers and ITEM refuses ids starting
         * with mob_. EQUIPMENT also refuses mob_ ids, and it and MOB then lose every right_click*
         * trigger and sneak.
         */
        boolean supports(String trigger) {
            if (this == PHASE) return BehaviorCatalog.phaseTrigger(trigger);
            if (BehaviorCatalog.mobDesignTrigger(trigger)) return false;
            if (this == ARMOR) return trigger.equals("damaged") || trigger.equals("hurt_by_player");
            if (this == ITEM) return !trigger.startsWith("mob_");
            if (this == EQUIPMENT && trigger.startsWith("mob_")) return false;
            return !trigger.startsWith("right_click") && !trigger.equals("sneak");
        }

        /**
         * Rebuilds the full rule list from the original and the edited shown rules. For example,
         * original [A shown, H hidden, B shown] and edited [B, C, D] give [B, H, C, D]. The test
         * must be the same shows used in the constructor, or the slots will not line up.
         */
        List<BehaviorProgram.Rule> mergeRules(List<BehaviorProgram.Rule> original,
                                              List<BehaviorProgram.Rule> edited) {
            var merged = new ArrayList<BehaviorProgram.Rule>();
            var next = edited.iterator();
            for (var rule : original) {
                // A hidden rule keeps its original position.
                if (!shows(rule)) {
                    merged.add(rule);
                } else if (next.hasNext()) {
                    merged.add(next.next());
                }
            }
            // Edited rules beyond the number of original shown slots are appended at the end.
            next.forEachRemaining(merged::add);
            return merged;
        }
    }

    /**
     * Display data for one card: its catalog id, its label and its fill color.
     */
    private record Card(String id, String label, int color) {}
    /**
     * Hit region recorded during draw. It holds the clipped bounds, the kind, the card, and the
     * rule and block indexes into rules, with -1 where an index does not apply.
     */
    private record Source(Rect bounds, Kind kind, Card card, int rule, int block) {}
    /**
     * Screen-space vertical span of rules[index] after board scrolling. It is rebuilt by
     * layoutChains.
     */
    private record Chain(int index, int top, int bottom) {}
    /**
     * Landing spot for a drag. rule is -1 when a whole rule is inserted or moved. index is the
     * insertion position in rules or in that rule's blocks, and lineY is where the insertion line
     * is drawn.
     */
    private record Drop(int rule, int index, int lineY) {}
    /**
     * The pressed source and the press position. A click is told apart from a drag by a 4-pixel
     * distance from this point.
     */
    private record Drag(Source source, double x, double y) {}

    /**
     * Cleared and refilled in every draw, so the mouse handlers hit-test only what the last frame
     * painted.
     */
    private final List<Source> sources = new ArrayList<>();
    /**
     * Mutable working list of the rules this subject shows. Every edit replaces entries here
     * rather than mutating a Rule.
     */
    private final List<BehaviorProgram.Rule> rules;
    /**
     * Draft rules as received. They are needed in commit to put the hidden rules back.
     */
    private final List<BehaviorProgram.Rule> originalRules;
    /**
     * Counted toward the 10-rule limit in insertRule, so the merged program also stays within 10
     * rules.
     */
    private final int hiddenRuleCount;
    /**
     * Layout from the last layoutChains call. destination, focusRule and focusBlock index into it.
     */
    private List<Chain> chains = List.of();
    private Section section = Section.EVENTS;
    private Rect palette;
    private Rect board;
    private Drag drag;
    private boolean dragging;
    /**
     * Program-wide settings edited in the settings row. PHASE hides that row but still writes
     * these values back unchanged.
     */
    private int uses;
    private int cooldownTicks;
    /**
     * Index in rules of the rule that palette clicks add blocks to, or -1 when there is none.
     */
    private int selected = -1;
    private int paletteScroll;
    /**
     * Pixel offset into the board content. It is always clamped to the range
     * 0..boardHeight-board.h.
     */
    private int boardScroll;
    /**
     * Total board content height: 10 plus every chain's height, computed by layoutChains.
     */
    private int boardHeight;
    private boolean showUses;
    private boolean consumeClick;
    /**
     * Footer message. Most successful edits clear it, and it is shown instead of the empty-board
     * hint.
     */
    private String error = "";

    StudioBehaviorsScreen(Screen parent, BehaviorProgram draft, boolean commandCapable,
                          boolean advancedCapable, boolean mobTargetsCapable,
                          boolean areaParticlesCapable, boolean mobDesignCapable,
                          Subject subject, Consumer<BehaviorProgram> apply) {
        super(subject == Subject.PHASE ? "Mob Phases" : subject.label + " Behaviors");
        this.parent = parent;
        this.apply = apply;
        this.commandCapable = commandCapable;
        this.advancedCapable = advancedCapable;
        this.mobTargetsCapable = mobTargetsCapable;
        this.areaParticlesCapable = areaParticlesCapable;
        this.mobDesignCapable = mobDesignCapable;
        this.subject = subject;
        originalRules = draft.rules();
        // Copied into an ArrayList because Stream.toList returns an unmodifiable list, and rules
        // is edited in place.
        rules = new ArrayList<>(originalRules.stream().filter(subject::shows).toList());
        hiddenRuleCount = originalRules.size() - rules.size();
        uses = draft.uses();
        cooldownTicks = draft.cooldownTicks();
        showUses = draft.showUses();
        consumeClick = draft.consumeClick();
        // With no rules, the screen opens on the Events tab with nothing selected, so block clicks
        // report an error until a rule exists.
        if (!rules.isEmpty()) {
            // Start with the first rule selected and the action palette open.
            selected = 0;
            section = Section.ACTIONS;
        }
    }

    @Override
    protected void draw(GuiGraphicsExtractor g) {
        // Sources are re-added as each card is drawn below, so the list matches this frame's
        // scroll and layout.
        sources.clear();
        int left = panel.x() + 9;
        int right = panel.right() - 9;
        button(g, new Rect(left, panel.y() + 5, 48, 18),
                "← " + subject.label, BUTTON, this::onClose);
        text(g, subject == Subject.PHASE ? "Phases" : "Behaviors", left + 56, panel.y() + 10, TEXT);
        g.fill(left, panel.y() + 28, right, panel.y() + 29, LINE);
        if (subject != Subject.PHASE) settings(g, left, right);

        // The board starts 23 pixels lower when the settings row above it is shown.
        int top = panel.y() + (subject == Subject.PHASE ? 35 : 58);
        int height = Math.max(1, panel.bottom() - 34 - top);
        // The palette takes a third of the inner width, held between 85 and 154 pixels. For
        // example, a 400-pixel inner width gives 133.
        int paletteWidth = Math.clamp((right - left) / 3, 85, 154);
        var library = new Rect(left, top, paletteWidth, height);
        // Inner card area: inset by PAD on both sides and pushed below the tab row by HEADER. The
        // 28 removed from the height covers HEADER plus a 4-pixel bottom margin.
        palette = new Rect(left + PAD, top + HEADER,
                paletteWidth - PAD * 2, Math.max(1, height - 28));
        board = new Rect(library.right() + 6, top, right - library.right() - 6, height);

        drawPalette(g, library);
        // drawBoard runs layoutChains first, so chains, the drop line and the board sources below
        // all use the current scroll.
        drawBoard(g);
        int footer = panel.bottom() - 25;
        button(g, new Rect(right - 58, footer, 58, 18),
                "Done", ACCENT, this::commit);
        if (!error.isEmpty()) {
            text(g, fit(error, right - left - 65), left, footer + 5, 0xFFFF9799);
        } else if (rules.isEmpty()) {
            text(g, fit("Drag a When block onto the board",
                    right - left - 65), left, footer + 5, MUTED);
        }
        // The ghost card is drawn last so it appears over both areas. It only appears once the
        // 4-pixel drag threshold has been passed.
        if (dragging && drag != null) drawDrag(g, drag.source());
    }

    private void settings(GuiGraphicsExtractor g, int left, int right) {
        // ITEM divides the row into four equal buttons. Other subjects show only uses and
        // cooldown, so each of those gets at least 90 pixels.
        int width = subject == Subject.ITEM
                ? (right - left - 9) / 4
                : Math.max(90, (right - left - 9) / 4);
        int y = panel.y() + 34;
        var charges = new Rect(left, y, width, 18);
        var cooldown = new Rect(charges.right() + 3, y, width, 18);
        var counter = new Rect(cooldown.right() + 3, y, width, 18);
        // The last button takes whatever width is left, which absorbs any remainder from the
        // integer division.
        var consume = new Rect(counter.right() + 3, y, right - counter.right() - 3, 18);
        // Zero is shown as ∞. The entered text goes through StudioProductData.integer with bounds
        // 0 and 999 before Integer.parseInt.
        button(g, charges, uses == 0 ? "Uses ∞" : "Uses " + uses, BUTTON,
                () -> openText("Uses (0 = unlimited)", Integer.toString(uses), false,
                        value -> uses = Integer.parseInt(
                                StudioProductData.integer(value, 0, BehaviorProgram.MAX_USES))));
        cooldown(g, cooldown);
        if (subject == Subject.ITEM) {
            toggle(g, counter, "Uses HUD", showUses,
                    () -> showUses = !showUses);
            toggle(g, consume, "Block use", consumeClick,
                    () -> consumeClick = !consumeClick);
        }
        // Only one tooltip is set per frame. The else chain makes the uses button win, and the
        // item-only buttons are checked only for ITEM.
        if (charges.contains(mouseX, mouseY)) {
            tooltip(g, "Uses per item. Zero allows unlimited uses.");
        } else if (subject == Subject.ITEM) {
            if (counter.contains(mouseX, mouseY)) {
                tooltip(g, "Show the action-bar counter for an item with limited uses.");
            } else if (consume.contains(mouseX, mouseY)) {
                tooltip(g, "Right-click behavior replaces the item's normal use.");
            }
        }
    }

    private void cooldown(GuiGraphicsExtractor g, Rect bounds) {
        // Ticks are converted to seconds at 20 ticks per second, so 30 ticks shows as 1.5.
        // BigDecimal.divide without a scale cannot fail here, because any integer divided by 20
        // has a finite decimal.
        var seconds = BigDecimal.valueOf(cooldownTicks)
                .divide(BigDecimal.valueOf(20)).toPlainString();
        button(g, bounds, "Cooldown " + seconds + "s", BUTTON, () ->
                openText("Cooldown in seconds", seconds, false, this::setCooldown));
    }

    private void toggle(GuiGraphicsExtractor g, Rect rect, String label,
                        boolean enabled, Runnable toggle) {
        rounded(g, rect, rect.contains(mouseX, mouseY) ? BUTTON : PANEL);
        // The checkbox gets no action of its own. The hit on the whole rectangle below handles the
        // toggle.
        checkbox(g, new Rect(rect.x() + 4, rect.y() + 3, 12, 12), enabled, null);
        text(g, fit(label, rect.w() - 21), rect.x() + 18, rect.y() + 5, TEXT);
        hit(rect, toggle);
    }

    /**
     * Turns seconds into ticks, requiring an exact whole number. For example, 1.5 gives 30 ticks
     * and 0.05 gives 1, while 0.03 gives 0.6 and is rejected. Both parse and rounding failures
     * become an IllegalArgumentException with a readable message.
     */
    private void setCooldown(String value) {
        int result;
        try {
            result = new BigDecimal(value.strip()).multiply(BigDecimal.valueOf(20)).intValueExact();
        } catch (NumberFormatException | ArithmeticException invalid) {
            throw new IllegalArgumentException("Enter seconds in steps of 0.05");
        }
        // 12000 ticks is 600 seconds at 20 ticks per second. cooldownTicks stays unchanged when
        // this check fails.
        if (result < 0 || result > BehaviorProgram.MAX_COOLDOWN_TICKS) throw new IllegalArgumentException("Enter 0–600 seconds");
        cooldownTicks = result;
    }

    private void drawPalette(GuiGraphicsExtractor g, Rect library) {
        rounded(g, library, PANEL);
        int x = library.x() + PAD;
        // The three tabs share the inner width minus PAD on each side and the two 2-pixel gaps
        // between tabs.
        int width = (library.w() - PAD * 2 - 4) / 3;
        for (var tab : Section.values()) {
            var tabButton = new Rect(x, library.y() + 4, width, 16);
            // Changing tab resets the palette scroll, because the list of cards is different.
            button(g, tabButton, tab.tab, section == tab ? tab.color : INPUT, () -> {
                section = tab;
                paletteScroll = 0;
            });
            if (tabButton.contains(mouseX, mouseY)) tooltip(g, tab.name);
            x += width + 2;
        }
        var cards = paletteCards();
        // Re-clamped every frame, because the card count changes with the tab.
        paletteScroll = Math.clamp(paletteScroll, 0,
                Math.max(0, cards.size() * PALETTE_ROW - palette.h()));
        if (palette.w() <= 0 || palette.h() <= 0) return;
        g.enableScissor(palette.x(), palette.y(), palette.right(), palette.bottom());
        try {
            // Starts at the first row that can be visible. For example, paletteScroll 50 starts at
            // card 2 with its top 4 pixels above the palette, and the scissor clips that part.
            for (int i = paletteScroll / PALETTE_ROW; i < cards.size(); i++) {
                var box = new Rect(palette.x(),
                        palette.y() + i * PALETTE_ROW - paletteScroll, palette.w() - 3, 20);
                if (box.y() >= palette.bottom()) break;
                var card = cards.get(i);
                drawCard(g, box, card, "");
                // Only the part of the card inside the palette becomes a source. A card that is
                // partly scrolled out cannot be grabbed from outside the palette.
                addSource(box, palette, section == Section.EVENTS ? Kind.NEW_EVENT
                        : Kind.NEW_BLOCK, card, -1, -1);
            }
        } finally {
            g.disableScissor();
        }
        scrollbar(g, palette, cards.size() * PALETTE_ROW, paletteScroll);
    }

    private List<Card> paletteCards() {
        if (section == Section.EVENTS) {
            // Event cards must pass three filters: the subject supports the trigger, the trigger
            // is classic (unless the subject is PHASE or advancedCapable is set), and
            // projectile_hit_entity requires mobTargetsCapable.
            return BehaviorCatalog.triggers().stream()
                    .filter(trigger -> subject.supports(trigger.id()))
                    .filter(trigger -> subject == Subject.PHASE
                            || advancedCapable
                            || CLASSIC_EVENTS.contains(trigger.id()))
                    .filter(trigger -> mobTargetsCapable
                            || !trigger.id().equals("projectile_hit_entity"))
                    .map(trigger -> new Card(trigger.id(), trigger.label(), EVENT)).toList();
        }
        // The block's condition flag decides which tab it belongs to: condition blocks go under
        // Checks, all other blocks under Actions.
        return BehaviorCatalog.blocks().stream()
                .filter(block -> block.condition() == (section == Section.CHECKS))
                .filter(block -> advancedCapable || !ADVANCED_BLOCKS.contains(block.id()))
                .filter(block -> supportsBlock(block.id()))
                .map(block -> new Card(block.id(), block.label(), section.color)).toList();
    }

    /**
     * Checked in order: three blocks are never offered, phase_ blocks are offered only for PHASE,
     * then come the per-subject exceptions. Any id not named here is allowed.
     */
    private boolean supportsBlock(String id) {
        if (id.equals("mob_ai_settings")
                || id.equals(PHASE_THRESHOLD) || id.equals(BehaviorCatalog.LOOT_DROP)) return false;
        if (id.startsWith("phase_")) return subject == Subject.PHASE;
        if (id.equals("if_phase")) return mobDesignCapable && subject != Subject.ITEM;
        if (id.equals("command")) return subject == Subject.ITEM && commandCapable;
        if (id.equals("if_gamemode") || id.equals("if_sneaking")) return subject == Subject.ITEM;
        if (subject == Subject.PHASE && (id.equals("if_uses_left") || id.equals("cancel_event")
                || id.equals("damage_scale") || id.equals("replace_projectile"))) return false;
        return true;
    }

    private void drawBoard(GuiGraphicsExtractor g) {
        rounded(g, board, INPUT);
        layoutChains();
        int left = board.x() + PAD;
        int width = board.w() - PAD * 2 - 3;
        // The board background is still painted when there is no room, but chains and sources are
        // skipped.
        if (board.w() <= 0 || board.h() <= 0) return;
        g.enableScissor(board.x(), board.y(), board.right(), board.bottom());
        try {
            for (var chain : chains) {
                // Chains are laid out top to bottom, so the loop stops at the first one below the
                // board and skips any that end above it.
                if (chain.top() >= board.bottom()) break;
                if (chain.bottom() > board.y()) drawChain(g, chain, left, width);
            }
            if (rules.isEmpty()) {
                int x = board.x() + 9;
                text(g, fit("Drop a When block here", board.w() - 18), x, board.y() + 13, MUTED);
                text(g, fit("Or click one in the palette", board.w() - 18), x, board.y() + 26, MUTED);
            }
            if (dragging && drag != null) {
                // Shows where a release at the current pointer would land. It uses the same
                // destination as mouseReleased, so the line matches the result.
                var target = destination(drag.source(), mouseX, mouseY);
                if (target != null) g.fill(left, target.lineY(), left + width, target.lineY() + 2, INSERT);
            }
        } finally {
            g.disableScissor();
        }
        scrollbar(g, board, boardHeight, boardScroll);
    }

    private void layoutChains() {
        // Starts at 10 so the scroll range leaves a margin after the last chain.
        boardHeight = 10;
        for (var rule : rules) boardHeight += chainHeight(rule);
        // Clamped again because deleting rules or blocks can shorten the content below the current
        // scroll.
        boardScroll = Math.clamp(boardScroll, 0, Math.max(0, boardHeight - board.h()));
        int top = board.y() + PAD - boardScroll;
        var layout = new ArrayList<Chain>(rules.size());
        for (int i = 0; i < rules.size(); i++) {
            int bottom = top + chainHeight(rules.get(i));
            layout.add(new Chain(i, top, bottom));
            top = bottom;
        }
        chains = layout;
    }

    /**
     * Static so scroll and drop calculations can measure any rule without drawing it.
     */
    private static int chainHeight(BehaviorProgram.Rule rule) {
        return HEADER + rule.blocks().size() * BLOCK_ROW + CHAIN_END;
    }

    private void drawChain(GuiGraphicsExtractor g, Chain chain, int left, int width) {
        int index = chain.index();
        var rule = rules.get(index);
        // The background ends 4 pixels early, which leaves a visible gap before the next chain.
        var region = new Rect(left, chain.top(), width, chain.bottom() - chain.top() - 4);
        rounded(g, region, index == selected ? ROW : PANEL);
        if (index == selected) g.fill(left, chain.top() + 3, left + 2, chain.bottom() - 8, ACCENT);
        var trigger = new Card(rule.trigger(), triggerLabel(rule.trigger()), EVENT);
        // 24 pixels narrower than the chain, which leaves room for the remove button at the right
        // edge.
        var header = new Rect(left + 4, chain.top() + 2, width - 24, 20);
        drawCard(g, header, trigger, "");
        // Lets the trigger card be clicked to select the rule or dragged to reorder it.
        addSource(header, board, Kind.RULE, trigger, index, -1);
        drawRemove(g, new Rect(region.right() - 18, header.y() + 1, 15, 18),
                () -> deleteRule(index));

        for (int i = 0; i < rule.blocks().size(); i++) {
            // A copy of i that can be captured, because the remove lambda needs the row index.
            int row = i;
            var block = rule.blocks().get(i);
            var type = BehaviorCatalog.block(block.id());
            // Block ids the catalog does not know are shown by their raw id with the action color,
            // and get no summary.
            var card = new Card(block.id(), type == null ? block.id() : type.label(),
                    type != null && type.condition() ? CHECK : ACTION);
            // Indented 12 pixels under the trigger and 32 pixels narrower than the chain, so the
            // remove button fits to the right.
            var bounds = new Rect(left + PAD * 2 + 2, chain.top() + HEADER + i * BLOCK_ROW,
                    width - 32, 21);
            drawCard(g, bounds, card, summary(block, type));
            addSource(bounds, board, Kind.BLOCK, card, index, i);
            if (!block.id().equals(PHASE_THRESHOLD)) {
                drawRemove(g, new Rect(region.right() - 18, bounds.y() + 1, 15, 18),
                        () -> deleteBlock(index, row));
            }
        }

        int appendY = chain.top() + HEADER + rule.blocks().size() * BLOCK_ROW;
        if (rule.blocks().isEmpty()) {
            text(g, fit("Drop an action or condition", width - 22), left + 12, appendY + 4, MUTED);
        }
        // The strip under the last block selects the rule, so that palette clicks append blocks to
        // it.
        hitVisible(new Rect(left + 4, appendY, width - 8, 16), board, () -> selected = index);
    }

    private void drawRemove(GuiGraphicsExtractor g, Rect bounds, Runnable remove) {
        // Fully clipped buttons are skipped. The highlight also requires the pointer to be inside
        // the board, so a clipped button does not light up through the edge.
        if (visible(bounds, board) == null) return;
        boolean hot = board.contains(mouseX, mouseY) && bounds.contains(mouseX, mouseY);
        rounded(g, bounds, hot ? DANGER : BUTTON);
        text(g, "×", bounds.x() + 4, bounds.y() + 5, TEXT);
        hitVisible(bounds, board, remove);
    }

    /**
     * Falls back to the raw trigger id when the catalog has no matching trigger.
     */
    private static String triggerLabel(String id) {
        return BehaviorCatalog.triggers().stream()
                .filter(trigger -> trigger.id().equals(id))
                .map(BehaviorCatalog.Trigger::label)
                .findFirst().orElse(id);
    }

    /**
     * Short detail text for a placed block. Phase blocks get their own formats; for example, a
     * threshold with no percent argument shows 50%. Other blocks show the first field value that
     * is not blank, skipping target. For example, entity minecraft:zombie shows as zombie.
     */
    private static String summary(BehaviorProgram.Block block, BehaviorCatalog.BlockType type) {
        if (type == null) return "";
        var args = block.args();
        return switch (block.id()) {
            case PHASE_THRESHOLD -> args.getOrDefault("percent", "50") + "%"
                    + (Boolean.parseBoolean(args.get("phase_repeat")) ? " · Repeat" : "");
            case "phase_set_health" -> args.getOrDefault("percent", "100") + "%";
            case "if_phase" -> (args.getOrDefault("phase_match", "").equals("is_not")
                    ? "Except " : "") + args.getOrDefault("stage", "Enraged");
            case "phase_ai" -> StudioLabels.option(args.getOrDefault("goal", "vanilla"));
            case "phase_boss_bar" -> args.getOrDefault("mode", "show").equals("clear")
                    ? "Clear" : args.getOrDefault("text", "Boss").replace('\n', ' ');
            case "phase_equipment" -> {
                String item = args.getOrDefault("item", "minecraft:iron_sword");
                yield item.equals("minecraft:air") ? "Clear slot" : StudioLabels.item(item);
            }
            default -> {
                // Field order from the catalog decides which value is summarized. Missing
                // arguments fall back to the field's default value.
                for (var field : type.fields()) {
                    if (field.key().equals("target")) continue;
                    String value = block.args().getOrDefault(field.key(), field.defaultValue())
                            .replace('\n', ' ').replace('\r', ' ').strip();
                    if (field.key().equals("particle") && value.equals(BehaviorCatalog.MACE_SMASH_PARTICLE)) {
                        yield StudioBehaviorSuggestions.particleLabel(value);
                    }
                    if (!value.isEmpty()) {
                        // Entity values go through mobSourceLabel. Other values lose a leading
                        // minecraft: prefix, which is 10 characters long.
                        yield field.key().equals("entity") ? mobSourceLabel(value)
                                : value.startsWith("minecraft:") ? value.substring(10) : value;
                    }
                }
                yield "";
            }
        };
    }

    /**
     * Formats an entity value for display. preset:Boss gives "Preset · Boss", and preset-ref:a/b/c
     * gives "Preset · c". A preset-ref value with fewer than three slash-separated parts falls
     * through and is shown as written.
     */
    private static String mobSourceLabel(String value) {
        if (value.startsWith("preset:")) {
            return "Preset · " + value.substring("preset:".length());
        }
        if (value.startsWith("preset-ref:")) {
            // The limit of 3 keeps any further slashes inside the third part, which is what gets
            // shown.
            String[] reference = value.split("/", 3);
            if (reference.length == 3) return "Preset · " + reference[2];
        }
        if (value.startsWith("player:")) {
            return "Player · " + value.substring("player:".length());
        }
        return value.startsWith("minecraft:") ? value.substring("minecraft:".length()) : value;
    }

    private void drawCard(GuiGraphicsExtractor g, Rect box, Card card, String detail) {
        rounded(g, box, card.color());
        g.fill(box.x() + 5, box.y() + 5, box.x() + 7, box.y() + 7, HANDLE);
        g.fill(box.x() + 5, box.y() + 9, box.x() + 7, box.y() + 11, HANDLE);
        g.fill(box.x() + 5, box.y() + 13, box.x() + 7, box.y() + 15, HANDLE);
        int labelWidth = box.w() - 16;
        // The detail is shown only on cards wider than 122 pixels. The label area then shrinks to
        // the label's width (at least 42) plus 2, and the detail fills the rest.
        if (!detail.isEmpty() && box.w() > 122) {
            labelWidth = Math.min(labelWidth,
                    Math.max(42, font.width(card.label())) + 2);
            int detailX = box.x() + 14 + labelWidth;
            text(g, fit(detail, box.right() - detailX - 6), detailX, box.y() + 6, 0xFFDCE5EA);
        }
        text(g, fit(card.label(), labelWidth), box.x() + 11, box.y() + 6, TEXT);
        // The full label appears as a tooltip only when it was cut off and the pointer is inside
        // the palette or the board, so hidden scrolled parts do not show tooltips.
        if (box.contains(mouseX, mouseY) && font.width(card.label()) > labelWidth
                && (palette.contains(mouseX, mouseY) || board.contains(mouseX, mouseY))) {
            tooltip(g, card.label());
        }
    }

    /**
     * Nothing is drawn when the content fits. The thumb height is proportional to the visible
     * fraction, with a minimum of 8. For example, with area 100 and total 400 the thumb is 25
     * pixels, and at scroll 150 of 300 it sits 37 pixels down.
     */
    private static void scrollbar(GuiGraphicsExtractor g, Rect area, int total, int scroll) {
        if (total <= area.h()) return;
        int height = Math.min(area.h(), Math.max(8, area.h() * area.h() / total));
        int y = area.y() + (area.h() - height) * scroll / (total - area.h());
        g.fill(area.right() - 2, y, area.right() - 1, y + height, MUTED);
    }

    private void drawDrag(GuiGraphicsExtractor g, Source source) {
        // The ghost card is 85 to 174 pixels wide, drawn to the right of the pointer and held
        // inside the screen edges.
        int width = Math.clamp(font.width(source.card().label()) + 22, 85, 174);
        int x = Math.clamp(mouseX + 9, 0, Math.max(0, this.width - width));
        int y = Math.clamp(mouseY - 11, 0, Math.max(0, height - 21));
        drawCard(g, new Rect(x, y, width, 21), source.card(), "");
    }

    private void tooltip(GuiGraphicsExtractor g, String message) {
        g.setTooltipForNextFrame(Component.literal(message), mouseX, mouseY);
    }

    /**
     * Stores only the part of the card inside clip, so hit tests match what the scissor lets the
     * user see.
     */
    private void addSource(Rect bounds, Rect clip, Kind kind, Card card, int rule, int block) {
        var part = visible(bounds, clip);
        if (part != null) sources.add(new Source(part, kind, card, rule, block));
    }

    private void hitVisible(Rect bounds, Rect clip, Runnable action) {
        var part = visible(bounds, clip);
        if (part != null) hit(part, action);
    }

    /**
     * Returns the intersection of the two rectangles, or null when they do not overlap.
     */
    private static Rect visible(Rect bounds, Rect clip) {
        int x = Math.max(bounds.x(), clip.x());
        int y = Math.max(bounds.y(), clip.y());
        int w = Math.min(bounds.right(), clip.right()) - x;
        int h = Math.min(bounds.bottom(), clip.bottom()) - y;
        return w > 0 && h > 0 ? new Rect(x, y, w, h) : null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // A button-0 press on a source only arms a drag. The first source in drawing order wins,
        // and dragging stays false until the pointer moves 4 pixels.
        if (event.button() == 0) {
            for (var source : sources) {
                if (!source.bounds().contains(event.x(), event.y())) continue;
                drag = new Drag(source, event.x(), event.y());
                dragging = false;
                return true;
            }
        }
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (drag == null) return super.mouseDragged(event, dx, dy);
        // Once set, dragging stays true even if the pointer comes back near the press point.
        if (Math.hypot(event.x() - drag.x(), event.y() - drag.y()) >= 4) dragging = true;
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (drag != null && event.button() == 0) {
            var source = drag.source();
            // The distance is checked again on release, because a fast move may cross the
            // threshold with no drag event in between.
            boolean moved = dragging || Math.hypot(event.x() - drag.x(), event.y() - drag.y()) >= 4;
            if (!moved) {
                // A click counts only when released over the same source that was pressed.
                if (source.bounds().contains(event.x(), event.y())) click(source);
            } else {
                var target = destination(source, event.x(), event.y());
                if (target != null) move(source, target);
            }
            // The drag state is cleared after every button-0 release, whether or not anything
            // changed.
            drag = null;
            dragging = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (vertical == 0) return super.mouseScrolled(x, y, horizontal, vertical);
        if (board != null && board.contains(x, y)) {
            // Positive vertical wheel values scroll toward the top; see wheelDelta.
            scrollBoard(wheelDelta(vertical, board, BLOCK_ROW));
            return true;
        }
        if (palette != null && palette.contains(x, y)) {
            // The card count is recomputed here, because the clamp in drawPalette runs only during
            // drawing.
            int max = Math.max(0, paletteCards().size() * PALETTE_ROW - palette.h());
            paletteScroll = Math.clamp(paletteScroll + wheelDelta(vertical, palette, PALETTE_ROW),
                    0, max);
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    /**
     * Each wheel notch moves by the number of visible rows minus one, held between 1 and 3 rows.
     * For example, a 200-pixel board fits 8 rows of 24, so one notch moves 3 rows, or 72 pixels.
     */
    private static int wheelDelta(double vertical, Rect viewport, int rowHeight) {
        int rows = Math.clamp(viewport.h() / rowHeight - 1, 1, 3);
        return -(int) Math.signum(vertical) * rows * rowHeight;
    }

    @Override
    public void tick() {
        super.tick();
        // While dragging, the board scrolls 7 pixels per tick when the pointer is within 11 pixels
        // of its top or bottom edge.
        if (!dragging || board == null || !board.contains(mouseX, mouseY)) return;
        if (mouseY < board.y() + 11) scrollBoard(-7);
        else if (mouseY >= board.bottom() - 11) scrollBoard(7);
    }

    private void scrollBoard(int by) {
        // The layout is recalculated right away, so destination and focus see the new chain
        // positions before the next draw.
        boardScroll = Math.clamp(boardScroll + by, 0, Math.max(0, boardHeight - board.h()));
        layoutChains();
    }

    /**
     * Returns null outside the board and for the threshold block. Rule sources insert before the
     * first chain whose midpoint is below the pointer, or at the end. Block sources go into the
     * chain under the pointer, or into the last chain when the pointer is below all chains.
     */
    private Drop destination(Source source, double x, double y) {
        if (board == null || !board.contains(x, y)) return null;
        if (source.card().id().equals(PHASE_THRESHOLD)) return null;
        if (source.kind() == Kind.NEW_EVENT || source.kind() == Kind.RULE) {
            for (var chain : chains) {
                // For example, with a chain spanning 10 to 55, a pointer at y 30 inserts before
                // it, while y 40 falls through to the next chain.
                if (y < (chain.top() + chain.bottom()) / 2.0) {
                    return new Drop(-1, chain.index(), chain.top());
                }
            }
            // The line is drawn just inside the end of the last chain, and kept 2 pixels above the
            // board bottom.
            int end = chains.isEmpty() ? board.y() + PAD : chains.getLast().bottom() - 2;
            return new Drop(-1, rules.size(), Math.min(end, board.bottom() - 2));
        }
        // Blocks need an existing rule, so an empty board accepts only events and rules.
        if (chains.isEmpty()) return null;
        for (var chain : chains) {
            if (y < chain.bottom()) return blockDestination(chain, y);
        }
        return blockDestination(chains.getLast(), y);
    }

    /**
     * Rounds to the nearest row boundary: index = floor((y - start + 12) / 24). For example, y =
     * start + 30 gives floor(42 / 24) = 1, which is between the first and second block. The index
     * is then clamped to the range first..size.
     */
    private Drop blockDestination(Chain chain, double y) {
        int start = chain.top() + HEADER;
        var blocks = rules.get(chain.index()).blocks();
        // When a threshold block leads the rule, index 0 is off limits, so nothing can be dropped
        // above it.
        int first = !blocks.isEmpty() && blocks.getFirst().id().equals(PHASE_THRESHOLD) ? 1 : 0;
        int index = Math.clamp((int) Math.floor((y - start + BLOCK_ROW / 2.0) / BLOCK_ROW),
                first, blocks.size());
        return new Drop(chain.index(), index, Math.clamp(start + index * BLOCK_ROW,
                board.y(), board.bottom() - 2));
    }

    /**
     * A click adds the card at the end (new events add a rule, palette blocks join the selected
     * rule), selects an existing rule, or opens a placed block's editor.
     */
    private void click(Source source) {
        switch (source.kind()) {
            case NEW_EVENT -> insertRule(source.card().id(), rules.size());
            case NEW_BLOCK -> {
                if (selected < 0) {
                    error = "Add a When block first";
                    return;
                }
                // Appends after the selected rule's last block.
                insertBlock(source.card().id(), selected, rules.get(selected).blocks().size());
            }
            case RULE -> selected = source.rule();
            case BLOCK -> {
                selected = source.rule();
                editBlock(source.rule(), source.block());
            }
        }
    }

    private void move(Source source, Drop target) {
        switch (source.kind()) {
            case NEW_EVENT -> insertRule(source.card().id(), target.index());
            case NEW_BLOCK -> insertBlock(source.card().id(), target.rule(), target.index());
            case RULE -> {
                var moving = rules.remove(source.rule());
                // Removing the rule first shifts later indexes down by one. For example, moving
                // rule 0 to drop index 3 puts it at index 2, just before the rule that was at 3.
                int index = target.index() - (source.rule() < target.index() ? 1 : 0);
                rules.add(index, moving);
                selected = index;
                error = "";
            }
            case BLOCK -> moveBlock(source, target);
        }
    }

    /**
     * The limit of 10 counts hidden rules too. A new rule becomes selected and the palette
     * switches to Actions, so the next click adds a block to it.
     */
    private void insertRule(String trigger, int index) {
        if (rules.size() + hiddenRuleCount >= BehaviorProgram.MAX_RULES) {
            error = "Event limit reached";
            return;
        }
        // A health-phase rule starts with a freshly created threshold block, and that block can
        // never be removed or moved from the rule.
        var initial = trigger.equals(HEALTH_PHASE)
                ? List.of(BehaviorCatalog.block(PHASE_THRESHOLD).create())
                : List.<BehaviorProgram.Block>of();
        rules.add(index, new BehaviorProgram.Rule(trigger, initial));
        selected = index;
        section = Section.ACTIONS;
        paletteScroll = 0;
        error = "";
        // Lays out and scrolls so the new rule's header is in view.
        focusRule(index);
    }

    private void insertBlock(String id, int rule, int index) {
        var type = BehaviorCatalog.block(id);
        // Unknown block ids and rules already holding 16 blocks are refused. spaceInRule sets the
        // error for the full case.
        if (type == null || !spaceInRule(rule)) return;
        var next = new ArrayList<>(rules.get(rule).blocks());
        next.add(index, type.create());
        replaceBlocks(rule, next);
        selected = rule;
        error = "";
        focusBlock(rule, index);
    }

    /**
     * Moves a block within one rule or between rules. Only a move into a different rule checks
     * capacity, because a move within the same rule does not change its size.
     */
    private void moveBlock(Source source, Drop target) {
        int from = source.rule();
        int to = target.rule();
        if (from != to && !spaceInRule(to)) return;
        var fromBlocks = new ArrayList<>(rules.get(from).blocks());
        var moving = fromBlocks.remove(source.block());
        int index = target.index();
        if (from == to) {
            // Removing the block first shifts later positions down. For example, dragging block 1
            // to drop index 3 inserts it at 2.
            if (source.block() < index) --index;
            fromBlocks.add(index, moving);
            replaceBlocks(from, fromBlocks);
        } else {
            var toBlocks = new ArrayList<>(rules.get(to).blocks());
            toBlocks.add(index, moving);
            // The two rules are replaced separately because they have different indexes. After
            // both calls, each rule holds an immutable copy.
            replaceBlocks(from, fromBlocks);
            replaceBlocks(to, toBlocks);
        }
        selected = to;
        error = "";
        focusBlock(to, index);
    }

    /**
     * The rule limit is 16 blocks. Setting the error message here is a side effect of the check.
     */
    private boolean spaceInRule(int index) {
        if (rules.get(index).blocks().size() < BehaviorProgram.MAX_BLOCKS) return true;
        error = "Block limit reached";
        return false;
    }

    private void deleteRule(int index) {
        rules.remove(index);
        // Keeps the same rule selected after a delete. For example, with selected 3 and rule 1
        // deleted, selected becomes 2. Deleting the selected last rule selects the one before it,
        // or -1 when no rules are left.
        if (selected > index) --selected;
        else if (selected == index) selected = Math.min(index, rules.size() - 1);
        error = "";
    }

    private void deleteBlock(int rule, int index) {
        var next = new ArrayList<>(rules.get(rule).blocks());
        next.remove(index);
        replaceBlocks(rule, next);
        selected = rule;
        error = "";
    }

    /**
     * Blocks that are unknown or have no fields do nothing. Otherwise update places the edited
     * block at the same position in the rule and clears the error.
     */
    private void editBlock(int rule, int index) {
        var block = rules.get(rule).blocks().get(index);
        var type = BehaviorCatalog.block(block.id());
        if (type == null || type.fields().isEmpty()) return;
        Consumer<BehaviorProgram.Block> update = result -> {
            var next = new ArrayList<>(rules.get(rule).blocks());
            next.set(index, result);
            replaceBlocks(rule, next);
            error = "";
        };
        // Command blocks open a dedicated command dialog instead of the field list. The new value
        // is normalized before it replaces the block.
        if (type.id().equals("command")) {
            if (!commandCapable) {
                error = "Command helper unavailable";
                return;
            }
            String current = block.args().getOrDefault("command",
                    type.fields().getFirst().defaultValue());
            Minecraft.getInstance().gui.setScreen(StudioDialog.command(this, current,
                    value -> update.accept(BehaviorCatalog.normalize(new BehaviorProgram.Block(
                            type.id(), Map.of("command", value))))));
            return;
        }
        // All other block types open the Fields sub-screen, which calls update when the user
        // presses Apply.
        Minecraft.getInstance().gui.setScreen(new Fields(this, type, block, update));
    }

    /**
     * Rules are rebuilt rather than changed, and List.copyOf stores an unmodifiable snapshot of
     * the new block list.
     */
    private void replaceBlocks(int rule, List<BehaviorProgram.Block> blocks) {
        rules.set(rule, new BehaviorProgram.Rule(rules.get(rule).trigger(), List.copyOf(blocks)));
    }

    /**
     * The layout must run first, because chains still reflects the rule list from before the
     * insert.
     */
    private void focusRule(int index) {
        layoutChains();
        focus(chains.get(index).top(), HEADER);
    }

    private void focusBlock(int rule, int index) {
        layoutChains();
        focus(chains.get(rule).top() + HEADER + index * BLOCK_ROW, HEADER);
    }

    /**
     * Scrolls just far enough to bring the row fully into view, with a PAD margin. A row that is
     * already visible leaves the scroll unchanged.
     */
    private void focus(int y, int rowHeight) {
        if (y < board.y()) scrollBoard(y - board.y() - PAD);
        else if (y + rowHeight > board.bottom()) {
            scrollBoard(y + rowHeight - board.bottom() + PAD);
        }
    }

    /**
     * The error is cleared only after set accepts the value without throwing.
     */
    private void openText(String title, String value, boolean multiline,
                          Consumer<String> set) {
        Minecraft.getInstance().gui.setScreen(new StudioDialog(
                this, title, value, multiline, next -> {
                    set.accept(next);
                    error = "";
                }));
    }

    /**
     * PHASE checks the edited phase rules with BehaviorCatalog.validate before merging. Any
     * IllegalArgumentException keeps the screen open and puts its message, or a fallback, in the
     * footer.
     */
    private void commit() {
        try {
            if (subject == Subject.PHASE) {
                BehaviorCatalog.validate(new BehaviorProgram(uses, cooldownTicks,
                        showUses, consumeClick, rules));
            }
            apply.accept(new BehaviorProgram(uses, cooldownTicks, showUses, consumeClick,
                    subject.mergeRules(originalRules, rules)));
            onClose();
        } catch (IllegalArgumentException failure) {
            error = failure.getMessage() == null ? "Invalid behavior" : failure.getMessage();
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one without applying any changes.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Sub-screen that edits one block's arguments on a copy. Apply normalizes the block and passes
     * it to the consumer; the back button and onClose throw the edits away.
     */
    private static final class Fields extends PanelScreen {
        private final StudioBehaviorsScreen parent;
        private final BehaviorCatalog.BlockType type;
        private final Consumer<BehaviorProgram.Block> apply;
        /**
         * LinkedHashMap keeps the arguments in their original order. Edits stay here until Apply.
         */
        private final LinkedHashMap<String, String> args;
        private Rect view;
        private Rect previewArea;
        /**
         * Caption lines from the last successful preview. set clears them, because any edit can
         * make them stale.
         */
        private List<Component> preview = List.of();
        private Identifier effectTexture;
        private int scroll;
        private int previewScroll;
        /**
         * Wrapped line count and visible row count from the last drawPreview. The wheel handler
         * clamps against them.
         */
        private int previewLineCount;
        private int previewRows;
        private String error = "";

        Fields(StudioBehaviorsScreen parent, BehaviorCatalog.BlockType type,
               BehaviorProgram.Block block, Consumer<BehaviorProgram.Block> apply) {
            super(type.label());
            this.parent = parent;
            this.type = type;
            this.apply = apply;
            this.args = new LinkedHashMap<>(block.args());
        }

        @Override
        protected void draw(GuiGraphicsExtractor g) {
            int left = panel.x() + 9;
            int right = panel.right() - 9;
            button(g, new Rect(left, panel.y() + 5, 57, 18),
                    "← Blocks", BUTTON, this::onClose);
            text(g, fit(type.label(), right - left - 71), left + 66, panel.y() + 10, TEXT);
            int contentHeight = Math.max(1, panel.h() - 61);
            // The preview area exists only after a preview. It is 54 pixels tall for text alone or
            // 34 with an effect icon, and never more than half the content height.
            int previewHeight = preview.isEmpty()
                    ? 0 : Math.min(effectTexture == null ? 54 : 34, contentHeight / 2);
            int fieldHeight = Math.max(1, contentHeight - (previewHeight == 0
                    ? 0 : previewHeight + 4));
            view = new Rect(left, panel.y() + 30, right - left, fieldHeight);
            rounded(g, view, PANEL);
            // Field rows are 24 pixels apart. Rows that are not fully visible are hidden, and at
            // least one row is always shown.
            int shown = Math.max(1, (view.h() - 6) / 24);
            var fields = visibleFields();
            // The wheel handler changes scroll without bounds, so the clamp here keeps it in
            // range.
            scroll = Math.clamp(scroll, 0, Math.max(0, fields.size() - shown));
            for (int i = scroll; i < fields.size() && i < scroll + shown; i++) {
                var field = fields.get(i);
                var row = new Rect(view.x() + 4, view.y() + 3 + (i - scroll) * 24,
                        view.w() - 8, 21);
                String current = args.getOrDefault(field.key(), field.defaultValue());
                rounded(g, row, row.contains(mouseX, mouseY) ? BUTTON : ROW);
                int labelWidth = Math.min(row.w() / 2,
                        Math.max(70, font.width(field.label()) + 10));
                text(g, fit(field.label(), labelWidth - 8), row.x() + 6, row.y() + 6, TEXT);
                // These two fields are booleans toggled by clicking anywhere on the row, with no
                // dialog.
                if (field.key().equals("exclude_self")
                        || field.key().equals("phase_repeat")) {
                    boolean checked = Boolean.parseBoolean(current);
                    checkbox(g, new Rect(row.right() - 20, row.y() + 4, 13, 13), checked, null);
                    hit(row, () -> set(field, Boolean.toString(!checked)));
                    if (row.contains(mouseX, mouseY)) fieldTooltip(g, field.key(), "", 0);
                    continue;
                }
                // Entity and particle values are shown through their display labels. Phase choice
                // fields show option labels, and other values are flattened to one line.
                String value = switch (field.key()) {
                    case "entity" -> StudioBehaviorsScreen.mobSourceLabel(current);
                    case "particle" -> StudioBehaviorSuggestions.particleLabel(current);
                    // Phase choices show their option labels; other values are shown as entered.
                    default -> subjectUsesPhaseChoices(field)
                            ? StudioLabels.option(current)
                            : current.replace('\n', ' ').replace('\r', ' ');
                };
                text(g, fit(value.isBlank() ? "Edit" : value, row.w() - labelWidth - 8),
                        row.x() + labelWidth, row.y() + 6, MUTED);
                if (row.contains(mouseX, mouseY)) {
                    fieldTooltip(g, field.key(), value, row.w() - labelWidth - 8);
                }
                hit(row, () -> edit(field, current));
            }
            if (fields.size() > shown) {
                // Passes row counts scaled to pixels, so the thumb reflects how many rows are
                // hidden.
                StudioBehaviorsScreen.scrollbar(g, view, view.h() + (fields.size() - shown) * 24, scroll * 24);
            }
            previewArea = previewHeight == 0 ? null : new Rect(
                    left, view.bottom() + 4, right - left, previewHeight);
            if (previewArea != null) drawPreview(g);
            int footer = panel.bottom() - 25;
            boolean canPreview = StudioBehaviorPreview.supports(type.id());
            if (!error.isEmpty()) {
                text(g, fit(error, right - left - (canPreview ? 134 : 65)),
                        left, footer + 5, 0xFFFF9799);
            }
            if (canPreview) {
                button(g, new Rect(right - 128, footer, 64, 18),
                        "Preview", BUTTON, this::preview);
            }
            button(g, new Rect(right - 58, footer, 58, 18),
                    "Apply", ACCENT, this::commit);
        }

        /**
         * Rebuilt on every draw from the current arguments. For example, setting target to area
         * immediately shows the radius and exclude_self rows, when the capabilities allow them.
         */
        private List<BehaviorCatalog.Field> visibleFields() {
            String target = args.getOrDefault("target", "self");
            boolean area = target.equals("area") || target.equals("area_other");
            boolean mace = type.id().equals("particle")
                    && BehaviorCatalog.MACE_SMASH_PARTICLE.equals(args.get("particle"));
            boolean clearingBar = type.id().equals("phase_boss_bar")
                    && args.getOrDefault("mode", "show").equals("clear");
            return type.fields().stream().filter(field -> switch (field.key()) {
                case "selector" -> parent.advancedCapable;
                case "radius" -> parent.advancedCapable && area;
                case "exclude_self" -> parent.areaParticlesCapable && area;
                case "count", "spread" -> !mace;
                // The rearm field appears only while phase_repeat is true.
                case "phase_rearm" -> Boolean.parseBoolean(
                        args.getOrDefault("phase_repeat", "false"));
                case "text", "bar_color", "bar_radius" -> !clearingBar;
                default -> true;
            }).toList();
        }

        /**
         * Fixed help text for known keys. For other keys, the tooltip shows the full value only
         * when it was cut off. Help text is limited to 150 characters, shortened to 148 plus an
         * ellipsis.
         */
        private void fieldTooltip(GuiGraphicsExtractor g, String key, String value,
                                  int width) {
            String help = switch (key) {
                case "target" -> switch (value) {
                    case "self" -> "Item holder or scripted mob";
                    case "other" -> "Other entity in the event";
                    case "area" -> "Entities around the item holder or scripted mob";
                    case "area_other" -> "Entities around the other entity in the event";
                    default -> "";
                };
                case "selector", "kind" -> "Use @a for players or @e[type=zombie] for a mob type";
                case "radius" -> "Radius in blocks";
                case "exclude_self" -> "Skip the item holder or mob running this behavior";
                case "phase_repeat" -> "Rearm after the mob heals above the rearm percentage";
                default -> font.width(value) > width ? value : "";
            };
            if (!help.isBlank()) {
                if (help.length() > 150) help = help.substring(0, 148) + "…";
                g.setTooltipForNextFrame(Component.literal(help), mouseX, mouseY);
            }
        }

        private void drawPreview(GuiGraphicsExtractor g) {
            rounded(g, previewArea, INPUT);
            int left = previewArea.x() + 7;
            if (effectTexture != null) {
                rounded(g, new Rect(left - 2, previewArea.y() + 3, 22, 22), 0xFF737A86);
                // The 18x18 effect icon sits on a 22x22 tile, and the text starts 24 pixels
                // further right.
                g.blit(RenderPipelines.GUI_TEXTURED, effectTexture,
                        left, previewArea.y() + 5, 0.0F, 0.0F, 18, 18, 18, 18);
                left += 24;
            }
            int availableWidth = Math.max(1, previewArea.right() - left - 7);
            var lines = preview.stream()
                    .flatMap(line -> font.split(line, availableWidth).stream()).toList();
            previewLineCount = lines.size();
            // Lines are 10 pixels apart, with 10 pixels of padding. For example, a 54-pixel area
            // shows 4 lines.
            previewRows = Math.max(1, (previewArea.h() - 10) / 10);
            previewScroll = Math.clamp(previewScroll, 0,
                    Math.max(0, previewLineCount - previewRows));
            for (int i = 0; i < previewRows && i + previewScroll < lines.size(); i++) {
                g.text(font, lines.get(i + previewScroll), left,
                        previewArea.y() + 6 + i * 10, TEXT, false);
            }
            StudioBehaviorsScreen.scrollbar(g, new Rect(previewArea.x(), previewArea.y() + 2,
                            previewArea.w(), previewArea.h() - 4),
                    previewArea.h() - 4
                            + Math.max(0, previewLineCount - previewRows) * 10,
                    previewScroll * 10);
        }

        /**
         * Picks an editor by checking in order: restricted choices without advancedCapable, sound
         * with audition, the particle picker, the mob source picker, phase choices, suggestions,
         * free text, and finally fixed choices.
         */
        private void edit(BehaviorCatalog.Field field, String value) {
            Consumer<String> set = next -> set(field, next);
            var classicChoices = legacyChoices(field.key());
            if (!classicChoices.isEmpty()) {
                Minecraft.getInstance().gui.setScreen(new StudioDialog(
                        this, field.label(), value,
                        query -> classicChoices.stream()
                                .filter(option -> option.startsWith(
                                        query.strip().toLowerCase(Locale.ROOT)))
                                .toList(),
                        choice -> {
                            if (!classicChoices.contains(choice)) {
                                throw new IllegalArgumentException("Choose a listed value");
                            }
                            set.accept(choice);
                        }));
            } else if (field.key().equals("sound") && type.id().equals("sound")) {
                Minecraft.getInstance().gui.setScreen(StudioDialog.sound(
                        this, field.label(), value,
                        query -> StudioBehaviorSuggestions.complete(
                                type.id(), field.key(), query),
                        candidate -> {
                            // Plays each candidate with the current arguments on a temporary map,
                            // so auditioning never changes args.
                            var audition = new LinkedHashMap<>(args);
                            audition.put("sound", candidate);
                            return StudioBehaviorPreview.play(new BehaviorProgram.Block(
                                    type.id(), audition));
                        }, set));
            } else if (field.key().equals("particle")) {
                Minecraft.getInstance().gui.setScreen(StudioDialog.particles(
                        this, value, query -> StudioBehaviorSuggestions.particles(
                                query, parent.areaParticlesCapable), set));
            } else if (parent.mobTargetsCapable && field.key().equals("entity")) {
                chooseMobSource(value, set);
            } else if (subjectUsesPhaseChoices(field)) {
                Minecraft.getInstance().gui.setScreen(new StudioDialog(
                        this, field.label(), field.choices(), null, null, set));
            } else if (StudioBehaviorSuggestions.supports(type.id(), field.key())) {
                Minecraft.getInstance().gui.setScreen(new StudioDialog(
                        this, field.label(), value,
                        query -> StudioBehaviorSuggestions.complete(
                                type.id(), field.key(), query), set));
            } else if (field.choices().isEmpty()) {
                // Text and subtitle fields, and values that already contain a newline, get a
                // multi-line editor.
                boolean multiline = field.key().equals("text")
                        || field.key().equals("subtitle") || value.contains("\n");
                Minecraft.getInstance().gui.setScreen(new StudioDialog(
                        this, field.label(), value, multiline, set));
            } else {
                Minecraft.getInstance().gui.setScreen(new StudioDialog(
                        this, field.label(), field.choices(), null, null, set));
            }
        }

        /**
         * Phase blocks and if_phase use their choice list both for display labels and for the
         * editor.
         */
        private boolean subjectUsesPhaseChoices(BehaviorCatalog.Field field) {
            return !field.choices().isEmpty()
                    && (type.id().startsWith("phase_")
                    || type.id().equals("if_phase"));
        }

        /**
         * Editing a value discards the current preview and icon, because they no longer match the
         * arguments.
         */
        private void set(BehaviorCatalog.Field field, String value) {
            args.put(field.key(), value);
            error = "";
            preview = List.of();
            effectTexture = null;
        }

        /**
         * Offers vanilla mobs and saved presets, plus online player skins for disguise. The chosen
         * follow-up runs through client.schedule. The vanilla dialog starts empty when the current
         * value is a preset or player reference.
         */
        private void chooseMobSource(String current, Consumer<String> accept) {
            var client = Minecraft.getInstance();
            List<String> choices = type.id().equals("disguise")
                    ? List.of("Vanilla mob", "Saved mob preset", "Online player skin")
                    : List.of("Vanilla mob", "Saved mob preset");
            client.gui.setScreen(StudioDialog.presets(
                    this, "Mob source", choices, source -> client.schedule(() -> {
                        switch (source) {
                            case "Saved mob preset" -> choosePreset(accept);
                            case "Online player skin" -> chooseSkin(current, accept);
                            default -> {
                                String initial = current.startsWith("preset:")
                                        || current.startsWith("preset-ref:")
                                        || current.startsWith("player:")
                                        ? "" : current;
                                client.gui.setScreen(new StudioDialog(
                                        this, "Vanilla mob", initial,
                                        query -> StudioBehaviorSuggestions.complete(
                                                type.id(), "entity", query), accept));
                            }
                        }
                    })));
        }

        /**
         * The callback ignores the result when the user has left this screen. On success the
         * payload holds one preset name per line; on failure the payload text is shown as the
         * error.
         */
        private void choosePreset(Consumer<String> accept) {
            StudioClient.requestMobPresets((success, payload) -> {
                var client = Minecraft.getInstance();
                if (client.gui.screen() != this) return;
                var names = payload.lines().filter(name -> !name.isBlank()).toList();
                if (!success || names.isEmpty()) {
                    error = success ? "No saved mob presets" : payload;
                    return;
                }
                client.gui.setScreen(StudioDialog.presets(
                        this, "Saved mob preset", names, name -> accept.accept("preset:" + name)));
            });
        }

        /**
         * Does nothing when there is no connection. The player names are taken once and sorted.
         * Search matches substrings case-insensitively, and confirming needs an exact name match
         * ignoring case, storing the listed spelling.
         */
        private void chooseSkin(String current, Consumer<String> accept) {
            var client = Minecraft.getInstance();
            var connection = client.getConnection();
            if (connection == null) return;
            var names = connection.getOnlinePlayers().stream()
                    .map(player -> player.getProfile().name())
                    .sorted().toList();
            if (names.isEmpty()) {
                error = "No online players";
                return;
            }
            String owner = current.startsWith("player:")
                    ? current.substring("player:".length()) : "";
            client.gui.setScreen(new StudioDialog(this, "Online player skin", owner, query -> {
                String search = query.strip().toLowerCase(Locale.ROOT);
                return names.stream().filter(name -> name.toLowerCase(Locale.ROOT).contains(search)).toList();
            }, name -> {
                String selected = name.strip();
                String skin = names.stream()
                        .filter(entry -> entry.equalsIgnoreCase(selected))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException(
                                "Choose an online player"));
                accept.accept("player:" + skin);
            }));
        }

        /**
         * Without advancedCapable, target and kind are limited to these values. An empty list
         * means the field falls through to the other editors.
         */
        private List<String> legacyChoices(String key) {
            if (parent.advancedCapable) return List.of();
            return switch (key) {
                case "target" -> List.of("self", "other");
                case "kind" -> List.of("player", "mob", "any");
                default -> List.of();
            };
        }

        /**
         * Normalizes the block, then adds checks for servers without the matching capabilities. A
         * non-numeric amplifier throws NumberFormatException, which extends
         * IllegalArgumentException and so reaches the same error handling.
         */
        private BehaviorProgram.Block normalizedDraft() {
            var block = BehaviorCatalog.normalize(
                    new BehaviorProgram.Block(type.id(), args));
            if (!parent.areaParticlesCapable && type.id().equals("particle")
                    && !BehaviorCatalog.LEGACY_PARTICLES.contains(block.args().get("particle"))) {
                throw new IllegalArgumentException(
                        "Choose a particle supported by the current server helper");
            }
            if (!parent.advancedCapable && type.id().equals("potion")
                    && (block.args().get("ticks").equals("-1")
                    || Integer.parseInt(block.args().get("amplifier")) > 4)) {
                throw new IllegalArgumentException(
                        "Current helper supports 1–12000 ticks and amplifiers 0–4");
            }
            return block;
        }

        /**
         * play returns a failure message, or null on success. A successful preview stores the
         * captions and icon and resets their scroll; particle blocks also open ParticlePreview so
         * the effect can be seen.
         */
        private void preview() {
            try {
                BehaviorProgram.Block block = normalizedDraft();
                String failure = StudioBehaviorPreview.play(block);
                if (failure != null) {
                    error = failure;
                    return;
                }
                error = "";
                preview = StudioBehaviorPreview.caption(block);
                effectTexture = StudioBehaviorPreview.effectTexture(block);
                previewScroll = 0;
                if (type.id().equals("particle")) {
                    Minecraft.getInstance().gui.setScreen(new ParticlePreview(this));
                }
            } catch (IllegalArgumentException failure) {
                error = failure.getMessage() == null ? "Invalid block" : failure.getMessage();
            }
        }

        /**
         * Apply closes the editor only when normalizedDraft succeeds. Otherwise the message stays
         * in the footer and the editor stays open.
         */
        private void commit() {
            try {
                apply.accept(normalizedDraft());
                onClose();
            } catch (IllegalArgumentException failure) {
                error = failure.getMessage() == null ? "Invalid block" : failure.getMessage();
            }
        }

        @Override
        public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
            // The preview scrolls one line per notch. The field list scrolls one row per notch,
            // with its range clamped on the next draw.
            if (previewArea != null && previewArea.contains(x, y) && vertical != 0) {
                previewScroll = Math.clamp(previewScroll - (int) Math.signum(vertical), 0,
                        Math.max(0, previewLineCount - previewRows));
                return true;
            }
            if (view != null && view.contains(x, y) && vertical != 0) {
                scroll -= (int) Math.signum(vertical);
                return true;
            }
            return super.mouseScrolled(x, y, horizontal, vertical);
        }

        @Override
        public void onClose() {
            // Stops any sound started by auditioning or preview before returning to the board.
            if (type.id().equals("sound")) StudioBehaviorPreview.stopSound();
            Minecraft.getInstance().gui.setScreen(parent);
        }
    }

    /**
     * Shows an empty, non-pausing screen with one back button, then returns to the editor by
     * itself after 60 ticks.
     */
    private static final class ParticlePreview extends Screen {
        private final Screen editor;
        private int ticks = 60;

        ParticlePreview(Screen editor) {
            super(Component.literal("Particle preview"));
            this.editor = editor;
        }

        @Override
        protected void init() {
            addRenderableWidget(Button.builder(Component.literal("Back to editor"), button -> onClose())
                    .bounds(8, 8, 92, 20).build());
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void tick() {
            // Counts down once per tick and returns at zero, 3 seconds at 20 ticks per second. The
            // back button returns earlier.
            if (--ticks == 0) onClose();
        }

        @Override
        public void onClose() {
            Minecraft.getInstance().gui.setScreen(editor);
        }
    }
}
