package de.tomgrill.gdxfacebook.core;

/** Stand-in for the gdx-facebook request callback. */
public interface GDXFacebookCallback<T> {

    void onSuccess(T result);

    void onError(GDXFacebookError error);

    void onCancel();

    void onFail(Throwable t);
}
