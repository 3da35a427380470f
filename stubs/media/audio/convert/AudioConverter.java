// Stand-in for the AndroidAudioConverter library: called members only. No encoder is present, so the output file carries the input's audio data under the format's extension.
package media.audio.convert;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import media.audio.convert.callback.ConvertCallback;
import media.audio.convert.model.AudioFormat;

public class AudioConverter {
    private File audioFile;
    private AudioFormat format;
    private ConvertCallback callback;

    private AudioConverter() {
    }

    public static AudioConverter with(Context context) {
        return new AudioConverter();
    }

    public AudioConverter setFile(File audioFile) {
        this.audioFile = audioFile;
        return this;
    }

    public AudioConverter setFormat(AudioFormat format) {
        this.format = format;
        return this;
    }

    public AudioConverter setCallback(ConvertCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * The work runs on the calling thread, so the callback has already fired when convert returns;
     * the library converts in the background with FFmpeg and reports later.
     */
    public void convert() {
        if (audioFile == null || !audioFile.isFile()) {
            fail(new FileNotFoundException("No audio file: " + audioFile));
            return;
        }
        if (format == null) {
            fail(new IllegalStateException("No output format"));
            return;
        }
        String name = audioFile.getName();
        int dot = name.lastIndexOf('.');
        String baseName = dot > 0 ? name.substring(0, dot) : name;
        File converted = new File(audioFile.getParentFile(), baseName + "." + format.getFormat());
        try {
            Files.copy(audioFile.toPath(), converted.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            fail(e);
            return;
        }
        if (callback != null) {
            callback.onSuccess(converted);
        }
    }

    private void fail(Exception e) {
        if (callback != null) {
            callback.onFailure(e);
        }
    }
}
