/*
 * Declares an item's price, whether it can be bought, and reason strings when not.
 */
package io.quatafen.app.game;

import java.util.Map;

public interface Valuable {

    int getPrice();

    boolean isNonbuyable();

    Map<String, String> getNonbuyableReason();

}
