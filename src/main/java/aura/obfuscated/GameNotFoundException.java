/*
 * IllegalStateException subtype whose message is always one fixed, user-facing Chinese text.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 0)
public final class GameNotFoundException extends IllegalStateException {
    public GameNotFoundException() {
        super("未找到游戏程序，请选择启动文件");
    }
}
