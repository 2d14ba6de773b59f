package com.example.flysdktest;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Host plumbing: the system's media player reading a file. Robolectric's MediaPlayer knows a data
 * source's duration only when told; this tells it, for a WAV file path, the duration its header gives
 * (the data chunk's size / the fmt chunk's byte rate), read when the app sets the data source.
 */
public final class WavMediaInfo {

    private WavMediaInfo() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(WavMediaInfo::read);
    }

    private static ShadowMediaPlayer.MediaInfo read(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        byte[] b;
        try {
            b = Files.readAllBytes(Paths.get(path));
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (b.length < 12 || !new String(b, 0, 4).equals("RIFF") || !new String(b, 8, 4).equals("WAVE")) {
            return null;
        }
        long byteRate = 0;
        for (int at = 12; at + 8 <= b.length; at += 8 + (int) le32(b, at + 4)) {
            String id = new String(b, at, 4);
            if (id.equals("fmt ")) {
                byteRate = le32(b, at + 16);
            } else if (id.equals("data") && byteRate > 0) {
                return new ShadowMediaPlayer.MediaInfo((int) (le32(b, at + 4) * 1000 / byteRate), 0);
            }
        }
        return null;
    }

    private static long le32(byte[] b, int off) {
        return (b[off] & 0xffL) | (b[off + 1] & 0xffL) << 8 | (b[off + 2] & 0xffL) << 16 | (b[off + 3] & 0xffL) << 24;
    }
}
