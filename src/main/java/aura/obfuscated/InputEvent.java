/*
 * Closed set of input outcomes. Three value classes each carry one int: Captured and Key a code,
 * Page a direction. Three field-less classes, Pass, Consume and Category, each expose a shared
 * INSTANCE. Value classes compare and hash by their int and offer copy and component1 for
 * destructuring. The field-less classes compare by type alone, so any Pass object equals
 * Pass.INSTANCE. Because the interface is sealed, a switch over these six subtypes covers every
 * case.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public sealed interface InputEvent
permits InputEvent.Pass, InputEvent.Captured, InputEvent.Key, InputEvent.Page, InputEvent.Consume, InputEvent.Category {

    @StabilityInferred(
            parameters = 1
    )
    public static final class Captured implements InputEvent {
        public static int $stable;
        public final int code;

        /**
         * When bit 0 of mask is set, the passed code is ignored and the original's code is used.
         * So copy$default(c, 0, 1, null) returns a Captured equal to c. The marker argument is
         * never read.
         */
        public static Captured copy$default(
                Captured original,
                int code,
                int mask,
                Object marker
        ) {
            if ((mask & 1) != 0) {
                code = original.code;
            }

            return original.copy(code);
        }

        public final int component1() {
            return this.code;
        }

        @NotNull
        public final Captured copy(int code) {
            return new Captured(code);
        }

        @Override
        @NotNull
        public String toString() {
            return "Captured(code=" + this.code + ")";
        }

        /**
         * Integer.hashCode returns code itself, so equal codes give equal hashes, as equals
         * requires.
         */
        @Override
        public int hashCode() {
            return Integer.hashCode(this.code);
        }

        /**
         * Compares only code. A Key with the same code is not equal, because the type check fails
         * first.
         */
        @Override
        public boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof Captured)) {
                return false;
            } else {
                Captured that = (Captured)other;
                return this.code == that.code;
            }
        }

        /**
         * Any int is accepted; no range is checked.
         */
        public Captured(int code) {
            this.code = code;
        }

        public final int getCode() {
            return this.code;
        }
    }

    @StabilityInferred(
            parameters = 1
    )
    public static final class Page implements InputEvent {
        public static int $stable;
        public final int direction;

        /**
         * Same default rule as Captured: with bit 0 of mask set, the original direction is kept.
         */
        public static Page copy$default(
                Page original,
                int direction,
                int mask,
                Object marker
        ) {
            if ((mask & 1) != 0) {
                direction = original.direction;
            }

            return original.copy(direction);
        }

        public final int component1() {
            return this.direction;
        }

        @NotNull
        public final Page copy(int direction) {
            return new Page(direction);
        }

        @Override
        @NotNull
        public String toString() {
            return "Page(direction=" + this.direction + ")";
        }

        @Override
        public int hashCode() {
            return Integer.hashCode(this.direction);
        }

        /**
         * Equal exactly when the direction ints match, whatever their sign or size.
         */
        @Override
        public boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof Page)) {
                return false;
            } else {
                Page that = (Page)other;
                return this.direction == that.direction;
            }
        }

        public Page(int direction) {
            this.direction = direction;
        }

        public final int getDirection() {
            return this.direction;
        }
    }

    @StabilityInferred(
            parameters = 1
    )
    public static final class Key implements InputEvent {
        public static int $stable;
        public final int code;

        /**
         * With mask bit 0 set, original.code is kept: copy$default(new Key(5), 9, 1, null) gives
         * Key(5), while mask 0 gives Key(9).
         */
        public static Key copy$default(
                Key original,
                int code,
                int mask,
                Object marker
        ) {
            if ((mask & 1) != 0) {
                code = original.code;
            }

            return original.copy(code);
        }

        public final int component1() {
            return this.code;
        }

        @NotNull
        public final Key copy(int code) {
            return new Key(code);
        }

        @Override
        @NotNull
        public String toString() {
            return "Key(code=" + this.code + ")";
        }

        @Override
        public int hashCode() {
            return Integer.hashCode(this.code);
        }

        /**
         * Key(7) never equals Captured(7), since each class checks for its own type.
         */
        @Override
        public boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof Key)) {
                return false;
            } else {
                Key that = (Key)other;
                return this.code == that.code;
            }
        }

        public Key(int code) {
            this.code = code;
        }

        public final int getCode() {
            return this.code;
        }
    }

    @StabilityInferred(
            parameters = 1
    )
    public static final class Consume implements InputEvent {
        /**
         * Shared instance. The class has no fields, so every Consume object behaves alike.
         */
        @NotNull
        public static final Consume INSTANCE = new Consume();
        public static int $stable;

        @Override
        @NotNull
        public String toString() {
            return "Consume";
        }

        /**
         * A constant hash stays consistent with equals, because all Consume objects are equal to
         * each other.
         */
        @Override
        public int hashCode() {
            return -211217055;
        }

        /**
         * Equality holds for any Consume, not just INSTANCE. An identity check against INSTANCE
         * would miss separately built objects.
         */
        @Override
        public boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else {
                return !(other instanceof Consume) ? false : true;
            }
        }
    }

    @StabilityInferred(
            parameters = 1
    )
    public static final class Pass implements InputEvent {
        /**
         * Shared instance with no state. Separately built Pass objects still compare equal to it.
         */
        @NotNull
        public static final Pass INSTANCE = new Pass();
        public static int $stable;

        @Override
        @NotNull
        public String toString() {
            return "Pass";
        }

        /**
         * A constant hash is valid because every Pass equals every other Pass.
         */
        @Override
        public int hashCode() {
            return -1330754356;
        }

        @Override
        public boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else {
                return !(other instanceof Pass) ? false : true;
            }
        }
    }

    @StabilityInferred(
            parameters = 1
    )
    public static final class Category implements InputEvent {
        /**
         * Shared instance with no state. Equality below rests on type alone.
         */
        @NotNull
        public static final Category INSTANCE = new Category();
        public static int $stable;

        @Override
        @NotNull
        public String toString() {
            return "Category";
        }

        @Override
        public int hashCode() {
            return -1634480071;
        }

        /**
         * True for any Category object, so Category.INSTANCE and a newly built Category are equal.
         */
        @Override
        public boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else {
                return !(other instanceof Category) ? false : true;
            }
        }
    }
}
