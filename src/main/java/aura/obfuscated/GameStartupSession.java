/*
 * Extends GameStartupUi with an active toggle and an explicit teardown.
 */
package aura.obfuscated;

import com.winlator.core.GameStartupUi;

public interface GameStartupSession extends GameStartupUi {
    void setActive(boolean active);

    void dispose();
}
