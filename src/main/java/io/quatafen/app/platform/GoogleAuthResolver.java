/*
 * Google sign-in operations. DUMMY only prints a message for the listener, sign-in and sign-out
 * calls, always reports signed out, and returns a null token.
 */
package io.quatafen.app.platform;

public interface GoogleAuthResolver {
	GoogleAuthResolver DUMMY = new GoogleAuthResolver() {
		@Override
		public void addOnSignChangeListener(Runnable listener) {
			System.out.println("Nothing todo :(");
		}

		@Override
		public void signIn(boolean skipPicker) {
			System.out.println("Nothing todo :(");
		}

		@Override
		public void signOut() {
			System.out.println("Nothing todo :(");
		}

		@Override
		public String getToken() {
			return null;
		}

		@Override
		public boolean isSignedIn() {
			return false;
		}
	};

	void addOnSignChangeListener(Runnable listener);

	void signIn(boolean skipPicker);

	void signOut();

	String getToken();

	boolean isSignedIn();
}
