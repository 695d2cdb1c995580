package de.mirorix.community;

/**
 * Implemented by the condition activity: the form opens the pickers and hands over the condition
 * to send, and the save fragment reports the result.
 */
public interface ConditionActionListener {

    void openPhotoSelection();

    void openWeatherSelection();

    void openDateSelection();

    void openLocationFragment();

    void onConditionChanged(Condition condition);

    /**
     * Takes a string resource id.
     */
    void onConditionSent();

    void showMessage(int messageId);
}
