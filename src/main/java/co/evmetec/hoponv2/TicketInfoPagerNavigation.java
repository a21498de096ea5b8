package co.evmetec.hoponv2;

/**
 * Navigation between the items of a fragment view pager.
 */
public interface TicketInfoPagerNavigation {
    /**
     * Will navigate fragment view pager to the next item.
     */
    void nextItem();

    /**
     * Will navigate fragment view pager to the previous item.
     */
    void prevItem();
}
