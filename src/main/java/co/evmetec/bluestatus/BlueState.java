/*
 * Plain holder that pairs a Bluetooth state string with a time text.
 */
package co.evmetec.bluestatus;

public class BlueState {
    public String state;
    public String timeText;

    public BlueState(String state, String timeText) {
        this.state = state;
        this.timeText = timeText;
    }
}
