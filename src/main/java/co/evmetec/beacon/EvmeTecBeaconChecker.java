package co.evmetec.beacon;

/**
 * Receives raw scan records together with their RSSI.
 */
interface EvmeTecBeaconChecker {
    /**
     * Called from scanner callbacks with the raw record bytes and the signal strength in dBm.
     */
    void check(byte[] scanRecord, int rssi);
}
