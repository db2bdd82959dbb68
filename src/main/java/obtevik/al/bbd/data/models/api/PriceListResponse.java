/*
 * Holds a single int response status and no data.
 */
package obtevik.al.bbd.data.models.api;

public class PriceListResponse {

    private int responseStatus;
}
