package unnamed;

import com.lanredex.container.MainActivity;

/** Puts the install title and its percent on the install button; run on the UI thread. */
public final class ProgressTextUpdater implements Runnable {
    private final MainActivity activity;
    private final String title;
    private final int percent;

    public ProgressTextUpdater(MainActivity activity, String title, int percent) {
        this.activity = activity;
        this.title = title;
        this.percent = percent;
    }

    @Override
    public void run() {
        activity.views.installAppText.setText(title + " " + percent + "%");
    }
}
