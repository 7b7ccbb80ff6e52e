/*
 * The two kinds a controller can have; each controller fixes its kind in its constructor.
 */
package io.quatafen.app.game.controllers;

public enum ViewControllerType {
    CHANGEABLE,
    STABLE;
}
