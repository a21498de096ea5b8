/*
 * Room entity for the passengers table, holding a passenger's name, phone, email, postal address,
 * photo URL, oneSignalPlayerId and date of birth. Each field maps to a column of the same name
 * because none carries @ColumnInfo. Every field except id is a nullable reference read and written
 * through a getter and setter.
 */
package co.evmetec.hoponv2.database.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * The logged-in passenger's contact data. There is one passenger, so id stays 0 and a new insert
 * replaces the stored row.
 */
@Entity(tableName = "passengers")
public class PassengerEntity {

    @PrimaryKey
    private long id;
    private String firstName;
    private String lastName;
    /**
     * Country code and number are kept in separate columns; nothing here joins or validates them.
     */
    private String phoneCountryCode;
    private String phone;
    private String email;
    private String city;
    /**
     * Street, house number, zip and city are separate nullable columns.
     */
    private String streetAddress;
    private String houseNumber;
    private String zip;
    private String photoUrl;
    private String oneSignalPlayerId;
    /**
     * A java.util.Date column, which Room can store only through a type converter registered on
     * the database.
     */
    private Date dateOfBirth;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhoneCountryCode() {
        return phoneCountryCode;
    }

    public void setPhoneCountryCode(String phoneCountryCode) {
        this.phoneCountryCode = phoneCountryCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getOneSignalPlayerId() {
        return oneSignalPlayerId;
    }

    public void setOneSignalPlayerId(String oneSignalPlayerId) {
        this.oneSignalPlayerId = oneSignalPlayerId;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }
}
