package co.evmetec.bluestatus;

/**
 * Client hooks that receive per-segment status reports and debug text.
 */
public interface BlueReporterInterface {
    void sendReport(BlueStatusReport blueStatusReport);
    void sendDebug(String str);
}
