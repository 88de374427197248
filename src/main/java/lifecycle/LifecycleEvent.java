package lifecycle;

/**
 * The lifecycle callbacks of a BaseActivity or BaseFragment, as its lifecycle stream emits them.
 */
public enum LifecycleEvent {
    CREATE,
    START,
    RESUME,
    PAUSE,
    STOP,
    DESTROY
}
