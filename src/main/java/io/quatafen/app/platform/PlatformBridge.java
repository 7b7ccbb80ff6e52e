/*
 * Holder for platform services that platform code swaps in through setters. Each service field
 * starts as its interface's DUMMY no-op, so the getters return a callable object before any setter
 * runs. The country-code supplier starts by returning an empty list. The nested AppodealBridge and
 * FirebaseBridge interfaces each carry their own DUMMY.
 */
package io.quatafen.app.platform;

import io.quatafen.app.jdk8.Supplier;

import java.util.Collections;
import java.util.List;

public class PlatformBridge {
	private AppodealBridge appodealBridge = AppodealBridge.DUMMY;
	private FirebaseBridge firebaseBridge = FirebaseBridge.DUMMY;
	private GoogleAuthResolver googleAuthResolver = GoogleAuthResolver.DUMMY;
	private NotificationsHandler notificationsHandler = NotificationsHandler.DUMMY;
	/**
	 * Collections::emptyList means callers see no country codes until a platform provider is set.
	 */
	private Supplier<List<String>> userCountryIsoCodesProvider = Collections::emptyList;

	public AppodealBridge getAppodealBridge() {
		return appodealBridge;
	}

	/**
	 * Setters store the argument as given; passing null replaces the no-op default with null.
	 */
	public void setAppodealBridge(AppodealBridge appodealBridge) {
		this.appodealBridge = appodealBridge;
	}

	public FirebaseBridge getFirebaseBridge() {
		return firebaseBridge;
	}

	public void setFirebaseBridge(FirebaseBridge firebaseBridge) {
		this.firebaseBridge = firebaseBridge;
	}

	public GoogleAuthResolver getGoogleAuthResolver() {
		return googleAuthResolver;
	}

	public void setGoogleAuthResolver(GoogleAuthResolver googleAuthResolver) {
		this.googleAuthResolver = googleAuthResolver;
	}

	public NotificationsHandler getNotificationsHandler() {
		return notificationsHandler;
	}

	public void setNotificationsHandler(NotificationsHandler notificationsHandler) {
		this.notificationsHandler = notificationsHandler;
	}

	public Supplier<List<String>> getUserCountryIsoCodesProvider() {
		return userCountryIsoCodesProvider;
	}

	public void setUserCountryIsoCodesProvider(Supplier<List<String>> userCountryIsoCodesProvider) {
		this.userCountryIsoCodesProvider = userCountryIsoCodesProvider;
	}

	public interface AppodealBridge {
		/**
		 * Ignores both initialize, including its app key and consent flag, and showInterstitial.
		 */
		AppodealBridge DUMMY = new AppodealBridge() {
			@Override
			public void initialize(String appKey, boolean consent) {
			}

			@Override
			public void showInterstitial() {
			}
		};

		void initialize(String appKey, boolean consent);

		void showInterstitial();
	}

	public interface FirebaseBridge {
		/**
		 * Ignores initialize, setUserId and crash, so code can call them without a Firebase
		 * backend.
		 */
		FirebaseBridge DUMMY = new FirebaseBridge() {
			@Override
			public void initialize() {
			}

			@Override
			public void setUserId(String userId) {
			}

			@Override
			public void crash() {
			}
		};

		void initialize();

		void setUserId(String userId);

		void crash();
	}
}
