/*
 * ResponseBodyV1 whose payload is a nested wrapper object that holds the CodeCoupon list in its
 * codeCoupons field.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.ResponseBodyV1;
import co.evmetec.network2.v1.models.CodeCoupon;

import java.util.ArrayList;

public class CodeCouponsResponseBodyV1 extends ResponseBodyV1<CodeCouponsResponseBodyV1.CouponWorkAround> {

    public static class CouponWorkAround {
        public ArrayList<CodeCoupon> codeCoupons;
    }
}
