/*
 * Room row of the "promotions" table, filled and read only through its getter and setter pairs.
 */
package co.evmetec.hoponv2.database.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A promotion text shown at a placement (e.g. "STORE") while it is enabled.
 */
@Entity(tableName = "promotions")
public class PromotionEntity {

    @PrimaryKey
    private long id;
    private String placement;
    private boolean isEnabled;
    private String promotionText;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public String getPromotionText() {
        return promotionText;
    }

    public void setPromotionText(String promotionText) {
        this.promotionText = promotionText;
    }
}
