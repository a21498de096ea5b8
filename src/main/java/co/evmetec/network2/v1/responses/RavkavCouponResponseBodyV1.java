/*
 * ResponseBodyV1 whose payload is a nested wrapper object that holds the CouponV1 list in its
 * coupons field.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.ResponseBodyV1;
import co.evmetec.network2.v1.models.CouponV1;

import java.util.ArrayList;

public class RavkavCouponResponseBodyV1 extends ResponseBodyV1<RavkavCouponResponseBodyV1.CouponWorkAround> {

    public static class CouponWorkAround {
        public ArrayList<CouponV1> coupons;
    }
}
