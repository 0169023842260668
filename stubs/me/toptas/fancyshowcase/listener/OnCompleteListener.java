// Stand-in for FancyShowCaseView: called when a FancyShowCaseQueue has shown its last view.
package me.toptas.fancyshowcase.listener;

public interface OnCompleteListener {
    void onComplete();
}
