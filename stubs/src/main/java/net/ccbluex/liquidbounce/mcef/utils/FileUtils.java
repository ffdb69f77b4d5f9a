// Stand-in for the MCEF library's file helpers: a real download through OkHttp and a real .tar.gz unpack.
package net.ccbluex.liquidbounce.mcef.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.ccbluex.liquidbounce.mcef.listeners.MCEFProgressListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public final class FileUtils {
    private static OkHttpClient client = new OkHttpClient();

    private FileUtils() {}

    public static void setOkHttpClient(OkHttpClient okHttpClient) { client = okHttpClient; }

    /** Downloads url into file, reporting the fraction done under task; a non-2xx answer fails. */
    public static void downloadFile(MCEFProgressListener listener, String task, String url, File file) throws IOException {
        listener.onProgressUpdate(task, 0f);
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + url);
            long total = response.body().contentLength();
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) listener.onProgressUpdate(task, (float) done / total);
                }
            }
        }
        listener.onProgressUpdate(task, 1f);
    }

    /** Unpacks the .tar.gz archive into directory. */
    public static void extractTarGz(MCEFProgressListener listener, String task, File archive, File directory) throws IOException {
        listener.onProgressUpdate(task, 0f);
        try (TarArchiveInputStream tar = new TarArchiveInputStream(
                new GzipCompressorInputStream(Files.newInputStream(archive.toPath())))) {
            for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
                File target = new File(directory, entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target.toPath());
                } else {
                    Files.createDirectories(target.getParentFile().toPath());
                    Files.copy(tar, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        listener.onProgressUpdate(task, 1f);
    }
}
