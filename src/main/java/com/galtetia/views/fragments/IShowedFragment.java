/*
 * Declares one no-argument callback, onShowedFragment, for fragments to implement.
 */
package com.galtetia.views.fragments;

public interface IShowedFragment {
	void onShowedFragment();
}
