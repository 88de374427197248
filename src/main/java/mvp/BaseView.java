package mvp;

/**
 * A view: the screen that a presenter drives; the presenter hands itself over through setPresenter.
 */
public interface BaseView {
    void setPresenter(BasePresenter presenter);
}
