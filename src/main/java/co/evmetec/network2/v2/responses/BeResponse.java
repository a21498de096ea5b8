/*
 * Reply envelope whose data Gson reads as a plain untyped Object.
 */
package co.evmetec.network2.v2.responses;

public class BeResponse extends EvmeTecResponseBodyV2<Object> {
}
