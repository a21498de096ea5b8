/*
 * Reply envelope carrying one TokenV2 object as its data.
 */
package co.evmetec.network2.v2.responses;

import co.evmetec.network2.v2.models.TokenV2;

public class TokenResponseBodyV2 extends EvmeTecResponseBodyV2<TokenV2> {
}
