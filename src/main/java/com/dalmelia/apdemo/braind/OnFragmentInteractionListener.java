package com.dalmelia.apdemo.braind;

import android.net.Uri;

/**
 * Implemented by the activities that host the add-robot fragments.
 */
public interface OnFragmentInteractionListener {
	void onFragmentInteraction(Uri uri);
}
