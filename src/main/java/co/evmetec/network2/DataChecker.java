/*
 * Contract for objects that validate their own data, reporting a problem by throwing
 * DataCheckException.
 */
package co.evmetec.network2;

public interface DataChecker {
    void checkData() throws DataCheckException;
}
