/*
 * ResponseBodyV1 with an Object payload, which Gson fills with maps, lists and primitives.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.ResponseBodyV1;

public class GenericResponseBodyV1 extends ResponseBodyV1<Object> {
}
