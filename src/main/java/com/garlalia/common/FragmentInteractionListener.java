package com.garlalia.common;

/**
 * Implemented by the activity that hosts the variation and comment fragments.
 */
public interface FragmentInteractionListener {

	/**
	 * The fragment was closed; the host shows its board again.
	 */
	void onVariationsDismissed();
}
