/*
 * Holds the views of the main screen as fields, so MainActivity and the tests reach them directly;
 * the constructor only stores what it is given.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import de.hdodenhof.circleimageview.CircleImageView;

/** The views of layout/activity_main, found once by MainActivity.onCreate. */
public final class MainViewBinding {
    /**
     * The root of the layout; the example test walks it to print every text view.
     */
    public final ConstraintLayout rootView;
    public final CircleImageView appIcon;
    public final View divider;
    public final WebView helpTextWeb;
    /**
     * A click starts the install; it stays disabled once the install has started.
     */
    public final LinearLayout installAppLayout;
    /**
     * Shows Install or Update before the install, then the title and percent while it runs, such
     * as Install 100%.
     */
    public final TextView installAppText;
    public final Guideline middleGuideline;
    /**
     * Free space as a number with one decimal and a unit, such as 12.3 GB.
     */
    public final TextView remainingCapacity;
    /**
     * Checked on start; when unchecked, the install stops with the need-space dialog.
     */
    public final CheckBox remainingCapacityCheckbox;
    public final ConstraintLayout rootLayout;
    /**
     * Checked only once the storage permission is held; a touch requests it with request code 1.
     */
    public final CheckBox sdCardPermissionsCheckbox;
    /**
     * Reads Granted or Not granted.
     */
    public final TextView sdPermissionsStatus;
    /**
     * Version and size, such as Version 1.1 · 1.0 MB.
     */
    public final TextView targetAppAdditionalInfo;
    public final TextView targetAppName;
    public final View topBar;
    public final View topBarBottom;
    public final Guideline topBarGuideline;
    public final ImageView websiteImage;

    public MainViewBinding(ConstraintLayout rootView, CircleImageView appIcon, View divider,
            WebView helpTextWeb, LinearLayout installAppLayout, TextView installAppText,
            Guideline middleGuideline, TextView remainingCapacity,
            CheckBox remainingCapacityCheckbox, ConstraintLayout rootLayout,
            CheckBox sdCardPermissionsCheckbox, TextView sdPermissionsStatus,
            TextView targetAppAdditionalInfo, TextView targetAppName, View topBar,
            View topBarBottom, Guideline topBarGuideline, ImageView websiteImage) {
        this.rootView = rootView;
        this.appIcon = appIcon;
        this.divider = divider;
        this.helpTextWeb = helpTextWeb;
        this.installAppLayout = installAppLayout;
        this.installAppText = installAppText;
        this.middleGuideline = middleGuideline;
        this.remainingCapacity = remainingCapacity;
        this.remainingCapacityCheckbox = remainingCapacityCheckbox;
        this.rootLayout = rootLayout;
        this.sdCardPermissionsCheckbox = sdCardPermissionsCheckbox;
        this.sdPermissionsStatus = sdPermissionsStatus;
        this.targetAppAdditionalInfo = targetAppAdditionalInfo;
        this.targetAppName = targetAppName;
        this.topBar = topBar;
        this.topBarBottom = topBarBottom;
        this.topBarGuideline = topBarGuideline;
        this.websiteImage = websiteImage;
    }
}
