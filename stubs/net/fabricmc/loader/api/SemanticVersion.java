/*
 * Stand-in for the Fabric loader's semantic version: major.minor.patch numbers (any count), an
 * optional -prerelease and +build, and "x", "X" or "*" as a wildcard component. Comparison goes
 * number by number (missing ones count as 0), then a release ranks above its prereleases.
 */
package net.fabricmc.loader.api;

import java.util.Arrays;

public final class SemanticVersion implements Version {
    private final String text;
    private final int[] numbers;
    private final String prerelease;
    private final boolean wildcard;

    private SemanticVersion(String text, int[] numbers, String prerelease, boolean wildcard) {
        this.text = text;
        this.numbers = numbers;
        this.prerelease = prerelease;
        this.wildcard = wildcard;
    }

    public static SemanticVersion parse(String text) throws VersionParsingException {
        String core = text.strip();
        int build = core.indexOf('+');
        if (build >= 0) core = core.substring(0, build);
        String prerelease = null;
        int dash = core.indexOf('-');
        if (dash >= 0) {
            prerelease = core.substring(dash + 1);
            core = core.substring(0, dash);
            if (prerelease.isEmpty()) throw new VersionParsingException("Empty prerelease in " + text);
        }
        String[] parts = core.split("\\.", -1);
        int[] numbers = new int[parts.length];
        boolean wildcard = false;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("x") || parts[i].equals("X") || parts[i].equals("*")) {
                wildcard = true;
                continue;
            }
            if (wildcard || !parts[i].matches("[0-9]+")) throw new VersionParsingException("Invalid version " + text);
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return new SemanticVersion(text.strip(), numbers, prerelease, wildcard);
    }

    public boolean hasWildcard() {
        return wildcard;
    }

    @Override
    public String getFriendlyString() {
        return text;
    }

    @Override
    public int compareTo(Version other) {
        if (!(other instanceof SemanticVersion that)) return text.compareTo(other.getFriendlyString());
        for (int i = 0; i < Math.max(numbers.length, that.numbers.length); i++) {
            int a = i < numbers.length ? numbers[i] : 0, b = i < that.numbers.length ? that.numbers[i] : 0;
            if (a != b) return Integer.compare(a, b);
        }
        if (prerelease == null || that.prerelease == null) {
            return prerelease == null ? that.prerelease == null ? 0 : 1 : -1;
        }
        // Prereleases compare as whole strings, so "alpha.10" ranks below "alpha.2". The Fabric
        // loader compares dot-separated parts instead, with numeric parts compared by value.
        return prerelease.compareTo(that.prerelease);
    }

    @Override
    public String toString() {
        return text + (wildcard ? " (wildcard " + Arrays.toString(numbers) + ")" : "");
    }
}
