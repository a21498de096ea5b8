/*
 * Room entity for the local_states table, with one row per string key. Each row holds the times of
 * the last request and last update, a tag and a nullable flag, all read and written through plain
 * getters and setters.
 */
package co.evmetec.hoponv2.database.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * When a kind of data (its id, e.g. "passenger") was last requested from the server and last
 * updated, and whether it must be fetched again.
 */
@Entity(tableName = "local_states")
public class LocalStateEntity {

    @PrimaryKey
    @NonNull
    private String id;
    private Date lastRequest;
    private Date lastUpdated;
    private String updateTag;
    /**
     * The field is stored in a column named isUpdateRequired; being a Boolean, it can also hold
     * NULL when never set.
     */
    @ColumnInfo(name = "isUpdateRequired")
    private Boolean updateRequired;

    /**
     * Room builds rows with this no-argument constructor, then fills the fields through the
     * setters.
     */
    public LocalStateEntity() {
    }

    /**
     * Ignored by Room; it serves code that creates a fresh state when only the key is known.
     */
    @Ignore
    public LocalStateEntity(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public Date getLastRequest() {
        return lastRequest;
    }

    public void setLastRequest(Date lastRequest) {
        this.lastRequest = lastRequest;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getUpdateTag() {
        return updateTag;
    }

    public void setUpdateTag(String updateTag) {
        this.updateTag = updateTag;
    }

    public Boolean getUpdateRequired() {
        return updateRequired;
    }

    public void setUpdateRequired(Boolean updateRequired) {
        this.updateRequired = updateRequired;
    }
}
