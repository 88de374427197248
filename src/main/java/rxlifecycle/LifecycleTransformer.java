package rxlifecycle;

public final class LifecycleTransformer<T> implements io.reactivex.ObservableTransformer<T, T> {
  /**
   * equals and hashCode depend only on this field, so transformers over equal streams compare
   * equal.
   */
  final io.reactivex.Observable<?> observable;

  LifecycleTransformer(io.reactivex.Observable<?> observable) {
    // A null stream is rejected here with this message, which also covers RxLifecycle.bind.
    io.reactivex.internal.functions.ObjectHelper.requireNonNull(observable, "observable == null");
    this.observable = observable;
  }

  /** Passes the upstream on until the bound stream emits. */
  @Override public io.reactivex.ObservableSource<T> apply(io.reactivex.Observable<T> upstream) {
    return upstream.takeUntil(observable);
  }

  @Override public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    return o != null && getClass() == o.getClass() && observable.equals(((LifecycleTransformer) o).observable);
  }

  @Override public int hashCode() {
    return observable.hashCode();
  }

  @Override public String toString() {
    return "LifecycleTransformer{" + "observable=" + observable + '}';
  }
}
