/*
 * Receives one EvmeTecBeacon per beaconFound call.
 */
package co.evmetec.beacon;

public interface OnBeaconListener {
    void beaconFound(EvmeTecBeacon beacon);
}
