/*
 * Room entity for passenger_profiles, read and written column for column by
 * PassengerProfileDao_Impl. Status is embedded, so its name and description live as columns of the
 * same row rather than in a separate table. The static getApprovedProfile scans a loaded list to
 * choose the approved profile a caller should use.
 */
package co.evmetec.hoponv2.database.entity;

import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import co.evmetec.network2.v2.models.PassengerProfileV2;

import org.threeten.bp.ZonedDateTime;

import java.util.HashMap;
import java.util.List;

/**
 * One of the passenger's profiles (id is the server's entity profile id) with its validity
 * window, request data and approval status.
 */
@Entity(tableName = "passenger_profiles")
public class PassengerProfileEntity {

    @PrimaryKey
    private long id;
    private ZonedDateTime validFrom;
    private ZonedDateTime validUntil;
    private ZonedDateTime createdAt;
    private ZonedDateTime updatedAt;
    private long profileId;
    private String profileName;
    /**
     * Stored as one text column through HOConverters.
     */
    private HashMap<String, String> requestData;
    /**
     * Embedded without a prefix, so the row's name and description columns belong to this Status;
     * a row with both columns NULL loads with status null.
     */
    @Embedded
    private Status status;

    /**
     * Returns the first approved profile in list order, or null when the list is null or none is
     * approved.
     */
    public static PassengerProfileEntity getApprovedProfile(List<PassengerProfileEntity> profiles) {
        if (profiles != null) {
            for (PassengerProfileEntity profile : profiles) {
                // A null status counts as not approved, so such profiles are skipped rather than
                // failing the scan.
                if (profile.getStatus() != null && profile.getStatus().isApproved()) {
                    return profile;
                }
            }
        }
        return null;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ZonedDateTime getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(ZonedDateTime validFrom) {
        this.validFrom = validFrom;
    }

    public ZonedDateTime getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(ZonedDateTime validUntil) {
        this.validUntil = validUntil;
    }

    public ZonedDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(ZonedDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public ZonedDateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(ZonedDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getProfileId() {
        return profileId;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public HashMap<String, String> getRequestData() {
        return requestData;
    }

    public void setRequestData(HashMap<String, String> requestData) {
        this.requestData = requestData;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * The approval status; name is "pending", "approved" or "rejected" as in PassengerProfileV2.
     */
    public static class Status {
        public String name;
        public String description;

        public boolean isApproved() {
            // Calling equals on the constant means any name other than STATUS_APPROVED, null
            // included, gives false.
            return PassengerProfileV2.Status.STATUS_APPROVED.equals(name);
        }
    }
}
