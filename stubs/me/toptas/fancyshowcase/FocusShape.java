// Stand-in for FancyShowCaseView: the shape of the highlighted hole in the overlay.
package me.toptas.fancyshowcase;

public enum FocusShape {
    CIRCLE,
    ROUNDED_RECTANGLE
}
