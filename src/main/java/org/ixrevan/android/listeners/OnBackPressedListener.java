package org.ixrevan.android.listeners;

/**
 * A screen shown in root_frame that handles the back key itself.
 */
public interface OnBackPressedListener {
    /**
     * Takes over the whole back action for the screen.
     */
    void onBackPressed();
}
