/*
 * ResponseBodyV1 typed so that its payload is deserialized as a ContractsListV1.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.ContractsListV1;
import co.evmetec.network2.v1.ResponseBodyV1;

public class ContractsResponseBodyV1 extends ResponseBodyV1<ContractsListV1> {}
