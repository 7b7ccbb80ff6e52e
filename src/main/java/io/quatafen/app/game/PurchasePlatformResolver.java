/*
 * Connects in-app purchases through gdx-pay. initializeIAP chooses a platform path segment from
 * the application type and, when a purchase manager is registered, installs an observer with the
 * given config. requestPurchase forwards a product id only after that manager has been captured.
 * When a purchase arrives, the observer serializes the transaction with Gson, posts it to the
 * backend under the user id and platform segment, and reloads the user data on success. The other
 * callbacks only write to standard error.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.PurchaseSystem;
import com.badlogic.gdx.pay.Transaction;

import io.quatafen.app.jdk8.Consumer;
import io.quatafen.app.utils.Utils;

public class PurchasePlatformResolver {

	private final GameApp app;
	protected PurchaseManager mgr;
	/**
	 * Either "apple", "google" or "unknown"; it becomes one segment of the purchase-apply request
	 * path.
	 */
	protected String platformSubPath;

	public PurchasePlatformResolver(GameApp app) {
		this.app = app;
	}

	public void initializeIAP(PurchaseManagerConfig purchaseManagerConfig) {
		if (Gdx.app.getType() == Application.ApplicationType.iOS) {
			platformSubPath = "apple";
		} else if (Gdx.app.getType() == Application.ApplicationType.Android) {
			platformSubPath = "google";
		} else {
			platformSubPath = "unknown";
		}

		Gdx.app.log("", "gdx-pay: initializeIAP(): purchaseManager == null => call PurchaseSystem.hasManager()");
		// If no manager is registered, mgr stays null, and every later requestPurchase only logs
		// an error.
		if (PurchaseSystem.hasManager()) {
			mgr = PurchaseSystem.getManager();
			PurchaseSystem.install(new CustomPurchaseObserver(), purchaseManagerConfig);
			Gdx.app.log("", "gdx-pay: installed manager: " + mgr.toString());
		}
	}

	public void requestPurchase(String productId) {
		// mgr is set only by initializeIAP, so calls made before it, or on a platform without a
		// manager, just log.
		if (mgr != null) {
			PurchaseSystem.purchase(productId);
			Gdx.app.log("gdx-pay", "PurchaseSystem.purchase");
		} else {
			Gdx.app.log("ERROR", "gdx-pay: requestPurchase(): purchaseManager == null");
		}
	}

	private class CustomPurchaseObserver implements PurchaseObserver {

		@Override
		public void handleInstall() {

		}

		@Override
		public void handleInstallError(Throwable e) {
			System.err.println("Install error");
			e.printStackTrace(System.err);
		}

		@Override
		public void handleRestore(Transaction[] transactions) {
			System.err.println("\n\n\nRestore");
		}

		@Override
		public void handleRestoreError(Throwable e) {
			System.err.println("Restore error");
			e.printStackTrace(System.err);
		}

		/**
		 * Sends every transaction it receives to the backend, whether or not it is marked
		 * purchased; that check only adds a log line.
		 */
		@Override
		public void handlePurchase(final Transaction transaction) {
			System.err.println("Handle purchase");
			System.err.println(transaction);
			if (!transaction.isPurchased()) {
				System.err.println("Not purchased");
			}
			// The catch covers failures that happen while building or starting the request, such
			// as reading the user id or serializing. Failures reported later by the request go to
			// the error consumer instead.
			try {
				String userId = app.userManager.getUserId();
				String content = GameApp.GSON.toJson(transaction, Transaction.class);
				Utils.httpPostWithEntityRequest("https://gateway.game.example/pub/user/" + userId + "/main/"
								+ platformSubPath + "/purchase/apply", content,
						new Consumer<String>() {
							@Override
							public void accept(String t) {
								// Reloads the user data after the server accepts the transaction;
								// nothing runs after the reload.
								app.userManager.updateUserData(Utils.EMPTY_RUNNABLE);
							}
						}, new Consumer<Exception>() {
							@Override
							public void accept(Exception t) {
								System.err.println("On handle error inner");
								t.printStackTrace(System.err);
							}
						});
			} catch (Throwable ex) {
				System.err.println("On handle error");
				ex.printStackTrace(System.err);
			}
		}

		@Override
		public void handlePurchaseError(Throwable e) {
			System.err.println("Purchase error");
			e.printStackTrace(System.err);
		}

		@Override
		public void handlePurchaseCanceled() {
			System.err.println("Purchase canceled");
		}
	}

}
