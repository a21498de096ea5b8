/*
 * Common reply envelope that Gson fills from JSON: a result code, a typed data value, a message
 * and error strings; subclasses only fix the data type.
 */
package co.evmetec.network2.v2.responses;

public abstract class EvmeTecResponseBodyV2<T> {
    /**
     * An absent resultCode key leaves the int at 0, which equals this success value.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_GENERAL_ERROR = 1;
    public static final int RESULT_CODE_UNAUTHRIZED = 2;

    private int resultCode;
    private T data;
    private String message;
    private String [] errors;

    public int getResultCode() {
        return resultCode;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public String[] getErrors() {
        return errors;
    }
}
