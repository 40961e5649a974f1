/* Stand-in for the game's registry holder. */
package net.minecraft.core;

public interface Holder<T> {
    T value();

    /**
     * Gives a Reference, unlike the game's Holder.Direct.
     */
    static <T> Holder<T> direct(T value) {
        return new Reference<>(value);
    }

    final class Reference<T> implements Holder<T> {
        private final T value;

        Reference(T value) {
            this.value = value;
        }

        @Override
        public T value() {
            return value;
        }
    }
}
