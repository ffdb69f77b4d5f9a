// Stand-in for the MCEF library's JCEF download manager. Its download server is the system property
// mcef.download.url; the archive is <url>/<commit>/<platform>.tar.gz with its .sha256 beside it.
package net.ccbluex.liquidbounce.mcef;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.ccbluex.liquidbounce.mcef.listeners.MCEFProgressListener;
import net.ccbluex.liquidbounce.mcef.utils.FileUtils;

public final class MCEFDownloadManager {
    private static final String DOWNLOAD_URL = System.getProperty("mcef.download.url", "https://mcef-download.example/jcef");

    private final String commit;
    private final String platform;
    private final File commitDirectory;
    private final File platformDirectory;
    private MCEFProgressListener listener = new MCEFProgressListener() {};

    MCEFDownloadManager(File librariesDirectory, String commit, MCEFPlatform platform) {
        this.commit = commit;
        this.platform = platform.getNormalizedName();
        this.commitDirectory = new File(librariesDirectory, commit);
        this.platformDirectory = new File(commitDirectory, this.platform);
    }

    public File getCommitDirectory() { return commitDirectory; }

    public File getPlatformDirectory() { return platformDirectory; }

    public void registerProgressListener(MCEFProgressListener listener) { this.listener = listener; }

    public boolean requiresDownload() {
        return !(new File(commitDirectory, platform + ".tar.gz.sha256").exists() && platformDirectory.exists());
    }

    /** Fetches the archive and its checksum, checks it and unpacks it into the commit directory. */
    public void downloadJcef() throws IOException {
        String url = DOWNLOAD_URL + "/" + commit + "/" + platform + ".tar.gz";
        File checksum = new File(commitDirectory, platform + ".tar.gz.sha256");
        File archive = new File(commitDirectory, platform + ".tar.gz");
        FileUtils.downloadFile(listener, "Downloading JCEF checksum", url + ".sha256", checksum);
        FileUtils.downloadFile(listener, "Downloading JCEF", url, archive);
        try {
            String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(archive.toPath())));
            if (!Files.readString(checksum.toPath()).trim().equalsIgnoreCase(actual)) {
                Files.delete(checksum.toPath());
                throw new IOException("JCEF checksum mismatch for " + archive.getName());
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        FileUtils.extractTarGz(listener, "Extracting JCEF", archive, commitDirectory);
        Files.delete(archive.toPath());
        listener.onComplete();
    }
}
