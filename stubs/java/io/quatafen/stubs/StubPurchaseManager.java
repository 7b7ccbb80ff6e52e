package io.quatafen.stubs;

import com.badlogic.gdx.pay.Information;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;

import java.util.Date;
import java.util.UUID;

/**
 * Stand-in for a store's gdx-pay PurchaseManager: every purchase is declined ("payment declined")
 * unless a test has called {@link #payNextPurchase()}; then the next one is paid.
 */
public class StubPurchaseManager implements PurchaseManager {

    public static final String STORE_NAME = "StandInStore";

    private volatile PurchaseObserver observer;
    private volatile boolean payNext;

    /** Test hook: the next purchase is paid. */
    public void payNextPurchase() {
        payNext = true;
    }

    @Override
    public String storeName() {
        return STORE_NAME;
    }

    @Override
    public void install(PurchaseObserver observer, PurchaseManagerConfig config, boolean autoFetchInformation) {
        // The config and autoFetchInformation are ignored and handleInstall is called at once;
        // gdx-pay's store managers register the config's offers with the store first.
        this.observer = observer;
        observer.handleInstall();
    }

    @Override
    public boolean installed() {
        return observer != null;
    }

    @Override
    public void dispose() {
        observer = null;
    }

    @Override
    public void purchase(String identifier) {
        if (!payNext) {
            observer.handlePurchaseError(new RuntimeException("payment declined: " + identifier));
            return;
        }
        payNext = false;
        Transaction transaction = new Transaction();
        transaction.setIdentifier(identifier);
        transaction.setStoreName(STORE_NAME);
        transaction.setOrderId("stand-in-" + UUID.randomUUID());
        transaction.setPurchaseTime(new Date());
        transaction.setPurchaseText("Purchased: " + identifier);
        transaction.setPurchaseCost(99);
        transaction.setPurchaseCostCurrency("USD");
        observer.handlePurchase(transaction);
    }

    @Override
    public void purchaseRestore() {
        // Restore always reports no transactions, even after paid purchases.
        observer.handleRestore(new Transaction[0]);
    }

    @Override
    public Information getInformation(String identifier) {
        // Every product gets UNAVAILABLE, so no prices or descriptions are ever offered.
        return Information.UNAVAILABLE;
    }
}
