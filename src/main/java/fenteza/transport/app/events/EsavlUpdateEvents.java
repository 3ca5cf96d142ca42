/*
 * Carries an update run's outcome as five independent boolean flags that EsavlUpdater sets before
 * posting. A new instance has all of them false, and nothing here stops several from being true at
 * once. Subscribers must therefore choose which flag to test first, as RunUpdater.Events does with
 * a fixed order.
 */
package fenteza.transport.app.events;

/**
 * Posted on EventBus by EsavlUpdater to tell the app's subscribers how an update run goes.
 */
public class EsavlUpdateEvents {
    private boolean completed;
    private boolean failed;
    private boolean notNeedUpdate;
    private boolean needsUpdate;
    private boolean updatedAndCompleted;

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean isNotNeedUpdate() {
        return notNeedUpdate;
    }

    public void setNotNeedUpdate(boolean notNeedUpdate) {
        this.notNeedUpdate = notNeedUpdate;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public boolean isUpdatedAndCompleted() {
        return updatedAndCompleted;
    }

    public void setUpdatedAndCompleted(boolean updatedAndCompleted) {
        this.updatedAndCompleted = updatedAndCompleted;
    }
}
