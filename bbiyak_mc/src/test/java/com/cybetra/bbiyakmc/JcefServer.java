package com.cybetra.bbiyakmc;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import net.ccbluex.liquidbounce.mcef.MCEFPlatform;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/** Serves a JCEF stand-in archive on 127.0.0.1, for the mod's mirror and for the library's own download. */
public final class JcefServer implements AutoCloseable {
    public static final String PLATFORM = MCEFPlatform.getPlatform().getNormalizedName();
    public static final String MIRROR_ARCHIVE = "/mirror/jcef-" + PLATFORM + ".tar.gz";
    public static final String LIBRARY_ARCHIVE = "/mcef/aa20e50/" + PLATFORM + ".tar.gz";

    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** While set, an archive answer stops halfway until it is counted down. */
    public volatile CountDownLatch hold;
    private final HttpServer server;

    public JcefServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = files.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                CountDownLatch latch = hold;
                if (latch != null && path.endsWith(".gz")) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    latch.await();
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Puts the archive and its checksum at path; a null checksum publishes the right one. */
    public void publish(String path, String checksum) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            byte[] content = new byte[64 * 1024];
            new Random(1).nextBytes(content);
            TarArchiveEntry entry = new TarArchiveEntry(PLATFORM + "/libjcef.so");
            entry.setSize(content.length);
            tar.putArchiveEntry(entry);
            tar.write(content);
            tar.closeArchiveEntry();
        }
        files.put(path, bytes.toByteArray());
        files.put(path + ".sha256", (checksum != null ? checksum
                : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()))).getBytes());
    }

    @Override
    public void close() {
        CountDownLatch latch = hold;
        if (latch != null) latch.countDown();
        server.stop(0);
    }
}
