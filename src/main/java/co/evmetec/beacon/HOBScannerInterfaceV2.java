/*
 * Contract for BLE scanners that start, stop and feed records to a checker.
 */
package co.evmetec.beacon;

public interface HOBScannerInterfaceV2 {
    void startBleScan();
    void stopBleScan();
    void setChecker(EvmeTecBeaconChecker checker);
}
