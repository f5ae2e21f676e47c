/*
 * Drives an in-layout dialog and an alternate web view pane through a view binding of the main
 * activity. init has to run before getInstance returns anything, and clean drops the instance
 * again so getInstance returns null. showKonsoleDialog fills the dialog's labels and wires its
 * three buttons; showTrackingDialogOnFirstStart builds the data for it, records in settings that
 * the dialog was shown, and routes the link to setupPrivacyWebView, which loads the privacy page
 * in the alternate pane.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.databinding.ActivityMainBinding;
import de.pelrivo.webapp.library.views.webview.InAppWebViewClient;

public class KonsoleDialogManager {

    /**
     * Settings key written true by showTrackingDialogOnFirstStart; reading it to decide whether to
     * show the dialog is left to callers.
     */
    public static final String SETTINGS_KEY_TRACKING_DIALOG_SHOWN = "tracking_dialog_shown";
    private static KonsoleDialogManager instance;
    private ActivityMainBinding binding;
    private Context context;

    /**
     * Bundle keys checked by showKonsoleDialog; only their presence matters, not their values.
     */
    public static final String KONSOLE_DIALOG_TITLE = "title";
    public static final String KONSOLE_DIALOG_TEXT = "text";
    public static final String KONSOLE_DIALOG_MAIN_BUTTON = "button";
    public static final String KONSOLE_DIALOG_LINK = "link";

    public static void clean() {
        if(instance != null){
            instance = null;
        }
    }

    private void reloadWebView(View v){
        // Click handler for the refresh button; reloads whatever the alternate web view currently
        // shows.
        binding.appBrowser.webAltWebview.reload();
    }

    private void setupPrivacyWebView(){
        // Only refresh stays usable in this pane; launch and share are hidden.
        binding.appBrowser.webAltRefresh.setVisibility(View.VISIBLE);
        binding.appBrowser.webAltRefresh.setSelected(true);
        binding.appBrowser.webAltRefresh.setOnClickListener(v -> this.reloadWebView(v));
        binding.appBrowser.webAltRefresh.setVisibility(View.VISIBLE);
        binding.appBrowser.webAltLaunch.setVisibility(View.GONE);
        binding.appBrowser.webAltShare.setVisibility(View.GONE);

        binding.appBrowser.webAltWebview.setWebViewClient(new InAppWebViewClient());
        binding.appBrowser.getRoot().setVisibility(View.VISIBLE);
        // Cache and history are cleared before loading, so the privacy page is not served from
        // cache and back navigation does not lead to earlier pages.
        binding.appBrowser.webAltWebview.clearCache(true);
        binding.appBrowser.webAltWebview.clearHistory();
        binding.appBrowser.webAltWebview.loadUrl(this.context.getString(R.string.url_privacy));
    }

    public static KonsoleDialogManager getInstance(){
        return instance;
    }

    public static void init(Context context, ActivityMainBinding binding) {
        // Each call replaces the previous instance, so references obtained earlier keep the old
        // binding and context.
        instance = new KonsoleDialogManager();
        instance.context = context;
        instance.binding = binding;
    }

    public void hideKonsoleDialog(){
        binding.konsoleDialog.getRoot().setVisibility(View.GONE);
    }

    public void showKonsoleDialog(Bundle data,
                                  View.OnClickListener mainBtnListener,
                                  View.OnClickListener linkListener,
                                  View.OnClickListener closeBtnListener){
        // The dialog is made visible before its fields are filled; fields whose key is absent keep
        // whatever text an earlier call left in them.
        binding.konsoleDialog.getRoot().setVisibility(View.VISIBLE);
        // The displayed text comes from fixed string resources, not from the bundle value.
        if(data.containsKey(KONSOLE_DIALOG_TITLE)) {
            binding.konsoleDialog.konsoleDialogTitle.setText(context.getString(
                    R.string.konsole_dialog_tracking_title));
        }
        if(data.containsKey(KONSOLE_DIALOG_TEXT)){
            binding.konsoleDialog.konsoleDialogText.setText(context.getString(
                    R.string.konsole_dialog_tracking_text));
        }

        if(data.containsKey(KONSOLE_DIALOG_LINK)){
            binding.konsoleDialog.konsoleDialogLink.setPaintFlags(
                binding.konsoleDialog.konsoleDialogLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            binding.konsoleDialog.konsoleDialogLink.setText(context.getString(
                    R.string.konsole_dialog_tracking_main_btn));
        }

        if(data.containsKey(KONSOLE_DIALOG_MAIN_BUTTON)){
            binding.konsoleDialog.konsoleDialogMainBtn.setText(context.getString(
                    R.string.konsole_dialog_tracking_link));
        }

        // A null listener falls back to just hiding the dialog; the link and close button below
        // follow the same rule.
        if(mainBtnListener != null){
            binding.konsoleDialog.konsoleDialogMainBtn.setOnClickListener(mainBtnListener);
        } else {
            binding.konsoleDialog.konsoleDialogMainBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    binding.konsoleDialog.getRoot().setVisibility(View.GONE);
                }
            });
        }

        if(linkListener != null){
            binding.konsoleDialog.konsoleDialogLink.setOnClickListener(linkListener);
        } else {
            binding.konsoleDialog.konsoleDialogLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    binding.konsoleDialog.getRoot().setVisibility(View.GONE);
                }
            });
        }

        if(closeBtnListener != null){
            binding.konsoleDialog.konsoleDialogCloseBtn.setOnClickListener(closeBtnListener);
        } else {
            binding.konsoleDialog.konsoleDialogCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    binding.konsoleDialog.getRoot().setVisibility(View.GONE);
                }
            });
        }
    }
    // Tracking
    public void showTrackingDialogOnFirstStart(){
        // The flag is stored before the dialog appears, so it counts as shown even if the user
        // never taps anything.
        SettingsHelper.set(this.context, KonsoleDialogManager.SETTINGS_KEY_TRACKING_DIALOG_SHOWN, true);
        Bundle trackingData = new Bundle();
        trackingData.putString(KonsoleDialogManager.KONSOLE_DIALOG_TITLE,
                context.getString(R.string.konsole_dialog_tracking_title));
        trackingData.putString(KonsoleDialogManager.KONSOLE_DIALOG_TEXT,
                context.getString(R.string.konsole_dialog_tracking_text));

        trackingData.putString(KonsoleDialogManager.KONSOLE_DIALOG_LINK,
                context.getString(R.string.konsole_dialog_tracking_main_btn));
        trackingData.putString(KonsoleDialogManager.KONSOLE_DIALOG_MAIN_BUTTON,
                context.getString(R.string.konsole_dialog_tracking_link));

        showKonsoleDialog(trackingData, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKonsoleDialog();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link opens the privacy page in the alternate pane without hiding the dialog.
                setupPrivacyWebView();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKonsoleDialog();
            }
        });
    }
}
