/*
 * Opens the website_url string resource with a view intent when the website image is clicked, so
 * the system chooses the app that shows it; the URL is read from resources on each click.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.action.survival.craft.rpg.m1.R;
import com.lanredex.container.MainActivity;

/** The website image: a click opens website_url in a browser. */
public final class WebsiteClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public WebsiteClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(activity.getString(R.string.website_url))));
    }
}
