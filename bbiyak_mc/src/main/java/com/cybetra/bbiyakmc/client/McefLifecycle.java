package com.cybetra.bbiyakmc.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.ccbluex.liquidbounce.mcef.MCEF;
import net.ccbluex.liquidbounce.mcef.MCEFDownloadManager;
import net.ccbluex.liquidbounce.mcef.MCEFPlatform;
import net.ccbluex.liquidbounce.mcef.cef.MCEFBrowser;
import net.ccbluex.liquidbounce.mcef.cef.MCEFBrowserSettings;
import net.ccbluex.liquidbounce.mcef.listeners.MCEFProgressListener;
import net.ccbluex.liquidbounce.mcef.utils.FileUtils;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import okhttp3.OkHttpClient;

/**
 * MCEF(JCEF) 다운로드·초기화 상태와 공유 브라우저를 관리한다.
 *
 * <ol>
 *   <li>{@link #scheduleForInit} — 백그라운드 스레드에서 JCEF를 받고(미러 우선),
 *       메인 스레드에서 MCEF를 초기화한다.</li>
 *   <li>{@link #pumpMessageLoop} — 초기화 후 CEF 메시지 루프를 진행시킨다.</li>
 * </ol>
 */
@Environment(EnvType.CLIENT)
public final class McefLifecycle {

    /** Chrome과 같은 UA에 모드 식별자를 덧붙인 값. 초기화 직전 MCEF 설정에 적용된다. */
    public static final String USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/116.0.0.0 Safari/537.36 BBiYakMc/1.2.0";

    /** 공유 브라우저의 최대 프레임레이트. */
    public static final int BROWSER_FRAME_RATE = 60;

    /**
     * 공유 브라우저를 처음 만들 때의 텍스처 픽셀 크기.
     * 이후 {@link #resizeBrowser}로 바뀐다.
     */
    private static final int PREWARM_WIDTH = 540;
    private static final int PREWARM_HEIGHT = 960;

    /* 미리 빌드된 JCEF 아카이브 미러. 실패하면 MCEF 기본 다운로드로 넘어간다. */
    private static final String MIRROR_BASE_URL = System.getProperty("bbiyak.jcef.mirror", "https://mirror.example/jcef/releases/download/jcef-aa20e50/");

    /* 다운로드 요청 하나에 허용하는 전체 시간(분). */
    private static final long DOWNLOAD_CALL_TIMEOUT_MIN = 10L;

    /** 타임아웃 클라이언트는 한 번만 설치한다. */
    private static volatile boolean timeoutClientInstalled = false;

    /** MCEF 라이브러리를 격리해 두는 캐시 디렉토리 이름. */
    private static final String CACHE_DIR_NAME = "bbiyak_mc-cache";

    /** 캐시 디렉토리 아래의 CEF 프로파일 디렉토리 이름. */
    private static final String CEF_PROFILE_DIR_NAME = "cef-profile";

    /** 초기화 상태: IDLE → DOWNLOADING → INITIALIZING → READY 또는 FAILED. */
    @Environment(EnvType.CLIENT)
    public enum InitStatus { IDLE, DOWNLOADING, INITIALIZING, READY, FAILED }

    private static volatile InitStatus initStatus = InitStatus.IDLE;
    /** FAILED 상태일 때 UI에 표시할 원인 메시지. */
    private static volatile String failureReason = "";
    /** 다운로드 진행률 (0.0~1.0). 알 수 없으면 -1 (indeterminate). */
    private static volatile float downloadProgress = -1f;
    /** 현재 진행 중인 단계 이름 — 진행바 옆에 표시. */
    private static volatile String downloadPhase = "";

    /** 화면을 다시 열어도 재사용하는 공유 브라우저. */
    private static MCEFBrowser sharedBrowser;

    /** {@link #sharedBrowser}의 현재 텍스처 픽셀 크기. 같은 크기로의 resize를 건너뛰는 데
     *  쓴다. 브라우저를 닫으면 0으로 리셋. */
    private static int sharedPixelWidth;
    private static int sharedPixelHeight;

    private McefLifecycle() {}

    public static InitStatus getInitStatus() { return initStatus; }
    public static String getFailureReason() { return failureReason; }
    public static float getDownloadProgress() { return downloadProgress; }
    public static String getDownloadPhase() { return downloadPhase; }

    // Kotlin 클래스 누락 시 failureReason에 넣는 값. cause 체인을 순회해서 확인한다.
    static final String KOTLIN_MISSING = "kotlin_missing";

    private static boolean isKotlinMissing(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof NoClassDefFoundError || c instanceof ClassNotFoundException) {
                String msg = c.getMessage();
                if (msg != null && msg.toLowerCase(Locale.ROOT).contains("kotlin")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** {@link Throwable}을 화면에 표시할 한 줄 요약으로 만들고 240자에서 자른다. */
    private static String describe(Throwable t) {
        String msg = t.getMessage();
        String text = (msg == null || msg.isEmpty())
            ? t.getClass().getSimpleName()
            : t.getClass().getSimpleName() + ": " + msg;
        return text.length() > 240 ? text.substring(0, 240) + "…" : text;
    }

    /**
     * MCEF 라이브러리·캐시 경로를 격리된 디렉토리로 옮기고, 커밋 이름으로 된
     * 예전 디렉토리가 남아 있으면 지운다.
     */
    private static void relocateCacheDirectory() {
        try {
            File newDir = new File(CACHE_DIR_NAME);
            MCEF.INSTANCE.getSettings().setLibrariesDirectory(newDir);
            MCEF.INSTANCE.getSettings().setCacheDirectory(new File(newDir, CEF_PROFILE_DIR_NAME));
            String commit = MCEF.INSTANCE.getJavaCefCommit();
            File oldDir = new File(commit);
            if (oldDir.exists() && oldDir.isDirectory()) {
                deleteRecursively(oldDir);
                MCEF.INSTANCE.getLogger().info("[BBiYakMc] Removed old JCEF cache at {}", oldDir);
            }
        } catch (Exception e) {
            MCEF.INSTANCE.getLogger().warn("[BBiYakMc] Failed to relocate JCEF cache directory", e);
        }
    }

    /**
     * 다운로드 실패 후 남은 커밋 디렉토리를 지워 다음 시도 때 다시 받게 한다.
     */
    private static void clearJcefCache() {
        try {
            MCEFDownloadManager rm = MCEF.INSTANCE.getResourceManager();
            if (rm == null) return;
            File dir = rm.getCommitDirectory();
            if (dir != null && dir.exists()) {
                deleteRecursively(dir);
                MCEF.INSTANCE.getLogger().info("[BBiYakMc] Cleared MCEF cache at {}", dir);
            }
        } catch (Exception e) {
            MCEF.INSTANCE.getLogger().warn("[BBiYakMc] Failed to clear MCEF cache", e);
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File c : children) deleteRecursively(c);
        if (!file.delete()) file.deleteOnExit();
    }

    /**
     * 백그라운드 스레드에서 JCEF를 받고, 메인 스레드에서 MCEF를 초기화한 뒤
     * onDone으로 성공 여부를 넘긴다.
     */
    public static void scheduleForInit(Consumer<Boolean> onDone) {
        initStatus = InitStatus.DOWNLOADING;
        Thread initThread = new Thread(() -> {
            try {
                installTimeoutClient();
                // 리소스 매니저를 만들기 전에 캐시 경로를 바꾼다.
                relocateCacheDirectory();
                MCEF.INSTANCE.newResourceManager();
                registerProgressListener();
                if (MCEF.INSTANCE.getResourceManager().requiresDownload()) {
                    // 미러 먼저, 실패하면 기본 CDN에서 받는다.
                    if (!tryMirrorDownload()) {
                        MCEF.INSTANCE.getResourceManager().downloadJcef();
                    }
                }
            } catch (Throwable e) {
                MCEF.INSTANCE.getLogger().error("[BBiYakMc] Failed to download MCEF/JCEF", e);
                failureReason = isKotlinMissing(e) ? KOTLIN_MISSING : describe(e);
                initStatus = InitStatus.FAILED;
                // 부분 캐시를 지워 다음 시도에서 다시 받게 한다.
                clearJcefCache();
                class_310.method_1551().execute(() -> onDone.accept(false));
                return;
            }

            initStatus = InitStatus.INITIALIZING;
            class_310.method_1551().execute(() -> {
                if (MCEF.INSTANCE.isInitialized()) {
                    initStatus = InitStatus.READY;
                    onDone.accept(true);
                    return;
                }
                boolean success;
                try {
                    MCEF.INSTANCE.getSettings().setUserAgent(USER_AGENT);
                    success = MCEF.INSTANCE.initialize();
                    if (!success) failureReason = "CefInitialize returned false";
                } catch (Throwable e) {
                    MCEF.INSTANCE.getLogger().error("[BBiYakMc] Failed to initialize MCEF", e);
                    failureReason =
                        isKotlinMissing(e) ? KOTLIN_MISSING : describe(e);
                    success = false;
                }
                initStatus = success ? InitStatus.READY : InitStatus.FAILED;
                onDone.accept(success);
            });
        }, "MCEF-Init");
        initThread.setDaemon(true);
        initThread.start();
    }

    /** 초기화가 진행 중이 아니면 이전 시도의 상태(원인·진행률)를 리셋하고
     *  {@link #scheduleForInit}부터 다시 시작한다. */
    public static void retryInit(Consumer<Boolean> onDone) {
        if (initStatus == InitStatus.DOWNLOADING || initStatus == InitStatus.INITIALIZING) return;
        failureReason = "";
        downloadProgress = -1f;
        downloadPhase = "";
        scheduleForInit(onDone);
    }

    /** MCEF 진행 이벤트를 {@link #downloadProgress}/{@link #downloadPhase}로 옮긴다. */
    private static final MCEFProgressListener PROGRESS_BRIDGE = new MCEFProgressListener() {
        @Override public void onProgressUpdate(String task, float progress) {
            downloadPhase = task;
            // 백분율로 오면 0..1로 환산.
            float p = progress > 1f ? progress / 100f : progress;
            downloadProgress = Math.max(0f, Math.min(1f, p));
        }
        @Override public void onComplete() { downloadProgress = 1f; }
        @Override public void onFileStart(String f) {
            downloadPhase = f;
            /* 새 파일이 시작되면 진행률을 indeterminate로 리셋. */
            downloadProgress = -1f;
        }
        @Override public void onFileProgress(String f, long cur, long total, boolean ind) {
            downloadPhase = f;
            downloadProgress = (total > 0) ? (float) cur / total : -1f;
        }
        @Override public void onFileEnd(String f) {}
    };

    private static void registerProgressListener() {
        MCEF.INSTANCE.getResourceManager().registerProgressListener(PROGRESS_BRIDGE);
    }

    /** MCEF 다운로드에 쓰일 OkHttp 클라이언트에 연결·읽기·쓰기·전체 호출 타임아웃을 건다. */
    private static void installTimeoutClient() {
        if (timeoutClientInstalled) return;
        OkHttpClient client = new OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(DOWNLOAD_CALL_TIMEOUT_MIN, TimeUnit.MINUTES)
            .build();
        FileUtils.setOkHttpClient(client);
        timeoutClientInstalled = true;
    }

    /**
     * 미러에서 JCEF 아카이브와 SHA-256 체크섬을 받아 검증한 뒤 커밋 디렉토리에 푼다.
     * 실패(URL 없음, 네트워크 에러, 해시 불일치, 압축 해제 에러)하면 {@code false}를
     * 돌려 호출측이 기본 다운로드로 넘어가게 한다.
     */
    private static boolean tryMirrorDownload() {
        String base = MIRROR_BASE_URL;
        if (base == null || base.isBlank() || base.contains("<")) return false;
        if (!base.endsWith("/")) base = base + "/";
        try {
            MCEFDownloadManager rm = MCEF.INSTANCE.getResourceManager();
            String platform = MCEFPlatform.getPlatform().getNormalizedName();
            File commitDir = rm.getCommitDirectory();
            File platformDir = rm.getPlatformDirectory();
            File archive = new File(commitDir, platform + ".tar.gz");
            File checksumFile = new File(commitDir, platform + ".tar.gz.sha256");
            File mirrorChecksum = new File(commitDir, platform + ".tar.gz.sha256.mirror");
            if (!commitDir.exists() && !commitDir.mkdirs()) return false;
            String archiveUrl = base + "jcef-" + platform + ".tar.gz";
            String checksumUrl = base + "jcef-" + platform + ".tar.gz.sha256";
            MCEF.INSTANCE.getLogger().info("[BBiYakMc] Trying JCEF mirror {}", archiveUrl);
            // 체크섬 파일을 먼저 받는다.
            FileUtils.downloadFile(PROGRESS_BRIDGE, "Downloading Chromium (mirror)", checksumUrl, mirrorChecksum);
            FileUtils.downloadFile(PROGRESS_BRIDGE, "Downloading Chromium (mirror)", archiveUrl, archive);
            String expected = Files.readString(mirrorChecksum.toPath()).trim();
            String actual = sha256Hex(archive);
            if (!expected.equalsIgnoreCase(actual)) {
                MCEF.INSTANCE.getLogger().warn(
                    "[BBiYakMc] Mirror checksum mismatch (expected {}, got {}); falling back to CDN",
                    expected, actual);
                deleteQuietly(archive);
                deleteQuietly(mirrorChecksum);
                return false;
            }
            // 기존 플랫폼 디렉토리를 지우고 새로 푼다.
            if (platformDir.exists()) deleteRecursively(platformDir);
            FileUtils.extractTarGz(PROGRESS_BRIDGE, "Extracting Chromium…", archive, commitDir);
            if (!platformDir.exists()) {
                MCEF.INSTANCE.getLogger().warn("[BBiYakMc] Mirror extract produced no platform dir; falling back to CDN");
                deleteQuietly(archive);
                deleteQuietly(mirrorChecksum);
                return false;
            }
            // 검증된 체크섬을 MCEF가 확인하는 경로로 옮긴다.
            Files.move(mirrorChecksum.toPath(), checksumFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            deleteQuietly(archive);
            MCEF.INSTANCE.getLogger().info("[BBiYakMc] JCEF mirror download OK -> {}", platformDir);
            return true;
        } catch (Exception e) {
            MCEF.INSTANCE.getLogger().warn("[BBiYakMc] JCEF mirror download failed; falling back to CDN", e);
            return false;
        }
    }

    private static String sha256Hex(File file) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            try (InputStream in = new FileInputStream(file)) {
                int n;
                while ((n = in.read(buf)) != -1) md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16))
                  .append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void deleteQuietly(File f) {
        if (f != null && f.exists() && !f.delete()) f.deleteOnExit();
    }

    /**
     * MCEF가 초기화되어 있으면 CEF 메시지 루프를 한 번 진행시킨다.
     */
    public static void pumpMessageLoop() {
        if (MCEF.INSTANCE.isInitialized()) {
            MCEF.INSTANCE.getApp().getHandle().N_DoMessageLoopWork();
        }
    }

    /** 공유 브라우저를 미리 만든다. */
    public static void prewarmBrowser(String initialUrl) {
        acquireBrowser(initialUrl);
    }

    /**
     * 공유 {@link MCEFBrowser}를 돌려준다. 아직 없고 MCEF가 초기화되어 있으면
     * 주어진 URL로 만든다. MCEF가 초기화되지 않았으면 null.
     */
    public static MCEFBrowser acquireBrowser(String initialUrl) {
        if (sharedBrowser == null && MCEF.INSTANCE.isInitialized()) {
            sharedBrowser = MCEF.INSTANCE.createBrowser(
                initialUrl, true, new MCEFBrowserSettings(BROWSER_FRAME_RATE, false)
            );
            sharedPixelWidth = PREWARM_WIDTH;
            sharedPixelHeight = PREWARM_HEIGHT;
            sharedBrowser.resize(PREWARM_WIDTH, PREWARM_HEIGHT);
        }
        return sharedBrowser;
    }

    /**
     * 공유 브라우저를 재생성하지 않고 URL을 다시 로드한다. 브라우저가 없으면 아무것도 하지 않는다.
     */
    public static void reloadBrowser(String url) {
        if (sharedBrowser == null) return;
        sharedBrowser.loadURL(url);
    }

    /**
     * 공유 브라우저를 닫고 주어진 URL로 새로 만든다.
     */
    public static void fullRestart(String url) {
        if (sharedBrowser != null) {
            sharedBrowser.close();
            sharedBrowser = null;
            sharedPixelWidth = 0;
            sharedPixelHeight = 0;
        }
        prewarmBrowser(url);
    }

    /**
     * 크기가 양수이고 현재 크기와 다를 때만 공유 브라우저의 텍스처 크기를 바꾼다.
     */
    public static void resizeBrowser(int pixelWidth, int pixelHeight) {
        if (sharedBrowser == null || pixelWidth <= 0 || pixelHeight <= 0) return;
        // 같은 크기면 불필요한 텍스처 재할당을 피한다.
        if (pixelWidth == sharedPixelWidth && pixelHeight == sharedPixelHeight) return;
        sharedPixelWidth = pixelWidth;
        sharedPixelHeight = pixelHeight;
        sharedBrowser.resize(pixelWidth, pixelHeight);
    }
}
