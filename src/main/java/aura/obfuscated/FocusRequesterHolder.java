/*
 * Pairs a list of Compose FocusRequesters with a callback that receives an Integer index. The
 * constructor stores both references as given and the class adds no behaviour, so any bounds
 * checking on the index is left to its users.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.compose.ui.focus.FocusRequester;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 0)
public final class FocusRequesterHolder {
    public static final int STABILITY_BITS = 8;
    @NotNull
    public final List<FocusRequester> requesters;
    @NotNull
    public final Function1<Integer, Unit> onIndexSelected;

    public FocusRequesterHolder(@NotNull List<FocusRequester> requesters, @NotNull Function1<? super Integer, Unit> onIndexSelected) {
        this.requesters = requesters;
        this.onIndexSelected = (Function1<Integer, Unit>) onIndexSelected;
    }

    @NotNull
    public final List<FocusRequester> getRequesters() {
        return this.requesters;
    }

    @NotNull
    public final Function1<Integer, Unit> getOnIndexSelected() {
        return this.onIndexSelected;
    }
}
