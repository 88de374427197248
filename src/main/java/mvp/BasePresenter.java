package mvp;

/**
 * A presenter: drives a screen's work between its view and its model.
 */
public interface BasePresenter {
}
