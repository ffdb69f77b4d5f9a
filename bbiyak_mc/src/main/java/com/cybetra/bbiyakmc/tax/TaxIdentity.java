package com.cybetra.bbiyakmc.tax;

import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_320;

/**
 * 로그인된 플레이어의 식별 정보 헬퍼.
 *
 * <p>현재 세션의 username / UUID 를 돌려준다. 세션이 없으면 빈 문자열.
 */
@Environment(EnvType.CLIENT)
final class TaxIdentity {

    private TaxIdentity() {}

    private static class_320 session() {
        class_310 client = class_310.method_1551();
        // Returns null when there is no client, so callers get an empty string instead of an
        // exception.
        return client == null ? null : client.method_1548();
    }

    /** 세션의 username (앞뒤 공백 제거). */
    static String selfUsername() {
        class_320 s = session();
        if (s == null) return "";
        String name = s.method_1676();
        return name == null ? "" : name.trim();
    }

    /** 하이픈 없는 lowercase hex UUID. */
    static String selfUuidHex() {
        class_320 s = session();
        if (s == null) return "";
        UUID uuid = s.method_44717();
        // Example: "123e4567-e89b-12d3-a456-426614174000" becomes the 32 characters
        // "123e4567e89b12d3a456426614174000". Locale.ROOT keeps the lowercasing independent of the
        // user's locale.
        return uuid == null ? "" : uuid.toString().replace("-", "").toLowerCase(Locale.ROOT);
    }
}
