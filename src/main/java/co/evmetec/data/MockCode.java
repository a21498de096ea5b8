/*
 * Declares two named integer mock code constants.
 */
package co.evmetec.data;

public interface MockCode {
    int MOCK_BVG = 12;
    int MOCK_DPMHK = 22;
}
