/*
 * Base for dash responses; each subclass fixes T so that Gson can fill data.
 */
package co.evmetec.network2.v1.responses;

public abstract class DashResponseBody<T> {

    private T data;

    public DashResponseBody() {
    }

    public T getData() {
        return data;
    }
}
