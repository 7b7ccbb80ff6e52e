/*
 * Holds only an error message.
 */
package de.tomgrill.gdxfacebook.core;

/** Stand-in for a gdx-facebook error answer. */
public class GDXFacebookError {

    private final String errorMessage;

    public GDXFacebookError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
