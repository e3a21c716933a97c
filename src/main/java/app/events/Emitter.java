/*
 * Declares a source that delivers values of type T to subscribed observers.
 */
package app.events;

public interface Emitter<T> {
  void subscribe(Observer<? super T> o);
}
