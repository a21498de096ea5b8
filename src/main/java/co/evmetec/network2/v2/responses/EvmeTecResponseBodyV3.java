package co.evmetec.network2.v2.responses;

/**
 * Like EvmeTecResponseBodyV2 with an extra, separately typed payload. A missing resultCode stays 0.
 */
public abstract class EvmeTecResponseBodyV3<T,U> {

    private int resultCode;
    private T data;
    private U payload;
    private String message;
    private String [] errors;

    public int getResultCode() {
        return resultCode;
    }

    public T getData() {
        return data;
    }

    public U getPayload() {
        return payload;
    }

    public String getMessage() {
        return message;
    }

    public String[] getErrors() {
        return errors;
    }
}
