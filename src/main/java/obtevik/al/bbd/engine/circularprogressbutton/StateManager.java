/*
 * Snapshots a CircularProgressButton's enabled flag and progress so that checkState can re-apply
 * whichever one has changed since. Progress takes precedence over the enabled flag.
 */
package obtevik.al.bbd.engine.circularprogressbutton;

class StateManager {
  private boolean mIsEnabled;
  private int mProgress;

  public StateManager(CircularProgressButton cpb) {
    mIsEnabled = cpb.isEnabled();
    mProgress = cpb.getProgress();
  }

  /**
   * Only the progress snapshot is refreshed here; the enabled snapshot keeps the value captured in
   * the constructor.
   */
  public void saveProgress(CircularProgressButton cpb) {
    mProgress = cpb.getProgress();
  }

  public boolean isEnabled() {
    return mIsEnabled;
  }

  public int getProgress() {
    return mProgress;
  }

  public void checkState(CircularProgressButton cpb) {
    if (cpb.getProgress() != getProgress()) {
      cpb.setProgress(cpb.getProgress());
    } else if (cpb.isEnabled() != isEnabled()) {
      cpb.setEnabled(cpb.isEnabled());
    }
  }
}
