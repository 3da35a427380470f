// Stand-in for the AndroidAudioConverter library: called members only.
package media.audio.convert.model;

import java.util.Locale;

public enum AudioFormat {
    MP3;

    public String getFormat() {
        return name().toLowerCase(Locale.ROOT);
    }
}
