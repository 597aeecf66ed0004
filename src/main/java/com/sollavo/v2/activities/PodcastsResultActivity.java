/*
 * Shows podcast results from speech recognition instead of the fetched list. It takes its title
 * from the intent, hides the speech-recognition menu item and clears the recognition results when
 * the user goes back.
 */
package com.sollavo.v2.activities;

import android.text.TextUtils;
import android.view.Menu;

import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class PodcastsResultActivity extends PodcastsActivity {

    @Override
    protected void setVideos(PostsModel videos) {
        // The fetched posts are discarded; the ArrayList clone is a shallow copy, so the list
        // passed on is separate from the one the speech util holds.
        videos.clearPosts();
        videos.setPosts((ArrayList<PostModel>) SpeechToTextUtil.getInstance().getRecognizedPosts().clone());
        super.setVideos(videos);
    }

    @Override
    protected String getToolbarTitle() {
        String toolBarTitle = getIntent().getStringExtra("title");
        // A missing or empty "title" extra falls back to the podcasts title.
        if (TextUtils.isEmpty(toolBarTitle)){
            toolBarTitle = super.getToolbarTitle();
        }
        return toolBarTitle;
    }

    @Override
    public void onBackPressed() {
        SpeechToTextUtil.getInstance().clearRecognitionResults();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean showMenu = super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.speech_recognition).setVisible(false);
        return showMenu;
    }
}
