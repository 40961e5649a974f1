/*
 * Wraps mob and item behavior exports in a one-line header naming the kind and a format number,
 * and reads them back. Import strips surrounding whitespace and turns CRLF into LF, then either
 * parses text without the shared prefix directly as a draft expression, or requires the exact
 * matching header and decodes the rest through the behavior codecs before rebuilding the draft and
 * attaching its behavior. A prefixed export of the other kind throws rather than being parsed.
 */
package net.evdetec.eggstudio.model;

import net.melnonix.studio.behavior.BehaviorCodec;
import net.melnonix.studio.behavior.BehaviorProgram;
import net.melnonix.studio.behavior.MobBehaviorCodec;

/** Shareable behavior exports with one document per mob and per item. */
public final class StudioShare {
    private static final String PREFIX = "NestStudio/";
    /**
     * The header ends in a newline, so the encoded document always starts on its own line.
     */
    private static final String MOB = PREFIX + "Mob/1\n";
    private static final String ITEM = PREFIX + "Item/1\n";

    private StudioShare() {
    }

    public static String exportMob(EggDraft draft) {
        return MOB + MobBehaviorCodec.encodeDocument(draft.expression(), draft.behaviorBindings());
    }

    public static EggDraft importMob(String value) {
        String input = value.strip().replace("\r\n", "\n");
        // Text without the shared prefix is taken as a bare expression; a prefixed header of
        // another kind or format number fails the next check.
        if (!input.startsWith(PREFIX)) return EggDraft.parse(input);
        if (!input.startsWith(MOB)) {
            throw new IllegalArgumentException("Expected a Nest Studio mob export");
        }
        var document = MobBehaviorCodec.decodeDocument(input.substring(MOB.length()));
        EggDraft draft = EggDraft.parse(document.expression());
        // Bindings are applied to the freshly parsed draft, so they need the parsed expression to
        // exist first.
        draft.applyBehaviorBindings(document.bindings());
        return draft;
    }

    public static String exportItem(ItemDraft item, BehaviorProgram behavior) {
        return ITEM + BehaviorCodec.encodeItem(item.snbt(), behavior);
    }

    public static ItemDraft importItem(String value) {
        String input = value.strip().replace("\r\n", "\n");
        if (!input.startsWith(PREFIX)) return ItemDraft.parseExpression(input);
        if (!input.startsWith(ITEM)) {
            throw new IllegalArgumentException("Expected a Nest Studio item export");
        }
        var document = BehaviorCodec.decodeItem(input.substring(ITEM.length()));
        ItemDraft item = ItemDraft.parseExpression(document.expression());
        item.behavior(document.behavior());
        return item;
    }

    /**
     * Looks at the "entity" argument of every block in every rule, treating a missing one as
     * empty.
     */
    public static boolean hasPresetReference(BehaviorProgram program) {
        return program.rules().stream()
                .flatMap(rule -> rule.blocks().stream())
                .map(block -> block.args().getOrDefault("entity", ""))
                .anyMatch(value -> value.startsWith("preset:") || value.startsWith("preset-ref:"));
    }
}
