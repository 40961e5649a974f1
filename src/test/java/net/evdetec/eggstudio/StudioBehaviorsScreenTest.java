package net.evdetec.eggstudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.melnonix.studio.behavior.BehaviorProgram;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import standin.Game;

class StudioBehaviorsScreenTest {
    /*
     * Job 33: the board builds chains by click and drag, reorders chains, moves and deletes
     * blocks, edits the settings row; Done hands the program to the item studio, which gives it
     * with op 13, and Back drops later edits.
     */
    @Test
    void boardBuildsTheProgramThatDoneAppliesAndGiveItemSends() {
        // The helper's log is sent to requests, so the give request sent after Done can be read
        // back as text at the end.
        var requests = new ByteArrayOutputStream();
        Game game = Studio.join(helper -> helper.log = new PrintStream(requests, true));
        openItemBehaviors(game);
        Studio.run(game, "click If");
        assertTrue(Studio.shows(game, "If sneaking"));
        Studio.run(game, "click When", "click Right click");
        // A new chain opens the Do tab: clicks append to the selected chain.
        Studio.run(game, "click Play sound", "click Heal", "click Send message");
        // The last × drawn belongs to the newest card, Send message, so only that card is removed.
        clickLast(game, "×");
        assertEquals(List.of("Right click", "Play sound", "Heal"), board(game));
        // A right click on a palette card adds nothing: only the left button arms a drag.
        var heal = first(game, "Heal");
        // The trailing 1 picks the right button. The click lands 4 pixels inside the card's text.
        Studio.run(game, "click " + (heal.x() + 4) + " " + (heal.y() + 4) + " 1");
        assertEquals(List.of("Right click", "Play sound", "Heal"), board(game));
        Studio.run(game, "click When");
        // Dropping 40 pixels below the last card falls outside the first chain, so Melee hit
        // starts a second chain after it.
        dragTo(game, first(game, "Melee hit"), last(game, "Heal").y() + 40);
        assertEquals(List.of("Right click", "Play sound", "Heal", "Melee hit"), board(game));
        // Play sound moves below Heal, then into the second chain; the first chain moves last.
        dragTo(game, last(game, "Play sound"), last(game, "Heal").y() + 14);
        assertEquals(List.of("Right click", "Heal", "Play sound", "Melee hit"), board(game));
        dragTo(game, last(game, "Play sound"), last(game, "Melee hit").y() + 22);
        // Dragging the When card of the first chain carries the whole chain, so the first chain
        // now follows the Melee hit chain.
        dragTo(game, last(game, "Right click"), last(game, "Play sound").y() + 30);
        assertEquals(List.of("Melee hit", "Play sound", "Right click", "Heal"), board(game));
        // 1.5 seconds is kept as 30 ticks (1.5 × 20), which shows later as "30 ticks" and is sent
        // as cooldownTicks 30. The last two clicks leave showUses and consumeClick false in the
        // request.
        Studio.run(game, "click Uses ∞", "key Backspace", "type 5", "key Enter",
                "click Cooldown 0s", "key Backspace", "key Backspace", "type 1.5", "key Enter",
                "click Uses HUD", "click Block use");
        assertTrue(Studio.shows(game, "Uses 5") && Studio.shows(game, "Cooldown 1.5s"));
        Studio.run(game, "click Done");
        assertInstanceOf(StudioItemsScreen.class, game.screen());
        // The two chains are the Melee hit chain and the Right click chain.
        assertTrue(Studio.shows(game, "2 chains") && Studio.shows(game, "30 ticks"));
        Studio.run(game, "click Give item", "tick 2");
        // The rules are sent in board order, so the first trigger is hit_entity, which comes from
        // the Melee hit chain that was moved to the top.
        assertTrue(requests.toString().contains("[helper] op 13 [minecraft:stone 1 | {\"uses\":5,"
                + "\"cooldownTicks\":30,\"showUses\":false,\"consumeClick\":false,\"rules\":"
                + "[{\"trigger\":\"hit_entity\""), requests.toString());
        // Leaving with ← Item drops the new Take damage chain, so the item studio still counts
        // two.
        Studio.run(game, "click Edit behaviors", "click When", "click Take damage", "click ← Item");
        assertTrue(Studio.shows(game, "2 chains"));
    }

    /*
     * Job 34, item fields: the sound picker auditions through the sound manager, particles and the
     * mace slam preview through the particle engine, an effect preview shows its caption, and the
     * command dialog completes from its suggestions; Apply puts each value on the board.
     */
    @Test
    void blockFieldsEditWithPickersAndPreview() {
        Game game = Studio.join();
        // The sound and particle logs are read again after each preview, so each new entry shows
        // what that preview did.
        List<String> sounds = game.client.getSoundManager().log();
        List<String> particles = game.client.particleEngine.log();
        openItemBehaviors(game);
        Studio.run(game, "click Right click", "click Play sound");
        clickLast(game, "Play sound");
        Studio.run(game, "click Sound ID", "type levelup", "click Preview");
        // Only "levelup" was typed, yet the sound that plays is the full
        // minecraft:entity.player.levelup id, at volume and pitch 1.00.
        assertEquals("play minecraft:entity.player.levelup volume 1.00 pitch 1.00", sounds.getLast());
        Studio.run(game, "key Tab", "key Enter", "click Preview");
        // A second preview first stops the sound that is still playing, so the last two log lines
        // are a stop and then a play.
        assertEquals(List.of("stop minecraft:entity.player.levelup", "play minecraft:entity.player.levelup"
                + " volume 1.00 pitch 1.00"), sounds.subList(sounds.size() - 2, sounds.size()));
        clickLast(game, "Apply");
        assertTrue(Studio.shows(game, "entity.player.levelup"));

        Studio.run(game, "click Spawn particles");
        clickLast(game, "Spawn particles");
        int before = particles.size();
        Studio.run(game, "click Preview");
        // Only the lines added since before are counted, so end_rod lines from earlier previews do
        // not count.
        assertEquals(12, particles.subList(before, particles.size()).stream()
                .filter(line -> line.startsWith("minecraft:end_rod at ")).count());
        Studio.run(game, "click Back to editor", "click Particle", "click Mace ground slam");
        // The mace slam takes no count, so its Count field is no longer drawn.
        assertFalse(Studio.shows(game, "Count"));
        Studio.run(game, "click Preview");
        assertTrue(particles.getLast().startsWith("mace smash on minecraft:stone"), particles.getLast());
        Studio.run(game, "tick 60");
        clickLast(game, "Apply");
        assertTrue(Studio.shows(game, "Mace ground slam"));

        Studio.run(game, "click Apply potion effect");
        clickLast(game, "Apply potion effect");
        Studio.run(game, "click Preview");
        assertTrue(Studio.shows(game, "Speed I") && Studio.shows(game, "5s"));
        // The preview draws the effect's icon as its last sprite.
        assertEquals("minecraft:textures/mob_effect/speed.png", game.frame().sprites.getLast().id());
        clickLast(game, "Apply");

        var palette = first(game, "Heal");
        // Five downward scroll steps over the palette bring the later cards, such as Run command,
        // into view.
        for (int i = 0; i < 5; i++) Studio.run(game, "scroll " + palette.x() + " " + palette.y() + " -1");
        Studio.run(game, "click Run command");
        clickLast(game, "Run command");
        // The command dialog starts with the usage of its default command.
        assertTrue(Studio.shows(game, "/say <text>"));
        Studio.run(game, "type give self dia", "key Tab");
        // Tab completes "dia" to the full item id, and the suggestion adds a count of 1.
        assertTrue(Studio.shows(game, "give self minecraft:diamond 1"));
        Studio.run(game, "key Enter");
        assertTrue(Studio.shows(game, "give self minecraft:diamond"));
    }

    /*
     * Job 34, mob fields: a mob source comes from a saved preset or an online player's skin, and
     * the phase editor's threshold toggle and phase names reach the mob's phases.
     */
    @Test
    void mobSourcesAndPhaseFields() {
        Game game = Studio.join();
        // A preset named Boss is saved first so that the Disguise source can pick it from the
        // saved mob presets.
        Studio.run(game, "key J", "click Mobs", "tick 2", "click Presets", "click Save current egg",
                "type Boss", "key Enter", "tick 2", "click Behaviors", "click Edit mob behaviors",
                "click Mob spawns");
        var palette = first(game, "Heal");
        for (int i = 0; i < 5; i++) Studio.run(game, "scroll " + palette.x() + " " + palette.y() + " -1");
        Studio.run(game, "click Disguise");
        clickLast(game, "Disguise");
        Studio.run(game, "click Entity type", "click Saved mob preset", "tick 2", "click Boss");
        assertTrue(Studio.shows(game, "Preset · Boss"));
        // "al" followed by Tab completes to an online player's name, and Enter chooses it.
        Studio.run(game, "click Entity type", "click Online player skin", "type al", "key Tab", "key Enter");
        assertTrue(Studio.shows(game, "Player · Alex"));
        Studio.run(game, "click Apply", "click Done", "click Phases", "click Edit phases",
                "click Health falls below");
        clickLast(game, "Health threshold");
        Studio.run(game, "click Repeat after healing");
        // Turning on repeat shows the extra rearm field.
        assertTrue(Studio.shows(game, "Rearm above %"));
        Studio.run(game, "click Apply", "click Set active phase");
        clickLast(game, "Set active phase");
        Studio.run(game, "click Phase name");
        // Seven Backspaces empty the phase name field so that only Rage remains.
        for (int i = 0; i < 7; i++) Studio.run(game, "key Backspace");
        Studio.run(game, "type Rage", "key Enter", "click Apply", "click Done");
        assertTrue(Studio.shows(game, "1 chain"));
        Studio.run(game, "click Edit phases");
        // The phase summary shows the threshold and the repeat setting together, and the chain
        // keeps its new name.
        assertTrue(Studio.shows(game, "50% · Repeat") && Studio.shows(game, "Rage"));
    }

    /** Each subject offers only its own events; Done puts the rules it hides back in place. */
    @Test
    void subjectsOfferTheirOwnEventsAndMergeHiddenRulesBack() {
        var subjects = StudioBehaviorsScreen.Subject.values();
        String[] triggers = {"right_click", "sneak", "damaged", "hit_entity", "mob_spawn", "mob_phase_health", "mob_ai"};
        // Rows follow the triggers; columns are ITEM, EQUIPMENT, ARMOR, MOB and PHASE.
        String[] offered = {"y....", "y....", "yyyy.", "yy.y.", "...y.", "....y", "....."};
        for (int t = 0; t < triggers.length; t++) {
            for (int s = 0; s < subjects.length; s++) {
                // The column index follows the order of Subject.values(), which must match the
                // column order noted above.
                assertEquals(offered[t].charAt(s) == 'y', subjects[s].supports(triggers[t]),
                        subjects[s] + " " + triggers[t]);
            }
        }
        var hidden = new BehaviorProgram.Rule("mob_phase_start", List.of());
        var a = new BehaviorProgram.Rule("hit_entity", List.of());
        var b = new BehaviorProgram.Rule("damaged", List.of());
        var c = new BehaviorProgram.Rule("mob_spawn", List.of());
        // For MOB, a is visible and is replaced by b; the hidden mob_phase_start rule keeps its
        // position; c has no old slot left and is added at the end.
        assertEquals(List.of(b, hidden, c), StudioBehaviorsScreen.Subject.MOB.mergeRules(List.of(a, hidden), List.of(b, c)));
        // PHASE does not offer hit_entity, so a stays first. The old mob_phase_start slot takes
        // the first edited rule, and the second is added at the end.
        assertEquals(List.of(a, hidden, hidden), StudioBehaviorsScreen.Subject.PHASE.mergeRules(List.of(a, hidden), List.of(hidden, hidden)));
    }

    /** Without a chain blocks have nowhere to go; chains stop at 10 and blocks at 16 per chain. */
    @Test
    void boardLimits() {
        Game game = Studio.join();
        openItemBehaviors(game);
        // Any Do or If block needs a chain to join, and there is none yet.
        Studio.run(game, "click If", "click Chance");
        assertTrue(Studio.shows(game, "Add a When block first"));
        // Ten chains are allowed, so the eleventh attempt is refused with the message.
        for (int i = 0; i < 11; i++) Studio.run(game, "click When", "click Take damage");
        assertTrue(Studio.shows(game, "Event limit reached"));
        Studio.run(game, "click Do");
        // Sixteen blocks fit in the chain, so the seventeenth Heal is refused.
        for (int i = 0; i < 17; i++) Studio.run(game, "click Heal");
        assertTrue(Studio.shows(game, "Block limit reached"));
    }

    /*
     * A health phase starts with its threshold, which has no remove button, cannot be dragged and
     * stays first; Done checks the phases and keeps the editor open with the reason.
     */
    @Test
    void healthThresholdStaysFirstAndPhasesAreCheckedOnDone() {
        Game game = Studio.join();
        Studio.run(game, "key J", "click Mobs", "tick 2", "click Phases", "click Edit phases",
                "click Health falls below", "click Done");
        assertTrue(Studio.shows(game, "Add an action to each chain"));
        // The event card and the threshold card draw one × between them, because the threshold has
        // no remove button.
        assertEquals(1, game.frame().texts.stream().filter(drawn -> drawn.text().equals("×")).count());
        var threshold = last(game, "Health threshold");
        // Dragging the threshold has no effect, and Set health dropped at the event's height still
        // lands after the threshold.
        dragTo(game, threshold, threshold.y() + 60);
        dragTo(game, first(game, "Set health"), last(game, "Health falls below %").y());
        assertEquals(List.of("Health falls below %", "Health threshold", "Set health"), board(game));
    }

    /** Settings reject uses over 999 and cooldowns that are no whole number of ticks or over 600 s. */
    @Test
    void settingsRejectOutOfRangeValues() {
        Game game = Studio.join();
        openItemBehaviors(game);
        // Backspace first clears the field's current text. 1000 is one over the range of 0 to 999.
        Studio.run(game, "click Uses ∞", "key Backspace", "type 1000", "key Enter");
        assertTrue(Studio.shows(game, "Enter 0–999"));
        // One tick is 0.05 seconds, and 0.03 is not a whole number of ticks.
        Studio.run(game, "key Escape", "click Cooldown 0s", "key Backspace", "type 0.03", "key Enter");
        assertTrue(Studio.shows(game, "Enter seconds in steps of 0.05"));
        // Four Backspaces clear the four characters of "0.03" before 601 is typed.
        Studio.run(game, "key Backspace", "key Backspace", "key Backspace", "key Backspace", "type 601", "key Enter");
        assertTrue(Studio.shows(game, "Enter 0–600 seconds"));
        Studio.run(game, "key Escape");
        // Escape discards the rejected edits, so both settings keep the values they started with.
        assertTrue(Studio.shows(game, "Uses ∞") && Studio.shows(game, "Cooldown 0s"));
    }

    /*
     * A helper without advanced behaviors, mob targets or area particles offers the classic events
     * only, no command or advanced blocks, self or other as targets, the legacy particles, and
     * potion ticks and levels it can run.
     */
    @Test
    void fieldsFollowTheHelperCapabilities() {
        // The helper reports behaviors=1 and nothing more, which limits what the editor offers.
        Game game = Studio.join(helper -> helper.capabilities = "behaviors=1");
        openItemBehaviors(game);
        assertTrue(Studio.shows(game, "Start sneaking") && !Studio.shows(game, "Right click block"));
        Studio.run(game, "click Right click", "click Spawn particles");
        var palette = first(game, "Heal");
        for (int i = 0; i < 5; i++) Studio.run(game, "scroll " + palette.x() + " " + palette.y() + " -1");
        assertTrue(Studio.shows(game, "Push"));
        assertFalse(Studio.shows(game, "Run command") || Studio.shows(game, "Remove disguise"));
        clickLast(game, "Spawn particles");
        // The area target is not listed for this helper, so typing it is rejected.
        Studio.run(game, "click Target", "type area", "key Enter");
        assertTrue(Studio.shows(game, "Choose a listed value"));
        Studio.run(game, "key Escape", "click Particle");
        assertFalse(Studio.shows(game, "Mace ground slam"));
        Studio.run(game, "type totem_of_undying", "key Enter");
        clickLast(game, "Apply");
        // Particle names can still be typed, so a particle this helper cannot run is caught when
        // Apply is pressed.
        assertTrue(Studio.shows(game, "Choose a particle supported by the current server helper"));
        Studio.run(game, "click ← Blocks", "click Apply potion effect");
        clickLast(game, "Apply potion effect");
        Studio.run(game, "click Amplifier", "key Backspace", "type 5", "key Enter");
        clickLast(game, "Apply");
        // Amplifier 5 is above the helper's limit of 0 to 4.
        assertTrue(Studio.shows(game, "Current helper supports 1–12000 ticks and amplifiers 0–4"));
    }

    /** play says why a block cannot be previewed; caption and icon describe effect blocks. */
    @Test
    void previewReportsWhyItCannotPlayAndCaptionsEffects() {
        Game game = Studio.join();
        // Each call returns the reason the block cannot play. Blocks that leave out fields are
        // filled from their defaults, such as speed for a potion.
        assertEquals("Sound unavailable in this client", StudioBehaviorPreview.play(block("sound", "sound", "nope")));
        assertEquals("Particle needs extra data", StudioBehaviorPreview.play(block("particle", "particle", "dust")));
        assertEquals("Unknown particle", StudioBehaviorPreview.play(block("particle", "particle", "nope")));
        assertEquals("Preview unavailable", StudioBehaviorPreview.play(block("heal")));
        assertEquals("Volume out of range", StudioBehaviorPreview.play(block("sound", "volume", "0")));
        game.client.player.setPos(new Vec3(0.5, 70, 0.5));
        // The mace preview needs ground to be looked at, and none is found from this position.
        assertEquals("Look at the ground to preview", StudioBehaviorPreview.play(block("particle", "particle", "mace_smash")));
        Studio.run(game, "leave");
        // After leaving, no preview can run at all, so this message comes before any
        // block-specific one.
        assertEquals("Join a world to preview", StudioBehaviorPreview.play(block("particle")));
        // Amplifier 2 shows as level III, and 40 ticks show as 2s (40 / 20).
        assertEquals(List.of("Strength III", "2s"), captions(block("potion", "effect", "strength", "amplifier", "2", "ticks", "40")));
        // Amplifier 14 shows as the plain number 15, and 30 ticks show as 1.5s.
        assertEquals(List.of("Strength 15", "1.5s"), captions(block("potion", "effect", "strength", "amplifier", "14", "ticks", "30")));
        assertEquals(List.of("Instant Health I", "Instant"), captions(block("potion", "effect", "instant_health")));
        // A tick count of -1 means infinite. The effect is speed by default.
        assertEquals(List.of("Speed I", "Infinite"), captions(block("potion", "ticks", "-1")));
        assertEquals(List.of("Speed", "Remove effect"), captions(block("clear_effect")));
        // The &c code is removed from the title text, while the subtitle "§a" comes back exactly
        // as written.
        assertEquals(List.of("Hi <b>", "§a"), captions(block("title", "text", "&cHi <b>", "subtitle", "§a")));
        assertEquals("minecraft:textures/mob_effect/speed.png",
                StudioBehaviorPreview.effectTexture(block("potion")).toString());
    }

    /*
     * Suggestions rank an exact id, then a prefix, then words in order, then words anywhere, then
     * the label; selectors list aliases before entity types, and particles put the mace slam first.
     */
    @Test
    void fieldSuggestionsRankAndFilter() {
        Studio.join();
        // The query ignores case, and the exact id zombie ranks ahead of ids that only start with
        // the query.
        assertEquals(List.of("minecraft:zombie", "minecraft:zombie_villager", "minecraft:zombified_piglin"),
                StudioBehaviorSuggestions.complete("spawn_entity", "entity", "ZOMB"));
        // "villager zomb" matches only when both words appear in the id, in any order.
        assertEquals(List.of("minecraft:zombie_villager"), StudioBehaviorSuggestions.complete("spawn_entity", "entity", "villager zomb"));
        // zombified_piglin does not start with "minecraft:zombie", so it is left out here.
        assertEquals(List.of("minecraft:zombie", "minecraft:zombie_villager"),
                StudioBehaviorSuggestions.complete("spawn_entity", "entity", "minecraft:zombie"));
        // The label "Jump Boost" matches the jump_boost id.
        assertEquals(List.of("jump_boost"), StudioBehaviorSuggestions.complete("potion", "effect", "Jump Boost"));
        assertEquals(List.of("arrow", "spectral_arrow", "wind_charge"),
                StudioBehaviorSuggestions.complete("launch_projectile", "projectile", "ar"));
        assertEquals(List.of("mace_smash"), StudioBehaviorSuggestions.particles("slam", true));
        // With the mace slam allowed, an empty query puts mace_smash ahead of the sorted particle
        // ids.
        assertEquals(List.of("mace_smash", "minecraft:angry_villager"), StudioBehaviorSuggestions.particles("", true).subList(0, 2));
        assertEquals(List.of("flame"), StudioBehaviorSuggestions.particles("fl", false));
        // The player alias comes before the entity types whose ids match "play".
        assertEquals(List.of("player", "@e[type=minecraft:player]", "@e[type=minecraft:block_display]"),
                StudioBehaviorSuggestions.complete("if_target", "kind", "play").subList(0, 3));
        assertEquals(List.of("@a"), StudioBehaviorSuggestions.complete("if_target", "kind", "@a"));
        // The selector's letter case is normalized and the type gains its minecraft: namespace.
        assertEquals(List.of("@e[type=minecraft:cow]"), StudioBehaviorSuggestions.complete("if_target", "kind", "@E[type=cow]"));
        assertEquals(List.of(), StudioBehaviorSuggestions.complete("heal", "sound", ""));
        assertFalse(StudioBehaviorSuggestions.supports("phase_set_stage", "stage"));
    }

    /** Command completions: names, then the target, then each command's arguments by position. */
    @Test
    void commandSuggestionsFollowTheArgumentSlots() {
        // give matches by prefix and comes first; the cb- commands follow because they contain g.
        // The leading slash is kept as typed.
        assertEquals(List.of("/give ", "/cb-extinguish ", "/cb-glow ", "/cb-msg ", "/cb-tag-add ", "/cb-tag-remove "),
                StudioCommandSuggestions.complete("/g"));
        assertEquals(List.of("give self "), StudioCommandSuggestions.complete("give @"));
        assertEquals(List.of("/give self minecraft:diamond ", "/give self minecraft:diamond_sword "),
                StudioCommandSuggestions.complete("/give self dia"));
        // The count slot offers 1, 4 and 16.
        assertEquals(List.of("give self x 1 ", "give self x 4 ", "give self x 16 "),
                StudioCommandSuggestions.complete("give self x "));
        assertEquals(List.of("cb-tp self relative 1 2 3 0 ", "cb-tp self relative 1 2 3 90 ", "cb-tp self relative 1 2 3 -90 "),
                StudioCommandSuggestions.complete("cb-tp self relative 1 2 3 "));
        assertEquals(List.of("cb-look self location minecraft:overworld "),
                StudioCommandSuggestions.complete("cb-look self location ov"));
        assertEquals(List.of("cb-effect self speed 100 1 false ", "cb-effect self speed 100 1 true "),
                StudioCommandSuggestions.complete("cb-effect self speed 100 1 "));
        assertEquals(List.of(), StudioCommandSuggestions.complete("say hello "));
        assertEquals(List.of(), StudioCommandSuggestions.complete("nope self "));
        // usage ignores leading space, the slash and letter case, and it gives "" for an unknown
        // command.
        assertEquals("/cb-heal <self|other> [amount]", StudioCommandSuggestions.usage(" /CB-HEAL self"));
        assertEquals("", StudioCommandSuggestions.usage("nope"));
        // A minecraft: prefix is ignored when the label is looked up.
        assertEquals("/give <self|other> <item> [count 1..16]", StudioCommandSuggestions.label("minecraft:give "));
        assertEquals("give self", StudioCommandSuggestions.label("give self "));
    }

    private static BehaviorProgram.Block block(String id, String... args) {
        var map = new LinkedHashMap<String, String>();
        // args alternate key and value, and the LinkedHashMap keeps them in the order given.
        for (int i = 0; i < args.length; i += 2) map.put(args[i], args[i + 1]);
        return new BehaviorProgram.Block(id, map);
    }

    private static List<String> captions(BehaviorProgram.Block block) {
        return StudioBehaviorPreview.caption(block).stream().map(Component::getString).toList();
    }

    /** Opens the item studio's behavior editor from the key. */
    private static void openItemBehaviors(Game game) {
        Studio.run(game, "key J", "click Items", "tick 2", "click Behaviors");
        assertInstanceOf(StudioBehaviorsScreen.class, game.screen());
    }

    private static GuiGraphicsExtractor.Text first(Game game, String text) {
        return game.frame().texts.stream().filter(drawn -> drawn.text().equals(text)).findFirst().orElseThrow();
    }

    /** The last drawn text equal to text: on the board rather than in the palette. */
    private static GuiGraphicsExtractor.Text last(Game game, String text) {
        return game.frame().texts.stream().filter(drawn -> drawn.text().equals(text)).reduce((a, b) -> b).orElseThrow();
    }

    private static void clickLast(Game game, String text) {
        var target = last(game, text);
        // The click lands at the text's horizontal centre, 4 pixels below its top.
        Studio.run(game, "click " + (target.x() + target.width() / 2) + " " + (target.y() + 4));
    }

    private static void dragTo(Game game, GuiGraphicsExtractor.Text from, int y) {
        // Every drop uses the same x, 200 pixels left of the Done button, which is taken to lie
        // over the board.
        int x = last(game, "Done").x() - 200;
        Studio.run(game, "drag " + (from.x() + 4) + " " + (from.y() + 4) + " " + x + " " + y);
    }

    /** Card labels drawn on the board, top to bottom (right of the palette tabs, left of details). */
    private static List<String> board(Game game) {
        var tab = first(game, "Do");
        // Only texts right of the palette tabs and below them are kept; remove buttons and drop
        // hints are left out.
        var texts = game.frame().texts.stream()
                .filter(drawn -> drawn.x() > tab.x() + 40 && drawn.y() > tab.y())
                .filter(drawn -> !drawn.text().equals("×") && !drawn.text().startsWith("Drop "))
                .toList();
        int left = texts.stream().mapToInt(GuiGraphicsExtractor.Text::x).min().orElse(0);
        // Card labels sit within 20 pixels of the leftmost text; texts further right are card
        // details and are left out.
        return texts.stream().filter(drawn -> drawn.x() < left + 20).map(GuiGraphicsExtractor.Text::text).toList();
    }
}
