/*
 * Gson wrapper that reads the "contracts" JSON array into a list of contracts.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ContractsListV1 implements Serializable {

    @SerializedName("contracts")
    public ArrayList<ContractV1> contracts;

}
