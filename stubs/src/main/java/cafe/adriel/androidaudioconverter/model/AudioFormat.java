/* Stand-in for AndroidAudioConverter's AudioFormat: the target format the app asks for. */
package cafe.adriel.androidaudioconverter.model;

public enum AudioFormat {
    MP3;

    public String getFormat() {
        return name().toLowerCase();
    }
}
