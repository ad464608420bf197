package scene2;

/**
 * Callback registered on a {@link Scene}.
 */
public interface TriggerListener {
    /**
     * Receives the tap position and the ID of the trigger that fired.
     */
    void onTrigger(int tapX, int tapY, int triggerID);
}
