/*
 * Carries out the taps on a show's action bar for one activity. Share opens a chooser with the
 * show's text, get in touch opens the show's contact according to its form, and download hands the
 * show to ShowsDownloadManager. setShow must come first, because every tap is ignored while no
 * show is set.
 */
package com.sollavo.v2.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.view.KissActionBar;

/**
 * The actions of a show's action bar: share the show, get in touch with it, download it.
 */
public class ActionBarListener {
    private final Activity activity;
    private ShowModel show;

    public ActionBarListener(Activity activity) {
        this.activity = activity;
    }

    public void setShow(ShowModel show) {
        this.show = show;
    }

    public ShowModel getShow() {
        return show;
    }

    /**
     * @param extra unused: what was tapped is told by the type
     */
    public void onActionTapped(KissActionBar.ActionBarItemType type, Object extra) {
        if (show == null) {
            return;
        }
        // Any other item type does nothing.
        switch (type) {
            case Share:
                share();
                break;
            case GetInTouch:
                getInTouch();
                break;
            case Download:
                ShowsDownloadManager.getInstance(activity).download(show);
                break;
        }
    }

    /**
     * The show's name, station and link in the share chooser.
     */
    private void share() {
        String station = SollavoDataStore.getInstance().getCurrentStationName();
        // The download URL is preferred over the stream URL. For example, a name, a station and a
        // link give the text "Name - Station" with the link on a second line; empty parts are left
        // out.
        String link = !TextUtils.isEmpty(show.getDownloadURL()) ? show.getDownloadURL() : show.getStreamUrl();
        StringBuilder text = new StringBuilder(show.getName());
        if (!TextUtils.isEmpty(station)) {
            text.append(" - ").append(station);
        }
        if (!TextUtils.isEmpty(link)) {
            text.append('\n').append(link);
        }
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, show.getName())
                .putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(Intent.createChooser(send, LocaleUtils.getInstance().getString(R.string.action_share)));
    }

    /**
     * The show's contact: a link, an e-mail address or a phone number.
     */
    private void getInTouch() {
        String contact = show.getGetInTouch();
        if (TextUtils.isEmpty(contact)) {
            return;
        }
        Intent intent;
        // Chosen by form: a value with a scheme, mailto: or tel: opens as it is, one containing @
        // becomes a mailto: e-mail, and anything else, such as bare digits, is dialled as tel:.
        if (contact.contains("://") || contact.startsWith("mailto:") || contact.startsWith("tel:")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(contact));
        } else if (contact.contains("@")) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contact));
        } else {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact));
        }
        try {
            // When no app handles the intent, the contact is logged and shown in a toast, so the
            // user still sees it.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logW("ActionBarListener: nothing opens " + contact, e);
            Toast.makeText(activity, contact, Toast.LENGTH_LONG).show();
        }
    }
}
