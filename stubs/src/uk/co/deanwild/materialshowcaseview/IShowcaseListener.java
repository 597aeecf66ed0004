/*
 * Stand-in (stubs/) of materialshowcaseview's IShowcaseListener: told when a tooltip shows and
 * when it is dismissed.
 */
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {

    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
