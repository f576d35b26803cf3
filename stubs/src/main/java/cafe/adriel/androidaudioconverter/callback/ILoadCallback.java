/* Stand-in for AndroidAudioConverter's ILoadCallback. */
package cafe.adriel.androidaudioconverter.callback;

public interface ILoadCallback {

    void onSuccess();

    void onFailure(Exception error);
}
