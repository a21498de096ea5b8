/*
 * Identifies a detection by id, action type and detection method for a request, with the region
 * always fixed.
 */
package co.evmetec.network2.v2.requests;

public class BeRequestBodyV2 {
    private static final int REGION_ID = 1;
    long detection_id;
    int region_id;
    String action_type;
    int detection_method;

    public BeRequestBodyV2(long id, String actionType, final int detectionMethod) {
        this.detection_id = id;
        // Region comes from this class's own private constant, so every body sends the same
        // region.
        this.region_id = REGION_ID;
        this.action_type = actionType;
        this.detection_method = detectionMethod;
    }
}
