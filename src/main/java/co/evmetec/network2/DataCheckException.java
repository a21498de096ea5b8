package co.evmetec.network2;

/**
 * Thrown by DataChecker.checkData when a model from the server lacks a required value.
 */
public class DataCheckException extends Exception {

    public DataCheckException(String detailMessage) {
        super(detailMessage);
    }
}
