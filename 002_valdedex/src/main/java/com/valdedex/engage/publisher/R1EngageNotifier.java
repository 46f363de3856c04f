package com.valdedex.engage.publisher;

/**
 * Interface for classes which implement the Advertisement
 * callbacks defined below.
 */
public interface R1EngageNotifier {
    /**
     * The reward the user has earned.
     */
    void didAdReceiveNewReward(int reward);

    /**
     * Callback invoked when the advertisement portion
     * of the app closes/dismisses
     */
    void didAdClosed();

    /**
     * Callback invoked when the advertising portion of the
     * app displays a form of error.
     */
    void didAdError();

    /**
     * Callback for when the advertising portion
     * is ready to be shown within the app.
     *
     * @param msg the status message
     */
    void didAdHasOffers(String msg);

    /**
     * Callback invoked when the advertising portion has no offers currently
     * available for the user.
     */
    void didAdHasNoOffers();
}
