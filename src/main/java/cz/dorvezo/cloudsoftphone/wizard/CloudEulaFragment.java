package cz.dorvezo.cloudsoftphone.wizard;

import cz.dorvezo.app.Fragment;

/**
 * The wizard's licence page; the source of its URL is injected.
 */
public class CloudEulaFragment extends Fragment {
	public interface Callback {
		String getEulaUrl();
	}

	/**
	 * Injected in onAttach, so it is null before the fragment is attached.
	 */
	public Callback mCallback;
}
