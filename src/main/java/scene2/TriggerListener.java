package scene2;

/**
 * Callback registered on a {@link Scene}.
 */
public interface TriggerListener {
    /**
     * Receives the action and the focused element's id and item id (its anchor X and Y).
     */
    void onTrigger(int action, int elementId, int itemId);
}
