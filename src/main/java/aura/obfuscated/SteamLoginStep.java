/*
 * Lists six Steam login stages, CONNECT through SAVE. Each carries a fixed label string that is
 * set in the constructor and read through getLabel(); getEntries() returns them in declaration
 * order.
 */
package aura.obfuscated;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum SteamLoginStep {
    CONNECT("连接 Steam 服务器"),
    QR_REQUEST("获取 Steam 登录二维码"),
    PASSWORD_REQUEST("提交 Steam 登录请求"),
    CONFIRM("等待 Steam 授权确认"),
    LOG_ON("登录 Steam 客户端"),
    SAVE("保存加密会话");

    /**
     * Initialized from createValues() after the constants exist, so the list holds all six stages
     * in declaration order.
     */
    public static final EnumEntries<SteamLoginStep> $ENTRIES = EnumEntriesKt.enumEntries(createValues());
    @NotNull
    public final String label;

    SteamLoginStep(String label) {
        this.label = label;
    }

    @NotNull
    public static EnumEntries<SteamLoginStep> getEntries() {
        return $ENTRIES;
    }

    public static final SteamLoginStep[] createValues() {
        return new SteamLoginStep[]{CONNECT, QR_REQUEST, PASSWORD_REQUEST, CONFIRM, LOG_ON, SAVE};
    }

    @NotNull
    public final String getLabel() {
        return this.label;
    }
}
