package com.cybetra.bbiyakmc.tax;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 세금 모듈 로깅 façade.
 *
 * <ul>
 *   <li>{@link #debug} / {@link #warn} — 콘솔 로그 전용. 사용자에게 안 보임.</li>
 *   <li>{@link #info} / {@link #success} / {@link #error} — 채팅으로 사용자에게
 *       노출. 세 가지 색으로 구분.</li>
 * </ul>
 *
 * <p>채팅 전송은 클라이언트 execute 로 메인 스레드에 위임한다.
 */
@Environment(EnvType.CLIENT)
final class TaxLog {

    private static final Logger LOGGER = LoggerFactory.getLogger("bbiyak_mc/tax");

    private TaxLog() {}

    static void debug(String message) {
        // Written at INFO level despite the method name.
        LOGGER.info("[세금] {}", message);
    }

    static void warn(String message) {
        LOGGER.warn("[세금] {}", message);
    }

    /** 사용자 채팅 송신. 메인 스레드 위임 + 플레이어 부재 시 noop. */
    static void chat(String message, class_124 color) {
        class_310 client = class_310.method_1551();
        // Runs on the client thread because callers include backend callbacks on other threads. If
        // field_1724 is null when the task runs, the message is dropped.
        client.execute(() -> {
            if (client.field_1724 == null) return;
            client.field_1724.method_7353(
                    class_2561.method_43470("[쁘약] " + message).method_27692(color),
                    false);
        });
    }

    static void info(String message) {
        chat(message, class_124.field_1054);
    }

    static void success(String message) {
        chat(message, class_124.field_1060);
    }

    static void error(String message) {
        chat(message, class_124.field_1061);
    }
}
