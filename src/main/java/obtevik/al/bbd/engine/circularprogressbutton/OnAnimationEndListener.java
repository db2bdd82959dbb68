/*
 * Callback contract invoked once an animation finishes.
 */
package obtevik.al.bbd.engine.circularprogressbutton;

public interface OnAnimationEndListener {
  void onAnimationEnd();
}
