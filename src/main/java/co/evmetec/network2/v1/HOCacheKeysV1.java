package co.evmetec.network2.v1;

/**
 * Interface constants, implicitly public static final, naming the cache files for contract and
 * agency responses.
 */
public interface HOCacheKeysV1 {

    String CONTRACT_RESPONSE_V1 = "contracts.json";

    String AGENCIES_RESPONSE_V1 = "agencies.json";

}
