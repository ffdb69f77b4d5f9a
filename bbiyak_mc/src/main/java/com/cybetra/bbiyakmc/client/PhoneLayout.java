package com.cybetra.bbiyakmc.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 폰 프레임 스프라이트와 그 안의 화면(홀) 위치를 GUI 좌표로 계산하고,
 * GUI 마우스 좌표를 브라우저 픽셀 좌표로 변환한다.
 */
@Environment(EnvType.CLIENT)
public final class PhoneLayout {
    /** 폰 스프라이트 텍스처의 원본 크기. */
    public static final int SPRITE_TEX_W = 1536;
    public static final int SPRITE_TEX_H = 1152;

    /** 스프라이트 안의 화면 영역 (텍스처 픽셀). */
    public static final int HOLE_X = 539;
    public static final int HOLE_Y = 188;
    public static final int HOLE_W = 437;
    public static final int HOLE_H = 762;

    /** 화면 기준 비율 9:19.5. */
    private static final float IOS_WIDTH = 9f;
    private static final float IOS_HEIGHT = 19.5f;

    /** GUI 너비 대비 화면 너비 비율. */
    private static final float WIDTH_RATIO = 0.20f;

    /** 화면 너비 보정 계수. */
    private static final float WIDTH_TWEAK = 1.03f;

    /** 화면 높이 보정 계수. */
    private static final float HEIGHT_TWEAK = 0.80f;

    /** 폰 전체 영역 (스프라이트 영역과 같다). */
    public final int phoneX;
    public final int phoneY;
    public final int phoneWidth;
    public final int phoneHeight;
    public final int screenX;
    public final int screenY;
    public final int screenWidth;
    public final int screenHeight;
    public final int spriteX;
    public final int spriteY;
    public final int spriteWidth;
    public final int spriteHeight;

    private PhoneLayout(int phoneX, int phoneY, int phoneWidth, int phoneHeight,
                        int screenX, int screenY, int screenWidth, int screenHeight,
                        int spriteX, int spriteY, int spriteWidth, int spriteHeight) {
        this.phoneX = phoneX;
        this.phoneY = phoneY;
        this.phoneWidth = phoneWidth;
        this.phoneHeight = phoneHeight;
        this.screenX = screenX;
        this.screenY = screenY;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.spriteX = spriteX;
        this.spriteY = spriteY;
        this.spriteWidth = spriteWidth;
        this.spriteHeight = spriteHeight;
    }

    /** GUI 크기로부터 화면과 스프라이트 위치를 계산한다. */
    public static PhoneLayout compute(int guiW, int guiH) {
        /* 화면 비율은 9:19.5에 높이 보정 계수를 곱한 값.
         *   screenW = guiW * WIDTH_RATIO * WIDTH_TWEAK
         *   screenH = screenW * heightPerWidth */
        float heightPerWidth = IOS_HEIGHT / IOS_WIDTH * HEIGHT_TWEAK;
        int screenWidth = Math.max(64, Math.round(guiW * WIDTH_RATIO * WIDTH_TWEAK));
        int screenHeight = Math.max(120, Math.round(screenWidth * heightPerWidth));

        // 화면 높이가 GUI 높이의 88%를 넘으면 높이 기준으로 다시 맞춘다.
        if (screenHeight > guiH * 0.88f) {
            screenHeight = Math.max(120, Math.round(guiH * 0.88f));
            screenWidth = Math.max(64, Math.round(screenHeight / heightPerWidth));
        }

        int screenX = (guiW - screenWidth) / 2;
        int screenY = (guiH - screenHeight) / 2;

        /* 홀이 화면 영역에 겹치도록 스프라이트 크기와 위치를 정한다. */
        int spriteWidth = Math.max(64, Math.round(screenWidth * ((float) SPRITE_TEX_W / HOLE_W)));
        int spriteHeight = Math.max(80, Math.round(screenHeight * ((float) SPRITE_TEX_H / HOLE_H)));
        int spriteX = screenX - Math.round(HOLE_X * (spriteWidth / (float) SPRITE_TEX_W));
        int spriteY = screenY - Math.round(HOLE_Y * (spriteHeight / (float) SPRITE_TEX_H));

        return new PhoneLayout(spriteX, spriteY, spriteWidth, spriteHeight,
                               screenX, screenY, screenWidth, screenHeight,
                               spriteX, spriteY, spriteWidth, spriteHeight);
    }

    /** 좌표가 화면 영역 안에 있는지 확인한다. */
    public boolean containsScreen(double x, double y) {
        return x >= screenX && x < screenX + screenWidth
                && y >= screenY && y < screenY + screenHeight;
    }

    /** GUI 배율을 적용한 브라우저 텍스처 픽셀 크기 (최소 1). */
    public int browserPixelWidth(double guiScale) {
        return Math.max(1, (int) Math.round(screenWidth * guiScale));
    }

    public int browserPixelHeight(double guiScale) {
        return Math.max(1, (int) Math.round(screenHeight * guiScale));
    }

    /** GUI 마우스 좌표를 화면 기준 0..1 비율로 바꾼 뒤 텍스처 픽셀로 환산한다. */
    public int browserMouseX(double mouseX, int browserPixelWidth) {
        double relX = (mouseX - screenX) / screenWidth;
        return (int) Math.round(relX * browserPixelWidth);
    }

    public int browserMouseY(double mouseY, int browserPixelHeight) {
        double relY = (mouseY - screenY) / screenHeight;
        return (int) Math.round(relY * browserPixelHeight);
    }
}
