/*
 * An immutable value for a behavior program: a use count, a cooldown, two flags and ordered rules,
 * each rule being a trigger with its ordered blocks. The compact constructors copy incoming
 * collections, so later changes to the caller's lists or maps do not reach the record.
 */
package net.melnonix.studio.behavior;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record BehaviorProgram(
    int uses, int cooldownTicks, boolean showUses, boolean consumeClick, List<Rule> rules
) {
    /**
     * BehaviorCodec enforces MAX_RULES and MAX_BLOCKS while decoding.
     */
    public static final int MAX_RULES = 10;
    public static final int MAX_BLOCKS = 16;
    public static final int MAX_USES = 999;
    public static final int MAX_COOLDOWN_TICKS = 12000;

    public static final BehaviorProgram EMPTY =
        new BehaviorProgram(0, 0, true, true, List.of());

    public BehaviorProgram {
        rules = List.copyOf(rules);
    }

    /**
     * True as soon as any block in any rule has the id "command".
     */
    public boolean hasCommands() {
        return rules.stream().anyMatch(rule -> rule.blocks().stream()
            .anyMatch(block -> block.id().equals("command")));
    }

    public record Rule(String trigger, List<Block> blocks) {
        public Rule {
            blocks = List.copyOf(blocks);
        }
    }

    public record Block(String id, Map<String, String> args) {
        public Block {
            args = Collections.unmodifiableMap(new LinkedHashMap<>(args));
        }
    }
}
