// Stand-in for the AndroidAudioConverter library: called members only.
package media.audio.convert.callback;

import java.io.File;

public interface ConvertCallback {
    void onSuccess(File convertedFile);

    void onFailure(Exception error);
}
