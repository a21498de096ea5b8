/*
 * Holds the car details sent to add a car, nested under a car_params object whose instance exists
 * from construction.
 */
package co.evmetec.network2.v2.requests;

public class AddCarRequestBodyV2 {
	public CarParams car_params;
	public static class CarParams {
		public long profile_id;
		public String color;
		public String photo_url;
		public String manufacturer;
		public String license_plate;
	}

	public AddCarRequestBodyV2() {
	    car_params = new CarParams();
    }
}
