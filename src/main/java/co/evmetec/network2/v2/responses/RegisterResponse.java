/*
 * Reply envelope with untyped data that Gson reads as Object.
 */
package co.evmetec.network2.v2.responses;

public class RegisterResponse extends EvmeTecResponseBodyV2<Object> {
}
