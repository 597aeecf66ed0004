/*
 * Turns speech recognizer results into app actions. A screen launches the intent from
 * getSpeechIntent and passes the activity result to OnActivityResult. There, each candidate phrase
 * is tried in order through handleCommand until one is handled, and otherwise the first listener
 * gets requestNotRecognized. handleCommand matches the localized command words loaded by
 * initCommands in a fixed priority: stop, play (live or on demand), open page, close page, next,
 * previous, resume. It forwards the action to the first registered listener, which decides whether
 * that command is currently available.
 */
package com.sollavo.v2.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PagesModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class SpeechToTextUtil {

    /**
     * Defaults that initCommands overwrites with localized strings when the singleton is built.
     */
    private static String PLAY_COMMAND = "play";
    private static String LIVE_COMMAND = "live";
    private static String NEXT_COMMAND = "next";
    private static String PREVIOUS_COMMAND = "previous";
    private static String STOP_PLAYING_COMMAND = "stop";
    private static String RESUME_COMMAND = "resume";
    private static String OPEN_PAGE_COMMAND = "open page";
    private static String CLOSE_PAGE_COMMAND = "close page";

    /**
     * Set when the speech intent is built and cleared when a recognition result arrives.
     */
    private boolean inProgress = false;
    private static SpeechToTextUtil instance;
    private ArrayList<SpeechRecognitionListener> speechListeners;
    /**
     * Null until the first successful result, so clearRecognitionResults assumes a result has
     * already arrived.
     */
    private ArrayList<String> recognitionResults;
    /**
     * The category matched most recently; it is set even when the listener then refuses the
     * command.
     */
    private Command internalCommand;
    /**
     * The phrase that was last handled.
     */
    private String command;
    /**
     * Set by a handled stop command and stays true until clearStopCommand is called.
     */
    private boolean isStopCommand;

    /**
     * Only written through setRecognizedPosts and held here for callers.
     */
    private ArrayList<PostModel> recognizedPosts;

    private SpeechToTextUtil() {
        speechListeners = new ArrayList<>();
        initCommands();
    }

    public static SpeechToTextUtil getInstance() {
        if (instance == null) {
            instance = new SpeechToTextUtil();
        }
        return instance;
    }

    /**
     * Runs only when the singleton is created, so the command words follow the locale in effect at
     * that moment.
     */
    private static void initCommands() {
        PLAY_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_play);
        LIVE_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_live);
        NEXT_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_next);
        PREVIOUS_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_previous);
        STOP_PLAYING_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_stop);
        OPEN_PAGE_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_open_page);
        CLOSE_PAGE_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_close_page);
        RESUME_COMMAND = LocaleUtils.getInstance().getString(R.string.voice_command_resume);
    }

    public boolean isStopCommandCalled() {
        return isStopCommand;
    }

    public void clearStopCommand() {
        isStopCommand = false;
    }

    /**
     * Builds a free-form recognizer intent, passing the language both as the main language and as
     * the only additional one. The caller must start it with request code 100, the only code
     * OnActivityResult handles.
     */
    @SuppressLint("InlinedApi")
    public Intent getSpeechIntent(String language, String tip) {
        inProgress = true;
        Intent speechIntent = new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        speechIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES",
                new String[]{language});
        speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, buildTip(tip));
        return speechIntent;
    }

    /**
     * Uses the localized greeting unless it contains "::", in which case a fixed English greeting
     * is used; the tip is then appended. For example, a template "Hello!\n" and tip "Say play"
     * give "Hello!\nSay play".
     */
    private String buildTip(String tip) {
        String greetingsTemplate = LocaleUtils.getInstance().getString(R.string.voice_dialog_greetings);
        String greetings = "Hi, how can I help you?\n\n";
        if (!greetingsTemplate.contains("::")) {
            greetings = greetingsTemplate;
        }
        return greetings + tip;
    }

    /**
     * Listeners keep their insertion order, and only the one at index 0 receives commands.
     */
    public void addSpeechListener(SpeechRecognitionListener speechListener) {
        speechListeners.add(speechListener);
    }

    public void removeSpeechListener(SpeechRecognitionListener speechListener) {
        speechListeners.remove(speechListener);
    }

    public ArrayList<String> getRecognitionResults() {
        return recognitionResults;
    }

    public void clearRecognitionResults() {
        recognitionResults.clear();
    }

    /**
     * Other request codes are ignored; a cancelled result or null data leaves the previous results
     * in place.
     */
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // speech recognition request
            case 100: {
                inProgress = false;
                boolean isCommandRecognized = false;
                if (resultCode == Activity.RESULT_OK && null != data) {
                    recognitionResults = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Phrases are tried in the recognizer's order, and the first one handled wins.
                    for (String command : recognitionResults) {
                        if (handleCommand(command)) {
                            this.command = command;
                            isCommandRecognized = true;
                            break;
                        }
                    }
                    if (!isCommandRecognized) {
                        // With no listener registered (its screen is gone) the answer is dropped.
                        if (!speechListeners.isEmpty() && speechListeners.get(0) != null) {
                            speechListeners.get(0).requestNotRecognized();
                        }
                    }
                }
                break;
            }

        }

    }

    /**
     * Lowercases the phrase, removes every occurrence of the play word and trims; with the play
     * word "play", "Play Live" becomes "live".
     */
    public String getTrimmedCommand(String command) {
        return command.toLowerCase().replace(PLAY_COMMAND, "").trim();
    }

    /**
     * Matches when the live word appears anywhere in the phrase, so "live radio" counts.
     */
    public boolean isPlayLiveCommand(String trimmedCommand) {
        return TextUtils.equals(trimmedCommand, LIVE_COMMAND) || !TextUtils.isEmpty(trimmedCommand) && trimmedCommand.contains(LIVE_COMMAND);
    }

    /**
     * Trims each phrase and stops at the first one that mentions the live word; an empty list
     * gives false.
     */
    public boolean isPlayLiveCommand(ArrayList<String> commands) {
        boolean isLiveCommand = false;
        for (String command : commands) {
            command = getTrimmedCommand(command);
            if (TextUtils.equals(command, LIVE_COMMAND) || !TextUtils.isEmpty(command) && command.contains(LIVE_COMMAND))
                isLiveCommand = true;
            else
                isLiveCommand = false;

            if (isLiveCommand)
                break;
        }
        return isLiveCommand;
    }

    public boolean isNextCommand(String trimmedCommand) {
        return TextUtils.equals(trimmedCommand, NEXT_COMMAND) || !TextUtils.isEmpty(trimmedCommand) && trimmedCommand.contains(NEXT_COMMAND);
    }

    public boolean isPreviousCommand(String trimmedCommand) {
        return TextUtils.equals(trimmedCommand, PREVIOUS_COMMAND) || !TextUtils.isEmpty(trimmedCommand) && trimmedCommand.contains(PREVIOUS_COMMAND);
    }

    public boolean isResumeCommand(String trimmedCommand) {
        return TextUtils.equals(trimmedCommand, RESUME_COMMAND) || !TextUtils.isEmpty(trimmedCommand) && trimmedCommand.contains(RESUME_COMMAND);
    }

    public enum Command {
        PLAY,
        LIVE,
        NEXT,
        PREVIOUS,
        OPEN_PAGE,
        STOP,
        CLOSE_PAGE,
        ON_DEMAND,
        RESUME
    }

    /**
     * True only when the lowercased phrase begins with the play word, so "play next" counts but
     * "now play" does not.
     */
    public boolean isPlayableCommand(String command) {
        return command.toLowerCase().contains(PLAY_COMMAND) && command.toLowerCase().startsWith(PLAY_COMMAND);
    }

    /**
     * Checks recognized text for some commands
     *
     * @param command
     * @return was command handled
     */
    private boolean handleCommand(String command) {

        boolean isHandled = false;

        // Stop has to match the whole lowercased phrase, so "stop now" falls through to the later
        // checks; the phrase counts as handled even when no listener is registered.
        if (TextUtils.equals(command.toLowerCase(), STOP_PLAYING_COMMAND)) {
            isHandled = true;
            if (!speechListeners.isEmpty() && speechListeners.get(0) != null) {

                // Stays true when nothing has been played; otherwise it is false unless the played
                // show is both live and endless.
                boolean isLive = true;
                if (PlaybackDataStore.getInstance().getPlayedShow() != null)
                    if (!PlaybackDataStore.getInstance().getPlayedShow().isLive() || !PlaybackDataStore.getInstance().getPlayedShow().isEndless()) {
                        isLive = false;
                    }

                isStopCommand = true;

                // Outside the expanded player, stop always fully stops playback; inside it, live
                // playback is stopped and on-demand playback is paused through the listener.
                if (!(speechListeners.get(0).getRequiredContext() instanceof ExpandedPlayerActivity))
                    PlaybackServiceHelper.stop(speechListeners.get(0).getRequiredContext(), true);
                else {
                    if (isLive)
                        PlaybackServiceHelper.stop(speechListeners.get(0).getRequiredContext(), isLive);
                    else
                        speechListeners.get(0).pauseCommand();
                }
            }
        } else if (isPlayableCommand(command)) {

            // The live check scans every recognition result, not only this phrase. Once a listener
            // exists, the phrase counts as handled and the results are cleared, whether or not
            // live playback is available.
            if (isPlayLiveCommand(getRecognitionResults())) {
                internalCommand = Command.LIVE;
                if (!speechListeners.isEmpty() && speechListeners.get(0) != null) {
                    if (speechListeners.get(0).isCommandAvailable(internalCommand))
                        PlaybackServiceHelper.playLive(speechListeners.get(0).getRequiredContext());
                    isHandled = true;
                    recognitionResults.clear();
                }
            } else {

                // The whole result list goes to playShow, and the phrase counts as handled only
                // when the listener accepts on-demand playback.
                internalCommand = Command.ON_DEMAND;
                if (!speechListeners.isEmpty() && speechListeners.get(0) != null) {
                    if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                        speechListeners.get(0).playShow(getRecognitionResults());
                        isHandled = true;
                    }
                }
            }

        } else if (command.toLowerCase().contains(OPEN_PAGE_COMMAND)) {
            // The text left after removing the open-page words is compared, ignoring case, with
            // each page's type key and caption, and the first match is opened. For example, with
            // the phrase "open page", "Open Page settings" looks for "settings".
            internalCommand = Command.OPEN_PAGE;
            if (!speechListeners.isEmpty() && speechListeners.get(0).isCommandAvailable(internalCommand)) {
                String page = command.toLowerCase().replace(OPEN_PAGE_COMMAND, "").trim();
                ClientFeaturesModel cfModel = SollavoDataStore.getInstance().getClientFeatures();
                if (cfModel != null) {
                    PagesModel pagesModel = cfModel.getPagesModel();
                    if (pagesModel != null && pagesModel.getPages() != null) {
                        for (PageModel pageModel : pagesModel.getPages()) {
                            if (TextUtils.equals(pageModel.getType().getKey().toLowerCase(), page.toLowerCase())
                                    || TextUtils.equals(pageModel.getCaption(speechListeners.get(0).getRequiredContext()).toLowerCase(), page.toLowerCase())) {
                                if (speechListeners != null && speechListeners.get(0) != null) {
                                    speechListeners.get(0).openPage(pageModel.getType(), pageModel.isItSidePage());
                                    isHandled = true;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } else if (command.toLowerCase().contains(CLOSE_PAGE_COMMAND)) {
            // Close page goes to the listener only if that listener allows it.
            internalCommand = Command.CLOSE_PAGE;
            if (!speechListeners.isEmpty() && speechListeners.get(0) != null) {
                if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).closePage();
                    isHandled = true;
                }
            }
        } else if (isNextCommand(command)) {
            // A containment match, so "next song" counts; "play next" never reaches here because
            // the play branch is checked first.
            internalCommand = Command.NEXT;
            if (!speechListeners.isEmpty() && speechListeners.get(0) != null) {
                if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).playNext();
                    isHandled = true;
                }
            }
        } else if (isPreviousCommand(command)) {
            internalCommand = Command.PREVIOUS;
            if (!speechListeners.isEmpty() && speechListeners.get(0) != null) {
                if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).playPrevious();
                    isHandled = true;
                }
            }
        } else if (isResumeCommand(command)) {
            // Resume is checked last, so a phrase that also holds an earlier command word is
            // routed to that earlier branch.
            internalCommand = Command.RESUME;
            if (!speechListeners.isEmpty() && speechListeners.get(0) != null) {
                if (speechListeners.get(0).isCommandAvailable(internalCommand)) {
                    speechListeners.get(0).resumePlaying();
                    isHandled = true;
                }
            }
        }
        return isHandled;
    }

    /**
     * Returns the last category matched, even if that command was not carried out.
     */
    public Command getInternalCommand() {
        return internalCommand;
    }

    public ArrayList<PostModel> getRecognizedPosts() {
        return recognizedPosts;
    }

    public void setRecognizedPosts(ArrayList<PostModel> recognizedPosts) {
        this.recognizedPosts = recognizedPosts;
    }

    /**
     * Implemented by screens. getRequiredContext supplies the context for playback service calls
     * and page captions, and isCommandAvailable gates every action except stop.
     */
    public interface SpeechRecognitionListener {
        public boolean isCommandAvailable(Command command);

        public Context getRequiredContext();

        public void resumePlaying();

        public void playShow(ArrayList<String> phrases);

        public void pauseCommand();

        public void playNext();

        public void playPrevious();

        public void openPage(PageModel.Type type, boolean isSiteMenu);

        public void closePage();

        public void requestNotRecognized();
    }
}
