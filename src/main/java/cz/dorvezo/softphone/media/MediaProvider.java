package cz.dorvezo.softphone.media;

import androidx.fragment.app.FragmentActivity;

/**
 * Implemented by fragments that provide media; their activity is the MediaProviderInterface.
 */
public interface MediaProvider {
    FragmentActivity getActivity();

    default MediaProviderInterface getInterface() {
        // Throws ClassCastException when the activity does not implement MediaProviderInterface.
        return (MediaProviderInterface) getActivity();
    }
}
