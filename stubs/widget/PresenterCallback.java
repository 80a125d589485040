// Stand-in for AppCompat MenuPresenter.Callback (marker).
package widget;

public interface PresenterCallback {
}
