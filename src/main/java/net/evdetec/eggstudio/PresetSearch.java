/*
 * A preset search box that splits its normalized text into tokens on every change and keeps only
 * preset names whose normalized form contains all of them. The responder is set before setValue,
 * so the initial query already fills tokens and resets the scroll.
 */
package net.evdetec.eggstudio;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

final class PresetSearch extends EditBox {
	private String[] tokens = new String[0];

	PresetSearch(Font font, String query, Runnable resetScroll) {
		super(font, 0, 0, 100, 19, Component.literal("Search presets"));
		setHint(Component.literal("Search presets"));
		setMaxLength(100);
		setResponder(value -> {
			String search = StudioLabels.search(value);
			tokens = search.isEmpty() ? new String[0] : search.split(" ");
			resetScroll.run();
		});
		setValue(query);
	}

	List<String> filter(List<String> presets) {
		// With no tokens the input list itself is returned; otherwise the result is a new
		// unmodifiable list.
		if (tokens.length == 0) return presets;
		return presets.stream().filter(name -> {
			String key = StudioLabels.search(name);
			return Arrays.stream(tokens).allMatch(key::contains);
		}).toList();
	}
}
