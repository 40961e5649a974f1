/*
 * The stand-in game's start. It loads the mods the way the loader does (each fabric.mod.json's
 * client entrypoints), then plays the game's part for commands read one per line: joining a world
 * whose server runs the helper stand-in, ticking, key presses, typing, mouse input and drawing the
 * open screen. After every command the game ticks once and draws a frame, as its loop would.
 *
 *   join | leave | tick [n] | key <name> | type <text> | click <x> <y> [button] | click <text>
 *   double <x> <y> | drag <x1> <y1> <x2> <y2> [button] | scroll <x> <y> <amount> | move <x> <y>
 *   screen | clipboard | hold <slot> <expression> | inventory | quit
 *
 * Keys: a letter or digit, Enter, Escape, Backspace, Tab, Up, Down, KeypadEnter. Buttons: 0 left, 1 right.
 */
package standin;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.locale.Language;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class Game {
    private static final Map<String, Integer> KEYS = Map.of("enter", 257, "escape", 256, "backspace", 259, "tab", 258,
            "down", 264, "up", 265, "keypadenter", 335);
    public final Minecraft client = Minecraft.getInstance();
    public final Helper helper = new Helper();
    private final PrintStream out;
    private int mouseX, mouseY;
    private GuiGraphicsExtractor frame = new GuiGraphicsExtractor();

    public Game(PrintStream out) {
        this.out = out;
        helper.log = out;
    }

    public static void main(String[] args) throws IOException {
        Game game = new Game(System.out);
        game.load();
        var input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.strip().equals("quit")) break;
            game.command(line);
        }
    }

    /** Calls each mod's client entrypoint, as the loader does when the game starts. */
    public void load() {
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                .forEach(ClientModInitializer::onInitializeClient);
        for (var mod : FabricLoader.getInstance().getAllMods()) {
            out.println("Loaded " + mod.getMetadata().getId() + " " + mod.getMetadata().getVersion().getFriendlyString());
        }
        for (KeyMapping key : KeyMappingHelper.registered()) {
            out.println("Key " + Language.getInstance().getOrDefault(key.getName()) + ": " + keyName(key.key()));
        }
    }

    /** Runs one command line, then one tick and one frame. */
    public void command(String line) {
        String[] word = line.strip().split("\\s+");
        String rest = line.strip().substring(word[0].length()).strip();
        try {
            switch (word[0].toLowerCase(Locale.ROOT)) {
                case "" -> {
                    return;
                }
                case "join" -> join();
                case "leave" -> leave();
                case "tick" -> {
                    for (int i = 1; i < (word.length > 1 ? Integer.parseInt(word[1]) : 1); i++) tick();
                }
                case "key" -> key(rest);
                case "type" -> {
                    if (screen() != null) rest.chars().forEach(c -> screen().charTyped((char) c));
                }
                case "click" -> {
                    if (word.length >= 3 && word[1].matches("-?\\d+") && word[2].matches("-?\\d+")) {
                        click(Integer.parseInt(word[1]), Integer.parseInt(word[2]), word.length > 3 ? Integer.parseInt(word[3]) : 0, false);
                    } else {
                        clickText(rest);
                    }
                }
                case "double" -> {
                    click(Integer.parseInt(word[1]), Integer.parseInt(word[2]), 0, false);
                    draw(); // the loop draws frames between the two presses of a double click
                    // The second press carries the double-click flag directly; the game sets that
                    // flag itself when a second press of the same button follows the first within
                    // a short time.
                    click(Integer.parseInt(word[1]), Integer.parseInt(word[2]), 0, true);
                }
                case "drag" -> drag(Integer.parseInt(word[1]), Integer.parseInt(word[2]), Integer.parseInt(word[3]), Integer.parseInt(word[4]),
                        word.length > 5 ? Integer.parseInt(word[5]) : 0);
                case "scroll" -> {
                    move(Integer.parseInt(word[1]), Integer.parseInt(word[2]));
                    // Horizontal scroll is always 0 here; the game passes the horizontal amount as
                    // well.
                    if (screen() != null) screen().mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(word[3]));
                }
                case "move" -> move(Integer.parseInt(word[1]), Integer.parseInt(word[2]));
                case "screen" -> {
                    print();
                    return;
                }
                case "clipboard" -> out.println("clipboard: " + client.keyboardHandler.getClipboard());
                case "hold" -> hold(Integer.parseInt(word[1]), rest.substring(word[1].length()).strip());
                case "inventory" -> inventory();
                default -> out.println("unknown command: " + word[0]);
            }
        } catch (RuntimeException invalid) {
            out.println("error: " + invalid);
        }
        tick();
    }

    public Screen screen() {
        return client.gui.screen();
    }

    public GuiGraphicsExtractor frame() {
        return frame;
    }

    /** Joins a world; the server runs the helper unless it is set off. */
    public void join() {
        if (client.player != null) leave();
        client.level = new ClientLevel();
        client.player = new LocalPlayer(client.level, new GameProfile(UUID.nameUUIDFromBytes("Steve".getBytes(StandardCharsets.UTF_8)), "Steve"));
        client.player.setPos(new Vec3(0.5, 64, 0.5));
        client.setConnection(new ClientPacketListener(List.of(new PlayerInfo(client.player.getGameProfile()),
                new PlayerInfo(new GameProfile(UUID.nameUUIDFromBytes("Alex".getBytes(StandardCharsets.UTF_8)), "Alex")))));
        ClientPlayNetworking.join(helper.present() ? helper : null);
        out.println("Joined a world as Steve" + (helper.present() ? "" : " (no helper on this server)"));
    }

    public void leave() {
        ClientPacketListener connection = client.getConnection();
        client.gui.setScreen(null);
        ClientPlayNetworking.leave();
        for (var listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) listener.onPlayDisconnect(connection, client);
        client.player = null;
        client.level = null;
        client.setConnection(null);
        out.println("Left the world");
    }

    /** One game tick: queued tasks, network replies, the screen's tick and the end-of-tick events, then a frame. */
    public void tick() {
        client.runTasks();
        ClientPlayNetworking.deliverReplies();
        if (screen() != null) screen().tick();
        for (var listener : ClientTickEvents.END_CLIENT_TICK.listeners()) listener.onEndTick(client);
        draw();
    }

    private void draw() {
        frame = new GuiGraphicsExtractor();
        Screen screen = screen();
        if (screen == null) return;
        screen.extractBackground(frame, mouseX, mouseY, 0);
        screen.extractRenderState(frame, mouseX, mouseY, 0);
    }

    public void key(String name) {
        int code = keyCode(name);
        if (screen() == null) {
            // With no screen open, each mapping bound to the key is clicked once; the game also
            // marks the mapping as held down until the key is released.
            KeyMappingHelper.registered().stream().filter(key -> key.key() == code).forEach(KeyMapping::click);
        } else {
            // Only the press reaches the screen; the game also calls keyReleased when the key
            // comes up.
            screen().keyPressed(new KeyEvent(code, 0, 0));
        }
    }

    public void move(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    public void click(int x, int y, int button, boolean doubled) {
        move(x, y);
        if (screen() == null) return;
        var event = new MouseButtonEvent(x, y, button);
        screen().mouseClicked(event, doubled);
        // The release follows at once at the same point; in the game it comes only when the button
        // is let go, after any drag in between.
        if (screen() != null) screen().mouseReleased(event);
    }

    /** Clicks the centre of the first text of the last frame that contains the given text. */
    public void clickText(String text) {
        var match = frame.texts.stream().filter(drawn -> drawn.text().contains(text)).findFirst().orElse(null);
        if (match == null) {
            out.println("no text \"" + text + "\" on screen");
            return;
        }
        click(match.x() + match.width() / 2, match.y() + 4, 0, false);
    }

    public void drag(int x1, int y1, int x2, int y2, int button) {
        move(x1, y1);
        if (screen() == null) return;
        screen().mouseClicked(new MouseButtonEvent(x1, y1, button), false);
        int steps = 4;
        for (int i = 1; i <= steps && screen() != null; i++) {
            move(x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
            // Each drag event gets a quarter of the whole move as its delta, 2.5 for x from 0 to
            // 10, even though the rounded positions step by 2, 3, 2 and 3; the game passes the
            // actual movement since the last event.
            screen().mouseDragged(new MouseButtonEvent(mouseX, mouseY, button), (x2 - x1) / (double) steps, (y2 - y1) / (double) steps);
            draw();
        }
        if (screen() != null) screen().mouseReleased(new MouseButtonEvent(x2, y2, button));
    }

    public void hold(int slot, String expression) {
        if (client.player == null) throw new IllegalStateException("Join a world first");
        ItemStack stack = Helper.parse(expression);
        if (stack == null) throw new IllegalArgumentException("Not an item: " + expression);
        client.player.getInventory().setItem(slot, stack);
        client.player.getInventory().setSelectedSlot(slot < 9 ? slot : client.player.getInventory().getSelectedSlot());
    }

    private void inventory() {
        if (client.player == null) return;
        var inventory = client.player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (!inventory.getItem(i).isEmpty()) out.println("slot " + i + ": " + Helper.expression(inventory.getItem(i)));
        }
    }

    private void print() {
        draw();
        Screen screen = screen();
        out.println("screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        for (var text : frame.texts) out.println("  text \"" + text.text() + "\" at " + text.x() + "," + text.y());
        for (var item : frame.items) out.println("  item " + item.id() + " at " + item.x() + "," + item.y());
        for (var entity : frame.entities) {
            out.println(String.format(Locale.ROOT, "  entity %s at %d,%d size %dx%d scale %.0f yaw %.0f pitch %.0f%s%s",
                    entity.id(), entity.x(), entity.y(), entity.width(), entity.height(), entity.scale(), entity.yaw(),
                    entity.pitch(), entity.name() == null ? "" : " named \"" + entity.name() + "\"",
                    entity.equipment().isEmpty() ? "" : " wearing " + entity.equipment()));
        }
        for (String tooltip : frame.tooltips) out.println("  tooltip \"" + tooltip + "\"");
    }

    private static int keyCode(String name) {
        String key = name.strip().toLowerCase(Locale.ROOT);
        if (KEYS.containsKey(key)) return KEYS.get(key);
        if (key.length() == 1 && key.charAt(0) >= 'a' && key.charAt(0) <= 'z') return 'A' + key.charAt(0) - 'a';
        if (key.length() == 1 && key.charAt(0) >= '0' && key.charAt(0) <= '9') return key.charAt(0);
        throw new IllegalArgumentException("Unknown key " + name);
    }

    private static String keyName(int code) {
        if (code >= 'A' && code <= 'Z') return String.valueOf((char) code);
        return KEYS.entrySet().stream().filter(entry -> entry.getValue() == code).map(Map.Entry::getKey).findFirst()
                .orElse(Integer.toString(code));
    }
}
