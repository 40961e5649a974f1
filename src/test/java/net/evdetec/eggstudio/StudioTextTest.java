package net.evdetec.eggstudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Game;

class StudioTextTest {
    /*
     * Job 35: codes typed into the item studio's name and lore rows show as styled text and come
     * back unchanged when the rows are edited again.
     */
    @Test
    void codesRoundTripThroughTheItemNameAndLoreRows() {
        Game game = Studio.join();
        Studio.run(game, "key J", "click Items", "tick 2",
                "click Custom name", "type &cBoss &#123456&lBig \\&c", "key Enter");
        assertTrue(Studio.shows(game, "Boss Big &c"));
        Studio.run(game, "click Custom name");
        assertTrue(Studio.shows(game, "&cBoss &#123456&lBig \\&c"));
        Studio.run(game, "key Escape", "click Lore", "type &aLine one", "key Enter", "type &6&oTwo",
                "click Apply");
        assertTrue(Studio.shows(game, "2 lines"));
        Studio.run(game, "click Lore");
        assertTrue(Studio.shows(game, "&aLine one") && Studio.shows(game, "&6&oTwo"));
    }

    /** A backslash makes the next code character plain; any other backslash stays as written. */
    @Test
    void escapesKeepCodeCharactersAsText() {
        assertEquals("{text:\"a&cb\\\\c§d{#123456}<e\\\\x\",italic:false}",
                StudioText.toSnbt("a\\&cb\\\\c\\§d\\{#123456}\\<e\\x", false));
        assertEquals("50\\&off \\\\ \\{#123456} \\<#ABCDEF> {#12345} a&",
                StudioText.fromSnbt("{text:\"50&off \\\\ {#123456} <#ABCDEF> {#12345} a&\"}"));
    }

    /** A color code clears the styles before it, so styles must follow the color; &r clears all. */
    @Test
    void codeOrderDecidesWhatAColorKeeps() {
        assertEquals("{text:\"X\",color:\"red\",italic:false}", StudioText.toSnbt("&l&cX", false));
        assertEquals("{text:\"X\",color:\"red\",italic:false,bold:true}", StudioText.toSnbt("&C&LX", false));
        assertEquals("{text:\"\",italic:false,extra:[{text:\"a\",color:\"red\",italic:false,underlined:true},"
                + "{text:\"b\",italic:false,strikethrough:true,obfuscated:true}]}",
                StudioText.toSnbt("&c&na&r&m&kb", false));
        assertEquals("&c&na&r&k&mb&ac", StudioText.fromSnbt("{text:\"\",extra:[{text:\"a\",color:\"red\","
                + "underlined:true},{text:\"b\",strikethrough:true,obfuscated:true},{text:\"c\",color:\"green\"}]}"));
    }

    /** Colors equal to a named one are written by name; others as #RRGGBB in every hex form. */
    @Test
    void namedAndHexColors() {
        assertEquals("{text:\"a\",color:\"red\",italic:false}", StudioText.toSnbt("&#ff5555a", false));
        assertEquals("&ca", StudioText.fromSnbt(StudioText.toSnbt("&#FF5555a", false)));
        for (String code : new String[] {"&#abcdef", "§#ABCDEF", "&x&a&b&c&d&e&f", "{#AbCdEf}", "<#abcdef>"}) {
            assertEquals("{text:\"x\",color:\"#ABCDEF\",italic:false}", StudioText.toSnbt(code + "x", false), code);
        }
        assertEquals("&#ABCDEFx", StudioText.fromSnbt("{text:\"x\",color:\"#abcdef\"}"));
        assertEquals("{text:\"{#ABCDEF>x&#12345x\",italic:false}", StudioText.toSnbt("{#ABCDEF>x&#12345x", false));
    }

    /** Names default to italic: text before any code follows it and &r (or a color) drops it. */
    @Test
    void defaultItalic() {
        assertEquals("{text:\"a\",italic:true}", StudioText.toSnbt("a", true));
        assertEquals("{text:\"\",italic:false,extra:[{text:\"a\",italic:true},{text:\"b\",italic:false},"
                + "{text:\"c\",color:\"gold\",italic:false}]}", StudioText.toSnbt("a&rb&6c", true));
        assertEquals("a&rb", StudioText.fromSnbt("{text:\"a\",extra:[{text:\"b\",italic:false}]}", true));
        assertEquals("&oa&rb", StudioText.fromSnbt("{text:\"a\",italic:true,extra:[{text:\"b\",italic:false}]}"));
    }

    /** Lore converts line by line, so codes never carry over a line break. */
    @Test
    void loreLines() {
        String lore = StudioText.loreToSnbt("&cone\r\ntwo\n");
        assertEquals("[{text:\"one\",color:\"red\",italic:false},{text:\"two\",italic:false},"
                + "{text:\"\",italic:false}]", lore);
        assertEquals("&cone\ntwo\n", StudioText.loreFromSnbt(lore));
        assertEquals("[]", StudioText.loreToSnbt(""));
        assertEquals("plain\n&6gold", StudioText.loreFromSnbt("[\"plain\",{text:\"gold\",color:\"gold\"}]"));
        assertEquals("", StudioText.loreFromSnbt("not a list"));
    }
}
